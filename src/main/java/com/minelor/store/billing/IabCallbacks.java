/*
 * Groups the listener interfaces of IIabService. Each operation has a success and a failure path,
 * and a purchase has four outcomes.
 */
package com.minelor.store.billing;

import java.util.List;

/**
 * The listeners an IIabService reports its outcomes to.
 */
public class IabCallbacks {

    public interface IabInitListener {
        /** alreadyInBg is true when the service was already set up. */
        void success(boolean alreadyInBg);

        void fail(String message);
    }

    /**
     * Every outcome receives an IabPurchase, including cancel and failure.
     */
    public interface OnPurchaseListener {
        void success(IabPurchase purchase);

        void cancelled(IabPurchase purchase);

        void alreadyOwned(IabPurchase purchase);

        void fail(IabPurchase purchase);
    }

    public interface OnRestorePurchasesListener {
        void success(List<IabPurchase> purchases);

        void fail(String message);
    }

    public interface OnFetchSkusDetailsListener {
        void success(List<IabSkuDetails> skuDetails);

        void fail(String message);
    }

    public interface OnConsumeListener {
        void success(IabPurchase purchase);

        void fail(String message);
    }
}
