/*
 * Connects Google Play Billing to a Unity game object, reporting results through
 * UnityPlayer.UnitySendMessage to the target name given at construction, mostly with JSON string
 * payloads. The caller constructs the object, may enable logging, then must call init, which
 * builds the BillingClient and starts its connection. Failed setup or disconnection reschedules
 * startConnection on the main looper with a doubling delay. queryInventory fills a one-time SKU
 * details cache that purchaseProduct depends on, then answers with the cached SKUs plus currently
 * owned purchases. Purchase outcomes arrive in onPurchasesUpdated, and consumeProduct finds an
 * owned purchase by SKU and consumes it asynchronously, at most once at a time per SKU.
 */
package com.belratix;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class S8GoogleIAB implements PurchasesUpdatedListener, BillingClientStateListener, SkuDetailsResponseListener {
    private static final String TAG = "S8";

    /**
     * Initial delay before attempting to reconnect to the billing service.
     */
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L;

    /**
     * Cap for the backoff delay: starting at 1000 ms and doubling, the waits run 1000, 2000, 4000
     * up to 512000 ms, after which min(1024000, 900000) keeps every later wait at 900000 ms.
     */
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15 * 60 * 1000L; // 15 mins

    /**
     * Static, so it is shared by all instances; retry runnables posted here run on the main thread
     * and are never removed once posted.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Context _context;
    /**
     * SKU id to details, filled only by a successful onSkuDetailsResponse; purchaseProduct fails
     * for any id missing from it.
     */
    private final Map<String, SkuDetails> _skuDetails = new HashMap<>();
    /**
     * SKU ids whose consumeAsync call has not yet called back; added just before consumeAsync and
     * removed at the start of its callback.
     */
    private final Set<String> _purchaseConsumptionInProgress = new HashSet<>();
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call made here.
     */
    private final String _unityCallbackTarget;

    private boolean _loggingEnabled;
    /**
     * Delay for the next scheduled reconnect; doubled after each scheduling and reset to the start
     * value on a successful setup.
     */
    private long _reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
    /**
     * Null until init runs, so calling queryInventory, purchaseProduct or consumeProduct first
     * throws a NullPointerException.
     */
    private BillingClient _billingClient;

    /**
     * Only stores its arguments; the context must be an Activity, because purchaseProduct casts it
     * to one when launching the billing flow.
     */
    public S8GoogleIAB(Context context, String unityCallbackTarget) {
        _context = context;
        _unityCallbackTarget = unityCallbackTarget;
    }

    /**
     * This must be called after constructing.
     */
    public void init() {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.init");
        }

        // Each init call builds a fresh client and replaces this field; registering this object as
        // listener routes all purchase flow results to onPurchasesUpdated.
        _billingClient =
                BillingClient.newBuilder(_context.getApplicationContext())
                        .setListener(this)
                        .enablePendingPurchases()
                        .build();

        if (_billingClient.isReady()) {
            return;
        }

        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.init: BillingClient.startConnection()");
        }

        // The outcome arrives asynchronously in onBillingSetupFinished or
        // onBillingServiceDisconnected.
        _billingClient.startConnection(this);
    }

    // region Billing Client State listener

    /**
     * Called to notify that setup is complete.
     *
     * @param billingResult The billing result.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int responseCode = billingResult.getResponseCode();
        final String errorMessage = billingResult.getDebugMessage();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (_loggingEnabled) {
                Log.d(TAG, "S8GoogleIAB.onBillingSetupFinished: OK");
            }

            // reset the reconnect milliseconds
            _reconnectMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
            // Tells Unity the client is connected, so queryInventory will no longer fail with the
            // not-ready message.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnBillingSupported", "");
        } else {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.onBillingSetupFinished[" + responseCode + "]: " + errorMessage);
            }

            // The payload is the raw debug message, not JSON; because a retry follows every
            // failure, Unity can receive this message once per failed attempt.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnBillingNotSupported", errorMessage);
            retryBillingServiceWithExponentialBackoff();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.onBillingServiceDisconnected");
        }

        // Unity is not told about a disconnection; only a reconnect is scheduled.
        retryBillingServiceWithExponentialBackoff();
    }

    /**
     * Posts the reconnect with the current delay first and only then doubles it, so the first
     * retry waits 1000 ms and the second 2000 ms; the lambda reads _billingClient when it runs, so
     * it reconnects whichever client is current then.
     */
    private void retryBillingServiceWithExponentialBackoff() {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.retryBillingServiceWithExponentialBackoff: Waiting " + _reconnectMilliseconds + "ms to retry connection..");
        }

        handler.postDelayed(() -> {
            if (_loggingEnabled) {
                Log.d(TAG, "S8GoogleIAB.retryBillingServiceWithExponentialBackoff: BillingClient.startConnection()");
            }

            _billingClient.startConnection(this);
        }, _reconnectMilliseconds);

        _reconnectMilliseconds = Math.min(_reconnectMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
    }

    // endregion

    // region Query Inventory

    public void queryInventory(String[] productIds) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.queryInventory");
        }

        // Readiness is checked before the ids, so a not-ready client reports that message even
        // when no ids are given.
        if (!_billingClient.isReady()) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.queryInventory: BillingClient is not ready.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "BillingClient is not ready.");
            return;
        }

        if (productIds == null || productIds.length == 0) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.queryInventory: No SKUs provided.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "No SKUs provided.");
            return;
        }

        // SKU details are only queried once and then served from the cache
        if (_skuDetails.isEmpty()) {
            if (_loggingEnabled) {
                Log.d(TAG, "S8GoogleIAB.queryInventory: BillingClient.querySkuDetailsAsync()");
            }

            SkuDetailsParams skuDetailsParams =
                    SkuDetailsParams.newBuilder()
                            .setType(BillingClient.SkuType.INAPP)
                            .setSkusList(Arrays.asList(productIds))
                            .build();

            // The response arrives in onSkuDetailsResponse, since this object is passed as the
            // listener.
            _billingClient.querySkuDetailsAsync(skuDetailsParams, this);
        } else {
            // Served synchronously from the cache; productIds is not consulted here, so a call
            // with different ids still returns the SKUs cached earlier.
            sendQueryInventorySuccess();
        }
    }

    /**
     * Called to notify that an asynchronous query for SKU details has finished.
     *
     * @param billingResult The billing result.
     * @param skuDetailsList The list of SKU details.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.onSkuDetailsResponse");
        }

        final int responseCode = billingResult.getResponseCode();
        final String errorMessage = billingResult.getDebugMessage();
        // On failure the cache is left untouched, so if it is still empty the next queryInventory
        // queries again.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.onSkuDetailsResponse[" + responseCode + "]: " + errorMessage);
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", responseCode + " " + errorMessage);
            return;
        }

        // An OK response with no details still counts as failure and leaves the cache empty.
        if (skuDetailsList == null || skuDetailsList.isEmpty()) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.onSkuDetailsResponse: SKU Details null or empty.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventoryFailed", "SKU Details null or empty.");
            return;
        }

        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.onSkuDetailsResponse: OK");
        }

        // cache SKU details
        _skuDetails.clear();
        // The cache is rebuilt from this list alone; if two entries share a SKU id, the later one
        // wins.
        for (SkuDetails skuDetails : skuDetailsList) {
            _skuDetails.put(skuDetails.getSku(), skuDetails);
        }

        sendQueryInventorySuccess();
    }

    /**
     * Returns null when either the result or its list is null, so callers cannot tell the two
     * apart; otherwise returns the list, which may be empty.
     */
    private List<Purchase> queryPurchases() {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.queryPurchases: BillingClient.queryPurchases()");
        }

        // Synchronous call on the calling thread, limited to in-app items; its response code is
        // not inspected.
        Purchase.PurchasesResult purchasesResult = _billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        if (purchasesResult == null) {
            if (_loggingEnabled) {
                Log.i(TAG, "S8GoogleIAB.queryPurchases: Null purchase result");
            }

            return null;
        }

        List<Purchase> purchases = purchasesResult.getPurchasesList();
        if (purchases == null) {
            if (_loggingEnabled) {
                Log.i(TAG, "S8GoogleIAB.queryPurchases: Null purchase list");
            }

            return null;
        }

        return purchases;
    }

    /**
     * Combines a fresh purchase lookup with the cached SKU details; a null purchase list just
     * leaves the purchases key out of the reply.
     */
    private void sendQueryInventorySuccess() {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.sendQueryInventorySuccess");
        }

        List<Purchase> purchases = queryPurchases();
        // A live view of the cache, read immediately by serializeInventory.
        Collection<SkuDetails> skuDetails = _skuDetails.values();
        String response = serializeInventory(purchases, skuDetails);

        UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnQueryInventorySucceeded", response);
    }

    // endregion

    // region Purchase Product

    /**
     * Launch the billing flow for the given product.
     *
     * @param productId identifier of product.
     */
    public void purchaseProduct(String productId) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.purchaseProduct");
        }

        // Needs a prior successful queryInventory, since only the cache is consulted.
        SkuDetails skuDetails = _skuDetails.get(productId);
        if (skuDetails == null) {
            String message = "Could not find sku: " + productId;
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.purchaseProduct: " + message);
            }

            // The failure is sent under PurchaseFailedEvent, with a JSON payload whose
            // responseCode is the string form of DEVELOPER_ERROR and whose message names the id.
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "PurchaseFailedEvent", serializeError(BillingClient.BillingResponseCode.DEVELOPER_ERROR, message));
            return;
        }

        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.purchaseProduct: BillingClient.launchBillingFlow(" + productId + ")");
        }

        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

        // The returned result only says whether the flow could start; the purchase outcome arrives
        // later in onPurchasesUpdated.
        BillingResult billingResult = _billingClient.launchBillingFlow((Activity) _context, billingFlowParams);

        final int responseCode = billingResult.getResponseCode();
        final String errorMessage = billingResult.getDebugMessage();
        // An OK code sends nothing to Unity here; success is reported only from
        // onPurchasesUpdated.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.purchaseProduct[" + responseCode + "]: " + errorMessage);
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailed", serializeError(responseCode, errorMessage));
        } else if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.purchaseProduct: BillingClient.launchBillingFlow: OK");
        }
    }

    /**
     * Callback invoked on the application's main thread after a user has finished a purchase.
     *
     * @param billingResult The billing result.
     * @param purchases     The list of purchases, possibly null.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated");
        }

        final int billingResponseCode = billingResult.getResponseCode();
        final String billingResultDebugMessage = billingResult.getDebugMessage();
        // Any non-OK code, including a user cancellation, becomes OnPurchaseFailed with that code
        // in the JSON payload.
        if (billingResponseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                if (_loggingEnabled) {
                    Log.e(TAG, "S8GoogleIAB.onPurchasesUpdated: Null purchases list.");
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailedWithBadResponse", "Null purchases list.");
                return;
            }

            if (_loggingEnabled) {
                Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated: " + purchases.size() + " purchase(s)");

                for (int i = 0; i < purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    Log.d(TAG, "S8GoogleIAB.onPurchasesUpdated: #" + i + " - " + String.join(",", purchase.getSkus()));
                }
            }

            // Passing null SKU details gives a payload with only a purchases key, or {} when the
            // list is empty; purchases are not consumed here, which needs a later consumeProduct
            // call.
            String purchaseInfoJson = serializeInventory(purchases, null);
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseSucceeded", purchaseInfoJson);
        } else {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.onPurchasesUpdated.BillingResult[" + billingResponseCode + "]: " + billingResultDebugMessage);
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnPurchaseFailed", serializeError(billingResponseCode, billingResultDebugMessage));
        }
    }

    // endregion

    // region Consume Product

    /**
     * Consume a previously purchased item, to mark it as unowned or purchasable again.
     *
     * @param productId identifier of product.
     */
    public void consumeProduct(String productId) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.consumeProduct");
        }

        if (productId == null || productId.isEmpty()) {
            if (_loggingEnabled) {
                Log.e(TAG, "S8GoogleIAB.consumeProduct: Provided sku is null or empty.");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Provided sku is null or empty.");
            return;
        }

        // Uses the synchronous purchase lookup; a null result is reported as a generic refresh
        // failure.
        List<Purchase> purchases = queryPurchases();
        if (purchases == null) {
            // generic error
            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Unable to refresh purchases.");
            return;
        }

        for (Purchase purchase : purchases) {
            ArrayList<String> skus = purchase.getSkus();
            // Purchases holding more than one SKU are never matched; the first single-SKU purchase
            // whose SKU equals productId is consumed and the search stops.
            if (skus.size() != 1) {
                if (_loggingEnabled) {
                    Log.e(TAG, "S8GoogleIAB.consumeProduct: Skipping comparing against a purchase has more than one SKU!");
                }

                continue;
            }

            String sku = skus.get(0);
            if (productId.equals(sku)) {
                consumePurchase(purchase);
                return;
            }
        }

        if (_loggingEnabled) {
            Log.e(TAG, "S8GoogleIAB.consumeProduct: Could not find sku: " + productId);
        }

        UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Could not find sku: " + productId);
    }

    /**
     * Consumes one single-SKU purchase through consumeAsync and reports the outcome to Unity from
     * the callback, skipping SKUs whose consumption is still pending.
     */
    private void consumePurchase(Purchase purchase) {
        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.consumePurchase");
        }

        ArrayList<String> skus = purchase.getSkus();
        if (skus.size() != 1) {
            if (_loggingEnabled) {
                Log.e(TAG, "");
            }

            UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", "Attempting to consume a purchase with an unsupported amount of SKUs: " + skus.size());
            return;
        }

        final String productId = skus.get(0);
        // Serialized before the async call so the success message carries the purchase as it was
        // when consumption started.
        final String serializedPurchase = serializePurchase(purchase);

        // check if we're already consuming this purchase
        if (_purchaseConsumptionInProgress.contains(productId)) {
            if (_loggingEnabled) {
                Log.w(TAG, "S8GoogleIAB.consumePurchase: Consumption already in progress for sku: " + productId);
            }
            return;
        }

        _purchaseConsumptionInProgress.add(productId);

        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        if (_loggingEnabled) {
            Log.d(TAG, "S8GoogleIAB.consumePurchase: BillingClient.consumeAsync(" + productId + ")");
        }

        _billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) -> {
            if (_loggingEnabled) {
                Log.d(TAG, "S8GoogleIAB.consumePurchase: Received BillingClient.consumeAsync callback..");
            }

            // Cleared before the response code is checked, so a failed consumption can be retried
            // for the same SKU.
            _purchaseConsumptionInProgress.remove(productId);

            final int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                if (_loggingEnabled) {
                    Log.d(TAG, "S8GoogleIAB.consumePurchase: OK");
                }

                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseSucceeded", serializedPurchase);
            } else {
                String errorMessage = billingResult.getDebugMessage();
                if (_loggingEnabled) {
                    Log.e(TAG, "S8GoogleIAB.consumePurchase: Error while consuming purchase [" + responseCode + "]: " + errorMessage);
                }

                // Unlike the success payload, the failure payload is plain text of the form code,
                // space, message.
                UnityPlayer.UnitySendMessage(_unityCallbackTarget, "OnConsumePurchaseFailed", responseCode + " " + errorMessage);
            }
        });
    }

    // endregion

    // region Logging

    /**
     * Enable or disable logging for the plugin.
     *
     * @param enabled Value true or false.
     */
    public void enableLogging(boolean enabled) {
        // Logged regardless of the flag, so each toggle is always recorded.
        Log.d(TAG, "S8GoogleIAB.enableLogging: " + enabled);
        _loggingEnabled = enabled;
    }

    // endregion

    // region JSON Serialization Helpers

    /**
     * Serialize a {@link Purchase} object to a JSON string holding its original JSON and signature.
     *
     * @param purchase the purchase to serialize.
     * @return a serialized JSON representation of the purchase object.
     */
    private String serializePurchase(Purchase purchase)
    {
        // Holds only the original purchase JSON and signature, which is the payload Unity gets for
        // consumed purchases and for each element of the purchases list.
        Map<String, String> serializedPurchase = new HashMap<>();
        serializedPurchase.put("originalJson", purchase.getOriginalJson());
        serializedPurchase.put("signature", purchase.getSignature());

        JSONObject jsonObject = new JSONObject(serializedPurchase);
        return jsonObject.toString();
    }

    private String serializeError(int responseCode, String errorMessage)
    {
        Map<String, String> error = new HashMap<>();
        error.put("responseCode", String.valueOf(responseCode));
        error.put("message", errorMessage);

        JSONObject jsonObject = new JSONObject(error);
        return jsonObject.toString();
    }

    /**
     * Keys are added only for non-empty inputs, so two empty inputs give {}; each list element is
     * a JSON string rather than an object, so Unity has to parse the purchases and skus entries a
     * second time.
     */
    private String serializeInventory(List<Purchase> purchases, Collection<SkuDetails> skuDetails)
    {
        Map<String, Object> serializedInventory = new HashMap<>();

        if (purchases != null && !purchases.isEmpty())
        {
            List<String> serializedPurchases = new ArrayList<>();

            for (Purchase purchase : purchases)
                serializedPurchases.add(serializePurchase(purchase));

            serializedInventory.put("purchases", serializedPurchases);
        }

        if (skuDetails != null && !skuDetails.isEmpty())
        {
            List<String> serializedSkus = new ArrayList<>();

            for (SkuDetails skuDetail : skuDetails)
                serializedSkus.add(skuDetail.getOriginalJson());

            serializedInventory.put("skus", serializedSkus);
        }

        JSONObject jsonObject = new JSONObject(serializedInventory);
        return jsonObject.toString();
    }

    // endregion
}
