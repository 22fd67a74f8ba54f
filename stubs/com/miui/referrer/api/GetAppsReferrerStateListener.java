/* Stand-in for the GetApps install-referrer listener that the served AppsFlyer SDK implements (see GetAppsReferrerClient). */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
