package com.nortedex.sharedutils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.nortedex.usermanager.model.UserManagerUtils;

import java.util.Locale;

/**
 * Helpers shared by the maker's apps: view look-ups, unit conversions, resources by name,
 * the soft keyboard, network state and the store page.
 */
public class Utils {

    /** Countries whose devices default to imperial units (miles). */
    private static final String[] IMPERIAL_COUNTRIES = {"US", "LR", "MM"};

    //region Views

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T findView(View view, int id) {
        return (T) view.findViewById(id);
    }

    //endregion

    //region Resources

    public static int dpToPix(Context context, int dp) {
        return UserManagerUtils.dpToPix(context, dp);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static Drawable getDrawable(Context context, int drawableRes) {
        return ContextCompat.getDrawable(context, drawableRes);
    }

    /**
     * @return the string resource with the given name, or an empty string when the app has none
     */
    public static String getStringFromResForName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * @return the string-array resource with the given name, or an empty array when the app has none
     */
    public static String[] getStringArrayFromResForName(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "array", context.getPackageName());
        return id == 0 ? new String[0] : context.getResources().getStringArray(id);
    }

    //endregion

    //region Keyboard

    /**
     * Hides the soft keyboard of the activity the context belongs to.
     */
    public static void hideSoftKeyboard(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Activity activity = findActivity(context);
        if (imm == null || activity == null) return;
        View focused = activity.getCurrentFocus();
        View window = focused != null ? focused : activity.getWindow().getDecorView();
        imm.hideSoftInputFromWindow(window.getWindowToken(), 0);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static void showSoftKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) return;
        view.requestFocus();
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    //endregion

    //region Device

    /**
     * @return whether the device's country uses the metric system (all but the US, Liberia and Myanmar)
     */
    public static boolean isDeviceDefaultIsMetric() {
        String country = Locale.getDefault().getCountry();
        for (String imperial : IMPERIAL_COUNTRIES) {
            if (imperial.equalsIgnoreCase(country)) return false;
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        return UserManagerUtils.isNetworkAvailable(context);
    }

    //endregion

    //region Store

    /**
     * Opens the store page of the given package, tagging the visit with where it came from
     * (utm_medium) and the calling app (utm_source).
     */
    public static void openGooglePlayForApp(Context context, String packageName, String medium, String sourceBundleId) {
        String referrer = "utm_source=" + (TextUtils.isEmpty(sourceBundleId) ? "" : sourceBundleId) + "&utm_medium=" + medium;
        String query = "?id=" + packageName + "&referrer=" + Uri.encode(referrer);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details" + query));
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //endregion
}
