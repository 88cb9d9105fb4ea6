// Stand-in for Google Play's billing service (the store app that the Play Billing Library binds to):
// not Google's code. A plain Binder that answers the library's calls for in-app products: billing
// supported (1), sku details (901), purchases (11), buy intent (8) and consume (12). It answers
// unpaid: its purchase screen says USER_CANCELED unless a test's own call lets the next purchase
// be paid.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayBillingService extends Binder {
    public static final String ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PACKAGE = "com.android.vending";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    private final Context context;
    /** Listed products by id, as their JSON. */
    private final Map<String, String> products = new LinkedHashMap<>();
    /** Owned purchases by purchase token: product id, purchase data, signature. */
    private final Map<String, String[]> owned = new LinkedHashMap<>();
    private final KeyPair key;
    private String buying;
    private boolean payNext;

    /** @param productsJson one JSON object per product: productId, type, price, title. */
    public PlayBillingService(Context context, String... productsJson) throws JSONException, GeneralSecurityException {
        this.context = context;
        for (String json : productsJson) {
            products.put(new JSONObject(json).getString("productId"), json);
        }
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** A test's own call: the next purchase screen answers paid. */
    public synchronized void payNextPurchase() {
        payNext = true;
    }

    /** The purchase screen's answer to the last buy intent, as the result Intent that the store hands back. */
    public synchronized Intent purchaseScreenResult() throws JSONException, GeneralSecurityException {
        if (!payNext) {
            return new Intent().putExtra("RESPONSE_CODE", 1);
        }
        payNext = false;
        String token = UUID.randomUUID().toString();
        String data = new JSONObject()
                .put("orderId", "GPA." + token)
                .put("packageName", context.getPackageName())
                .put("productId", buying)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0)
                .put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        owned.put(token, new String[] {buying, data, signature});
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
    }

    @Override
    protected synchronized boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != 1 && code != 901 && code != 11 && code != 8 && code != 12) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        data.readInt(); // api version
        data.readString(); // package name
        if (code == 1) {
            reply.writeNoException();
            reply.writeInt(0);
            return true;
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        if (code == 901) {
            data.readString(); // type
            ArrayList<String> details = new ArrayList<>();
            data.readInt(); // a Bundle follows
            for (String id : Bundle.CREATOR.createFromParcel(data).getStringArrayList("ITEM_ID_LIST")) {
                if (products.containsKey(id)) {
                    details.add(products.get(id));
                }
            }
            answer.putStringArrayList("DETAILS_LIST", details);
        } else if (code == 11) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> purchases = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (String[] purchase : owned.values()) {
                items.add(purchase[0]);
                purchases.add(purchase[1]);
                signatures.add(purchase[2]);
            }
            answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        } else if (code == 8) {
            String sku = data.readString();
            if (!products.containsKey(sku)) {
                answer.putInt("RESPONSE_CODE", 4); // item unavailable
            } else {
                buying = sku;
                Intent screen = new Intent(ACTION).setPackage(PACKAGE).putExtra("productId", sku);
                answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
            }
        } else if (owned.remove(data.readString()) == null) { // consume
            answer.putInt("RESPONSE_CODE", 8); // not owned
        }
        reply.writeNoException();
        reply.writeInt(1);
        answer.writeToParcel(reply, 0);
        return true;
    }
}
