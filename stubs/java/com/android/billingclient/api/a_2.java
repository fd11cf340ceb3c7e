// Stand-in for Play billing (obfuscated names as the code calls them): the billing client, which answers from BillingStore and sells nothing unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import g.b_2;
import g.h_2;
import g.j;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * No method checks that the connection was started, unlike Play, which answers -1 (service
 * disconnected) before the client is ready.
 */
public class a_2 {
    private static final String IN_APP = "inapp";

    private final h_2 purchasesListener;
    private boolean ready;

    private a_2(h_2 purchasesListener) {
        this.purchasesListener = purchasesListener;
    }

    public static a e(Context context) {
        return new a();
    }

    /** Builds the client around the listener that hears billing flow results. */
    public static class a {
        private h_2 purchasesListener;

        /** Enables pending purchases; the store always delivers them. */
        public a b() {
            return this;
        }

        public a c(h_2 purchasesListener) {
            this.purchasesListener = purchasesListener;
            return this;
        }

        public a_2 a() {
            return new a_2(purchasesListener);
        }
    }

    /** isReady */
    public boolean c() {
        return ready;
    }

    /** startConnection: always succeeds. */
    public void i(b_2 stateListener) {
        // Answers before returning, on the caller's thread; Play answers later, once its billing
        // service is bound.
        ready = true;
        stateListener.a(new d(0, ""));
    }

    /** isFeatureSupported */
    public d b(String feature) {
        return BillingStore.featureNotSupported ? new d(-2, "Feature not supported") : new d(0, "");
    }

    /** queryProductDetailsAsync: the details of the requested in-app ids that the catalogue has. */
    public void f(f_2 params, g.e listener) {
        List<e_2> found = new ArrayList<>();
        for (f_2.b_2 product : params.products) {
            SkuDetails entry = BillingStore.catalogue.get(product.productId);
            if (entry != null && IN_APP.equals(product.productType)) {
                found.add(new e_2(entry));
            }
        }
        // As in h and g, the listener runs before this returns, unlike Play, which delivers query
        // results later on the main thread.
        listener.a(new d(0, ""), found);
    }

    /** querySkuDetailsAsync: the SKU details of the requested in-app ids that the catalogue has. */
    public void h(g_2 params, g.f listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            SkuDetails entry = BillingStore.catalogue.get(sku);
            if (entry != null && IN_APP.equals(params.skuType)) {
                found.add(entry);
            }
        }
        listener.a(new d(0, ""), found);
    }

    /**
     * launchBillingFlow: answers 0 at once; the flow's outcome reaches the purchases listener later
     * on the main looper, as it would from the store's own screen: canceled (1) with no purchase,
     * unless a test set BillingStore.nextPurchaseState, which buys the product in that state.
     */
    public d d(Activity activity, c_2 params) {
        int state = BillingStore.nextPurchaseState;
        BillingStore.nextPurchaseState = 0;
        Purchase purchase = state == 0 ? null : BillingStore.addOwnedPurchase(params.productId, state);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (purchase == null) {
                purchasesListener.a(new d(1, "User canceled"), null);
            } else {
                purchasesListener.a(new d(0, ""), Collections.singletonList(purchase));
            }
        });
        return new d(0, "");
    }

    /** queryPurchasesAsync: the owned in-app purchases. */
    public void g(j params, h_2 listener) {
        List<Purchase> found = IN_APP.equals(params.productType) ? new ArrayList<>(BillingStore.owned) : new ArrayList<>();
        listener.a(new d(0, ""), found);
    }

    /** consumeAsync: removes the owned purchase with that token; 8 (not owned) when there is none. */
    public void a(g.c_2 params, g.i listener) {
        int code = BillingStore.nextConsumeResponse;
        BillingStore.nextConsumeResponse = 0;
        if (code == 0 && !BillingStore.owned.removeIf(p -> p.d() == 1 && p.e().equals(params.purchaseToken))) {
            code = 8;
        }
        listener.a(new d(code, code == 0 ? "" : "Consume failed"), params.purchaseToken);
    }
}
