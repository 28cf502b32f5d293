/*
 * The contract of a billing backend the game drives: set it up, start or stop it in the
 * background, then restore, fetch details, consume and buy. Outcomes go to IabCallbacks listeners.
 */
package com.minelor.store.billing;

import java.util.List;

/**
 * An in-app billing service: setup, restore, SKU details, consume and the purchase flow.
 */
public interface IIabService {

    void initializeBillingService(IabCallbacks.IabInitListener iabListener);

    void startIabServiceInBg(IabCallbacks.IabInitListener iabListener);

    void stopIabServiceInBg(IabCallbacks.IabInitListener iabListener);

    void restorePurchasesAsync(IabCallbacks.OnRestorePurchasesListener restorePurchasesListener);

    void fetchSkusDetailsAsync(List<String> skus, IabCallbacks.OnFetchSkusDetailsListener fetchSkusDetailsListener);

    boolean isIabServiceInitialized();

    /**
     * Reports failure by throwing IabException, while consumeAsync reports through its listener
     * instead.
     */
    void consume(IabPurchase purchase) throws IabException;

    void consumeAsync(IabPurchase purchase, IabCallbacks.OnConsumeListener consumeListener);

    void launchPurchaseFlow(String sku, IabCallbacks.OnPurchaseListener purchaseListener, String user_payload);
}
