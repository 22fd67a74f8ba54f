package com.nortedex.f22share.callbacks;

/**
 * The share kit's remote configuration, answered by the calling app.
 */
public interface ConfigurationFetcherDelegate {
    String getFlickrQueryUrl();

    String getFlickrUserInfoGetString();

    String getFacebookShareType();

    boolean shouldShowLocationCategory();
}
