package com.nortedex.configurationfetcher;

import java.util.ArrayList;
import java.util.Map;

/**
 * What the app gives the configuration fetcher: its id in the remote configuration, and the values
 * kept when the remote configuration has none (offline, or no entry).
 */
public interface ConfigurationFetcherDefaultsDelegate {

    ArrayList<InAppProduct> getDefaultsInAppPackages();

    String getAppID();

    /**
     * @return the Facebook page data keyed by "appIdKey" and "WebPageSuffix"
     */
    Map getDefaultFacebookAppData();
}
