/*
 * Asks for Android runtime permissions on behalf of an activity and reports the answers to a
 * listener. requestPermissions adds a headless PermissionFragment to the activity, may show a
 * rationale dialog first, and then has the fragment send the request. The system answers the
 * fragment, which forwards the result to this object's onRequestPermissionsResult. That method
 * filters by request code and wraps the arrays in a DataContainer for the listener. Below Android
 * M, permission checks always pass and requests are skipped.
 */
package com.belratix.permissionsrequester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

public class PermissionsRequester implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * One fixed code is used for every request, and results carrying any other code are dropped in
     * onRequestPermissionsResult.
     */
    private static final int PERMISSIONS_REQUEST_CODE = 101;

    private Context context;
    private PermissionsResultsListener resultsListener;

    private boolean isAndroidMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public PermissionsRequester(Context ctx, PermissionsResultsListener listener) {
        context = ctx;
        resultsListener = listener;
    }

    /**
     * Returns true only if every permission is granted, so an empty array yields true because the
     * loop never fails.
     */
    public boolean hasPermissions(String[] permissions) {
        if (!isAndroidMOrHigher()) {
            return true;
        }

        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as one permission needs a rationale, so an empty array yields false.
     */
    public boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    activity, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The context given to the constructor must be an Activity, since it is cast here. Each call
     * adds a new fragment under the same tag "perm_fragment".
     */
    public void requestPermissions(String[] permissions, String reason) {
        if (!isAndroidMOrHigher()) {
            return;
        }

        final Activity activity = (Activity) context;
        final PermissionFragment fragment = new PermissionFragment();
        fragment.requester = this;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
                transaction.add(fragment, "perm_fragment");
                transaction.commit();
            }
        });

        // With a rationale, the request is sent only when the user taps OK, and Cancel closes the
        // dialog without requesting.
        if (shouldShowPermissionRationale(activity, permissions)) {
            // Display a dialog with rationale.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(reason)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    fragment.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                }
            });
        } else {
            // Posted after the fragment's transaction, and run once it is carried out, so the
            // fragment is attached when it sends the request.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.getFragmentManager().executePendingTransactions();
                    fragment.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For example, a result with code 101 sent by this class reaches the listener, while any
        // other code, or a null listener, stops here.
        if (requestCode != PERMISSIONS_REQUEST_CODE || resultsListener == null) {
            return;
        }
        resultsListener.onRequestPermissionsResult(new DataContainer(permissions, grantResults));
    }

    /**
     * Headless fragment that receives the permission result. Its requester must be set before a
     * result arrives, since onRequestPermissionsResult calls it without a null check.
     */
    public static class PermissionFragment extends Fragment {
        public PermissionsRequester requester;
        /**
         * Keeps the base class's view, so the fragment adds no UI of its own.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
            // The request is answered: remove this fragment so they don't pile up in the activity.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public interface PermissionsResultsListener {
        void onRequestPermissionsResult(DataContainer requestResult);
    }

    /**
     * Pairs each requested permission with the grant status at the same index, as the system
     * supplies them. The arrays are stored by reference as given.
     */
    public class DataContainer {
        public String[] requested;
        public int[] statuses;

        public DataContainer(String[] requested, int[] statuses) {
            this.requested = requested;
            this.statuses = statuses;
        }
    }
}
