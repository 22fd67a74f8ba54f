package com.nortedex.f22share;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

import com.bumptech.glide.Glide;
import com.nortedex.usermanager.model.UserManagerUtils;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the share kit: views, caches, screen and the stats texts printed on the images.
 */
public class Utils {

    private static final String SHARE_IMAGES_DIR = "share_images";

    public static View findView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static View findView(View view, int id) {
        return view.findViewById(id);
    }

    /**
     * Empties the memory cache of the image loading library, so edited thumbnails are loaded anew.
     */
    public static void resetImagesCacheLibrary(Context context) {
        Glide.get(context).clearMemory();
    }

    public static boolean isNetworkAvailable(Context context) {
        return UserManagerUtils.isNetworkAvailable(context);
    }

    /**
     * @return the cache folder the share images are written to (the FileProvider serves it)
     */
    public static File getCacheShareImageDir(Context context) {
        File dir = new File(context.getCacheDir(), SHARE_IMAGES_DIR);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }

    public static int[] getRealScreenSize(Context context) {
        return UserManagerUtils.getRealScreenSize(context);
    }

    public static String getTextForDistance(double distance) {
        return String.format(Locale.getDefault(), "%.2f", distance);
    }

    /**
     * @return the duration as "value unit", e.g. "25:30 min" or "1:05:20 hr"
     */
    public static String getDurationAsString(Context context, long durationInMillis) {
        long hours = TimeUnit.MILLISECONDS.toHours(durationInMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationInMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationInMillis) % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d %s", hours, minutes, seconds, context.getString(R.string.category_hr));
        }
        return String.format(Locale.getDefault(), "%d:%02d %s", minutes, seconds, context.getString(R.string.category_min));
    }

    /**
     * @param weight the weight in kilograms; shown in pounds when the units are not metric
     */
    public static String getWeightAsString(double weight, boolean isMeasurementUnitMetric) {
        double value = isMeasurementUnitMetric ? weight : weight * 2.20462;
        return String.format(Locale.getDefault(), "%,d", Math.round(value));
    }

    public static String getCaloriesAsString(int calories) {
        return String.format(Locale.getDefault(), "%,d", calories);
    }

    public static String getRepsAsString(int reps) {
        return String.format(Locale.getDefault(), "%,d", reps);
    }

    /**
     * Scales a bitmap to the given size; scalingLogic 1 fits it, 2 crops it.
     */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, int scalingLogic, Bitmap.CompressFormat format, int quality) {
        return UserManagerUtils.createScaledBitmap(unscaledBitmap, dstWidth, dstHeight, scalingLogic, format, quality);
    }
}
