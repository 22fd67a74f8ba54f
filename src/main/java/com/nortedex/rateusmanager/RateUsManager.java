/*
 * Decides when to show a rate-us dialog and records how the user answers it, keeping its counters,
 * dates and JSON dictionaries in the SharedPreferences supplied by the helper. init must run
 * first: it creates the singleton and, when the app version code has risen, clears the per-version
 * close count. Each alertRateUs call logs the invocation, then passes the close-limit,
 * wait-since-close and already-rated checks before advancing a cycle counter and showing the
 * helper's dialog when that counter reaches the chosen cycle length. Button presses come back
 * through buttonWithIdentifierClicked, whose stored state gates later calls, and
 * addRateComponentParamsToGivenJson exports the statistics into a map.
 */
package com.nortedex.rateusmanager;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

import com.nortedex.rateusmanager.interfaces.RateUsManagerHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RateUsManager implements RateUsCallback {

    /**
     * Identifiers the dialog passes back; buttonWithIdentifierClicked compares them ignoring case.
     */
    static final String RATE_US_BUTTON_GIVE_FEEDBACK = "rateUsGiveFeedback";
    static final String RATE_US_CLOSE_BUTTON = "rateUsDontShowButton";

    public static final String RATE_US_BUTTON_GIVE_RATING = "rateUsGiveRatingButton";

    /**
     * Only the PREF_KEY names carry this prefix; the k-named keys and "last_call_position" are
     * stored unprefixed in the same preferences.
     */
    private static final String PREFIX = "com.nortedex.rateusmanager.";

    private static final String PREF_KEY_CURRENT_VERSION = PREFIX + "PREF_KEY_CURRENT_VERSION";
    private static final String PREF_KEY_DONT_SHOW_COUNT = PREFIX + "PREF_KEY_DONT_SHOW_COUNT";
    private static final String PREF_KEY_DONT_SHOW_COUNT_CURRENT_VERSION = PREFIX + "PREF_KEY_DONT_SHOW_COUNT_CURRENT_VERSION";
    private static final String PREF_KEY_FEEDBACK_COUNT = PREFIX + "PREF_KEY_FEEDBACK_COUNT";
    private static final String PREF_KEY_INVOKE_ATTEMPTS_DIC = PREFIX + "PREF_KEY_INVOKE_ATTEMPTS_DIC";
    private static final String PREF_KEY_SHOWS_HISTORY_DIC = PREFIX + "PREF_KEY_SHOWS_HISTORY_DIC";
    private static final String PREF_KEY_RATE_COUNT = PREFIX + "PREF_KEY_RATE_COUNT";
    private static final String PREF_KEY_SHOW_COUNT = PREFIX + "PREF_KEY_SHOW_COUNT";
    private static final String PREF_KEY_LAST_VERSION_USER_GAVE_FEEDBACK = PREFIX + "PREF_KEY_LAST_VERSION_USER_GAVE_FEEDBACK";
    private static final String PREF_KEY_LAST_SHOW_DATE = PREFIX + "PREF_KEY_LAST_SHOW_DATE";

    private static final String kRateUsDidFinishRampUp = "kRateUsDidFinishRampUp";
    private static final String kRateUsCyclesElapsed = "rateUsCyclesElapsed";
    private static final String kRateUsPopUpsElapsed = "rateUsPopUpsElapsed";
    private static final String kRateUsFirstRunDate = "rateUsFirstRunDate";
    private static final String kRateUsCurrentCycleKey = "currentCycle";
    private static final String kRateUsLastRatedVersionNumberKey = "lastRatedVersionNumber";
    private static final String kRateUsLastUserGaveRatingDateKey = "lastUserGaveRatingDate";
    private static final String kRateUsLastDontShowDateKey = "lastDontShowDate";
    private static final String kRateUsDontShowCounterKey = "dontShowCounter";
    private static final String kRateUsStartWithRateScreen = "kRateUsStartWithRateScreen";
    private static final String kRateUsLastAppVerNum = "kRateUsLastAppVerNum";
    private static final String PREF_KEY_LAST_BUTTON_PRESSED = PREFIX + "PREF_KEY_LAST_BUTTON_PRESSED";
    private static final String PREF_KEY_LAST_RATE_POSITION = PREFIX + "PREF_KEY_LAST_RATE_POSITION";


    /**
     * 24 * 60 * 60 * 1000, used to turn the helper's day limit into milliseconds.
     */
    private static final long MILLIS_IN_DAY = 86400000L;


    /**
     * Set once by init; sharedInstance throws while it is still null.
     */
    private static RateUsManager INSTANCE;

    /**
     * Supplies preferences, version code, thresholds, dialog, font and actions; package-private so
     * RateUsTextView can read it.
     */
    RateUsManagerHelper mHelper;

    private void sendMailFeedback(Context context) {
        mHelper.onGiveFeedbackClick(context);
    }

    private int getLastAppVersion() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_CURRENT_VERSION, 0);
    }

    private long getLastDontShowDate() {
        // -1 means no close or feedback press has been stored, which alertRateUs treats as no wait
        // required.
        return mHelper.getSharedPreference().getLong(kRateUsLastDontShowDateKey, -1);
    }

    private void setLastDontShowDate(long nLastDontShowDate) {
        mHelper.getSharedPreference().edit().putLong(kRateUsLastDontShowDateKey, nLastDontShowDate).apply();
    }

    private int getFeedbackCount() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_FEEDBACK_COUNT, 0);
    }

    private int getRateCount() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_RATE_COUNT, 0);
    }

    private int getShowCount() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_SHOW_COUNT, 0);
    }

    private int getLastRatedVersionNumber() {
        // -1 means no rating stored; alertRateUs uses this to tell users who rated an older
        // version from those who never rated.
        return mHelper.getSharedPreference().getInt(kRateUsLastRatedVersionNumberKey, -1);
    }

    public void setLastRatedVersionNumber(int lastRatedVersionNumber) {
        mHelper.getSharedPreference().edit().putInt(kRateUsLastRatedVersionNumberKey, lastRatedVersionNumber).apply();
    }

    private int getDontShowCounter() {
        return mHelper.getSharedPreference().getInt(kRateUsDontShowCounterKey, 0);
    }

    private void setDontShowCounter(int nDontShowCounter) {
        mHelper.getSharedPreference().edit().putInt(kRateUsDontShowCounterKey, nDontShowCounter).apply();
    }

    public void setLastUserGaveRatingDate(long lastUserGaveRatingDate) {
        mHelper.getSharedPreference().edit().putLong(kRateUsLastUserGaveRatingDateKey, lastUserGaveRatingDate).apply();
    }

    private void incrementPopUpsElapsed() {
        int count = mHelper.getSharedPreference().getInt(kRateUsPopUpsElapsed, 0);
        mHelper.getSharedPreference().edit().putInt(kRateUsPopUpsElapsed, (count + 1)).apply();
    }

    /**
     * Counts every alertRateUs call, whether or not a dialog is shown, and is exported as
     * rate_totalInvokeCounter.
     */
    private void incrementCyclesElapsed() {
        int count = mHelper.getSharedPreference().getInt(kRateUsCyclesElapsed, 0);
        mHelper.getSharedPreference().edit().putInt(kRateUsCyclesElapsed, (count + 1)).apply();
    }

    private boolean isDidFinishRampUp() {
        return mHelper.getSharedPreference().getBoolean(kRateUsDidFinishRampUp, false);
    }

    private void setDidFinishRampUp() {
        mHelper.getSharedPreference().edit().putBoolean(kRateUsDidFinishRampUp, true).apply();
    }

    private void setLastCallPosition(String nLastRatePosition) {
        mHelper.getSharedPreference().edit().putString("last_call_position", nLastRatePosition).apply();
    }

    private int getLastAppVerNum() {
        return mHelper.getSharedPreference().getInt(kRateUsLastAppVerNum, 0);
    }

    private void setLastAppVerNum(int versionNum) {
        mHelper.getSharedPreference().edit().putInt(kRateUsLastAppVerNum, versionNum).apply();
    }

    private String getLastCallPosition() {
        return mHelper.getSharedPreference().getString("last_call_position", null);
    }

    private int getNumberOfRateLogicIterations() {
        return mHelper.getSharedPreference().getInt(kRateUsCyclesElapsed, 0);
    }

    /**
     * Cycles since the last shown dialog; alertRateUs increments it per passing call and sets it
     * back to 0 when it shows the dialog.
     */
    private int getRunCouter() {
        return mHelper.getSharedPreference().getInt(kRateUsCurrentCycleKey, 0);
    }

    private void setRunCouter(int runCounter) {
        mHelper.getSharedPreference().edit().putInt(kRateUsCurrentCycleKey, runCounter).apply();
    }

    /**
     * Takes the higher of the rated and feedback version numbers, e.g. rated 12 and feedback 15
     * gives "15". With neither stored the defaults -1 and 0 yield 0, which is reported as "none".
     */
    private String getLastVersionUserGaveRateOrFeedback() {
        int lastVersionUserGaveRate = getLastRatedVersionNumber();

        int tmp = mHelper.getSharedPreference().getInt(PREF_KEY_LAST_VERSION_USER_GAVE_FEEDBACK, 0);
        if (lastVersionUserGaveRate <= tmp) {
            lastVersionUserGaveRate = tmp;
        }
        return lastVersionUserGaveRate == 0 ? "none" : String.valueOf(lastVersionUserGaveRate);
    }

    private String getLastShowDate() {
        // 0 means no dialog has been shown yet, so null is returned instead of a formatted date.
        long ms = mHelper.getSharedPreference().getLong(PREF_KEY_LAST_SHOW_DATE, 0);
        if (ms > 0) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
            Date date = new Date(ms);
            return fmt.format(date);
        } else {
            return null;
        }
    }

    private int getCloseButtonCount() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_DONT_SHOW_COUNT, 0);
    }

    private int getCloseButtonCountCurrentVersion() {
        return mHelper.getSharedPreference().getInt(PREF_KEY_DONT_SHOW_COUNT_CURRENT_VERSION, 0);
    }

    private void setCurrentAppVersion() {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_CURRENT_VERSION, mHelper.getAppVersionCode()).apply();
    }

    /**
     * True only when the stored rated version equals the current version code exactly, so a new
     * version code makes the user eligible again.
     */
    private boolean userRateThisVersion() {
        return getLastRatedVersionNumber() == mHelper.getAppVersionCode();
    }

    /**
     * Some values can be null (call position, last show date, last button), and two entries are
     * JSONObject instances rather than primitives. rate_didFinishFirstCycle becomes true once any
     * dialog has been shown.
     */
    public void addRateComponentParamsToGivenJson(Map<String, Object> props) {
        props.put("rate_callPositionID", getLastCallPosition());
        props.put("rate_lastVersionUserGaveRateOrFeedback", String.valueOf(getLastVersionUserGaveRateOrFeedback()));
        props.put("rate_totalInvokeCounter", getNumberOfRateLogicIterations());
        props.put("rate_totalTimesShown", getShowCount());
        props.put("rate_lastShowDate", getLastShowDate());
        props.put("rate_pressedCloseCount", getCloseButtonCount());
        props.put("rate_pressedCloseCount_CurentVersion", getCloseButtonCountCurrentVersion());
        props.put("rate_pressedFeedbackCount", getFeedbackCount());
        props.put("rate_pressedRateCount", getRateCount());
        props.put("rate_currentInvokeCounterDic", getCurrentInvokeAttemptsCounterDictionary());
        props.put("ratePopHistory", getShowsHistoryDic());
        props.put("rate_didFinishFirstCycle", getShowCount() > 0);
        props.put("rate_userBtnPressed", getLastBtnUserPressed());
    }

    private void setLastBtnUserPressed(String lastBtn) {
        // commit() writes synchronously, unlike the apply() used by the other setters.
        mHelper.getSharedPreference().edit().putString(PREF_KEY_LAST_BUTTON_PRESSED, lastBtn).commit();
    }

    public String getLastBtnUserPressed() {
        return mHelper.getSharedPreference().getString(PREF_KEY_LAST_BUTTON_PRESSED, null);
    }

    /**
     * Only the first call has effect; later calls keep the original helper.
     */
    public static void init(RateUsManagerHelper helper) {
        if (INSTANCE == null) {
            INSTANCE = new RateUsManager();
            INSTANCE.mHelper = helper;
            INSTANCE.resetManagerForCurrentAppVersion();
        }
    }

    public static RateUsManager sharedInstance() {
        if (INSTANCE == null)
            throw new RuntimeException("Must call init() before sharedInstance()");
        return INSTANCE;
    }

    /**
     * A version code higher than the stored one (default 0, so also on first run) zeroes the
     * per-version close count and stores the new code; an equal or lower code leaves both alone.
     */
    private void resetManagerForCurrentAppVersion() {
        int lastAppVersion = getLastAppVersion();
        if (lastAppVersion < mHelper.getAppVersionCode()) {
            mHelper.getSharedPreference().edit().putInt(PREF_KEY_DONT_SHOW_COUNT_CURRENT_VERSION, 0).apply();
            setCurrentAppVersion();
        }
    }

    /**
     * Increments the count for this call position in a JSON object, starting at 1 for an unseen
     * id, e.g. {"home":2} becomes {"home":3}. If the stored text cannot be parsed, a fresh object
     * holding only this id is saved. showDialog clears the dictionary, so counts cover calls since
     * the last show.
     */
    private void saveInvokeAttemptToDictionary(String callPositionID) {
        final String dic = mHelper.getSharedPreference().getString(PREF_KEY_INVOKE_ATTEMPTS_DIC, "{}");
        JSONObject json = null;
        int counter = 1;
        try {
            json = new JSONObject(dic);
            if (json.has(callPositionID)) {
                counter = json.getInt(callPositionID) + 1;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (json == null) {
            json = new JSONObject();
        }
        try {
            json.put(callPositionID, counter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mHelper.getSharedPreference().edit().putString(PREF_KEY_INVOKE_ATTEMPTS_DIC, json.toString()).apply();
    }

    private JSONObject getCurrentInvokeAttemptsCounterDictionary() {
        // Unparsable stored text yields an empty object rather than an exception.
        final String dic = mHelper.getSharedPreference().getString(PREF_KEY_INVOKE_ATTEMPTS_DIC, "{}");
        JSONObject json;
        try {
            json = new JSONObject(dic);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    private void resetFailInvokeAttemptsDic() {
        mHelper.getSharedPreference().edit().putString(PREF_KEY_INVOKE_ATTEMPTS_DIC, "{}").apply();
    }

    private void increaseShowCounter() {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_SHOW_COUNT, getShowCount() + 1).apply();
    }

    private void increaseRateCount() {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_RATE_COUNT, getRateCount() + 1).apply();
    }

    private void increaseFeedbackCount() {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_FEEDBACK_COUNT, getFeedbackCount() + 1).apply();
    }

    /**
     * Two separate edits: the lifetime total and the per-version count that
     * resetManagerForCurrentAppVersion zeroes on a version change.
     */
    private void increaseCloseButtonCounter() {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_DONT_SHOW_COUNT, getCloseButtonCount() + 1).apply();
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_DONT_SHOW_COUNT_CURRENT_VERSION, getCloseButtonCountCurrentVersion() + 1).apply();
    }

    private JSONObject getShowsHistoryDic() {
        final String dic = mHelper.getSharedPreference().getString(PREF_KEY_SHOWS_HISTORY_DIC, "{}");
        JSONObject json;
        try {
            json = new JSONObject(dic);
        } catch (JSONException e) {
            e.printStackTrace();
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Adds an entry keyed by the current time in milliseconds holding {"PositionID": id}; a second
     * call within the same millisecond replaces the first. Keys are parsed as longs during
     * pruning, so the dictionary should hold only timestamp keys written here. On a JSONException
     * nothing is saved.
     */
    private void saveShowHistoryDic(String callPositionID) {
        JSONObject json = new JSONObject();
        try {
            json.put("PositionID", callPositionID);
            final String dic = mHelper.getSharedPreference().getString(PREF_KEY_SHOWS_HISTORY_DIC, "{}");
            JSONObject tmpJS = new JSONObject(dic);
            final String curTimestampString = String.valueOf(System.currentTimeMillis());
            tmpJS.put(curTimestampString, json);

            // keep only the 20 newest entries, dropping the oldest timestamps first
            while (tmpJS.length() > 20) {
                // Each pass scans all keys for the smallest timestamp and removes that one entry,
                // so the outer loop runs once per surplus entry.
                Iterator<String> rootIter = tmpJS.keys();
                long minKey = Long.MAX_VALUE;
                while (rootIter.hasNext()) {
                    String key = rootIter.next();
                    long tmpKey = Long.parseLong(key);
                    if (tmpKey < minKey) {
                        minKey = tmpKey;
                    }
                }
                tmpJS.remove(String.valueOf(minKey));
            }
            mHelper.getSharedPreference().edit().putString(PREF_KEY_SHOWS_HISTORY_DIC, tmpJS.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the dialog it showed, or null when any gate fails. The four bookkeeping steps at the
     * top run on every call, even when no dialog follows.
     */
    public Dialog alertRateUs(Context context, String callPositionID) {
        setFirstRunDateIfNil();
        incrementCyclesElapsed();
        saveInvokeAttemptToDictionary(callPositionID);
        setLastCallPosition(callPositionID);

        int numberOfCyclesBeforeAskingForRatingNewCustomers = mHelper.getNumCyclesBeforeAskingForRatingNewCustomers();
        int numberOfCyclesBeforeAskingForRatingExistingCustomers = mHelper.getNumCyclesBeforeAskingForRatingExistingCustomers();
        int numberOfCyclesRampUpForNewUsers = mHelper.getNumCyclesRampUpForNewUsers();
        // The wait check multiplies this by MILLIS_IN_DAY as a long; e.g. 3 days means a press at
        // time t blocks the dialog until t + 259,200,000 ms.
        int daysToWaitSinceLastDontShow = mHelper.getRateUsDontShowDaysLimit();
        int dontShowMaxCount = mHelper.getRateUsDontShowCounter();
        Date currentDate = new Date();

        // activate popup only till we reach max manual close
        if (getDontShowCounter() < dontShowMaxCount) {
            // check if enough days passed from last manual close
            if (getLastDontShowDate() == -1
                    || ((currentDate.getTime() - getLastDontShowDate()) >= (daysToWaitSinceLastDontShow * MILLIS_IN_DAY))) {
                // Only a rating press sets the rated version; close and feedback presses are gated
                // by the counter and the wait instead.
                if (!userRateThisVersion()) {
                    int setting_numOfCyclesBeforeAskingForRatingNewCustomers;

                    // Cycle length: the ramp-up value until the first dialog has shown, then the
                    // new-customer value, or the existing-customer value when the user rated an
                    // older version, e.g. rated 10 with current code 12.
                    if (!isDidFinishRampUp()) {
                        setting_numOfCyclesBeforeAskingForRatingNewCustomers = numberOfCyclesRampUpForNewUsers;
                    } else {
                        setting_numOfCyclesBeforeAskingForRatingNewCustomers = numberOfCyclesBeforeAskingForRatingNewCustomers;
                        if (getLastRatedVersionNumber() != -1 && getLastRatedVersionNumber() < mHelper.getAppVersionCode()) {
                            setting_numOfCyclesBeforeAskingForRatingNewCustomers = numberOfCyclesBeforeAskingForRatingExistingCustomers;
                        }
                    }

                    // Records the highest version code seen; none of the checks here read it.
                    if (getLastAppVerNum() < mHelper.getAppVersionCode()) {
                        setLastAppVerNum(mHelper.getAppVersionCode());
                    }

                    // With a cycle length of 3, calls raise the counter to 1 and 2 without a
                    // dialog, and the third reaches 3, shows it and resets to 0. A length of 0
                    // from the helper makes the modulo throw ArithmeticException.
                    int numcycles = getRunCouter();
                    numcycles++;
                    setRunCouter(numcycles);

                    if ((numcycles % setting_numOfCyclesBeforeAskingForRatingNewCustomers) == 0) {
                        // the ramp-up phase ends with the first popup shown
                        if (!isDidFinishRampUp()) {
                            setDidFinishRampUp();
                        }
                        setRunCouter(0);
                        return showDialog(context, callPositionID);
                    }
                }
            }
        }

        return null;
    }

    /**
     * 0 means unset, so the first alertRateUs call stores the current time and later calls leave
     * it unchanged.
     */
    private void setFirstRunDateIfNil() {
        long firstRunDateNumber = mHelper.getSharedPreference().getLong(kRateUsFirstRunDate, 0);
        if (firstRunDateNumber == 0) {
            Date date = new Date();
            long nTime = date.getTime();
            mHelper.getSharedPreference().edit().putLong(kRateUsFirstRunDate, nTime).apply();
        }
    }

    /**
     * Updates the show statistics before building the dialog, and registers this manager as its
     * callback so button presses reach buttonWithIdentifierClicked.
     */
    private Dialog showDialog(Context context, String callPositionID) {
        incrementPopUpsElapsed();
        resetFailInvokeAttemptsDic();
        increaseShowCounter();
        setLastShowDate();
        saveShowHistoryDic(callPositionID);

        RateUsDialog rateUsDialog = mHelper.getRateUsDialog(context);
        rateUsDialog.setRateUsCallback(this);
        rateUsDialog.show();
        return rateUsDialog;
    }

    private void reportResponse(Context context) {
        mHelper.reportEventRateUsResponse(context);
    }

    private void setLastShowDate() {
        mHelper.getSharedPreference().edit().putLong(PREF_KEY_LAST_SHOW_DATE, System.currentTimeMillis()).apply();
    }

    private void setLastUserGaveFeedbackVersionNumber(int version) {
        mHelper.getSharedPreference().edit().putInt(PREF_KEY_LAST_VERSION_USER_GAVE_FEEDBACK, version).apply();
    }

    @Override
    public void buttonWithIdentifierClicked(Dialog dialog, String identifier) {
        // Delegates using the dialog's own context.
        buttonWithIdentifierClicked(dialog.getContext(), identifier);
    }

    /**
     * A rating press marks this version rated, which stops alertRateUs until the version code
     * changes. Close and feedback presses both start the wait and raise the don't-show counter
     * that, once it reaches the helper's limit, blocks the dialog; nothing in this class lowers
     * it. An unknown identifier changes nothing.
     */
    public void buttonWithIdentifierClicked(Context context, String identifier) {
        if (identifier.equalsIgnoreCase(RATE_US_BUTTON_GIVE_RATING)) {
            rateThisApp(context);
            setLastUserGaveRatingDate(System.currentTimeMillis());
            setLastRatedVersionNumber(mHelper.getAppVersionCode());
            increaseRateCount();
            setLastBtnUserPressed("rate");
            reportResponse(context);
        } else if (identifier.equalsIgnoreCase(RATE_US_CLOSE_BUTTON)) {
            setLastDontShowDate(System.currentTimeMillis());
            setDontShowCounter(getDontShowCounter() + 1);
            increaseCloseButtonCounter();
            setLastBtnUserPressed("close");
            reportResponse(context);
        } else if (identifier.equalsIgnoreCase(RATE_US_BUTTON_GIVE_FEEDBACK)) {
            sendMailFeedback(context);
            setLastUserGaveFeedbackVersionNumber(mHelper.getAppVersionCode());
            setLastDontShowDate(System.currentTimeMillis());
            setDontShowCounter(getDontShowCounter() + 1);
            increaseFeedbackCount();
            setLastBtnUserPressed("feedback");
            reportResponse(context);
        }
    }


    private void rateThisApp(final Context context) {
        // The no-argument Handler posts to the calling thread's Looper, so the store launch runs
        // after the click handling has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                mHelper.sendUserToAppStore(context);
            }
        });
    }
}
