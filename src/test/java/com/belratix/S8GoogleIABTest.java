/*
 * Tests S8GoogleIAB against the billing service installed through PlayStoreDevice, checking the
 * exact messages sent to a game object named "Store". It covers connecting, inventory, purchase,
 * consume, failure reasons, retry and reconnect timing, and logging. Each test gets a fresh
 * activity, plug-in and message reader. Messages are read in send order, so the asserts must
 * follow the order of the calls that trigger them.
 */
package com.belratix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ServiceConnection;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.vending.billing.PlayBillingService;
import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class S8GoogleIABTest {
    /**
     * The expected inventory message holds this exact string, quoted inside the skus array, so the
     * store's details pass through unchanged.
     */
    private static final String GEMS = "{\"productId\":\"gems\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"Gems\"}";

    private final Activity activity = Robolectric.buildActivity(S8UnityPlayerActivity.class).setup().get();
    private final S8GoogleIAB iab = new S8GoogleIAB(activity, "Store");
    private final PlayStoreDevice device = new PlayStoreDevice();

    /**
     * init must come first; its answer on a working store is OnBillingSupported with an empty
     * payload.
     */
    private void connect() throws Exception {
        iab.init();
        assertEquals("Store.OnBillingSupported: ", device.next());
    }

    /** The next message's JSON payload, after checking that the message is the given one. */
    private JSONObject answer(String message) throws Exception {
        String line = device.next();
        String prefix = "Store." + message + ": ";
        assertTrue(line, line.startsWith(prefix));
        return new JSONObject(line.substring(prefix.length()));
    }

    @Test
    public void paidPurchaseIsOwnedThenConsumedOnce() throws Exception {
        PlayBillingService store = PlayStoreDevice.install(GEMS);
        connect();
        iab.queryInventory(new String[] {"gems"});
        assertEquals("Store.OnQueryInventorySucceeded: {\"skus\":[" + JSONObject.quote(GEMS) + "]}", device.next());

        // Set before the purchase so the screen answers paid; without it the purchase ends as
        // USER_CANCELED, as in the next test.
        store.payNextPurchase();
        iab.purchaseProduct("gems");
        PlayStoreDevice.answerPurchaseScreen(store);
        JSONObject purchase = new JSONObject(answer("OnPurchaseSucceeded").getJSONArray("purchases").getString(0));
        assertEquals("gems", new JSONObject(purchase.getString("originalJson")).getString("productId"));
        iab.queryInventory(new String[] {"gems"});
        JSONObject inventory = answer("OnQueryInventorySucceeded");
        // The owned purchase comes back in inventory as the same JSON that the purchase message
        // carried.
        assertEquals(purchase.toString(), inventory.getJSONArray("purchases").getString(0));
        assertEquals(GEMS, inventory.getJSONArray("skus").getString(0));

        iab.consumeProduct("gems");
        assertEquals(purchase.toString(), answer("OnConsumePurchaseSucceeded").toString());
        // The first consume removed the purchase, so the second one finds no owned gems and fails
        // with that reason.
        iab.consumeProduct("gems");
        assertEquals("Store.OnConsumePurchaseFailed: Could not find sku: gems", device.next());
    }

    @Test
    public void failuresAnswerTheGameWithTheirReason() throws Exception {
        PlayBillingService store = PlayStoreDevice.install(GEMS);
        connect();
        iab.queryInventory(new String[0]);
        assertEquals("Store.OnQueryInventoryFailed: No SKUs provided.", device.next());
        iab.queryInventory(new String[] {"unlisted"});
        assertEquals("Store.OnQueryInventoryFailed: SKU Details null or empty.", device.next());
        // No earlier query here returned gems details (one was empty, one was unlisted), so the
        // purchase fails with DEVELOPER_ERROR.
        iab.purchaseProduct("gems");
        JSONObject neverQueried = answer("PurchaseFailedEvent");
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.DEVELOPER_ERROR), neverQueried.getString("responseCode"));
        assertEquals("Could not find sku: gems", neverQueried.getString("message"));
        iab.consumeProduct("");
        assertEquals("Store.OnConsumePurchaseFailed: Provided sku is null or empty.", device.next());

        iab.queryInventory(new String[] {"gems"});
        // Discards the inventory answer so the next read is the purchase result.
        device.next();
        iab.purchaseProduct("gems");
        // payNextPurchase was not called, so the screen returns code 1, giving RESULT_CANCELED and
        // a USER_CANCELED failure.
        PlayStoreDevice.answerPurchaseScreen(store);
        assertEquals(String.valueOf(BillingClient.BillingResponseCode.USER_CANCELED), answer("OnPurchaseFailed").getString("responseCode"));
    }

    @Test
    public void withNoStoreItRetriesAfterOneThenTwoSeconds() throws Exception {
        // No store is installed, so the bind finds no service and init reports billing as not
        // supported.
        iab.init();
        assertTrue(device.next().startsWith("Store.OnBillingNotSupported: "));
        iab.queryInventory(new String[] {"gems"});
        assertEquals("Store.OnQueryInventoryFailed: BillingClient is not ready.", device.next());

        // Retries are spaced 1000 ms, then 2000 ms: after 1000 ms the second not-supported message
        // arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(device.next().startsWith("Store.OnBillingNotSupported: "));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        // At 1999 ms more there are still three lines: the first not-supported, the query failure
        // and the first retry. One more millisecond brings the fourth.
        assertEquals(3, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(device.next().startsWith("Store.OnBillingNotSupported: "));
    }

    @Test
    public void disconnectReconnectsAfterOneSecond() throws Exception {
        PlayStoreDevice.install(GEMS);
        connect();
        // Every bound connection is told the service dropped; the plug-in is expected to bind
        // again 1000 ms later.
        for (ServiceConnection connection : shadowOf(activity.getApplication()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("Store.OnBillingSupported: ", device.next());
    }

    @Test
    public void loggingSwitchesTheS8Lines() throws Exception {
        iab.enableLogging(false);
        // Clearing the log drops earlier lines, so only lines written after logging was switched
        // off are checked.
        ShadowLog.clear();
        iab.init();
        device.next();
        assertTrue(ShadowLog.getLogsForTag("S8").isEmpty());
        iab.enableLogging(true);
        // With logging back on, even a null query is expected to write S8 lines.
        iab.queryInventory(null);
        assertFalse(ShadowLog.getLogsForTag("S8").isEmpty());
    }
}
