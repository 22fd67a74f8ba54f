package com.nortedex.premiumpopup.delegate;

import com.nortedex.inappslib.IAManager;

/**
 * What the popup asks of the app: its purchase manager, and the tracking of shows and purchases.
 */
public interface PremiumPopupDelegate {
    IAManager getInAppManager();

    void onTrackPremiumPopup();

    void onTrackSubscriptionPurchase();

    void onTrackManagedInAppPurchase();

    void onTrackInAppPurchase();
}
