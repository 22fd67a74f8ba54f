/*
 * Keeps the app's single in-memory store of training plans and workout history, and answers
 * questions about progress through them. Plans come from bundled raw JSON resources: a plan list
 * names each plan's own file, which is parsed into levels, workouts and activities. History is
 * read from and written to a local JSON file. One of the initial loads must run before anything is
 * queried, since most methods dereference the plan and history lists. The current plan and the
 * selected workout live in shared preferences, and currentWorkout and didFinishWorkout combine
 * them with history dates to decide progress. Several methods sort the shared history list in
 * place.
 */
package com.nortedex.running.managers;

import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import com.crashlytics.android.Crashlytics;
import com.nortedex.running.R;
import com.nortedex.running.helpers.ParsingUtils;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.LevelData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.model.WorkoutPlan;
import com.nortedex.sharedutils.StorageUtils;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Singleton reached through getInstance; the plan and history lists it holds are filled only by
 * initialLoad or initialLoadAsync.
 */
public class DataManager {

    // Activity types
    public static final String ActivityTypeRun = "Run";
    public static final String ActivityTypeWalk = "Walk";
    public static final String ActivityTypeCooldown = "Cooldown";
    public static final String ActivityTypeRest = "Rest";
    public static final String ActivityTypeStretch = "Stretching";
    public static final String ActivityTypeWarmup = "Warmup";
    public static final String ActivityTypeFastRun = "FastRun";
    public static final String ActivityTypeFinished = "finished";

    /**
     * Keys read from each plan's JSON resource: WorkoutLevels holds the levels, each level's
     * Workouts holds its workouts, and each workout's Activities holds its activities.
     */
    final static String kJsonKeyWorkouts = "Workouts";
    final static String kJsonKeyWorkoutID = "WorkoutID";
    final static String kJsonKeyTimeBreakdowns = "TimeBreakdowns";
    final static String kJsonKeyWeekNumber = "WeekNumber";
    final static String kJsonKeyDayNumber = "DayNumber";
    final static String kJsonKeyWorkoutType = "WorkoutType";
    final static String kJsonKeyMotivationSentence = "MotivationSentence";
    final static String kJsonKeyWorkoutLevels = "WorkoutLevels";
    final static String kJsonKeyLevelName = "LevelName";
    final static String kJsonKeyLevelID = "LevelID";
    final static String kJsonKeyLevelDifficultyName = "LevelDifficultyName";
    final static String kJsonKeyHalfWay = "HalfWay";
    final static String kJsonKeyBadgeID = "BadgeID";
    final static String kJsonKeyBadgeName = "BadgeName";
    final static String kJsonKeyAppReferralName = "AppReferralName";
    final static String kJsonKeyActivityType = "ActivityType";
    final static String kJsonKeyActivityValue = "Value";
    final static String kJsonKeyActivityID = "ActivityID";
    final static String kJsonKeyActivitiesArray = "Activities";

    /**
     * Plan ID whose stored selection getCurrentRunPlan honors without premium; indexOfWorkout
     * compares against the same literal "1" and reports -1 for it.
     */
    public static final String FREE_RUN_ID = "1";

    public static final int FREE_RUN_WORKOUT_ID = -1;

    // File names
    private static final String HISTORY_FILE_NAME = "history.json";
    // plan file names carry this suffix, while the raw resources don't
    private static final String FILE_AFFIX_TO_REMOVE = ".plist";

    private final String TAG = this.getClass().getSimpleName();

    // Private member vars
    private static DataManager instance;

    /**
     * Null until a load has run; after loadHistory it is never null, only possibly empty. Its
     * order changes whenever currentWorkout or getSortedByMonthHistoryMap sorts it newest first.
     */
    private ArrayList<HistoryData> mHistoryArray;

    /**
     * Plans in plan-list order; getCurrentRunPlan and workoutPlanForID fall back to element 0, so
     * the list must hold at least one plan once loaded.
     */
    private ArrayList<RunPlan> plansArray;

    private com.google.gson.Gson gson;

    // ACTIVITY PREFS
    private static final String PREF_CURRENT_WORKOUT_INDEX = "com.nortedex.running.PREF_CURRENT_WORKOUT_INDEX";
    /**
     * The selection keys get "_" plus the plan ID appended, so each plan remembers its own
     * selected workout and the moment it was chosen.
     */
    private static final String PREF_CURRENT_WORKOUT_SELECTION_DATE = "com.nortedex.running.PREF_CURRENT_WORKOUT_SELECTION_DATE";
    private static final String PREF_CURRENT_PLAN = "com.nortedex.running.PREF_CURRENT_PLAN";
    private static final String PREF_IS_COACH_ON = "com.nortedex.running.PREF_IS_COACH_ON";
    /**
     * Super-day workout types, matched case-insensitively by isSuperDayForWorkout together with
     * Rest; the plan files' WorkoutType strings must match this spelling apart from case.
     */
    private static final String ActivityTypePowerDay = "PowerDay";
    private static final String ActivityTypeWalkAndStretch = "Walk+Streatch";

    private DataManager() {
        this.gson = new com.google.gson.Gson();
    }

    /**
     * Creates the instance on first call; it holds no data until one of the initial loads runs.
     */
    public static DataManager getInstance() {
        if (DataManager.instance == null) {
            DataManager.instance = new DataManager();
        }

        return DataManager.instance;
    }

    /**
     * True until a load has assigned the history list. On the async path history is loaded before
     * plans, so this can turn false while plansArray is still unset.
     */
    public static boolean isNull() {
        return (instance == null || instance.mHistoryArray == null);
    }

    //region Initial Loader
    void initialLoad() {
        initialLoad(false, null);
    }

    void initialLoadAsync(@Nullable DataManagerLoadingFinishListener listener) {
        initialLoad(true, listener);
    }

    /**
     * On the async path this returns at once, before history and plans exist; only onLoadFinish
     * signals they are ready. Default app settings are applied immediately on both paths.
     */
    private void initialLoad(boolean shouldLoadAsync, final DataManagerLoadingFinishListener loadingFinishListener) {
        if (shouldLoadAsync) {
            new DataManagerLoader(loadingFinishListener).execute();
        } else {
            // History before plans, the same order the async loader uses.
            this.loadHistory();
            this.loadPlansList();
        }

        AppSettings.setDefaultAppSettingsIfNeeded();
    }

    /**
     * Gson fills these fields by matching the plan list's JSON keys to the field names, so the
     * fields must keep the exact spelling of those keys.
     */
    private class PlanListParseHelper {
        private String PlanID;
        private String PlanShortName;
        private String PlanName;
        private String PlanDescription;
        private String PlanFileName;
        private boolean IsFree;
    }

    /**
     * Builds one RunPlan per plan-list entry. A list that failed to parse or is empty leaves
     * plansArray empty.
     */
    private void loadPlansList() {
        plansArray = new ArrayList<>();
        ArrayList<PlanListParseHelper> listArray = getPlansArrayFromJsonResourceID(R.raw.plans_list);
        if (RunningUtils.isValidArrayListAndHasValue(listArray)) {
            for (PlanListParseHelper helper : listArray) {
                RunPlan runPlan = new RunPlan();
                runPlan.setWorkoutPlanID(helper.PlanID);
                runPlan.setWorkoutPlanFileName(helper.PlanFileName);
                runPlan.setPlanDescription(helper.PlanDescription);
                runPlan.setWorkoutPlanName(helper.PlanName);
                runPlan.setPlanShortName(helper.PlanShortName);
                runPlan.setFree(helper.IsFree);
                plansArray.add(runPlan);
            }
        }

        // Each plan's levels are then parsed from its own resource; a plan with an empty file name
        // keeps no levels.
        for (RunPlan plan : plansArray) {
            fillRunPlanFromDataSourceWithRunPlan(plan);
        }
    }

    /**
     * Returns the first level of the current plan whatever the workout is; the workout only
     * decides between that and null.
     */
    public LevelData getLevelByWorkout(WorkoutInfo workout) {
        if (workout != null) {
            return getCurrentRunPlan().getLevelsArray().get(0);
        } else {
            Log.i(TAG, "WORKOUT IS NIL");
            return null;
        }
    }

    /**
     * Matches the plan ID case-insensitively and searches only the plan's first level; null when
     * no plan or workout matches or the plan has no levels.
     */
    public WorkoutInfo getWorkoutInfoByRunPlan(int workoutID, String ownerAppId) {
        for (RunPlan plan : plansArray) {
            if (plan.getWorkoutPlanID().equalsIgnoreCase(ownerAppId)) {
                if (plan.getLevelsArray() != null) {
                    for (WorkoutInfo workoutInfo : plan.getLevelsArray().get(0).getWorkoutsArray()) {
                        if (workoutInfo.getWorkoutID() == workoutID) {
                            return workoutInfo;
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * The stored plan is returned only if its ID is the free one or the user is premium.
     * Otherwise, and when nothing is stored or the ID matches no plan, the first plan is returned.
     * Example: stored ID "3" for a non-premium user yields plansArray.get(0).
     */
    public RunPlan getCurrentRunPlan() {
        SharedPreferences prefs = RunningUtils.getSharedPreferences();
        String buff = prefs.getString(PREF_CURRENT_PLAN, "");

        if (!buff.isEmpty()) {
            if (buff.equals(FREE_RUN_ID) || LocalIAManager._isPremium()) {
                for (RunPlan plan : plansArray) {
                    if (plan.getWorkoutPlanID().equals(buff)) {
                        return plan;
                    }
                }
            }
        }

        return plansArray.get(0);
    }

    /**
     * Null for a null ID, an empty list or no match, unlike getCurrentRunPlan, which falls back to
     * the first plan.
     */
    public RunPlan getRunPlanByPlanID(String id) {
        if (id == null) {
            return null;
        }

        if (RunningUtils.isValidArrayListAndHasValue(plansArray)) {

            for (RunPlan plan : plansArray) {
                if (id.equalsIgnoreCase(plan.getWorkoutPlanID())) {
                    return plan;
                }
            }
        }

        return null;
    }

    /**
     * Only stores the ID; getCurrentRunPlan applies the premium check again on every read.
     */
    public void setCurrentRunPlan(String planId) {
        RunningUtils.writeToPreference(PREF_CURRENT_PLAN, planId);
    }

    /**
     * Non-premium users always get false, even when true was stored earlier.
     */
    public boolean isCoachOn() {
        boolean isCoachOn = false;
        if (LocalIAManager._isPremium()) {
            SharedPreferences prefs = RunningUtils.getSharedPreferences();
            isCoachOn = prefs.getBoolean(PREF_IS_COACH_ON, false);
        }

        return isCoachOn;
    }

    public void setCoachIsOn(boolean isCoachOn) {
        RunningUtils.writeToPreference(PREF_IS_COACH_ON, isCoachOn);
    }

    /**
     * Defaults to 0 when the current plan has no stored selection; the value is the workout ID
     * passed to setCurrentRunPlanSelectedWorkout.
     */
    public int getCurrentRunPlanSelectedWorkout() {
        String plandID = getCurrentRunPlan().getWorkoutPlanID();
        SharedPreferences prefs = RunningUtils.getSharedPreferences();
        return prefs.getInt(PREF_CURRENT_WORKOUT_INDEX + "_" + plandID, 0);
    }

    public void setCurrentRunPlanSelectedWorkout(int workoutId) {
        String planID = getCurrentRunPlan().getWorkoutPlanID();
        // The selection time is stored alongside the ID; currentWorkout advances past the
        // selection only when a history entry started at or after this time.
        RunningUtils.writeToPreference(PREF_CURRENT_WORKOUT_SELECTION_DATE + "_" + planID, System.currentTimeMillis());
        RunningUtils.writeToPreference(PREF_CURRENT_WORKOUT_INDEX + "_" + planID, workoutId);
    }

    /**
     * Needs history loaded; plan IDs compare case-insensitively, and a null or empty plan ID gives
     * false.
     */
    public boolean isPlanWorkoutCompleted(String planID, int workoutID) {
        if (planID != null && !planID.isEmpty()) {
            if (!mHistoryArray.isEmpty()) {
                for (HistoryData history : mHistoryArray) {
                    if (planID.equalsIgnoreCase(history.getWorkoutPlanID()) && history
                            .getWorkoutID() == workoutID) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Rest, walk-and-stretch and power days are super days: didFinishWorkout counts them as
     * finished by elapsed days rather than by history, and currentWorkout steps over them.
     */
    public boolean isSuperDayForWorkout(WorkoutInfo workout) {
        if (workout.getWorkoutType().equalsIgnoreCase(ActivityTypeRest) || workout.getWorkoutType().equalsIgnoreCase(ActivityTypeWalkAndStretch) || workout.getWorkoutType().equalsIgnoreCase(ActivityTypePowerDay)) {
            return true;
        }
        return false;
    }

    public boolean isWorkoutIsRest(WorkoutInfo workout) {
        if (workout.getWorkoutType().equalsIgnoreCase(ActivityTypeRest)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWorkoutIsStretchDay(WorkoutInfo workout) {
        if (workout.getWorkoutType().equalsIgnoreCase(ActivityTypeWalkAndStretch)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWorkoutIsPowerDay(WorkoutInfo workout) {
        if (workout.getWorkoutType().equalsIgnoreCase(ActivityTypePowerDay)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing or unreadable file gives an empty list, so mHistoryArray is non-null after this.
     */
    private void loadHistory() {
        this.mHistoryArray = StorageUtils
                .readFileFromLocalLibrary(RunningApplication.getContext(), HISTORY_FILE_NAME, HistoryData.class);

        if (this.mHistoryArray == null) {
            this.mHistoryArray = new ArrayList<>();
        }
    }

    public ArrayList<RunPlan> getPlansArray() {
        return plansArray;
    }

    /**
     * Changes only the in-memory list; saveHistory must be called afterwards to persist it.
     */
    public boolean addHistory(final HistoryData history) {
        if (this.mHistoryArray != null) {
            return this.mHistoryArray.add(history);
        }
        return false;
    }

    public boolean removeHistory(final HistoryData workout) {
        if (this.mHistoryArray != null) {
            return this.mHistoryArray.remove(workout);
        }
        return false;
    }

    /**
     * Tries the equals-based index first, then falls back to a search by history ID, which reports
     * failure with a negative code other than -1.
     */
    public int getIndexOfHistoryObject(HistoryData Item) {
        return mHistoryArray.indexOf(Item) == -1 ? getIndexOfHistoryObjectWithID(Item.getHistoryID()) : mHistoryArray.indexOf(Item);
    }

    /**
     * The negative code from the ID search is logged to show which case made the lookup fail.
     */
    public HistoryData getHistoryDataWithID(final String id) {
        final int i = getIndexOfHistoryObjectWithID(id);
        if (i > -1) {
            return this.mHistoryArray.get(i);
        } else {
            Crashlytics.log("index was " + i);
            com.nortedex.running.helpers.Log.i("Can't find history object. error code " + i);
        }
        return null;
    }

    /**
     * Codes: -1 empty id, -2 history not loaded, -3 empty history, -4 or -5 when the scan reaches
     * a null entry or an entry with an empty ID before a match (the scan stops there), -6 no
     * match. Example: entries [A, null, B], looking up B gives -4.
     */
    private int getIndexOfHistoryObjectWithID(final String id) {
        if (TextUtils.isEmpty(id)) {
            return -1;
        }

        if (mHistoryArray == null) {
            return -2;
        }

        if (mHistoryArray.size() == 0) {
            return -3;
        }

        for (int i = 0; i < mHistoryArray.size(); i++) {
            if (mHistoryArray.get(i) == null) {
                return -4;
            }

            if (TextUtils.isEmpty(mHistoryArray.get(i).getHistoryID())) {
                return -5;
            }

            if (mHistoryArray.get(i).getHistoryID().equalsIgnoreCase(id)) {
                return i;
            }
        }

        // we should never reach this
        return -6;
    }

    /**
     * Picks the workout to show as current for the current plan. It starts from the stored
     * selection, or the plan's first workout when the selection isn't found. If that workout has a
     * history entry started at or after the moment it was selected, it steps forward one workout
     * per calendar day since that run, stopping at the first regular workout that is not the
     * selection. Returns null when the current plan has no levels or workouts.
     */
    public WorkoutInfo currentWorkout() {
        // the workout we've selected and dates didn't take into consideration
        WorkoutInfo selectedWorkout = null;
        WorkoutInfo workoutToReturn = null;

        final RunPlan currentRunPlan = getCurrentRunPlan();

        selectedWorkout = getWorkoutInfoByRunPlan(getCurrentRunPlanSelectedWorkout(), currentRunPlan.getWorkoutPlanID());

        if (RunningUtils.isValidArrayListAndHasValue(currentRunPlan.getLevelsArray())) {

            ArrayList<LevelData> levelsArray = currentRunPlan.getLevelsArray();

            if (RunningUtils.isValidArrayListAndHasValue(levelsArray.get(0).getWorkoutsArray())) {

                // newest first
                Collections.sort(mHistoryArray, new java.util.Comparator<HistoryData>() {
                    public int compare(HistoryData observation1, HistoryData observation2) {
                        return new Date(observation2.getStartDate()).compareTo(new Date(observation1.getStartDate()));
                    }
                });

                // When the newest run belongs to this plan and is the stored selection, the
                // selection is looked up again from that run's IDs, giving the same workout.
                if (RunningUtils.isValidArrayListAndHasValue(mHistoryArray)) {
                    HistoryData historylistNewestFirst = mHistoryArray.get(0);
                    if (!TextUtils.isEmpty(historylistNewestFirst.getWorkoutPlanID()) && historylistNewestFirst.getWorkoutPlanID().equalsIgnoreCase(
                            currentRunPlan.getWorkoutPlanID())) {
                        if (historylistNewestFirst.getWorkoutID() == getCurrentRunPlanSelectedWorkout()) {
                            selectedWorkout = getWorkoutInfoByRunPlan(historylistNewestFirst.getWorkoutID(),
                                    historylistNewestFirst.getWorkoutPlanID());
                        }
                    }
                }

                // the workout we've selected
                WorkoutInfo workoutInfo;

                ArrayList<WorkoutInfo> workouts = levelsArray.get(0).getWorkoutsArray();
                if (selectedWorkout != null) {
                    workoutInfo = selectedWorkout;
                } else {
                    // With no usable selection, the plan's first workout is the starting point.
                    workoutInfo = workouts.get(0);
                }

                // -1 for the free run plan or a workout outside the first level; then no stepping
                // forward happens.
                int workoutIndex = indexOfWorkout(workoutInfo, currentRunPlan);
                if (workoutIndex > -1) {

                    // latest workout
                    HistoryData latestHistory = latestHistoryForWorkout(workoutInfo);

                    // if latestHistory > workoutSelectDate then go further
                    if (latestHistory != null && RunningUtils.getSharedPreferences()
                            .getLong(PREF_CURRENT_WORKOUT_SELECTION_DATE + "_" + currentRunPlan.getWorkoutPlanID(), 0) <= latestHistory.getStartDate()) {
                        // keep iterating till you find a none SD workout
                        Date selectedRunPlanDate = new Date(System.currentTimeMillis());
                        Date last_date = new Date(latestHistory.getStartDate());
                        int daysBetween = daysBetween(last_date, selectedRunPlanDate);

                        // Tries at most daysBetween + 1 workouts starting at the selection itself,
                        // so a run finished today keeps the selection. Example: selection at index
                        // 3 run yesterday (daysBetween 1): index 3 is the selection and is passed
                        // over, index 4 is taken if regular; if index 4 is a rest day the loop
                        // ends there and returns it. Without a selection, the comparison against
                        // null lets the first regular workout from index 0 stop the loop.
                        int i = 0;
                        for (; workoutIndex < workouts.size() && i <= daysBetween; workoutIndex++, i++) {

                            workoutInfo = workouts.get(workoutIndex);
                            if (!isSuperDayForWorkout(workoutInfo) && workoutInfo != selectedWorkout) {
                                break;
                            }
                        }
                    }
                }

                // After the loop workoutInfo is the last workout examined, which can be a super
                // day or, when the list runs out, the plan's final workout.
                if (workoutInfo != null) {
                    workoutToReturn = workoutInfo;
                } else {
                    workoutToReturn = selectedWorkout;
                }

            }
        }

        return workoutToReturn;
    }

    /**
     * Both dates are moved to local midnight before subtracting, so the result counts calendar
     * days, not 24-hour spans; rounding absorbs 23- or 25-hour days around clock changes. Example:
     * 23:50 Monday to 00:10 Tuesday gives 1. Argument order doesn't matter, and a null date gives
     * 0.
     */
    private int daysBetween(Date start, Date end) {
        if (start == null || end == null) {
            return 0;
        }

        Calendar firstCal = Calendar.getInstance();
        firstCal.setTime(start);

        Calendar secondCal = Calendar.getInstance();
        secondCal.setTime(end);

        for (Calendar cal : new Calendar[]{firstCal, secondCal}) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }

        int diff = (int) Math.abs(Math.round((firstCal.getTimeInMillis() - secondCal.getTimeInMillis()) / (double) TimeUnit.DAYS.toMillis(1)));

        return diff;
    }

    /**
     * Matches by workout ID within the plan's first level and returns that position. The "1" check
     * is FREE_RUN_ID, so the free run plan always yields -1.
     */
    public int indexOfWorkout(WorkoutInfo workoutInfo, RunPlan currentRunPlan) {
        if (workoutInfo == null || "1".equals(currentRunPlan.getWorkoutPlanID())) {
            return -1;
        }

        ArrayList<WorkoutInfo> workouts = currentRunPlan.getLevelsArray().get(0).getWorkoutsArray();
        for (WorkoutInfo workout : workouts) {
            if (workout.getWorkoutID() == workoutInfo.getWorkoutID()) {
                return workouts.indexOf(workout);
            }
        }

        return -1;
    }

    /**
     * Compares the workout's position with the last index of the plan's first level. If the
     * workout isn't found, index stays 0, so the result is then true only for a single-workout
     * plan. Unknown plans or empty workout lists give false.
     */
    public boolean isLastWorkoutInPLan(WorkoutInfo workout, String planId) {
        final RunPlan runPlanByPlanID = getRunPlanByPlanID(planId);

        if (runPlanByPlanID == null || !RunningUtils.isValidArrayListAndHasValue(runPlanByPlanID.getLevelsArray()) || !RunningUtils
                .isValidArrayListAndHasValue(runPlanByPlanID.getLevelsArray().get(0).getWorkoutsArray())) {
            return false;
        }

        int index = 0;
        for (int i = 0; i < runPlanByPlanID.getLevelsArray().get(0).getWorkoutsArray().size(); i++) {

            if (runPlanByPlanID.getLevelsArray().get(0).getWorkoutsArray().get(i).getWorkoutID() == workout
                    .getWorkoutID()) {
                index = i;
                break;
            }

        }

        int lastWorkoutIndex = runPlanByPlanID.getLevelsArray().get(0).getWorkoutsArray().size() - 1;

        return index == lastWorkoutIndex;
    }

    /**
     * checks to see if we completed the workout based on history, or for a super day workout
     * whether enough days passed since the last regular workout before it
     *
     * @param workoutInfo a valid workout
     *
     * @return True if we found a history item with this workout and plan, or the super day was passed. False otherwise.
     */
    public boolean didFinishWorkout(WorkoutInfo workoutInfo) {
        // first check if it's RD/PD workout
        if (isSuperDayForWorkout(workoutInfo)) {
            // An owner ID that matches no plan falls back to the first plan.
            final RunPlan runPlan = workoutPlanForID(workoutInfo.getOwnerAppId());

            ArrayList<WorkoutInfo> workoutsArray = runPlan.getLevelsArray().get(0).getWorkoutsArray();

            // make sure the index and array is good
            int workoutIndex = indexOfWorkout(workoutInfo, runPlan);

            if (workoutIndex > -1 && RunningUtils.isValidArrayListAndHasValue(workoutsArray)) {

                WorkoutInfo prevWorkout = null;
                // we need to first find the regular workout before this superday
                for (int i = workoutIndex; i >= 0; i--) {
                    WorkoutInfo candidate = workoutsArray.get(i);

                    if (!isSuperDayForWorkout(candidate)) {
                        prevWorkout = candidate;
                        break;
                    }
                }

                // in case we don't have any valid workout (week 1 super day) or something else
                if (prevWorkout == null) {
                    return false;
                }

                HistoryData latestHistory = latestHistoryForWorkout(prevWorkout);

                if (latestHistory != null) {
                    Date selectedRunPlanDate = new Date(System.currentTimeMillis());
                    Date last_date = new Date(latestHistory.getStartDate());
                    int daysBetween = daysBetween(last_date, selectedRunPlanDate);
                    // Steps forward by workout ID once per elapsed day after the first, relying on
                    // consecutive IDs. Example: regular workout 10 last run 2 days ago, super day
                    // 11: daysBetween 2, i=1 moves to 11 and returns true; a run yesterday gives
                    // daysBetween 1, no step, false.
                    for (int i = 1; i < daysBetween; i++) {
                        prevWorkout = getNextWorkoutInfo(prevWorkout, runPlan);

                        if (prevWorkout.getWorkoutID() == workoutInfo.getWorkoutID()) {
                            return true;
                        }
                    }

                }
            }

            // we checked everything and didn't find anything that would prove we fnished this SD workout
            return false;
        } else {
            // regular day workout
            // simply check if there was any history for this workout
            for (HistoryData h : mHistoryArray) {
                // Regular workouts count as finished by any history entry with the same plan ID,
                // compared case-sensitively here, and the same workout ID.
                if (workoutInfo.getOwnerAppId() != null && workoutInfo.getOwnerAppId().equals(h.getWorkoutPlanID()) && workoutInfo.getWorkoutID() == h.getWorkoutID()) {
                    return true;
                }
            }

            // we checked everything and didn't find anything that would prove we fnished this regular * workout
            return false;
        }
    }

    /**
     * "Next" means workout ID plus one in the plan's first level, not the next list position; null
     * when no such ID exists.
     */
    private WorkoutInfo getNextWorkoutInfo(WorkoutInfo workout, RunPlan runPlan) {
        return getWorkoutInfoByRunPlan(workout.getWorkoutID() + 1, runPlan.getWorkoutPlanID());
    }

    /**
     * Returns the first match in the list's current order, which is the newest only after the list
     * was sorted newest first; entries with null plan IDs are passed over.
     */
    private HistoryData latestHistoryForWorkout(WorkoutInfo workoutInfo) {
        for (HistoryData h : mHistoryArray) {
            // this history is not for this plan or even invalid
            if (h.getWorkoutPlanID() == null || !h.getWorkoutPlanID().equalsIgnoreCase(
                    workoutInfo.getOwnerAppId())) {
                continue;
            }

            // we found our workout
            if (h.getWorkoutID() == workoutInfo.getWorkoutID()) {
                return h;
            }
        }

        return null;
    }

    private RunPlan workoutPlanForID(String ownerID) {
        for (RunPlan r : plansArray) {
            if (r.getWorkoutPlanID().equals(ownerID)) {
                return r;
            }
        }

        return plansArray.get(0);
    }

    /**
     * Writes the whole in-memory list, so all earlier adds and removes are persisted together.
     */
    public void saveHistory() {
        StorageUtils.writeFileAsJsonToLocalLibrary(RunningApplication.getContext(), this.mHistoryArray, HISTORY_FILE_NAME);
    }

    /**
     * Needs history loaded; counts entries, not distinct workouts.
     */
    public int getNumberOfWorkouts() {
        return mHistoryArray.size();
    }

    public long getTotalDistance() {
        long distance = 0;
        if (mHistoryArray != null) {
            for (int i = 0; i < mHistoryArray.size(); i++) {
                distance += mHistoryArray.get(i).getDistanceMeters();
            }
        }

        return distance;
    }

    /**
     * Mean of the entries' paces, summed and divided as long so the fraction is truncated; 0 for
     * unloaded or empty history. Example: paces 5, 6 and 6 give 17 / 3 = 5.
     */
    long getTotalAvgPace() {
        long avgPace = 0;

        if (mHistoryArray != null && mHistoryArray.size() > 0) {
            for (HistoryData hd : mHistoryArray) {
                avgPace += hd.getPaceMinKM();
            }

            avgPace /= mHistoryArray.size();
        }

        return avgPace;
    }

    /**
     * Summed as double and truncated once at the end, so fractions from single entries still add
     * up. Example: 0.6 and 0.6 give 1.2, returned as 1.
     */
    public long getTotalCalories() {
        double cals = 0;
        if (mHistoryArray != null) {
            for (int i = 0; i < mHistoryArray.size(); i++) {
                cals += mHistoryArray.get(i).getCaloriesBurned();
            }
        }

        return (long) cals;
    }

    /**
     * Null entries are passed over here, unlike in the other totals.
     */
    public long getTotalDuration() {
        long duration = 0;
        if (mHistoryArray != null) {
            for (int i = 0; i < mHistoryArray.size(); i++) {
                if (mHistoryArray.get(i) != null) {
                    duration += mHistoryArray.get(i).getWorkoutDuration();
                }
            }
        }

        return duration;
    }

    /**
     * Returns the live list, so a caller's changes affect this store directly.
     */
    public ArrayList<HistoryData> getHistoryArray() {
        return mHistoryArray;
    }

    /**
     * Groups history by month, newest month first. Sorting before grouping keeps each month's list
     * newest first. Keys are millisecond strings from getDateGroupForHistoryData; entries without
     * a start date share the empty key.
     */
    public TreeMap<String, ArrayList<HistoryData>> getSortedByMonthHistoryMap() {
        ArrayMap<String, ArrayList<HistoryData>> map = new ArrayMap<>();
        if (mHistoryArray != null) {
            // newest first
            Collections.sort(mHistoryArray, new java.util.Comparator<HistoryData>() {
                public int compare(HistoryData observation1, HistoryData observation2) {
                    return new Date(observation2.getStartDate()).compareTo(new Date(observation1.getStartDate()));
                }
            });


            for (HistoryData hd : mHistoryArray) {
                String groupKey = getDateGroupForHistoryData(hd); // returns the date of the 1
                //day of the month of the workout
                if (!map.containsKey(groupKey)) {
                    ArrayList<HistoryData> list = new ArrayList<>();
                    list.add(hd);
                    map.put(groupKey, list);
                } else {
                    map.get(groupKey).add(hd);
                }
            }
        }

        TreeMap<String, ArrayList<HistoryData>> sortedMap;
        Comparator<String> comparator = new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                long lhsInt = 0;
                long rhsInt = 0;

                try {
                    lhsInt = Long.valueOf(lhs);
                    rhsInt = Long.valueOf(rhs);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                // Descending order: the larger millisecond value, the more recent month, comes
                // first.
                if (lhsInt > rhsInt) {
                    return -1;
                } else {
                    if (lhsInt < rhsInt) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        };

        sortedMap = new TreeMap<>(comparator);
        sortedMap.putAll(map);

        return sortedMap;
    }

    @NonNull
    private String getDateGroupForHistoryData(HistoryData historyData) {
        String groupKey = "";

        if (historyData != null && historyData.getStartDate() != 0) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(historyData.getStartDate());
            cal.set(Calendar.DATE, 1);
            cal.set(Calendar.HOUR_OF_DAY, 1);
            cal.set(Calendar.MINUTE, 1);
            cal.set(Calendar.SECOND, 1);
            cal.set(Calendar.MILLISECOND, 1);
            groupKey = String.valueOf(cal.getTimeInMillis());
        }

        return groupKey;

    }

    /**
     * Shows a key from getSortedByMonthHistoryMap as month and year in the default locale; a key
     * that isn't a number, such as the empty one, shows the current month.
     */
    public String getFormattedDateForKey(String key) {
        Date dateToDisplay = new Date();

        try {
            dateToDisplay.setTime(Long.valueOf(key));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        return dateFormat.format(dateToDisplay);
    }

    //region Json Parsing
    private ArrayList<PlanListParseHelper> getPlansArrayFromJsonResourceID(int resID) {
        InputStream inputStream = RunningApplication.getContext().getResources().openRawResource(resID);
        ArrayList<PlanListParseHelper> plansList = null;
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            JsonReader jsonReader = new JsonReader(reader);

            plansList = new ArrayList<>();
            jsonReader.beginArray();

            while (jsonReader.hasNext()) {
                PlanListParseHelper helper = gson.fromJson(jsonReader, PlanListParseHelper.class);
                plansList.add(helper);
            }

            jsonReader.endArray();

            jsonReader.close();
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return plansList;
    }

    /**
     * Gson's untyped parsing turns JSON objects into maps, arrays into lists and numbers into
     * doubles. Null only on the encoding error; parse errors propagate, and the stream is closed
     * on every path.
     */
    private Map<String, Object> getMapFromJsonResourceID(int resID) {
        InputStream inputStream = RunningApplication.getContext().getResources().openRawResource(resID);
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            JsonReader jsonReader = new JsonReader(reader);
            Map<String, Object> retMap = new Gson().fromJson(jsonReader, Map.class);

            return retMap;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void fillRunPlanFromDataSourceWithRunPlan(RunPlan runPlan) {
        if (TextUtils.isEmpty(runPlan.getWorkoutPlanFileName())) {
            return;
        }

        // replaceAll treats the affix as a regular expression and removes each match; the
        // remaining name is then resolved to a raw resource ID.
        String fixedFileName = runPlan.getWorkoutPlanFileName().replaceAll(FILE_AFFIX_TO_REMOVE, "");
        Map map = getMapFromJsonResourceID(RunningUtils.resourceIdForFileName(fixedFileName));
        if (map != null) {
            runPlan.setLevelsArray(parseLevelsArray(map, runPlan));
        }
    }

    /**
     * Entries that aren't non-empty maps are dropped; a missing or empty level array is logged and
     * gives null, leaving the plan without levels.
     */
    private ArrayList<LevelData> parseLevelsArray(Map map, WorkoutPlan wp) {
        ArrayList levelsMapArray = (ArrayList) map.get(kJsonKeyWorkoutLevels);

        if (RunningUtils.isValidArrayListAndHasValue(levelsMapArray)) {
            ArrayList<LevelData> levels = new ArrayList<>();
            for (Object levelMapData : levelsMapArray) {
                LevelData parsedLevel = parseLevelFromMap((Map) levelMapData, wp);
                if (parsedLevel != null) {
                    levels.add(parsedLevel);
                }
            }

            return levels;
        } else {
            logMissingValueOfKey(kJsonKeyWorkoutLevels);
        }

        return null;
    }

    private LevelData parseLevelFromMap(Map map, WorkoutPlan wp) {
        if (RunningUtils.isValidMapAndHasValue(map)) {
            LevelData level = new LevelData();
            level.setLevelID(ParsingUtils.parseNumberWithKey(kJsonKeyLevelID, map, true));
            level.setWorkoutsArray(parseWorkoutsArrayFromLevelMap(map, level, wp));

            return level;
        } else {
            return null;
        }
    }

    /**
     * The plan's workout level limit, when set, caps how many entries are read, counting entries
     * that fail to parse. Example: limit 3 over five entries reads only the first three.
     */
    private ArrayList<WorkoutInfo> parseWorkoutsArrayFromLevelMap(Map map, LevelData level, WorkoutPlan wp) {
        ArrayList workoutMapArray = (ArrayList) map.get(kJsonKeyWorkouts);

        if (RunningUtils.isValidArrayListAndHasValue(workoutMapArray)) {
            ArrayList<WorkoutInfo> workouts = new ArrayList<>();
            int i = 0;
            for (Object workoutMapData : workoutMapArray) {
                if (wp.getWorkoutLevelLimit() != null && i == wp.getWorkoutLevelLimit()) {
                    break;
                }
                final WorkoutInfo workoutInfoFromMap = parseWorkoutInfoFromMap((Map) workoutMapData, level, wp);
                if (workoutInfoFromMap != null) {
                    workouts.add(workoutInfoFromMap);
                }

                i++;
            }

            return workouts;
        } else {
            logMissingValueOfKey(kJsonKeyWorkouts);
        }

        return null;
    }

    /**
     * The owner ID ties each workout back to its plan; latestHistoryForWorkout and
     * didFinishWorkout match history through it. Day number is parsed with false as the third
     * argument, unlike the other keys.
     */
    private WorkoutInfo parseWorkoutInfoFromMap(Map map, LevelData level, WorkoutPlan wp) {
        if (RunningUtils.isValidMapAndHasValue(map)) {
            WorkoutInfo workoutInfo = new WorkoutInfo();
            workoutInfo.setWorkoutID(ParsingUtils.parseNumberWithKey(kJsonKeyWorkoutID, map, true));
            workoutInfo
                    .setTimeBreakdownsArray(ParsingUtils.parseArrayWithKey(kJsonKeyTimeBreakdowns, map, true));
            workoutInfo.setDayNumber(ParsingUtils.parseNumberWithKey(kJsonKeyDayNumber, map, false));
            workoutInfo.setWeekNumber(ParsingUtils.parseNumberWithKey(kJsonKeyWeekNumber, map, true));
            workoutInfo
                    .setWorkoutType(ParsingUtils.parseStringWithKey(kJsonKeyWorkoutType, map, true));
            workoutInfo.setOwnerAppId(wp.getWorkoutPlanID());
            workoutInfo.setActivitiesArray(parseActivitiesArrayFromWorkoutData(map));

            return workoutInfo;
        } else {
            return null;
        }
    }

    /**
     * Same shape as the other array parsers: invalid entries are dropped, and a missing array is
     * logged and returned as null.
     */
    private ArrayList<ActivityData> parseActivitiesArrayFromWorkoutData(Map workoutData) {
        ArrayList activitiesMapArray = (ArrayList) workoutData.get(kJsonKeyActivitiesArray);

        if (RunningUtils.isValidArrayListAndHasValue(activitiesMapArray)) {
            ArrayList<ActivityData> activities = new ArrayList<>();
            for (Object activityMapData : activitiesMapArray) {
                ActivityData parsedActivity = parseActivityFromMap((Map) activityMapData);
                if (parsedActivity != null) {
                    activities.add(parsedActivity);
                }
            }

            return activities;
        } else {
            logMissingValueOfKey(kJsonKeyActivitiesArray);
        }

        return null;
    }

    private ActivityData parseActivityFromMap(Map map) {
        if (RunningUtils.isValidMapAndHasValue(map)) {
            ActivityData activity = new ActivityData();
            activity.activityID = (ParsingUtils.parseNumberWithKey(kJsonKeyActivityID, map, true));
            activity.activityType = (ParsingUtils.parseStringWithKey(kJsonKeyActivityType, map, true));
            activity.value = (ParsingUtils.parseNumberWithKey(kJsonKeyActivityValue, map, true));

            return activity;
        } else {
            return null;
        }
    }

    /**
     * Logged both to logcat and to the crash reporter's log.
     */
    private void logMissingValueOfKey(String valueKey) {
        Log.e(TAG, "Error: Missing " + valueKey);
        Crashlytics.log("DATA MANAGER: Missing " + valueKey);
    }
    //endregion

    public interface DataManagerLoadingFinishListener {
        void onLoadFinish();
    }

    /**
     * Loads the history and the plans on a thread of its own, then tells the listener on the main
     * thread.
     */
    private class DataManagerLoader {
        private final DataManagerLoadingFinishListener listener;

        DataManagerLoader(DataManagerLoadingFinishListener listener) {
            this.listener = listener;
        }

        /**
         * Loads on a new named thread, history first, then posts the callback to the main looper
         * so the listener runs on the UI thread; a null listener is skipped. Until the post, other
         * threads can see history without plans.
         */
        void execute() {
            final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
            new Thread(new Runnable() {
                @Override
                public void run() {
                    loadHistory();
                    loadPlansList();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadFinish();
                            }
                        }
                    });
                }
            }, "DataManagerLoader").start();
        }
    }
}
