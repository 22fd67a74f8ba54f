/*
 * Exercises a workout from Home's start button to the saved history entry under Robolectric, with
 * the looper's clock driving time. setUp gives each test a fresh process, grants location,
 * Bluetooth and notification permissions, registers two voice languages and builds the workout and
 * heart-rate services so that binds return their binders. Tests feed GPS fixes through the
 * location manager shadow, advance time, read what the voice engine was asked to say, and check
 * the data boxes, the history and the started intents. deliverStartedServices must run after
 * anything that starts a service, because Robolectric only records startService calls until the
 * test passes them to the controllers.
 */
package com.nortedex.running;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.activitiesandfragments.HeartRateDeviceSelectionActivity;
import com.nortedex.running.activitiesandfragments.MainActivity;
import com.nortedex.running.activitiesandfragments.MusicChooserActivity;
import com.nortedex.running.activitiesandfragments.TTSSelectionActivity;
import com.nortedex.running.activitiesandfragments.WorkoutActivity;
import com.nortedex.running.activitiesandfragments.WorkoutEntryActivity;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.BluetoothHeartRateService;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.TimebasedManager;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.views.RunningMapView;
import com.nortedex.running.views.StartRunButton;
import com.nortedex.running.views.WorkoutBottomBar;
import com.nortedex.running.views.WorkoutDataBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Running a workout: from Home's start button through the countdown, GPS fixes, spoken cues,
 * pause, finish or discard; the heart-rate monitor; the music app; the voice language.
 */
@RunWith(RobolectricTestRunner.class)
// the app's clock (System.currentTimeMillis) follows the looper's; the voice engine tells its language
@Config(instrumentedPackages = "com.nortedex.running", shadows = WorkoutTest.ShadowVoiceEngine.class)
public class WorkoutTest {

    /** The device's text-to-speech engine answers which language it speaks: the one last set. */
    @Implements(TextToSpeech.class)
    public static class ShadowVoiceEngine extends ShadowTextToSpeech {
        /**
         * Returning the shadow's current language means a language the app sets can be read back
         * from the engine; choosingGermanMakesTheNextCueGerman depends on this.
         */
        @Implementation
        protected Locale getLanguage() {
            return getCurrentLanguage();
        }
    }

    /**
     * Address given to the fake monitor; it is also checked as the remembered default, and
     * connectedGatt reports the connection from it.
     */
    private static final String MONITOR_ADDRESS = "00:11:22:33:44:55";
    /** Three fixes about 33 m apart, heading north. */
    private static final double[][] ROUTE = {{52.52000, 13.40500}, {52.52030, 13.40500}, {52.52060, 13.40500}};

    private Application app;
    /**
     * Built in setUp; deliverStartedServices passes recorded start intents to these controllers,
     * and tests read the live services through get().
     */
    private ServiceController<TimebasedManager> workoutService;
    private ServiceController<BluetoothHeartRateService> heartRateService;

    @Before
    public void setUp() {
        // Permissions and languages are set before any test launches the app, so they are in place
        // on its first checks.
        AppLaunch.freshProcess();
        AppLaunch.onboardingShown();
        app = AppLaunch.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.POST_NOTIFICATIONS);
        // the device's text-to-speech engine speaks English and German
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // Services are created before launch, so a bind by the app is answered with these
        // instances' binders.
        workoutService = provideService(TimebasedManager.class);
        heartRateService = provideService(BluetoothHeartRateService.class);
    }

    // ---------------------------------------------------------------- jobs

    @Test
    public void freeRunTracksTheRouteSpeaksCuesAndSavesTheRunOnFinish() {
        // the settings ask for a spoken cue every 5 minutes
        AppSettings.setAudioQuesStatus(AppSettings.SETTINGS_AUDIO_CUE_STATUS_TIME);
        // 5 × 60000 = 300,000 ms between cues.
        AppSettings.setCueEveryPeriod(5 * 60000);

        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(11000); // the reveal, then the 10 s countdown
        List<String> spoken = spoken();
        assertTrue(spoken.toString(), spoken.containsAll(Arrays.asList("Three", "Two", "One", "Beginning workout")));
        // The shadow's last foreground notification shows that the service called startForeground
        // with it.
        Notification notification = shadowOf(workoutService.get()).getLastForegroundNotification();
        assertNotNull("the workout runs as a foreground service", notification);
        assertEquals("Workout in progress", shadowOf(notification).getContentTitle());

        // route mirrors the fixes fed in, so the expected distance comes from RouteUtils on the
        // same coordinates.
        ArrayList<F22LocationPoint> route = new ArrayList<>();
        boolean paceShown = false;
        for (double[] fix : ROUTE) {
            feedFix(fix[0], fix[1]);
            route.add(point(fix[0], fix[1]));
            // 20 steps of 200 ms = 4 s per fix; the pace is sampled at each step and kept with |=,
            // because it only has to show as m:ss at some point, not at the end.
            for (int i = 0; i < 20; i++) { // the screen refreshes every 4 s
                AppLaunch.advance(200);
                paceShown |= boxValue(workout, R.id.tv_workout_data_box_bottom_left_value).matches("\\d+:\\d\\d");
            }
        }
        // Consecutive fixes are 0.0003° of latitude (about 33.4 m) apart, so the two legs make
        // about 67 m, hence the 50–80 m window; the cast truncates to whole metres.
        long meters = (long) (RouteUtils.kilometersRunWithLocationPoints(route) * 1000);
        assertTrue("fixes some tens of metres apart, got " + meters, meters > 50 && meters < 80);
        // The distance box must show exactly the text RunningUtils formats for those metres.
        assertEquals(RunningUtils.getOrganizedTextForDistance(3, meters), boxValue(workout, R.id.tv_workout_data_box_bottom_right_value));
        assertTrue("the current pace is shown", paceShown);
        RunningMapView map = LaunchAndTabsTest.find(workout.getWindow().getDecorView(), RunningMapView.class);
        AppLaunch.advance(1000);
        assertFalse("the route is drawn on the map", map.getGoogleMap().getPolylines().isEmpty());

        // Moves to 1 s before the 5-minute mark as measured by the service's own duration (300,000
        // − duration − 1000 ms), so no cue yet; the next 1.5 s crosses the mark.
        AppLaunch.advance(5 * 60000 - workoutService.get().getCurrentDuration() - 1000);
        assertEquals("no cue before 5 minutes", "Beginning workout", lastSpoken());
        AppLaunch.advance(1500); // 5 minutes into the run
        assertTrue(spoken().toString(), lastSpoken().startsWith("5 minutes"));
        assertTrue(lastSpoken(), lastSpoken().contains("Average pace"));

        // The right button toggles pause and resume: 30 s paused, 5 s running, then paused again,
        // because finish is on the left button only while paused.
        click(workout, R.id.workout_bottom_bar_right_button); // pause
        AppLaunch.advance(30000);
        click(workout, R.id.workout_bottom_bar_right_button); // resume
        AppLaunch.advance(5000);
        click(workout, R.id.workout_bottom_bar_right_button); // pause
        // Read while paused, so it should equal the saved duration formatted the same way, without
        // the 30 s pause.
        String durationShown = boxValue(workout, R.id.tv_workout_data_box_top_value);
        click(workout, R.id.workout_bottom_bar_left_button); // finish
        AppLaunch.idle();

        ArrayList<HistoryData> history = DataManager.getInstance().getHistoryArray();
        assertEquals(1, history.size());
        HistoryData run = history.get(0);
        assertEquals(meters, run.getDistanceMeters());
        assertEquals("the pause is not counted", durationShown, RunningUtils.getOrganizedTextForDuration(run.getWorkoutDuration(), true));
        // Five minutes of running plus the 5 s after resume puts the saved duration in [300,000,
        // 310,000) ms.
        assertTrue(String.valueOf(run.getWorkoutDuration()), run.getWorkoutDuration() >= 5 * 60000 && run.getWorkoutDuration() < 5 * 60000 + 10000);
        assertTrue("the run is in the history file", AppLaunch.readHistory().contains(run.getHistoryID()));

        // Finishing a kept run starts the summary for its history id and closes the workout
        // screen.
        Intent entry = shadowOf(workout).getNextStartedActivity();
        assertEquals(WorkoutEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(run.getHistoryID(), entry.getStringExtra("workout.entry.history.data.id"));
        assertTrue(workout.isFinishing());
        Activity summary = AppLaunch.start(entry);
        assertFalse("the summary opens for the saved run", summary.isFinishing());
    }

    @Test
    public void distanceCuesComeAtEachStepTheSettingsAsk() {
        AppSettings.setIsUnitMetric(true);
        AppSettings.setAudioQuesStatus(AppSettings.SETTINGS_AUDIO_CUE_STATUS_DISTANCE);
        AppSettings.setCueEveryKm(250); // "every 0.25 km"
        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(1500);
        click(workout, R.id.workout_bottom_bar_left_button); // skip the countdown

        List<Integer> cuedAt = new ArrayList<>();
        // 0.0009° of latitude is just over 100 m (about 100.1), so fix i is near i × 100 m; a cue
        // counts only if the spoken list grew and its last line mentions kilometers.
        for (int i = 0; i <= 6; i++) { // a fix every 100 m: 0 ... 600 m
            int before = spoken().size();
            feedFix(52.52 + i * 0.0009, 13.405);
            AppLaunch.advance(3000);
            if (spoken().size() > before && lastSpoken().contains("kilometers")) {
                cuedAt.add(i * 100);
            }
        }
        // 250 m is crossed between the 200 m and 300 m fixes, so it is first heard at 300 m; the
        // fifth fix is already past 500 m, and 750 m is never reached by 600 m.
        assertEquals("cues past 250 m and past 500 m", Arrays.asList(300, 500), cuedAt);
    }

    @Test
    public void discardingTheRunSavesNothing() {
        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(1500);
        click(workout, R.id.workout_bottom_bar_left_button); // skip the countdown
        AppLaunch.advance(60000);

        // while locked, Back does not offer to end the workout
        Dialog before = ShadowDialog.getLatestDialog();
        click(workout, R.id.workout_bottom_bar_left_button); // lock
        workout.onBackPressed();
        // Identity comparison: the latest dialog is still the same object, so Back opened no
        // dialog while locked.
        assertTrue(ShadowDialog.getLatestDialog() == before);

        LaunchAndTabsTest.find(workout.getWindow().getDecorView(), WorkoutBottomBar.class).onDismiss(null, null); // swiped to unlock
        // Once unlocked, Back must show a new end-workout dialog; its positive button discards the
        // run.
        workout.onBackPressed();
        Dialog end = ShadowDialog.getLatestDialog();
        assertTrue(end != before && end.isShowing());
        end.findViewById(R.id.b_general_dialog_positive).performClick();
        AppLaunch.idle();

        assertTrue(DataManager.getInstance().getHistoryArray().isEmpty());
        assertTrue(workout.isFinishing());
        // isStoppedBySelf shows the service ended itself with stopSelf.
        assertTrue(shadowOf(workoutService.get()).isStoppedBySelf());
        assertEquals("Canceling workout", lastSpoken());
    }

    @Test
    public void aRunTooShortToKeepEndsWithoutSaving() {
        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(1500);
        click(workout, R.id.workout_bottom_bar_left_button); // skip the countdown
        // Only 5 s of running, so finishing must act like discarding: no history, no summary, the
        // cancel cue.
        AppLaunch.advance(5000);
        click(workout, R.id.workout_bottom_bar_right_button); // pause
        click(workout, R.id.workout_bottom_bar_left_button); // finish
        AppLaunch.idle();

        assertTrue(DataManager.getInstance().getHistoryArray().isEmpty());
        assertTrue(workout.isFinishing());
        assertNull("no summary for a run not kept", shadowOf(workout).getNextStartedActivity());
        assertEquals("Canceling workout", lastSpoken());
    }

    @Test
    public void heartRateMonitorIsFoundConnectedAndRemembered() {
        // The BLE feature and an enabled adapter are both set before the selection screen looks
        // for devices.
        enableBluetooth();
        BluetoothDevice monitor = bluetoothAdapter().getRemoteDevice(MONITOR_ADDRESS);
        shadowOf(monitor).setName("HR Belt");
        advertiseHeartRateService(monitor);

        HeartRateDeviceSelectionActivity selection = Robolectric.buildActivity(HeartRateDeviceSelectionActivity.class).setup().get();
        AppLaunch.idle();
        RecyclerView list = selection.findViewById(R.id.heart_rate_selection_activity_list);
        // layout gives the RecyclerView a real size, so its rows attach and getChildAt(0) is not
        // null.
        layout(list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("HR Belt", ((TextView) list.getChildAt(0).findViewById(R.id.row_ble_selection_title)).getText().toString());

        // Tapping the row starts the heart-rate service; its intent is handed over, then
        // connectedGatt accepts the connection it opened.
        list.getChildAt(0).performClick();
        deliverStartedServices();
        BluetoothGatt gatt = connectedGatt(monitor);
        notifyHeartRate(gatt);

        // 72 comes from the measurement bytes notifyHeartRate sends, and the tapped monitor's
        // address becomes the stored default.
        assertEquals("72", ((TextView) selection.findViewById(R.id.heart_rate_sample)).getText().toString());
        assertEquals(MONITOR_ADDRESS, BluetoothHeartRateService.getDefaultDeviceAddress());
    }

    @Test
    public void heartRateShowsDuringTheRunAndIsSavedWithIt() {
        enableBluetooth();
        // With a stored address, the workout connects to the monitor without the selection screen;
        // connectedGatt asserts that a connection was opened.
        BluetoothHeartRateService.setDefaultDeviceAddress(MONITOR_ADDRESS); // chosen earlier
        BluetoothDevice monitor = bluetoothAdapter().getRemoteDevice(MONITOR_ADDRESS);

        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(1500);
        click(workout, R.id.workout_bottom_bar_left_button); // skip the countdown
        BluetoothGatt gatt = connectedGatt(monitor);
        notifyHeartRate(gatt);
        // 4.5 s covers one 4 s screen refresh after the reading arrives.
        AppLaunch.advance(4500);

        TextView bpm = workout.findViewById(R.id.workout_hr_value);
        assertEquals(View.VISIBLE, bpm.getVisibility());
        assertEquals("72", bpm.getText().toString());

        // 40 s more keeps the run long enough to be saved; one notification must yield exactly one
        // saved sample.
        AppLaunch.advance(40000);
        click(workout, R.id.workout_bottom_bar_right_button); // pause
        click(workout, R.id.workout_bottom_bar_left_button); // finish
        AppLaunch.idle();
        HistoryData run = DataManager.getInstance().getHistoryArray().get(0);
        assertEquals(1, run.getHeartRateSamplesArray().size());
        assertEquals(72, run.getHeartRateSamplesArray().get(0).getBpm());
    }

    @Test
    public void theMusicButtonOpensTheChosenMusicApp() {
        // A launchable activity is registered in the package manager so the chooser lists it as a
        // music app.
        ComponentName player = new ComponentName("com.example.music", "com.example.music.PlayerActivity");
        PackageManager pm = app.getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(player, launcher);

        MusicChooserActivity chooser = Robolectric.buildActivity(MusicChooserActivity.class).setup().get();
        RecyclerView apps = chooser.findViewById(R.id.chooser_list);
        layout(apps);
        assertEquals("the title and the one music app", 2, apps.getAdapter().getItemCount());
        // Row 0 is the title, so position 1 is the music app; choosing it closes the chooser.
        apps.getChildAt(1).performClick();
        assertTrue(chooser.isFinishing());

        WorkoutActivity workout = startWorkoutFromHome();
        workout.findViewById(R.id.iv_workout_show_music_view).performClick();
        Intent started = shadowOf(workout).getNextStartedActivity();
        // The music button launches exactly the component chosen earlier.
        assertEquals(player, started.getComponent());
    }

    @Test
    public void choosingGermanMakesTheNextCueGerman() {
        AppLaunch.launch(); // the app's voice is set up at launch
        // Completes the engine's init so its languages can be listed and set.
        voiceEngineReady();
        TTSSelectionActivity languages = Robolectric.buildActivity(TTSSelectionActivity.class).setup().get();
        RecyclerView list = languages.findViewById(R.id.tts_selection_activity_list);
        layout(list);
        // Two rows match the two languages added in setUp; row 1 must be German by display name.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(Locale.GERMAN.getDisplayName(), ((TextView) list.getChildAt(1).findViewById(R.id.tv_audio_language_title)).getText().toString());
        list.getChildAt(1).performClick();
        languages.finish();

        WorkoutActivity workout = startWorkoutFromHome();
        AppLaunch.advance(1500);
        click(workout, R.id.workout_bottom_bar_left_button); // skip the countdown
        // The first cue after the countdown is spoken in German.
        assertEquals("Training beginnt", lastSpoken());
    }

    @Test
    public void aPlanWorkoutMovesToTheNextIntervalOnTimeAndOnTap() {
        // a premium user with the coach on in Couch to 5K: day 1 is a 5 min warm-up walk, then 90 s run / 90 s walk
        AppLaunch.app().getSharedPreferences("fitness22.running.shared_preferences", android.content.Context.MODE_PRIVATE).edit()
                .putString("com.nortedex.running.PREF_CURRENT_PLAN", "3")
                .putBoolean("com.nortedex.running.PREF_IS_COACH_ON", true).commit();
        // The plan and coach preferences are written before launch; premium is set afterwards,
        // then a trip to the coach and back to Home.
        MainActivity main = (MainActivity) launchHome();
        OnboardingTest.setPremium();
        main.goToCoach(); // and back: Home now shows the plan's day
        AppLaunch.idle();
        main.openHomeTab();
        AppLaunch.idle();
        WorkoutActivity workout = startWorkoutFrom(main);
        // The same service instance built in setUp, so its interval state can be read directly.
        TimebasedManager manager = workoutService.get();

        AppLaunch.advance(1500);
        assertEquals(0, manager.currentWorkout().getWorkoutID());
        assertEquals("Warmup", manager.currentActivity().activityType);
        assertEquals("Begin with a five minutes warm up walk", lastSpoken());

        click(workout, R.id.workout_bottom_bar_left_button); // skip the warm-up
        assertEquals("Run", manager.currentActivity().activityType);
        assertEquals("Start running", lastSpoken());

        // 90.5 s goes half a second past the 90 s run interval.
        AppLaunch.advance(90500); // the run interval ends on time
        assertEquals("Walk", manager.currentActivity().activityType);
        assertEquals("Slow down and walk", lastSpoken());

        // The clickable row is the parent of the next-interval label.
        View nextInterval = (View) workout.findViewById(R.id.tv_workout_activity_plan_next).getParent();
        nextInterval.performClick(); // the "next" row of the plan page
        AppLaunch.idle();
        assertEquals("Run", manager.currentActivity().activityType);
        // Index 3 follows warm-up (0), run (1) and walk (2), reached by one tap.
        assertEquals(3, manager.currentActivityIndex());

        // skipped on to the last interval, the workout runs it before it ends
        List<ActivityData> intervals = manager.currentWorkout().getActivitiesArray();
        // Taps until the index reaches the last interval; the bound stops one short, so the
        // workout is not ended by skipping.
        for (int i = manager.currentActivityIndex(); i < intervals.size() - 1; i++) {
            nextInterval.performClick();
            AppLaunch.idle();
        }
        ActivityData last = intervals.get(intervals.size() - 1);
        assertFalse(manager.isWorkoutFinished());
        assertEquals(last.activityType, manager.currentActivity().activityType);
        // The last interval's value is read as seconds; its length plus 1 s lets it end on time
        // and the workout finish.
        AppLaunch.advance((long) (last.value.doubleValue() * 1000) + 1000);
        assertTrue(manager.isWorkoutFinished());
        // The service's private wakeLock field is read by reflection; it must be released once the
        // workout finishes.
        PowerManager.WakeLock timerWakeLock = ReflectionHelpers.getField(manager, "wakeLock");
        assertFalse(timerWakeLock.isHeld());
    }

    // ---------------------------------------------------------------- helpers

    /** Launches the app to Home, presses the start button and opens the workout screen it starts. */
    private WorkoutActivity startWorkoutFromHome() {
        return startWorkoutFrom(launchHome());
    }

    /**
     * The voice engine is made ready right after launch, because the app sets up its voice at
     * launch and the workout speaks.
     */
    private static Activity launchHome() {
        Activity main = AppLaunch.launch();
        voiceEngineReady();
        return main;
    }

    private WorkoutActivity startWorkoutFrom(Activity main) {
        // startBtn is the button inside StartRunButton; 2 s of looper time pass before the started
        // intent is read.
        StartRunButton start = LaunchAndTabsTest.find(main.getWindow().getDecorView(), StartRunButton.class);
        assertNotNull("Home shows the start button", start);
        start.startBtn.performClick();
        AppLaunch.advance(2000);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull("the start button starts a workout", next);
        assertEquals(WorkoutActivity.class.getName(), next.getComponent().getClassName());
        WorkoutActivity workout = (WorkoutActivity) AppLaunch.start(next);
        // Service starts are delivered only after the workout activity exists, because its start
        // is what records them.
        deliverStartedServices();
        AppLaunch.idle();
        return workout;
    }

    /**
     * The system's part for a service the app starts and binds: it is created, a bind hands the
     * caller its binder, and startService calls reach its onStartCommand (deliverStartedServices).
     */
    private <T extends Service> ServiceController<T> provideService(Class<T> service) {
        Intent intent = new Intent(app, service);
        ServiceController<T> controller = Robolectric.buildService(service, intent).create();
        // Binding to this component returns the service's own binder, so the app and the test
        // share one service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, service), controller.get().onBind(intent));
        return controller;
    }

    /**
     * Drains every recorded start, passing each to its controller with flags 0 and startId 1, and
     * idles after each so the work it posts runs before the next; starts of any other service are
     * dropped.
     */
    private void deliverStartedServices() {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name = started.getComponent().getClassName();
            if (name.equals(TimebasedManager.class.getName())) {
                workoutService.withIntent(started).startCommand(0, 1);
            } else if (name.equals(BluetoothHeartRateService.class.getName())) {
                heartRateService.withIntent(started).startCommand(0, 1);
            }
            AppLaunch.idle();
        }
    }

    private void feedFix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        // Time stamps come from the looper-driven clocks, so the fix is current for the app;
        // accuracy is 5 m.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(location);
        AppLaunch.idle();
    }

    /**
     * Only the coordinates are set, which is all the distance check uses.
     */
    private static F22LocationPoint point(double latitude, double longitude) {
        F22LocationPoint point = new F22LocationPoint();
        point.setLatitude(latitude);
        point.setLongitude(longitude);
        return point;
    }

    private BluetoothAdapter bluetoothAdapter() {
        return ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
    }

    private void enableBluetooth() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(bluetoothAdapter()).setEnabled(true);
    }

    /** The monitor advertises the heart-rate service, as a scan will find it. */
    private void advertiseHeartRateService(BluetoothDevice monitor) {
        byte[] advertisement = {3, 0x03, 0x0D, 0x18}; // complete list of 16-bit service UUIDs: 0x180D
        // ScanRecord.parseFromBytes is not public, so it is called by reflection; RSSI -60 and the
        // current elapsed time complete the scan result.
        ScanRecord record = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, advertisement));
        shadowOf(bluetoothAdapter().getBluetoothLeScanner()).addScanResult(new ScanResult(monitor, record, -60, SystemClock.elapsedRealtimeNanos()));
    }

    /** The app has asked to connect to the monitor; the monitor accepts. */
    private BluetoothGatt connectedGatt(BluetoothDevice monitor) {
        // Starts are delivered first so the service can open its GATT connection; the newest GATT
        // is taken if there are several.
        deliverStartedServices();
        List<BluetoothGatt> gatts = shadowOf(monitor).getBluetoothGatts();
        assertFalse("the app connects to the monitor", gatts.isEmpty());
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        shadowOf(gatt).notifyConnection(MONITOR_ADDRESS);
        AppLaunch.idle();
        return gatt;
    }

    /** A Heart Rate Measurement notification: flags 0x00 (8-bit value), 0x48 = 72 bpm. */
    private void notifyHeartRate(BluetoothGatt gatt) {
        // The characteristic is attached to a heart-rate service object, and the callback is
        // invoked directly with the value bytes.
        BluetoothGattService service = new BluetoothGattService(BluetoothHeartRateService.UUID_HEART_RATE_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic measurement = new BluetoothGattCharacteristic(BluetoothHeartRateService.UUID_HEART_RATE_MEASUREMENT,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        service.addCharacteristic(measurement);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, measurement, new byte[]{0x00, 0x48});
        AppLaunch.idle();
    }

    /** The device's text-to-speech engine reports that it is ready. */
    private static void voiceEngineReady() {
        // The last engine instance created is taken, and init success is reported by calling its
        // listener directly.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull("the app sets up its voice", tts);
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        AppLaunch.idle();
    }

    private static List<String> spoken() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
    }

    private static String lastSpoken() {
        List<String> spoken = spoken();
        // Gives null when nothing has been spoken yet.
        return spoken.isEmpty() ? null : spoken.get(spoken.size() - 1);
    }

    private static String boxValue(Activity workout, int id) {
        // Uses the first WorkoutDataBox found in the window.
        WorkoutDataBox box = LaunchAndTabsTest.find(workout.getWindow().getDecorView(), WorkoutDataBox.class);
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppLaunch.idle();
    }

    private static void layout(View view) {
        // An exact 1080×1920 measure and layout lets a RecyclerView attach rows when no real
        // window lays it out.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
    }
}
