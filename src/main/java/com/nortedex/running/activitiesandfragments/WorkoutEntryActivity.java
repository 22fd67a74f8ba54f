/*
 * Shows the detail screen for one saved workout record. A route map, or a placeholder strip, sits
 * behind a RecyclerView whose top spacer row leaves that strip visible. Below it the list holds
 * summary, plan-completion, split and heart-rate rows. onCreate loads the record by ID, wires the
 * toolbar and map, and builds the list once with empty split data. It then starts a background
 * HandlerThread that computes splits and heart-rate zones; that thread's message rebuilds the list
 * on the main thread, and map load and split load both report to checkIfSplitsAndMapReady, which
 * places route markers only after both finish. In end-of-workout mode (0), a remote selection
 * picks a premium popup, a rate dialog or an interstitial ad, and stopAllRemoteComponentsLogics
 * tears these helpers down.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.remotecomponent.RemoteComponentSelection;
import com.nortedex.running.R;
import com.nortedex.running.ads.BannerHandler;
import com.nortedex.running.ads.MyInterstitialAd;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.LocalPremium;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.InApp.LocalPremiumPopupUtils;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalRemoteComponentSelection;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.UserAction;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.viewholders.HeartRateGraphViewHolder;
import com.nortedex.running.viewholders.HeartRateViewHolder;
import com.nortedex.running.viewholders.SplitHeaderViewHolder;
import com.nortedex.running.viewholders.SplitRowViewHolder;
import com.nortedex.running.viewholders.SummaryViewHolder;
import com.nortedex.running.views.BlockableView;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.EntryMapView;
import com.nortedex.running.views.PaceDetailsView;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener, as the Handler.Callback of the split-loading thread, as the
 * split header's selection callback, as the summary row's click listener and as the premium
 * helper's callback target, so all of these events end in methods of this class.
 */
public class WorkoutEntryActivity extends BaseActivity implements View.OnClickListener, Handler.Callback, SplitHeaderViewHolder.OnSplitSelectedCallback, OnViewHolderClickListener, LocalPremium.LocalPremiumCallbacks {

    /**
     * One list entry: a row type from ListAdapter's TYPE_ constants, an optional payload (a
     * distance split or a heart-rate zone) and a one-shot animate flag that onViewAttachedToWindow
     * reads and then clears.
     */
    private class ViewHolderType {
        int type;
        boolean animate;
        Object object;


        ViewHolderType(int type) {
            this.type = type;
        }

        /**
         * The payload constructor turns animation on; the type-only constructor leaves the flag
         * false, so plain rows never animate.
         */
        ViewHolderType(int type, Object object) {
            this.type = type;
            this.object = object;
            this.animate = true;
        }


        public Object getObject() {
            return object;
        }

        public int getType() {
            return type;
        }

        boolean isAnimate() {
            return animate;
        }

        void setAnimate(boolean animate) {
            this.animate = animate;
        }
    }

    /**
     * Request code that ties the edit screen's result back to onActivityResult.
     */
    private static final int EDIT_ENTRY_REQUEST_CODE = 4;
    /**
     * Intent extra key read in onCreate; values 0, 1 and 2 map to the Map, Stats and Coach labels
     * sent with analytics, and any other value maps to none.
     */
    public static final String EXTRA_LAST_SELECTED_TAB = "extra_last_selected_tab";

    /**
     * Routes shorter than this many meters, measured after filtering, get the placeholder instead
     * of a map.
     */
    private static final int MIN_DISTANCE_IN_METERS = 10;
    /**
     * Height of the top strip where the map shows above the list: 22% of the real screen height,
     * e.g. 528 px on a 2400 px tall screen. It is computed once when the class loads. It sizes the
     * spacer row and the placeholder, and on screens under 2600 px the bottom padding row.
     */
    private static final int MAP_HIDDEN_SIZE = (int) (RunningUtils.getRealScreenSize()[1] * 0.22);
    /**
     * Map bottom padding used while the list covers the map. It is set only when the map reports
     * it has loaded, as root height minus the strip, e.g. 2000 - 528 = 1472 px, and stays 0 until
     * then.
     */
    private int MAP_BOT_PADDING;
    /**
     * Number of quick title taps needed before the record is copied, and the idle time in
     * milliseconds after which the tap count resets.
     */
    private static final int EXPORT_CLICK_COUNT_NUM = 4;
    private static final int EXPORT_CLICK_COUNT_RESET_DELAY = 250;
    private RelativeLayout rootView;
    private Handler mHandler;
    /**
     * True while the list is slid away and the map is interactive; back and the map button check
     * it to choose the direction.
     */
    private boolean mapOpen;
    /**
     * Target y for the list when it slides out: the full screen height, which puts the list's top
     * edge below the screen.
     */
    private int animateY;
    private EntryMapView mEntryMapView;
    private RecyclerView mRecyclerView;
    private ListAdapter mListAdapter;
    private CustomLayoutManager mLayoutManager;
    private ImageView mapAction;
    private LinearLayout btnBack;
    private TextView mShare;
    private FrameLayout placeHolder;
    /**
     * True when setupMapIfNeeded showed the map. False means the placeholder is used, split rows
     * are hidden and the spacer ignores taps.
     */
    private boolean isMapAvailable;
    /**
     * isSplitsLoading stays true until the background task's message arrives and is passed on to
     * the split header. animateHR lets heart-rate rows animate only in the first list that
     * contains them.
     */
    private boolean isSplitsLoading = true, isHeartRateAvailable, animateHR = true;

    private WorkoutInfo workoutInfo;
    /**
     * Stays -1 when the extra is absent.
     */
    private int lastSelectedTab = - 1;
    /**
     * 0 is the end-of-workout flow, and every other value is treated as history. The extra
     * defaults to 1 when extras exist but lack this key.
     */
    private int activityMode;
    private HistoryData mHistoryData;
    private TextView mTitle;
    /**
     * Count of quick title taps and the runnable that zeroes it; both are used only in history
     * mode.
     */
    private int exportBtnClickCounter;
    private Runnable exportBtnClickCounterRunnable;

    private PaceDetailsView paceDetailsView;
    /**
     * Splits for each distance. The background task replaces each list wholesale; until then they
     * are empty, so the first list built has no split section. getListBySplit picks one of them.
     */
    private ArrayList<RouteUtils.DistanceSplit> splits250 = new ArrayList<>();
    private ArrayList<RouteUtils.DistanceSplit> splits500 = new ArrayList<>();
    private ArrayList<RouteUtils.DistanceSplit> splits1000 = new ArrayList<>();
    private ArrayList<RouteUtils.DistanceSplit> splits2000 = new ArrayList<>();
    /**
     * Heart-rate zones and the three values from HealthUtils.getHeartRateValues, also filled by
     * the background task. With the initial zeros, buildListData treats heart rate as unavailable.
     */
    private ArrayList<HealthUtils.HeartRateZone> heartRateZones = new ArrayList<>();
    private int[] bpmValues = new int[3];
    /**
     * Fraction of screen height used for the bottom padding row on tall screens. buildListData
     * resets it to 0.3 and subtracts from it for each section it adds.
     */
    private float botPaddingMultiplier;
    /**
     * Both must be true before markers go on the map; whichever load finishes second triggers the
     * placement.
     */
    private boolean mapLoaded, splitsLoaded;
    /**
     * Overlay that blocks touches while a premium popup is loading.
     */
    private BlockableView blockableView;

    /**
     * The live rate dialog and premium helper, kept so that stopAllRemoteComponentsLogics can
     * dismiss or kill them.
     */
    private Dialog ratePopup;
    private LocalPremium m_localPremium;

    /**
     * The single banner AdView reused across banner row holders, and its handler.
     * StatsBannerViewHolder creates both lazily, and onDestroy releases the handler.
     */
    private AdView adView;
    private BannerHandler mStatsBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workout_entry);

        // Main-thread handler used for the export tap reset and for moving split results back onto
        // the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        mapOpen = false;
        // Initialises the Maps SDK before the map view's onCreate and initMapView run.
        MapsInitializer.initialize(this);

        // Without extras, mHistoryData stays null and activityMode keeps its default of 0.
        if (getIntent() != null && getIntent().getExtras() != null) {

            lastSelectedTab = getIntent().getExtras().getInt(WorkoutEntryActivity.EXTRA_LAST_SELECTED_TAB, -1);
            activityMode = getIntent().getExtras().getInt("workout.entry.mode", 1);

            String historyDataID = getIntent().getExtras().getString("workout.entry.history.data.id");
            // The record is looked up by ID and passed through HistoryData.calculate before
            // anything else reads it.
            mHistoryData = HistoryData.calculate(DataManager.getInstance().getHistoryDataWithID(historyDataID));
        }

        rootView = (RelativeLayout) Utils.findView(this, R.id.workout_entry_main_layout);
        placeHolder = (FrameLayout) Utils.findView(this, R.id.workout_entry_placeholder);
        mRecyclerView = (RecyclerView) Utils.findView(this, R.id.workout_entry_rv);
        blockableView = findViewById(R.id.entry_blockable_view);
        mLayoutManager = new CustomLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.addOnScrollListener(new RecyclerScrollListener());
        mEntryMapView = (EntryMapView) Utils.findView(this, R.id.workout_entry_map);
        // A MapView needs every lifecycle call forwarded to it, starting with onCreate and the
        // saved state; the overrides below forward the rest.
        mEntryMapView.onCreate(savedInstanceState);
        animateY = RunningUtils.getRealScreenSize()[1];

        // Order matters here. setMapExtraViews sets mapAction and paceDetailsView, which
        // setupMapIfNeeded uses. setToolbar finds mTitle, btnBack and mShare, which the back,
        // share and export setup use.
        setMapExtraViews();
        setToolbar();
        setupBackBtn(activityMode);
        setupShareBtn();
        setupMapIfNeeded();
        EdgeToEdgeHelper.addTopPaddingApi35(findViewById(R.id.toolbar_workout_entry));
        // The first adapter is built before splits exist. It shows only the spacer, summary,
        // optional banner and plan rows, plus the heart-rate upsell when that applies; the
        // background task's message rebuilds it later.
        setAdapter();
        // Starts a fresh background thread whose results come back through handleMessage.
        new LoadSplitThread(this).asyncLoadSplits();
        setLocationArrayExportButton();

        callComponentSelection();
        // Mode 0 is reported as Workout Screen, and any other mode as History Screen.
        trackEnterScreenDeepAnalytics(activityMode == 0 ? "Workout Screen" : "History Screen");
    }

    /**
     * Builds one analytics event describing the record and hands it to RunningAnalyticsManager.
     * Distance is the formatted analytics string parsed back to a double, or 0 when there is no
     * distance. Pace and speed are filled only when the pace is positive, and speed gets the km
     * unit label appended. org.json's put removes a key whose value is null, so a missing pace,
     * speed or plan name leaves that key out.
     */
    private void trackEnterScreenDeepAnalytics(String screenOriginNameID) {
        JSONObject analyticsObject = new JSONObject();
        double distance = mHistoryData.getDistanceMeters() > 0 ? Double.parseDouble(RunningUtils.getDistanceValueForAnalytics(mHistoryData.getDistanceMeters())) : 0;
        String pace = null;
        String speed = null;
        if (mHistoryData.getPaceMinKM() > 0) {
            pace = RunningUtils.getPaceValueForAnalytics(mHistoryData.getPaceMinKM());
            speed = String.format("%s %s", RunningUtils.getSpeedValueForAnalytics(mHistoryData.getPaceMinKM()), getString(R.string.pace_details_view_speed_km));
        }

        // Duration is stored in milliseconds and reported in whole seconds, e.g. 1,805,400 ms
        // becomes 1805.
        long duration = TimeUnit.MILLISECONDS.toSeconds(mHistoryData.getWorkoutDuration());
        int calories = (int) mHistoryData.getCaloriesBurned();
        String planName = null;
        RunPlan runPlan = DataManager.getInstance().getRunPlanByPlanID(mHistoryData.getWorkoutPlanID());
        if (runPlan != null) {
            planName = runPlan.getPlanShortName();
        }

        // A record counts as heart-rate monitored when it has at least one sample.
        boolean HRMonitored = mHistoryData.getHeartRateSamplesArray() != null && mHistoryData.getHeartRateSamplesArray().size() > 0;
        try {
            analyticsObject.put("Screen Origin", screenOriginNameID);
            analyticsObject.put("Distance", distance);
            analyticsObject.put("Avg Pace", pace);
            analyticsObject.put("Avg Speed", speed);
            analyticsObject.put("Duration", duration);
            analyticsObject.put("Calories", calories);
            analyticsObject.put("Completed Plan Name", planName);
            analyticsObject.put("Coach On", DataManager.getInstance().isCoachOn());
            analyticsObject.put("HR Monitored", HRMonitored);
            analyticsObject.put("Selected Workout Tab", getAnalyticsSelectedTabString());
            analyticsObject.put("Number of Manual Pauses", getNumberOfManualPauses());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RunningAnalyticsManager.getInstance(this).trackEnterWorkoutDetailsScreenEvent(analyticsObject);
    }

    /**
     * Counts pause actions in the record, e.g. pause, resume, pause gives 2; a null action list
     * gives 0.
     */
    private int getNumberOfManualPauses() {
        int result = 0;
        ArrayList<UserAction> userActions = mHistoryData.getUserActions();
        if (userActions != null){
            for (UserAction userAction : userActions) {
                if (userAction.getActionType() == UserAction.USER_ACTION_PAUSE_WORKOUT){
                    result ++;
                }
            }
        }
        return result;
    }

    private String getAnalyticsSelectedTabString() {
        if (lastSelectedTab == 0){
            return "Map";
        }else if (lastSelectedTab == 1){
            return "Stats";
        }else if (lastSelectedTab == 2){
            return "Coach";
        }
        return "none";
    }

    /**
     * Only in history mode is the hidden title gesture set up. It relies on mTitle having been
     * found by setToolbar.
     */
    private void setLocationArrayExportButton() {
        if (activityMode == 1) {
            exportBtnClickCounterRunnable = new ExportCounterResetRunnable();

            // Tapping the title repeatedly copies the raw record to the clipboard
            mTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap cancels the pending reset, counts itself and schedules a new reset
                    // 250 ms out, so the count builds only while taps come less than 250 ms apart.
                    // Taps at 0, 200, 400 and 600 ms reach 4; a 300 ms pause drops the count back
                    // to 0.
                    mHandler.removeCallbacks(exportBtnClickCounterRunnable);
                    exportBtnClickCounter++;
                    mHandler.postDelayed(exportBtnClickCounterRunnable, EXPORT_CLICK_COUNT_RESET_DELAY);

                    // From the fourth quick tap on, every further quick tap copies again until the
                    // count resets.
                    if (exportBtnClickCounter >= EXPORT_CLICK_COUNT_NUM) {
                        try {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            if (clipboard != null) {
                                // The whole record is serialised with Gson and appended to a fixed
                                // header text.
                                ClipData clip = ClipData.newPlainText("Location points copied", "\n\nOS: Android\n App version:3.9100\n App version code:692\n" +
                                        new Gson().toJson(mHistoryData));
                                clipboard.setPrimaryClip(clip);
                                Toast.makeText(WorkoutEntryActivity.this, "History record copied", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // If serialising or copying the whole record throws, a second attempt
                            // copies only the location points; if that also throws, the user sees
                            // a failure toast.
                            try {
                                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    ClipData clip = ClipData.newPlainText("Location points copied", "\n\nOS: Android\n App version:3.9100\n App version code:692\n" +
                                            new Gson().toJson(mHistoryData.getLocationPointsArray()));
                                    clipboard.setPrimaryClip(clip);
                                    Toast.makeText(WorkoutEntryActivity.this, "Location points copied", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception ignore) {
                                Toast.makeText(WorkoutEntryActivity.this, "Can't copy this record", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                }
            });
        }
    }

    /**
     * Builds a new adapter rather than updating the old one. The saved split choice is used only
     * when shouldUnlockPremiumFeatureForOlderVersion allows it; otherwise the list is forced to
     * split 3, the 1000 m splits.
     */
    private void setAdapter() {
        int split;
        if (RunningUtils.shouldUnlockPremiumFeatureForOlderVersion()) {
            split = AppSettings.getSplit();
        } else {
            split = 3;
        }

        mListAdapter = new ListAdapter(mHistoryData, buildListData(split));
        mRecyclerView.setAdapter(mListAdapter);
    }

    /**
     * Produces the ordered row list: spacer, summary, optional banner, divider, optional plan row,
     * optional split section, then the heart-rate section or its upsell, and finally bottom
     * padding. Each added section lowers botPaddingMultiplier, so the padding row shrinks as
     * content grows. For example, on a 2800 px screen with splits and heart rate but no plan row,
     * 0.3 - 0.1 - 0.1 = 0.1 gives a padding of about 280 px.
     */
    private ArrayList<Object> buildListData(int split) {
        botPaddingMultiplier = 0.3f;

        ArrayList<Object> list = new ArrayList<>();
        list.add(new ViewHolderType(ListAdapter.TYPE_SPACE));
        list.add(new ViewHolderType(ListAdapter.TYPE_SUMMARY));

        // Stats banner for non-premium users
        if (!LocalIAManager._isPremium()) {
            list.add(new ViewHolderType(ListAdapter.TYPE_STATS_BANNER));
        }
        list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));

        // The plan row appears only in end-of-workout mode. Non-premium users always get it, and
        // premium users only when the workout belongs to a plan. Only the premium branch sets
        // workoutInfo, which onBackPressed reads.
        if (activityMode == 0) {
            if (!LocalIAManager._isPremium()) {
                list.add(new ViewHolderType(ListAdapter.TYPE_PLAN_COMPLETE));
                list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));
                botPaddingMultiplier -= 0.1;
            } else {
                workoutInfo = DataManager.getInstance().getWorkoutInfoByRunPlan(mHistoryData.getWorkoutID(), mHistoryData.getWorkoutPlanID());
                if (workoutInfo != null) {
                    list.add(new ViewHolderType(ListAdapter.TYPE_PLAN_COMPLETE));
                    list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));
                    botPaddingMultiplier -= 0.1;
                }
            }
        }

        // An empty split list, as before the background task finishes, skips the whole split
        // section.
        ArrayList<RouteUtils.DistanceSplit> currentList = getListBySplit(split);
        if (RunningUtils.isValidArrayListAndHasValue(currentList)) {
            botPaddingMultiplier -= 0.1;
            list.add(new ViewHolderType(ListAdapter.TYPE_SPLITS_SELECTION));

            for (RouteUtils.DistanceSplit object : currentList) {
                list.add(new ViewHolderType(ListAdapter.TYPE_SPLIT_ROW, object));
            }

            list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));
        }

        // Heart rate counts as available only when the second bpm value is positive, the third is
        // above Integer.MIN_VALUE, and some time was spent with active heart rate.
        isHeartRateAvailable = bpmValues[1] > 0 && bpmValues[2] > Integer.MIN_VALUE && HealthUtils.getTotalTimeWithActiveHeartRate(heartRateZones) > 0;
        if (isHeartRateAvailable && RunningUtils.shouldUnlockPremiumFeatureForOlderVersion()) {
            // Takes 0.1 when the split section already took its share, otherwise 0.2, so splits
            // and heart rate together always remove 0.2.
            botPaddingMultiplier -= RunningUtils.isValidArrayListAndHasValue(currentList) ? 0.1 : 0.2;
            list.add(new ViewHolderType(ListAdapter.TYPE_HEART_RATE_HEADER));

            for (HealthUtils.HeartRateZone object : heartRateZones) {
                ViewHolderType vhType = new ViewHolderType(ListAdapter.TYPE_HEART_RATE_ROW, object);
                vhType.setAnimate(animateHR);
                list.add(vhType);
            }

            list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));
            // Cleared after the first list that shows heart-rate rows, so later rebuilds, such as
            // a split change, do not replay their animation.
            animateHR = false;
        } else if (!RunningUtils.shouldUnlockPremiumFeatureForOlderVersion()) {
            botPaddingMultiplier -= RunningUtils.isValidArrayListAndHasValue(currentList) ? 0.1 : 0.2;
            list.add(new ViewHolderType(ListAdapter.TYPE_HEART_RATE_HEADER));
            // Add Sample HR premium upsell
            list.add(new ViewHolderType(ListAdapter.TYPE_HR_SAMPLE));

            list.add(new ViewHolderType(ListAdapter.TYPE_DIVIDER));
        }

        list.add(new ViewHolderType(ListAdapter.TYPE_BOTTOM_PADDING));
        return list;
    }

    /**
     * Replaces the default title with the custom toolbar views. The view fields and the back
     * listener are set only when an action bar exists.
     */
    private void setToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_workout_entry);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            mTitle = (TextView) Utils.findView(toolbar, R.id.toolbar_workout_entry_title);
            mShare = (TextView) Utils.findView(toolbar, R.id.toolbar_workout_entry_tv_share);
            btnBack = (LinearLayout) Utils.findView(toolbar, R.id.toolbar_workout_entry_back);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            btnBack.setOnClickListener(this);
            setEntryTitle();
        }
    }

    /**
     * Shows the record's start date as the title; does nothing without a record.
     */
    private void setEntryTitle() {
        if (mHistoryData == null)
            return;

        String date = RunningUtils.getDateForWorkoutEntry(mHistoryData.getStartDate());
        mTitle.setText(date);
    }

    private void setMapExtraViews() {
        paceDetailsView = (PaceDetailsView) Utils.findView(this, R.id.workout_entry_pace_details);
        mapAction = (ImageView) Utils.findView(this, R.id.workout_entry_map_action);
        mapAction.setOnClickListener(this);
    }

    /**
     * Filters the points and merges in the user-action points before measuring them, the same
     * steps the background task uses. The placeholder is shown when there are no points, when the
     * route is under 10 m, or when the route's maximum course speed is 0, and its first child is
     * sized to the strip height.
     */
    private void setupMapIfNeeded() {
        ArrayList<F22LocationPoint> points = RouteUtils.filterPointsList(mHistoryData.getLocationPointsArray());
        points = RouteUtils.mergeLocationArrayWithUserActionPoints(points, mHistoryData.getUserActions());
        long distanceMeters = (long) (RouteUtils.kilometersRunWithLocationPoints(points) * 1000);

        if (mHistoryData == null || !RunningUtils.isValidArrayListAndHasValue(points) || distanceMeters < MIN_DISTANCE_IN_METERS
                || RouteUtils.getMaxCourseSpeed(points) == 0) {
            placeHolder.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, MAP_HIDDEN_SIZE);
            placeHolder.getChildAt(0).setLayoutParams(layoutParams);
            isMapAvailable = false;
        } else {
            isMapAvailable = true;
            mEntryMapView.setVisibility(View.VISIBLE);
            // On load the map is marked ready and markers are tried. MAP_BOT_PADDING is then taken
            // from the root's current height minus the strip, which is the part of the screen
            // covered by the list.
            mEntryMapView.initMapView(points, new EntryMapView.EntryMapCallbacks() {
                @Override
                public void notifyLoaded() {
                    mapLoaded = true;
                    checkIfSplitsAndMapReady();

                    MAP_BOT_PADDING = rootView.getHeight() - MAP_HIDDEN_SIZE;
                    mEntryMapView.setMapBotPadding(MAP_BOT_PADDING);
                }

                @Override
                public void notifyShowRateUs() {

                }
            });

            // Fills the pace panel that fades in when the map is opened.
            paceDetailsView.addValues(mHistoryData);
            setMapOpenButton();
        }
    }

    private void setupShareBtn() {
        if (mShare != null) {
            mShare.setVisibility(View.VISIBLE);
            mShare.setOnClickListener(this);
        }
    }

    /**
     * Mode 0 adds a Done text label inside the back button; other modes reveal the arrow already
     * present in the toolbar layout. It needs btnBack, which setToolbar finds.
     */
    private void setupBackBtn(int activityMode) {
        if (activityMode == 0) {
            RunningTextView tv = new RunningTextView(this);
            tv.setFont("gps_bold");
            tv.setTextColor(Utils.getColor(this, R.color.grey_147));
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, RunningUtils.getResources().getDimensionPixelSize(R.dimen.workout_entry_date_text_size));
            tv.setText(RunningUtils.getResources().getString(R.string.done));
            btnBack.addView(tv);
        } else {
            ImageView iv = (ImageView) Utils.findView(btnBack, R.id.toolbar_workout_entry_back_arrow);
            iv.setVisibility(View.VISIBLE);
        }
    }

    private void setMapOpenButton() {
        mapAction.setImageResource(R.drawable.workoutentry_openmap_btn);
    }

    private void setMapCloseButton() {
        mapAction.setImageResource(R.drawable.workoutentry_closemap_btn);
    }

    /**
     * Opens the edit screen for this record's ID and waits for its result in onActivityResult.
     */
    private void openEditActivity() {
        Intent intent = new Intent(this, ExtraOptionsActivity.class);
        intent.putExtra("settings.extra.options", 3);
        intent.putExtra("workout.entry.history.data.id", mHistoryData.getHistoryID());
        startActivityForResult(intent, EDIT_ENTRY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit that returns data is handled. The record is reloaded by the
        // returned ID and pushed into the adapter, and the summary row is told whether only the
        // title and notes changed.
        if (requestCode == EDIT_ENTRY_REQUEST_CODE && resultCode == RESULT_OK && data != null) {
            boolean onlyTitleNotesChanged = data.getBooleanExtra("edit.activity.remove.listeners", false);

            String edited_workeout_id = data.getStringExtra("workout.entry.history.data.id");
            mHistoryData = DataManager.getInstance().getHistoryDataWithID(edited_workeout_id);

            mListAdapter.updateHistoryData(mHistoryData);
            mListAdapter.updateSummaryView(onlyTitleNotesChanged);

            setEntryTitle();
            // Passes RESULT_OK on to this screen's caller so that it learns the record was edited.
            setResult(RESULT_OK);
        }
    }

    /**
     * Back first closes an open map instead of leaving. Otherwise, in end-of-workout mode the
     * reminder onboarding is launched when due, with its flag cleared first so it is not shown
     * again. When it is not launched and a plan workout was found, MainActivity's static flag is
     * set before the screen finishes.
     */
    @Override
    public void onBackPressed() {
        if (mapOpen) {
            slideUp();
            mapOpen = false;
            return;
        }

        if (Reminders.shouldShowAtEndWorkout() && (activityMode == 0)) {
            Reminders.setDontShowAtEndWorkout();
            startActivity(new Intent(this, OnBoardingReminderActivity.class));
        } else {
            if (workoutInfo != null) {
                MainActivity.gotocoachOnPlanWorkoutCompletion = true;
            }
        }

        finish(true);
    }

    /**
     * Each lifecycle step is forwarded to the MapView, as that view requires.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mEntryMapView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mEntryMapView.onResume();
    }

    /**
     * Besides the map, tears down any remote selection, popup and rate dialog, and releases the
     * stats banner if a banner row was ever created.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mEntryMapView.onDestroy();
        stopAllRemoteComponentsLogics();
        if (mStatsBanner != null) {
            mStatsBanner.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mEntryMapView.onLowMemory();
    }

    /**
     * Both save-state overloads forward to the map view, so its state is kept whichever one the
     * system calls.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        mEntryMapView.onSaveInstanceState(outState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mEntryMapView.onSaveInstanceState(outState);
    }

    /**
     * Open and close set mapOpen at once rather than when the animation ends, so a following
     * toggle is decided by the intended state.
     */
    private void openMapWithAnim() {
        slideDown();
        mapOpen = true;
    }

    private void closeMapWithAnim() {
        slideUp();
        mapOpen = false;
    }

    /**
     * Brings the list back to y 0 over 400 ms. At the start the list becomes visible, the map
     * button fades out and stops taking clicks, and the pace panel vanishes at once. At the end
     * scrolling is re-enabled, the map gets its bottom padding back and loses gestures and its
     * open state, and the button returns as open-map.
     */
    private void slideUp() {
        mRecyclerView.animate().y(0).setDuration(400L).setInterpolator(new FastOutLinearInInterpolator()).setListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mRecyclerView.setVisibility(View.VISIBLE);
                mapAction.setClickable(false);
                mapAction.animate().alpha(0).setDuration(300).start();
                paceDetailsView.animate().alpha(0).setDuration(0).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mLayoutManager.setCanScroll(true);
                mEntryMapView.setMapBotPadding(MAP_BOT_PADDING);
                mEntryMapView.enableGestures(false);
                mEntryMapView.setMapOpen(false);
                setMapOpenButton();
                mapAction.setClickable(true);
                mapAction.animate().alpha(1).setDuration(300).start();
            }
        }).start();
    }

    /**
     * Moves the list down to the screen height over 400 ms while the map moves to y 0 over 500 ms,
     * which undoes any parallax shift from scrolling. Scrolling is locked, map padding dropped and
     * gestures enabled from the start. At the end the list is hidden and scrolled to its first
     * row, matching the map's reset position, and the button and pace panel fade in.
     */
    private void slideDown() {
        mRecyclerView.animate().y(animateY).setDuration(400L).setInterpolator(new FastOutLinearInInterpolator()).setListener(new BaseAnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mLayoutManager.setCanScroll(false);
                mEntryMapView.animate().y(0).setDuration(500L).start();
                mEntryMapView.setMapBotPadding(0);
                mEntryMapView.enableGestures(true);
                mEntryMapView.setMapOpen(true);

                mapAction.setClickable(false);
                mapAction.animate().alpha(0).setDuration(300).start();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mRecyclerView.setVisibility(View.INVISIBLE);
                mRecyclerView.scrollToPosition(0);

                setMapCloseButton();
                mapAction.setClickable(true);
                mapAction.animate().alpha(1).setDuration(300).start();
                paceDetailsView.animate().alpha(1).setDuration(300).start();
            }
        }).start();
    }

    /**
     * History mode shows an interstitial straight away. End-of-workout mode first stops any
     * earlier selection, then asks the remote selection, with parameters built from the record's
     * plan, which component to show.
     */
    private void callComponentSelection() {
        if (activityMode != 0){
            MyInterstitialAd.getInstance(this).showInterstitial(this, "workout_summary_visit_interstitial");
        }else {
            stopAllRemoteComponentsLogics();
            JSONObject JSONobj = new JSONObject();
            ParametersCoordinator.fillJsonObjectForRemoteComponentSelection(this, JSONobj, "EndWorkout", DataManager.getInstance().getRunPlanByPlanID(mHistoryData.getWorkoutPlanID()));
            LocalRemoteComponentSelection.getInstance().selectRemoteComponentWithPosition(this, "EndWorkout", JSONobj, new RemoteComponentSelection.SelectionCallback() {
                @Override
                public void componentSelected(int chosenRC) {
                    // The choice is ignored if the screen is finishing or offline. Values 1, 2 and
                    // 4 lead to the premium popup, the rate dialog or an interstitial, and any
                    // other value does nothing. The blocking overlay is released in every case.
                    if (!isFinishing() && Utils.isNetworkAvailable(WorkoutEntryActivity.this)) {
                        switch (chosenRC) {
                            case 1:
                                showPremiumPopupIfNeeded("EndWorkout", "End Workout", false);
                                break;
                            case 2:
                                showRatePopup();
                                break;
                            case 4:
                                MyInterstitialAd.getInstance(WorkoutEntryActivity.this).showInterstitial(WorkoutEntryActivity.this, "workout_summary_visit_interstitial");
                                break;
                        }
                    }

                    blockableView.setBlock(false);
                }
            });
        }
    }

    /**
     * Creates a new LocalPremium with this activity as its callbacks and passes it the record's
     * plan and the force flag.
     */
    private void showPremiumPopupIfNeeded(String source, String trackingName, boolean forcePopupToShow) {
        RunPlan plan = DataManager.getInstance().getRunPlanByPlanID(mHistoryData.getWorkoutPlanID());
        m_localPremium = new LocalPremium(this, this);
        m_localPremium.decideShouldPop(source, trackingName, plan, forcePopupToShow);
    }

    /**
     * Used by taps on locked rows. With a network connection it shows the waiting circle and
     * blocks touches until a callback releases them, logs the tap and forces the popup. Offline,
     * and only if the screen is not finishing, it shows an error alert and logs that instead.
     */
    private void showPremiumPopup(String source, String trackingName) {
        if (Utils.isNetworkAvailable(this)) {
            if (blockableView != null) {
                blockableView.showThinkCircle();
                blockableView.setBlock(true);
            }
            AppEventsLogger.getInstance(this).logPremiumTapped(trackingName);
            showPremiumPopupIfNeeded(source, trackingName, true);
        }else if (!isFinishing()){
            com.nortedex.premiumpopup.utilities.Utils.showErrorAlert(this, LocalPremiumPopupUtils.callOnError(456, "App"));
            AppEventsLogger.getInstance(this).logPremiumNoInternetError(trackingName);
        }
    }

    /**
     * After a purchase the whole list is rebuilt, so rows that depend on premium status, such as
     * the banner and the plan row, are chosen again.
     */
    @Override
    public void onPurchaseComplete(boolean hasPurchase, String productID) {
        if (hasPurchase) {
            setAdapter();
        }
    }

    @Override
    public void releaseBlockView() {
        if (blockableView != null) {
            blockableView.setBlock(false);
        }
    }

    /**
     * A fully loaded popup no longer needs the touch block.
     */
    @Override
    public void OnPopupFullyLoaded(boolean isLoaded) {
        releaseBlockView();
    }

    /**
     * Dismissal or an error ends all remote component logic, including killing the premium helper.
     */
    @Override
    public void OnPopupDismissed() {
        stopAllRemoteComponentsLogics();
    }

    @Override
    public void onError(int errorCode, boolean notifyAndClose) {
        stopAllRemoteComponentsLogics();
    }

    /**
     * When neither kind of popup was shown, an interstitial is offered instead.
     */
    @Override
    public void onDecision(boolean showNG, boolean shownStandard) {
        if (!showNG && !shownStandard){
            MyInterstitialAd.getInstance(this).showInterstitial(this, "workout_summary_visit_interstitial");
        }
    }

    /**
     * If RateUsManager returns no dialog, an interstitial is shown in its place. The dialog is
     * kept so it can be dismissed later.
     */
    public void showRatePopup() {
        if (!isFinishing()) {
            ratePopup = RateUsManager.sharedInstance().alertRateUs(getContext(),
                    "EndWorkout");
            if (ratePopup == null) {
                MyInterstitialAd.getInstance(this).showInterstitial(this, "workout_summary_visit_interstitial");
            }
        }
    }

    /**
     * Resets everything the remote selection may have started. Each part is null-checked and
     * cleared, so the method can run repeatedly, e.g. before a new selection and again in
     * onDestroy.
     */
    public void stopAllRemoteComponentsLogics() {
        LocalRemoteComponentSelection.getInstance().stop();
        if (blockableView != null) {
            blockableView.setBlock(false);
        }

        if (m_localPremium != null) {
            m_localPremium.kill();
            m_localPremium = null;
        }

        if (ratePopup != null) {
            if (ratePopup.isShowing()) {
                ratePopup.dismiss();
            }
            ratePopup = null;
        }
    }

    /**
     * Only taps on the summary row open the edit screen.
     */
    @Override
    public void holderClick(int position) {
        if (mListAdapter.getItemViewType(position) == ListAdapter.TYPE_SUMMARY) {
            openEditActivity();
        }
    }

    /**
     * Rebuilds the rows for the chosen split size (see getListBySplit) and swaps them into the
     * existing adapter.
     */
    @Override
    public void splitSelected(int selectedSplit) {
        mListAdapter.updateList(buildListData(selectedSplit));
    }

    /**
     * Taps on locked splits open the premium popup with a tracking name chosen by mode.
     */
    @Override
    public void onLockedSplitClick() {
        String trackingName = activityMode == 0 ? "SplitsEndWorkout" : "SplitsHistory";
        showPremiumPopup("SummaryScreenHR_Splits", trackingName);
    }

    /**
     * Routes the back button, the map toggle and the share label.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.toolbar_workout_entry_back) {
            onBackPressed();
        } else if (id == R.id.workout_entry_map_action) {
            if (mapOpen) closeMapWithAnim();
            else openMapWithAnim();
        } else if (id == R.id.toolbar_workout_entry_tv_share) {
            onShareClick();
        }
    }

    private void onShareClick() {
        RunningUtils.share(this, mHistoryData, getSharePositionIdentifier(), getSharePositionName());
        RunningAnalyticsManager.getInstance(this).trackShareTappedEvent();
        AppEventsLogger.getInstance(this).logAppsFlyerShareEvent();
    }

    /**
     * Mode 1 maps to H and History, mode 0 to E and End workout, and anything else to an
     * underscore.
     */
    private String getSharePositionIdentifier() {
        if (activityMode == 1){
            return "H";
        }else if (activityMode == 0){
            return "E";
        }
        return "_";
    }

    private String getSharePositionName(){
        if (activityMode == 1){
            return "History";
        }else if (activityMode == 0){
            return "End workout";
        }
        return "_";
    }

    /**
     * Runs on the split thread's looper, because that thread's Handler was created with this
     * activity as its callback. It only marks loading as done, then posts to the main handler to
     * rebuild the list from the new splits and zones and to try placing markers.
     */
    @Override
    public boolean handleMessage(Message message) {
        isSplitsLoading = false;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                setAdapter();
                splitsLoaded = true;
                checkIfSplitsAndMapReady();
            }
        });
        return true;
    }

    /**
     * Markers always use the 250 m splits, whatever split size the list shows.
     */
    private void checkIfSplitsAndMapReady() {
        if (splitsLoaded && mapLoaded) {
            mEntryMapView.setMarkersArray(splits250);
        }
    }

    /**
     * Maps the split setting to a list: 1 is 250 m, 2 is 500 m, 3 is 1000 m and 4 is 2000 m; any
     * other value falls back to 1000 m.
     */
    private ArrayList<RouteUtils.DistanceSplit> getListBySplit(int split) {
        switch (split) {
            case 1:
                return splits250;
            case 2:
                return splits500;
            case 3:
                return splits1000;
            case 4:
                return splits2000;
        }

        return splits1000;
    }

    /**
     * Renders the ViewHolderType list built by buildListData. Each row's type is read from its
     * entry, and payload rows fetch their split or zone from the same list by adapter position.
     * Several binds read activity fields directly (isMapAvailable, isHeartRateAvailable,
     * bpmValues), so those must be current before the list is set.
     */
    private class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        static final int TYPE_SPACE = 100;
        static final int TYPE_SUMMARY = 101;
        static final int TYPE_PLAN_COMPLETE = 102;
        static final int TYPE_SPLITS_SELECTION = 103;
        static final int TYPE_SPLIT_ROW = 104;
        static final int TYPE_HEART_RATE_HEADER = 105;
        static final int TYPE_HEART_RATE_ROW = 106;
        static final int TYPE_DIVIDER = 107;
        static final int TYPE_BOTTOM_PADDING = 108;
        static final int TYPE_HR_SAMPLE = 109;
        private static final int TYPE_STATS_BANNER = 110;

        private HistoryData historyData;
        private ArrayList<Object> mList;

        private ListAdapter(HistoryData historyData, ArrayList<Object> list) {
            this.historyData = historyData;
            this.mList = list;
        }

        /**
         * Replaces the whole list and redraws every row.
         */
        private void updateList(ArrayList<Object> mList) {
            this.mList = mList;
            notifyDataSetChanged();
        }

        private void updateHistoryData(HistoryData historyData) {
            this.historyData = historyData;
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        /**
         * Creates a holder for each row type; unknown types fall back to a spacer row.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == TYPE_SPACE) {
                View spaceView = LayoutInflater.from(getContext()).inflate(R.layout.space_view_holder, parent, false);
                return new SpaceViewHolder(spaceView);
            } else if (type == TYPE_SUMMARY) {
                View summaryView = LayoutInflater.from(getContext()).inflate(R.layout.summary_view_holder, parent, false);
                return new SummaryViewHolder(summaryView, WorkoutEntryActivity.this, WorkoutEntryActivity.this);
            } else if (type == TYPE_PLAN_COMPLETE) {
                View plansCompleteView = LayoutInflater.from(getContext()).inflate(R.layout.plan_complete_view_holder, parent, false);
                return new PlanViewHolder(plansCompleteView);
            } else if (type == TYPE_SPLITS_SELECTION) {
                View splitsView = LayoutInflater.from(getContext()).inflate(R.layout.splits_selection_header, parent, false);
                return new SplitHeaderViewHolder(splitsView, WorkoutEntryActivity.this);
            } else if (type == TYPE_SPLIT_ROW) {
                View splitRowView = LayoutInflater.from(getContext()).inflate(R.layout.split_row, parent, false);
                return new SplitRowViewHolder(splitRowView);
            } else if (type == TYPE_HEART_RATE_HEADER) {
                View heartRateView = LayoutInflater.from(getContext()).inflate(R.layout.heart_rate_zones_header, parent, false);
                return new HeartRateViewHolder(heartRateView);
            } else if (type == TYPE_HR_SAMPLE) {
                View heartRateView = LayoutInflater.from(getContext()).inflate(R.layout.sample_hr_view_holder, parent, false);
                return new SampleHRViewHolder(heartRateView);
            } else if (type == TYPE_HEART_RATE_ROW) {
                View heartRateRowView = LayoutInflater.from(getContext()).inflate(R.layout.heart_rate_row, parent, false);
                return new HeartRateGraphViewHolder(heartRateRowView);
            } else if (type == TYPE_DIVIDER) {
                View dividerView = LayoutInflater.from(getContext()).inflate(R.layout.workout_entry_list_divider, parent, false);
                return new DividerViewHolder(dividerView);
            } else if (type == TYPE_STATS_BANNER) {
                // The banner row is a plain frame that receives the shared AdView.
                Context context = getContext();
                FrameLayout frame = new FrameLayout(context);
                return new StatsBannerViewHolder(frame);
            } else if (type == TYPE_BOTTOM_PADDING) {
                Context context = getContext();
                View bottomPadding = new View(context);
                int bottommPaddingSize;
                // Tall screens (2600 px or more) size the padding from botPaddingMultiplier as it
                // stands when this holder is created, e.g. 2800 × 0.2 = 560 px. Other screens
                // always use the strip height.
                if (RunningUtils.getRealScreenSize()[1] >= 2600) {
                    bottommPaddingSize = (int) (RunningUtils.getRealScreenSize()[1] * botPaddingMultiplier);
                } else {
                    bottommPaddingSize = MAP_HIDDEN_SIZE;
                }

                bottomPadding.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottommPaddingSize));
                bottomPadding.setBackgroundColor(Utils.getColor(WorkoutEntryActivity.this, R.color.workout_entry_data_bg));
                return new BotPaddingViewHolder(bottomPadding);
            }
            View spaceView = LayoutInflater.from(getContext()).inflate(R.layout.space_view_holder, parent, false);
            return new SpaceViewHolder(spaceView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The spacer opens the map on tap only when a map exists.
            if (getItemViewType(position) == TYPE_SPACE) {
                ((SpaceViewHolder) holder).enableClickListener(isMapAvailable);
            } else if (getItemViewType(position) == TYPE_PLAN_COMPLETE) {
                // Non-premium users see the lets-go button; premium users see the plan sentence
                // and icon instead.
                boolean isPremium = LocalIAManager._isPremium();
                if (!isPremium) {
                    ((PlanViewHolder) holder).letsGo.setVisibility(View.VISIBLE);
                } else {
                    ((PlanViewHolder) holder).letsGo.setVisibility(View.GONE);
                    ((PlanViewHolder) holder).completionSentence.setText(getPlanCompleteSentence());
                    ((PlanViewHolder) holder).plan_Icon.setImageResource(getPlanIconResource());
                }
            } else if (getItemViewType(position) == TYPE_SUMMARY) {
                ((SummaryViewHolder) holder).reset(historyData);
            } else if (getItemViewType(position) == TYPE_SPLITS_SELECTION) {
                ((SplitHeaderViewHolder) holder).setVisibility(isMapAvailable);
                ((SplitHeaderViewHolder) holder).reset(mHistoryData.getWorkoutDuration(), isSplitsLoading);
            } else if (getItemViewType(position) == TYPE_SPLIT_ROW) {
                ((SplitRowViewHolder) holder).setVisibility(isMapAvailable);
                // Split rows are hidden when there is no map and are filled from their payload
                // only when the map exists. Each row is scaled against the whole workout duration.
                if (isMapAvailable) {
                    ViewHolderType vhType = (ViewHolderType) mList.get(holder.getAdapterPosition());
                    RouteUtils.DistanceSplit split = (RouteUtils.DistanceSplit) vhType.getObject();
                    ((SplitRowViewHolder) holder).reset(historyData.getWorkoutDuration(),
                            split.getMeters(), split.getDuration(), split.getPace(), split.getFactor(), split.isFastest());
                }
            } else if (getItemViewType(position) == TYPE_HEART_RATE_HEADER) {
                // The header shows the three bpm values only when data exists and the feature is
                // unlocked; otherwise it hides them, as in the upsell case.
                if (isHeartRateAvailable && RunningUtils.shouldUnlockPremiumFeatureForOlderVersion()) {
                    ((HeartRateViewHolder) holder).showValues(
                            bpmValues[0],
                            bpmValues[1],
                            bpmValues[2]);
                } else {
                    ((HeartRateViewHolder) holder).hideValues();
                }

            } else if (getItemViewType(position) == TYPE_HEART_RATE_ROW) {
                ((HeartRateGraphViewHolder) holder).setVisibility(isHeartRateAvailable);
                // Zone rows are filled from their payload only when heart-rate data is available.
                if (isHeartRateAvailable) {
                    ViewHolderType vhType = (ViewHolderType) mList.get(holder.getAdapterPosition());
                    HealthUtils.HeartRateZone heartRateZone = (HealthUtils.HeartRateZone) vhType.getObject();
                    ((HeartRateGraphViewHolder) holder).reset(heartRateZone);
                }
            }
        }

        /**
         * Plays a row's progress animation the first time it is attached and then clears the flag,
         * so scrolling the row back into view shows it without animating.
         */
        @Override
        public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            ViewHolderType vhType = (ViewHolderType) mList.get(holder.getAdapterPosition());

            if (holder.getItemViewType() == TYPE_SPLIT_ROW) {
                ((SplitRowViewHolder) holder).animateProgress(vhType.isAnimate());
            } else if (holder.getItemViewType() == TYPE_HEART_RATE_ROW) {
                ((HeartRateGraphViewHolder) holder).animateProgress(vhType.isAnimate());
            }

            vhType.setAnimate(false);
        }


        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            return ((ViewHolderType) mList.get(position)).getType();
        }

        /**
         * Looks for the summary holder among the laid-out rows, tells it whether only the title
         * and notes changed, and rebinds it so that reset reads the new historyData.
         */
        void updateSummaryView(boolean onlyTitleNotesChanged) {

            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder instanceof SummaryViewHolder) {
                    ((SummaryViewHolder) viewHolder).invalidateSummaryView(onlyTitleNotesChanged);
                    notifyItemChanged(i);
                }
            }
        }

        /**
         * Returns an empty string when the workout is not part of a plan.
         */
        private String getPlanCompleteSentence() {
            String description = "";
            WorkoutInfo info = DataManager.getInstance().getWorkoutInfoByRunPlan(mHistoryData.getWorkoutID(), mHistoryData.getWorkoutPlanID());
            if (info != null) {
                int week = info.getWeekNumber();
                int day = info.getDayNumber();

                if (week != 0 && day != 0) {
                    String completionIDSource = RunningUtils.getFinishSentenceNameID(DataManager.getInstance().getRunPlanByPlanID(mHistoryData.getWorkoutPlanID()), false);
                    if (DataManager.getInstance().isLastWorkoutInPLan(info, mHistoryData.getWorkoutPlanID()) && !TextUtils.isEmpty(completionIDSource)) {
                        // replaceAll takes a regex, so '!.' matches '!' followed by any one
                        // character and keeps only the '!'; e.g. 'Done!.' becomes 'Done!'.
                        description = Utils.getStringFromResForName(getContext(), "workout_entry_" + completionIDSource).replaceAll("!.", "!");
                    } else {
                        // With week 3 and day 2 this reads: prefix, the week word, 3, the day
                        // word, 2, separated by single spaces.
                        description = String.format("%s %s %s %s %s",
                                RunningUtils.getResources().getString(R.string.workout_entry_plan_finish_sentence_prefix),
                                RunningUtils.getResources().getString(R.string.week),
                                week, RunningUtils.getResources().getString(R.string.day),
                                day);
                    }
                } else {
                    // A week or day of 0 makes the sentence use the workout ID shown one-based,
                    // e.g. ID 4 appears as 5.
                    description = String.format("%s %s %s",
                            RunningUtils.getResources().getString(R.string.workout_entry_plan_finish_sentence_prefix),
                            RunningUtils.getResources().getString(R.string.start_run_option),
                            info.getWorkoutID() + 1);
                }
            }

            return description;
        }


        /**
         * Looks up the drawable named after the record's plan ID.
         */
        private int getPlanIconResource() {
            return RunningUtils.resourceIdForDrawableName("plans_icon_" + mHistoryData.getWorkoutPlanID());
        }

        /**
         * Only one AdView exists. A new holder reuses it by first removing it from the frame that
         * held it, since an Android view can have only one parent, and then adds it here.
         * BannerHandler is created and attached once, by the first holder.
         */
        class StatsBannerViewHolder extends RecyclerView.ViewHolder {

            StatsBannerViewHolder(FrameLayout frame) {
                super(frame);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                frame.setLayoutParams(params);

                if (adView == null) {
                    adView = new AdView(frame.getContext());
                    adView.setAdSize(AdSize.SMART_BANNER);
                    adView.setAdUnitId(getString(R.string.ad_view_workout_summary_stats_banner_unit_id));
                    adView.setBackgroundColor(ContextCompat.getColor(frame.getContext(), R.color.workout_entry_data_bg));
                } else {
                    ((FrameLayout) adView.getParent()).removeAllViews();
                }
                frame.addView(adView);

                if (mStatsBanner == null) {
                    mStatsBanner = new BannerHandler();
                    mStatsBanner.onCreate(adView);
                }
            }
        }

        /**
         * Transparent top row as tall as the map strip, so the map or placeholder shows through
         * above the summary.
         */
        class SpaceViewHolder extends RecyclerView.ViewHolder {
            private View view;

            SpaceViewHolder(View itemView) {
                super(itemView);
                view = Utils.findView(itemView, R.id.space_view_holder);
                view.setBackgroundColor(Color.TRANSPARENT);
                itemView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MAP_HIDDEN_SIZE));
            }

            /**
             * Passing null removes any listener set by an earlier bind.
             */
            private void enableClickListener(boolean enable) {
                view.setOnClickListener(enable ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMapWithAnim();
                    }
                } : null);
            }
        }

        /**
         * Upsell row shown when heart rate is locked; its button opens the premium popup.
         */
        class SampleHRViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView premiumButton;

            SampleHRViewHolder(View itemView) {
                super(itemView);
                premiumButton = (ImageView) Utils.findView(itemView, R.id.iv_sample_hr_premium);
                premiumButton.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                String trackingName;
                if (activityMode == 0) {
                    trackingName = "HeartRateEndWorkout";
                } else {
                    trackingName = "HeartRateHistory";
                }
                showPremiumPopup("SummaryScreenHR_Splits", trackingName);
            }
        }

        /**
         * The lets-go button sets MainActivity's static flag and finishes this screen.
         */
        class PlanViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            TextView completionSentence;
            ImageView plan_Icon;
            TextView letsGo;

            PlanViewHolder(View itemView) {
                super(itemView);
                completionSentence = (TextView) Utils.findView(itemView, R.id.view_holder_plan_complete_sentence);
                plan_Icon = (ImageView) Utils.findView(itemView, R.id.view_holder_plan_complete_icon);
                letsGo = itemView.findViewById(R.id.view_holder_lets_go_button);
                letsGo.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                MainActivity.gotocoachOnPlanWorkoutCompletion = true;
                finish(true);
            }
        }

        class DividerViewHolder extends RecyclerView.ViewHolder {
            DividerViewHolder(View itemView) {
                super(itemView);
            }
        }

        class BotPaddingViewHolder extends RecyclerView.ViewHolder {

            BotPaddingViewHolder(View itemView) {
                super(itemView);
            }
        }
    }

    /**
     * Background HandlerThread used for one load. The constructor must start the thread before
     * calling getLooper, which waits for the looper to exist. It then builds a Handler whose
     * messages go to the given callback on this thread.
     */
    private class LoadSplitThread extends HandlerThread {

        private Handler sHandler;

        LoadSplitThread(Handler.Callback handlerCallback) {
            super("loadSplit.thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
            start();
            sHandler = new Handler(getLooper(), handlerCallback);
        }

        void asyncLoadSplits() {
            sHandler.post(new Task());
        }


        private class Task implements Runnable {

            @Override
            public void run() {
                // The message carries no data; it only signals that the fields have been replaced.
                Message msg = Message.obtain();

                // All work, including sending the message, happens only when the GPS manager is
                // bound. Otherwise the thread just quits and the list keeps its initial content.
                if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
                    // Uses the same filtering and merging as setupMapIfNeeded, so the splits
                    // follow the drawn route.
                    ArrayList<F22LocationPoint> points = RouteUtils.filterPointsList(mHistoryData.getLocationPointsArray());
                    points = RouteUtils.mergeLocationArrayWithUserActionPoints(points, mHistoryData.getUserActions());
                    long distanceMeters = (long) (RouteUtils.kilometersRunWithLocationPoints(points) * 1000);

                    splits250 = RouteUtils.build250SplitsArray(mHistoryData.getWorkoutDuration(), distanceMeters, points);
                    splits500 = RouteUtils.build500SplitsArray(mHistoryData.getWorkoutDuration(), distanceMeters, points);
                    splits1000 = RouteUtils.build1000SplitsArray(mHistoryData.getWorkoutDuration(), distanceMeters, points);
                    splits2000 = RouteUtils.build2000SplitsArray(mHistoryData.getWorkoutDuration(), distanceMeters, points);

                    heartRateZones = HealthUtils.getHeartRateList(mHistoryData.getHeartRateSamplesArray());

                    // Every bpm sample across all zones goes into one list, from which the three
                    // summary values are derived.
                    ArrayList<Integer> bpmList = new ArrayList<>();
                    for (HealthUtils.HeartRateZone heartRate : heartRateZones) {
                        bpmList.addAll(heartRate.getBpmArray());
                    }
                    bpmValues = HealthUtils.getHeartRateValues(bpmList);

                    sHandler.sendMessage(msg);
                }
                // quitSafely still delivers messages that are already due, so the message sent
                // above reaches handleMessage before the looper stops.
                quitSafely();
            }
        }
    }

    /**
     * Parallax: the map or placeholder moves up by half the scroll distance, e.g. a dy of 100 px
     * shifts it up 50 px.
     */
    private class RecyclerScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (isMapAvailable) {
                mEntryMapView.setY(mEntryMapView.getY() - (float) dy / 2f);
            } else {
                placeHolder.setY(placeHolder.getY() - (float) dy / 2f);
            }
            super.onScrolled(recyclerView, dx, dy);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // Once scrolling stops with the first row fully visible, the offset snaps back to 0
            // and any accumulated shift is cleared.
            if (newState == RecyclerView.SCROLL_STATE_IDLE && mLayoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                if (isMapAvailable) {
                    mEntryMapView.setY(0);
                } else {
                    placeHolder.setY(0);
                }
            }
            super.onScrollStateChanged(recyclerView, newState);
        }
    }

    /**
     * Posted after each title tap; it runs only if no further tap follows within the reset delay.
     */
    private class ExportCounterResetRunnable implements Runnable {
        @Override
        public void run() {
            exportBtnClickCounter = 0;
        }
    }

    /**
     * Layout manager whose vertical scrolling can be switched off while the map is open.
     */
    public class CustomLayoutManager extends LinearLayoutManager {

        private boolean canScroll;

        CustomLayoutManager(Context context) {
            super(context);
            canScroll = true;
        }

        void setCanScroll(boolean enable) {
            canScroll = enable;
        }

        @Override
        public boolean canScrollVertically() {
            return canScroll && super.canScrollVertically();
        }
    }
}
