/*
 * Registers a PlayBillingService binder with Robolectric, drives the purchase screen that the
 * billing library launches, and reads the messages the plug-in sends to the game from the log.
 * install must run before the plug-in connects, so the bind finds the service.
 * answerPurchaseScreen must come after a purchase has started an activity. next returns the
 * UnityPlayer log lines in order, tracked per instance by a read index.
 */
package com.belratix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The device's part under Robolectric: the Play billing stand-in as the installed store, its purchase screen, and the game's messages. */
public class PlayStoreDevice {
    /**
     * Count of Unity log lines this instance has already returned; next advances it by one per
     * line, so each line is returned once and in order.
     */
    private int read;

    /**
     * Each product string must be a JSON object with a productId. The same store object is
     * returned so a test can call payNextPurchase on it and pass it to answerPurchaseScreen.
     */
    public static PlayBillingService install(String... products) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayBillingService store = new PlayBillingService(app, products);
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = PlayBillingService.PACKAGE;
        resolveInfo.serviceInfo.name = PlayBillingService.class.getName();
        // This entry lets a service query for the billing bind action in the store package resolve
        // to this service class.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(PlayBillingService.ACTION).setPackage(PlayBillingService.PACKAGE), resolveInfo);
        // Binding that component then hands the store binder to the caller's ServiceConnection.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(PlayBillingService.PACKAGE, PlayBillingService.class.getName()), store);
        return store;
    }

    /** Shows the purchase screen that the library started, and hands its answer back. */
    public static void answerPurchaseScreen(PlayBillingService store) throws Exception {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs the proxy's lifecycle, during which it launches the buy intent sender that
        // the next line captures.
        ProxyBillingActivity proxy = Robolectric.buildActivity(ProxyBillingActivity.class, started).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
        Intent answer = store.purchaseScreenResult();
        // Example: an unpaid screen carries RESPONSE_CODE 1, which maps to RESULT_CANCELED; only 0
        // maps to RESULT_OK.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 0) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The captured requestCode is passed back so the proxy matches this result to its own
        // request.
        shadowOf(proxy).callOnActivityResult(request.requestCode, resultCode, answer);
    }

    /** The next UnitySendMessage ("target.message: payload"), waiting on the main looper for it. */
    public String next() throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep each, about 5 seconds plus idling time, before
        // failing.
        for (int i = 0; i < 500; i++) {
            List<ShadowLog.LogItem> lines = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            if (lines.size() > read) {
                return lines.get(read++).msg;
            }
            // Idling runs callbacks posted to the main looper, which is where the plug-in's queued
            // results get delivered.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no message from the plug-in");
    }
}
