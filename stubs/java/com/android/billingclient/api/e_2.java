// Stand-in for Play billing (obfuscated names as the code calls them): the product details of one catalogue product, with its one-time offer.
package com.android.billingclient.api;

public class e_2 {
    private final SkuDetails entry;

    e_2(SkuDetails entry) {
        this.entry = entry;
    }

    public a_2 a() {
        return new a_2(entry);
    }

    public String b() {
        return entry.d();
    }

    /** The one-time purchase offer: formatted price, price in micros, currency code. */
    public static class a_2 {
        private final SkuDetails entry;

        a_2(SkuDetails entry) {
            this.entry = entry;
        }

        public String a() {
            return entry.a();
        }

        public long b() {
            return entry.b();
        }

        public String c() {
            return entry.c();
        }
    }
}
