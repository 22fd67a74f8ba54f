/*
 * Runs a timed interval workout as a bound Android service: setupWorkout turns the workout's
 * activity list into a running total of end times, and startTimebasedWorkout fixes a start
 * timestamp and arms a single Handler callback that calls skipForward when the current activity's
 * time runs out. Pause, resume and countdown skipping move that start timestamp or re-arm the
 * callback with the time left. The delegate hears of each new activity, and the time queries all
 * derive from the start timestamp plus the running totals. A partial wake lock keeps the timer
 * firing while the screen is off.
 */
package com.nortedex.running.managers;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.UserAction;
import com.nortedex.running.model.WorkoutInfo;

import java.util.ArrayList;
import java.util.Date;

public class TimebasedManager extends WorkoutManagerService {

    private Runnable activityRunnable;
    private Handler mHandler;

    /**
     * Epoch milliseconds that all elapsed and remaining times are measured from; 0 means the
     * workout has not started, and the time queries then return 0.
     */
    private long startTimeBasedDate;

    public static final String TAG = "RunningManager";
    private TimebasedManagerDelegate timebasedManagerDelegate;
    private boolean workoutCompleted;

    private boolean isPaused;
    /**
     * Seconds left in the current activity when paused, used as the timer delay on resume.
     */
    private Double pausedActivityTimeRemaining;
    private PowerManager.WakeLock wakeLock;

    /**
     * Entry i is the time in seconds from the start at which activity i ends; with durations 60,
     * 120, 30 it holds 60, 180, 210.
     */
    private ArrayList<Double> activitySequenceCumulativeDuration;
    private WorkoutInfo currentWorkout;
    private ActivityData currentActivity;
    private double totalActiveTime;

    private LocalBinder mBinder = new LocalBinder();
    private boolean isBound;

    @Override
    public IBinder onBind(Intent intent) {
        isBound = true;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        isBound = false;
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        isBound = true;
    }

    /**
     * Hands same-process clients a direct reference to this service.
     */
    public class LocalBinder extends Binder {
        public TimebasedManager get() {
            return TimebasedManager.this;
        }
    }

    /**
     * The lock is created once, and the isHeld check stops repeated calls from stacking extra
     * acquisitions on it.
     */
    private void acquireWakeLock() {
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TimebasedManagerWakeLock");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The Handler and runnable must exist before setupWorkout, since resetManger cancels
        // callbacks on them.
        activityRunnable = new ActivityRunnable();
        mHandler = new Handler();
        activitySequenceCumulativeDuration = new ArrayList<>();
    }

    public void setTimebasedManagerDelegate(TimebasedManagerDelegate delegate) {
        this.timebasedManagerDelegate = delegate;
    }

    @Override
    public void setupWorkout(WorkoutInfo workout) {
        if (workout == null) {
            return;
        }

        isPlanWorkout = true;
        // Resetting first replaces the running-total list; generating into the old list would
        // append a second copy of the totals.
        resetManger();
        startTimeBasedDate = 0;
        workoutCompleted = false;
        currentWorkout = workout;

        generateActivitySequenceCumulativeDurationArray();
        if (workout.getActivitiesArray().size() > 0) {
            currentActivity = workout.getActivitiesArray().get(0);
        }

        totalActiveTime = calculateTotalWorkoutActiveTime();
    }

    public void resetManger() {
        currentActivity = null;
        pausedActivityTimeRemaining = 0.0;
        totalActiveTime = 0.0;

        activitySequenceCumulativeDuration = new ArrayList<>();

        stopActivityTimer();
        cancelAllNotification();
    }

    public void startTimebasedWorkout() {
        if (currentWorkout == null) {
            return;
        }

        // The start is taken from the countdown only the first time, so calling this again keeps
        // the original timeline.
        if (startTimeBasedDate == 0) {
            startTimeBasedDate = countDownStartDate;
        }

        // Needs setupWorkout to have found at least one activity, since currentActivity is
        // dereferenced here; the full-length timer is then replaced by
        // adjustWorkoutTimersAndMatchingActivity when elapsed time already falls inside an
        // activity.
        setActivityTimer(currentActivity.value.floatValue());
        adjustWorkoutTimersAndMatchingActivity();

        if (timebasedManagerDelegate != null) {
            timebasedManagerDelegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
        }

        acquireWakeLock();

        SoundManager.getInstance().playStartWarmUpSound();
    }

    @Override
    protected void onSkipCountdown() {
        if (currentWorkout != null) {
            int index = currentActivityIndex();
            if (index != -1) {
                // Moves the start back so elapsed time equals the end of the current activity:
                // with the current index 0 and a total of 60, start becomes now minus 60000 ms,
                // and skipForward then advances.
                long duration = activitySequenceCumulativeDuration.get(index).longValue();
                startTimeBasedDate = System.currentTimeMillis() - (duration * 1000);
            }
            skipForward();
        }
    }

    @Override
    public void pauseWorkout() {
        if (currentWorkout != null) {
            // Milliseconds until the current activity's end converted to fractional seconds; for
            // example an end 42500 ms away gives 42.5.
            pausedActivityTimeRemaining = (double) timeIntervalSinceNow(activityEndTime()) / 1000;
            isPaused = true;

            stopActivityTimer();
            cancelAllNotification();
        }

        super.pauseWorkout();
    }

    @Override
    public void resumeWorkout() {
        if (currentWorkout != null) {
            acquireWakeLock();
            // Re-arms the timer with only what was left, not the activity's full length.
            setActivityTimer(pausedActivityTimeRemaining);
            isPaused = false;
            pausedActivityTimeRemaining = 0.0;
        }

        super.resumeWorkout();
    }

    public void skipForward() {
        if (currentWorkout == null) {
            return;
        }

        int currentActivityIndex = currentActivityIndex();
        if (currentActivityIndex != -1) {
            ActivityData previousActivity = currentActivity;
            // At the end of the list nextActivity returns the last activity rather than null, so
            // the dereference below still works.
            currentActivity = nextActivity();

            // Logs a user action for the activity being entered, stamped with the current time.
            userActions.add(getUserActionForActivityType(currentActivity.activityType));
            currentActivityIndex++;

            // The workout completes once the advanced index passes the last entry, so no timer is
            // armed beyond it.
            if (currentActivityIndex >= currentWorkout.getActivitiesArray().size()) {
                completeWorkout();
            } else {
                setActivityTimer(currentActivity.value.floatValue());
                SoundManager.getInstance().playSoundForActivity(currentActivity, previousActivity);

                addWorkoutNotifications();

                if (timebasedManagerDelegate != null) {
                    timebasedManagerDelegate.didCompleteCurrentActivity(currentActivity, currentWorkout);
                }
                Log.i(TAG, "didCompleteCurrentActivity");
            }
        }
    }

    public boolean isWorkoutFinished() {
        return workoutCompleted;
    }

    /**
     * Resetting cancels the pending timer, so no further skipForward runs after completion.
     */
    private void completeWorkout() {
        workoutCompleted = true;
        resetManger();
        releaseWakeLock();
        super.finishWorkout();
    }

    @Override
    protected void onSetPointMode(F22LocationPoint point) {
        // Activity types are matched case-insensitively; with no current activity the base class
        // chooses the mode, and unknown types fall back to the countdown mode or 0.
        if (currentActivity == null) {
            super.onSetPointMode(point);
        } else if (currentActivity.activityType.equalsIgnoreCase("Run")) {
            point.setPointMode(5);
        } else if (currentActivity.activityType.equalsIgnoreCase("Walk")) {
            point.setPointMode(7);
        } else if (currentActivity.activityType.equalsIgnoreCase("FastRun")) {
            point.setPointMode(6);
        } else if (currentActivity.activityType.equalsIgnoreCase("Cooldown")) {
            point.setPointMode(8);
        } else if (currentActivity.activityType.equalsIgnoreCase("Warmup")) {
            point.setPointMode(4);
        } else if (isCountdownActive()) {
            point.setPointMode(3);
        } else {
            point.setPointMode(0);
        }
    }

    public double currentActivityTimeLeft() {
        if (currentWorkout == null) {
            return 0;
        }

        if (startTimeBasedDate == 0) {
            return 0;
        }

        // The result is in milliseconds, unlike the other time queries, which return seconds.
        double timeLeft = 0;
        int index = currentActivityIndex();
        if (index != -1 && index < activitySequenceCumulativeDuration.size()) {
            long pauseTimeOffset = 0;
            if (isPaused && pauseDate != 0) {
                // While paused, the time spent paused plus 150 ms is added back so the value does
                // not shrink during the pause.
                pauseTimeOffset = System.currentTimeMillis() - pauseDate + 150;
            }

            double duration = activitySequenceCumulativeDuration.get(index).doubleValue();

            Date date = new Date();
            date.setTime((long) (date.getTime() - duration * 1000));
            // Equals start plus the activity's end time minus now: started at 0 with an end total
            // of 180 and now at 100000 ms gives 80000.
            timeLeft = (double) (startTimeBasedDate - date.getTime() + pauseTimeOffset);
        }
        return timeLeft;
    }

    public double nextActivityTimeLeft() {
        if (currentWorkout == null) {
            return 0;
        }

        ActivityData nextActivity = nextActivity();

        if (nextActivity != null) {
            // Reports the next activity's full length in seconds, or -1 only when there is no
            // current activity.
            return nextActivity.value.floatValue();
        } else {
            return -1;
        }
    }

    public double timeRemaining() {
        if (currentWorkout == null) {
            return 0;
        }

        if (startTimeBasedDate == 0) {
            return 0;
        }

        if (activitySequenceCumulativeDuration.size() == 0) {
            return 0;
        }

        long pauseTimeOffset = 0;
        if (isPaused && pauseDate > 0) {
            pauseTimeOffset = System.currentTimeMillis() - pauseDate;
        }

        // Total length plus the negative elapsed milliseconds, divided as whole numbers: a
        // 210-second workout started 100 seconds ago gives 110.
        return activitySequenceCumulativeDuration.get(activitySequenceCumulativeDuration.size() - 1).doubleValue() + ((timeIntervalSinceNow(startTimeBasedDate) + pauseTimeOffset) / 1000);
    }

    public double currentActivityDuration() {
        double duration = 0;

        if (currentActivity != null) {
            duration = currentActivity.value.floatValue();
        }
        return duration;
    }

    public double timeSinceStart() {
        if (currentWorkout == null) {
            return super.getCurrentDuration();
        }
        double timeSinceStart = 0;
        if (startTimeBasedDate != 0) {
            Date startDate = new Date(startTimeBasedDate);
            // While paused the start is shifted later by the time paused so far, which freezes the
            // elapsed value.
            if (isPaused) {
                startDate.setTime(startTimeBasedDate + (System.currentTimeMillis() - pauseDate));
            }
            // Negated to turn the past offset into positive seconds; the integer division drops
            // fractions, so 95.5 seconds gives 95.
            timeSinceStart = -timeIntervalSinceNow(startDate.getTime()) / 1000;
        }

        return timeSinceStart;
    }

    public double totalWorkoutActiveTime() {
        return this.totalActiveTime;
    }

    public ActivityData nextActivity() {
        if (currentActivity != null) {
            // indexOf returns the first equal entry, so the next activity is found relative to
            // that occurrence.
            int index = currentWorkout.getActivitiesArray().indexOf(currentActivity) + 1; // index of the activity after the current one
            if (index < currentWorkout.getActivitiesArray().size()) {
                return currentWorkout.getActivitiesArray().get(index);
            } else {
                // Past the end this returns the last activity again instead of null.
                return lastActivity();
            }
        } else {
            return null;
        }
    }

    public ActivityData currentActivity() {
        return currentActivity;
    }

    public ActivityData firstActivity() {
        if (currentWorkout != null && currentWorkout.getActivitiesArray() != null) {
            if (currentWorkout.getActivitiesArray().size() > 0) {
                return currentWorkout.getActivitiesArray().get(0);
            }
        }

        return null;
    }

    public ActivityData lastActivity() {
        if (currentWorkout != null && currentWorkout.getActivitiesArray() != null) {
            if (currentWorkout.getActivitiesArray().size() > 0) {
                return currentWorkout.getActivitiesArray().get(currentWorkout.getActivitiesArray().size() - 1);
            }
        }

        return null;
    }

    public WorkoutInfo currentWorkout() {
        return currentWorkout;
    }

    /**
     * Appends to the existing list, so it relies on resetManger having emptied it first.
     */
    public void generateActivitySequenceCumulativeDurationArray() {
        Double cumulativeDuration = 0.0;

        if (currentWorkout.getActivitiesArray() != null) {
            for (ActivityData activity : currentWorkout.getActivitiesArray()) {
                cumulativeDuration += activity.value.doubleValue();
                activitySequenceCumulativeDuration.add(cumulativeDuration);
            }
        }
    }

    private double calculateTotalWorkoutActiveTime() {
        return calculateTotalWorkoutTimes(currentWorkout, true);
    }

    public static double calculateTotalWorkoutDuration(WorkoutInfo workout) {
        return calculateTotalWorkoutTimes(workout, false);
    }

    /**
     * With onlyActiveActivities set, only activities SharedDataManager.isActiveActivity accepts
     * are counted; a null activity list gives 0.
     */
    private static double calculateTotalWorkoutTimes(WorkoutInfo workout, boolean onlyActiveActivities) {
        double workoutDuration = 0;
        ArrayList<ActivityData> activitiesArray = workout.getActivitiesArray();
        if (activitiesArray != null) {
            for (ActivityData activity : workout.getActivitiesArray()) {
                if (onlyActiveActivities) {
                    if (SharedDataManager.isActiveActivity(activity)) {
                        workoutDuration += activity.value.doubleValue();
                    }
                } else {
                    workoutDuration += activity.value.doubleValue();
                }
            }
        }

        return workoutDuration;
    }

    private void stopActivityTimer() {
        mHandler.removeCallbacks(activityRunnable);
    }

    /**
     * Only one callback is ever pending, since the previous one is removed first; a zero or
     * negative delay makes it run on the Handler's next pass.
     */
    private void setActivityTimer(double time) {
        stopActivityTimer();
        mHandler.postDelayed(activityRunnable, (long) (time * 1000));
    }

    @Override
    protected void onAdjustStartDateForPauseDate() {
        if (currentWorkout != null) {
            // pauseDate lies in the past, so this interval is negative and subtracting it moves
            // the start later by the length of the pause.
            double activityRemainingTime = timeIntervalSinceNow(pauseDate);
            startTimeBasedDate = (long) (startTimeBasedDate - activityRemainingTime);
        }
    }

    /**
     * Entry i is treated as the start of activity i + 1: with totals 60, 180, 210 and 100 seconds
     * elapsed it jumps to activity 1 with 40 seconds used, and 30 elapsed lands in the first
     * activity.
     */
    private void adjustWorkoutTimersAndMatchingActivity() // selects the activity matching the elapsed time and rearms its timer
    {
        double timeSinceStart = timeSinceStart();
        if (activitySequenceCumulativeDuration != null) {
            for (int i = 0; i < activitySequenceCumulativeDuration.size(); i++) {
                Double startTime = activitySequenceCumulativeDuration.get(i);
                Double endTime = null;
                if ((i + 1) < activitySequenceCumulativeDuration.size()) {
                    endTime = activitySequenceCumulativeDuration.get(i + 1);
                }

                // check if workout has passed last activity
                if (endTime == null) {
                    Log.i(TAG, "WORKOUT IS FINISHED");
                    return;
                }

                // before first activity
                if (i == 0 && timeSinceStart < startTime) {
                    jumpToActivity(firstActivity(), timeSinceStart);
                    return;
                }

                // if passed start time and less then end time
                if (timeSinceStart >= startTime && timeSinceStart <= endTime) {
                    jumpToActivity(currentWorkout.getActivitiesArray().get(i + 1), timeSinceStart - startTime);
                    return;
                }
            }
        }
    }

    private void jumpToActivity(ActivityData activity, double timeInterval) // jumps between an activity to another
    {
        if (activity != null) {
            Log.i(TAG, "Jumping to activity" + activity.activityID + "timeInternval:" + timeInterval);
            currentActivity = activity;
            stopActivityTimer();
            // A warmup gets no timer here, so it advances only through a later skip or another
            // timer.
            if (!currentActivity.activityType.equalsIgnoreCase("Warmup")) {
                setActivityTimer(currentActivity.value.floatValue() - timeInterval);
            }
        } else {
            Log.i(TAG, "CAN'T JUMP TO ACTIVITY");
        }
    }

    private long activityEndTime() {
        int index = currentActivityIndex();
        if (index != -1) {
            double duration = activitySequenceCumulativeDuration.get(index).doubleValue();
            Date date = new Date();
            // Start plus the activity's end total in milliseconds gives the epoch time at which it
            // ends.
            date.setTime((long) (startTimeBasedDate + duration * 1000));
            Log.i(TAG, "activityEndTime:" + date);
            return date.getTime();
        }
        return 0;
    }

    private UserAction getUserActionForActivityType(String activityType) {
        if (activityType.equalsIgnoreCase("Rest")) {
            return new UserAction(UserAction.USER_ACTION_REST, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("Stretching")) {
            return new UserAction(UserAction.USER_ACTION_STRETCH, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("Run")) {
            return new UserAction(UserAction.USER_ACTION_START_RUN, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("FastRun")) {
            return new UserAction(UserAction.USER_ACTION_START_FAST_RUN, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("Walk")) {
            return new UserAction(UserAction.USER_ACTION_START_WALK, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("Cooldown")) {
            return new UserAction(UserAction.USER_ACTION_COOLDOWN, System.currentTimeMillis());
        } else if (activityType.equalsIgnoreCase("Warmup")) {
            return new UserAction(UserAction.USER_ACTION_WARMUP, System.currentTimeMillis());
        } else {
            return new UserAction(UserAction.USER_ACTION_NONE, System.currentTimeMillis());
        }
    }

    /**
     * Returns the given epoch time minus now in milliseconds, negative for past times, and -1 when
     * given 0.
     */
    public long timeIntervalSinceNow(long changeInTime) {
        long timeInterval = -1;
        if (changeInTime != 0) {
            Date nowDate = new Date();
            timeInterval = (int) (changeInTime - nowDate.getTime());
        }

        return timeInterval;
    }

    public int currentActivityIndex() {
        int result = -1;
        if (currentActivity != null && currentWorkout.getActivitiesArray() != null) {
            result = currentWorkout.getActivitiesArray().indexOf(currentActivity);
        }
        return result;
    }

    public ActivityData previousActivity() {
        if (currentActivity != null && currentWorkout.getActivitiesArray() != null) {
            int index = currentWorkout.getActivitiesArray().indexOf(currentActivity) - 1;
            // Index 0 is not returned from this branch; the first activity is returned through
            // firstActivity instead.
            if (index > 0 && index < currentWorkout.getActivitiesArray().size()) {
                return currentWorkout.getActivitiesArray().get(index);
            } else {
                return firstActivity();
            }
        } else {
            return null;
        }
    }

    private class ActivityRunnable implements Runnable {
        /**
         * Fires when the current activity's time runs out and advances to the next one.
         */
        @Override
        public void run() {
            skipForward();
        }
    }

    @Override
    public void onDestroy() {
        stopActivityTimer();
        cancelAllNotification();
        // Clears anything else posted to this Handler, beyond the activity callback.
        mHandler.removeCallbacksAndMessages(null);
        releaseWakeLock();
        super.onDestroy();
    }

    private void cancelAllNotification() {
    }

    private void addWorkoutNotifications() {
    }

    public void skipCurrentActivityForDebugOnly() {
        // Takes the same path as skipping the countdown, which moves the start timestamp and
        // advances one activity.
        onSkipCountdown();
    }
}
