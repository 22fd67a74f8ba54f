/*
 * Runs the home screen: a scrolling list with the plan's workout details, a start button, summary
 * totals and the newest saved runs, plus GPS and heart-rate indicators in the toolbar, a banner ad
 * and a toolbar slot that holds either a premium button or a coach switch. Pressing start scrolls
 * the list to the top, records the button's position, then checks location permission, Google Play
 * services, GPS availability and any still-running workout service before WorkoutActivity is
 * launched. currentWorkoutIndex is shared between the adapter, which sets it when a day is picked,
 * and the start flow, which reads it. showGPSSignalDialog and pendingTask decide whether a
 * finished permission or Play services step shows the GPS strength alert or carries on starting a
 * workout. On the first creation with the launch argument, a remote selection may open a premium
 * or rate popup, and stopAllRemoteComponentsLogics tears all of these popups down.
 */
package com.nortedex.running.activitiesandfragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.remotecomponent.RemoteComponentSelection;
import com.nortedex.running.R;
import com.nortedex.running.ads.BannerHandler;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.LocalPremium;
import com.nortedex.running.helpers.RunPermissionHelper;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.InApp.LocalPremiumPopupUtils;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalRemoteComponentSelection;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.viewholders.HistoryRowViewHolder;
import com.nortedex.running.viewholders.WorkoutDetailsViewHolder;
import com.nortedex.running.views.BlockableView;
import com.nortedex.running.views.GPSSignalIndicator;
import com.nortedex.running.views.HeartRateIndicator;
import com.nortedex.running.views.HistoryListItemDecoration;
import com.nortedex.running.views.LinearLayoutManagerWithSmoothScroller;
import com.nortedex.running.views.RunningGeneralDialog;
import com.nortedex.running.views.RunningProfileSelectionDialog;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.running.views.StartRunButton;
import com.nortedex.running.views.SummaryView;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONObject;

/**
 * Acts as its own listener for GPS indicator taps, location permission results and premium popup
 * events, so those callbacks all run against this fragment's fields.
 */
public class MainFragment extends Fragment implements GPSSignalIndicator.CheckPermissionOnClick, RunPermissionHelper.OnPermissionCheckedCallback, LocalPremium.LocalPremiumCallbacks {

    //region variables
    private static final int HISTORY_LIST_DISPLAY_SIZE = 5;
    /**
     * Argument key for the launch flag; onActivityCreated removes it once it has been read, so the
     * launch popups run once per arguments bundle.
     */
    private static final String KEY_IS_APP_LAUNCH = "is_al";


    /**
     * Used only to retry startWorkoutActivity; its queue is cleared before each repost, so at most
     * one retry is pending.
     */
    private Handler mHandler;
    private RecyclerView mRecyclerView;
    private GPSSignalIndicator mGpsSignalIndicator;
    /**
     * Overlay whose alpha follows scrolling; onResume sets it back to 0 because a new adapter
     * starts at the top of the list.
     */
    private View blurBg;
    /**
     * Created in initAd for each new view, replacing the previous one, and released in onDestroy.
     */
    private BannerHandler mBanner;
    private AdView adView;
    private HeartRateIndicator mHeartRateIndicator;
    private LinearLayoutManagerWithSmoothScroller mLayoutManager;

    /**
     * Toolbar height plus the start button's top, measured after the scroll to position 0 ends;
     * passed to WorkoutActivity as "green_btn_center_y".
     */
    private float currentStartBtnY;
    /**
     * Taken from the activity layout, so it is null before onActivityCreated; every use outside
     * the start button checks it for null.
     */
    private BlockableView blockableView;
    /**
     * True while a permission request started from the GPS indicator is in flight, so a grant
     * shows the GPS strength alert instead of starting a workout; it is cleared once handled.
     */
    private boolean showGPSSignalDialog;
    /**
     * Set when a resolvable Play services error dialog is shown and posted from onActivityResult
     * when the user resolves it; cleared after any result for that request code.
     */
    private PendingTask pendingTask;
    /**
     * Current premium popup decision; killed and nulled by stopAllRemoteComponentsLogics, and
     * while it is non-null the launch popups are not started again.
     */
    private LocalPremium m_localPremium;
    private Dialog ratePopup;
    /**
     * Toolbar view found by its "premium_button" tag; stays null when the toolbar has no such
     * view, in which case the coach switch is shown instead.
     */
    private View premiumBtn;
    /**
     * Built on first need in startWorkout and reused for later starts.
     */
    private RunningGeneralDialog enableLocationDialog;
    /**
     * Built on first need in startWorkoutActivity and reused for later power-day starts.
     */
    private RunningGeneralDialog startFreeRunDialog;
    /**
     * -1 until the first adapter takes it from DataManager; it lives on the fragment, so a day
     * picked in the list survives the adapter rebuild in every onResume.
     */
    private int currentWorkoutIndex = -1;
    /**
     * Size of the whole history before it is cut to five; it is updated only when the history has
     * entries.
     */
    private int historyListSize;
//endregion

    //region static methods
    static MainFragment newInstance(boolean isAppLaunch) {
        // The launch flag travels in the arguments bundle, so the fragment manager keeps it when
        // it recreates the fragment.
        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_APP_LAUNCH, isAppLaunch);
        MainFragment fragment = new MainFragment();
        fragment.setArguments(args);
        return fragment;
    }
    //endregion

    //region life cycle
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Created here so startWorkoutActivity can post its retries onto this fragment's own
        // queue.
        mHandler = new Handler();
        mHeartRateIndicator = new HeartRateIndicator(getActivity());
        blurBg = Utils.findView(rootView, R.id.main_fragment_blur_view);
        mRecyclerView = (RecyclerView) Utils.findView(rootView, R.id.main_fragment_rv);
        mLayoutManager = new LinearLayoutManagerWithSmoothScroller(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Scrolling drives the alpha of blurBg; see BlurScrollListener.
        mRecyclerView.addOnScrollListener(new BlurScrollListener());
        mRecyclerView.addItemDecoration(new HistoryListItemDecoration());
        mRecyclerView.setHasFixedSize(true);
        // Lets list rows draw outside their own bounds instead of being clipped.
        mRecyclerView.setClipChildren(false);
        mHeartRateIndicator.setOnClickListener(new OnHeartRateClickListener());
        adView = (AdView) Utils.findView(rootView, R.id.home_fragment_ad_view);
        // Reads the toolbar container through the activity, so the activity must already hold that
        // view when the fragment view is created.
        addIndicators();
        initAd();
        RunningAnalyticsManager.getInstance(getActivity()).trackEnterHomeScreenEvent();
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Looked up here rather than in onCreateView because it lives in the activity's layout.
        blockableView = (BlockableView) getActivity().findViewById(R.id.main_activity_blocker);
        addRightToolbarButton();
        // Runs the launch popups only when no premium popup already exists and the flag is true;
        // removing the key first stops a recreated view from running them again.
        if (m_localPremium == null && getArguments() != null && getArguments().getBoolean(KEY_IS_APP_LAUNCH) == true) {
            getArguments().remove(KEY_IS_APP_LAUNCH); // needs to be done to avoid repeated launches
            onAppLaunch();
        }
        // Premium users also get the onboarding explanation dialog, but only when OBUtils returns
        // one.
        if (LocalIAManager._isPremium()) {
            Dialog dialog = OnBoardingActivity.OBUtils.getExplanationDialog(getActivity());
            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        blurBg.setAlpha(0);
        // Rebuilds the list on every resume, so new history entries and coach changes made
        // elsewhere show up.
        resetAdapter();
        // Hides the premium button if a purchase finished while another screen was in front.
        if (premiumBtn != null && LocalIAManager._isPremium()) {
            premiumBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Removes this fragment as the indicator's click target, so a later tap does not reach a
        // fragment that is no longer attached.
        mGpsSignalIndicator.setCheckPermissionOnClick(null);
    }

    @Override
    public void onDestroy() {
        // Popups and the blocker are released before the fragment's own teardown; the banner is
        // destroyed after it.
        stopAllRemoteComponentsLogics();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
        if (mBanner != null) {
            mBanner.onDestroy();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper reads the result and calls back locationPermissionGranted or
        // locationPermissionDenied on this fragment.
        RunPermissionHelper.requestPermissionsResultForLocation(getActivity(), requestCode, this);
    }
//endregion

    // region implementation of CheckPermissionOnClick
    @Override
    public void onGPSIndicatorClick() {
        // Set before the request so the grant or deny callback knows that the tap came from the
        // indicator and not from the start button.
        showGPSSignalDialog = true;
        checkRequestLocationPermission();
    }
    //endregion

    // region RunPermissionHelper
    @Override
    public void locationPermissionGranted() {
        // Binds the indicator again, because the GPS service may have bound since addIndicators;
        // location updates start only if the service is already bound.
        setGPSIndicatorDelegate(mGpsSignalIndicator);

        if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            GPSManagerBindHelper.getInstance().getGpsManagerService().startLocationUpdates();
        }

        // A request started from the indicator ends in the strength alert; any other grant
        // continues the start flow that was waiting on permission.
        if (showGPSSignalDialog) {
            if (canUseGps()) {
                RunningUtils.showGPSStrengthAlert(getActivity());
            }
            showGPSSignalDialog = false;
        } else {
            startWorkout();
        }
    }

    @Override
    public void locationPermissionDenied() {
        // The denied dialog is shown on both paths; only the indicator path has a flag to clear.
        if (showGPSSignalDialog) {
            RunPermissionHelper.showDeniedLocationDialog(getActivity());
            showGPSSignalDialog = false;
        } else {
            RunPermissionHelper.showDeniedLocationDialog(getActivity());
        }
    }

    private void checkRequestLocationPermission() {
        // This fragment is passed both as the requester and as the receiver of the result
        // callbacks.
        RunPermissionHelper.requestLocationPermission(this, this);
    }
//endregion

    // region implementation
    private void initAd() {
        // A new view gets a new banner handler bound to its ad view; the previous one is
        // destroyed.
        if (mBanner != null) {
            mBanner.onDestroy();
        }
        mBanner = new BannerHandler();
        mBanner.onCreate(adView);
    }

    private ArrayList<HistoryData> loadHistoryCollection() {
        // Sorts newest first and returns at most five entries; with 8 entries the list is sorted,
        // historyListSize becomes 8 and a new list holding entries 0 to 4 is returned.
        ArrayList<HistoryData> history = DataManager.getInstance().getHistoryArray();

        if (RunningUtils.isValidArrayListAndHasValue(history)) {
            historyListSize = history.size();
            sortByDate(history);
            return history.size() > 5 ? new ArrayList<>(history.subList(0, 5)) : history;
        } else {
            // An empty list keeps the adapter's row count at the header rows plus see-more, with
            // no history rows.
            return new ArrayList<>();
        }

    }

    /**
     * Sorts the given list in place.
     */
    private void sortByDate(ArrayList<HistoryData> history) {
        Collections.sort(history, new Comparator<HistoryData>() {
            @Override
            public int compare(HistoryData historyData, HistoryData t1) {
                Date date1 = new Date(historyData.getStartDate());
                Date date2 = new Date(t1.getStartDate());

                // Comparing the second date to the first gives descending order: start dates 100
                // and 200 come out as 200, then 100.
                return date2.compareTo(date1);
            }
        });

    }

    private void addIndicators() {
        // A new indicator is made for each view, so the old one's callback, set on a previous
        // view, is not reused.
        mGpsSignalIndicator = new GPSSignalIndicator(getActivity());
        ViewGroup indicatorsContainer = (ViewGroup) Utils.findView(getActivity(), R.id.toolbar_indicators_container);
        // Emptied first so a recreated view does not stack duplicate indicators in the activity's
        // toolbar.
        indicatorsContainer.removeAllViews();
        indicatorsContainer.addView(mGpsSignalIndicator);
        // If the GPS service is not bound yet, one more try is made after 1000 ms; a later
        // permission grant also binds the indicator again.
        if (!setGPSIndicatorDelegate(mGpsSignalIndicator)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setGPSIndicatorDelegate(mGpsSignalIndicator);
                }
            }, 1000);
        }
        mGpsSignalIndicator.setCheckPermissionOnClick(this);
        // Added after the GPS indicator, so it appears second in the container.
        indicatorsContainer.addView(mHeartRateIndicator);
    }

    /**
     * Returns whether the indicator could be given the bound GPS service as its callback; nothing
     * is set when the service is unbound.
     */
    private boolean setGPSIndicatorDelegate(GPSSignalIndicator indicator) {
        if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            indicator.setGPSManagerCallback(GPSManagerBindHelper.getInstance().getGpsManagerService());
            return true;
        }

        return false;
    }

    private void openHistoryFragment() {
        ((MainActivity) getActivity()).goToHistory();
    }

    private void moveToWorkoutEntryScreen(HistoryData data) {
        Intent intent = new Intent(getActivity(), WorkoutEntryActivity.class);
        // Entry mode 1 together with the history ID tells WorkoutEntryActivity which saved run to
        // open.
        intent.putExtra("workout.entry.mode", 1);
        intent.putExtra("workout.entry.history.data.id", data.getHistoryID());

        startActivity(intent);
    }

    private void onStartWorkoutClick() {
        // Without permission the request is made; because showGPSSignalDialog is false here, a
        // grant resumes through startWorkout.
        if (RunPermissionHelper.isLocationGranted(getActivity())) {
            startWorkout();
        } else {
            checkRequestLocationPermission();
        }
    }

    private void sendUserToEnableLocation() {
        // Opens the system location settings; the user must come back and press start again.
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    private void startWorkoutActivity() {
        //if the service is still running, postpone execution until it is destroyed
        if (RunningUtils.isWorkoutServiceRunning()) {
            // Clears anything queued on mHandler so repeated calls leave only one 100 ms poll
            // waiting for the old workout service to stop.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startWorkoutActivity();
                }
            }, 100);
            return;
        }
        // The coach path needs coach mode on and a current plan with at least one level; otherwise
        // the workout starts without a plan workout (ID -1).
        if (DataManager.getInstance().isCoachOn() && DataManager.getInstance().getCurrentRunPlan().getLevelsArray() != null && !DataManager.getInstance().getCurrentRunPlan().getLevelsArray().isEmpty()) {
            // Only the first level is used, and the workout is picked by currentWorkoutIndex as
            // chosen in the list.
            WorkoutInfo workout = DataManager.getInstance().getCurrentRunPlan().getLevelsArray().get(0).getWorkoutsArray().get(currentWorkoutIndex);
            if (workout == null)
                return;
            // On a power day a dialog is shown; its start button starts a free run without
            // recording a selected plan workout, and cancel only dismisses it.
            if (DataManager.getInstance().isSuperDayForWorkout(workout)) {
                if (startFreeRunDialog == null) {
                    startFreeRunDialog = new RunningGeneralDialog(getContext());
                    startFreeRunDialog.setOnClickListener(R.string.power_day_dialog_start, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startWorkoutIntent(false, -1);
                        }
                    }).setMessage(R.string.power_day_dialog_description)
                            .setTitleCustom(R.string.power_day_dialog_title)
                            .setBottomButtonClickListener(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    startFreeRunDialog.dismiss();
                                }
                            }, getString(R.string.cancel));
                }
                startFreeRunDialog.show();
            } else {
                // Ordinary plan day: the workout is recorded as selected and its ID is passed on.
                startWorkoutIntent(true, workout.getWorkoutID());
            }
        } else {
            startWorkoutIntent(true, -1);
        }

    }

    /**
     * When isStartWorkout is true the workout, including -1 when coach mode is off, is stored as
     * the current plan's selection before launching.
     */
    private void startWorkoutIntent(boolean isStartWorkout, int workout) {
        if (isStartWorkout) {
            DataManager.getInstance().setCurrentRunPlanSelectedWorkout(workout);
        }
        Intent intent = new Intent(getActivity(), WorkoutActivity.class);
        intent.putExtra("current_workout_id", workout);
        // Passes the measured start button position on to the workout screen.
        intent.putExtra("green_btn_center_y", currentStartBtnY);
        startActivity(intent);
        // Removes the default window animation for the switch to WorkoutActivity.
        getActivity().overridePendingTransition(0, 0);
    }

    private void startWorkout() {
        // Nothing happens if Play services are unusable (canUseGps may have shown its own dialog)
        // or if the GPS service is not bound yet.
        if (canUseGps()) {
            if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
                // GPS unavailable: the dialog either opens location settings or, with continue,
                // starts the workout anyway.
                if (!GPSManagerBindHelper.getInstance().isGPSAvailable()) {
                    if (enableLocationDialog == null) {
                        enableLocationDialog = new RunningGeneralDialog(getContext());
                        enableLocationDialog.setOnClickListener(R.string.enable_location_dialog_enable, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        sendUserToEnableLocation();
                                    }
                                })
                                .setTitleCustom(R.string.enable_location_dialog_title)
                                .setMessage(R.string.enable_location_dialog_msg);
                        enableLocationDialog.setBottomButtonClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startWorkoutActivity();
                            }
                        }, getString(R.string.enable_location_dialog_continue));
                    }
                    enableLocationDialog.show();
                } else {
                    startWorkoutActivity();
                }
            }
        }
    }

    /**
     * Returns true only when Play services report SUCCESS; a resolvable error also shows the
     * system dialog and stores a PendingTask, and an unresolvable one just returns false.
     */
    private boolean canUseGps() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(getActivity());
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                // 21888 is the request code that onActivityResult matches to handle this dialog's
                // result.
                googleAPI.getErrorDialog(getActivity(), result, 21888).show();
                // Captures the current flag, so the resolved flow later replays either the
                // strength alert or the start.
                pendingTask = new PendingTask(showGPSSignalDialog);
            }

            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the Play services dialog's request code and returns without calling super
        // for it.
        if (21888 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // User pressed Update button in dialog.
                // We should re-connect to Google Play.
                if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
                    // After the update the GPS service reconnects to Google Play, but only if it
                    // is bound.
                    GPSManagerBindHelper.getInstance().getGpsManagerService().connectToGooglePlayApi();
                }
                // Posted rather than run directly, so it runs after this result callback has
                // returned.
                new Handler().post(pendingTask);
            }
            // Cleared for any result, so a cancelled dialog leaves no task to replay later.
            pendingTask = null;

            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds its own copy of the flag taken when it was created; later changes to the fragment's
     * field do not affect it.
     */
    private class PendingTask implements Runnable {

        private boolean showGPSSignalDialog;

        PendingTask(boolean showGPSSignalDialog) {
            this.showGPSSignalDialog = showGPSSignalDialog;
        }

        @Override
        public void run() {
            if (showGPSSignalDialog) {
                RunningUtils.showGPSStrengthAlert(getActivity());
            } else {
                startWorkout();
            }
        }
    }

//endregion implementation

    // region listener
    private class BlurScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // Each scroll step moves the overlay alpha in the direction of dy.
            blurBackgroundByDeltaY(dy);
        }

        private float getBlurFactor(int dy) {
            // Three times the scroll delta as a share of the second value from getRealScreenSize:
            // with 2000 there, dy 100 gives 0.15.
            return ((float) dy / (float) RunningUtils.getRealScreenSize()[1]) * 3;
        }

        private void blurBackgroundByDeltaY(int dy) {
            // Past the fourth row the alpha is left where it is, so the blur holds once the top
            // rows have gone.
            if (mLayoutManager.findFirstVisibleItemPosition() > 3) {
                return;
            }

            // From alpha 0.9, a delta of 0.15 gives 1.05, which alpha() clamps to 1; negative dy
            // lowers it toward 0.
            float blurFactor = getBlurFactor(dy);
            if (dy > 0) {
                blurBg.setAlpha(alpha(blurBg.getAlpha() + blurFactor));
            } else {
                blurBg.setAlpha(alpha(blurBg.getAlpha() + (blurFactor)));
            }
        }

        /**
         * Keeps the value within 0 to 1 for setAlpha.
         */
        private float alpha(float a) {
            if (a >= 1) {
                return 1;
            } else if (a <= 0) {
                return 0;
            } else {
                return a;
            }
        }
    }

    private class OnHeartRateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Devices without Bluetooth LE get an error popup with only an OK button; others open
            // device selection.
            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                RunningUtils.showPopup(getActivity(), RunningUtils.getResources().getString(R.string.bluetooth_error_alert_title),
                        RunningUtils.getResources().getString(R.string.bluetooth_error_bluetooth_low_energy_not_supported), RunningUtils.getResources().getString(R.string.ok), null).hideCancelButton();
            } else {
                startActivity(new Intent(getActivity(), HeartRateDeviceSelectionActivity.class));
            }
        }
    }

//endregion listener

    //region RunListAdapter
    private class RunListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WorkoutDetailsViewHolder.OnWorkoutSelectedCallback {

        /**
         * View type constants; they only need to be distinct from each other.
         */
        private static final int TYPE_WORKOUT_DETAILS_VIEW = 111;
        private static final int TYPE_START_BTN = 222;
        private static final int TYPE_SUMMARY_VIEW = 333;
        private static final int TYPE_LIST_HEADER = 444;
        private static final int TYPE_ITEM = 555;
        private static final int TYPE_SEE_MORE = 666;
        /**
         * The single see-more row placed after the history rows.
         */
        private static final int NUM_OF_VIEW_AFTER_LIST = 1;
        /**
         * Number of rows before the history: 3 for the free plan and 4 otherwise, because of the
         * details row.
         */
        private int NUM_OF_VIEW_BEFORE_LIST;


        private ArrayList<HistoryData> historyList;

        private RunPlan plan;
        /**
         * Changes the row order in getItemViewType and is passed to the start button when its text
         * is updated.
         */
        boolean freePlan;

        private RunListAdapter(RunPlan plan, ArrayList<HistoryData> historyArray) {
            NUM_OF_VIEW_BEFORE_LIST = "1".equalsIgnoreCase(plan.getWorkoutPlanID()) ? 3 : 4;
            historyList = historyArray;
            this.plan = plan;
            freePlan = "1".equalsIgnoreCase(plan.getWorkoutPlanID());
            // Only the first adapter computes the index; later rebuilds keep the day the user
            // picked.
            if (currentWorkoutIndex < 0) {
                currentWorkoutIndex = DataManager.getInstance().indexOfWorkout(DataManager.getInstance().currentWorkout(), this.plan);
            }
        }

        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Any type not matched below, which is TYPE_ITEM, falls through to a history row.
            if (viewType == TYPE_WORKOUT_DETAILS_VIEW) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_holder_workout_details, parent, false);
                // Passes the adapter as the callback, so day picks arrive at daySelected.
                return new WorkoutDetailsViewHolder(getContext(), row, this);
            } else if (viewType == TYPE_START_BTN) {
                return new StartButtonViewHolder(new StartRunButton(getContext()));
            } else if (viewType == TYPE_SUMMARY_VIEW) {
                return new SummaryViewViewHolder(new SummaryView(getContext(), true));
            } else if (viewType == TYPE_LIST_HEADER) {
                View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_list_header, parent, false);
                return new ListHeaderViewHolder(row);
            } else if (viewType == TYPE_SEE_MORE) {
                return new SeeMoreViewHolder(new RunningTextView(getContext()));
            }
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_row_main_screen, parent, false);
            return new ItemViewHolder(row);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (getItemViewType(position) == TYPE_WORKOUT_DETAILS_VIEW) {
                ((WorkoutDetailsViewHolder) holder).setup(currentWorkoutIndex);
            } else if (getItemViewType(position) == TYPE_START_BTN) {
                ((StartButtonViewHolder) holder).startRunButton.updateStartButtonText(currentWorkoutIndex, freePlan);
            } else if (getItemViewType(position) == TYPE_SUMMARY_VIEW) {
                final SummaryViewViewHolder viewHolder = (SummaryViewViewHolder) holder;
                // Totals come from DataManager; calories are cast to int, so the fraction is
                // dropped (for example 152.8 shows as 152).
                viewHolder.summaryView.updateLabels(DataManager.getInstance().getTotalDistance(), DataManager.getInstance().getTotalDuration(), DataManager.getInstance().getNumberOfWorkouts(), (int) DataManager.getInstance().getTotalCalories(), false);
                // Tapping calories asks for a weight; a new weight recomputes calories for the
                // whole history, saves it, rebinds every row and removes the summary's listeners.
                viewHolder.summaryView.addCaloriesClickListenerIfNeeded(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RunningProfileSelectionDialog dialog = new RunningProfileSelectionDialog(getActivity());
                        dialog.setOnWeightChangedListener(new RunningProfileSelectionDialog.OnWeightChangedListener() {
                            @Override
                            public void valueChanged(double weight) {
                                HealthUtils.addCaloriesToHistoryArray(weight);
                                DataManager.getInstance().saveHistory();
                                notifyDataSetChanged();
                                viewHolder.summaryView.removeAllListeners();
                            }
                        });
                        dialog.show();
                    }
                });
            } else if (getItemViewType(position) == TYPE_LIST_HEADER) {
                // Hides the "no records" text when there is history; with none it keeps the
                // layout's own visibility.
                if (RunningUtils.isValidArrayListAndHasValue(historyList)) {
                    ((ListHeaderViewHolder) holder).noRecords.setVisibility(View.GONE);
                }
            } else if (getItemViewType(position) == TYPE_ITEM) {
                // History index is the adapter position minus the leading rows: for a non-free
                // plan, position 4 gives entry 0.
                HistoryData data = historyList.get(holder.getAdapterPosition() - NUM_OF_VIEW_BEFORE_LIST);
                ((ItemViewHolder) holder).reset(data);
            } else if (getItemViewType(position) == TYPE_SEE_MORE && RunningUtils.isValidArrayListAndHasValue(historyList) && historyListSize > HISTORY_LIST_DISPLAY_SIZE) {
                final SeeMoreViewHolder viewHolder = (SeeMoreViewHolder) holder;
                viewHolder.seeMore.setVisibility(View.VISIBLE);
                viewHolder.seeMore.setPadding(0, Utils.dpToPix(getActivity(), 16), 0, Utils.dpToPix(getActivity(), 30));
            }
        }

        @Override
        public int getItemCount() {
            // For example, a non-free plan with 5 runs gives 4 + 5 + 1 = 10 rows, with see-more at
            // position 9.
            return NUM_OF_VIEW_BEFORE_LIST + historyList.size() + NUM_OF_VIEW_AFTER_LIST;
        }

        @Override
        public int getItemViewType(int position) {
            // Fixed positions first; position 3 is a header only for non-free plans, because the
            // free plan's history starts at 3.
            if (position == 0) {
                return freePlan ? TYPE_START_BTN : TYPE_WORKOUT_DETAILS_VIEW;
            } else if (position == 1) {
                return freePlan ? TYPE_SUMMARY_VIEW : TYPE_START_BTN;
            } else if (position == 2) {
                return freePlan ? TYPE_LIST_HEADER : TYPE_SUMMARY_VIEW;
            } else if (position == 3 && !freePlan) {
                return TYPE_LIST_HEADER;
            } else if (position == NUM_OF_VIEW_BEFORE_LIST + historyList.size()) {
                return TYPE_SEE_MORE;
            }

            // Everything else lies in the history range.
            return TYPE_ITEM;

        }

        @Override
        public void daySelected(int currentWorkout) {
            // Stores the day picked in the details row and updates only the start button, without
            // rebuilding the list.
            currentWorkoutIndex = currentWorkout;
            refreshStartButton();
        }

        private void refreshStartButton() {
            // Only attached children are checked; if the start button is off screen, its next bind
            // reads the new index.
            for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
                View child = mRecyclerView.getChildAt(i);
                if (mRecyclerView.getChildViewHolder(child).getItemViewType() == TYPE_START_BTN) {
                    ((StartButtonViewHolder) mRecyclerView.getChildViewHolder(child)).startRunButton.updateStartButtonText(currentWorkoutIndex, freePlan);
                    // The list has a single start button, so the search stops at the first match.
                    break;
                }
            }
        }


        //region viewholders

        private class SeeMoreViewHolder extends RecyclerView.ViewHolder {
            /**
             * Built entirely in code and hidden until onBindViewHolder shows it; a tap opens the
             * history screen.
             */
            private RunningTextView seeMore;

            private SeeMoreViewHolder(View itemView) {
                super(itemView);
                seeMore = (RunningTextView) itemView;
                seeMore.setVisibility(View.GONE);
                seeMore.setFont("gps_regular");
                seeMore.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                seeMore.setTextColor(Utils.getColor(itemView.getContext(), R.color.white));
                seeMore.setText(RunningUtils.getResources().getString(R.string.history_list_see_more));
                seeMore.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                seeMore.setGravity(Gravity.CENTER);
                seeMore.setPaintFlags(seeMore.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                seeMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openHistoryFragment();
                    }
                });
            }
        }

        private class StartButtonViewHolder extends RecyclerView.ViewHolder {
            /**
             * Its click blocks touches for 1500 ms, then scrolls the list to the top before the
             * start flow runs.
             */
            private StartRunButton startRunButton;

            StartButtonViewHolder(View view) {
                super(view);
                startRunButton = (StartRunButton) view;
                startRunButton.setClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        blockableView.setBlock(true);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                blockableView.setBlock(false);
                            }
                        }, 1500);
                        // The listener is set before the scroll starts so the end of the scroll is
                        // caught; it removes itself on first use, so later scrolls do not start
                        // workouts.
                        mLayoutManager.setListener(new LinearLayoutManagerWithSmoothScroller.OnScrollFinishListener() {
                            @Override
                            public void onScrollEnd() {
                                mLayoutManager.setListener(null);
                                int toolbarHeight = ((MainActivity) getActivity()).getActionBarToolbar().getHeight();
                                // Measured after the scroll so the position matches the button's
                                // place at the top of the list.
                                currentStartBtnY = toolbarHeight + startRunButton.getTop();
                                onStartWorkoutClick();
                            }
                        });
                        mRecyclerView.smoothScrollToPosition(0);
                    }
                });
                addMusicButton();
            }

            /**
             * Puts a music icon at the right/end edge of the start button; a tap opens the music
             * app and logs the home-screen source.
             */
            private void addMusicButton() {
                ImageView musicButton = new ImageView(getActivity());
                musicButton.setImageDrawable(Utils.getDrawable(getActivity(), R.drawable.music_icon));
                musicButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MusicChooserActivity.startMusicApp(getActivity());
                        RunningAnalyticsManager.getInstance(getActivity()).trackMusicTappedEvent("Home Screen");
                    }
                });
                FrameLayout.LayoutParams muiscParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                muiscParams.gravity = Gravity.RIGHT | Gravity.END;
                startRunButton.addView(musicButton, muiscParams);

            }
        }

        private class SummaryViewViewHolder extends RecyclerView.ViewHolder {

            private SummaryView summaryView;

            private SummaryViewViewHolder(View view) {
                super(view);
                // Stretched to full width, because the view is created in code without list layout
                // params.
                summaryView = (SummaryView) view;
                summaryView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }

        /**
         * A tap reads the adapter position at the time of the tap, so the row opens the run it
         * currently shows.
         */
        private class ItemViewHolder extends HistoryRowViewHolder {

            private ItemViewHolder(View view) {
                super(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HistoryData historyData = historyList.get(getAdapterPosition() - NUM_OF_VIEW_BEFORE_LIST);
                        moveToWorkoutEntryScreen(historyData);
                    }
                });
            }
        }

        private class ListHeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView noRecords;

            /**
             * Keeps the "no records" text view so binding can hide it.
             */
            private ListHeaderViewHolder(View itemView) {
                super(itemView);
                noRecords = (TextView) Utils.findView(itemView, R.id.history_list_header_tv_records);
            }
        }
        //endregion
    }
    //endregion

    @Override
    public void onPurchaseComplete(boolean b, String s) {
        // Only a successful purchase replaces the premium button with the coach switch.
        if (premiumBtn != null && b) {
            premiumBtn.setVisibility(View.GONE);
            addCoachSwitch();
        }
    }

    @Override
    public void OnPopupFullyLoaded(boolean b) {
        // The blocker set in showPremiumPopup is released once the popup has loaded.
        releaseBlockView();
    }

    @Override
    public void releaseBlockView() {
        // Called by the premium popup and by this class; the blocker may not exist yet.
        if (blockableView != null)
            blockableView.setBlock(false);
    }

    @Override
    public void OnPopupDismissed() {
        // Dismissing the popup releases the popup, the rate dialog and the blocker together.
        stopAllRemoteComponentsLogics();
    }

    @Override
    public void onError(int code, boolean b) {
        // Errors are handled the same way as a dismissal.
        stopAllRemoteComponentsLogics();

    }

    @Override
    public void onDecision(boolean b, boolean b1) {

    }

    /**
     * A tagged premium button gets a click handler for non-premium users and is hidden for premium
     * users; when there is no such button, the coach switch is added.
     */
    private void addRightToolbarButton() {
        LinearLayout rightButtonsContainer = (LinearLayout) Utils.findView(getActivity(), R.id.toolbar_right_buttons_container);
        Object premiumBtnObj = rightButtonsContainer.findViewWithTag("premium_button");
        if (premiumBtnObj != null) {
            premiumBtn = (View) premiumBtnObj;
            if (!LocalIAManager._isPremium()) {
                premiumBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click may come after the fragment is detached, so the popup is shown
                        // only while an activity is present.
                        if (getActivity() != null)
                            showPremiumPopup();
                    }
                });
            } else {
                premiumBtn.setVisibility(View.GONE);
            }
        } else {
            addCoachSwitch();
        }
    }

    private void addCoachSwitch() {
        // Built in code with a tag so the toolbar can find it; its minimum width is taken from the
        // off-state drawable.
        SwitchCompat coachSwitch = new SwitchCompat(getActivity());
        LinearLayout.LayoutParams coachSwitchParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        coachSwitchParams.rightMargin = Utils.dpToPix(getActivity(), 8);
        coachSwitch.setLayoutParams(coachSwitchParams);
        coachSwitch.setTag("plan_switch");
        coachSwitch.setThumbResource(R.drawable.plan_switch_thumb);
        coachSwitch.setTrackResource(R.drawable.plan_switch_shape);
        coachSwitch.setBackground(null);
        coachSwitch.setSwitchMinWidth(getResources().getDrawable(R.drawable.coach_switch_off).getIntrinsicWidth());
        LinearLayout layout = (LinearLayout) Utils.findView(getActivity(), R.id.toolbar_right_buttons_container);
        // Removes whatever the container held, including the premium button, so only the switch
        // remains.
        layout.removeAllViewsInLayout();
        layout.addView(coachSwitch);
        // State is set before the listener is attached, so setting it does not trigger the change
        // handler.
        coachSwitch.setChecked(DataManager.getInstance().isCoachOn());
        coachSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Switching on while the current plan has ID "1" sends the user to the coach
                // screen and does not turn coach mode on here.
                if (isChecked && "1".equalsIgnoreCase(DataManager.getInstance().getCurrentRunPlan().getWorkoutPlanID())) {
                    if (getActivity() instanceof MainActivity)
                        ((MainActivity) getActivity()).goToCoach();
                } else {
                    // Any other change is saved, the list is rebuilt for the new plan and the home
                    // title is refreshed.
                    DataManager.getInstance().setCoachIsOn(isChecked);
                    resetAdapter();
                    if (getActivity() instanceof MainActivity) {
                        ((MainActivity) getActivity()).updateHomeTitle();
                    }
                }
            }
        });
    }

    private void resetAdapter() {
        RunPlan plan;
        // With coach mode off the first plan in the plans array is shown.
        if (DataManager.getInstance().isCoachOn()) {
            plan = DataManager.getInstance().getCurrentRunPlan();
        } else {
            plan = DataManager.getInstance().getPlansArray().get(0);
        }
        // A new adapter each time, so history and plan changes are read fresh; currentWorkoutIndex
        // stays as it was.
        RunListAdapter adapter = new RunListAdapter(plan, loadHistoryCollection());

        mRecyclerView.setAdapter(adapter);
    }

    private void showRatePopup() {
        if (getActivity() != null) {
            // The returned dialog is kept so stopAllRemoteComponentsLogics can hide it.
            ratePopup = RateUsManager.sharedInstance().alertRateUs(getActivity(), "AppLaunch");
        }
    }

    private void showPremiumPopup() {
        // With network: earlier popups are stopped, touches are blocked behind the think circle
        // until the popup loads or fails, and the popup is forced to show.
        if (Utils.isNetworkAvailable(getActivity())) {
            stopAllRemoteComponentsLogics();
            if (blockableView != null) {
                blockableView.showThinkCircle();
                blockableView.setBlock(true);
            }
            AppEventsLogger.getInstance(getActivity()).logPremiumTapped("HomeToolbar");
            showPremiumPopupIfNeeded("HomeToolbar", "HomeTab", true);
        } else {
            if (getActivity() != null) {
                // Without network, the error code for the alert is built by callOnError from 456
                // and "App".
                int errorCode = LocalPremiumPopupUtils.callOnError(456, "App");
                com.nortedex.premiumpopup.utilities.Utils.showErrorAlert(getActivity(), errorCode);
                AppEventsLogger.getInstance(getActivity()).logPremiumNoInternetError("HomeToolbar");
                RunningAnalyticsManager.getInstance(getActivity()).trackPremiumError();
            }
        }
    }

    private void onAppLaunch() {
        // Clears any popup left from before, then asks the remote selection which component to
        // show at launch.
        stopAllRemoteComponentsLogics();
        //region Parameters
        JSONObject params = new JSONObject();
        ParametersCoordinator.fillJsonObjectForRemoteComponentSelection(getActivity(), params, "AppLaunch", null);
        //endregion Parameters

        //region RemoteComponentSelection
        LocalRemoteComponentSelection.getInstance().selectRemoteComponentWithPosition(getActivity(), "AppLaunch", params,
                new RemoteComponentSelection.SelectionCallback() {
                    @Override
                    public void componentSelected(int component) {
                        // Network is checked again when the answer comes; component 1 asks
                        // LocalPremium whether to show, without forcing it, and 2 shows the rate
                        // dialog.
                        if (Utils.isNetworkAvailable(getActivity())) {
                            // 1 = premium popup, 2 = rate popup
                            switch (component) {
                                case 1:
                                    showPremiumPopupIfNeeded("AppLaunch", "AppLaunch", false);
                                    break;

                                case 2:
                                    showRatePopup();
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                });
        //endregion RemoteComponentSelection
    }

    private void showPremiumPopupIfNeeded(String secondParam, String screenValue, boolean shouldPopup) {
        // Replaces the field with a new instance; callers run stopAllRemoteComponentsLogics first
        // so the old one is killed.
        m_localPremium = new LocalPremium(getActivity(), this);
        m_localPremium.decideShouldPop(secondParam, screenValue, null, shouldPopup);
    }

    private void stopAllRemoteComponentsLogics() {
        // Stops any remote selection still in progress, so its callback cannot open a popup after
        // this.
        LocalRemoteComponentSelection.getInstance().stop();

        if (blockableView != null)
            blockableView.setBlock(false);

        // Each field is nulled after release, so a second call only repeats the stop and unblock
        // steps.
        if (m_localPremium != null) {
            m_localPremium.kill();
            m_localPremium = null;
        }

        if (ratePopup != null) {
            if (ratePopup.isShowing())
                ratePopup.dismiss();
            ratePopup = null;
        }
    }
}
