/*
 * Drives a single AdMob banner: onCreate registers the purchase callback and the banner-removed
 * listener, then loads the ad unless the user is premium. Failed loads are retried at once, up to
 * 10 failures in a row. When offline, the inherited connectivity receiver triggers a reload once
 * the network returns. A loaded ad reveals a close button in the banner's parent layout. Pressing
 * it notifies every registered handler, because the listener list is static, so all banners hide.
 * A purchase destroys the ad and hides it, and onDestroy must be called to undo both
 * registrations.
 */
package com.nortedex.running.ads;

import android.content.Context;
import android.view.View;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.nortedex.inappslib.IAManager;
import com.nortedex.running.R;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

public class BannerHandler extends BaseAdClass implements OnBannerRemovedListener {
    private AdView mAdView;
    private View xBtn;

    /**
     * Counts consecutive load failures; a successful load resets it to 0, and once it reaches 10
     * loadBanner and initializeAd stop loading.
     */
    private int counter;
    private boolean bannerLoaded;

    private AdListener adListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            counter++;
            loadBanner();
        }

        @Override
        public void onAdLoaded() {
            counter = 0;
            bannerLoaded = true;
            if (mAdView != null && mAdView.getParent() != null) {
                // The close button is looked up in the AdView's parent, so the layout that hosts
                // the banner must provide R.id.ad_view_x_button.
                xBtn = Utils.findView((View) mAdView.getParent(), R.id.ad_view_x_button);
                if (xBtn != null) {
                    xBtn.setVisibility(View.VISIBLE);
                    xBtn.setOnClickListener(new onXBtnClickListener());
                }
            }
            AppEventsLogger.getInstance(getContext()).logAdImpressionEvent();
        }

        @Override
        public void onAdOpened() {
            super.onAdOpened();
            AppEventsLogger.getInstance(getContext()).logAdClickEvent();
        }
    };

    private IAManager.IACallback iaCallback = new IAManager.IACallback() {
        @Override
        public void onPurchaseItem(TransactionDetails details) {
            super.onPurchaseItem(details);
            if (mAdView != null) {
                mAdView.destroy();
            }
            onBannerRemoved();
        }
    };

    @Override
    protected Context getContext() {
        // Returns null until initializeAd stores an AdView; the network receiver helpers check for
        // this null.
        return mAdView != null ? mAdView.getContext() : null;
    }

    public void onCreate(AdView adView) {
        LocalIAManager.getInstance().addListener(iaCallback);
        registerOnBannerRemovedListener(this);
        initializeAd(adView);
    }

    @Override
    public void onDestroy() {
        LocalIAManager.getInstance().removeListener(iaCallback);
        unregisterOnBannerRemovedListener(this);
        unregisterNetworkReceiver();
    }

    @Override
    protected void onNetworkAvailable() {
        loadBanner();
    }

    public void show() {
        if (mAdView != null) {
            mAdView.setVisibility(View.VISIBLE);
        }
        if (xBtn != null) {
            xBtn.setVisibility(View.VISIBLE);
        }
    }

    private void hide() {
        if (mAdView != null) {
            mAdView.setVisibility(View.GONE);
        }
        if (xBtn != null) {
            xBtn.setVisibility(View.GONE);
        }
    }

    private void initializeAd(AdView adView) {
        // Premium users get their banner view hidden and nothing loaded; if counter is already 10
        // and the user is not premium, the view is left as it is.
        if (counter < 10 && adView != null && !LocalIAManager._isPremium()) {
            mAdView = adView;
            loadBanner();
            mAdView.setAdListener(adListener);
        } else if (adView != null && LocalIAManager._isPremium()) {
            adView.setVisibility(View.GONE);
        }
    }

    private void loadBanner() {
        if (counter < 10 && mAdView != null && !LocalIAManager._isPremium() && (!mAdView.isLoading() || !mAdView.isLoading() && !bannerLoaded)) {
            // When offline, loading waits for onNetworkAvailable instead of spending a retry from
            // counter.
            if (Utils.isNetworkAvailable(getContext())) {
                mAdView.loadAd(AdsUtils.getAdRequestBuilder().build());
            } else {
                registerNetworkReceiver();
            }
        }
    }

    @Override
    public void onBannerRemoved() {
        hide();
    }

    private class onXBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Goes through the shared static list, so pressing one banner's close button hides
            // every registered banner.
            notifyOnBannerRemoved();
        }
    }
}
