/*
 * Wraps a Google Play in-app billing helper (GoogleIabHelper) behind IIabService and adds static
 * entry points for purchase, consume, SKU-detail fetch and restore. A purchase goes from
 * launchPurchaseFlow to IabActivity through intent extras; the activity hands it to the helper,
 * and OnIabPurchaseFinishedListener maps the result onto the listener saved in the singleton. The
 * singleton from getInstance owns the shared purchase state (mHelper, mSavedOnPurchaseListener,
 * mWaitingServiceResponse), and IabActivity reaches it only through getInstance(). Consume, fetch
 * and restore each build a separate service instance, set up its own helper, and call
 * stopIabHelper once the async result arrives. Helper setup must finish before any of these helper
 * calls.
 */
package com.minelor.store.billing.google;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.minelor.store.billing.IIabService;
import com.minelor.store.billing.IabCallbacks;
import com.minelor.store.billing.IabException;
import com.minelor.store.billing.IabHelper;
import com.minelor.store.billing.IabInventory;
import com.minelor.store.billing.IabPurchase;
import com.minelor.store.billing.IabResult;
import com.minelor.store.billing.IabSkuDetails;
import com.minelor.googleplay.GameAppInfo;
import com.minelor.store.util.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayIabService implements IIabService {

    // Keys needed for extras.
    private final static String SKU = "ID#sku";
    /**
     * SKU and EXTRA_DATA name the intent extras that launchPurchaseFlow writes and
     * IabActivity.onCreate reads back, so both sides must use the same strings.
     */
    private final static String EXTRA_DATA = "ID#extraData";
    public final static String PUBLICKEY_KEY = "PO#SU#SO#GU";

    private final static String TAG = "GPLAYSERVICE";

    /**
     * Holds one purchase listener at a time. It is set by launchPurchaseFlow and read through
     * getInstance() by IabActivity and OnIabPurchaseFinishedListener, so a second launch replaces
     * the first listener.
     */
    private IabCallbacks.OnPurchaseListener mSavedOnPurchaseListener = null;
    /**
     * True once IabActivity has handed the flow to the helper without an exception. It is cleared
     * when a result arrives or the launch fails, and onDestroy uses it to detect the activity
     * closing mid-purchase.
     */
    private boolean mWaitingServiceResponse = false;

    /**
     * Set by startIabServiceInBg. While it is true, stopIabHelper refuses to dispose the helper,
     * including the automatic stops after restore, fetch and consume.
     */
    private boolean keepIabServiceOpen = false;

    public static boolean AllowAndroidTestPurchases = false;

    /**
     * Created lazily by getInstance and cleared by destroy; IabActivity and the purchase-result
     * listener reach all shared state through it.
     */
    private static GooglePlayIabService mInstance = null;

    /**
     * Null until startIabHelper runs and null again after stopIabHelper disposes it.
     * restorePurchasesAsync, fetchSkusDetailsAsync, consume and consumeAsync dereference it
     * without a check, so setup must have run first.
     */
    private GoogleIabHelper mHelper = null;

    @Override
    public void initializeBillingService(IabCallbacks.IabInitListener iabListener) {
        // If the helper is already set up, the listener gets success(true) at once; otherwise a
        // new helper is set up and the listener later gets success(false) or fail through
        // OnIabSetupFinishedListener.
        startIabHelper(new OnIabSetupFinishedListener(iabListener));
    }

    @Override
    public void startIabServiceInBg(IabCallbacks.IabInitListener iabListener) {
        // The flag is set before setup so that any stop request arriving later leaves the helper
        // open.
        keepIabServiceOpen = true;
        startIabHelper(new OnIabSetupFinishedListener(iabListener));
    }

    @Override
    public void stopIabServiceInBg(IabCallbacks.IabInitListener iabListener) {
        // The flag must be cleared first, because stopIabHelper refuses to dispose the helper
        // while it is set.
        keepIabServiceOpen = false;
        stopIabHelper(iabListener);
    }

    @Override
    public void restorePurchasesAsync(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener) {
        // The wrapper turns the helper's inventory into a purchase list and afterwards tries to
        // stop the helper.
        mHelper.restorePurchasesAsync(new RestorePurchasesFinishedListener(restorePurchasesListener));
    }

    @Override
    public void fetchSkusDetailsAsync(List<String> skus, IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener) {
        mHelper.fetchSkusDetailsAsync(skus, new FetchSkusDetailsFinishedListener(fetchSkusDetailsListener));
    }

    @Override
    public boolean isIabServiceInitialized() {
        return mHelper != null && mHelper.isSetupDone();
    }

    @Override
    public void consume(IabPurchase purchase) throws IabException {
        // Synchronous variant: failures from the helper surface as IabException to the caller.
        mHelper.consume(purchase);

    }

    @Override
    public void consumeAsync(IabPurchase purchase, final IabCallbacks.OnConsumeListener consumeListener) {
        // Adapts the helper's callback to the IabCallbacks listener: success passes the purchase
        // on, failure passes only the result message.
        mHelper.consumeAsync(purchase, new GoogleIabHelper.OnConsumeFinishedListener() {

            @Override
            public void onConsumeFinished(IabPurchase purchase, final IabResult result) {
                if (result.isSuccess()) {
                    consumeListener.success(purchase);
                } else {
                    consumeListener.fail(result.getMessage());
                }
            }
        });

    }

    /**
     * Launch a purchase for the specified item by starting IabActivity with
     * the sku and the payload as extras. On failure the listener's fail
     * function is called.
     */
    @Override
    public void launchPurchaseFlow(String sku, IabCallbacks.OnPurchaseListener purchaseListener, String user_payload) {
        LogUtil.d(TAG, "launchPurchaseFlow: sku = " + sku);
        try {
            Intent intent = new Intent(GameAppInfo.getAppContext(), IabActivity.class);
            intent.putExtra(SKU, sku);

            intent.putExtra(EXTRA_DATA, user_payload);

            // The listener is stored before the activity starts because IabActivity and the
            // purchase-result callback read it through getInstance(). This method therefore only
            // works end to end when called on the singleton.
            mSavedOnPurchaseListener = purchaseListener;
            // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
            // non-Activity context, hence the two branches.
            if (GameAppInfo.getAppContext() instanceof Activity) {
                Activity a = (Activity) GameAppInfo.getAppContext();
                a.startActivity(intent);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                GameAppInfo.getAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            String msg = "(launchPurchaseFlow) Error purchasing item " + e.getMessage();
            LogUtil.e(TAG, msg);

            // Any launch exception is reported as a failure with an "inapp" purchase that carries
            // only the sku.
            IabPurchase purchase = new IabPurchase("inapp", sku);
            purchaseListener.fail(purchase);
        }
    }

    /**
     * Starting Google Service. If the helper is already started, it will just
     * report success to the listener.
     * 

     * @param onIabSetupFinishedListener
     *            listener to call after starting Google Service. The parameter
     *            may be null.
     */
    private synchronized void startIabHelper(OnIabSetupFinishedListener onIabSetupFinishedListener) {
        // The shortcut path reports success(true), while a fresh setup reports success(false), so
        // listeners can tell whether the helper was already running.
        if (isIabServiceInitialized()) {
            // mHelper already started. just post the function and return.
            LogUtil.d(TAG, "The helper is started. Just running the post start function.");
            if (onIabSetupFinishedListener != null && onIabSetupFinishedListener.getIabInitListener() != null) {
                onIabSetupFinishedListener.getIabInitListener().success(true);
            }
            return;
        }

        LogUtil.d(TAG, "Creating IAB helper.");
        // A new helper is built whenever setup is not done. The outcome arrives asynchronously
        // through the listener given to startSetup.
        mHelper = new GoogleIabHelper();

        LogUtil.d(TAG, "IAB helper Starting setup.");

        mHelper.startSetup(onIabSetupFinishedListener);
    }

    /**
     * Stopping Google Play Service. If startIabServiceInBg(..) was first called
     * by the user, the service is kept open and the listener is told so.
     * 

     * @param iabInitListener
     *            listener to call after stopping. The parameter may be null.
     */
    final synchronized void stopIabHelper(IabCallbacks.IabInitListener iabInitListener) {
        // Checks run in order: keep-open flag, missing helper, async work in progress. Each
        // refusal reports fail to the listener, or only logs when there is none, and only when all
        // pass is the helper disposed and success(true) reported.
        if (keepIabServiceOpen) {
            String msg = "Not stopping Google Service b/c the user run 'startIabServiceInBg'. Keeping it open.";
            if (iabInitListener != null) {
                iabInitListener.fail(msg);
            } else {
                LogUtil.d(TAG, msg);
            }
            return;
        }

        if (mHelper == null) {
            String msg = "Tried to stop Google Service when it was null.";
            if (iabInitListener != null) {
                iabInitListener.fail(msg);
            } else {
                LogUtil.d(TAG, msg);
            }
            return;
        }

        if (mHelper.isAsyncInProgress()) {
            String msg = "Cannot stop Google Service during async process. Will be stopped when async operation is finished.";
            if (iabInitListener != null) {
                iabInitListener.fail(msg);
            } else {
                LogUtil.d(TAG, msg);
            }
            return;
        }
        LogUtil.d(TAG, "Stopping Google Service");
        mHelper.dispose();
        // Nulling the field makes isIabServiceInitialized false, so the next startIabHelper builds
        // a new helper.
        mHelper = null;
        if (iabInitListener != null) {
            iabInitListener.success(true);
        }
    }

    /**
     * Wraps the caller's init listener, which may be null. startIabHelper uses the getter to
     * report success directly when setup is already done.
     */
    private class OnIabSetupFinishedListener implements IabHelper.OnIabSetupFinishedListener {

        public IabCallbacks.IabInitListener getIabInitListener() {
            return mIabInitListener;
        }

        private IabCallbacks.IabInitListener mIabInitListener;

        public OnIabSetupFinishedListener(IabCallbacks.IabInitListener iabListener) {
            mIabInitListener = iabListener;
        }

        @Override
        public void onIabSetupFinished(IabResult result) {
            LogUtil.d(TAG, "IAB helper Setup finished.");

            // A failed setup forwards the helper's message to fail; success reports false because
            // a new setup has just completed.
            if (result.isFailure()) {
                LogUtil.d(TAG, "IAB helper Setup failed:" + result.getMessage());

                if (mIabInitListener != null) {
                    mIabInitListener.fail(result.getMessage());
                }
                return;
            }

            LogUtil.d(TAG, "IAB helper setup success");
            if (mIabInitListener != null) {
                mIabInitListener.success(false);
            }
        }
    }

    /**
     * On an OK response, collects one purchase per owned "inapp" SKU, in the inventory's order,
     * and passes the list to success. Any other response, or a null listener, goes to the else
     * branch. In every case the owning instance's helper is then stopped.
     */
    private class RestorePurchasesFinishedListener implements IabHelper.RestorePurchasesFinishedListener {

        private IabCallbacks.OnRestorePurchasesListener mRestorePurchasesListener;

        public RestorePurchasesFinishedListener(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener) {
            mRestorePurchasesListener = restorePurchasesListener;
        }

        @Override
        public void onRestorePurchasesFinished(IabResult result, IabInventory inventory) {
            LogUtil.d(TAG, "Restore Purchases succeeded");
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK && mRestorePurchasesListener != null) {
                List<String> itemSkus = inventory.getAllOwnedSkus("inapp");
                List<IabPurchase> purchases = new ArrayList<IabPurchase>();

                for (String sku : itemSkus) {
                    IabPurchase purchase = inventory.getPurchase(sku);
                    purchases.add(purchase);
                }

                mRestorePurchasesListener.success(purchases);
            } else {
                LogUtil.e(TAG, "Wither mRestorePurchasesListener==null OR Restore purchases error: " + result.getMessage());
                if (mRestorePurchasesListener != null) {
                    mRestorePurchasesListener.fail(result.getMessage());
                }
            }

            // The outer instance here is whichever service started the restore; for
            // restorePurchase that is a separate instance, so its helper is disposed unless async
            // work is still running.
            stopIabHelper(null);

        }
    }

    /**
     * On an OK response, builds the detail list from the queried SKUs, dropping SKUs with no
     * details; for example, three queried SKUs with one missing details yield a list of two. Other
     * responses go to fail, and the helper is stopped afterwards either way.
     */
    private class FetchSkusDetailsFinishedListener implements IabHelper.FetchSkusDetailsFinishedListener {

        private IabCallbacks.OnFetchSkusDetailsListener mFetchSkusDetailsListener;

        public FetchSkusDetailsFinishedListener(IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener) {
            mFetchSkusDetailsListener = fetchSkusDetailsListener;
        }

        @Override
        public void onFetchSkusDetailsFinished(IabResult result, IabInventory inventory) {
            LogUtil.d(TAG, "fetch sku details succeeded");
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK && mFetchSkusDetailsListener != null) {

                final List<String> skuList = inventory.getAllQueriedSkus(false);
                List<IabSkuDetails> skuDetails = new ArrayList<IabSkuDetails>();
                for (String sku : skuList) {
                    IabSkuDetails skuDetail = inventory.getSkuDetails(sku);
                    if (skuDetail != null) {
                        skuDetails.add(skuDetail);
                    }
                }
                // The list is stored in a static field, so each successful fetch replaces it for
                // all helper instances.
                GoogleIabHelper.mSkuDetails = skuDetails;
                mFetchSkusDetailsListener.success(skuDetails);
            } else {
                LogUtil.e(TAG, "Wither mFetchSkusDetailsListener==null OR Fetching details error: " + result.getMessage());
                if (mFetchSkusDetailsListener != null) {
                    mFetchSkusDetailsListener.fail(result.getMessage());
                }
            }

            stopIabHelper(null);

        }
    }

    /**
     * Maps the response code to the saved listener: OK to success, USER_CANCELED to cancelled,
     * code 7 to alreadyOwned followed by a restore, and any other code to fail.
     */
    private static class OnIabPurchaseFinishedListener implements IabHelper.OnIabPurchaseFinishedListener {
        @Override
        public void onIabPurchaseFinished(IabResult result, IabPurchase purchase) {
            LogUtil.d(TAG, "IabPurchase finished: " + result + ", purchase: " + purchase);
            // The flag is cleared before notifying so IabActivity.onDestroy does not push a
            // second, synthetic cancellation.
            getInstance().mWaitingServiceResponse = false;
            if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_OK) {
                getInstance().mSavedOnPurchaseListener.success(purchase);
            } else if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED) {
                getInstance().mSavedOnPurchaseListener.cancelled(purchase);
            } else if (result.getResponse() == 7) {
                getInstance().mSavedOnPurchaseListener.alreadyOwned(purchase);

                // The restore runs on its own service instance and reports to
                // GooglePlayRestorePurchasesListener, not to the purchase listener.
                restorePurchase();

            } else {
                getInstance().mSavedOnPurchaseListener.fail(purchase);
            }
        }
    }

    /**
     * Hosts the purchase: the helper's launchPurchaseFlow takes an Activity, and the billing
     * result comes back through this activity's onActivityResult. The activity finishes after one
     * result.
     */
    public static class IabActivity extends Activity {
        /**
         * Set when the helper throws IllegalStateException at launch, so onDestroy skips the
         * synthetic cancellation.
         */
        private boolean mInProgressDestroy = false;

        /**
         * Cleared at the first onResume, so onStart can tell a later restart of this activity from
         * its first start.
         */
        boolean firstTime = true;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Intent intent = getIntent();
            String productId = intent.getStringExtra(SKU);
            String payload = intent.getStringExtra(EXTRA_DATA);

            try {
                OnIabPurchaseFinishedListener iabFinishedListener = new OnIabPurchaseFinishedListener();
                // The waiting flag is set only after the helper call returns without throwing.
                getInstance().mHelper.launchPurchaseFlow(this, productId, iabFinishedListener, payload);
                getInstance().mWaitingServiceResponse = true;
            } catch (IllegalStateException e) {
                // This path finishes the activity without calling the purchase listener.
                mInProgressDestroy = true;
                finish();
            } catch (Exception e) {
                LogUtil.d(TAG, "MSG: " + e.getMessage());
                finish();
                String msg = "Error purchasing item :" + e.getMessage();
                LogUtil.e(TAG, msg);

                // For other launch errors, the waiting flag is cleared, the listener gets fail
                // with an sku-only purchase, and the listener is then dropped so nothing else
                // reaches it.
                getInstance().mWaitingServiceResponse = false;

                if (getInstance().mSavedOnPurchaseListener != null) {
                    getInstance().mSavedOnPurchaseListener.fail(
                            new IabPurchase("inapp", productId));
                    getInstance().mSavedOnPurchaseListener = null;
                }
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode,
                                        Intent data) {
            LogUtil.d(TAG, "onActivityResult 1");
            // Pass on the activity result to the helper for handling
            if (!getInstance().mHelper.handleActivityResult(requestCode, resultCode, data)) {
                LogUtil.d(TAG, "onActivityResult 2");
                // not handled, so handle it ourselves (here's where you'd
                // perform any handling of activity results not related to IabPurchase)
                super.onActivityResult(requestCode, resultCode, data);

            }

            LogUtil.d(TAG, "onActivityResult 3");

            finish();
        }

        @Override
        protected void onPause() {
            super.onPause();
        }

        @Override
        protected void onResume() {
            LogUtil.d(TAG, "onResume 1");
            super.onResume();

            firstTime = false;
        }

        @Override
        protected void onStop() {
            super.onStop();
        }

        @Override
        protected void onStart() {
            LogUtil.d(TAG, "onStart 1");
            super.onStart();


            // On a restart while the app context is an Activity, a canceled result for RC_REQUEST
            // is fed through onActivityResult, which also finishes this activity. The app's
            // activity class is then started again.
            if (!firstTime && GameAppInfo.getAppContext() instanceof Activity) {
                LogUtil.d(TAG, "onStart 2");

                onActivityResult(GoogleIabHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);

                Intent tabIntent = new Intent(this, GameAppInfo.getAppContext().getClass());
                // CLEAR_TOP brings an existing instance of the app's activity to the front and
                // clears the activities above it.
                tabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                LogUtil.d(TAG, "onStart 3");

                startActivity(tabIntent);
            }

            LogUtil.d(TAG, "onStart 4");
        }

        @Override
        protected void onDestroy() {
            LogUtil.d(TAG, "onDestroy 1");

            // If the activity goes away while a result is still awaited, the flag is cleared first
            // and a canceled result is pushed to the helper. The exception is a launch that failed
            // with IllegalStateException.
            if (!mInProgressDestroy && getInstance().mWaitingServiceResponse) {
                LogUtil.d(TAG, "onDestroy 2");
                getInstance().mWaitingServiceResponse = false;

                // it's an unknown error basically, so we simulate activity receiver being canceled here.
                String err = "IabActivity is destroyed during purchase.";
                LogUtil.e(TAG, err);
                onActivityResult(GoogleIabHelper.RC_REQUEST, Activity.RESULT_CANCELED, null);
            }

            LogUtil.d(TAG, "onDestroy 4");
            super.onDestroy();
        }
    }

    /**
     * Convenience setup whose outcome is only logged.
     */
    public void initializeBillingService() {
        initializeBillingService(new IabCallbacks.IabInitListener() {

            @Override
            public void success(boolean alreadyInBg) {
                LogUtil.d(TAG, "initialize Google Play IAB Service successfully!");
            }

            @Override
            public void fail(String message) {
                LogUtil.e(TAG, "initialize Google Play IAB Service Failed: " + message);
            }
        });
    }

    /**
     * Starts an asynchronous restore and always returns true; restore failures only appear in the
     * log.
     */
    public static boolean initialize() {
        LogUtil.d(TAG, "initialize iab service!");

        restorePurchase();

        return true;
    }

    public static GooglePlayIabService getInstance() {
        if (mInstance == null) {
            mInstance = new GooglePlayIabService();
        }
        return mInstance;
    }

    /**
     * keepIabServiceOpen is cleared so the stop is not refused. mInstance is then dropped whatever
     * the stop reports, so the next getInstance builds a fresh service.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.keepIabServiceOpen = false;
            mInstance.stopIabHelper(new IabCallbacks.IabInitListener() {

                @Override
                public void success(boolean alreadyInBg) {
                    LogUtil.d(TAG, "Stop IabHelper OK!");
                }

                @Override
                public void fail(String message) {
                    LogUtil.d(TAG, "Stop IabHelper Failed: " + message);
                }
            });
            mInstance = null;
        }
    }

    /**
     * Returns true once the flow is scheduled, not when the purchase succeeds; false only for
     * exceptions thrown synchronously here. An uninitialized singleton is set up first, and launch
     * always happens on the main activity's UI thread with the fixed payload "user payload". A
     * setup failure is reported as fail to a new GooglePlayPurchaseListener.
     */
    public static boolean purchase(String sku) {
        LogUtil.d(TAG, "purchase, sku = " + sku);
        try {
            final String skuCopy = sku;
            if (getInstance().isIabServiceInitialized()) {
                /*在主线程中执行launchPurchaseFlow流程*/
                GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().launchPurchaseFlow(skuCopy, new GooglePlayPurchaseListener(), "user payload");
                    }
                });
            } else {
                getInstance().initializeBillingService(new IabCallbacks.IabInitListener() {
                    @Override
                    public void success(boolean alreadyInBg) {
                        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().launchPurchaseFlow(skuCopy, new GooglePlayPurchaseListener(), "user payload");
                            }
                        });
                    }

                    @Override
                    public void fail(String message) {
                        LogUtil.e(TAG, "initialize google play service failed!");
                        new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", skuCopy));
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "launch purchase failed:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Same flow as purchase(String), but it forwards the caller's payload to the purchase.
     */
    public static boolean purchase(String sku, String payload) {
        LogUtil.d(TAG, "purchase, sku = " + sku);
        try {
            final String skuCopy = sku;
            final String payloadCopy = payload;
            if (getInstance().isIabServiceInitialized()) {


                    /*在主线程中执行launchPurchaseFlow流程*/
                GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getInstance().launchPurchaseFlow(skuCopy, new GooglePlayPurchaseListener(), payloadCopy);
                    }
                });

            } else {
                getInstance().initializeBillingService(new IabCallbacks.IabInitListener() {
                    @Override
                    public void success(boolean alreadyInBg) {
                        GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                getInstance().launchPurchaseFlow(skuCopy, new GooglePlayPurchaseListener(), payloadCopy);
                            }
                        });
                    }

                    @Override
                    public void fail(String message) {
                        LogUtil.e(TAG, "initialize google play service failed!");
                        new GooglePlayPurchaseListener().fail(new IabPurchase("inapp", skuCopy));
                    }
                });
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "launch purchase failed:" + e.getMessage());
            return false;
        }

        return true;
    }

    /**
     * A null or empty JSON returns quietly. Otherwise the purchase is rebuilt from JSON and
     * signature and consumed on a separate service instance, leaving the singleton's helper
     * untouched. That instance is stopped after success or failure, while a setup failure is only
     * logged.
     */
    public static void consume(final String purchase_json, final String signature) {
        if (purchase_json == null || purchase_json.isEmpty()) {
            String msg = "consum purchase param error!";
            LogUtil.d(TAG, msg);
            return;
        }

        try {

            final IabPurchase purchase = new IabPurchase("inapp", purchase_json, signature);
            final GooglePlayIabService iab_service = new GooglePlayIabService();
            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {
                @Override
                public void success(boolean alreadyInBg) {
                    iab_service.consumeAsync(purchase, new IabCallbacks.OnConsumeListener() {
                        @Override
                        public void success(IabPurchase purchase) {
                            LogUtil.e(TAG, "consume purchase success!");
                            iab_service.stopIabHelper(null);
                        }

                        @Override
                        public void fail(String message) {
                            LogUtil.e(TAG, "consume purchase failed!");
                            iab_service.stopIabHelper(null);
                        }
                    });
                }

                @Override
                public void fail(String message) {
                    LogUtil.e(TAG, "consume purchase failed: init iab service failed!");
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "consum purchase failed:" + e.getMessage());
        }
    }

    /**
     * Returns true once setup has been requested; results and failures reach
     * GooglePlayFetchSkusDetailsListener asynchronously. The listener wrapper stops the separate
     * instance's helper afterwards.
     */
    public static boolean fetchSkuDetails(List<String> skus) {
        LogUtil.d(TAG, "start fetch skus list!");
        boolean ret = false;

        final List<String> skuList = skus;
        try {
            final GooglePlayIabService iab_service = new GooglePlayIabService();

            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {
                @Override
                public void success(boolean alreadyInBg) {
                    iab_service.fetchSkusDetailsAsync(skuList, new GooglePlayFetchSkusDetailsListener());
                }

                @Override
                public void fail(String message) {
                    new GooglePlayFetchSkusDetailsListener().fail("init iab service failed!");
                }
            });
            ret = true;
        } catch (Exception e) {
            LogUtil.e(TAG, "fetch sku details failed: " + e.getMessage());
        }

        return ret;
    }

    /**
     * Uses a separate service instance; after setup succeeds, the restore is posted to the main
     * activity's UI thread. Setup failures and exceptions are only logged.
     */
    public static void restorePurchase() {
        LogUtil.d(TAG, "start restore purchases!");

        try {
            final GooglePlayIabService iab_service = new GooglePlayIabService();
            iab_service.initializeBillingService(new IabCallbacks.IabInitListener() {

                @Override
                public void success(boolean alreadyInBg) {
                    GameAppInfo.getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            iab_service.restorePurchasesAsync(new GooglePlayRestorePurchasesListener());
                        }
                    });
                }

                @Override
                public void fail(String message) {
                    LogUtil.d(TAG, "restore purchases failed!");
                }
            });
        } catch (Exception e) {
            LogUtil.e(TAG, "restore purchases failed");
        }
    }

    /**
     * Asks the package manager for services that handle the Play billing bind action inside the
     * Play Store package, without binding to one. A null or empty result means billing is
     * unavailable.
     */
    public static boolean checkAvailableOnThisDevice() {
        boolean available = true;

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        List<ResolveInfo> list = GameAppInfo.getAppContext().getPackageManager().queryIntentServices(serviceIntent, 0);
        if (list == null || list.isEmpty()) {
            available = false;
            LogUtil.e(TAG, "Billing service unavailable on device.");
        }

        return available;
    }

    public static void main(String[] arg) {
    }
}
