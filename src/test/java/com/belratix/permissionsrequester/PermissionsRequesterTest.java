/*
 * Tests PermissionsRequester on a plain Activity. Checks follow Robolectric's grants and rationale
 * flags, and a request reaches the listener once with the system's answers. A rationale dialog
 * gates the request, and a result with another request code is dropped. The listener is
 * results::add, so each delivered DataContainer is kept in order for the asserts.
 */
package com.belratix.permissionsrequester;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequesterTest {
    /**
     * Manifest without an import refers to this package's Manifest class; the second entry is the
     * platform camera permission.
     */
    private static final String[] PERMS = {Manifest.permission.C2D_MESSAGE, android.Manifest.permission.CAMERA};

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<PermissionsRequester.DataContainer> results = new ArrayList<>();
    private final PermissionsRequester requester = new PermissionsRequester(activity, results::add);

    @Test
    public void checksFollowTheSystemsGrants() {
        // Nothing is granted yet, so the check is false until both permissions are granted.
        assertFalse(requester.hasPermissions(PERMS));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMS);
        assertTrue(requester.hasPermissions(PERMS));

        // Setting the flag for only the second permission turns the answer true, so one permission
        // needing a rationale is enough.
        assertFalse(requester.shouldShowPermissionRationale(activity, PERMS));
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
        assertTrue(requester.shouldShowPermissionRationale(activity, PERMS));
    }

    @Test
    public void requestReachesTheListenerWithTheAnswers() {
        // With no rationale flag set, the request starts the system activity at once;
        // receiveResult answers it through that intent.
        requester.requestPermissions(PERMS, "why");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", PERMS)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}));
        // Exactly one DataContainer is delivered, holding the names and statuses from the result
        // extras.
        assertEquals(1, results.size());
        assertArrayEquals(PERMS, results.get(0).requested);
        assertArrayEquals(new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}, results.get(0).statuses);
    }

    @Test
    public void rationaleDialogOkSendsTheRequestAndCancelSendsNone() {
        // The flag on the first permission makes the request show a dialog with the given message
        // before any system request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[0], true);
        requester.requestPermissions(PERMS, "why");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("why", shadowOf(dialog).getMessage().toString());
        // Cancelling the dialog and idling the looper starts no activity, so no request is sent.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        requester.requestPermissions(PERMS, "why");
        // OK sends the request, which shows up as an ACTION_REQUEST_PERMISSIONS activity started
        // for result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void resultWithAnotherRequestCodeIsDropped() {
        // 102 is not the requester's own request code, so the listener is never called.
        requester.onRequestPermissionsResult(102, PERMS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(results.isEmpty());
    }
}
