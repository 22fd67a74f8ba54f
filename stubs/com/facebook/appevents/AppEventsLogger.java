/*
 * Stand-in for the Facebook SDK's com.facebook.appevents.AppEventsLogger. Maven Central serves the SDK,
 * but its Java-era builds (4.x/5.x) pull in the old com.android.support libraries (some not served,
 * clashing with AndroidX), and every build refuses to make a logger until FacebookSdk is initialised
 * with a Facebook application id, which the project does not have. This one writes each event with its
 * parameters to the log instead of sending it.
 */
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "FacebookAppEvents";

    private AppEventsLogger() {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName, Bundle parameters) {
        Log.d(TAG, "event " + eventName + " params " + parameters);
    }
}
