package com.nortedex.sharedutils;

/**
 * Debug logging shared by the maker's apps: messages go to logcat under one tag, or under the
 * tag given.
 */
public class Log {

    public static final String TAG = "Nortedex";

    public static void i(String message) {
        i(TAG, message);
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, String.valueOf(message));
    }
}
