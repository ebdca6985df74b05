/*
 * Stand-in for the billing helper's SkuDetails: a product's type and price as the store would
 * give them.
 */
package ru.telbemex.iap.play;

public class SkuDetails {
    private final String type;
    private final String price;
    private final Long priceAmountMicros;
    private final String priceCurrencyCode;

    /**
     * Takes the values as given, while the sample's SkuDetails parses SKU, title and description
     * from the store's JSON.
     */
    SkuDetails(String type, String price, Long priceAmountMicros, String priceCurrencyCode) {
        this.type = type;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
    }

    public String getType() {
        return type;
    }

    /** The formatted price, e.g. "99.00 RUB". */
    public String getPrice() {
        return price;
    }

    public Long getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }
}
