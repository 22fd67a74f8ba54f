package com.nortedex.sharedpopups;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the app's activity record (install and launch dates, launch counts, the user's analytics
 * identifier) in its own preferences, and hands the common device and app parameters to the
 * analytics and remote popups. Each app names its package and version in a subclass.
 */
public abstract class AppActivityManager {

    private static final String PREFS_NAME = "com.nortedex.sharedpopups.AppActivityManager";
    private static final String PREF_USER_ID = "user_unique_analytics_identifier";
    private static final String PREF_INSTALL_DATE = "install_date";
    private static final String PREF_VERSION_INSTALL_DATE = "version_install_date_";
    private static final String PREF_LAUNCHES = "launches";
    private static final String PREF_VERSION_LAUNCHES = "launches_version_";

    private Context appContext;
    private long launchTime;

    protected AppActivityManager() {
    }

    public abstract String getAppPackageName();

    public abstract String getAppVersionName();

    public abstract int getAppVersionCode();

    /**
     * Records the install date and this version's first-run date when they are not known yet.
     */
    public void init(Context context) {
        appContext = context.getApplicationContext();
        launchTime = System.currentTimeMillis();

        SharedPreferences prefs = getPreferences(appContext);
        SharedPreferences.Editor editor = prefs.edit();
        if (!prefs.contains(PREF_INSTALL_DATE)) {
            editor.putLong(PREF_INSTALL_DATE, launchTime);
        }
        String versionKey = PREF_VERSION_INSTALL_DATE + getAppVersionCode();
        if (!prefs.contains(versionKey)) {
            editor.putLong(versionKey, launchTime);
        }
        editor.apply();
    }

    /**
     * Counts a launch of the app, in total and for the running version.
     */
    public void onApplicationLaunch(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String versionKey = PREF_VERSION_LAUNCHES + getAppVersionCode();
        launchTime = System.currentTimeMillis();
        prefs.edit()
                .putInt(PREF_LAUNCHES, prefs.getInt(PREF_LAUNCHES, 0) + 1)
                .putInt(versionKey, prefs.getInt(versionKey, 0) + 1)
                .apply();
    }

    /**
     * @return the user's analytics identifier, made once per install
     */
    public String getUserUniqueAnalyticsIdentifier(Context context) {
        SharedPreferences prefs = getPreferences(context);
        String id = prefs.getString(PREF_USER_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_USER_ID, id).apply();
        }
        return id;
    }

    /**
     * Adds the device, app and usage parameters that the analytics events and remote popups read.
     */
    public void addCommonParamsToActivityJson(Context context, Map<String, Object> json) {
        Context ctx = context != null ? context : appContext;
        SharedPreferences prefs = getPreferences(ctx);
        long now = System.currentTimeMillis();
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        boolean isTablet = (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        json.put("OS", "Android");
        json.put("OSVersion", Build.VERSION.RELEASE);
        json.put("deviceType", isTablet ? "Tablet" : "Phone");
        json.put("deviceManufacture", Build.MANUFACTURER);
        json.put("deviceModel", Build.MODEL);
        json.put("deviceid", DeviceID.getID(ctx));
        json.put("ScreenWidth", metrics.widthPixels);
        json.put("ScreenHeight", metrics.heightPixels);
        json.put("densityBucket", getDensityBucket(metrics.densityDpi));
        json.put("BuildNumber", getAppVersionCode());
        json.put("appVersion", getAppVersionName());
        json.put("packageName", getAppPackageName());
        json.put("App_ID", getAppPackageName());
        json.put("#Launches", prefs.getInt(PREF_LAUNCHES, 0));
        json.put("#Launches_CurentVersion", prefs.getInt(PREF_VERSION_LAUNCHES + getAppVersionCode(), 0));
        json.put("Days Since Install", daysSince(prefs.getLong(PREF_INSTALL_DATE, now), now));
        json.put("Days Since Install_CurentVersion", daysSince(prefs.getLong(PREF_VERSION_INSTALL_DATE + getAppVersionCode(), now), now));
        json.put("Minutes Since Launch", TimeUnit.MILLISECONDS.toMinutes(now - (launchTime == 0 ? now : launchTime)));
        json.put("Is Rooted", isRooted());
        json.put("User Support ID", getUserUniqueAnalyticsIdentifier(ctx));
    }

    /**
     * @return the manager's preferences, through the given context or, when the caller has none
     * (e.g. a context that was let go), the application's
     */
    private SharedPreferences getPreferences(Context context) {
        Context ctx = context != null ? context : appContext;
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static int daysSince(long then, long now) {
        return (int) TimeUnit.MILLISECONDS.toDays(Math.max(0, now - then));
    }

    private static String getDensityBucket(int densityDpi) {
        if (densityDpi <= DisplayMetrics.DENSITY_LOW) return "ldpi";
        if (densityDpi <= DisplayMetrics.DENSITY_MEDIUM) return "mdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_HIGH) return "hdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_XHIGH) return "xhdpi";
        if (densityDpi <= DisplayMetrics.DENSITY_XXHIGH) return "xxhdpi";
        return "xxxhdpi";
    }

    private static boolean isRooted() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }
}
