/*
 * Answers the sharing library's configuration questions by reading the share-kit section of the
 * ConfigurationFetcher singleton on each call. The values therefore follow whatever configuration
 * it currently holds. Only the Facebook share type has a fallback.
 */
package com.nortedex.running.helpers;

import com.nortedex.configurationfetcher.ConfigurationFetcher;
import com.nortedex.f22share.callbacks.ConfigurationFetcherDelegate;

public class ShakeKitConfigurationDelegate implements ConfigurationFetcherDelegate {
    @Override
    public String getFlickrQueryUrl() {
        return ConfigurationFetcher.getInstance().getShareKitConfiguration().getFlickrURL();
    }

    @Override
    public String getFlickrUserInfoGetString() {
        return ConfigurationFetcher.getInstance().getShareKitConfiguration().getUserInfoGetString();
    }

    @Override
    public String getFacebookShareType() {
        String shareType = ConfigurationFetcher.getInstance().getShareKitConfiguration().getFacebookType();
        // A null type falls back to the SDK share type, so the sharing library always gets a
        // value.
        if (shareType == null)
            shareType = "FacebookShareType_SDK";
        return shareType;
    }

    @Override
    public boolean shouldShowLocationCategory() {
        return ConfigurationFetcher.getInstance().getShareKitConfiguration().isShouldShowLocationCategory();
    }
}
