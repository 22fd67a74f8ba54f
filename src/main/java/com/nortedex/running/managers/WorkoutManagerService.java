/*
 * Runs a workout inside an Android service. A countdown leads into the workout. Location points
 * from the bound GPS manager service then arrive in didUpdateLocationPoints, which derives
 * distance, speed, pace and calories and passes route sections to the UI delegate. Pausing and
 * resuming split the route into alternating active and paused sections, and startDate is moved
 * forward by each paused stretch so that duration leaves pauses out. Heart-rate values arrive by
 * broadcast, and voice cues fire either on a timer or at distance steps. finishWorkout builds a
 * HistoryData record, stores it if it meets minimum values, and tears everything down through
 * stopWorkout.
 */
package com.nortedex.running.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.nortedex.running.R;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.WorkoutActivity;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningApplication;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.WorkoutManagerDelegate;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HeartRateSample;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.UserAction;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Subclasses must supply onAdjustStartDateForPauseDate and onSkipCountdown, and may override
 * onSetPointMode and getCurrentWorkoutHistoryData. Location callbacks reach this object only after
 * notifyGPSManager registers it as the GPS service delegate.
 */
public abstract class WorkoutManagerService extends Service implements GPSManagerService.GPSManagerCallbacksListener {
    /**
     * Last bpm parsed from the heart-rate broadcast. It is 0 before any reading and -1 after a
     * GATT disconnect.
     */
    private int currentHeartRate;
    /**
     * currentlyRunning treats the runner as stopped once the newest point is this old.
     * getCurrentPace then returns -1 and getCurrentSpeed returns 0.
     */
    private static final long MAX_TIME_WITHOUT_LOCATION = 4000;//in millis
    /**
     * Epoch millis when the countdown began. Time left is totalCountdownDuration plus this value
     * minus now. Zero tells updateAnimatorWith10MoreSeconds that it must set this value.
     */
    protected long countDownStartDate;
    /**
     * Recomputed over the whole locationPointsArray each time a point arrives while resumed.
     */
    private double currentDistanceKm;
    /**
     * Km per hour. onGpsLostRunnable sets it to -1 when the signal stays lost.
     */
    private double currentSpeed;
    /**
     * Milliseconds per km over the whole workout, or 0 while no distance has been covered.
     */
    private long avgPace;
    /**
     * Milliseconds per km derived from currentSpeed. It keeps its previous value when the speed is
     * not positive.
     */
    private long currentPace;
    private double avgSpeed;
    private double currentCalories;
    /**
     * Every point received while the workout is active: resumed points with mode 2 by default and
     * paused points with mode 1. Distance and calories are computed over this whole list.
     */
    private ArrayList<F22LocationPoint> locationPointsArray;
    /**
     * Points the GPS service reports as inaccurate. They are only kept and handed to the history
     * record.
     */
    private ArrayList<F22LocationPoint> nonAccurateLocationPointsArray;

    /**
     * Route section being drawn while running. It is null from a pause until the next resume or
     * the next resumed point.
     */
    private ArrayList<F22LocationPoint> activeMapRouteCurrentSectionPoints;
    /**
     * Finished active sections, one appended on each pause.
     */
    private ArrayList<ArrayList<F22LocationPoint>> mapRoutesArraysList;

    /**
     * Paused counterpart of the active section. It is null while running until the next pause.
     */
    private ArrayList<F22LocationPoint> pausedMapRouteCurrentSectionPoints;
    /**
     * Finished paused sections, one appended on each resume.
     */
    private ArrayList<ArrayList<F22LocationPoint>> pausedMapRoutesArraysList;

    /**
     * At most one sample per second, and only while resumed.
     */
    private ArrayList<HeartRateSample> heartRateSamples;
    private AlertTimerRunnable alertTimer;
    /**
     * Copy of totalCountdownDuration taken by autoPauseCountdown, because cancelCounterAnimation
     * zeroes the total. autoResumeCountdown restores it.
     */
    private long countDownOriginalDuration;
    /**
     * Full countdown length in millis, growing with each extension. cancelCounterAnimation sets it
     * to 0, which makes time left negative and the countdown inactive.
     */
    private long totalCountdownDuration;
    private Handler countdownHandler;
    /**
     * Time-stamped start, pause, resume and end log. finishWorkout reads its last entry, so
     * startWorkout must have added one first.
     */
    protected ArrayList<UserAction> userActions;

    /**
     * Created in onCreate, so it runs on the service's main thread. It carries the alert timer and
     * the lost-GPS runnable.
     */
    private Handler mHandler;

    private WorkoutManagerDelegate mDelegate;

    /**Run plan workout info*/
    private int runPlanWorkout = -1;//the ID of the workout type in the current plan
    /**
     * Read from the start intent, and "1" when the intent has no such extra.
     */
    private String runPlanID;

    /**
     * Epoch millis of the start, pushed later by every pause so that now minus startDate is the
     * active time. A value above 0 is what isActive tests, and stopWorkout resets it to 0.
     */
    private long startDate;
    /**
     * Set when a countdown starts. getTimeSinceInitiationOrPause measures from it before the
     * workout is active.
     */
    private long initiationDate;
    private boolean isPaused;
    /**
     * Time of the last pause, refreshed on each duration read while paused, and 0 once the pause
     * has been folded into startDate after a resume.
     */
    protected long pauseDate;
    private boolean autoPaused;
    /**
     * Flag set by callers that keeps the foreground notification allowed while an auto-paused
     * countdown is pending.
     */
    private boolean autoPaused_ActiveCountdown;
    /**
     * Countdown millis remaining when autoPauseCountdown ran. autoResumeCountdown uses it to
     * back-date the countdown start.
     */
    private long autoPaused_CountdownTimeLeft;
    /**
     * Set by subclasses. When true, the start sound is not played and the end sound comes from the
     * plan path.
     */
    protected boolean isPlanWorkout;

    private PowerManager.WakeLock mWakeLock;
    /**
     * Last level from gpsSignalDidChange. 0 means no signal.
     */
    private int mCurrentGpsSignal;

    /**
     * Posted 15 s after the signal drops to 0. If the signal is still 0 when it runs, speed and
     * pace are marked unknown with -1.
     */
    private Runnable onGpsLostRunnable = new Runnable() {
        @Override
        public void run() {
            if(mCurrentGpsSignal == 0f){
                currentSpeed = -1;
                currentPace = -1;
            }
        }
    };

    /**
     * True only between a successful registerReceiver and stopHartRateMonitoring, so unregistering
     * is only tried for a registered receiver.
     */
    private boolean bluetoothReceiverRegister;

    /**
     * A disconnect sets the bpm to -1. A data broadcast parses the bpm and records a sample only
     * while resumed, and only if the last sample is at least one second old. For example, readings
     * at 0, 400 and 1000 ms keep samples at 0 and 1000. An unparsable value leaves the previous
     * bpm and is skipped.
     */
    private BroadcastReceiver mRateMonitorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.nortedex.running.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                currentHeartRate = -1;
            } else if ("com.nortedex.running.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.i("WORKOUT_SERVICE", "Heart rate is " + intent.getStringExtra("com.nortedex.running.bluetooth.le.EXTRA_DATA"));

                try {
                    currentHeartRate = Integer.parseInt(intent.getStringExtra("com.nortedex.running.bluetooth.le.EXTRA_DATA"));
                    if(isActive() && !isPaused && (heartRateSamples.size() == 0 || System.currentTimeMillis() - heartRateSamples.get(heartRateSamples.size() - 1).getTimeStamp() >= DateUtils.SECOND_IN_MILLIS))
                        heartRateSamples.add(new HeartRateSample(currentHeartRate));
                } catch (Exception ignored) {}
            }
        }
    };


    @Override
    public void onCreate() {
        super.onCreate();

        // Every list is created before any callback can arrive, because the location and
        // heart-rate paths use them without null checks.
        locationPointsArray = new ArrayList<>();
        nonAccurateLocationPointsArray = new ArrayList<>();
        mapRoutesArraysList = new ArrayList<>();
        pausedMapRoutesArraysList = new ArrayList<>();
        heartRateSamples = new ArrayList<>();
        userActions = new ArrayList<>();

        mHandler = new Handler();
    }

    @Override
    public void onDestroy() {
        // Releases the CPU lock so that it does not outlive the service.
        releaseWakeLock();

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Plan ids are taken only from a non-null intent. Otherwise the field defaults stay.
        if(intent != null){
            runPlanID = intent.getExtras().getString("service_intent_extra_plan_id", "1");
            runPlanWorkout = intent.getExtras().getInt("service_intent_extra_plan_workout_id", -1);
        }
        // Hooks up GPS updates, then the notification, then heart rate. The notification appears
        // only if a workout or countdown is already running at this point.
        notifyGPSManager();
        updateForegroundNotification(true);
        startHartRateMonitoring();
        // The system does not recreate the service if it is killed.
        return START_NOT_STICKY;
    }

    /**
     * Returns the live list, so callers see sections added later.
     */
    public ArrayList<ArrayList<F22LocationPoint>> getPausedPointsArrayList(){
        return this.pausedMapRoutesArraysList;
    }
    public ArrayList<ArrayList<F22LocationPoint>> getPointsArraysList(){
        return this.mapRoutesArraysList;
    }


    private void notifyGPSManager(){
        // Without a bound GPS manager, no location callbacks ever reach this service.
        if(GPSManagerBindHelper.getInstance().isGpsManagerBound()){
            GPSManagerBindHelper.getInstance().getGpsManagerService().setIsWorkoutActive(true);
            GPSManagerBindHelper.getInstance().getGpsManagerService().setDelegate(this);
            GPSManagerBindHelper.getInstance().getGpsManagerService().startLocationUpdates();
        }
    }

    /**
     * Three cases. While resumed, a point updates the statistics, the distance cue and the active
     * section. While paused, a point is marked mode 1, stored and drawn as a paused section.
     * Before start or after stop, the point is marked mode 0 and only shown as the user's
     * position, with nothing stored.
     */
    @Override
    public void didUpdateLocationPoints(F22LocationPoint location) {
        if(location == null)
            return;
        if(isResumed()) {

            onSetPointMode(location);

            this.locationPointsArray.add(location);

            // Order matters. Average speed and average pace read the new distance, and current
            // pace reads the new currentSpeed.
            setCurrentDistanceKm(this.locationPointsArray);//need the current locations points

            setCurrentSpeed(location);

            setCurrentPace();

            setAvgSpeed();

            setAvgPace();

            setCurrentCalories();

            // Runs after the distance update, so the cue check sees the new total.
            notifyUserWithDistanceChangesIfNeeded();

            if (activeMapRouteCurrentSectionPoints == null) {//we don't have any active points
                activeMapRouteCurrentSectionPoints = new ArrayList<>();
            }

            activeMapRouteCurrentSectionPoints.add(location);//add current location to array

            if(mDelegate != null) {
                mDelegate.onMapUpdateWithPoints(activeMapRouteCurrentSectionPoints);//update the UI delegate
            }
        }else if(isPaused && isActive()){
            // Mode 1 lets removeLastPausePointsSection find the trailing paused points when the
            // workout ends.
            location.setPointMode(1);

            this.locationPointsArray.add(location);

            if (pausedMapRouteCurrentSectionPoints == null) {//we don't have any paused points
                pausedMapRouteCurrentSectionPoints = new ArrayList<>();
            }

            pausedMapRouteCurrentSectionPoints.add(location);//add current location to array

            if(mDelegate != null) {
                mDelegate.onMapUpdateWhilePaused(pausedMapRouteCurrentSectionPoints);//update the UI delegate
            }
        }else {
            if(mDelegate != null) {
                location.setPointMode(0);
                mDelegate.onMapUpdateWithUserLocation(location);//update the UI delegate
            }
        }
    }

    @Override
    public void onNotAccurateLocation(F22LocationPoint location){
        this.nonAccurateLocationPointsArray.add(location);
    }

    @Override
    public void gpsSignalDidChange(int gpsSignal) {
        if(mDelegate != null){
            mDelegate.onGpsSignalChange(gpsSignal);
        }
        // The 15 s timer restarts only when the level actually changes. If the signal drops to 0
        // and rises again 10 s later, the pending runnable is removed and speed stays as it was.
        if(mCurrentGpsSignal != gpsSignal){
            mCurrentGpsSignal = gpsSignal;
            mHandler.removeCallbacks(onGpsLostRunnable);
            if(mCurrentGpsSignal == 0f){
                mHandler.postDelayed(onGpsLostRunnable, 15000);
            }
        }
    }

    /**
     * The default mode for resumed points. Subclasses may mark them differently.
     */
    protected void onSetPointMode(F22LocationPoint location){
        location.setPointMode(2);
    }

    private double getCurrentDistanceInKm(ArrayList<F22LocationPoint> points){
        return RouteUtils.kilometersRunWithLocationPoints(points);
    }

    private void setCurrentDistanceKm(ArrayList<F22LocationPoint> points){
        this.currentDistanceKm = getCurrentDistanceInKm(points);
    }

    private void setCurrentSpeed(F22LocationPoint lastLocation){
        if(lastLocation != null) {
            // Treats getSpeed as meters per second and converts to km per hour. For example, 3
            // becomes 3 / 1000 * 3600 = 10.8.
            currentSpeed = ((lastLocation.getSpeed() / 1000f) * 60f * 60f);
        }
    }

    private void setAvgSpeed(){
        double distance = getCurrentDistanceInKm();
        if(distance > 0) {
            double meters = distance * 1000;
            // Meters per hour divided by 1000 gives km per hour. For example, 5 km in 30 min gives
            // 5000 / 0.5 / 1000 = 10. The value is left unchanged while the distance is 0.
            avgSpeed = (meters / RunningUtils.TimeUnit.millisecondsToHours(getCurrentDuration())) / 1000;
        }
    }

    private void setCurrentPace(){
        double currentSpeed = getCurrentSpeed();
        if(currentSpeed>0) {
            // For example, 12 km per hour is 0.2 km per minute, and 60000 / 0.2 = 300000 ms, which
            // is 5:00 per km.
            double pace_in_km_per_minute = currentSpeed / 60; //because the speed is in km per hour, we divide it by 60 to get the km per minute
            currentPace = (long)(TimeUnit.MINUTES.toMillis(1)/pace_in_km_per_minute);
        }
    }

    private void setAvgPace(){
        double distanceKm = getCurrentDistanceInKm();
        long timeMillis = getCurrentDuration();
        if(distanceKm <= 0){
            avgPace = 0;
        }else {
            // For example, 1800000 ms over 5 km gives 360000 ms, which is 6:00 per km.
            avgPace = (long) (timeMillis / distanceKm);
        }
    }

    private void setCurrentCalories(){
        // The value is left unchanged while the user's weight is unknown or not positive.
        double userWeight = LocalF22User.get().getUserWeight();
        if(userWeight>0) {
            this.currentCalories = HealthUtils.caloriesBurnedRunningThroughLocations(locationPointsArray, userWeight);
        }
    }

    private void acquireWakeLock() {
        // The lock is created once and reused across pauses. The isHeld check keeps the count at
        // one, because a wake lock is reference counted by default and a second acquire would need
        // a second release.
        if(mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WorkoutManagerServiceWakeLock");
            }
        }
        if(!mWakeLock.isHeld()){
            mWakeLock.acquire();
        }
    }

    private void releaseWakeLock(){
        if(mWakeLock != null){
            if(mWakeLock.isHeld()){
                mWakeLock.release();
            }
        }
    }

    public void updateForegroundNotification(boolean forForegroundService) {
        // Does nothing unless a workout, a countdown or an auto-paused countdown is running.
        if(isActive() || isCountdownActive() || isAutoPaused_ActiveCountdown()) {
            PendingIntent resultPendingIntent = forForegroundService ? getNotificationPendingIntentForForeground() : getNotificationPendingIntentForBackground();

            NotificationCompat.Builder mBuilder;
            String CHANNEL_ID = "workout_notifications_channel_01";

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // The channel is recreated on every call. Android keeps an existing channel's
                // user-visible behaviour when the same ID is created again.
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.workout_service_notification_group_name), NotificationManager.IMPORTANCE_DEFAULT);
                mChannel.enableLights(true);
                mChannel.setShowBadge(false);
                mChannel.setVibrationPattern(null);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
            }

            mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);

            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setContentTitle(getString(R.string.workout_activity_notification_title));
            mBuilder.setContentText(getString(R.string.workout_activity_notification_body));
            mBuilder.setContentIntent(resultPendingIntent);

            // Both paths use ID 12, so a background notify replaces the foreground notification.
            // The foreground intent opens WorkoutActivity directly. The background one rebuilds a
            // MainActivity then WorkoutActivity back stack.
            if(!forForegroundService){
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(this);
                notificationManagerCompat.notify(12, mBuilder.build());
            }else {
                startForeground(12, mBuilder.build());
            }
        }
    }

    public boolean isAutoPaused() {
        return autoPaused;
    }

    public void setAutoPaused(boolean autoPaused) {
        this.autoPaused = autoPaused;
    }

    public boolean isAutoPaused_ActiveCountdown() {
        return autoPaused_ActiveCountdown;
    }

    public void setAutoPaused_ActiveCountdown(boolean autoPaused_ActiveCountdown) {
        this.autoPaused_ActiveCountdown = autoPaused_ActiveCountdown;
    }

    public boolean isResumed() {
        return !isPaused && isActive();
    }

    public void setDelegate(WorkoutManagerDelegate delegate){
        this.mDelegate = delegate;
    }

    /**
     * Empty by default. Subclasses may override it.
     */
    public void setupWorkout(WorkoutInfo workoutInfo) {}

    /**
     * Does nothing if a workout is already active, so the countdown's end message and
     * skipCountdown cannot start it twice.
     */
    private void startWorkout(){
        if(!isActive()) {
            startDate = System.currentTimeMillis();
            userActions.add(new UserAction(UserAction.USER_ACTION_START_WORKOUT, System.currentTimeMillis()));
            startAlertTimer();
            if (!isPlanWorkout) {
                SoundManager.getInstance().playStartWorkoutSound();
            }
            updateForegroundNotification(true);
            acquireWakeLock();
            if (mDelegate != null) {
                mDelegate.onWorkoutStarted();
            }
        }
    }

    public void cancelWorkout(){
        SoundManager.getInstance().playWorkoutCancelingSound();
        stopWorkout();
    }

    /**
     * Zeroing the dates makes isActive false. Then GPS, heart rate, the countdown, cues, the wake
     * lock and the foreground state are stopped, and the service stops itself. Collected lists are
     * left untouched.
     */
    private void stopWorkout(){
        startDate = 0;
        initiationDate = 0;

        if(GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            GPSManagerBindHelper.getInstance().getGpsManagerService().setIsWorkoutActive(false);
            GPSManagerBindHelper.getInstance().getGpsManagerService().setDelegate(null);
            GPSManagerBindHelper.getInstance().getGpsManagerService().stopLocationUpdates();
        }
        stopHartRateMonitoring();

        cancelCounterAnimation();
        stopAlertTimer();
        releaseWakeLock();

        stopForeground(true);
        stopSelf();
    }

    public void pauseWorkout(){
        this.isPaused = true;

        userActions.add(new UserAction(UserAction.USER_ACTION_PAUSE_WORKOUT, System.currentTimeMillis()));

        // Each resume sets the paused section to null, so every pause seeds a new one. The last
        // active point is copied in so that the drawn paused line joins the running line.
        if(pausedMapRouteCurrentSectionPoints == null){//if we don't have paused points
            pausedMapRouteCurrentSectionPoints = new ArrayList<>();//create array
            if(RunningUtils.isValidArrayListAndHasValue(activeMapRouteCurrentSectionPoints)) {//if there's points in tracking array
                pausedMapRouteCurrentSectionPoints.add(activeMapRouteCurrentSectionPoints.get(activeMapRouteCurrentSectionPoints.size() - 1));//add last point of tracking array
            }
        }

        // The active section is moved into the finished list and cleared, so the next resume
        // starts a new one.
        mapRoutesArraysList.add(activeMapRouteCurrentSectionPoints);//add current active route points to the master array list

        activeMapRouteCurrentSectionPoints = null;

        stopAlertTimer();

        releaseWakeLock();

        // adjustStartDateAfterPausePeriod later uses this time to push startDate forward.
        pauseDate = System.currentTimeMillis();

        if(mDelegate != null) {
            mDelegate.onWorkoutPaused();
        }

        SoundManager.getInstance().playPauseWorkoutSound();
    }

    public void resumeWorkout(){
        // Must be cleared before adjustStartDateAfterPausePeriod runs, so that pauseDate ends up 0
        // instead of being refreshed.
        this.isPaused = false;

        userActions.add(new UserAction(UserAction.USER_ACTION_RESUME_WORKOUT, System.currentTimeMillis()));

        // Seeds the new active section with the last paused point so the two drawn lines meet.
        if(activeMapRouteCurrentSectionPoints == null){//if we don't have a new route array
            activeMapRouteCurrentSectionPoints = new ArrayList<>();//create one
            if(RunningUtils.isValidArrayListAndHasValue(pausedMapRouteCurrentSectionPoints)) {//if there's points in the paused array
                activeMapRouteCurrentSectionPoints.add(pausedMapRouteCurrentSectionPoints.get(pausedMapRouteCurrentSectionPoints.size() -1 ));//add last point of the paused array
            }
        }

        pausedMapRoutesArraysList.add(pausedMapRouteCurrentSectionPoints);//add the pause array to the master array list

        pausedMapRouteCurrentSectionPoints = null;

        // Folds the paused time into startDate. For example, a pause from 10:00:00 to 10:02:00
        // moves startDate 120000 ms later.
        adjustStartDateAfterPausePeriod();

        startAlertTimer();

        acquireWakeLock();

        if(mDelegate != null) {
            mDelegate.onWorkoutResumed();
        }

        SoundManager.getInstance().playResumingWorkoutSound();
    }

    /**
     * If the last entry is a pause, that entry is replaced by an end entry with the pause's time,
     * so the record ends where the user stopped. Otherwise the end is stamped now. userActions
     * must not be empty.
     */
    public void finishWorkout(){
        //check if we end while a pause
        int lastActionType = userActions.get(userActions.size()-1).getActionType();
        long lastAction = lastActionType == UserAction.USER_ACTION_PAUSE_WORKOUT ? userActions.get(userActions.size()-1).getTimeStamp() : System.currentTimeMillis();
        if(lastActionType == UserAction.USER_ACTION_PAUSE_WORKOUT){
            userActions.remove(userActions.size()-1);
        }

        //mark workout as ended
        userActions.add(new UserAction(UserAction.USER_ACTION_END_WORKOUT, lastAction));

        //get user workout data
        HistoryData historyData = getCurrentWorkoutHistoryData();

        //check if the workout duration was longer than 5 mins. we want to track only real workouts...
        if(TimeUnit.MILLISECONDS.toMinutes(historyData.getWorkoutDuration()) >= 5){
            UserActivityManager.getInstance().increaseRealCompletedWorkouts();
        }

        //save generic workout
        UserActivityManager.getInstance().onEndWorkout(historyData);

        // Only records that pass containMinimumWorkoutValues are stored. Others play the cancel
        // sound and reach the delegate as null.
        if(historyData.containMinimumWorkoutValues()) {
            if (DataManager.getInstance().addHistory(historyData)) {
                DataManager.getInstance().saveHistory();
            }
            if (isPlanWorkout) {
                WorkoutInfo workoutInfo = DataManager.getInstance().getWorkoutInfoByRunPlan(runPlanWorkout, runPlanID);
                SoundManager.getInstance().playEndPlanWorkout(DataManager.getInstance().isLastWorkoutInPLan(workoutInfo, runPlanID));
            } else {
                SoundManager.getInstance().playWorkoutCompletionSound();
            }
        }else {//ended too early
            SoundManager.getInstance().playWorkoutCancelingSound();
            historyData = null;
        }

        // Runs after the history is built, because building it reads startDate through
        // getCurrentDuration and stopWorkout zeroes startDate.
        stopWorkout();

        if(mDelegate != null) {
            mDelegate.onWorkoutFinished(historyData);
        }
        // Cleared after the final callback, so this service keeps no reference to the UI.
        setDelegate(null);
    }

    public double getCurrentDistanceInKm(){return currentDistanceKm;}

    /**
     * Has side effects. While paused, each call moves startDate by the time since the last call
     * and resets pauseDate to now, so the value stays frozen. For example, paused at 600000 ms,
     * every later call still returns 600000. Each call also runs onAdjustStartDateForPauseDate.
     */
    public long getCurrentDuration(){
        adjustStartDateAfterPausePeriod();
        return (startDate > 0) ? System.currentTimeMillis() - startDate : 0;
    }

    public int getCurrentBpm(){return currentHeartRate;}

    public double getCurrentCalories(){return currentCalories;}

    /**
     * @return pace in milliseconds
     */
    public long getAvgPace(){return avgPace;}

    /**
     * @return pace in milliseconds per km
     */
    public long getCurrentPace(){
        // While paused, returns RouteUtils.MINIMUM_PACE_MINUTES instead of a live pace.
        if(isPaused){
            return RouteUtils.MINIMUM_PACE_MINUTES;
        }
        return currentlyRunning() ? currentPace : -1;
    }

    /**
     * @return avg speed
     */
    public double getAvgSpeed(){return avgSpeed;}

    /**
     * @return current speed
     */
    public double getCurrentSpeed(){
        return currentlyRunning() ? currentSpeed : 0;
    }

    /**
     * @return how much time passed from the session was initiated/paused till now
     */
    public long getTimeSinceInitiationOrPause() {
        // Once active, measures from pauseDate. Before that, measures from the countdown's
        // initiationDate.
        return System.currentTimeMillis() - (isActive() ? pauseDate : initiationDate);
    }

    /**
     * Returns true only if the last location point arrived less than MAX_TIME_WITHOUT_LOCATION ago
     */
    private boolean currentlyRunning(){
        // Compares the newest point's getTime with currentTimeMillis, so both are read as epoch
        // millis.
        return (locationPointsArray.size() > 0) && ((System.currentTimeMillis() - locationPointsArray.get(locationPointsArray.size()-1).getTime() < MAX_TIME_WITHOUT_LOCATION));
    }

    public boolean isActive(){return startDate > 0;}

    private void stopAlertTimer(){
        if(alertTimer != null){
            // Only the pending post is removed. A cue that is already running finishes.
            mHandler.removeCallbacks(alertTimer);//remove and forget about the timer
            alertTimer = null;
        }
    }

    /**
     * Time-based cues run only when sounds are on and the cue mode is 2. The first delay lands on
     * the next multiple of the cue period in workout time.
     */
    private void startAlertTimer(){
        stopAlertTimer();//if there's a running timer, stop it..
        if(!AppSettings.isSoundsOn()) return;// don't run timer if sounds are off
        if(AppSettings.getAudioQuesStatus() == 2){
            alertTimer = new AlertTimerRunnable();
            mHandler.postDelayed(alertTimer, getTimerTimeLeft());
        }
    }

    /**
     * Distance-based cues run only when sounds are on and the cue mode is 1. The distance without
     * the newest point is compared with a multiple of the cue step at or below the new total, both
     * in the user's unit. For example, with a 0.5 step, moving from 0.98 to 1.02 gives 2 * 0.5 =
     * 1.0, which exceeds 0.98, so the cue fires. The next move, from 1.02 to 1.05, again gives
     * 1.0, which does not exceed 1.02, so it stays quiet.
     */
    private void notifyUserWithDistanceChangesIfNeeded(){
        if(!AppSettings.isSoundsOn()) return;// make sure that sounds are on!
        if(AppSettings.getAudioQuesStatus() == 1) {
            double cueEveryDistanceKM = AppSettings.getCueEveryKm() / 1000f;
            ArrayList<F22LocationPoint> f22LocationPoints = new ArrayList<>(locationPointsArray);
            double currentlyPlayedSegmentDistance = 0;
            // With one point or none, the previous distance stays 0. The floor multiple is 0 below
            // the first step, so nothing fires.
            if(f22LocationPoints.size() > 1){
                f22LocationPoints.remove(f22LocationPoints.size() - 1);
                currentlyPlayedSegmentDistance = getCurrentDistanceInKm(f22LocationPoints);
                if(!AppSettings.isUnitMetric()) {
                    currentlyPlayedSegmentDistance = RunningUtils.MeasurementUnits.kmToMiles(currentlyPlayedSegmentDistance);
                }
            }
            double currentTotalDistanceKM = getCurrentDistanceInKm();
            if(!AppSettings.isUnitMetric()) {
                currentTotalDistanceKM = RunningUtils.MeasurementUnits.kmToMiles(currentTotalDistanceKM);
            }
            //get the nearest integer multiple of the cueEveryDistance
            int xNearestIntegerMultipleOfCueEveryDistance = (int) (currentTotalDistanceKM / cueEveryDistanceKM);
            //if we hit a new integer multiple - then we can finally call for the alert timer
            double floorXNearestDistance = xNearestIntegerMultipleOfCueEveryDistance * cueEveryDistanceKM;
            if(floorXNearestDistance > currentlyPlayedSegmentDistance) {
                alertTimerDidGoOff();
            }
        }
    }

    private long getTimerTimeLeft(){
        long cueEveryPeriod = AppSettings.getCueEveryPeriod();
        // For example, a 60000 ms period at a duration of 135000 ms gives 60000 - 15000 = 45000,
        // so the cue lands at 180000.
        return cueEveryPeriod - (getCurrentDuration() % cueEveryPeriod);
    }

    /**
     * The delegate is told before speech starts. The cue is spoken with the current statistics,
     * then the formatted duration and average pace are logged. Dividing by 0.621371 turns pace per
     * km into pace per mile for the log.
     */
    private void alertTimerDidGoOff(){
        if(mDelegate != null) {
            mDelegate.onVoiceAlertStartPlaying();
        }
        SoundManager.getInstance().playQue(getCurrentDistanceInKm(), (int) getCurrentCalories(), getCurrentDuration(), getAvgPace(), getAvgSpeed(), getCurrentPace(), getCurrentSpeed(), getCurrentBpm());

        String durationText = RunningUtils.getOrganizedTextForDuration(getCurrentDuration(), true);
        String formatPerAvgPace =  RunningUtils.getOrganizedTextForDuration(AppSettings.isUnitMetric() ? getAvgPace() : (long)(getAvgPace()/ 0.621371), false);
        Log.i("text_to_speech", "data box values:\n avg pace = " + formatPerAvgPace +"\nduration = "+durationText);
    }

    /**
     * Walks back from the end and drops the trailing mode-1 points, so a workout finished while
     * paused loses its last paused stretch. Earlier paused points stay. Removing from the end
     * keeps the remaining indices valid while the copy is read.
     */
    private void removeLastPausePointsSection() {
        if(RunningUtils.isValidArrayListAndHasValue(locationPointsArray)){
            ArrayList<F22LocationPoint> tempArray = new ArrayList<>(locationPointsArray);
            for(int i = tempArray.size() - 1; i >= 0; i--){
                if(tempArray.get(i).getPointMode() == 1){
                    locationPointsArray.remove(i);
                }else{
                    break;
                }
            }
        }
    }

    /**
     * Overriding this method allows to add new behavior by the history data.
     * Make sure to call this method,
     * and further on heritages to call to the same method
     * @return The history data result of the workout
     */
    protected HistoryData getCurrentWorkoutHistoryData() {
        // Trailing paused points must go before the list is stored and measured.
        removeLastPausePointsSection();
        HistoryData history = new HistoryData();
        history.setWorkoutPlanID(this.runPlanID);
        history.setWorkoutID(runPlanWorkout);
        history.setLocationPointsArray(locationPointsArray);
        history.setNotAccurateLocationsArray(nonAccurateLocationPointsArray);
        ArrayList<F22LocationPoint> filtered = RouteUtils.filterPointsList(locationPointsArray);
        filtered = RouteUtils.mergeLocationArrayWithUserActionPoints(filtered, userActions);
        long distance = RouteUtils.metersRunWithLocationPoints(filtered);
        // Below 10 m for metric or 16 m otherwise, roughly 0.01 of the shown unit, the distance is
        // stored as 0.
        history.setDistanceMeters(distance < (AppSettings.isUnitMetric() ? 10 : 16) ? 0 : distance);
        double caloriesBurned = 0;
        long pace = 0;
        if (distance > 0) {
            // Millis per km. For example, 1800000 ms over 5000 m gives 360000. The pace is then
            // zeroed for tiny distances and capped at MINIMUM_PACE_MINUTES.
            pace = (long) (getCurrentDuration() / ((double)distance/1000));
            caloriesBurned = HealthUtils.caloriesBurnedRunningThroughLocations(filtered, LocalF22User.get().getUserWeight());
        }
        pace = distance < (AppSettings.isUnitMetric() ? 10 : 16) ? 0 : (pace > RouteUtils.MINIMUM_PACE_MINUTES ? RouteUtils.MINIMUM_PACE_MINUTES : pace);
        history.setPaceMinKM(pace);
        history.setStartDate(startDate);
        history.setWorkoutDuration(getCurrentDuration());
        history.setCaloriesBurned(caloriesBurned);
        history.setHeartRateSamplesArray(heartRateSamples);
        history.setUserActions(userActions);
        return history;
    }

    /**
     * Called from adjustStartDateAfterPausePeriod each time a pause is folded in, after startDate
     * has moved.
     */
    protected abstract void onAdjustStartDateForPauseDate();

    private void adjustStartDateAfterPausePeriod(){
        if(pauseDate > 0){//we were paused
            long timeSincePause = System.currentTimeMillis() - pauseDate;
            if(timeSincePause > 0){
                startDate += timeSincePause;//add the pause period to the start date to have an accurate duration count
            }
            onAdjustStartDateForPauseDate();
            if(isPaused) {
                // While still paused, the next call counts only from now, so the same paused time
                // is never added twice.
                pauseDate = System.currentTimeMillis();
            }else{
                pauseDate = 0;
            }
        }
    }

    /**
     * Back-dates the start so that time left equals the saved value. For example, a total of 15000
     * with 6000 left sets start to now minus 9000, so 15000 + start - now = 6000. The tick
     * messages are then rescheduled on a fresh handler.
     */
    public void autoResumeCountdown() {
        totalCountdownDuration = countDownOriginalDuration;
        countDownStartDate = (System.currentTimeMillis() - (totalCountdownDuration - autoPaused_CountdownTimeLeft));
        countdownHandler = new CountdownHandler(this.getMainLooper());
        startCountDownUpdates();
    }

    /**
     * Only acts while the countdown is running. Time left and the total are saved before
     * cancelCounterAnimation zeroes the total.
     */
    public void autoPauseCountdown() {
        if(isCountdownActive()) {
            SoundManager.getInstance().stopSpeaking();
            autoPaused_CountdownTimeLeft = getCountdownTimeLeft();
            countDownOriginalDuration = totalCountdownDuration;
            cancelCounterAnimation();
        }
    }

    protected abstract void onSkipCountdown();

    public void startPlanCountDown(int duration) {
        // The max-progress amount is subtracted because updateAnimatorWith10MoreSeconds adds it
        // back, so the net addition equals duration.
        int durationWithExtraTime = duration - getResources().getInteger(R.integer.workout_bottom_bar_max_progress);
        startCountdown(durationWithExtraTime);
    }

    public void startCountdown() {
        // Adds only the resource's max-progress amount.
        startCountdown(0);
    }

    private void startCountdown(int durationWithExtraTime) {
        initiationDate = System.currentTimeMillis();
        // A new handler on the main looper, so countdown messages run on the main thread.
        countdownHandler = new CountdownHandler(this.getMainLooper());
        updateAnimatorWith10MoreSeconds(durationWithExtraTime);
    }

    private void startCountDownUpdates() {
        if(countdownHandler != null) {
            // Old messages are cleared first, so every extension reschedules. Handler clamps
            // negative delays to 0, so with under 3 s left the ticks arrive at once and their
            // time-window checks mute them.
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(CountdownHandler.COUNTDOWN_END), getCountdownTimeLeft());
            countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(CountdownHandler.THREE), getCountdownTimeLeft() - 3000);
            countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(CountdownHandler.TWO), getCountdownTimeLeft() - 2000);
            countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(CountdownHandler.ONE), getCountdownTimeLeft() - 1000);
        }
    }

    public void skipCountdown() {
        // Cancelling first removes the pending end message. startWorkout is skipped anyway if the
        // workout is already active.
        cancelCounterAnimation();
        startWorkout();
        onSkipCountdown();
    }

    public boolean isCountdownActive() {
        return getCountdownTimeLeft() > 0;
    }

    public void callDelegateWithCountdownProgress() {
        if(mDelegate!=null){
            float countdownInMillis = totalCountdownDuration+countDownStartDate-System.currentTimeMillis();
            long totalCountdownDuration = this.totalCountdownDuration;
            // For example, a total of 10000 with 2500 left gives 1 - 0.25 = 0.75.
            float progress = 1-(countdownInMillis/totalCountdownDuration);
            mDelegate.onCountdownProgress(progress, totalCountdownDuration);
        }
    }

    private long getCountdownTimeLeft() {
        return totalCountdownDuration+countDownStartDate-System.currentTimeMillis();
    }

    public void add10MoreSeconds() {
        updateAnimatorWith10MoreSeconds(0);
    }

    /**
     * Zeroing the total leaves time left negative, so isCountdownActive becomes false.
     */
    private void cancelCounterAnimation() {
        if(countdownHandler != null) {
            countdownHandler.removeCallbacksAndMessages(null);
            countdownHandler = null;
        }
        totalCountdownDuration = 0;
    }

    /**
     * Delivers the end and the 3, 2 and 1 ticks. Each tick plays only if time left still falls in
     * its own one-second window, which filters ticks delivered early.
     */
    private class CountdownHandler extends Handler {
        private static final int COUNTDOWN_END = 5;
        private static final int THREE = 6;
        private static final int TWO = 7;
        private static final int ONE = 8;

        private CountdownHandler(Looper looper){
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case COUNTDOWN_END:
                    // Starts the workout, runs the subclass hook, then drops all remaining
                    // countdown messages.
                    startWorkout();
                    onSkipCountdown();
                    cancelCounterAnimation();
                    break;
                case THREE:
                    if(getCountdownTimeLeft()<=3000 && getCountdownTimeLeft() > 2000) SoundManager.getInstance().playThreeSound();
                    break;
                case TWO:
                    if(getCountdownTimeLeft()<=2000 && getCountdownTimeLeft() > 1000) SoundManager.getInstance().playTwoSound();
                    break;
                case ONE:
                    if(getCountdownTimeLeft()<=1000 && getCountdownTimeLeft() > 0) SoundManager.getInstance().playOneSound();
                    break;
            }
        }
    }

    /**
     * Adds the max-progress amount plus the extra. If the countdown has already begun, remaining
     * time is capped at 999000 ms. For example, 995000 left plus 10000 would be 1005000, so the
     * addition is cut by 6000 to 4000. The first call also sets the countdown start.
     */
    private void updateAnimatorWith10MoreSeconds(int durationWithExtraTime){
        SoundManager.getInstance().stopSpeaking();
        int additionalTime = getResources().getInteger(R.integer.workout_bottom_bar_max_progress)+durationWithExtraTime;
        if(countDownStartDate>0){
            //if an update came before the countdown animation finished, we make sure we dont set the duration to more than 999 seconds. Because the updater can handle only 999 seconds...
            int animatorTimeLeft = (int)(countDownStartDate+totalCountdownDuration+additionalTime-System.currentTimeMillis());
            if(animatorTimeLeft>999000){
                additionalTime -= animatorTimeLeft-999000;
            }
        }
        totalCountdownDuration+=additionalTime;
        if(countDownStartDate==0){
            countDownStartDate = System.currentTimeMillis();
        }
        startCountDownUpdates();
    }

    /**
     * MainActivity sits under WorkoutActivity, so going back from the workout screen returns to
     * the main screen.
     */
    public static TaskStackBuilder getTaskStackBuilder() {
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(RunningApplication.getContext());


        Intent mainActivityIntent = new Intent(RunningApplication.getContext(), MainActivity.class);
        Intent workoutActivityIntent = new Intent(RunningApplication.getContext(), WorkoutActivity.class);

        stackBuilder.addNextIntent(mainActivityIntent);
        stackBuilder.addNextIntent(workoutActivityIntent);

        return stackBuilder;
    }

    private PendingIntent getNotificationPendingIntentForForeground(){
        Intent workoutActivityIntent = new Intent(this, WorkoutActivity.class);
        // Request code 12 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
        // extras.
        return PendingIntent.getActivity(this, 12, workoutActivityIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private PendingIntent getNotificationPendingIntentForBackground(){
        TaskStackBuilder stackBuilder = getTaskStackBuilder();
        return stackBuilder.getPendingIntent(12, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private class AlertTimerRunnable implements Runnable{

        @Override
        public void run() {
            // Speaks, then reschedules through startAlertTimer. The delay is recomputed from the
            // current duration and settings are read again, so cues stay on period multiples and
            // stop if cues are switched off.
            alertTimerDidGoOff();
            startAlertTimer();
        }
    }

    private void startHartRateMonitoring(){
        // Monitoring needs both the BLE feature and an adapter. The receiver is registered as not
        // exported before connecting to the default device.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Ensures Bluetooth is available on the device.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager != null ?bluetoothManager.getAdapter() : null;
            //check if bluetooth not null
            if(bluetoothAdapter !=null){
                registerReceiver(mRateMonitorReceiver, BluetoothHeartRateService.makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
                BluetoothHeartRateService.connect(this, BluetoothHeartRateService.getDefaultDeviceAddress());
                bluetoothReceiverRegister = true;
            }
        }
    }

    private void stopHartRateMonitoring(){
        // Errors from unregistering are ignored. The flag is cleared in every case, so a later
        // call does nothing.
        try {
            if (bluetoothReceiverRegister) {
                unregisterReceiver(mRateMonitorReceiver);
            }
        }catch (Exception ignored){}
        bluetoothReceiverRegister = false;
    }
}
