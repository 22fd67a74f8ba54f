package com.nortedex.sharedpopups;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/**
 * A stable identifier of this device for analytics: the system's ANDROID_ID, or, where the system
 * gives none, a random id made once and kept in the app's preferences.
 */
public class DeviceID {

    private static final String PREFS_NAME = "com.nortedex.sharedpopups.DeviceID";
    private static final String PREF_KEY_ID = "device_id";

    public static String getID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(androidId)) return androidId;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(PREF_KEY_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_KEY_ID, id).apply();
        }
        return id;
    }
}
