/*
 * Builds the set of user-activity parameters that go along with a remote component call or
 * reminder message: workout counts and averages, the latest run's distance group, locales, the
 * current and originating plan, stats from the last workout, premium popup timing and errors,
 * reminder state and onboarding answers. One shared instance from getInstance keeps in-memory
 * copies of values that are also written to shared preferences. Setters update the field and the
 * preference together. Getters load lazily from preferences on first use, with sentinel field
 * values marking "not loaded yet". Other code feeds it through onEndWorkout,
 * increaseRealCompletedWorkouts, the premium popup save methods and setOnBoardingStepValue, and
 * addActivityParamsToGivenJson then reads everything in one pass, taking averages live from
 * DataManager on each call.
 */
package com.nortedex.running.managers;

import android.text.TextUtils;

import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sentinels: -2 (or an empty string for the origin fields, null for the TTS locale) means not yet
 * read from preferences, and -1 means preferences held no value. Every getter checks its sentinel
 * before touching storage.
 */
public class UserActivityManager {
    /**
     * Placeholder reported when a value is absent. It is never the empty string, so it never
     * collides with the empty-string "not loaded" marker used by the origin fields.
     */
    public static final String NONE = "none";

    /**
     * KEY_* constants are the names the values get in the outgoing parameter map. The separate
     * PREFS_* constants below are the storage keys, so renaming one does not affect the other.
     */
    static final String KEY_WORKOUTS_COMPLETED = "#A Workouts Completed";
    static final String KEY_HISTORY_RECORDS_COUNT = "HistoryRecordsCount";
    static final String KEY_AVG_RUN_DISTANCE = "Avg Run Distance";
    static final String KEY_AVG_RUN_DISTANCE_FLOORED = "Avg Run Distance Floored";
    static final String KEY_LATEST_RUN_DISTANCE_GROUP = "Latest Run Distance Group";
    static final String KEY_AVG_RUN_PACE = "Avg Run Pace";
    static final String KEY_AVG_RUN_PACE_FLOORED = "Avg Run Pace Floored";
    static final String KEY_AVG_CALORIES_BURN = "Avg Calories Burned";
    static final String KEY_AVG_CALORIES_BURN_50 = "Avg Calories Burned 50";
    static final String KEY_LANGUAGE_TTS = "Language_TTS";
    static final String KEY_LANGUAGE_UI = "Language_UI";
    static final String KEY_ORIGIN_OF_REMOTE_COMPONENT_CALL = "PR_popOrigin";
    static final String KEY_PREMIUM_POPUP_ORIGIN_PLAN_NAME_KEY = "PR_popOriginPlanName";
    static final String KEY_PREMIUM_POPUP_ORIGIN_PLAN_ID_KEY = "PR_popOriginPlanID";
    static final String KEY_LAST_WORKOUT_DURATION = "Premium_WorkoutDuration";
    static final String KEY_LAST_WORKOUT_CALS = "Premium_WorkoutCals";
    static final String KEY_LAST_WORKOUT_DISTANCE_KM = "Premium_WorkoutDistance";
    static final String KEY_LAST_TIME_UNTIL_SHOWN = "Premium_lastTimeUntilShown";

    static final String KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN = "Premium_lastErrorOrigin";
    static final String KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR = "Premium_lastClientError";
    static final String KEY_CURRENT_PLAN_NAME = "Current Plan Name";
    static final String KEY_CURRENT_PLAN_ID = "Current Plan ID";
    static final String KEY_OB_LATEST_ORIGIN = "OB_latest_origin";
    static final String KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY = "OB_how_much_can_you_run_today";
    static final String KEY_OB_WHAT_IS_THE_REASON = "OB_what_is_the_reason";
    static final String KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE = "OB_which_would_you_like_to_achieve";
    static final String KEY_OB_WHICH_WORKOUT_YOU_PREFER = "OB_which_workout_you_prefer";
    static final String KEY_OB_HOW_LONG_YOU_WANT_TO_RUN = "OB_how_long_you_want_to_run";

    static final String KEY_REMINDER_STATUS = "Reminder Status";
    static final String KEY_IS_FROM_REMINDER = "Session From Reminder";

    /**
     * Public so onboarding screens can pass them to setOnBoardingStepValue.
     * addActivityParamsToGivenJson reads back only these five keys.
     */
    public static final String PREFS_KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY";
    public static final String PREFS_KEY_OB_WHAT_IS_THE_REASON = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHAT_IS_THE_REASON";
    public static final String PREFS_KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE";
    public static final String PREFS_KEY_OB_WHICH_WORKOUT_YOU_PREFER = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_WHICH_WORKOUT_YOU_PREFER";
    public static final String PREFS_KEY_OB_HOW_LONG_YOU_WANT_TO_RUN = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_OB_HOW_LONG_YOU_WANT_TO_RUN";

    /**
     * Storage keys used only inside this class. Each is paired with a cached field below, except
     * the two premium popup error keys and the latest onboarding origin, which are always read
     * straight from preferences.
     */
    private static final String PREFS_ORIGIN_OF_REMOTE_COMPONENT_CALL = "com.nortedex.running.managers.UserActivityManager.PREFS_ORIGIN_OF_REMOTE_COMPONENT_CALL";
    private static final String PREFS_PLAN_NAME_ORIGIN_OF_REMOTE_COMPONENT_CALL = "com.nortedex.running.managers.UserActivityManager.PREFS_PLAN_NAME_ORIGIN_OF_REMOTE_COMPONENT_CALL";
    private static final String PREFS_PLAN_ID_ORIGIN_OF_REMOTE_COMPONENT_CALL = "com.nortedex.running.managers.UserActivityManager.PREFS_PLAN_ID_ORIGIN_OF_REMOTE_COMPONENT_CALL";
    private static final String PREF_KEY_WORKOUTS_COMPLETED = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_WORKOUTS_COMPLETED";
    private static final String PREFS_LAST_WORKOUT_DURATION = "com.nortedex.running.managers.UserActivityManager.PREFS_LAST_WORKOUT_DURATION";
    private static final String PREFS_LAST_WORKOUT_CALS = "com.nortedex.running.managers.UserActivityManager.PREFS_LAST_WORKOUT_CALS";
    private static final String PREFS_LAST_WORKOUT_DISTANCE_KM = "com.nortedex.running.managers.UserActivityManager.PREFS_LAST_WORKOUT_DISTANCE_KM";
    private static final String PREFS_KEY_LAST_TIME_UNTIL_SHOWN = "com.nortedex.running.managers.UserActivityManager.PREFS_KEY_LAST_TIME_UNTIL_SHOWN";
    private static final String PREFS_KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN";
    private static final String PREFS_KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR";
    private static final String PREFS_KEY_LATEST_OB_ORIGIN = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_LATEST_OB_ORIGIN";
    private static final String PREF_KEY_LANGUAGE_TTS = "com.nortedex.running.managers.UserActivityManager.PREF_KEY_LANGUAGE_TTS";


    private String languageTts;
    /**
     * -1 means the stored count has not been loaded yet. getRealCompletedWorkoutsCount replaces it
     * on first use.
     */
    private int numberOfAllWorkoutsCompleted = -1;

    /**
     * The empty string marks "not loaded". If the preference is missing, the getter turns it into
     * null, and a null field is not read again until a setter runs.
     */
    private String originOfRemoteComponentCall = "";
    private String premiumPopupOriginPlanName = "";
    private String premiumPopupOriginPlanId = "";

    /**
     * Held in seconds for duration and as a whole number for calories. -2 is the not-loaded marker
     * and -1 means nothing was ever saved.
     */
    private long lastWorkoutDuration = -2, lastWorkoutCals = -2;
    /**
     * Kilometres. Uses the same -2 and -1 markers as the fields above.
     */
    private double lastWorkoutDistanceKM = -2;
    /**
     * Seconds the premium popup took to show. Uses the same -2 and -1 markers.
     */
    private int lastTimeUntilShown = -2;

    /**
     * Fills the caller's map in place and adds nothing else to it. Existing entries with the same
     * keys are overwritten.
     */
    void addActivityParamsToGivenJson(Map<String, Object> jsonParams, String originOfRemote, RunPlan currentPlan, boolean isReminderMessage) {
        // Reminder messages leave the stored origin and origin plan untouched. In that case the
        // origin keys report whatever the last non-reminder call saved, or the values loaded from
        // preferences.
        if (!isReminderMessage) beforeRemoteComponentCall(originOfRemote, currentPlan);

        // Stored counter of completed workouts, kept by increaseRealCompletedWorkouts. It is
        // separate from the history record count on the next line, which is DataManager's current
        // number of workouts.
        jsonParams.put(KEY_WORKOUTS_COMPLETED, getRealCompletedWorkoutsCount());
        jsonParams.put(KEY_HISTORY_RECORDS_COUNT, getHistoryRecordsCount());
        jsonParams.put(KEY_AVG_RUN_DISTANCE, getAvgDistanceKM());
        jsonParams.put(KEY_AVG_RUN_DISTANCE_FLOORED, getAvgDistanceFloored());
        jsonParams.put(KEY_LATEST_RUN_DISTANCE_GROUP, getLatestRunDistanceGroup());
        jsonParams.put(KEY_AVG_RUN_PACE, getAvgPace());
        jsonParams.put(KEY_AVG_RUN_PACE_FLOORED, getAvgPaceFloored());
        jsonParams.put(KEY_AVG_CALORIES_BURN, getAvgCalories());
        jsonParams.put(KEY_AVG_CALORIES_BURN_50, getAvgCalories50());
        jsonParams.put(KEY_LANGUAGE_TTS, getAppTTSLocale());
        jsonParams.put(KEY_LANGUAGE_UI, getAppUILocale());
        // These three return NONE, a value saved by an earlier call, or null when nothing has ever
        // been stored.
        jsonParams.put(KEY_ORIGIN_OF_REMOTE_COMPONENT_CALL, getOriginOfRemoteComponent());
        jsonParams.put(KEY_PREMIUM_POPUP_ORIGIN_PLAN_NAME_KEY, getOriginPlanNameOfRemoteComponent());
        jsonParams.put(KEY_PREMIUM_POPUP_ORIGIN_PLAN_ID_KEY, getOriginPlanIDOfRemoteComponent());

        long lastWorkoutDuration = getLastWorkoutDuration();
        // A getter result of -1 means nothing was saved, so the key is put with a null value
        // instead of -1. Each getter caches after its first read, so calling it twice here touches
        // preferences at most once.
        jsonParams.put(KEY_LAST_WORKOUT_DURATION, lastWorkoutDuration == -1 ? null : getLastWorkoutDuration());
        jsonParams.put(KEY_LAST_WORKOUT_CALS, getLastWorkoutCals() == -1 ? null : getLastWorkoutCals());
        jsonParams.put(KEY_LAST_WORKOUT_DISTANCE_KM, getLastWorkoutDistance() == -1 ? null : getLastWorkoutDistance());
        jsonParams.put(KEY_LAST_TIME_UNTIL_SHOWN, getLastPremiumPopupLoadingDurationInSeconds() == -1 ? null : getLastPremiumPopupLoadingDurationInSeconds());

        // Read fresh from preferences. Null when no error was ever saved.
        jsonParams.put(KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN, getLastPremiumPopupErrorOrigin());
        jsonParams.put(KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR, getLastPremiumPopupClientError());
        jsonParams.put(KEY_CURRENT_PLAN_ID, getCurrentPlanID());
        jsonParams.put(KEY_CURRENT_PLAN_NAME, getCurrentPlanName());
        // Both are static Reminders state, taken at the moment the map is built.
        jsonParams.put(KEY_REMINDER_STATUS, Reminders.isOn());
        jsonParams.put(KEY_IS_FROM_REMINDER, Reminders.isReminderSession());

        // OnBoarding
        jsonParams.put(KEY_OB_LATEST_ORIGIN, getLatestOBOrigin());
        // Each onboarding answer is whatever string setOnBoardingStepValue last wrote under that
        // key, or null when absent.
        jsonParams.put(KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY, getOnBoardingStepValue(PREFS_KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY));
        jsonParams.put(KEY_OB_WHAT_IS_THE_REASON, getOnBoardingStepValue(PREFS_KEY_OB_WHAT_IS_THE_REASON));
        jsonParams.put(KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE, getOnBoardingStepValue(PREFS_KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE));
        jsonParams.put(KEY_OB_WHICH_WORKOUT_YOU_PREFER, getOnBoardingStepValue(PREFS_KEY_OB_WHICH_WORKOUT_YOU_PREFER));
        jsonParams.put(KEY_OB_HOW_LONG_YOU_WANT_TO_RUN, getOnBoardingStepValue(PREFS_KEY_OB_HOW_LONG_YOU_WANT_TO_RUN));

    }

    /**
     * Saves the origin of the remote component call and the plan the user had before the call.
     * @param originName: the origin of the call, {@link #NONE} when empty
     * @param currentPlan: The current plan the user had before the component has been called
     */
    private void beforeRemoteComponentCall(String originName, RunPlan currentPlan) {

        // Empty or null origins become NONE. Storing an empty string here would match the "not
        // loaded" marker and make the getter reread preferences on every call.
        setOriginOfRemoteComponent(TextUtils.isEmpty(originName) ? NONE : originName);
        setOriginPlanIDOfRemoteComponent(currentPlan);
        setOriginPlanNameOfRemoteComponent(currentPlan);
    }

    /**
     * Only workouts that pass containMinimumWorkoutValues overwrite the saved stats. Otherwise the
     * previous qualifying workout's duration, calories and distance keep being reported.
     */
    void onEndWorkout(HistoryData data) {
        if (data.containMinimumWorkoutValues()) {
            setLastWorkoutDuration(data.getWorkoutDuration());
            setLastWorkoutCals(data.getCaloriesBurned());
            setLastWorkoutDistance(data.getDistanceMeters());
        }
    }


    /**
     * Loads the stored count before adding one, so a fresh instance continues from the persisted
     * total instead of from -1. For example, stored 7 becomes 8, and 8 is written back.
     */
    void increaseRealCompletedWorkouts() {
        numberOfAllWorkoutsCompleted = getRealCompletedWorkoutsCount() + 1;
        RunningUtils.writeToPreference(PREF_KEY_WORKOUTS_COMPLETED, numberOfAllWorkoutsCompleted);
    }

    /**
     * Starts from 0 when the preference has never been written.
     */
    private int getRealCompletedWorkoutsCount() {
        if (numberOfAllWorkoutsCompleted == -1)
            numberOfAllWorkoutsCompleted = RunningUtils.getSharedPreferences().getInt(PREF_KEY_WORKOUTS_COMPLETED, 0);

        return numberOfAllWorkoutsCompleted;
    }

    private int getHistoryRecordsCount() {
        // Live value from DataManager, not cached here.
        return DataManager.getInstance().getNumberOfWorkouts() ;
    }

    private double getAvgDistanceKM() {
        // Both operands are integral (the result is assigned to a long), so the division
        // truncates. For example, a total of 10,500 over 4 workouts gives 2,625. A zero total or
        // zero count yields 0 without dividing.
        long avgDistance = (DataManager.getInstance().getTotalDistance() > 0 && DataManager.getInstance().getNumberOfWorkouts() > 0) ?
                DataManager.getInstance().getTotalDistance() / DataManager.getInstance().getNumberOfWorkouts()
                : 0;

        // The helper's formatted string is parsed back to a double. A non-positive average skips
        // formatting and returns 0.
        return (avgDistance > 0) ? Double.parseDouble(RunningUtils.getDistanceValueForAnalytics(avgDistance)) : 0;
    }

    private int getAvgDistanceFloored() {
        // Recomputes the average and truncates toward zero, so 4.87 gives 4.
        return (int) getAvgDistanceKM() ;
    }

    private String getAvgPace() {
        // Formatted string from RunningUtils when positive. Otherwise the literal "0", so the map
        // always carries a string for this key.
        return DataManager.getInstance().getTotalAvgPace() > 0 ? RunningUtils.getPaceValueForAnalytics(DataManager.getInstance().getTotalAvgPace()) :  "0" ;
    }

    private int getAvgPaceFloored() {
        // The average pace is treated as milliseconds and truncated to whole minutes. For example,
        // 330,000 ms (5:30) gives 5.
        long avgPace = DataManager.getInstance().getTotalAvgPace() ;
        return (int) TimeUnit.MILLISECONDS.toMinutes(avgPace) ;
    }

    private String getLatestRunDistanceGroup() {
        // Default for an empty history or a latest run with no positive distance.
        String distanceGroup = "0k";

        // Sorting a copy keeps DataManager's own list in its original order.
        ArrayList<HistoryData> history = new ArrayList<>(DataManager.getInstance().getHistoryArray());

        if (history.size() > 0) {
            // sort by latest
            Collections.sort(history, new Comparator<HistoryData>() {
                @Override
                public int compare(HistoryData lhs, HistoryData rhs) {
                    Date leftDate = new Date(lhs.getStartDate());
                    Date rightDate = new Date(rhs.getStartDate());

                    // Arguments reversed for descending order, so index 0 is the run with the
                    // newest start date.
                    return rightDate.compareTo(leftDate);
                }
            });

            // get the latest workout's distance
            HistoryData latestWorkout = history.get(0);
            long latestWorkoutDistance = latestWorkout.getDistanceMeters();

            if (latestWorkoutDistance > 0) {

                // Meters are truncated to whole kilometres before bucketing. For example, 7,950 m
                // becomes 7, which lands in "5k".
                int workoutDistanceKM = (int) (latestWorkoutDistance / 1000);

                // Buckets by whole km: 1-3 gives "2k", 4-7 gives "5k", 8-14 gives "10k", 15-31
                // gives "21k", and 32 or more gives "42k". Anything under 1 km stays "0k".
                if (workoutDistanceKM >= 4) {
                    if (workoutDistanceKM >= 32) distanceGroup = "42k";
                    else if (workoutDistanceKM >= 15) distanceGroup = "21k";
                    else if (workoutDistanceKM >= 8) distanceGroup = "10k";
                    else distanceGroup = "5k";

                } else if (workoutDistanceKM >= 1) distanceGroup = "2k";
            }
        }

        return distanceGroup;
    }

    private float getAvgCalories() {
        // Returns 0 when there are no calories or no workouts, so an empty history never divides
        // by zero.
        return (DataManager.getInstance().getTotalCalories() > 0 && DataManager.getInstance().getNumberOfWorkouts() > 0) ?
                DataManager.getInstance().getTotalCalories() / DataManager.getInstance().getNumberOfWorkouts()
                : 0;
    }

    private int getAvgCalories50() {
        // Index of 50-calorie bands, truncated. For example, an average of 180 gives 3 and 49
        // gives 0.
        return (int) (getAvgCalories() / 50f) ;
    }

    /**
     * Updates memory and storage together, so later getters skip the preference read.
     */
    void setAppTTSLocale(String ttsLocale) {
        languageTts = ttsLocale;
        RunningUtils.writeToPreference(PREF_KEY_LANGUAGE_TTS, languageTts);
    }

    public String getAppTTSLocale() {
        // Null means not loaded. NONE is used when no TTS locale was ever saved.
        if (languageTts == null)
            languageTts = RunningUtils.getSharedPreferences().getString(PREF_KEY_LANGUAGE_TTS, NONE);

        return languageTts;
    }

    public String getAppUILocale() {
        // Not cached, so it follows changes to the default locale. It reports a language name (for
        // example "English") rather than a code, and falls back to NONE when that name is empty.
        return (Locale.getDefault() != null && !TextUtils.isEmpty(Locale.getDefault().getDisplayLanguage())) ?
                Locale.getDefault().getDisplayLanguage() : NONE;
    }

    private void setOriginOfRemoteComponent(String originOfRemoteComponentCall) {
        this.originOfRemoteComponentCall = originOfRemoteComponentCall;
        RunningUtils.writeToPreference(PREFS_ORIGIN_OF_REMOTE_COMPONENT_CALL, originOfRemoteComponentCall);
    }

    private String getOriginOfRemoteComponent() {
        // Reads storage only while the field holds the empty "not loaded" marker. A missing
        // preference leaves the field null, and later calls return null without rereading.
        if (originOfRemoteComponentCall != null && originOfRemoteComponentCall.isEmpty())
            originOfRemoteComponentCall = RunningUtils.getSharedPreferences().getString(PREFS_ORIGIN_OF_REMOTE_COMPONENT_CALL, null);

        return originOfRemoteComponentCall;
    }

    private void setOriginPlanNameOfRemoteComponent(RunPlan originOfRemoteComponentPlan) {
        // A missing plan is recorded as NONE. The name comes from getWorkoutPlanName, unlike the
        // current plan name, which uses getPlanShortName.
        premiumPopupOriginPlanName = (originOfRemoteComponentPlan != null) ? originOfRemoteComponentPlan.getWorkoutPlanName() : NONE;
        RunningUtils.writeToPreference(PREFS_PLAN_NAME_ORIGIN_OF_REMOTE_COMPONENT_CALL, premiumPopupOriginPlanName);
    }

    private String getOriginPlanNameOfRemoteComponent() {
        // Same lazy-load rule as the origin getter: the empty string triggers one read, and null
        // sticks until the next setter.
        if (premiumPopupOriginPlanName != null && premiumPopupOriginPlanName.isEmpty())
            premiumPopupOriginPlanName = RunningUtils.getSharedPreferences().getString(PREFS_PLAN_NAME_ORIGIN_OF_REMOTE_COMPONENT_CALL, null);

        return premiumPopupOriginPlanName;
    }

    private void setOriginPlanIDOfRemoteComponent(RunPlan originOfRemoteComponentPlan) {
        // A missing plan is recorded as NONE rather than null.
        premiumPopupOriginPlanId = (originOfRemoteComponentPlan != null) ? originOfRemoteComponentPlan.getWorkoutPlanID() : NONE;
        RunningUtils.writeToPreference(PREFS_PLAN_ID_ORIGIN_OF_REMOTE_COMPONENT_CALL, premiumPopupOriginPlanId);
    }

    private String getOriginPlanIDOfRemoteComponent() {
        // Same lazy-load rule as the other origin getters.
        if (premiumPopupOriginPlanId != null && premiumPopupOriginPlanId.isEmpty())
            premiumPopupOriginPlanId = RunningUtils.getSharedPreferences().getString(PREFS_PLAN_ID_ORIGIN_OF_REMOTE_COMPONENT_CALL, null);

        return premiumPopupOriginPlanId;
    }

    /**********************************************************************************************/
    /*    Saving stats from the last workout, reported with the premium analytics parameters      */
    /**********************************************************************************************/

    private void setLastWorkoutDuration(long lastWorkoutDuration) {
        // The field holds truncated seconds, but the parameter shadows the field on the next line,
        // so preferences get the original milliseconds. For example, 125,400 ms is cached as 125
        // and stored as 125,400.
        this.lastWorkoutDuration = (long) (lastWorkoutDuration / 1000d); // save and use seconds
        RunningUtils.writeToPreference(PREFS_LAST_WORKOUT_DURATION, lastWorkoutDuration);
    }

    private long getLastWorkoutDuration() {
        if (lastWorkoutDuration == -2) {
            // read and convert to seconds
            long workoutDurationMillis = RunningUtils.getSharedPreferences().getLong(PREFS_LAST_WORKOUT_DURATION, -1);
            // Converts the stored milliseconds the same way the setter does, so a freshly loaded
            // value matches what the setter cached. A missing value stays -1.
            lastWorkoutDuration = (workoutDurationMillis != -1) ? (long) (workoutDurationMillis / 1000d) : -1;
        }

        return lastWorkoutDuration;
    }

    private void setLastWorkoutCals(double lastWorkoutCals) {
        // Fractional calories are dropped: 312.7 becomes 312, which is both cached and stored.
        this.lastWorkoutCals = (long) lastWorkoutCals;
        RunningUtils.writeToPreference(PREFS_LAST_WORKOUT_CALS, this.lastWorkoutCals);
    }

    private long getLastWorkoutCals() {
        if (lastWorkoutCals == -2)
            lastWorkoutCals = RunningUtils.getSharedPreferences().getLong(PREFS_LAST_WORKOUT_CALS, -1);

        return lastWorkoutCals;
    }

    private void setLastWorkoutDistance(long lastWorkoutDistance) {
        // Meters to kilometres as a double. For example, 5,230 m gives 5.23.
        this.lastWorkoutDistanceKM = (lastWorkoutDistance / 1000d);
        // Stored as the double's raw bit pattern in a long preference. The matching getter must
        // decode it with longBitsToDouble.
        RunningUtils.writeToPreference(PREFS_LAST_WORKOUT_DISTANCE_KM, Double.doubleToRawLongBits(this.lastWorkoutDistanceKM));
    }

    private double getLastWorkoutDistance() {
        if (lastWorkoutDistanceKM == -2) {
            // stored as the raw bits of the double value
            long distanceBits = RunningUtils.getSharedPreferences().getLong(PREFS_LAST_WORKOUT_DISTANCE_KM, -1);
            // A preference value of -1 means nothing was stored. Decoding those bits would produce
            // NaN, and a distance computed by dividing meters by 1000 never has that bit pattern.
            lastWorkoutDistanceKM = (distanceBits != -1) ? Double.longBitsToDouble(distanceBits) : -1;
        }

        return lastWorkoutDistanceKM;
    }

    /**********************************************************************************************/
    /*                     End of saving data and setting data logic                              */
    /**********************************************************************************************/

    public void saveLastPremiumPopupLoadingDuration(long durationTooLoadPremiumPopup) {
        // Milliseconds truncated to whole seconds: 2,700 ms gives 2. This is then cached and
        // stored as an int.
        lastTimeUntilShown = (int) (durationTooLoadPremiumPopup / 1000.0); // Duration in seconds

        RunningUtils.writeToPreference(PREFS_KEY_LAST_TIME_UNTIL_SHOWN, lastTimeUntilShown);
    }

    private int getLastPremiumPopupLoadingDurationInSeconds() {
        // Missing preference gives -1, which addActivityParamsToGivenJson reports as null.
        if (lastTimeUntilShown == -2)
            lastTimeUntilShown = RunningUtils.getSharedPreferences().getInt(PREFS_KEY_LAST_TIME_UNTIL_SHOWN, -1);

        return lastTimeUntilShown;
    }

    public void saveLastPremiumPopupErrorOrigin(String premiumPopupName) {
        // Written directly with no cached copy. The getter reads preferences each time, so the
        // newest value is always reported.
        RunningUtils.writeToPreference(PREFS_KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN, premiumPopupName);
    }

    private String getLastPremiumPopupErrorOrigin() {
        // Null when no error origin was ever saved.
        return RunningUtils.getSharedPreferences().getString(PREFS_KEY_PREMIUM_POPUP_LAST_ERROR_ORIGIN, null);
    }

    public void saveLastPremiumPopupClientError(String clientError) {
        // Like the error origin, this value lives only in preferences.
        RunningUtils.writeToPreference(PREFS_KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR, clientError);
    }

    private String getLastPremiumPopupClientError() {
        return RunningUtils.getSharedPreferences().getString(PREFS_KEY_PREMIUM_POPUP_LAST_CLIENT_ERROR, null);
    }

    private static String getCurrentPlanID() {
        // Null when DataManager has no current plan. The map then carries a null value under this
        // key.
        return (DataManager.getInstance().getCurrentRunPlan() == null) ?
                null : DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID();
    }

    private static String getCurrentPlanName() {
        // Uses the plan's short name, not the full workout plan name used for the origin plan.
        return (DataManager.getInstance().getCurrentRunPlan() == null) ?
                null : DataManager.getInstance().getCurrentRunPlan().getPlanShortName();
    }

    /*****************************/
    /* OnBoarding Analytics Data */
    /*****************************/

    private String getLatestOBOrigin() {
        // Read fresh on every report. Null until setLatestOBOrigin has stored a value.
        return RunningUtils.getSharedPreferences().getString(PREFS_KEY_LATEST_OB_ORIGIN, null);
    }

    public void setLatestOBOrigin(String latestOBOrigin) {
        RunningUtils.writeToPreference(PREFS_KEY_LATEST_OB_ORIGIN, latestOBOrigin);
    }

    private String getOnBoardingStepValue(String key) {
        // Returns null when the key holds no value.
        return RunningUtils.getSharedPreferences().getString(key, null);
    }

    public void setOnBoardingStepValue(String key, String value) {
        // Accepts any key. Only the five public PREFS_KEY_OB_* keys are ever read back by
        // addActivityParamsToGivenJson.
        RunningUtils.writeToPreference(key, value);
    }

    /**
     * Writes null to each of the five onboarding answer keys. The latest onboarding origin is left
     * untouched.
     */
    public void resetAll_OB_StepValues() {
        RunningUtils.writeToPreference(PREFS_KEY_OB_HOW_MUCH_CAN_YOU_RUN_TODAY, null);
        RunningUtils.writeToPreference(PREFS_KEY_OB_WHAT_IS_THE_REASON, null);
        RunningUtils.writeToPreference(PREFS_KEY_OB_WHICH_WOULD_YOU_LIKE_TO_ACHIEVE, null);
        RunningUtils.writeToPreference(PREFS_KEY_OB_WHICH_WORKOUT_YOU_PREFER, null);
        RunningUtils.writeToPreference(PREFS_KEY_OB_HOW_LONG_YOU_WANT_TO_RUN, null);
    }

    /*********************************/
    /* End of OnBoarding Analytics   */
    /*********************************/

    //////////////////////////////////////////////////////
    ////////////// Singleton Implementation //////////////
    //////////////////////////////////////////////////////

    private static UserActivityManager instance;

    /**
     * Created on the first call and reused afterwards, so all callers share the cached fields.
     */
    public static UserActivityManager getInstance() {
        if (instance == null) instance = new UserActivityManager();
        return instance;
    }

    /**
     * Private so getInstance is the only way to get an instance, which keeps a single set of
     * caches in line with preferences.
     */
    private UserActivityManager() {}

}
