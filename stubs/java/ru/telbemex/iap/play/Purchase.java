/*
 * Stand-in for the billing helper's Purchase: the record of a paid purchase, as the purchase
 * listener would get it. The stand-in never makes one (every purchase answers unpaid, with null).
 */
package ru.telbemex.iap.play;

public class Purchase {
    private final String originalJson;
    private final String signature;

    /**
     * Parses nothing, unlike the sample's Purchase, which reads the sku, order id and token from
     * the JSON.
     */
    Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
