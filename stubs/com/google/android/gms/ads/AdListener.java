/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: told how a banner load ended
 * (with the stand-in AdView, always onAdFailedToLoad).
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }

    public void onAdOpened() {
    }
}
