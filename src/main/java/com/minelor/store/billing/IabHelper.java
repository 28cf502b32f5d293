/*
 * The base of the billing helpers. It holds the shared response codes and a single-slot guard for
 * asynchronous work. Subclasses call checkSetupDone before any operation, then flagStartAsync to
 * take the slot and flagEndAsync to free it when the operation ends.
 */
package com.minelor.store.billing;

import com.minelor.store.util.LogUtil;

/**
 * The base of a billing client: the billing response codes, the listeners of its operations, and
 * its state (set up or not, the one asynchronous operation running).
 */
public abstract class IabHelper {

    // Billing response codes.
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * The item type of managed in-app products, sent with every service call of GoogleIabHelper.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";

    private final static String TAG = "IabHelper";

    /**
     * Set by a subclass once the service has confirmed support; checkSetupDone throws
     * IllegalStateException while it is false.
     */
    protected boolean mSetupDone = false;

    /**
     * Guarded by this object's lock through the synchronized methods; mAsyncOperation names the
     * holder for log and error messages.
     */
    private boolean mAsyncInProgress = false;
    private String mAsyncOperation = "";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface RestorePurchasesFinishedListener {
        void onRestorePurchasesFinished(IabResult result, IabInventory inventory);
    }

    public interface FetchSkusDetailsFinishedListener {
        void onFetchSkusDetailsFinished(IabResult result, IabInventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, IabPurchase purchase);
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public synchronized boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    protected void checkSetupDone(String operation) {
        if (!mSetupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /** Only one asynchronous operation runs at a time. */
    protected synchronized void flagStartAsync(String operation) {
        // A second start while one operation is running throws IllegalStateException naming both,
        // for example fetchSkusDetails while consume runs.
        if (mAsyncInProgress) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
        LogUtil.d(TAG, "Starting async operation: " + operation);
    }

    protected synchronized void flagEndAsync() {
        LogUtil.d(TAG, "Ending async operation: " + mAsyncOperation);
        // Does not check that a start came first; calling it frees the slot whoever holds it.
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }
}
