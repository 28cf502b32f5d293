/*
 * Collects one query's results: the queried SKUs in order, SKU details keyed by SKU, and owned
 * purchases keyed by SKU. The two getAll methods filter these.
 */
package com.minelor.store.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a query of the billing service found: the details of the SKUs asked and the purchases
 * owned.
 */
public class IabInventory {

    /**
     * A list, so duplicates and the order asked are kept.
     */
    private final List<String> mQueriedSkus = new ArrayList<String>();
    private final Map<String, IabSkuDetails> mSkuMap = new HashMap<String, IabSkuDetails>();
    /**
     * A LinkedHashMap keeps the order in which purchases were added. Adding a SKU again replaces
     * its purchase but keeps its place.
     */
    private final Map<String, IabPurchase> mPurchaseMap = new LinkedHashMap<String, IabPurchase>();

    public void addQueriedSku(String sku) {
        mQueriedSkus.add(sku);
    }

    public void addSkuDetails(IabSkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    public void addPurchase(IabPurchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null for a SKU the service sent no details for.
     */
    public IabSkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public IabPurchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** The SKUs asked about, in the order asked; with ownedOnly, only those owned. */
    public List<String> getAllQueriedSkus(boolean ownedOnly) {
        List<String> skus = new ArrayList<String>();
        for (String sku : mQueriedSkus) {
            // Example: SKUs asked as [a, b, a] with only a owned give [a, a] when ownedOnly is
            // true, and [a, b, a] otherwise.
            if (!ownedOnly || mPurchaseMap.containsKey(sku)) {
                skus.add(sku);
            }
        }
        return skus;
    }

    /** The SKUs owned, of the given item type. */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> skus = new ArrayList<String>();
        for (IabPurchase p : mPurchaseMap.values()) {
            if (p.getItemType().equals(itemType)) {
                skus.add(p.getSku());
            }
        }
        return skus;
    }
}
