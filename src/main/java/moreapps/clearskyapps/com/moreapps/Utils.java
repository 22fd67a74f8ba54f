/*
 * Static helpers shared by the more-apps code: a cached real screen size, dp and pixel conversion,
 * a network check, and null-or-empty checks. The parse methods read one key from a loosely typed
 * map and return null for a null map or a missing key; the number and string parsers also return
 * null for a value of the wrong type. getBundleId reduces the package name to its last segment.
 */
package moreapps.clearskyapps.com.moreapps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

public class Utils {

    /**
     * Width at index 0 and height at index 1, filled once on the first call; later calls return
     * this same array without reading the display again.
     */
    private static int[] screenMetrics;

    public static int[] getRealScreenSize(Context context) {
        if(screenMetrics == null) {
            int[] realScreenMetrics = new int[2];
            // Above API 16 getRealMetrics gives the full display size. Older versions look up
            // getRawWidth and getRawHeight by reflection; if that fails, both entries stay 0 and
            // that zeroed array is still cached.
            if (Build.VERSION.SDK_INT > 16) {
                Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics realDisplayMetrics = new DisplayMetrics();
                d.getRealMetrics(realDisplayMetrics);
                realScreenMetrics[0] = realDisplayMetrics.widthPixels;
                realScreenMetrics[1] = realDisplayMetrics.heightPixels;
            } else {
                Display wm = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                try {
                    Method mGetRawH = Display.class.getMethod("getRawHeight");
                    Method mGetRawW = Display.class.getMethod("getRawWidth");
                    int realWidth = (Integer) mGetRawW.invoke(wm);
                    int realHeight = (Integer) mGetRawH.invoke(wm);
                    realScreenMetrics[0] = realWidth;
                    realScreenMetrics[1] = realHeight;
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            screenMetrics = realScreenMetrics;
        }
        return screenMetrics;
    }

    public static int dpToPix(Context context, int dp) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // Pixels equal dp times densityDpi/160, truncated toward zero. For example, 5dp at 480dpi
        // gives 15px, and 5dp at 240dpi gives 7.5, which becomes 7.
        int pix = (int) (dp * (displaymetrics.densityDpi / 160f));
        return pix;
    }

    public static int pixToDp(Context context, int pix) {
        DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
        // Inverse of dpToPix, also truncated: 15px at 480dpi gives 5dp. Because both directions
        // truncate, a round trip can lose a unit.
        int dp = (int) (pix / (displaymetrics.densityDpi / 160f));
        return dp;
    }

    /**
     * method check if network is reachable or not
     *
     * @return (boolean) reachable or not
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A null active network means no connection. A network that is still connecting already
        // counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

    }

    public static Boolean isValidArrayListAndHasValue(ArrayList array) {
        // True only for a non-null list with at least one element. The result is a boxed Boolean.
        return !(array == null || !(array.size() > 0));
    }

    public static Boolean isValidMapAndHasValue(Map map) {
        return !(map == null || !(map.size() > 0));
    }

    public static Boolean isValidStringAndHasValue(Object object) {
        Boolean isNil = object == null;
        Boolean isString = object instanceof String;
        Boolean hasValue = true;

        if (isString)
            hasValue = ((String) object).isEmpty() ? false : true;

        // True only for a non-empty String; null, a number or any other type gives false.
        return !isNil && isString && hasValue;
    }

    public static Boolean isValidNumber(Object object) {
        Boolean isNil = object == null;
        Boolean isNumber = object instanceof Number;

        return !isNil && isNumber;
    }

    public static Number parseNumberWithKey(String key, Map map) {

        if (map == null)
            return null;

        Object object = map.get(key);
        // Returns null when the key is absent or the value is not a Number.
        return isValidNumber(object) ? (Number) object : null;

    }

    public static String parseStringWithKey(String key, Map map) {

        if (map == null)
            return null;

        Object object = map.get(key);
        return isValidStringAndHasValue(object) ? (String) object : null;

    }

    public static ArrayList parseArrayWithKey(String key, Map map) {

        if (map == null)
            return null;

        // Returns null when the key is absent; a value of another type makes this cast throw
        // ClassCastException.
        ArrayList object = (ArrayList) map.get(key);
        return object != null ? object : null;

    }

    /**
     * @return the last segment of the package name
     */
    public static String getBundleId(Context context) {

        // Splits on a literal dot, so "com.example.app" yields "app". If the split gives no
        // segments, the method returns null.
        String[] bundles = context.getPackageName().split("\\.");

        if (bundles.length > 0) {
            return bundles[bundles.length - 1];
        } else {
            return null;
        }
    }
}
