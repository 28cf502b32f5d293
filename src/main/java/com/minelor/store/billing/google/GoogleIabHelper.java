/*
 * Talks to Google Play's in-app billing service through its binder interface. startSetup binds the
 * service and sets mSetupDone once isBillingSupported answers OK, and every other operation checks
 * that first. Consume, SKU details and purchase queries each take IabHelper's single async slot,
 * do their work on a new thread and post the outcome to the main looper. The purchase flow holds
 * the same slot from launchPurchaseFlow until handleActivityResult receives the result of request
 * 10001. dispose unbinds and drops any pending purchase.
 */
package com.minelor.store.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.minelor.googleplay.GameAppInfo;
import com.minelor.store.billing.IabException;
import com.minelor.store.billing.IabHelper;
import com.minelor.store.billing.IabInventory;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.IabResult;
import com.minelor.store.billing.IabSkuDetails;
import com.minelor.store.util.LogUtil;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The client of Google Play's in-app billing service (version 3). Queries and consumes run on a
 * worker thread; their listeners are called on the UI thread.
 */
public class GoogleIabHelper extends IabHelper {

    private final static String TAG = "GoogleIabHelper";

    /**
     * The billing API version sent with every service call.
     */
    private static final int API_VERSION = 3;
    /**
     * The request code of the buy intent; handleActivityResult ignores every other code.
     */
    static final int RC_REQUEST = 10001;

    // Keys of the billing service's bundles and intents.
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
    private static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

    /** The details last fetched, stored by GooglePlayIabService. */
    public static List<IabSkuDetails> mSkuDetails = null;

    /**
     * Bound to the main looper, so finished callbacks run on the UI thread whatever thread did the
     * work.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by startSetup, so no other method may run before it.
     */
    private Context mContext;
    /**
     * Null until the connection arrives, and null again after a disconnect or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * True only while a bindService call has succeeded and dispose has not yet unbound, so
     * unbindService runs at most once per bind.
     */
    private boolean mBound = false;

    // The purchase flow waiting for its activity result.
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * The SKU of the pending flow, used for the purchase handed back when no purchase data
     * arrives.
     */
    private String mPurchasingSku;

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(IabPurchase purchase, IabResult result);
    }

    /** Binds the billing service; the listener (may be null) hears whether in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        mContext = GameAppInfo.getAppContext();
        // Connection callbacks run on the main thread. After a disconnect, Android may connect
        // again, which repeats the support check and calls the listener again.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogUtil.d(TAG, "Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                // Generated asInterface returns null only for a null binder.
                if (mService == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            // Only an OK answer marks setup done; any other code reaches the
                            // listener as the failure result.
                            mSetupDone = true;
                            result = new IabResult(response, "Setup successful.");
                        } else {
                            result = new IabResult(response, "Error checking for billing v3 support.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "RemoteException while setting up in-app billing.");
                    }
                }
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        };

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Names the Play Store package explicitly, which newer Android releases require for
        // service intents.
        serviceIntent.setPackage("com.android.vending");
        mBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        // When binding fails, no connection callback will come, so the listener hears of the
        // failure here at once.
        if (!mBound && listener != null) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        LogUtil.d(TAG, "Disposing.");
        // Cleared first, so any later operation fails checkSetupDone.
        mSetupDone = false;
        if (mBound) {
            mContext.unbindService(mServiceConn);
            mBound = false;
        }
        mService = null;
        mServiceConn = null;
        // Dropping the listener makes a late activity result return false from
        // handleActivityResult.
        mPurchaseListener = null;
    }

    /**
     * Asks the billing service for the buy intent of sku and starts it for a result (request code
     * 10001), which handleActivityResult turns into a purchase. A refusal of the service (e.g. the
     * item is already owned) goes to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener, String extraData)
            throws RemoteException, IntentSender.SendIntentException {
        checkSetupDone("launchPurchaseFlow");
        // Takes the async slot. It stays taken until handleActivityResult, unless the flow fails
        // before the intent starts.
        flagStartAsync("launchPurchaseFlow");
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            // A refusal frees the slot before the listener runs, so the listener may start another
            // operation; it gets a purchase that carries only the SKU.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), new IabPurchase(ITEM_TYPE_INAPP, sku));
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Stored before the intent starts, so handleActivityResult can find the listener and
            // the SKU.
            mPurchaseListener = listener;
            mPurchasingSku = sku;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), RC_REQUEST, new Intent(), 0, 0, 0);
        } catch (RemoteException | IntentSender.SendIntentException e) {
            // On a binder or intent failure, the slot is freed and the listener cleared before
            // rethrowing, so no activity result is expected for this flow.
            flagEndAsync();
            mPurchaseListener = null;
            throw e;
        }
    }

    /** Returns false for a result that is not the pending purchase flow's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending flow (for example after dispose), leaves the
        // result to other handlers.
        if (requestCode != RC_REQUEST || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Clears the pending flow and frees the slot before calling back, so the listener may
        // launch another purchase.
        mPurchaseListener = null;
        flagEndAsync();

        // The default handed back on every failure path; it names only the SKU.
        IabPurchase purchase = new IabPurchase(ITEM_TYPE_INAPP, mPurchasingSku);
        IabResult result;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
        } else if (data == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Null data in IAB activity result.");
        } else {
            // A missing RESPONSE_CODE extra reads as OK.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
                try {
                    purchase = new IabPurchase(ITEM_TYPE_INAPP, data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA),
                            data.getStringExtra(RESPONSE_INAPP_SIGNATURE));
                    result = new IabResult(response, "Success");
                } catch (JSONException e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Failed to parse purchase data.");
                }
            } else {
                // An OK response with a non-OK result code becomes error 6, so the result never
                // reads as success. For example, RESULT_FIRST_USER with response 0 gives 6, while
                // response 7 stays 7.
                result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? BILLING_RESPONSE_RESULT_ERROR : response,
                        "Problem purchasing item.");
            }
        }
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Blocks on a binder call, so it belongs off the UI thread; consumeAsync runs it on a worker.
     * It sends the purchase token, so a purchase built from a SKU alone passes null. It does not
     * take the async slot itself.
     */
    public void consume(IabPurchase purchase) throws IabException {
        checkSetupDone("consume");
        try {
            int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error consuming sku " + purchase.getSku()));
            }
            LogUtil.d(TAG, "Successfully consumed sku: " + purchase.getSku());
        } catch (RemoteException e) {
            // A binder failure becomes error 6, so callers only have to handle IabException.
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while consuming " + purchase));
        }
    }

    public void consumeAsync(final IabPurchase purchase, final OnConsumeFinishedListener listener) {
        // Success and failure both come back to the listener on the UI thread, with the same
        // purchase object.
        startAsync("consume", new AsyncOperation() {
            @Override
            IabResult work() throws IabException {
                consume(purchase);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
            }

            @Override
            void finished(IabResult result) {
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /** The listener gets an inventory holding the details of the SKUs asked. */
    public void fetchSkusDetailsAsync(final List<String> skus, final FetchSkusDetailsFinishedListener listener) {
        // Created before the thread, so finished can hand it over. On failure it still lists the
        // queried SKUs but may hold no details.
        final IabInventory inventory = new IabInventory();
        startAsync("fetchSkusDetails", new AsyncOperation() {
            @Override
            IabResult work() throws IabException {
                querySkuDetails(inventory, skus);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Fetch skus details successful.");
            }

            @Override
            void finished(IabResult result) {
                listener.onFetchSkusDetailsFinished(result, inventory);
            }
        });
    }

    /** The listener gets an inventory holding the purchases owned. */
    public void restorePurchasesAsync(final RestorePurchasesFinishedListener listener) {
        // On failure it may still hold purchases from pages read before the error.
        final IabInventory inventory = new IabInventory();
        startAsync("restorePurchases", new AsyncOperation() {
            @Override
            IabResult work() throws IabException {
                queryPurchases(inventory);
                return new IabResult(BILLING_RESPONSE_RESULT_OK, "Restore purchases successful.");
            }

            @Override
            void finished(IabResult result) {
                listener.onRestorePurchasesFinished(result, inventory);
            }
        });
    }

    /** An operation of the helper's worker thread: work's result, or the failure's, goes to finished. */
    private abstract class AsyncOperation implements Runnable {
        abstract IabResult work() throws IabException;

        /** Called on the UI thread. */
        abstract void finished(IabResult result);

        @Override
        public void run() {
            IabResult result;
            try {
                // Only IabException is turned into a result; a failed operation's result goes to
                // finished just like a success.
                result = work();
            } catch (IabException e) {
                result = e.getResult();
            }
            // The slot is freed on the worker before finished is posted, so a listener may start
            // the next operation at once.
            flagEndAsync();
            final IabResult finalResult = result;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    finished(finalResult);
                }
            });
        }
    }

    private void startAsync(String operation, AsyncOperation asyncOperation) {
        // The setup check comes before taking the slot, so a helper that is not set up throws
        // IllegalStateException without leaving the slot taken.
        checkSetupDone(operation);
        flagStartAsync(operation);
        // Each operation gets its own new thread.
        new Thread(asyncOperation).start();
    }

    private void querySkuDetails(IabInventory inventory, List<String> skus) throws IabException {
        Bundle querySkus = new Bundle();
        // All SKUs go in one request, copied into the ArrayList the bundle needs.
        querySkus.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST, new ArrayList<String>(skus));
        for (String sku : skus) {
            // Queried SKUs are recorded before the call, so they stay listed even when the call
            // fails.
            inventory.addQueriedSku(sku);
        }
        try {
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
            int response = skuDetails.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(new IabResult(response, "Error fetching sku details."));
            }
            // Only SKUs the service knows come back; getSkuDetails on the inventory returns null
            // for the rest.
            for (String json : skuDetails.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST)) {
                inventory.addSkuDetails(new IabSkuDetails(json));
            }
        } catch (RemoteException e) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while fetching sku details."));
        } catch (JSONException e) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing sku details."));
        }
    }

    private void queryPurchases(IabInventory inventory) throws IabException {
        String continueToken = null;
        try {
            do {
                // The first page is requested with a null token. Each response may carry a token
                // for the next page, and the loop ends when that token is null or empty.
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = owned.getInt(RESPONSE_CODE);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(new IabResult(response, "Error querying owned items."));
                }
                ArrayList<String> purchases = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatures = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // Purchase data and signatures are paired by index.
                for (int i = 0; i < purchases.size(); i++) {
                    inventory.addPurchase(new IabPurchase(ITEM_TYPE_INAPP, purchases.get(i), signatures.get(i)));
                }
                continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Remote exception while querying owned items."));
        } catch (JSONException e) {
            // A single purchase that cannot be parsed aborts the whole restore with error 6.
            throw new IabException(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Error parsing purchase data."));
        }
    }
}
