// Stands in for Google Play Billing (no registry here serves it): a purchase the store stand-in made, its JSON record signed with a SHA-256 digest in place of the store's key.
package com.android.billingclient.api;

import android.util.Base64;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class Purchase {

    /**
     * Play Billing also defines UNSPECIFIED_STATE as 0; this stub has only these two states.
     */
    public @interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private static final AtomicInteger orders = new AtomicInteger();

    private final String productId;
    private final String orderId;
    private final String purchaseToken;
    private final long purchaseTime;
    private final int purchaseState;
    private final AccountIdentifiers accountIdentifiers;
    private final String originalJson;
    private final String signature;

    Purchase(String productId, String accountId, String profileId, int purchaseState) {
        this.productId = productId;
        this.orderId = "GPA.0000-" + orders.incrementAndGet();
        this.purchaseToken = UUID.randomUUID().toString();
        this.purchaseTime = System.currentTimeMillis();
        this.purchaseState = purchaseState;
        this.accountIdentifiers = new AccountIdentifiers(accountId, profileId);
        try {
            // The record holds only these fields; Play Billing's record also carries others, such
            // as packageName and acknowledged.
            this.originalJson = new JSONObject().put("orderId", orderId).put("productId", productId)
                    .put("purchaseTime", purchaseTime).put("purchaseState", purchaseState)
                    .put("purchaseToken", purchaseToken).put("obfuscatedAccountId", accountId)
                    .put("obfuscatedProfileId", profileId).toString();
            this.signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256")
                    .digest(originalJson.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public static final class AccountIdentifiers {
        private final String obfuscatedAccountId;
        private final String obfuscatedProfileId;

        AccountIdentifiers(String obfuscatedAccountId, String obfuscatedProfileId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }
    }
}
