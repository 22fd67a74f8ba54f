/*
 * Builds a new AdRequest.Builder with no extra options for every banner and interstitial load.
 */
package com.nortedex.running.ads;

import com.google.android.gms.ads.AdRequest;

class AdsUtils {
    static AdRequest.Builder getAdRequestBuilder() {

        AdRequest.Builder builder = new AdRequest.Builder();

        return builder;
    }
}
