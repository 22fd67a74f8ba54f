/*
 * Stand-in for RevenueCat's com.revenuecat.purchases.Purchases (the RevenueCat SDK is not served here,
 * and it is a billing service): one shared instance made by configure. It buys nothing and knows of no
 * purchase, so the user stays unpaid; the attribution values it is given go to the log instead of the
 * RevenueCat servers.
 */
package com.revenuecat.purchases;

import android.util.Log;

import java.util.Map;

public class Purchases {

    private static final String TAG = "Purchases";
    private static Purchases sharedInstance;

    private final PurchasesConfiguration configuration;
    private boolean finishTransactions;

    private Purchases(PurchasesConfiguration configuration) {
        this.configuration = configuration;
        this.finishTransactions = !configuration.observerMode;
    }

    public static synchronized Purchases configure(PurchasesConfiguration configuration) {
        sharedInstance = new Purchases(configuration);
        return sharedInstance;
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            throw new IllegalStateException("There is no singleton instance. Make sure you configure Purchases before trying to get the default instance.");
        }
        return sharedInstance;
    }

    public void setFinishTransactions(boolean finishTransactions) {
        this.finishTransactions = finishTransactions;
    }

    public void setAttributes(Map<String, String> attributes) {
        for (Map.Entry<String, String> entry : attributes.entrySet()) {
            setAttribute(entry.getKey(), entry.getValue());
        }
    }

    public void setAppsflyerID(String appsflyerID) {
        setAttribute("$appsflyerId", appsflyerID);
    }

    public void collectDeviceIdentifiers() {
        Log.d(TAG, "collect device identifiers for " + configuration.appUserID);
    }

    public void setAdGroup(String adGroup) {
        setAttribute("$adGroup", adGroup);
    }

    public void setCampaign(String campaign) {
        setAttribute("$campaign", campaign);
    }

    public void setMediaSource(String mediaSource) {
        setAttribute("$mediaSource", mediaSource);
    }

    public void setAd(String ad) {
        setAttribute("$ad", ad);
    }

    public void setKeyword(String keyword) {
        setAttribute("$keyword", keyword);
    }

    private void setAttribute(String key, String value) {
        Log.d(TAG, "attribute " + key + " = " + value + " for " + configuration.appUserID);
    }
}
