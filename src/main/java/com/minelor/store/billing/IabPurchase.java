/*
 * An immutable purchase record. The JSON constructor reads productId and purchaseToken from the
 * service's purchase data and keeps the text and the signature as given.
 */
package com.minelor.store.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase: the purchase data as the billing service gave it (JSON) and its signature, or only
 * the SKU when there is no purchase data.
 */
public class IabPurchase {

    private final String mItemType;
    private final String mSku;
    private final String mToken;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Token, JSON and signature stay null. GoogleIabHelper uses this form when a purchase flow
     * ends without purchase data.
     */
    public IabPurchase(String itemType, String sku) {
        mItemType = itemType;
        mSku = sku;
        mToken = null;
        mOriginalJson = null;
        mSignature = null;
    }

    public IabPurchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mItemType = itemType;
        // A missing key gives an empty value instead of an exception; only text that is not a JSON
        // object makes the constructor throw.
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "IabPurchase(type:" + mItemType + ", sku:" + mSku + "):" + mOriginalJson;
    }
}
