/*
 * Drives the live workout screen: it binds to the TimebasedManager service, receives its delegate
 * callbacks, and mirrors workout state on a three-page pager (map, data box, plan view) with a
 * bottom bar and toolbar indicators. On a fresh start it grows a start button and circularly
 * reveals the layout, then initializes the map and starts the countdown; when restored, or when
 * the service already runs, it skips the animation. Binding happens in onStart and unbinding in
 * onStop, and the callbacks that drive the manager check mBound or null first. Two handler
 * runnables poll the service, one every 50 ms during the countdown and one every 200 ms while
 * bound. The static lastSelectedTab keeps the chosen page across activity instances and is reset
 * to -1 when the workout is cancelled or finished.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nortedex.running.R;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.WorkoutManagerDelegate;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.TimebasedManager;
import com.nortedex.running.managers.TimebasedManagerDelegate;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.BlockableView;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.GPSSignalIndicator;
import com.nortedex.running.views.HeartRateIndicator;
import com.nortedex.running.views.NoSwipeViewPager;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.running.views.RunningMapView;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.running.views.StartRunButton;
import com.nortedex.running.views.WorkoutBottomBar;
import com.nortedex.running.views.WorkoutDataBox;
import com.nortedex.running.views.WorkoutPlanView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutActivity extends BaseActivity implements ServiceConnection, WorkoutManagerDelegate, ViewPager.OnPageChangeListener, WorkoutBottomBar.WorkoutBottomBarDelegate, View.OnClickListener, TimebasedManagerDelegate {
    public static final String INTENT_EXTRA_PLAN_WORKOUT_ID = "service_intent_extra_plan_workout_id";
    public static final String INTENT_EXTRA_PLAN_ID = "service_intent_extra_plan_id";
    public static final String INTENT_WORKOUT_ID = "current_workout_id";
    /**
     * Interval in milliseconds between UpdateScreenRunnable ticks, and also the first delay after
     * the workout starts or the service connects.
     */
    private static final int SCREEN_UPDATES_DELAY = 200;
    /**
     * Duration in milliseconds of the alpha fades used for the customize button, the toolbar
     * indicators and the tab icons.
     */
    public static final int DEFAULT_ANIMATION_DURATION = 170;
    /**
     * Static so the chosen page survives activity recreation; -1 means unset, which makes
     * setupPager pick a default.
     */
    private static int lastSelectedTab = -1;
    private GPSSignalIndicator gpsSignalIndicator;
    private HeartRateIndicator heartRateIndicator;
    private View customizeDisplay;
    private RunningTextView heartRateValue;
    private ViewGroup gpsSignalIndicatorToolbarContainer;
    private WorkoutInfo mWorkoutInfo;
    private StartRunButton startRunBtn;
    /**
     * True from onServiceConnected until unbindWorkoutManager or onServiceDisconnected; the
     * screen-update loop, map callbacks and pause, resume and finish clicks act only while it
     * holds.
     */
    private boolean mBound;
    private WorkoutBottomBar workoutBottomBar;
    private NoSwipeViewPager mPager;
    private RunningMapView mMapView;
    private WorkoutDataBox mDataBox;
    private Handler mHandler;
    private TimebasedManager mWorkoutManager;
    /**
     * Guards every MapView lifecycle forward, since the map is initialized only once the reveal
     * ends or is skipped.
     */
    private boolean isMapInitialized;
    boolean activityPaused;//Important! it's set false in onResume() && set true in onPause()
    /**
     * Set once the reveal has finished or been skipped; animationEnd does its work only while this
     * is false, and startCountdown needs it, or activityPaused, to proceed.
     */
    private boolean initialAnimationFinished;
    private WorkoutPlanView mPlanView;
    /**
     * Set when the customize-display screen is opened, so that onStart on return refreshes the
     * data box titles once.
     */
    private boolean inCustomizeDisplay;
    private LinearLayout tabSelectRoot;
    private boolean isMapOpen; // true if workoutActivity should behave like map is open (ex: in lock mode etc)
    /**
     * Kept because the map is created later than onCreate, in initMap, which still needs the saved
     * bundle.
     */
    Bundle savedInstanceState;
    private BlockableView blockView;
    /**
     * While true, back presses are ignored and a reconnect picks the locked bar mode.
     */
    private boolean isLockMode;
    private ImageView ivMap, ivData, ivPlans, ivMusic;
    RunningGeneralDialog dialogExit;
    private View rootLayout;
    /**
     * The Runnable runs every 50 ms and keeps updating the timer
     */
    private Runnable UpdateCountdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 50 ms only while the countdown is active, so the loop ends by
            // itself when the countdown finishes or is skipped; each tick makes the manager push
            // progress to onCountdownProgress.
            if (mWorkoutManager != null && mWorkoutManager.isCountdownActive()) {
                mWorkoutManager.callDelegateWithCountdownProgress();
                mHandler.postDelayed(this, 50);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.savedInstanceState = savedInstanceState;

        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_workout);

        // keep the screen on while the workout screen is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Must run before the click listener on customizeDisplay below, because setToolbar is
        // where that field and the indicator views are assigned.
        setToolbar();

        rootLayout = Utils.findView(this, R.id.workout_root_layout);
        mPager = Utils.findView(this, R.id.workout_view_pager);
        workoutBottomBar = Utils.findView(this, R.id.workout_bottom_bar);
        blockView = Utils.findView(this, R.id.workout_block_view);
        tabSelectRoot = Utils.findView(this, R.id.workout_activity_tab_select_root);

        ivMap = Utils.findView(this, R.id.iv_workout_show_locations);
        ivData = Utils.findView(this, R.id.iv_workout_show_data_box);
        ivPlans = Utils.findView(this, R.id.iv_workout_show_plans);
        ivMusic = Utils.findView(this, R.id.iv_workout_show_music_view);

        // The map view is created in code because the pager adapter supplies it as page 0.
        mMapView = new RunningMapView(getContext());

        ivMap.setOnClickListener(this);
        ivData.setOnClickListener(this);
        ivPlans.setOnClickListener(this);
        ivMusic.setOnClickListener(this);

        workoutBottomBar.setListener(this);
        customizeDisplay.setOnClickListener(this);

        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar_workout));
        EdgeToEdgeHelper.addBottomMarginApi35(findViewById(R.id.workout_bottom_bar));

        // Null when no plan is selected, which makes this a free run: the default tab becomes the
        // data box and the countdown uses the plain startCountdown.
        mWorkoutInfo = loadPlanWorkout();
        // setupPager calls onPageSelected, which uses customizeDisplay and the four tab icons, so
        // it must come after they are looked up above.
        setupPager();
        revealActivity();
        updateTabParams();
        // The reveal's countdown start runs in a later layout or animation callback, by which time
        // this handler exists.
        mHandler = new Handler();


        // Clearing lastSelectedTab here lets the next workout pick its default page.
        if (!RunningUtils.isWorkoutServiceRunning() && savedInstanceState != null) {
            //finish when the activity is restored and the workout service is not running
            finish();
            lastSelectedTab = -1;
        }

        trackEnterScreenDeepAnalytics();
    }

    private void trackEnterScreenDeepAnalytics() {
        JSONObject params = new JSONObject();
        int selectedMap = AppSettings.getMapType();
        // 1 is reported as Hybrid, 2 as Satellite, and any other value, including 0, as Map.
        String mapName = selectedMap == 1 ? "Hybrid" : selectedMap == 2 ? "Satellite" : "Map";

        // A JSONException only prints the trace; the event is still sent with whatever keys were
        // put before the failure.
        try {
            params.put("Selected Display Data", RunningAnalyticsManager.getInstance(this).getAnalyticsCustomizeDisplayOptions());
            params.put("Selected Audio Feedback", RunningAnalyticsManager.getInstance(this).getAnalyticsAudioFeedbackOptions());
            params.put("Selected Map Type", mapName);
            params.put("Coach On", DataManager.getInstance().isCoachOn());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackEnterWorkoutScreen(params);
    }

    private void trackWorkoutSelectTabDeepAnalytics() {
        JSONObject params = new JSONObject();

        try {
            params.put("Selected Workout Tab", getAnalyticsSelectedTabString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackWorkoutSelectTabEvent(params);
    }

    private String getAnalyticsSelectedTabString() {
        String selectedTab = "Stats";
        // 0 reports Map, 2 reports Coach, and anything else, including 1 and the unset -1, keeps
        // the Stats default.
        switch (lastSelectedTab) {
            case 0:
                selectedTab = "Map";
                break;
            case 2:
                selectedTab = "Coach";
                break;
        }
        return selectedTab;
    }

    private void trackCountdownExtendedDeepAnalytics() {
        RunningAnalyticsManager.getInstance(this).trackWorkoutCountdownExtendedEvent();
    }

    private void updateTabParams() {
        // Params are applied only when the tab row was found in the layout.
        if (tabSelectRoot != null)
            tabSelectRoot.setLayoutParams(getTabBarParams());
    }

    private WorkoutInfo loadPlanWorkout() {
        int workoutId = -1;
        // Without the extra the id stays -1 and is passed on as is.
        if (getIntent() != null && getIntent().hasExtra(INTENT_WORKOUT_ID)) {
            workoutId = getIntent().getIntExtra(INTENT_WORKOUT_ID, -1);
        }
        return loadPlanWorkout(workoutId);
    }

    private WorkoutInfo loadPlanWorkout(int workoutId) {
        // An empty plan id yields null, which the rest of the class treats as a workout without a
        // plan.
        String planId = DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID();
        if (!TextUtils.isEmpty(planId)) {
            return DataManager.getInstance().getWorkoutInfoByRunPlan(workoutId, planId);
        } else {
            return null;
        }
    }

    private void revealActivity() {
        if (savedInstanceState != null || RunningUtils.isWorkoutServiceRunning())
        //do not run the animation when activity is restore or when the service is already running
        {
            // The skipped path still needs the map, so it is initialized right away and the flag
            // is set so a later animationEnd does nothing.
            initMap();
            initialAnimationFinished = true;
            return;
        }

        // The bottom bar stays blocked until animationEnd, so its buttons do nothing during the
        // reveal.
        workoutBottomBar.setBlock(true);
        locateStartRunBtn();
        // The root stays hidden until the reveal animator starts; animationStart makes it visible
        // again.
        rootLayout.setVisibility(View.INVISIBLE);

        // The reveal needs rootLayout's measured width and height, which exist only after the
        // first layout pass, so it waits for a global layout and removes the listener at once so
        // it fires a single time.
        final ViewTreeObserver viewTreeObserver = rootLayout.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    circularRevealActivity();
                }
            });
        }
    }

    private void locateStartRunBtn() {
        // Runs once per activity; animationEnd later removes the button and nulls the field.
        if (startRunBtn == null) {
            startRunBtn = new StartRunButton(this);
            ((RelativeLayout) rootLayout.getParent()).addView(startRunBtn, 0);

            // The vertical position comes from the caller's intent extra; without it the button
            // sits at y 0.
            int buttonY = (int) getIntent().getFloatExtra("green_btn_center_y", 0);

            startRunBtn.setY(buttonY);
            // measure(0, 0) passes UNSPECIFIED specs, giving the button its natural size before
            // layout.
            startRunBtn.measure(0, 0);

            ((RelativeLayout) rootLayout.getParent()).setClipChildren(false);
            // With clipping off on both the parent and the button, the button can grow past its
            // bounds while the reveal enlarges it.
            startRunBtn.setClipChildren(false);
        }
    }

    private void initMap() {
        // Order follows the MapView lifecycle: set up, onCreate with the saved bundle, then
        // onResume; the flag set in between lets the activity's own lifecycle methods start
        // forwarding to the map.
        mMapView.initMapView();
        mMapView.onCreate(savedInstanceState);
        isMapInitialized = true;
        mMapView.onResume();
    }

    private FrameLayout.LayoutParams getTabBarParams() {
        FrameLayout.LayoutParams tabParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tabParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // The bottom margin is the dimension resource plus 50 dp converted to pixels for this
        // screen's density.
        tabParams.bottomMargin = RunningUtils.getResources().getDimensionPixelSize(R.dimen.workout_activity_navigation_buttons_bottom_margin) + Utils.dpToPix(this, 50);
        return tabParams;
    }

    private void circularRevealActivity() {
        // Without intent extras the reveal animators are not created.
        if (getIntent() == null || getIntent().getExtras() == null) {
            return;
        }

        // The reveal is centered on half the real screen width and vertically on the button
        // position.
        int cx = RunningUtils.getRealScreenSize()[0] / 2;
        int cy = (int) getIntent().getFloatExtra("green_btn_center_y", 0);

        // Half the button height is added to the top y with integer division, so a 151 px button
        // adds 75.
        float centerY = cy + startRunBtn.startBtn.getHeight() / 2;

        // Width grows linearly from the button width to twice the screen width; its duration is
        // the width to height ratio times 1000 ms, e.g. 1080 by 2340 gives 461 ms, while the
        // height animation below always takes 1000 ms.
        ValueAnimator scaleAnimWidth = ValueAnimator.ofInt(startRunBtn.startBtn.getWidth(),
                RunningUtils.getRealScreenSize()[0] * 2);

        scaleAnimWidth.setDuration((int) ((double) RunningUtils.getRealScreenSize()[0] / RunningUtils.getRealScreenSize()[1] * 1000));
        scaleAnimWidth.setInterpolator(new LinearInterpolator());
        scaleAnimWidth.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Null check because animationEnd may remove and null the button while these
                // animators are still running.
                if (startRunBtn != null) {
                    startRunBtn.startBtn.getLayoutParams().width = (Integer) animation.getAnimatedValue();
                    startRunBtn.startBtn.requestLayout();
                }
            }
        });

        scaleAnimWidth.start();

        ValueAnimator scaleAnimHeight = ValueAnimator.ofInt(startRunBtn.startBtn.getHeight(), RunningUtils.getRealScreenSize()[1] * 2);
        scaleAnimHeight.setDuration(1000);
        scaleAnimHeight.setInterpolator(new LinearInterpolator());
        scaleAnimHeight.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (startRunBtn != null) {
                    startRunBtn.startBtn.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                    startRunBtn.startBtn.requestLayout();
                }
            }
        });
        scaleAnimHeight.start();


        // The final radius is the larger of the root's width and height.
        float finalRadius = Math.max(rootLayout.getWidth(), rootLayout.getHeight());

        // create the animator for this view (the start radius is zero)
        if (Settings.Global.getFloat(getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1) == 0) {
            // A system animator duration scale of 0 means animations are off, so the start and end
            // handlers run directly and the countdown starts without waiting.
            animationStart();
            animationEnd();
        } else {
            // The reveal waits 300 ms, then runs 1000 ms; its start listener shows and scales the
            // pager, and its end listener starts the countdown.
            Animator anim = ViewAnimationUtils.createCircularReveal(rootLayout, cx, (int) centerY, 0, finalRadius);
            anim.setDuration(1000);
            anim.setStartDelay(300);
            anim.start();

            anim.addListener(new BaseAnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    animationEnd();
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    animationStart();
                }
            });
        }


    }

    private void animationStart() {
        rootLayout.setVisibility(View.VISIBLE);

        // The pager scales from 70% to 100% about its center over 400 ms as the reveal begins.
        ScaleAnimation scaleAnimation = new ScaleAnimation(.7f, 1f, .7f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setDuration(400);
        mPager.startAnimation(scaleAnimation);

    }

    private void animationEnd() {
        animationEnd(true);
    }

    private void animationEnd(boolean startCountDown) {
        // The flag is set before startCountdown because that method proceeds only when
        // initialAnimationFinished or activityPaused is true.
        if (initialAnimationFinished == false) {
            initMap();
            initialAnimationFinished = true;

            if (startCountDown) {
                // If the service is not connected yet, startCountdown does nothing here and
                // onServiceConnected starts it later instead.
                startCountdown();
            }
            if (startRunBtn != null) {
                ((RelativeLayout) startRunBtn.getParent()).removeView(startRunBtn);
            }
            startRunBtn = null;
            workoutBottomBar.setBlock(false);
        }
    }

    @Override
    public void onWorkoutStarted() {
        // Besides switching the bar mode, this starts the 200 ms screen-update loop once the
        // workout itself begins.
        workoutBottomBar.updateWithMode(1);
        mHandler.postDelayed(new UpdateScreenRunnable(), SCREEN_UPDATES_DELAY);
    }


    private void startCountdown() {
        // Proceeds only after the reveal has finished or while the activity is paused, and only
        // with a connected manager.
        if (initialAnimationFinished || activityPaused) {
            if (mWorkoutManager != null) {
                // Free runs use the manager's own countdown; plan workouts pass the first
                // activity's value times 1000, e.g. a value of 10 gives 10000, and start the
                // timebased workout right after.
                if (mWorkoutInfo == null) {
                    mWorkoutManager.startCountdown();
                } else {
                    mWorkoutManager.startPlanCountDown(mWorkoutManager.firstActivity().value.intValue() * 1000);
                    mWorkoutManager.startTimebasedWorkout();
                }

                // Starts the 50 ms countdown polling loop; animationEnd does nothing once the
                // reveal has already finished.
                mHandler.postDelayed(UpdateCountdownRunnable, 50);
                animationEnd();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Before initMap these forwards are skipped.
        if (isMapInitialized) {
            mMapView.onPause();
        }
        activityPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (isMapInitialized) {
            mMapView.onResume();
        }

        // Refreshes the data box with the latest service values when returning to the screen.
        if (mWorkoutManager != null) {
            updateScreen();
        }

        activityPaused = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds each time the screen becomes visible; onStop unbinds, which also clears pending
        // handler callbacks.
        bindWorkoutManager();

        if (inCustomizeDisplay) {
            inCustomizeDisplay = false;
            mDataBox.updateTitlesText();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindWorkoutManager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isMapInitialized) {
            mMapView.stopBSplineThread();
            mMapView.onDestroy();
        }

        mPlanView.clearBitmaps();

        // Removes every pending runnable so no update loop touches views after destruction.
        mHandler.removeCallbacksAndMessages(null);
        // Tells the service the app is no longer in the foreground for its notification;
        // onServiceConnected passes true.
        updateAppNotification(false);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (isMapInitialized) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (isMapInitialized) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onBackPressed() {
        if (isLockMode) {
            // avoid finish workout when locked
            return;
        }

        // The exit dialog is built on first use and reused afterwards; its end button cancels the
        // workout.
        if (dialogExit == null) {
            dialogExit = new RunningGeneralDialog(getContext());
            dialogExit.setOnClickListener(R.string.workout_activity_end, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancelWorkout();
                }
            }).setTitleCustom(R.string.workout_activity_end_title).setMessage(R.string.workout_activity_end_message).setRedPositiveButton();
        }
        dialogExit.show();
    }

    private void updateAppNotification(boolean updateWithAppInForeground) {
        if (mWorkoutManager != null) {
            mWorkoutManager.updateForegroundNotification(updateWithAppInForeground);
        }
    }

    /**
     * Unbinding first stops the screen loops and clears mBound before the manager cancels, and the
     * remembered tab is reset for the next workout.
     */
    private void cancelWorkout() {
        unbindWorkoutManager();
        if (mWorkoutManager != null) {
            mWorkoutManager.cancelWorkout();
        }
        WorkoutActivity.this.finish(true);
        lastSelectedTab = -1;
    }

    private void bindWorkoutManager() {
        if (!mBound) {
            // Bind to WorkoutManager
            Intent intent = new Intent(this, TimebasedManager.class);
            // Without a plan workout the intent carries plan id "1" and workout id -1; otherwise
            // it carries the current plan id and selected workout from DataManager.
            intent.putExtra(INTENT_EXTRA_PLAN_ID, mWorkoutInfo == null ? "1" : DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID());
            intent.putExtra(INTENT_EXTRA_PLAN_WORKOUT_ID, mWorkoutInfo == null ? -1 : DataManager.getInstance().getCurrentRunPlanSelectedWorkout());
            // startService before bindService keeps the service running after onStop unbinds,
            // since a started service is not destroyed when its last client unbinds.
            startService(intent);

            bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindWorkoutManager() {
        if (mBound) {
            // Pending runnables are dropped first so the update loops stop while unbound, and
            // mBound is cleared before unbindService.
            mHandler.removeCallbacksAndMessages(null);
            mBound = false;
            unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mBound = true;
        // The binder hands back the manager object itself; the activity registers as both the
        // workout delegate and the timebased delegate.
        mWorkoutManager = ((TimebasedManager.LocalBinder) service).get();
        mWorkoutManager.setDelegate(this);
        mWorkoutManager.setTimebasedManagerDelegate(this);
        // Three cases: an active workout is restored with its screen loop, route and bar mode; a
        // running countdown gets its polling loop back; otherwise the workout is set up and its
        // countdown started.
        if (mWorkoutManager.isActive()) {
            //workout is active - restore last state
            mWorkoutInfo = mWorkoutManager.currentWorkout();
            mHandler.postDelayed(new UpdateScreenRunnable(), SCREEN_UPDATES_DELAY);
            updateScreen();

            int state;
            // A resumed workout maps to mode 3 when locked and 1 otherwise; a paused one maps to
            // 2.
            if (mWorkoutManager.isResumed()) {
                state = isLockMode ? 3 : 1;
            } else {
                state = 2;
            }

            // Redraws the route and paused segments already recorded by the service, so a
            // recreated activity shows the path so far.
            mMapView.restoreRouteIfExist(mWorkoutManager.isResumed(), mWorkoutManager.getPointsArraysList(), mWorkoutManager.getPausedPointsArrayList());

            workoutBottomBar.updateWithMode(state);

        } else if (mWorkoutManager.isCountdownActive()) {
            mWorkoutInfo = mWorkoutManager.currentWorkout();
            mHandler.postDelayed(UpdateCountdownRunnable, 50);
            workoutBottomBar.updateWithMode(mWorkoutInfo == null ? 5 : 6);
        } else {
            // setupWorkout must precede startCountdown, which in turn waits for the reveal to
            // finish before doing anything.
            mWorkoutManager.setupWorkout(mWorkoutInfo);
            startCountdown();
            workoutBottomBar.updateWithMode(mWorkoutInfo == null ? 5 : 6);
        }
        // The plan view is initialized again now that the manager can supply the current activity;
        // setupPager ran before binding and passed null.
        mPlanView.initView(mWorkoutInfo, mWorkoutManager != null ? mWorkoutManager.currentActivity() : null);

        updateAppNotification(true);
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only clears the flag; the manager reference is kept.
        mBound = false;
    }

    @Override
    public void onMapUpdateWithUserLocation(F22LocationPoint point) {
        // Map updates are dropped while unbound or before the map object is ready.
        if (mBound && mMapView.getGoogleMap() != null) {
            mMapView.setUserLocation(point);
        }
    }

    @Override
    public void onMapUpdateWithPoints(ArrayList<F22LocationPoint> points) {
        if (mBound && mMapView.getGoogleMap() != null) {
            mMapView.drawRoute(points);
        }
    }

    @Override
    public void onMapUpdateWhilePaused(ArrayList<F22LocationPoint> pausedPoints) {
        if (mBound && mMapView.getGoogleMap() != null) {
            mMapView.drawPausedRoute(pausedPoints);
        }
    }

    @Override
    public void onCountdownProgress(float progress, long millisUntilFinished) {
        // Both the plan view and the bottom bar show countdown progress from the same values.
        mPlanView.updateVisualContentForCountDown(progress, millisUntilFinished);
        workoutBottomBar.publishProgress(progress, millisUntilFinished);
    }

    @Override
    public void onWorkoutPaused() {
        // While paused, updateScreen passes -1 for current pace and speed because isResumed is
        // false.
        updateScreen();
        mMapView.addNewRoutePart();
    }

    @Override
    public void onWorkoutResumed() {
        mMapView.addNewPauseRoute();
    }

    @Override
    public void onWorkoutFinished(HistoryData info) {
        // A null history just closes the screen; otherwise WorkoutEntryActivity opens for the
        // saved history id and receives the last tab.
        if (info == null) {
            finish(true);
        } else {
            Intent startEntryActivity = new Intent(this, WorkoutEntryActivity.class);
            startEntryActivity.putExtra("extra_last_selected_tab", lastSelectedTab);
            startEntryActivity.putExtra("workout.entry.mode", 0);
            startEntryActivity.putExtra("workout.entry.history.data.id", info.getHistoryID());

            startActivity(startEntryActivity);
            finish();
        }
        lastSelectedTab = -1;
    }

    @Override
    public void onGpsSignalChange(int newSignal) {
        gpsSignalIndicator.gpsSignalDidChange(newSignal);
    }

    @Override
    public void onVoiceAlertStartPlaying() {
        updateScreen();
    }

    private void setHRValueText(int hrValue) {
        // Hides the heart-rate text when the value is zero or negative, while still setting the
        // text.
        heartRateValue.setVisibility(hrValue > 0 ? View.VISIBLE : View.GONE);
        heartRateValue.setText(String.valueOf(hrValue));
    }

    private void setCustomizeDisplayVisibility(boolean isMapType) {
        //when true the screen behaves like the map is open and the customize button is hidden
        isMapOpen = isMapType;

        // The button stays in the layout but is faded out and made unclickable on pages where it
        // does not apply.
        customizeDisplay.setClickable(!isMapType);
        customizeDisplay.animate().alpha(isMapType ? 0f : 1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
    }

    private void checkImage(int viewId) {
        // Clears all four tab icons, then activates only the one with the given id; an id not
        // found leaves none activated.
        ivMap.setActivated(false);
        ivData.setActivated(false);
        ivPlans.setActivated(false);
        ivMusic.setActivated(false);

        ImageView iv = findViewById(viewId);
        if (iv != null) {
            iv.setActivated(true);
        }
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar_workout);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Indicators are built in code and added to the toolbar container in this order, GPS
        // first, then heart rate.
        gpsSignalIndicator = new GPSSignalIndicator(this);
        heartRateIndicator = new HeartRateIndicator(this);
        customizeDisplay = Utils.findView(toolbar, R.id.workout_customize_display_btn);
        heartRateValue = Utils.findView(this, R.id.workout_hr_value);

        gpsSignalIndicatorToolbarContainer = Utils.findView(this, R.id.workout_toolbar_indicators_container);
        gpsSignalIndicatorToolbarContainer.addView(gpsSignalIndicator);
        gpsSignalIndicatorToolbarContainer.addView(heartRateIndicator);
    }


    private void setupPager() {

        mPager.addOnPageChangeListener(this);

        mDataBox = new WorkoutDataBox(getContext());

        mPlanView = new WorkoutPlanView(getContext());
        // Only onCreate calls this, before binding, so the plan view starts without a current
        // activity until onServiceConnected.
        mPlanView.initView(mWorkoutInfo, mWorkoutManager == null ? null : mWorkoutManager.currentActivity());

        mPager.setAdapter(new MyPagerAdapter());

        // Defaults apply only when the static tab is -1; otherwise the page from the previous
        // instance is restored.
        lastSelectedTab = lastSelectedTab == -1 ? (mWorkoutInfo == null ? 1 : 2) : lastSelectedTab; // 1 - workout_data_box, 2 - plan view

        mPager.setCurrentItem(lastSelectedTab);
        // Called directly so the customize button and tab icons match the initial page.
        onPageSelected(lastSelectedTab);
    }

    private void updateScreen() {
        updateScreen(false);
    }

    private void updateScreen(boolean updateOnlyLabels) {
        //current pace and speed are -1 while the workout is paused
        long currentStepPace = mWorkoutManager.isResumed() ? mWorkoutManager.getCurrentPace() : -1;
        double currentStepSpeed = mWorkoutManager.isResumed() ? mWorkoutManager.getCurrentSpeed() : -1;
        // Distance is converted from km to whole metres by truncation, e.g. 5.2347 km becomes
        // 5234; updateOnlyLabels is passed through to the data box.
        mDataBox.updateLabels(updateOnlyLabels, mWorkoutManager.getCurrentCalories(),
                (long) (mWorkoutManager.getCurrentDistanceInKm() * 1000),
                mWorkoutManager.getCurrentDuration(),
                mWorkoutManager.getAvgPace(),
                mWorkoutManager.getAvgSpeed(), currentStepPace, currentStepSpeed, mWorkoutManager.getCurrentBpm());

        // The toolbar heart-rate text changes only on full updates, which the screen loop runs
        // every fourth second.
        if (!updateOnlyLabels) {
            setHRValueText(mWorkoutManager.getCurrentBpm());
        }
    }

    //
    // WorkoutBottomBar callback
    //

    @Override
    public void onPlus10Click() {
        if (mWorkoutManager != null) {
            // Extends the countdown and logs the extension to analytics.
            mWorkoutManager.add10MoreSeconds();
            trackCountdownExtendedDeepAnalytics();
        }
    }

    @Override
    public void onSkipClick() {
        if (mWorkoutManager != null) {
            mWorkoutManager.skipCountdown();
        }
    }

    @Override
    public void onLockClick() {
        changeLockScreenState(true);
    }

    @Override
    public void onPauseClick() {
        if (mBound) {
            mWorkoutManager.pauseWorkout();
        }
    }

    @Override
    public void onResumeClick() {
        if (mBound) {
            mWorkoutManager.resumeWorkout();
        }
    }

    @Override
    public void onFinishClick() {
        if (mBound) {
            // Unbinding before finishing stops the update loops and map callbacks; the manager
            // reference stays set for the finish call.
            unbindWorkoutManager();
            mWorkoutManager.finishWorkout();
        }
    }

    @Override
    public void onUnlocked() {
        changeLockScreenState(false);
    }

    private void changeLockScreenState(boolean newLockMode) {
        // Lock mode blocks touches through blockView, dims the toolbar indicators to 30% and
        // disables them, hides the tab icons and disables the map's location button.
        blockView.setBlock(newLockMode);
        isLockMode = newLockMode;

        gpsSignalIndicatorToolbarContainer.animate().alpha(newLockMode?.3f:1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
        gpsSignalIndicator.setClickable(!newLockMode);
        heartRateIndicator.setClickable(!newLockMode);
        mMapView.setMyLocationButtonEnable(!newLockMode);

        // The customize button stays hidden whenever the current page hides it; otherwise it shows
        // at 30% when locked and fully when unlocked.
        customizeDisplay.animate().alpha(newLockMode ? (isMapOpen ? 0f : .3f) : (isMapOpen ? 0f : 1f)).setDuration(DEFAULT_ANIMATION_DURATION).start();

        ivMap.animate().alpha(newLockMode ? 0f : 1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
        ivData.animate().alpha(newLockMode ? 0f : 1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
        ivPlans.animate().alpha(newLockMode ? 0f : 1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
        ivMusic.animate().alpha(newLockMode ? 0f : 1f).setDuration(DEFAULT_ANIMATION_DURATION).start();
    }

    //
    // ViewPager.OnPageChangeListener
    //
    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {
        int selected = R.id.iv_workout_show_data_box;

        // Pages 0 and 2 hide the customize button and set isMapOpen; page 1 and any other index
        // show it.
        switch (i) {
            case 0: {
                setCustomizeDisplayVisibility(true);

                selected = R.id.iv_workout_show_locations;
                break;
            }
            case 1: {
                setCustomizeDisplayVisibility(false);
                selected = R.id.iv_workout_show_data_box;
                break;
            }
            case 2: {
                setCustomizeDisplayVisibility(true);

                selected = R.id.iv_workout_show_plans;
                break;
            }
            default: {
                setCustomizeDisplayVisibility(false);
                break;
            }
        }

        checkImage(selected);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    //
    // OnClick
    //
    @Override
    public void onClick(View v) {
        // Each check compares ids separately; the tab icons store the new static tab and log it
        // before switching pages.
        if (v.getId() == customizeDisplay.getId()) {
            Intent startOptionsActivityIntent = new Intent(this, ExtraOptionsActivity.class);
            startOptionsActivityIntent.putExtra("settings.extra.options", 2);
            startActivity(startOptionsActivityIntent);

            inCustomizeDisplay = true;
        }

        if (v.getId() == ivMap.getId()) {
            lastSelectedTab = 0;
            trackWorkoutSelectTabDeepAnalytics();
            mPager.setCurrentItem(0);
            // Only the map tab asks the map to animate its camera.
            mMapView.setShouldAnimateCamera(true);
        }
        if (v.getId() == ivData.getId()) {
            lastSelectedTab = 1;
            trackWorkoutSelectTabDeepAnalytics();
            mPager.setCurrentItem(1);
        }
        if (v.getId() == ivPlans.getId()) {
            lastSelectedTab = 2;
            trackWorkoutSelectTabDeepAnalytics();
            mPager.setCurrentItem(2);
        }
        if (v.getId() == ivMusic.getId()) {
            openMusicApp();
        }
    }

    private void openMusicApp() {
        MusicChooserActivity.startMusicApp(this);
        RunningAnalyticsManager.getInstance(this).trackMusicTappedEvent("Workout Screen");
    }

    //
    // TimebasedManagerDelegate
    //
    @Override
    public void didCompleteActiveWorkout(HistoryData historyInfo) {
        onWorkoutFinished(historyInfo);
    }

    @Override
    public void didCompleteCurrentActivity(ActivityData activityData, WorkoutInfo info) {
        //update content after notify

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 50 ms after the completion callback instead of inside it.
                updateVisualContentForActivityChange();
            }
        }, 50);
    }

    private void updateVisualContentForActivityChange() {
        ActivityData currentActivityData = mWorkoutManager.currentActivity();
        // Nothing happens without a current activity or a plan view.
        if (currentActivityData != null && mPlanView != null) {
            boolean isFirstActivity = isFirstActivity(currentActivityData);
            // First and last are decided by comparing activity ids with the manager's first and
            // last activities.
            boolean lastActivity = isLastActivity(currentActivityData);
            mPlanView.updateProgressViewModeForActivity(isFirstActivity, lastActivity);

            ActivityData activityAtIndex0 = mWorkoutManager.firstActivity();
            double timeLeftInCurrentActivity = mWorkoutManager.currentActivityTimeLeft();
            double timeSinceStart = mWorkoutManager.timeSinceStart();
            double totalWorkoutDuration = mWorkoutManager.totalWorkoutActiveTime();
            double nextPhaseTimeLeft = mWorkoutManager.nextActivityTimeLeft();
            double timeLeftToEndOfWorkout = mWorkoutManager.timeRemaining();

            mPlanView.updateVisualContentForTick(currentActivityData, activityAtIndex0,
                    timeLeftInCurrentActivity, timeSinceStart, totalWorkoutDuration,
                    nextPhaseTimeLeft, timeLeftToEndOfWorkout);
        }

    }

    private void refreshViews() {

        // Free runs have no plan workout, so the plan view is not refreshed on the ticks.
        if(mWorkoutManager.currentWorkout() == null) {
            return;
        }

        ActivityData currentActivityData = mWorkoutManager.currentActivity();
        double timeLeftInCurrentActivity = mWorkoutManager.currentActivityTimeLeft();

        ActivityData activityAtIndex0 = mWorkoutManager.firstActivity();
        double timeSinceStart = mWorkoutManager.timeSinceStart();
        double totalWorkoutDuration = mWorkoutManager.totalWorkoutActiveTime();
        double nextPhaseTimeLeft = mWorkoutManager.nextActivityTimeLeft();
        double timeLeftToEndOfWorkout = mWorkoutManager.timeRemaining();

        mPlanView.updateVisualContentForTick(currentActivityData, activityAtIndex0,
                timeLeftInCurrentActivity, timeSinceStart, totalWorkoutDuration,
                nextPhaseTimeLeft, timeLeftToEndOfWorkout);
    }

    private boolean isFirstActivity(ActivityData activityData) {
        // Compares intValue() of the ids, so equal values match even when the boxed objects
        // differ.
        return activityData.activityID.intValue() == mWorkoutManager.firstActivity().activityID.intValue();
    }

    private boolean isLastActivity(ActivityData activityData) {
        return activityData.activityID.intValue() == mWorkoutManager.lastActivity().activityID.intValue();

    }

    @Override
    public void didUpdateAdjustedStartDateToDate(Date date) {

    }

    public void nextActivityTap(View currentView) {
        // Skips to the next activity and refreshes the plan view at once instead of waiting for
        // the next 200 ms tick.
        mWorkoutManager.skipForward();
        updateVisualContentForActivityChange();
    }

    private void autoResumeWorkout() {

        // Polls every 50 ms until the service is bound, then unblocks the bar and clears whichever
        // auto pause is set; the workout case goes through the bar's own resume handler, the
        // countdown case restarts the countdown polling loop.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (mBound) {
                    workoutBottomBar.setBlock(false);

                    if (mWorkoutManager.isAutoPaused()) {
                        mWorkoutManager.setAutoPaused(false);
                        workoutBottomBar.onResumeClick();
                    } else if (mWorkoutManager.isAutoPaused_ActiveCountdown()) {
                        mWorkoutManager.setAutoPaused_ActiveCountdown(false);
                        mWorkoutManager.autoResumeCountdown();
                        mHandler.postDelayed(UpdateCountdownRunnable, 50);
                    }

                    return;
                }

                mHandler.postDelayed(this, 50);
            }
        }, 50);

    }

    /**
     * The Runnable runs every 200 ms while bound to the service and keeps updating the screen
     */
    private class UpdateScreenRunnable implements Runnable {
        /**
         * Second value of the last full update while running; starts at 0.
         */
        long lastUpdateSeconds;
        long notActiveLastUpdateSeconds;//We use this variable if the workout is paused or not active

        @Override
        public void run() {
            if (mBound) {
                double y = 0.0;
                // Running: a full update on each fourth second of duration, once per second value,
                // otherwise labels only; e.g. 8000 to 8999 ms is second 8, so only the first tick
                // in that range does the full update.
                if (mWorkoutManager.isActive() && mWorkoutManager.isResumed()) {
                    y = mWorkoutManager.getCurrentDuration();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds((long) y);
                    if (seconds % 4 == 0 && lastUpdateSeconds != seconds) {
                        lastUpdateSeconds = seconds;
                        updateScreen();
                    } else {
                        updateScreen(true);
                    }
                } else {
                    // When paused or inactive, only the heart rate is refreshed, on each fourth
                    // second of the time since initiation or pause.
                    y = mWorkoutManager.getTimeSinceInitiationOrPause();
                    long seconds = TimeUnit.MILLISECONDS.toSeconds((long) y);
                    if (seconds % 4 == 0 && notActiveLastUpdateSeconds != seconds) {
                        notActiveLastUpdateSeconds = seconds;

                        setHRValueText(mWorkoutManager.getCurrentBpm());
                        mDataBox.updateHeartRateBox(mWorkoutManager.getCurrentBpm());
                    }
                }
                // The plan view refreshes on every tick, and the loop reposts itself only while
                // bound, so unbinding ends it.
                refreshViews();
                mHandler.postDelayed(this, SCREEN_UPDATES_DELAY);
            }
        }
    }

    /**
     * Adapter for the viewPager.
     */
    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View item;
            // The same three view instances are returned every time: map at 0, data box at 1, plan
            // view at 2 and any other position.
            if (position == 0) {
                item = mMapView;
            } else if (position == 1) {
                item = mDataBox;
            } else {
                item = mPlanView;
            }

            container.addView(item);
            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View item = (View) object;
            // Removing the view is enough; the instance stays in its field and is added again when
            // the page is instantiated.
            container.removeView(item);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its view, so an identity comparison matches them.
            return view == object;
        }
    }
}
