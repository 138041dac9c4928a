/*
 * Collects what IabHelper's queries return, keyed by SKU, for the code that uses the result.
 */
package com.dg.puzzlebrothers.artcapitalist.util;

import java.util.HashMap;
import java.util.Map;

/** The products' details and the owned purchases found by an inventory query. */
public class Inventory {
    private final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Returns the live map, not a copy, so changes made through it change the inventory.
     */
    public Map<String, SkuDetails> getSkuMap() {
        return mSkuMap;
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    /**
     * A second purchase with the same SKU replaces the first; only IabHelper's package can add
     * entries.
     */
    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }
}
