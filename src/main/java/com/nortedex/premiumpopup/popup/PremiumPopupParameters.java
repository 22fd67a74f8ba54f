/*
 * Stores popup state in one private SharedPreferences file and copies it into a caller's map. The
 * stored state covers the call position, per-position and total invoke counts, the show count and
 * time, a history of recent shows, the last page, pricing, logic and visual IDs, a new-purchase
 * flag, details of the last tapped product, and server errors. Package-level setters and counters
 * each write single values, and most getters are private and fill in defaults.
 * addPremiumPopupParametersToGivenJson is the public reader through which all stored values leave
 * the class.
 */
package com.nortedex.premiumpopup.popup;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumPopupParameters {

    /**
     * Public names under which each stored value is placed in the map built by
     * addPremiumPopupParametersToGivenJson; they differ from the storage keys below, so renaming
     * one changes the output names without affecting data already saved.
     */
    public static final String KEY_TOTAL_INVOKE_COUNT = "premium_totalInvokeCounter";
    public static final String KEY_CURRENT_INVOKE_COUNTER_DIC = "premium_currentInvokeCounterDic";
    public static final String KEY_TOTAL_TIMES_SHOWN = "premium_totalTimesShown";
    public static final String KEY_LAST_SHOW_DATE = "premium_lastShowDate";

    public static final String KEY_LAST_USER_ACTION = "premium_lastUserAction";
    public static final String KEY_CALL_POSITION_ID = "premium_callPositionID";

    public static final String KEY_SHOW_HISTORY = "premiumPopHistory";

    public static final String KEY_PAGE_ID= "PR_pageId";
    public static final String KEY_PRICING_ID= "PR_pricingID";
    public static final String KEY_LOGIC_ID= "PR_logicID";
    public static final String KEY_VISUAL_ID= "PR_VisualID";
    public static final String KEY_IS_NEW_PURCHASE = "PR_newPurchase";
    public static final String KEY_IA_IDS = "PR_InAppIds";
    public static final String KEY_LAST_TAPPED_PRODUCT_ID = "PR_purchasedProductId";
    public static final String KEY_LAST_TAPPED_PRODUCT_PRICE = "PR_purchasedProductPrice";
    public static final String KEY_LAST_TAPPED_PRODUCT_TYPE = "PR_purchasedProductType";
    public static final String KEY_LAST_TAPPED_PRODUCT_USD_PRICE = "PR_purchasedProductUSDPrice";
    public static final String KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE = "PR_purchasedProductUSDRecurringPrice";
    public static final String KEY_LAST_SERVER_ERRORS = "premium_LastServerErrors";
    public static final String KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION = "PR_purchased_IAP_Trial_Duration";

    /**
     * Storage keys, each prefixed with this class's canonical name, e.g.
     * com.nortedex.premiumpopup.popup.PremiumPopupParameters.PREF_KEY_CALL_POSITION_ID; renaming
     * the class or moving its package changes every key, so previously saved values would no
     * longer be found.
     */
    private static final String PREF_KEY_CALL_POSITION_ID = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_CALL_POSITION_ID";
    private static final String PREF_KEY_CURRENT_INVOKE_COUNTER_DIC = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_CURRENT_INVOKE_COUNTER_DIC";
    private static final String PREF_KEY_TOTAL_INVOKE_COUNT = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_TOTAL_INVOKE_COUNT";
    private static final String PREF_KEY_TOTAL_TIMES_SHOWN = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_TOTAL_TIMES_SHOWN";
    private static final String PREF_KEY_LAST_SHOW_DATE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_SHOW_DATE";
    private static final String PREF_KEY_LAST_USER_ACTION = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_USER_ACTION";
    private static final String PREF_KEY_IS_NEW_PURCHASE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_IS_NEW_PURCHASE";

    private static final String PREF_KEY_SHOW_HISTORY = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_SHOW_HISTORY";

    private static final String PREF_KEY_PAGE_ID= PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_PAGE_ID";
    private static final String PREF_KEY_PRICING_ID= PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_PRICING_ID";
    private static final String PREF_KEY_LOGIC_ID= PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LOGIC_ID";
    private static final String PREF_KEY_VISUAL_ID= PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_VISUAL_ID";

    private static final String PREF_KEY_IA_IDS = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_IA_IDS";
    private static final String PREF_KEY_PURCHASED_PRODUCT_ID = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_PURCHASED_PRODUCT_ID";
    private static final String PREF_KEY_PURCHASED_PRODUCT_PRICE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_PURCHASED_PRODUCT_PRICE";
    private static final String PREF_KEY_PURCHASED_PRODUCT_TYPE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_PURCHASED_PRODUCT_TYPE";
    private static final String PREF_KEY_LAST_TAPPED_PRODUCT_USD_PRICE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_TAPPED_PRODUCT_USD_PRICE";
    private static final String PREF_KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE";
    private static final String PREF_KEY_LAST_SERVER_ERRORS = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_SERVER_ERRORS";
    private static final String PREF_KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION = PremiumPopupParameters.class.getCanonicalName() + ".PREF_KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION";



    /**
     * Every read and write goes through this one file named PremiumPopupLibrary, opened in private
     * mode, so all keys here share a single store.
     */
    private static SharedPreferences getSharedPreferences(final Context context) {
        return context.getSharedPreferences("PremiumPopupLibrary", Context.MODE_PRIVATE);
    }

    /**
     * Stored with commit(), which writes synchronously; a null ID removes the key, so
     * getLastCallPositionID then returns null.
     */
    static void saveLastCallPositionID(final Context context, final String callPositionID) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_CALL_POSITION_ID, callPositionID)
                .commit();
    }

    static String getLastCallPositionID(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_CALL_POSITION_ID, null);
    }

    /**
     * Increments the count kept for callPositionID inside a JSON object of position-to-count pairs
     * and returns the updated object. A position not yet present starts at 1, and one already at 2
     * goes to 3. If the stored value cannot be read as an int, the exception is printed and the
     * count restarts at 1. The save uses apply(), which updates memory at once and writes to disk
     * in the background.
     */
    static JSONObject saveCurrentInvokeCounterDic(final Context context, final String callPositionID) {
        final JSONObject dic = getCurrentInvokeCounterDic(context);
        final boolean keyAlreadyHasCountValue = dic.has(callPositionID);
        int newCount = 1;
        if (keyAlreadyHasCountValue) {
            try {
                newCount += dic.getInt(callPositionID);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        try {
            dic.put(callPositionID, newCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_CURRENT_INVOKE_COUNTER_DIC, dic.toString())
                .apply();
        return dic;
    }

    /**
     * Parses the stored counter object, defaulting to an empty object both when nothing is stored
     * and when the stored text is not valid JSON, so callers never receive null.
     */
    private static JSONObject getCurrentInvokeCounterDic(final Context context) {
        final String value = getSharedPreferences(context)
                .getString(PREF_KEY_CURRENT_INVOKE_COUNTER_DIC, "{}");
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * Clears every per-position count at once by storing an empty object; the total invoke count
     * is kept under its own key and is not touched.
     */
    static void resetCurrentInvokeCounterDic(final Context context) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_CURRENT_INVOKE_COUNTER_DIC, "{}")
                .apply();
    }

    /**
     * Adds one show record (position, page, pricing, logic and visual IDs) to a history object
     * keyed by the current time in milliseconds, then trims it to the newest 20 entries and saves
     * it with commit().
     */
    static void saveShowsHistoryDic(final Context context,String positionID,String pageID,String pricingID,String logicID,String visualID) {
        final JSONObject singlePopupShow = new JSONObject();
        try {
            singlePopupShow.put("PositionID",positionID);
            singlePopupShow.put("PageID",pageID);
            singlePopupShow.put("PR_pricingID",pricingID);
            singlePopupShow.put("PR_logicID",logicID);
            singlePopupShow.put("PR_VisualID",visualID);
        } catch (JSONException e) {
            e.printStackTrace();

        }
        final JSONObject dic = getShowsHistoryDic(context);

        try {
            // Keys are the decimal millisecond time, so a second show in the same millisecond
            // replaces the first record instead of adding one.
            dic.put(String.valueOf(System.currentTimeMillis()),singlePopupShow);//put time of the show

            //Keep only latest 20
            while (dic.length() > 20) {
                // Each pass scans all keys for the numerically smallest timestamp and removes it;
                // e.g. after the 21st show the earliest of the 21 is dropped and the loop stops at
                // 20. Keys are parsed as longs, so every key must be numeric.
                long smallest = Long.MAX_VALUE;
                final Iterator<String> iterator = dic.keys();
                while(iterator.hasNext()) {
                    final long key = Long.parseLong(iterator.next());
                    if (key < smallest) {
                        smallest = key;
                    }
                }
                dic.remove(String.valueOf(smallest));

            }

            // Saved only if the put and the trimming succeed; on a JSONException the stored
            // history stays as it was.
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_SHOW_HISTORY, dic.toString())
                    .commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same fallback as the counter object: a missing or unparsable history yields an empty object.
     */
    private static JSONObject getShowsHistoryDic(final Context context) {
        final String value = getSharedPreferences(context)
                .getString(PREF_KEY_SHOW_HISTORY, "{}");
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }


    /**
     * The latest pricing, logic and visual IDs are each overwritten on every save, so only the
     * most recent value survives here; earlier ones remain only inside the show history records.
     */
    static void saveLatestPricingID(final Context context, final String pricingID) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_PRICING_ID, pricingID)
                .commit();
    }

    private static String getLatestPricingID(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_PRICING_ID, null);
    }


    static void saveLatestLogicID(final Context context, final String logicID) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_LOGIC_ID, logicID)
                .commit();
    }

    private static String getLatestLogicID(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_LOGIC_ID, null);
    }

    static void saveLatestVisualID(final Context context, final String visualID) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_VISUAL_ID, visualID)
                .commit();
    }

    private static String getLatestVisualID(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_VISUAL_ID, null);
    }



    /**
     * Reads the total, adds one, stores it with apply() and returns the new value; the first call
     * returns 1 because a missing value reads as 0.
     */
    static int increaseTotalInvokeCount(final Context context) {
        final int total = getTotalInvokeCount(context) + 1;
        getSharedPreferences(context)
                .edit()
                .putInt(PREF_KEY_TOTAL_INVOKE_COUNT, total)
                .apply();
        return total;
    }

    private static int getTotalInvokeCount(final Context context) {
        return getSharedPreferences(context)
                .getInt(PREF_KEY_TOTAL_INVOKE_COUNT, 0);
    }

    /**
     * Unlike the invoke total, this counter returns nothing and is written with commit().
     */
    static void increaseTotalTimesShowCount(final Context context) {
        getSharedPreferences(context)
                .edit()
                .putInt(PREF_KEY_TOTAL_TIMES_SHOWN, getTotalTimesShowCount(context) + 1)
                .commit();
    }

    private static int getTotalTimesShowCount(final Context context) {
        return getSharedPreferences(context)
                .getInt(PREF_KEY_TOTAL_TIMES_SHOWN, 0);
    }

    /**
     * Records the current wall-clock time in milliseconds; getLastShowDate turns it into text.
     */
    static void saveLastShowDate(final Context context) {
        getSharedPreferences(context)
                .edit()
                .putLong(PREF_KEY_LAST_SHOW_DATE, System.currentTimeMillis())
                .commit();
    }


    /**
     * A stored 0, which is also the default when no show was recorded, yields null. Any other
     * value is formatted as date, 'T', time of day and zone offset in the device's default time
     * zone. The English locale keeps the digits and text independent of the user's language.
     */
    private static String getLastShowDate(final Context context) {
        final long timeStamp = getSharedPreferences(context)
                .getLong(PREF_KEY_LAST_SHOW_DATE, 0);
        return timeStamp > 0 ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH).format(timeStamp): null;
    }

    /**
     * Null or empty actions are stored as the literal none, so once set the stored value is never
     * empty; before the first call the getter returns null.
     */
    static void setLastUserAction(final Context context, String userAction) {
        userAction = TextUtils.isEmpty(userAction) ? "none" : userAction;
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_LAST_USER_ACTION, userAction)
                .commit();
    }

    private static String getLastUserAction(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_LAST_USER_ACTION, null);
    }

    static void setIsNewPurchase(final Context context, final boolean isNewPurchase) {
        getSharedPreferences(context)
                .edit()
                .putBoolean(PREF_KEY_IS_NEW_PURCHASE, isNewPurchase)
                .commit();
    }

    /**
     * Converts the stored flag to the strings YES or NO; a flag never set reads as NO.
     */
    private static String isNewPurchase(final Context context) {
        final boolean isNewPurchase =  getSharedPreferences(context)
                .getBoolean(PREF_KEY_IS_NEW_PURCHASE, false);
        return isNewPurchase ? "YES" : "NO";
    }

    static void setLastPageID(final Context context, final String pageID) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_PAGE_ID, pageID)
                .commit();
    }

    private static String getLastPageID(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_PAGE_ID, null);
    }

    /**
     * A null array is passed to putString as null, which removes the key; getLastProductIDs then
     * sees the empty default and returns null. Saved with apply().
     */
    static void setLastProductIDs(final Context context, final JSONArray productIDs) {
        getSharedPreferences(context)
                .edit()
                .putString(PREF_KEY_IA_IDS, productIDs == null ? null : productIDs.toString())
                .apply();
    }

    /**
     * Returns null both when no list is stored and when the stored text fails to parse as a JSON
     * array.
     */
    private static JSONArray getLastProductIDs(final Context context) {
        final String productIDs = getSharedPreferences(context)
                .getString(PREF_KEY_IA_IDS, "");
        if (!productIDs.isEmpty()) {
            try {
                return new JSONArray(productIDs);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null or empty IDs are ignored, leaving the previous ID in place; the type setter and the two
     * USD price setters below follow the same rule.
     */
    static void setLastTappedProductId(final Context context, final String productID) {
        if (productID != null && !productID.isEmpty()) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_PURCHASED_PRODUCT_ID, productID)
                    .commit();
        }
    }

    private static String getLastTappedProductId(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_PURCHASED_PRODUCT_ID, null);
    }

    /**
     * Only positive prices are saved, as the text of the double, e.g. 4.99 becomes "4.99"; zero or
     * a negative price keeps the earlier value.
     */
    static void setLastTappedProductPrice(final Context context, final double productPrice) {
        if (productPrice > 0) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_PURCHASED_PRODUCT_PRICE, String.valueOf(productPrice))
                    .commit();
        }
    }

    private static String getLastTappedProductPrice(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_PURCHASED_PRODUCT_PRICE, null);
    }

    static void setLastTappedProductType(final Context context, final String productType) {
        if (productType != null && !productType.isEmpty()) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_PURCHASED_PRODUCT_TYPE, productType)
                    .commit();
        }
    }

    private static String getLastTappedProductType(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_PURCHASED_PRODUCT_TYPE, null);
    }

    static void setLastTappedProductUsdPrice(final Context context, final String productUsdPrice) {
        if (productUsdPrice != null && !productUsdPrice.isEmpty()) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_LAST_TAPPED_PRODUCT_USD_PRICE, productUsdPrice)
                    .commit();
        }
    }

    private static String getLastTappedProductUsdPrice(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_LAST_TAPPED_PRODUCT_USD_PRICE, null);
    }

    static void setLastTappedProductUsdRecurringPrice(final Context context, final String productUsdRecurringPrice) {
        if (productUsdRecurringPrice != null && !productUsdRecurringPrice.isEmpty()) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE, productUsdRecurringPrice)
                    .commit();
        }
    }

    private static String getLastTappedProductUsdRecurringPrice(final Context context) {
        return getSharedPreferences(context)
                .getString(PREF_KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE, null);
    }

    /**
     * A null duration is stored as -1, and any other number is cut to its int value, e.g. 7.9
     * becomes 7.
     */
    static void setLastTappedProductTrialDuration(final Context context, final Number productTrialDuration) {
        getSharedPreferences(context)
                .edit()
                .putInt(PREF_KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION, productTrialDuration != null ? productTrialDuration.intValue() : -1)
                .commit();
    }

    /**
     * Reverses the -1 marker: any stored value below 0, including a negative duration that was
     * passed in, comes back as null.
     */
    private static Number getLastTappedProductTrialDuration(final Context context) {
        final int productTrialDuration =  getSharedPreferences(context)
                .getInt(PREF_KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION, -1);
        return productTrialDuration > -1 ? productTrialDuration : null;
    }

    /**
     * Null is skipped, keeping the earlier text; any non-null string, even one that is not a JSON
     * array, is stored as given.
     */
    static void setLastServerErrors(final Context context, final String serverErrors) {
        if (serverErrors != null) {
            getSharedPreferences(context)
                    .edit()
                    .putString(PREF_KEY_LAST_SERVER_ERRORS, serverErrors)
                    .commit();
        }
    }

    /**
     * Text that does not parse as a JSON array is reported and returned as null, the same as a
     * missing value.
     */
    private static JSONArray getLastServerErrors(final Context context) {
        final String serverErrors = getSharedPreferences(context)
                .getString(PREF_KEY_LAST_SERVER_ERRORS, null);
        if (serverErrors != null) {
            try {
                return new JSONArray(serverErrors);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Writes every stored value into json under the public KEY_ names, replacing existing entries
     * with the same names. Missing values are put as null, so the map must accept null values. The
     * invoke counters and show history go in as JSONObject, the product IDs and server errors as
     * JSONArray, the totals as Integer, and the trial duration as Integer or null.
     */
    public static void addPremiumPopupParametersToGivenJson(final Map<String, Object> json, final Context context) {
        json.put(KEY_CALL_POSITION_ID, getLastCallPositionID(context));
        json.put(KEY_CURRENT_INVOKE_COUNTER_DIC, getCurrentInvokeCounterDic(context));
        json.put(KEY_SHOW_HISTORY, getShowsHistoryDic(context));
        json.put(KEY_TOTAL_INVOKE_COUNT, getTotalInvokeCount(context));
        json.put(KEY_TOTAL_TIMES_SHOWN, getTotalTimesShowCount(context));
        json.put(KEY_LAST_SHOW_DATE, getLastShowDate(context));
        json.put(KEY_LAST_USER_ACTION, getLastUserAction(context));

        json.put(KEY_IS_NEW_PURCHASE, isNewPurchase(context));
        json.put(KEY_PAGE_ID,getLastPageID(context));
        json.put(KEY_PRICING_ID,getLatestPricingID(context));
        json.put(KEY_LOGIC_ID,getLatestLogicID(context));
        json.put(KEY_VISUAL_ID,getLatestVisualID(context));
        json.put(KEY_IA_IDS, getLastProductIDs(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_ID, getLastTappedProductId(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_PRICE, getLastTappedProductPrice(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_TYPE, getLastTappedProductType(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_USD_PRICE, getLastTappedProductUsdPrice(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_USD_RECURRING_PRICE, getLastTappedProductUsdRecurringPrice(context));
        json.put(KEY_LAST_SERVER_ERRORS, getLastServerErrors(context));
        json.put(KEY_LAST_TAPPED_PRODUCT_TRIAL_DURATION, getLastTappedProductTrialDuration(context));

    }

}
