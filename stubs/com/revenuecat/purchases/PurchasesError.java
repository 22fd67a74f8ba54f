/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.PurchasesError (the RevenueCat SDK is not served
 * here): why a RevenueCat call failed.
 */
package com.revenuecat.purchases;

public class PurchasesError {

    private final String message;

    public PurchasesError(String message) {
        this.message = message;
    }
}
