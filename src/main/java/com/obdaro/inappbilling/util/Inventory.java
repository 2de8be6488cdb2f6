/*
 * Holds the verified purchases and item details found by one query, keyed by productId. IabHelper
 * fills the package-private maps directly, and looking up an absent id gives false or null.
 */
package com.obdaro.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/** The verified purchases and item details that a query found. */
public class Inventory {
    final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();
    final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }
}
