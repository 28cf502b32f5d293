/*
 * Keeps a SKU's details JSON as given and reads only its productId, which keys it in an inventory.
 */
package com.minelor.store.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of a SKU as the billing service gave them (JSON).
 */
public class IabSkuDetails {

    private final String mSku;
    private final String mJson;

    public IabSkuDetails(String jsonSkuDetails) throws JSONException {
        mJson = jsonSkuDetails;
        // A missing productId gives an empty SKU; text that is not a JSON object throws
        // JSONException.
        mSku = new JSONObject(jsonSkuDetails).optString("productId");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mJson;
    }

    @Override
    public String toString() {
        return "IabSkuDetails:" + mJson;
    }
}
