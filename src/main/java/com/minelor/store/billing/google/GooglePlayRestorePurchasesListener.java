/*
 * Reports restored purchases to native code on the GL thread as two parallel arrays, where index i
 * of purchaseJsons and of signatures belong to the same purchase. On failure, the message is
 * logged and both arrays are null; an empty list instead gives two empty arrays. As in the other
 * listeners, the result is lost if the game activity or its GL view is absent.
 */
package com.minelor.store.billing.google;

import com.minelor.engine.GameActivity;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.util.LogUtil;

import java.util.List;

/**
 * Hands the engine, on the GL thread, the purchases owned (data and signatures), or tells it the
 * restore failed.
 */
public class GooglePlayRestorePurchasesListener implements IabCallbacks.OnRestorePurchasesListener {

    private final static String TAG = "GooglePlayRestorePurchasesListener";

    private static native void nativeRestorePurchasesFinished(boolean succeeded, String[] purchaseJsons, String[] signatures);

    @Override
    public void success(List<IabPurchase> purchases) {
        String[] jsons = new String[purchases.size()];
        String[] signatures = new String[purchases.size()];
        // Both arrays have the list's length, so one loop fills them in step and keeps each
        // signature beside its JSON.
        for (int i = 0; i < jsons.length; i++) {
            jsons[i] = purchases.get(i).getOriginalJson();
            signatures[i] = purchases.get(i).getSignature();
        }
        report(true, jsons, signatures);
    }

    @Override
    public void fail(String message) {
        LogUtil.e(TAG, "restore purchases failed: " + message);
        report(false, null, null);
    }

    private static void report(final boolean succeeded, final String[] jsons, final String[] signatures) {
        Runnable tmp = new Runnable() {
            public void run() {
                nativeRestorePurchasesFinished(succeeded, jsons, signatures);
            }
        };
        if (GameActivity.gameActivity != null && GameActivity.gameActivity.mGLView != null) {
            GameActivity.gameActivity.mGLView.queueEvent(tmp);
        }
    }
}
