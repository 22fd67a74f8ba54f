/*
 * Stand-in for the client of Xiaomi's GetApps store install-referrer service, which the served AppsFlyer SDK
 * asks when the library is present (the library is not served). The GetApps store is an app on the phone that
 * these machines lack: a connection always finishes with "service unavailable" and no referrer is had.
 */
package com.miui.referrer.api;

import android.content.Context;

public class GetAppsReferrerClient {

    /** The response code a connection to a store that isn't installed finishes with. */
    public static final int SERVICE_UNAVAILABLE = 1;

    public static final Companion Companion = new Companion();

    private boolean connected;

    public void startConnection(GetAppsReferrerStateListener listener) {
        connected = false;
        listener.onGetAppsReferrerSetupFinished(SERVICE_UNAVAILABLE);
    }

    public boolean isReady() {
        return connected;
    }

    public GetAppsReferrerDetails getInstallReferrer() {
        throw new IllegalStateException("not connected to the GetApps store");
    }

    public void endConnection() {
        connected = false;
    }

    public static final class Companion {
        public Builder newBuilder(Context context) {
            return new Builder();
        }
    }

    public static final class Builder {
        public GetAppsReferrerClient build() {
            return new GetAppsReferrerClient();
        }
    }
}
