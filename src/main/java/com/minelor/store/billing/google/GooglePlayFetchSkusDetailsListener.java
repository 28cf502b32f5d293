/*
 * Turns a billing SKU-details result into one native call on the GL thread. On success, each
 * detail's original JSON is copied into an array in list order. On failure, the message is logged
 * and null is passed instead of an array. report wraps the call in a Runnable queued on the game
 * view; with no game activity or view, the result is dropped and native code hears nothing.
 */
package com.minelor.store.billing.google;

import com.minelor.engine.GameActivity;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabSkuDetails;
import com.minelor.store.util.LogUtil;

import java.util.List;

/**
 * Hands the engine, on the GL thread, the fetched SKU details (JSON), or tells it the fetch failed.
 */
public class GooglePlayFetchSkusDetailsListener implements IabCallbacks.OnFetchSkusDetailsListener {

    private final static String TAG = "GooglePlayFetchSkusDetailsListener";

    private static native void nativeFetchSkusDetailsFinished(boolean succeeded, String[] skuDetailsJson);

    @Override
    public void success(List<IabSkuDetails> skuDetails) {
        // One slot per detail, so an empty list sends an empty array rather than null; null is
        // sent only on failure.
        String[] jsons = new String[skuDetails.size()];
        for (int i = 0; i < jsons.length; i++) {
            jsons[i] = skuDetails.get(i).getOriginalJson();
        }
        report(true, jsons);
    }

    @Override
    public void fail(String message) {
        LogUtil.e(TAG, "fetch sku details failed: " + message);
        report(false, null);
    }

    private static void report(final boolean succeeded, final String[] jsons) {
        Runnable tmp = new Runnable() {
            public void run() {
                nativeFetchSkusDetailsFinished(succeeded, jsons);
            }
        };
        if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null) {
            GameActivity.gameActivity.mGLView.queueEvent(tmp);
        }
    }
}
