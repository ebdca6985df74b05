/*
 * Stand-in for the billing helper's Inventory: the product details the stand-in IabHelper made
 * for the asked SKUs. It never holds a purchase.
 */
package ru.telbemex.iap.play;

import java.util.HashMap;
import java.util.Map;

/**
 * Only details here, while the sample's Inventory also has getPurchase and hasPurchase.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    void addSkuDetails(String sku, SkuDetails details) {
        skuDetails.put(sku, details);
    }

    /** Null for a SKU that was not asked for. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }
}
