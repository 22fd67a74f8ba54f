/*
 * Reads a key from an untyped Map and casts the value to the requested type. When the map is null
 * or the value is absent, it returns a fallback (null, false, -1 or 0) and logs the missing key if
 * shouldShow is true. Values of the wrong type are not converted: the casts throw
 * ClassCastException.
 */
package com.nortedex.running.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

public class ParsingUtils {

    /**
     * Returns the raw value without casting; a null map returns null without logging.
     */
    public static Object parseObjectWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return null;

        Object value = hashMap.get(key);
        if (value != null) {
            return value;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return null;
    }

    public static String parseStringWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return null;

        // An empty string counts as missing, so callers get either null or a non-empty string.
        String stringValue = (String)hashMap.get(key);
        if (!TextUtils.isEmpty(stringValue)) {
            return stringValue;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return null;
    }

    public static Number parseNumberWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return null;

        Number numberValue = (Number) hashMap.get(key);
        if (numberValue != null) {
            return numberValue;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return null;
    }

    /**
     * -1 is the fallback for both a null map and an absent key, so a stored -1 cannot be told
     * apart from a missing one. Any Number is accepted and truncated, for example 3.7 becomes 3.
     * Unlike the other methods, a null map is also logged when shouldShow is set.
     */
    public static int parseIntWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap != null) {
            Number number = (Number) hashMap.get(key);
            if (number != null) {
                return number.intValue();
            }
        }
        if (shouldShow)
            logMissingValueOfKey(key);

        return -1;
    }

    /**
     * false is returned alike for a null map, an absent key and a stored false.
     */
    public static boolean parseBooleanWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return false;

        Boolean boolValue = (Boolean) hashMap.get(key);
        if (boolValue != null) {
            return boolValue;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return false;
    }

    public static ArrayList parseArrayWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return null;

        ArrayList array = (ArrayList) hashMap.get(key);
        if (array != null) {
            return array;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return null;
    }

    public static Map parseMapWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return null;

        Map map = (Map) hashMap.get(key);
        if (map != null) {
            return map;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return null;
    }

    /**
     * A stored 0 is handled like a missing value: it is logged when shouldShow is set, and 0 is
     * returned.
     */
    public static long parseLongWithKey(String key, Map hashMap, boolean shouldShow) {
        if (hashMap == null)
            return 0;

        Number numberValue = (Number) hashMap.get(key);
        long longValue = numberValue != null ? numberValue.longValue() : 0;
        if (longValue != 0) {
            return longValue;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }

        return 0;
    }

    public static ArrayList<String> parseStringArrayWithKey(String key, Map hashMap, boolean shouldShow) {

        if (hashMap == null)
            return null;

        // The cast is unchecked and element types are not verified, so a list holding non-String
        // values fails only when an element is read as a String.
        ArrayList<String> value = (ArrayList<String>) hashMap.get(key);
        if (value != null) {
            return value;
        } else {
            if (shouldShow)
                logMissingValueOfKey(key);
        }
        return null;
    }

    /**
     * Logs at info level only; nothing is thrown or recorded elsewhere.
     */
    private static void logMissingValueOfKey(String key) {
        android.util.Log.i("", "🐞 Missing "+key);
    }
}
