// Stand-in for Play billing (obfuscated names as the code calls them): billing flow parameters, the product to buy.
package com.android.billingclient.api;

import java.util.List;

public class c_2 {
    /** The id of the product to buy, from its product details or its SKU details. */
    final String productId;

    private c_2(String productId) {
        this.productId = productId;
    }

    public static a_2 a() {
        return new a_2();
    }

    public static class a_2 {
        private String productId;

        public a_2 b(List<b_2> productDetailsParams) {
            productId = productDetailsParams.get(0).details.b();
            return this;
        }

        public a_2 c(SkuDetails skuDetails) {
            productId = skuDetails.d();
            return this;
        }

        public c_2 a() {
            return new c_2(productId);
        }
    }

    /** The product details of one product to buy. */
    public static class b_2 {
        final e_2 details;

        private b_2(e_2 details) {
            this.details = details;
        }

        public static a_2 a() {
            return new a_2();
        }

        public static class a_2 {
            private e_2 details;

            public a_2 b(e_2 details) {
                this.details = details;
                return this;
            }

            public b_2 a() {
                return new b_2(details);
            }
        }
    }
}
