/*
 * Maps each way a purchase can end to an int result and reports it to native code on the GL
 * thread, together with the purchase's SKU, original JSON and signature. All four callbacks share
 * report, which logs first and then queues a Runnable on the game view. The purchase's fields are
 * read only when that Runnable runs, not when the callback fires. If the game activity or its view
 * is absent, the result is dropped.
 */
package com.minelor.store.billing.google;

import com.minelor.engine.GameActivity;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.util.LogUtil;

/**
 * Tells the engine, on the GL thread, how a purchase ended.
 */
public class GooglePlayPurchaseListener implements IabCallbacks.OnPurchaseListener {

    private final static String TAG = "GooglePlayPurchaseListener";

    // The results the engine knows.
    private static final int RESULT_BOUGHT = 0;
    /**
     * These ints are passed as-is as the result argument, so a cancelled purchase arrives in
     * native code as 1 and a failure as 3.
     */
    private static final int RESULT_CANCELLED = 1;
    private static final int RESULT_ALREADY_OWNED = 2;
    private static final int RESULT_FAILED = 3;

    /** purchaseJson and signature are null when there is no purchase data. */
    private static native void nativePurchaseFinished(int result, String sku, String purchaseJson, String signature);

    @Override
    public void success(IabPurchase purchase) {
        report(RESULT_BOUGHT, purchase);
    }

    @Override
    public void cancelled(IabPurchase purchase) {
        report(RESULT_CANCELLED, purchase);
    }

    @Override
    public void alreadyOwned(IabPurchase purchase) {
        report(RESULT_ALREADY_OWNED, purchase);
    }

    @Override
    public void fail(IabPurchase purchase) {
        report(RESULT_FAILED, purchase);
    }

    private static void report(final int result, final IabPurchase purchase) {
        LogUtil.d(TAG, "purchase finished: " + result + ", " + purchase);
        Runnable tmp = new Runnable() {
            public void run() {
                // Runs later on the GL thread, so the getters are called there, after report has
                // returned.
                nativePurchaseFinished(result, purchase.getSku(), purchase.getOriginalJson(), purchase.getSignature());
            }
        };
        if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null) {
            GameActivity.gameActivity.mGLView.queueEvent(tmp);
        }
    }
}
