// Stand-in for Play billing (obfuscated names as the code calls them): the SKU details of one catalogue product.
package com.android.billingclient.api;

import java.util.Locale;

public class SkuDetails {
    private final String sku;
    private final long priceAmountMicros;
    private final String currencyCode;

    SkuDetails(String sku, long priceAmountMicros, String currencyCode) {
        this.sku = sku;
        this.priceAmountMicros = priceAmountMicros;
        this.currencyCode = currencyCode;
    }

    /** The formatted price, such as "1.99 USD". */
    public String a() {
        // Play's own price string is formatted for the user's locale, such as "$1.99", not in this
        // pattern.
        return String.format(Locale.US, "%.2f %s", priceAmountMicros / 1e6, currencyCode);
    }

    public long b() {
        return priceAmountMicros;
    }

    public String c() {
        return currencyCode;
    }

    public String d() {
        return sku;
    }
}
