package com.nortedex.running.managers.InApp;

import android.app.Activity;

import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.delegate.PremiumPopupDelegate;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.RunningAnalyticsManager;

/**
 * What the premium popup asks of the app: its purchase manager, and the reports of the popup being
 * shown and of purchases made in it (analytics, revenue and attribution).
 */
public class MyPremiumPopupDelegate implements PremiumPopupDelegate {

    private final Activity activity;

    public MyPremiumPopupDelegate(Activity activity) {
        this.activity = activity;
    }

    @Override
    public IAManager getInAppManager() {
        return LocalIAManager.getInstance();
    }

    @Override
    public void onTrackPremiumPopup() {
        RunningAnalyticsManager.getInstance(activity).trackPremiumPopup();
    }

    @Override
    public void onTrackInAppPurchase() {
        RunningAnalyticsManager.getInstance(activity).trackInAppPurchase();
        RunningAnalyticsManager.getInstance(activity).trackRevenue();
        AppEventsLogger.getInstance(activity).logPremiumPurchase(true);
    }

    @Override
    public void onTrackSubscriptionPurchase() {
        onTrackInAppPurchase();
    }

    @Override
    public void onTrackManagedInAppPurchase() {
        onTrackInAppPurchase();
    }
}
