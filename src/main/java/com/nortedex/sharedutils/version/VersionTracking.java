package com.nortedex.sharedutils.version;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

/**
 * Keeps the list of app versions this install has run, in the app's preferences, so the app can
 * tell users who ran an older version from new ones.
 */
public class VersionTracking {

    /** What the app tells the tracker about the version now running. */
    public interface VersionTrackingDelegate {
        int getCurrentVersionCode();

        String getCurrentVersionName();
    }

    private static final String PREF_VERSION_HISTORY = "com.nortedex.sharedutils.version.VERSION_HISTORY";
    private static final String PREF_INSTALLED_VERSION = "com.nortedex.sharedutils.version.INSTALLED_VERSION";

    private static final String KEY_VERSION_HISTORY = "versionHistory";
    private static final String KEY_INSTALLED_VERSIONS = "installedVersions";

    private static VersionTracking instance;

    private final SharedPreferences preferences;
    private final VersionTrackingDelegate delegate;
    private final ArrayList<Integer> versionHistory = new ArrayList<>();

    private VersionTracking(SharedPreferences preferences, VersionTrackingDelegate delegate) {
        this.preferences = preferences;
        this.delegate = delegate;
    }

    /**
     * Records the running version (once per version) and, on a new install, the version it was
     * installed with.
     *
     * @param isAppInstalled true on the first launch after install
     */
    public static void makeInstance(Context context, SharedPreferences preferences, VersionTrackingDelegate delegate, boolean isAppInstalled) {
        instance = new VersionTracking(preferences, delegate);
        instance.track(isAppInstalled);
    }

    public static VersionTracking getInstance() {
        return instance;
    }

    private void track(boolean isAppInstalled) {
        versionHistory.clear();
        String stored = preferences.getString(PREF_VERSION_HISTORY, "");
        for (String code : TextUtils.split(stored, ",")) {
            try {
                versionHistory.add(Integer.parseInt(code.trim()));
            } catch (NumberFormatException ignored) {
            }
        }

        int current = delegate.getCurrentVersionCode();
        SharedPreferences.Editor editor = preferences.edit();
        if (!versionHistory.contains(current)) {
            versionHistory.add(current);
            editor.putString(PREF_VERSION_HISTORY, TextUtils.join(",", versionHistory));
        }
        if (isAppInstalled && !preferences.contains(PREF_INSTALLED_VERSION)) {
            editor.putInt(PREF_INSTALLED_VERSION, current);
        }
        editor.apply();
    }

    /**
     * @return whether this install has run a version whose code is below the given one
     */
    public boolean isLowerVersionAvailable(int versionCode) {
        for (Integer code : versionHistory) {
            if (code < versionCode) return true;
        }
        return false;
    }

    public void addVersionTrackingParamsToGivenJson(Map<String, Object> json) {
        json.put(KEY_VERSION_HISTORY, TextUtils.join(",", versionHistory));
        int installed = preferences.getInt(PREF_INSTALLED_VERSION, -1);
        json.put(KEY_INSTALLED_VERSIONS, installed == -1 ? "" : String.valueOf(installed));
    }
}
