/*
 * Shows a running workout's plan as a panel of labels and a segmented progress bar, or a
 * placeholder layout when there is no plan. initView binds the views and, once the layout has a
 * width, draws the starting state; the caller then pushes updates through
 * updateVisualContentForCountDown before the workout starts and updateVisualContentForTick during
 * it. Each update picks the current activity's title and colour, moves or fills the progress bar,
 * and formats the since-start, next-activity and time-left labels. Activity values are treated as
 * seconds, while per-tick remaining values arrive in milliseconds.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.CSColor;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.SharedDataManager;
import com.nortedex.running.managers.TimebasedManager;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.WorkoutProgressView.ProgressViewActivityMode;
import com.nortedex.sharedutils.Utils;

public class WorkoutPlanView extends LinearLayout {

    private TextView timeLeft;
    private TextView nextActivity;
    private TextView nextActivityDuration;
    private TextView sinceStart;
    private TextView currentActivity;
    private WorkoutProgressView workoutProgressView;

    /**
     * Sum of every activity value, in seconds, computed in initView; only the pre-start countdown
     * reads it.
     */
    private double workoutDuration;

    private WorkoutInfo workoutInfo;

    public WorkoutPlanView(Context context) {
        super(context);
    }

    public WorkoutPlanView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkoutPlanView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called before any public update method, because the labels and progress view are
     * bound only here and only when a plan is given.
     */
    public void initView(WorkoutInfo workoutInfo, ActivityData activityData) {
        this.workoutInfo = workoutInfo;
        // Removes the previously inflated layout, so calling this again swaps between the plan and
        // no-plan layouts instead of stacking them.
        removeAllViewsInLayout();
        View view;

        if (workoutInfo != null) {
            // init for plan view
            view = LayoutInflater.from(getContext()).inflate(R.layout.workout_plan_view, this, false);
            timeLeft = Utils.findView(view, R.id.tv_workout_activity_plan_total_time_left);
            nextActivity = Utils.findView(view, R.id.tv_workout_activity_plan_next);
            nextActivityDuration = Utils.findView(view, R.id.tv_workout_activity_plan_next_time_interval);
            sinceStart = Utils.findView(view, R.id.tv_workout_activity_plan_since_start);
            currentActivity = Utils.findView(view, R.id.tv_workout_activity_plan_current_time_left);

            workoutProgressView = Utils.findView(view, R.id.workout_activity_plan_progress_bar);
            workoutProgressView.setupView(workoutInfo,
                    WorkoutProgressView.ProgressViewPresentationMode.ProgressViewPresentationModeRegular);

            // calculate workout duration
            double duration = 0.0;
            // With activities of 300, 60 and 600 seconds this gives 960, so the countdown's
            // time-left label starts near 16:00.
            for (ActivityData activity : workoutInfo.getActivitiesArray()) {
                duration += activity.value.doubleValue();
            }
            workoutDuration = duration;

            // Runs before addView, so the first paint decides whether the setup happens at once or
            // is deferred to the pre-draw callback.
            initialSetupForPlanWorkout(activityData);
        } else {
            // init for no plan view
            setGravity(Gravity.CENTER_HORIZONTAL);
            view = LayoutInflater.from(getContext()).inflate(R.layout.workout_no_plan_view, this, false);
        }
        addView(view);
    }

    /**
     * Defers the first update until the view has been measured, because a zero width means layout
     * has not happened yet.
     */
    private void initialSetupForPlanWorkout(final ActivityData currentActivityData) {
        if (getWidth() > 0) {
            initialSetupForPlanWorkoutOnPreDraw(currentActivityData);
        } else {
            // The listener fires at most once per call: it unregisters itself before running the
            // setup.
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    getViewTreeObserver().removeOnPreDrawListener(this);
                    initialSetupForPlanWorkoutOnPreDraw(currentActivityData);
                    // Returning false cancels the current draw pass, so the frame is redrawn with
                    // the labels already filled in.
                    return false;
                }
            });
        }
    }

    /**
     * Requires at least one activity in the plan, since the first one is read with get(0).
     */
    private void initialSetupForPlanWorkoutOnPreDraw(ActivityData currentActivityData) {
        ActivityData firstActivity = workoutInfo.getActivitiesArray().get(0);
        // Use the currentActivity if provided, use first activity if not
        ActivityData activityData = currentActivityData == null ? firstActivity : currentActivityData;

        // Compared by activityID, not by reference, so an equal copy of the first activity still
        // counts as the start and selects warm-up mode.
        boolean isAtFirstActivity = firstActivity.activityID.intValue() == activityData.activityID.intValue();

        updateProgressViewModeForActivity(isAtFirstActivity, false);
        double currentTimeInMillis = activityData.value.doubleValue() * 1000.0;
        double totalWorkoutDuration = TimebasedManager.calculateTotalWorkoutDuration(workoutInfo);
        // If the activity is not in the plan, the index is -1, so this becomes 0 and the first
        // activity's value is shown as the next duration.
        int nextActivityIndex = getIndexOfActivity(activityData) + 1;
        double nextActivityValue = nextActivityIndex < workoutInfo.getActivitiesArray().size()
                ? workoutInfo.getActivitiesArray().get(nextActivityIndex).value.doubleValue() : 0.0;
        // Starts with zero time since start, and passes the total duration both as the time left
        // used for progress and as the value for the time-left label.
        updateVisualContentForTick(activityData,
                firstActivity,
                currentTimeInMillis,
                0.0,
                totalWorkoutDuration,
                nextActivityValue,
                totalWorkoutDuration);
    }

    /**
     * Warm-up takes priority over cool-down when both flags are set, and neither flag gives the
     * active mode.
     */
    public void updateProgressViewModeForActivity(boolean isWarmUp, boolean isCoolDown) {
        ProgressViewActivityMode mode = progressViewActivityModeForActivity(isWarmUp, isCoolDown);
        workoutProgressView.setActivityMode(mode);
        int bgColor = progressViewBackgroundColorForMode(mode);
        workoutProgressView.setBackgroundColor(bgColor);
    }

    private ProgressViewActivityMode progressViewActivityModeForActivity(boolean isWarmUp, boolean isCoolDown) {
        if (isWarmUp) {
            return ProgressViewActivityMode.ProgressViewActivityModeWarmUp;
        }

        if (isCoolDown) {
            return ProgressViewActivityMode.ProgressViewActivityModeCoolDown;
        }

        return ProgressViewActivityMode.ProgressViewActivityModeActive;
    }

    /**
     * Returns 0, a fully transparent colour, for every mode, so the progress view's own background
     * shows through.
     */
    private int progressViewBackgroundColorForMode(ProgressViewActivityMode mode) {
        switch (mode) {
            case ProgressViewActivityModeActive:
                return 0;
        }
        return 0;
    }

    /**
     * Drives the display before the first activity begins: the first activity is shown as current
     * and the second as next, so the plan needs at least two activities.
     */
    public void updateVisualContentForCountDown(float countDownPercent, long millis) {
        if (workoutInfo == null) {
            return;
        }
        ActivityData currentActivity = workoutInfo.getActivitiesArray().get(0);
        ActivityData nextActivity = workoutInfo.getActivitiesArray().get(1);
        // With millis 10000 and countDownPercent 0.3 this is 3000 ms elapsed, so 3.0 seconds since
        // start and a title of ceil(7000 / 1000) = 7, shown as 0:07.
        float activityTimeInMilSeconds = millis * countDownPercent;
        double sinceStart = activityTimeInMilSeconds / 1000f;
        // Rounded up so a partly used second still counts as remaining; with a 960-second plan and
        // 3.0 seconds elapsed this is 957, shown as 15:57.
        double totalTimeLeft = Math.ceil(this.workoutDuration - sinceStart);

        updateTitleLabelWithActivity(currentActivity, millis - activityTimeInMilSeconds);

        updateProgressViewsWithPercentProgress(countDownPercent);
        updateTimeLabels(currentActivity, sinceStart,
                nextActivity.value.doubleValue(), totalTimeLeft);

    }

    /**
     * Does nothing without a plan or a current activity; currentActivityValueAfterTick is the
     * remaining time in milliseconds, and the last argument feeds the time-left label.
     */
    public void updateVisualContentForTick(ActivityData currentActivity, ActivityData previousActivity, double currentActivityValueAfterTick, double timeSinceStart, double totalWorkoutTimeLeft, double nextActivityTimeLeft, double totalWorkoutDuration) {
        if (workoutInfo == null) {
            return;
        }

        if (currentActivity != null) {
            updateTitleLabelWithActivity(currentActivity, currentActivityValueAfterTick);

            updateProgressViewProgressWithTimeLeft(currentActivityValueAfterTick, currentActivity, previousActivity, timeSinceStart, totalWorkoutTimeLeft);

            updateTimeLabels(currentActivity, timeSinceStart, nextActivityTimeLeft, totalWorkoutDuration);
        }
    }

    /**
     * The remaining milliseconds are rounded up to whole seconds, so 1500 ms shows as 0:02.
     */
    private void updateTitleLabelWithActivity(ActivityData activity, double currentActivityValueAfterTick) {
        String nameComponent = formattedTimeLeftForTime(Math.ceil(currentActivityValueAfterTick / 1000.0));

        String textForTitle = getTextForActivityNameWithActivity(activity);

        int color = getTextColorForActivity(activity);
        currentActivity.setTextColor(color);
        // The activity-name text goes in as the first argument and the time as the second, so
        // time-based activities read like "WALK 1:30" and others like "1:30 WALK".
        String title = textForAttributedActivityTitleWithNameComponent(textForTitle, nameComponent, activity);
        currentActivity.setText(title);
    }

    private void updateProgressViewProgressWithTimeLeft(double currentActivityValueAfterTick, ActivityData activity, ActivityData previousActivity, double timeSinceStart, double totalWorkoutTimeLeft) {
        if (activity == null) {
            return;
        }

        // Rest and non-time-based activities jump the bar to their segment; time-based ones then
        // also fill it by percentage, and a time-based Rest does both.
        if (isProgressViewShouldUpdateIndexForActivity(activity)) {
            int index = getIndexOfActivity(activity);
            updateProgressViewToIndex(index);
        }
        if (SharedDataManager.isTimeBasedActivity(activity)) {
            float activityProgress = getPercentProgressBarProgressForActivity(activity, previousActivity, (float) currentActivityValueAfterTick, timeSinceStart, totalWorkoutTimeLeft);
            updateProgressViewsWithPercentProgress(activityProgress);
        }
    }

    /**
     * The type comparison is case-insensitive, so "rest" and "REST" also match.
     */
    private boolean isProgressViewShouldUpdateIndexForActivity(ActivityData currentActivity) {
        return !SharedDataManager.isTimeBasedActivity(currentActivity) ||
                currentActivity.activityType.equalsIgnoreCase("Rest");
    }

    /**
     * Public, but it writes to views bound only by initView with a plan, so it must not be called
     * before that or in the no-plan layout.
     */
    public void updateTimeLabels(ActivityData currentActivity, double timeSinceStart, double nextActivityTimeLeft, double totalWorkoutTimeLeft) {
        updateSinceStartValueLabel(timeSinceStart);
        updateNextActivityLabels(currentActivity, nextActivityTimeLeft);
        updateTimeLeftLabels(totalWorkoutTimeLeft);
    }

    private void updateSinceStartValueLabel(double timeSinceStart) {

        if (!TextUtils.isEmpty(getTextForTimeSinceStartNumericComponent(timeSinceStart))) {
            sinceStart.setText(getTextForTimeSinceStartNumericComponent(timeSinceStart));
        }
    }

    private String getTextForTimeSinceStartNumericComponent(double timeSinceStart) {
        return formattedTimeLeftForTime(timeSinceStart);
    }

    private void updateNextActivityLabels(ActivityData currentActivity, double nextActivityTimeLeft) {
        String nextComponent;
        String nextInterval;

        // An activity missing from the plan gives -1 here, so the next index is 0 and the first
        // activity is shown as next.
        int indexOfCurrentActivity = getIndexOfActivity(currentActivity);
        int indexOfNextActivity = indexOfCurrentActivity + 1;

        // When the current activity is the last one, an "almost done" text replaces the next
        // activity and the interval label is cleared.
        if (indexOfNextActivity == workoutInfo.getActivitiesArray().size()) {
            nextComponent = getContext().getString(R.string.plan_view_almost_done);
            nextInterval = "";
        } else {
            ActivityData nextActivityData = workoutInfo.getActivitiesArray().get(indexOfNextActivity);
            nextComponent = getNextActivityLabelsTextComponentForActivity(nextActivityData);
            nextInterval = formattedTimeLeftForTime(nextActivityTimeLeft);
        }
        nextActivity.setText(nextComponent);
        nextActivityDuration.setText(nextInterval);
    }

    private int getIndexOfActivity(ActivityData currentActivity) {
        int currentActivityIndex = -1;
        for (int i = 0; i < workoutInfo.getActivitiesArray().size(); i++) {
            if (currentActivity.activityID.intValue() == workoutInfo.getActivitiesArray().get(i).activityID.intValue()) {
                currentActivityIndex = i;
                break;
            }
        }

        return currentActivityIndex;
    }


    /**
     * FastRun uses the shorter "faster" text here rather than the full title; the result is two
     * lines, the uppercased "next" word above the name.
     */
    private String getNextActivityLabelsTextComponentForActivity(ActivityData activity) {
        String activityNameComponent = activity.activityType.equalsIgnoreCase("FastRun") ?
                getResources().getString(R.string.plan_view_faster).toUpperCase() :
                getTextForActivityNameWithActivity(activity);

        String nextText = getResources().getString(R.string.plan_view_next).toUpperCase();
        return nextText + "\n" + activityNameComponent;
    }

    private String getTextForActivityNameWithActivity(ActivityData activity) {
        String activityType = activity.activityType;
        if (activityType.equalsIgnoreCase("FastRun")) {
            return getResources().getString(R.string.plan_view_faster_run).toUpperCase();
        }
        if (activityType.equalsIgnoreCase("Stretching")) {
            return getResources().getString(R.string.plan_view_stretch).toUpperCase();
        }

        String activityName = getStringForActivityType(activityType);
        return activityName.toUpperCase();
    }


    private void updateTimeLeftLabels(double totalWorkoutTimeLeft) {
        String timeLeftTotalValue = getTextForTotalTimeLeftNumericComponent(totalWorkoutTimeLeft);
        timeLeft.setText(timeLeftTotalValue);
    }

    /**
     * Looks the label up by a resource name built from the activity type, so a new type needs a
     * matching string resource and no code change.
     */
    private String getStringForActivityType(String activityType) {
        String resourceName = "plan_view_" + activityType;
        // Spaces and plus signs become underscores before lower-casing, so "Walk+Run" becomes
        // plan_view_walk_run.
        resourceName = resourceName.replaceAll("[+ ]", "_").toLowerCase();
        int resId = getResources().getIdentifier(resourceName, "string", getContext().getPackageName());

        // getIdentifier returns 0 when no such resource exists; the empty name then leaves the
        // title with only its time, with no separating space.
        if (resId != 0) {
            return getResources().getString(resId);
        }

        return "";
    }

    /**
     * Truncates to whole seconds and puts all minutes before the colon without an hours part, so
     * 3725.9 becomes "62:05" and 7 becomes "0:07".
     */
    private static String formattedTimeLeftForTime(double duration) {
        double timeInSeconds = duration;
        final int seconds = (int) timeInSeconds;
        final int minutes = (int) Math.floor(seconds / 60);
        // Taking % 3600 before % 60 gives the same result as seconds % 60, the seconds within the
        // current minute.
        final int secondsDiv = (int) Math.floor(seconds % 3600 % 60);
        String timeLeftStr = minutes + ":";
        if (secondsDiv >= 10) {
            timeLeftStr = timeLeftStr + secondsDiv;
        } else {
            timeLeftStr = timeLeftStr + "0" + secondsDiv;
        }

        return timeLeftStr;
    }

    /**
     * Cooldown, Warmup and Stretching titles are white; any other type, compared without case,
     * gets its active colour.
     */
    private int getTextColorForActivity(ActivityData activity) {
        final String activityType = activity.activityType;
        if (activityType.equalsIgnoreCase("Cooldown")) {
            return 0xffffffff;
        }
        if (activityType.equalsIgnoreCase("Warmup")) {
            return 0xffffffff;
        }
        if (activityType.equalsIgnoreCase("Stretching")) {
            return 0xffffffff;
        }

        return getActiveTitleColorForActivity(activity);
    }


    /**
     * Joins the two parts with one space only when both are non-empty, so a missing name or time
     * leaves no stray space.
     */
    private String textForAttributedTitleWithFirstComponent(String name, String nameComponent) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(name)) {
            sb.append(name);
        }

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(nameComponent)) {
            sb.append(" ");
        }

        if (!TextUtils.isEmpty(nameComponent)) {
            sb.append(nameComponent);
        }

        return sb.toString();
    }

    /**
     * Time-based activities put the first argument first; any other activity reverses the order.
     */
    private String textForAttributedActivityTitleWithNameComponent(String nameComponent, String name, ActivityData activity) {
        if (SharedDataManager.isTimeBasedActivity(activity)) {
            return textForAttributedTitleWithFirstComponent(nameComponent, name);
        } else {
            return textForAttributedTitleWithFirstComponent(name, nameComponent);
        }
    }

    private String getTextForTotalTimeLeftNumericComponent(double timeLeftTotalWorkout) {
        return formattedTimeLeftForTime(timeLeftTotalWorkout);
    }

    private void updateProgressViewToIndex(int index) {
        workoutProgressView.updateVBarsWithIndex(index);
    }

    private float getPercentProgressBarProgressForActivity(ActivityData activity, ActivityData previousActivity, float valueOfActivity, double valueSinceStart, double totalWorkoutTimeLeft) {
        if (SharedDataManager.isActiveActivity(activity)) {
            return getPercentProgressBarProgressForActiveActivityWithTimeLeft(previousActivity, (float) valueSinceStart, totalWorkoutTimeLeft);
        } else {
            return getPercentProgressBarProgressForPassiveActivityWithTimeLeft(valueOfActivity, activity.value.floatValue());
        }
    }

    /**
     * Remaining milliseconds against the activity length in seconds: 15000 ms left of a 60-second
     * activity gives 1 - 15000 / 60000 = 0.75.
     */
    private float getPercentProgressBarProgressForPassiveActivityWithTimeLeft(float valueOfActivity, float secondsForMilisecond) {
        return 1.0f - valueOfActivity / (secondsForMilisecond * 1000);
    }

    private float getPercentProgressBarProgressForActiveActivityWithTimeLeft(ActivityData previousActivity, double valueSinceStart, double totalWorkoutTimeLeft) {
        // After a non-active previous activity its length is subtracted from the time since start:
        // with 400 seconds elapsed after a 300-second warm-up and 1200 seconds total, progress is
        // 100 / 1200, about 0.083.
        return (float) (!SharedDataManager.isActiveActivity(previousActivity) ? valueSinceStart - previousActivity.value.floatValue() : valueSinceStart) / (float) totalWorkoutTimeLeft;
    }

    private void updateProgressViewsWithPercentProgress(float activityProgress) {
        workoutProgressView.updateWithPercent(activityProgress);
    }


    /**
     * A null activity gives opaque black; Run, FastRun and Walk use colour resources, Cooldown and
     * Warmup fixed values, and any other type purple.
     */
    private int getActiveTitleColorForActivity(ActivityData activity) {
        if (activity == null) {
            return 0xff000000;
        }

        final String type = activity.activityType;

        if (type.equalsIgnoreCase("Cooldown")) {
            return CSColor.argb(255, 0, 46, 114);

        } else if (type.equalsIgnoreCase("Warmup")) {
            return CSColor.argb(255, 187, 52, 63);

        } else if (type.equalsIgnoreCase("Run")) {
            return RunningUtils.getColor(R.color.activity_color_run);

        } else if (type.equalsIgnoreCase("FastRun")) {
            return RunningUtils.getColor(R.color.activity_color_run_faster);

        } else if (type.equalsIgnoreCase("Walk")) {
            return RunningUtils.getColor(R.color.activity_color_walk);
        } else {
            return CSColor.PURPLE;
        }
    }

    /**
     * Guarded because the progress view is bound only by a plan setup; after a switch to the
     * no-plan layout the field still refers to the earlier bar, which is cleared here.
     */
    public void clearBitmaps() {
        if (workoutProgressView != null) {
            workoutProgressView.clearBitmaps();
        }
    }

}
