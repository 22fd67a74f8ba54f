/*
 * Shows the coach tab, which has two layouts. For the plan whose ID is "1" it shows an intro
 * screen with a get-started button that launches onboarding. For any other plan it shows a
 * RecyclerView with a progress header, a history summary, one expandable row per workout of the
 * plan's first level, and a modify-plan button. Rows expand and collapse with height, color,
 * rotation and alpha animations. Totals come from matching the history array against the plan ID
 * and workout IDs. The toolbar premium button opens a LocalPremium popup while an activity-level
 * blocker view covers the screen, and the popup callbacks release or tear that state down.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.LocalPremium;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.InApp.LocalPremiumPopupUtils;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalRemoteComponentSelection;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.BaseDialog;
import com.nortedex.running.views.BlockableView;
import com.nortedex.running.views.DrawableItemDecoration;
import com.nortedex.running.views.EdgeToEdgeHelper;
import com.nortedex.running.views.WorkoutDetailsView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;

public class CoachFragment extends Fragment implements View.OnClickListener, LocalPremium.LocalPremiumCallbacks {
    /**
     * Request code passed to startActivityForResult when the onboarding activity is launched from
     * this fragment.
     */
    private final int RESULT_CODE_OB = 44;
    private TextView getStarted;
    private ImageView backgroundImage;
    private LinearLayout coachTextContainer;
    private RecyclerView recyclerView;
    private View coachPager;
    /**
     * Plan being displayed. It is restored from the saved "planID" when possible, otherwise it is
     * the current plan from DataManager.
     */
    private RunPlan mRunPlan;
    /**
     * Activity-level overlay that blocks touches while the premium popup loads. It is looked up in
     * onActivityCreated, so it stays null until then, and every use checks for null.
     */
    private BlockableView blockableView;
    /**
     * Live popup controller. It is non-null only between showPremiumPopup and
     * stopAllRemoteComponentsLogics, which kills it and clears the reference.
     */
    private LocalPremium m_localPremium;
    private View premiumBtn;
    private static final String PREFS_KEY_COACH_FRAGMENT_WAS_SHOWN = "com.nortedex.running.PREFS_KEY_COACH_FRAGMENT_WAS_SHOWN";

    /**
     * Reports whether onCreateView has run at least once, because the flag is written there on
     * every view creation and never cleared in this class.
     */
    public static boolean wasShown() {
        return RunningUtils.getSharedPreferences().getBoolean(PREFS_KEY_COACH_FRAGMENT_WAS_SHOWN, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The shown flag is written before anything else, so it is set even if later setup throws.
        RunningUtils.writeToPreference(PREFS_KEY_COACH_FRAGMENT_WAS_SHOWN, true);
        View v = inflater.inflate(R.layout.fragment_coach, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_coach_recyclerView);
        backgroundImage = (ImageView) v.findViewById(R.id.fragment_coach_background_iv);
        coachTextContainer = (LinearLayout) v.findViewById(R.id.fragment_coach_container);
        coachPager = v.findViewById(R.id.fragment_coach_view_pager);
        getStarted = (TextView) v.findViewById(R.id.fragment_coach_get_started);
        getStarted.setOnClickListener(this);

        // A recreated fragment reloads the plan it was showing by ID, so it does not jump to
        // whatever plan is current now.
        if (savedInstanceState != null) {
            mRunPlan = DataManager.getInstance().getRunPlanByPlanID(savedInstanceState.getString("planID"));
        }

        // Covers both a fresh start and a saved ID that no longer resolves to a plan.
        if (mRunPlan == null) {
            mRunPlan = DataManager.getInstance().getCurrentRunPlan();
        }

        // Plan ID "1" selects the intro layout (false). Every other plan selects the workout list
        // (true). The dialog below switches the current plan to "1" when the coach is turned off.
        setupScreenLayout(!mRunPlan.getWorkoutPlanID().equals("1"));
        // Clears the activity container's top padding so the background image can reach the top
        // edge. onDestroyView puts the padding back.
        applyEdgeToEdgeToBackgroundImage();
        RunningAnalyticsManager.getInstance(getActivity()).trackEnterCoachScreenEvent();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The blocker belongs to the activity layout, so it can only be found once the activity
        // exists, not in onCreateView.
        blockableView = getActivity().findViewById(R.id.main_activity_blocker);
        updatePremiumButton();
    }

    /**
     * Finds the premium button by tag inside the toolbar's right-hand container. Free users get a
     * click handler that opens the popup, and premium users get the button hidden. If no view
     * carries the tag, nothing happens.
     */
    private void updatePremiumButton() {
        LinearLayout containerReference = getActivity().findViewById(R.id.toolbar_right_buttons_container);

        premiumBtn = containerReference.findViewWithTag("premium_button");
        if (premiumBtn != null) {
            if (!LocalIAManager._isPremium()) {
                // Setup onClickListener
                premiumBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The guard stops a click that arrives after the fragment has detached
                        // from opening a popup with no activity.
                        if (getActivity() != null) {
                            showPremiumPopup();
                        }
                    }
                });
            } else {
                premiumBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Tears down any running popup flow. It stops the remote component selection, unblocks the
     * screen, and kills and drops the LocalPremium instance. It runs before a new popup starts and
     * when a popup is dismissed or fails, so at most one LocalPremium exists.
     */
    private void stopAllRemoteComponentsLogics() {
        LocalRemoteComponentSelection.getInstance().stop();

        if (blockableView != null) {
            blockableView.setBlock(false);
        }

        if (m_localPremium != null) {
            m_localPremium.kill();
            m_localPremium = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the plan ID is saved. onCreateView uses it to look the plan up again.
        outState.putString("planID", mRunPlan.getWorkoutPlanID());
        super.onSaveInstanceState(outState);
    }

    /**
     * The argument picks the layout. With true, the list is built and shown and the intro views
     * are hidden. With false, only visibility changes: the list is hidden and the background,
     * text, pager and get-started button are shown.
     */
    private void setupScreenLayout(boolean state) {

        recyclerView.setVisibility(state ? View.VISIBLE : View.GONE);

        if (state == true) {
            // Item animations are disabled because row expansion is driven by the custom animators
            // in PlanDaysAdapter, and a default change animation would fight them.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(null);
            recyclerView.setHasFixedSize(true);
            ArrayList<WorkoutInfoWrapper> arrayList = new ArrayList<>();
            // Only the first level of the plan is listed. Each workout is wrapped together with
            // its finished flag, which is read once here, so the check marks reflect the state at
            // the time the list was built.
            for (int i = 0; i < mRunPlan.getLevelsArray().get(0).getWorkoutsArray().size(); i++) {
                WorkoutInfo workoutInfo = mRunPlan.getLevelsArray().get(0).getWorkoutsArray().get(i);
                WorkoutInfoWrapper workoutInfoWrapper = new WorkoutInfoWrapper();
                workoutInfoWrapper.workoutInfo = workoutInfo;
                workoutInfoWrapper.completed = DataManager.getInstance().didFinishWorkout(workoutInfo);
                arrayList.add(workoutInfoWrapper);
            }
            PlanDaysAdapter adapter = new PlanDaysAdapter(getContext(), arrayList);
            recyclerView.setAdapter(adapter);
            // Each call with true adds another divider decoration. The layout is built with true
            // only once, in onCreateView.
            DrawableItemDecoration decoration = new DrawableItemDecoration(getActivity(), DividerItemDecoration.VERTICAL);
            decoration.setDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.plan_days_list_divider));
            recyclerView.addItemDecoration(decoration);
        }

        backgroundImage.setVisibility(state ? View.GONE : View.VISIBLE);
        coachTextContainer.setVisibility(state ? View.GONE : View.VISIBLE);
        coachPager.setVisibility(state ? View.GONE : View.VISIBLE);
        getStarted.setVisibility(state ? View.GONE : View.VISIBLE);
    }

    /**
     * Asks DataManager for the index of its current workout within this fragment's plan. Callers
     * compare the result against workout IDs or list positions.
     */
    private int getCurrentDayID() {
        return DataManager.getInstance().indexOfWorkout(DataManager.getInstance().currentWorkout(), mRunPlan);
    }

    /**
     * Returns the stretch, power or rest description, in that order of checks, with newlines
     * removed so the text flows as one paragraph. A null workout, or one of none of those kinds,
     * gives an empty string.
     */
    private String getSpecialDayDescription(WorkoutInfo workoutInfo) {
        String description = "";
        if (workoutInfo == null) return description;
        if (DataManager.getInstance().isWorkoutIsStretchDay(workoutInfo)) {
            description = RunningUtils.getResources().getString(R.string.stretch_power_day_description).replaceAll("\\n", "");
        } else if (DataManager.getInstance().isWorkoutIsPowerDay(workoutInfo)) {
            description = RunningUtils.getResources().getString(R.string.power_day_description).replaceAll("\\n", "");
        } else if (DataManager.getInstance().isWorkoutIsRest(workoutInfo)) {
            description = RunningUtils.getResources().getString(R.string.rest_day_description).replaceAll("\\n", "");
        }
        return description;
    }

    /**
     * Turns the coach on, makes the given workout the selected one of the current plan, and
     * returns to the home tab, which is expected to pick up the new selection.
     */
    private void switchDay(int workoutID) {
        DataManager.getInstance().setCoachIsOn(true);
        DataManager.getInstance().setCurrentRunPlanSelectedWorkout(workoutID);
        goToHomeTab();
    }

    /**
     * Does nothing when hosted by any activity other than MainActivity.
     */
    private void goToHomeTab() {
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).openHomeTab();
        }
    }

    /**
     * Counts history entries whose plan ID equals this plan and whose workout ID matches a listed
     * workout. A workout run three times adds 3, so this counts sessions, not distinct workouts.
     */
    private String getCompletedTextValue(ArrayList<WorkoutInfoWrapper> workouts) {
        int completed = 0;
        for (WorkoutInfoWrapper wrapper : workouts) {
            for (HistoryData historyData : DataManager.getInstance().getHistoryArray()) {
                if (mRunPlan.getWorkoutPlanID().equals(historyData.getWorkoutPlanID()) && wrapper.workoutInfo.getWorkoutID() == historyData.getWorkoutID()) {
                    completed++;
                }
            }
        }
        return String.valueOf(completed);
    }

    /**
     * Adds calories burned over the same history entries as the completed count. The sum is
     * truncated to a whole number before formatting, so 120.9 plus 80.4 (201.3) is shown from 201.
     */
    private String getTotalCaloriesText(ArrayList<WorkoutInfoWrapper> wrappers) {
        double totalCalories = 0;
        for (WorkoutInfoWrapper wrapper : wrappers) {
            for (HistoryData historyData : DataManager.getInstance().getHistoryArray()) {
                if (mRunPlan.getWorkoutPlanID().equals(historyData.getWorkoutPlanID()) && wrapper.workoutInfo.getWorkoutID() == historyData.getWorkoutID()) {
                    totalCalories += historyData.getCaloriesBurned();
                }
            }
        }
        return RunningUtils.getOrganizedTextForCalories(6, (long) totalCalories);
    }


    /**
     * Adds meters over the matching history entries as a long, then leaves unit conversion and
     * formatting to RunningUtils.
     */
    private String getTotalDistanceValue(ArrayList<WorkoutInfoWrapper> wrappers) {
        long totalDistance = 0;
        for (WorkoutInfoWrapper wrapper : wrappers) {
            for (HistoryData historyData : DataManager.getInstance().getHistoryArray()) {
                if (mRunPlan.getWorkoutPlanID().equals(historyData.getWorkoutPlanID()) && wrapper.workoutInfo.getWorkoutID() == historyData.getWorkoutID()) {
                    totalDistance += historyData.getDistanceMeters();
                }
            }
        }

        return RunningUtils.getOrganizedTextForDistance(1, totalDistance);
    }

    /**
     * Progress comes from the highest matching workout ID, not from the number of finished
     * workouts. It starts at -1 so that no history gives 0 after the increment. Example: 10
     * workouts with the highest finished ID 3 gives (3+1)/10*100 = 40. With no history it gives
     * 0/10 = 0.
     */
    private int getPlanProgress(ArrayList<WorkoutInfoWrapper> workouts) {
        int progress = -1;
        for (WorkoutInfoWrapper wrapper : workouts) {
            for (HistoryData historyData : DataManager.getInstance().getHistoryArray()) {
                if (mRunPlan.getWorkoutPlanID().equals(historyData.getWorkoutPlanID()) && wrapper.workoutInfo.getWorkoutID() == historyData.getWorkoutID()) {
                    int workoutID = wrapper.workoutInfo.getWorkoutID();
                    if (workoutID > progress) {
                        progress = workoutID;
                    }
                }
            }
        }
        progress++;
        // The float division keeps the fraction before the multiply and cast. With an empty
        // workout list the division would be by zero.
        return (int) ((progress / (float) workouts.size()) * 100);
    }

    @Override
    public void onClick(View v) {
        // Only the get-started button is registered with this listener, in onCreateView.
        if (v.getId() == R.id.fragment_coach_get_started) {
            startOnBoarding();
        }
    }

    private void openModifyPlanDialog() {
        new ModifyPlanDialog(getActivity()).show();
    }

    private void startOnBoarding() {
        // The origin extra tells the onboarding activity that it was opened from the coach screen.
        Intent intent = new Intent(getActivity(), OnBoardingActivity.class);
        intent.putExtra("com.nortedex.running.EXTRA_SCREEN_ORIGIN", "Coach Screen");
        startActivityForResult(intent, RESULT_CODE_OB);
    }

    /**
     * Runs after onboarding returns, whatever the request or result code. If onboarding turned the
     * coach on, the user is sent to the home tab. Otherwise the intro layout is shown again and
     * the toolbar is reset for the coach tab.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (DataManager.getInstance().isCoachOn()) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openHomeTab();
            }
        } else {
            mRunPlan = DataManager.getInstance().getCurrentRunPlan();
            setupScreenLayout(false);
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).setToolbarStateForCoachTab();
            }
        }
    }

    /**
     * With a network, it clears any earlier popup state, shows the spinner and blocks the screen,
     * then lets LocalPremium decide whether to pop. The block is lifted by the OnPopupFullyLoaded,
     * releaseBlockView, OnPopupDismissed or onError callbacks. Without a network it shows an error
     * alert and logs the failure instead.
     */
    private void showPremiumPopup() {
        if (Utils.isNetworkAvailable(getActivity())) {
            stopAllRemoteComponentsLogics();

            if (blockableView != null) {
                blockableView.showThinkCircle();
                blockableView.setBlock(true);
            }

            AppEventsLogger.getInstance(getActivity()).logPremiumTapped("HomeToolbar");
            m_localPremium = new LocalPremium(getActivity(), this);
            m_localPremium.decideShouldPop("CoachToolbar", "CoachTab", null, true);
        } else {
            if (getActivity() != null) {
                // The error code comes from the popup utilities and is passed straight to the
                // shared alert.
                int errorCode = LocalPremiumPopupUtils.callOnError(456, "App");
                com.nortedex.premiumpopup.utilities.Utils.showErrorAlert(getActivity(), errorCode);

                AppEventsLogger.getInstance(getActivity()).logPremiumNoInternetError("HomeToolbar");
                RunningAnalyticsManager.getInstance(getActivity()).trackPremiumError();
            }
        }
    }

    // LocalPremiumCallbacks -Start-
    @Override
    public void onDecision(boolean isNeededToPop, boolean isProductAvailable) {

    }

    /**
     * Hides the toolbar premium button once a purchase succeeds. A cancelled or failed purchase
     * leaves it as it is.
     */
    @Override
    public void onPurchaseComplete(boolean bought, String skuPurchase) {
        if (premiumBtn != null) {
            if (bought) {
                premiumBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The screen is unblocked as soon as the popup reports it has loaded, whether or not it loaded
     * fully.
     */
    @Override
    public void OnPopupFullyLoaded(boolean isFullyLoaded) {
        releaseBlockView();
    }

    @Override
    public void releaseBlockView() {
        if (blockableView != null) {
            blockableView.setBlock(false);
        }
    }

    /**
     * Dismissal and errors share the full teardown, so a later tap starts from a clean state.
     */
    @Override
    public void OnPopupDismissed() {
        stopAllRemoteComponentsLogics();

    }

    @Override
    public void onError(int errorID, boolean tapped) {
        stopAllRemoteComponentsLogics();

    }

    // LocalPremiumCallbacks -End-


    @Override
    public void onDestroyView() {
        // Restores the top padding removed in onCreateView before the view is torn down, so the
        // next tab in the same container gets its padding back.
        restoreContainerPadding();
        super.onDestroyView();
    }

    /**
     * Bottom-anchored, full-width sheet with modify, exit and cancel actions. The window
     * background is made transparent so the sheet layout's own background and shape show.
     */
    private class ModifyPlanDialog extends BaseDialog implements View.OnClickListener {

        private TextView modify;
        private TextView exit;
        private TextView cancel;
        private View mView;

        ModifyPlanDialog(Context context) {
            super(context, R.style.ModifyPlanDialog);
            mView = getLayoutInflater().inflate(R.layout.modify_plan_dialog, null);
            setContentView(mView);
            // getWindow can be null, so the window setup is skipped in that case.
            if (getWindow() != null) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                getWindow().setGravity(Gravity.BOTTOM);
            }
            modify = (TextView) mView.findViewById(R.id.modify_plan_tv_modify);
            exit = (TextView) mView.findViewById(R.id.modify_plan_tv_exit);
            cancel = (TextView) mView.findViewById(R.id.modify_plan_tv_cancel);
            modify.setOnClickListener(this);
            exit.setOnClickListener(this);
            cancel.setOnClickListener(this);
            setCanceledOnTouchOutside(true);

        }

        /**
         * Modify and exit both turn the coach off and switch the current plan to "1". Modify also
         * starts onboarding first, so onActivityResult later sees the coach state that onboarding
         * leaves. Exit returns to the home tab. Cancel only closes the sheet.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.modify_plan_tv_modify:
                    startOnBoarding();
                    DataManager.getInstance().setCoachIsOn(false);
                    DataManager.getInstance().setCurrentRunPlan("1");
                    dismiss();
                    break;
                case R.id.modify_plan_tv_exit:
                    DataManager.getInstance().setCoachIsOn(false);
                    DataManager.getInstance().setCurrentRunPlan("1");
                    dismiss();
                    goToHomeTab();
                    break;
                case R.id.modify_plan_tv_cancel:
                    dismiss();
                    break;
            }
        }
    }

    /**
     * Pairs a workout with the finished flag captured when the list was built.
     */
    private class WorkoutInfoWrapper {
        boolean completed;
        WorkoutInfo workoutInfo;
    }

    /**
     * Builds a mixed list from one items array. The Integer entries stand for header and footer
     * rows, and their values double as view types. The WorkoutInfoWrapper entries are day rows.
     * Only one day row is expanded at a time, and its adapter position is tracked in
     * currentlyExpandedIndex.
     */
    private class PlanDaysAdapter extends RecyclerView.Adapter {
        private static final int ITEM_VIEW_TYPE_REST = 1;
        private static final int ITEM_VIEW_TYPE_RUN = 2;
        private static final int ITEM_VIEW_TYPE_PROGRESS = 3;
        private static final int ITEM_VIEW_TYPE_SUMMARY = 4;
        private static final int ITEM_VIEW_TYPE_MODIFY_PLAN = 5;
        private ArrayList<WorkoutInfoWrapper> workouts;
        private ArrayList<Object> items;
        private Context context;
        /**
         * Adapter position of the expanded row. -1 means none is expanded.
         */
        private int currentlyExpandedIndex = -1;
        private boolean isActivePlan;

        /**
         * The items are ordered PROGRESS, SUMMARY, the workouts, then MODIFY_PLAN. With 3 workouts
         * that makes 6 items, and the workouts sit at positions 2 to 4. Other code relies on this
         * offset of 2.
         */
        private PlanDaysAdapter(Context context, ArrayList<WorkoutInfoWrapper> workouts) {
            this.context = context;
            this.workouts = new ArrayList<>(workouts);
            this.items = new ArrayList<>();
            items.add(ITEM_VIEW_TYPE_PROGRESS);
            items.add(ITEM_VIEW_TYPE_SUMMARY);
            items.addAll(this.workouts);
            items.add(ITEM_VIEW_TYPE_MODIFY_PLAN);
            RunPlan currentPlan = DataManager.getInstance().getCurrentRunPlan();
            // Only when the plan being shown is the current plan does an expanded row offer a
            // switch-day button.
            isActivePlan = currentPlan != null && mRunPlan.getWorkoutPlanID().equals(currentPlan.getWorkoutPlanID());
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEM_VIEW_TYPE_PROGRESS) {
                return new ProgressViewHolder(LayoutInflater.from(context).inflate(R.layout.coach_progress_view, parent, false));
            } else if (viewType == ITEM_VIEW_TYPE_SUMMARY) {
                return new CoachSummaryViewHolder(LayoutInflater.from(context).inflate(R.layout.coach_summry_view, parent, false));
            } else if (viewType == ITEM_VIEW_TYPE_MODIFY_PLAN) {
                return new ModifyPlanBtnViewHolder(LayoutInflater.from(context).inflate(R.layout.button_modify_plan, parent, false));
            } else {
                // Every type other than the three special ones, including rest, run and the
                // default 0 from getItemViewType, uses the day-row layout.
                return new Holder(LayoutInflater.from(context).inflate(R.layout.plan_normal_day_view, parent, false), onViewHolderClickListener);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position2) {
            final int position = position2;
            // The progress header uses white text at 0% and green text above it, and fills the
            // circle with the same percentage.
            if (getItemViewType(position) == ITEM_VIEW_TYPE_PROGRESS) {
                ProgressViewHolder progressHolder = (ProgressViewHolder) holder;
                progressHolder.planTitle.setText(mRunPlan.getWorkoutPlanName());
                int progress = getPlanProgress(workouts);
                progressHolder.progress.setTextColor(ContextCompat.getColor(getContext(), progress == 0 ? R.color.white : R.color.green));
                progressHolder.progress.setText(String.format("%s%%", progress));
                progressHolder.progressCircle.setProgress(progress);
            }
            if (getItemViewType(position) == ITEM_VIEW_TYPE_SUMMARY) {
                CoachSummaryViewHolder summaryViewHolder = (CoachSummaryViewHolder) holder;
                summaryViewHolder.completedValue.setText(getCompletedTextValue(workouts));
                summaryViewHolder.totalCaloriesValue.setText(getTotalCaloriesText(workouts));
                // The distance title follows the metric setting. The value is formatted by
                // RunningUtils.
                summaryViewHolder.totalDistanceTitle.setText(AppSettings.isUnitMetric() ? R.string.summary_view_total_km : R.string.summary_view_total_mi);
                summaryViewHolder.totalDistanceValue.setText(getTotalDistanceValue(workouts));
            }
            final WorkoutInfo workoutInfo;
            // The type is checked by the holder's class, not by view type, because rest, run and
            // default rows all use Holder.
            if (holder instanceof Holder) {
                WorkoutInfoWrapper wrapper = (WorkoutInfoWrapper) items.get(position);
                workoutInfo = wrapper.workoutInfo;
                // A row is marked as the current day only when this plan is the current plan and
                // the workout's ID equals the value from getCurrentDayID.
                boolean currentDay = mRunPlan.equals(DataManager.getInstance().getCurrentRunPlan()) && workoutInfo.getWorkoutID() == getCurrentDayID();

                Holder holderTest = (Holder) holder;
                holderTest.currentDayIndicator.setVisibility(currentDay ? View.VISIBLE : View.INVISIBLE);
                holderTest.title.setText(RunningUtils.getPlanWorkoutTitle(context, workoutInfo));
                holderTest.checkMark.setVisibility(wrapper.completed ? View.VISIBLE : View.INVISIBLE);
                // The expanded content is rebound only for the expanded row. Collapsed rows keep
                // whatever content they had, hidden at height 0.
                if (currentlyExpandedIndex == position) {
                    holderTest.switchDay.setVisibility((isActivePlan && !currentDay) ? View.VISIBLE : View.GONE);
                    if (getItemViewType(position) == ITEM_VIEW_TYPE_RUN) {
                        holderTest.workoutDetailsView.loadNewWorkout(workoutInfo, false);
                        holderTest.description.setText("");
                    } else {
                        holderTest.workoutDetailsView.setVisibility(View.GONE);
                        holderTest.description.setText(getSpecialDayDescription(workoutInfo));
                    }
                }

                // These fixed states match the end values of animateHeight and animateTitle, so a
                // rebind after an animation does not change the look.
                if (position == currentlyExpandedIndex) {
                    holderTest.expandableFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holderTest.title.setTextColor(ContextCompat.getColor(context, R.color.plan_days_cell_title_open));
                    holderTest.rightArrow.setRotation(90);
                    holderTest.rightArrow.setAlpha(1f);
                } else {
                    holderTest.expandableFrame.getLayoutParams().height = 0;
                    holderTest.title.setTextColor(ContextCompat.getColor(context, R.color.plan_days_cell_title_close));
                    holderTest.rightArrow.setRotation(0);
                    holderTest.rightArrow.setAlpha(0.6f);
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Integer entries return their own value, which is why the ITEM_VIEW_TYPE constants
            // are stored in items.
            if (items.get(position) instanceof Integer) {
                int specialViewType = (int) items.get(position);
                return specialViewType;
            }

            if (items.get(position) instanceof WorkoutInfoWrapper) {
                WorkoutInfoWrapper workoutInfoWrapper = (WorkoutInfoWrapper) items.get(position);
                // Super days are checked first, so a super day counts as rest even if its type is
                // "Run".
                if (DataManager.getInstance().isSuperDayForWorkout(workoutInfoWrapper.workoutInfo)) {
                    return ITEM_VIEW_TYPE_REST;
                }

                if (workoutInfoWrapper.workoutInfo.getWorkoutType().equalsIgnoreCase("Run")) {
                    return ITEM_VIEW_TYPE_RUN;
                }
            }

            // Any other workout type falls through to the default view type of 0.
            return super.getItemViewType(position);
        }

        private class ModifyPlanBtnViewHolder extends RecyclerView.ViewHolder {
            private ModifyPlanBtnViewHolder(View itemView) {
                super(itemView);
                // The button layout must have a FrameLayout root, and its first child receives the
                // click.
                FrameLayout buttonContainer = (FrameLayout) itemView;
                buttonContainer.getChildAt(0).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openModifyPlanDialog();
                    }
                });
            }
        }
        private class ProgressViewHolder extends RecyclerView.ViewHolder {
            TextView planTitle;
            TextView progress;
            ProgressBar progressCircle;

            ProgressViewHolder(View progressViews) {
                super(progressViews);
                planTitle = (TextView) progressViews.findViewById(R.id.coach_progress_plan_title);
                progress = (TextView) progressViews.findViewById(R.id.coach_progress_tv);
                progressCircle = (ProgressBar) progressViews.findViewById(R.id.coach_progress_circle);
            }
        }

        private class CoachSummaryViewHolder extends RecyclerView.ViewHolder {
            TextView completedValue;
            TextView totalCaloriesValue;
            TextView totalDistanceTitle;
            TextView totalDistanceValue;

            CoachSummaryViewHolder(View itemViews) {
                super(itemViews);
                completedValue = (TextView) itemViews.findViewById(R.id.tv_completed_value);
                totalCaloriesValue = (TextView) itemViews.findViewById(R.id.tv_calories_value);
                totalDistanceTitle = (TextView) itemViews.findViewById(R.id.tv_km_title);
                totalDistanceValue = (TextView) itemViews.findViewById(R.id.tv_km_value);
            }
        }

        OnViewHolderClickListener onViewHolderClickListener = new OnViewHolderClickListener() {
            @Override
            public void holderClick(int position) {
                // Tapping the expanded row collapses it and clears the index only when the
                // collapse animation ends. When collapseOpenCell finds no visible row to animate,
                // the index stays set. Tapping another row collapses the old one, expands the new
                // one, and sets the index right away.
                if (currentlyExpandedIndex == position) {
                    Animator animator = collapseOpenCell();
                    if (animator != null) {
                        animator.addListener(new BaseAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                currentlyExpandedIndex = -1;
                            }
                        });
                    }
                } else {
                    collapseOpenCell();
                    expandCell(position);
                    currentlyExpandedIndex = position;
                }
            }
        };

        /**
         * Looks for the expanded row among the attached children only. It returns null when that
         * row is scrolled off screen or is not a day row. Otherwise it starts the collapse
         * animations and returns the height animator.
         */
        private Animator collapseOpenCell() {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) == currentlyExpandedIndex) {
                    Holder holder = null;
                    if (recyclerView.getChildViewHolder(recyclerView.getChildAt(i)) instanceof Holder) {
                        holder = (Holder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    } else {
                        return null;
                    }
                    animateTitle(false, holder);
                    return animateHeight(false, holder);
                }
            }
            return null;
        }

        /**
         * Fills in the row's details and animates it open. It records the old expanded index
         * before holderClick overwrites it, so the old row can be rebound when the animation ends.
         * It does nothing if the row is not attached.
         */
        private void expandCell(int position) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) == position) {
                    WorkoutInfoWrapper wrapper = (WorkoutInfoWrapper) items.get(position);
                    final int prevIndex = currentlyExpandedIndex;

                    final Holder holder = (Holder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (getItemViewType(position) == ITEM_VIEW_TYPE_RUN) {
                        holder.workoutDetailsView.loadNewWorkout(wrapper.workoutInfo, false);
                        holder.description.setText("");
                    } else {
                        holder.workoutDetailsView.setVisibility(View.GONE);
                        holder.description.setText(getSpecialDayDescription(wrapper.workoutInfo));
                    }

                    // The 2 subtracts the progress and summary rows at the top of the list.
                    // Example: position 5 is the fourth workout, index 3.
                    boolean current = getCurrentDayID() == position - 2;

                    holder.switchDay.setVisibility((isActivePlan && !current) ? View.VISIBLE : View.GONE);

                    // The height is set to wrap content and measured with unspecified specs, so
                    // getMeasuredHeight in animateHeight returns the full content height to
                    // animate towards.
                    holder.expandableFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.expandableFrame.requestLayout();
                    holder.expandableFrame.measure(0, 0);
                    Animator valueAnimator = animateHeight(true, holder);

                    valueAnimator.addListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Rebinding the old row applies its collapsed layout. Scrolling then
                            // brings the newly opened row into view if its bottom is hidden.
                            notifyItemChanged(prevIndex);
                            smoothScrollIfNeeded(position);
                        }
                    });
                    animateTitle(true, holder);
                    return;
                }
            }
        }

        private void smoothScrollIfNeeded(int position) {
            // Scrolls only when the tapped position lies past the last fully visible item.
            if (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition() < position) {
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(getContext()) {
                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return super.computeScrollVectorForPosition(targetPosition);
                            }

                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // 125 ms per inch, five times the LinearSmoothScroller default of
                                // 25, so the scroll moves slower. At 480 dpi that is about 0.26 ms
                                // per pixel.
                                return 125f / (float) displayMetrics.densityDpi;
                            }
                        };
                linearSmoothScroller.setTargetPosition(position);
                recyclerView.getLayoutManager().startSmoothScroll(linearSmoothScroller);
            }
        }

        /**
         * Animates the frame between 0 and its current measured height: upward when state is true,
         * downward when false. Each frame writes the layout height and requests a layout. The
         * animator is returned so callers can attach end listeners.
         */
        private Animator animateHeight(final boolean state, final Holder holder) {
            final int height = holder.expandableFrame.getMeasuredHeight();
            ValueAnimator animator = ValueAnimator.ofInt(state ? 0 : height, state ? height : 0);
            animator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    holder.expandableFrame.getLayoutParams().height = (int) valueAnimator.getAnimatedValue();
                    holder.expandableFrame.requestLayout();
                }
            });
            animator.start();
            return animator;
        }

        /**
         * Runs three animators in parallel over the same duration as the height change: title
         * color from closed to open, arrow rotation from 0 to 90 degrees, and arrow alpha from 0.6
         * to 1. All three are reversed when state is false.
         */
        private void animateTitle(boolean state, Holder holder) {
            int openColor = ContextCompat.getColor(context, R.color.plan_days_cell_title_open);
            int closeColor = ContextCompat.getColor(context, R.color.plan_days_cell_title_close);
            final ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), state ? closeColor : openColor, state ? openColor : closeColor);
            colorAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration));
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.title.setTextColor((Integer) animator.getAnimatedValue());
                }
            });

            final ValueAnimator rotateAnimator = ValueAnimator.ofFloat(state ? 0 : 90, state ? 90 : 0);
            rotateAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration));
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.rightArrow.setRotation((Float) animator.getAnimatedValue());
                    holder.rightArrow.requestLayout();
                }
            });

            final ValueAnimator alphaAnimator = ValueAnimator.ofFloat(state ? 0.6f : 1f, state ? 1f : 0.6f);
            alphaAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration));
            alphaAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.rightArrow.setAlpha((float) animator.getAnimatedValue());
                }
            });
            alphaAnimator.start();
            rotateAnimator.start();
            colorAnimator.start();
        }


        /**
         * Day row. Taps on the row go through the adapter's listener with the current adapter
         * position, and taps on the switch-day button go to the fragment's switchDay.
         */
        private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, DrawableItemDecoration.Decoratable {
            TextView title;
            ImageView checkMark;
            ImageView rightArrow;
            OnViewHolderClickListener onViewHolderClickListener;
            ImageView currentDayIndicator;
            View switchDay;
            View expandableFrame;
            WorkoutDetailsView workoutDetailsView;
            TextView description;

            private Holder(View itemView, OnViewHolderClickListener onViewHolderClickListener) {
                super(itemView);
                this.onViewHolderClickListener = onViewHolderClickListener;
                title = (TextView) Utils.findView(itemView, R.id.plan_normal_day_view_title);
                checkMark = (ImageView) Utils.findView(itemView, R.id.plan_normal_day_view_completed);
                rightArrow = (ImageView) itemView.findViewById(R.id.plan_normal_day_view_arrow);
                currentDayIndicator = (ImageView) Utils.findView(itemView, R.id.plan_normal_day_view_selected);
                switchDay = Utils.findView(itemView, R.id.plan_normal_day_view_button);
                expandableFrame = Utils.findView(itemView, R.id.plan_normal_day_view_expanded);
                workoutDetailsView = (WorkoutDetailsView) Utils.findView(itemView, R.id.plan_normal_day_view_details_view);
                description = (TextView) Utils.findView(itemView, R.id.plan_normal_day_view_description_text);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so the position stays correct
                        // after earlier rows change.
                        onViewHolderClickListener.holderClick(getAdapterPosition());
                    }
                });
                switchDay.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // Looks up the workout at the holder's current position and switches the plan to
                // that workout's ID.
                switchDay(((WorkoutInfoWrapper) items.get(getAdapterPosition())).workoutInfo.getWorkoutID());
            }
        }
    }

    /**
     * Sets the top padding of the activity's container to 0 while keeping the other three sides,
     * so the intro background image can sit under the status bar.
     */
    private void applyEdgeToEdgeToBackgroundImage() {
        if (getActivity() != null) {
            View container = getActivity().findViewById(R.id.container);
            if (container != null) {
                container.setPadding(
                        container.getPaddingLeft(),
                        0,
                        container.getPaddingRight(),
                        container.getPaddingBottom()
                );
            }
        }
    }

    /**
     * Asks EdgeToEdgeHelper to add the top padding back to the container that
     * applyEdgeToEdgeToBackgroundImage cleared.
     */
    private void restoreContainerPadding() {
        if (getActivity() != null) {
            View container = getActivity().findViewById(R.id.container);
            if (container != null) {
                EdgeToEdgeHelper.addTopPaddingApi35(container);
            }
        }
    }
}
