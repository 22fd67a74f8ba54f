/*
 * Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdRequest (the ads SDK needs Play services
 * and the ad servers, which these machines lack): a request with no options.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest(Builder builder) {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
