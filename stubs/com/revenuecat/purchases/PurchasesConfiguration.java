/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesConfiguration (the RevenueCat SDK is not
 * served here): the settings Purchases.configure takes.
 */
package com.revenuecat.purchases;

import android.content.Context;

public class PurchasesConfiguration {

    /**
     * These settings are package-private fields here, readable only by Purchases, unlike the SDK
     * class, which exposes them as public properties.
     */
    final Context context;
    final String apiKey;
    final String appUserID;
    final boolean observerMode;

    PurchasesConfiguration(Builder builder) {
        this.context = builder.context;
        this.apiKey = builder.apiKey;
        this.appUserID = builder.appUserID;
        this.observerMode = builder.observerMode;
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private String appUserID;
        private boolean observerMode;

        public Builder(Context context, String apiKey) {
            this.context = context;
            this.apiKey = apiKey;
        }

        public Builder appUserID(String appUserID) {
            this.appUserID = appUserID;
            return this;
        }

        public Builder observerMode(boolean observerMode) {
            this.observerMode = observerMode;
            return this;
        }

        public PurchasesConfiguration build() {
            return new PurchasesConfiguration(this);
        }
    }
}
