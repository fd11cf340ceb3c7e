// Stand-in for Play billing (obfuscated names as the code calls them): a purchase the store owns, with generated order id, token, JSON and signature.
package com.android.billingclient.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

public class Purchase {
    private static int orderCount;

    private final String productId;
    private final int purchaseState;
    private final String orderId;
    private final String token;
    private final String originalJson;
    private final String signature;

    Purchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
        orderId = String.format("GPA.0000-0000-0000-%05d", ++orderCount);
        token = UUID.randomUUID().toString();
        try {
            // purchaseState goes into the JSON as 1 or 2, unlike Play's purchase JSON, which
            // writes 0 for purchased and 4 for pending.
            originalJson = new JSONObject()
                    .put("orderId", orderId)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", purchaseState)
                    .put("purchaseToken", token)
                    .toString();
            // Not a real RSA signature: the SHA-256 digest of the JSON, in Base64.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            signature = Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String a() {
        return orderId;
    }

    public String b() {
        return originalJson;
    }

    public List<String> c() {
        return Collections.singletonList(productId);
    }

    /** 1 purchased, 2 pending. */
    public int d() {
        return purchaseState;
    }

    public String e() {
        return token;
    }

    public String f() {
        return signature;
    }
}
