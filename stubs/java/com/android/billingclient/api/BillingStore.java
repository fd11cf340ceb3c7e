// Stand-in for Play billing (obfuscated names as the code calls them): the store behind the client, unpaid unless a test's own call says otherwise.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore {
    /** Set only by a test: isFeatureSupported then answers not supported (-2), so the SKU path runs. */
    public static boolean featureNotSupported;
    /** Set only by a test: the next billing flow ends with one purchase in this state (1 purchased, 2 pending); 0 cancels. */
    public static int nextPurchaseState;
    /** Set only by a test: the next consume answers this response code when it is not 0. */
    public static int nextConsumeResponse;

    static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> owned = new ArrayList<>();

    private BillingStore() {
    }

    /** Puts an in-app product in the catalogue (empty until a test adds one). */
    public static void addProduct(String productId, long priceAmountMicros, String currencyCode) {
        catalogue.put(productId, new SkuDetails(productId, priceAmountMicros, currencyCode));
    }

    /** The store owns a new purchase of the product in this state (1 purchased, 2 pending). */
    public static Purchase addOwnedPurchase(String productId, int purchaseState) {
        Purchase purchase = new Purchase(productId, purchaseState);
        owned.add(purchase);
        return purchase;
    }

    public static void reset() {
        featureNotSupported = false;
        nextPurchaseState = 0;
        nextConsumeResponse = 0;
        catalogue.clear();
        owned.clear();
    }
}
