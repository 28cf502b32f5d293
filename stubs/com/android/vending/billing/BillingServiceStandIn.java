/*
 * Stands in for Google Play's billing service (in-app billing version 3) on this machine. It gives
 * details for every SKU asked, owns nothing and takes no payment: its purchase screen comes back
 * unpaid, unless a test has called markPaid for the SKU. Each call is recorded with CallLog.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import standin.CallLog;

public class BillingServiceStandIn extends IInAppBillingService.Stub {

    private static final String NAME = "BillingServiceStandIn";

    private final Context mContext;
    private final Set<String> mPaid = new HashSet<String>();
    // Owned purchases by SKU: purchase data, signature and token.
    private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
    private int mOrders = 0;

    public BillingServiceStandIn(Context context) {
        mContext = context;
    }

    /** Only tests call this: the player pays when the purchase screen for sku is shown. */
    public synchronized void markPaid(String sku) {
        mPaid.add(sku);
    }

    @Override
    public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
        CallLog.record(NAME, "isBillingSupported", apiVersion, packageName, type);
        return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        CallLog.record(NAME, "getSkuDetails", apiVersion, packageName, type, skus);
        ArrayList<String> details = new ArrayList<String>();
        // Every SKU asked gets details with the same fixed price, unlike Play, which leaves
        // unknown products out of DETAILS_LIST.
        for (String sku : skus) {
            details.add(json("productId", sku, "type", type, "price", "$0.99", "price_amount_micros", 990000,
                    "price_currency_code", "USD", "title", sku, "description", sku));
        }
        Bundle answer = response(0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        CallLog.record(NAME, "getBuyIntent", apiVersion, packageName, sku, type, developerPayload);
        if (mOwned.containsKey(sku)) {
            return response(7);
        }
        // The purchase screen: its intent carries what the screen gives back.
        Intent screen = new Intent("com.android.vending.billing.PURCHASE");
        screen.setPackage("com.android.vending");
        // The SKU becomes owned here, when the buy intent is built, unlike Play, where that
        // happens only once the player completes the screen. An abandoned paid screen therefore
        // still leaves the SKU owned.
        if (mPaid.contains(sku)) {
            mOrders++;
            String data = json("orderId", "standin." + mOrders, "packageName", packageName, "productId", sku,
                    "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                    "developerPayload", developerPayload, "purchaseToken", "token." + mOrders);
            String signature = "signature." + mOrders;
            mOwned.put(sku, new String[] {data, signature, "token." + mOrders});
            screen.putExtra("RESPONSE_CODE", 0);
            screen.putExtra("INAPP_PURCHASE_DATA", data);
            screen.putExtra("INAPP_DATA_SIGNATURE", signature);
        } else {
            screen.putExtra("RESPONSE_CODE", 1);
        }
        Bundle answer = response(0);
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, screen,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored, so all owned SKUs come back in one page with no
        // INAPP_CONTINUATION_TOKEN. Play, by contrast, pages its results and keeps subscriptions
        // apart from inapp items.
        CallLog.record(NAME, "getPurchases", apiVersion, packageName, type, continuationToken);
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            skus.add(e.getKey());
            data.add(e.getValue()[0]);
            signatures.add(e.getValue()[1]);
        }
        Bundle answer = response(0);
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        CallLog.record(NAME, "consumePurchase", apiVersion, packageName, purchaseToken);
        for (Map.Entry<String, String[]> e : mOwned.entrySet()) {
            if (e.getValue()[2].equals(purchaseToken)) {
                mOwned.remove(e.getKey());
                return 0;
            }
        }
        return 8; // item not owned
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    private static String json(Object... pairs) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                o.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o.toString();
    }
}
