/*
 * Runs the plug-ins on a Robolectric device in the order a Unity game would, and prints what each
 * returns: the launch timestamp, memory info, a permission request, then billing. Memory numbers
 * and permission answers are set through shadows before the calls read them. Billing messages are
 * printed one per call from the log, so each next must follow the call that triggers it.
 */
package com.belratix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.vending.billing.PlayBillingService;
import com.belratix.permissionsrequester.PermissionsRequester;
import com.gallabex.unity.mylibrary.MemoryTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start: plays the Unity game's part on a Robolectric device. Run: mvn -q test -Dtest=UnityHostExample */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        S8UnityPlayerActivity activity = Robolectric.buildActivity(S8UnityPlayerActivity.class, launch).setup().get();
        System.out.println("appLaunchTimestamp: " + activity.appLaunchTimestamp);

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // A shift by 20 multiplies by 2^20, so these are 512, 2048 and 128 MiB in bytes.
        info.availMem = 512L << 20;
        info.totalMem = 2048L << 20;
        info.threshold = 128L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        // Constructed after setMemoryInfo, so the static getters report the values above, as
        // MemoryTestTest checks.
        new MemoryTest(activity);
        System.out.println("IsLowMemory: " + MemoryTest.IsLowMemory() + ", AvailMem: " + MemoryTest.AvailMem()
                + ", MemoryThreshold: " + MemoryTest.MemoryThreshold() + ", TotalMemory: " + MemoryTest.TotalMemory());

        String[] perms = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        PermissionsRequester requester = new PermissionsRequester(activity, result ->
                System.out.println("DataContainer: " + Arrays.toString(result.requested) + " " + Arrays.toString(result.statuses)));
        System.out.println("hasPermissions: " + requester.hasPermissions(perms));
        // No rationale flag is set, so the request goes straight to the system permission activity
        // captured on the next line.
        requester.requestPermissions(perms, "The game needs the camera and the microphone.");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Only the camera is granted, matching the GRANTED/DENIED result below. The check for both
        // permissions can then differ from the check for the camera alone.
        shadowOf(app).grantPermissions(perms[0]);
        // The extras carry the names and results in the form the system permission screen returns
        // them.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", perms)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                        new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}));
        System.out.println("hasPermissions: " + requester.hasPermissions(perms)
                + " (" + perms[0] + ": " + requester.hasPermissions(new String[] {perms[0]}) + ")");

        // unknown_item in the query below is not listed here, so the store returns details for the
        // two listed products only.
        PlayBillingService store = PlayStoreDevice.install(
                "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"100 Gems\"}",
                "{\"productId\":\"no_ads\",\"type\":\"inapp\",\"price\":\"$2.99\",\"title\":\"No Ads\"}");
        PlayStoreDevice device = new PlayStoreDevice();
        S8GoogleIAB iab = new S8GoogleIAB(activity, "IAPManager");
        iab.enableLogging(true);
        iab.init();
        System.out.println(device.next());
        iab.queryInventory(new String[] {"gems_100", "no_ads", "unknown_item"});
        System.out.println(device.next());
        // payNextPurchase is not called, so this purchase ends cancelled and nothing is owned. The
        // consume that follows then has nothing to find, as S8GoogleIABTest shows.
        iab.purchaseProduct("gems_100");
        PlayStoreDevice.answerPurchaseScreen(store);
        System.out.println(device.next());
        iab.consumeProduct("gems_100");
        System.out.println(device.next());
    }
}
