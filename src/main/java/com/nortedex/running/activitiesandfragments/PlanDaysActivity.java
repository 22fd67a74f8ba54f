/*
 * Shows the days of one run plan as a scrolling list and lets the user expand a day, switch to
 * another day or make the plan the current one. onCreate finds the plan by the id in the launching
 * intent, wraps the workouts of its first level with their completion flags and hands them to the
 * nested adapter. The adapter puts a blank spacer and a description row ahead of the days, which
 * is why positions and day indexes differ by two throughout. Starting a plan, or tapping the lock
 * icon, goes through a LocalPremium popup unless LocalIAManager reports premium. A purchase result
 * comes back through the LocalPremiumCallbacks methods, and a chosen plan or day is written to
 * DataManager before the activity finishes with RESULT_OK.
 */
package com.nortedex.running.activitiesandfragments;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.animation.BaseAnimatorListener;
import com.nortedex.running.helpers.LocalPremium;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.interfaces.OnViewHolderClickListener;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.running.managers.LocalRemoteComponentSelection;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.BlockableView;
import com.nortedex.running.views.DrawableItemDecoration;
import com.nortedex.running.views.WorkoutDetailsView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;

public class PlanDaysActivity extends BaseActivity implements View.OnClickListener, LocalPremium.LocalPremiumCallbacks {

    /**
     * Intent extra for a label passed on to the premium popup when the start button is tapped.
     */
    public static final String EXTRA_SCREEN_ORIGIN = "com.nortedex.running.EXTRA_SCREEN_ORIGIN";
    /**
     * Intent extra holding the plan id; it is matched without regard to case against the plans
     * DataManager holds.
     */
    public static final String EXTRA_RUN_PLAN_ID = "com.nortedex.running.EXTRA_RUN_PLAN_ID";

    private RecyclerView recyclerView;
    /**
     * Set only by the lookup in onCreate; every later method reads it without a null check, so the
     * launching intent must carry the id of a known plan.
     */
    private RunPlan mRunPlan;
    private TextView startPlan;
    /**
     * Created only for a non-free plan while the user is not premium, so it is null in every other
     * case and is null-checked before use.
     */
    private View lockFlameIcon;
    private String screenOrigin;
    private BlockableView blockableView;
    /**
     * Holds the popup helper from showPremiumPopup until stopAllRemoteComponentsLogics kills it
     * and clears it.
     */
    private LocalPremium localPremium;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_plan_days);

        // Makes the toolbar background fully transparent, so the header image set in
        // setHeaderBackground shows through.
        getToolbar().setBackgroundColor(0x00000000);
        this.screenOrigin = getIntent().getStringExtra(EXTRA_SCREEN_ORIGIN);
        String runPlanId = getIntent().getStringExtra(EXTRA_RUN_PLAN_ID);

        // The first plan whose id matches wins; if none matches, mRunPlan stays null and the loop
        // below fails on it.
        for (RunPlan rp : DataManager.getInstance().getPlansArray()) {
            if (rp.getWorkoutPlanID().equalsIgnoreCase(runPlanId)) {
                mRunPlan = rp;
                break;
            }
        }

        blockableView = (BlockableView) Utils.findView(this, R.id.plan_days_blockable_view);
        recyclerView = (RecyclerView) Utils.findView(this, R.id.plan_days_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // With no item animator, notifyItemChanged in the adapter rebinds a row without a default
        // change animation on top of the custom height and color animators.
        recyclerView.setItemAnimator(null);
        recyclerView.setHasFixedSize(true);
        startPlan = (TextView) Utils.findView(this, R.id.plan_days_screen_start_plan);

        ArrayList<WorkoutInfoWrapper> wrappers = new ArrayList<>();
        int dayToMoveTo = 0;
        // Only the workouts of level 0 are listed, in their stored order.
        for (int index = 0; index < mRunPlan.getLevelsArray().get(0).getWorkoutsArray().size(); index++) {
            WorkoutInfo workoutInfo = mRunPlan.getLevelsArray().get(0).getWorkoutsArray().get(index);
            WorkoutInfoWrapper workoutInfoWrapper = new WorkoutInfoWrapper();
            workoutInfoWrapper.workoutInfo = workoutInfo;
            // Completion is read once here, so the check marks show the state at the time the
            // screen was created.
            workoutInfoWrapper.completed = DataManager.getInstance().didFinishWorkout(workoutInfo);
            wrappers.add(workoutInfoWrapper);
            // The scroll target is worked out only when this plan is the current one; otherwise
            // dayToMoveTo stays 0 and the list starts at the top.
            if (mRunPlan.equals(DataManager.getInstance().getCurrentRunPlan())) {
                if (workoutInfo.getWorkoutID() == getCurrentDayID()) {
                    dayToMoveTo = index + 2; // + 2 - 1 for the dummy view and 1 for the extra description text holder
                }
            }
        }

        recyclerView.setAdapter(new PlanDaysAdapter(getContext(), wrappers));
        DrawableItemDecoration decoration = new DrawableItemDecoration(this, RecyclerView.VERTICAL);
        decoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.plan_days_list_divider));
        recyclerView.addItemDecoration(decoration);
        // Scrolls so the current day is in view; for example a match at workout index 3 gives
        // adapter position 5, after the spacer at 0 and the description at 1.
        recyclerView.smoothScrollToPosition(dayToMoveTo);
        setStartPlanButton();
        setScreenHeader();
        setToolbarViews();
        setHeaderBackground();
    }

    private void setHeaderBackground() {
        ImageView planImage = ((ImageView) findViewById(R.id.plan_days_screen_plan_image));
        // The header drawable is looked up by a name built from the plan id, so every plan needs a
        // matching details_bg_ drawable.
        planImage.setBackgroundResource(RunningUtils.resourceIdForDrawableName("details_bg_" + mRunPlan.getWorkoutPlanID()));
    }

    private void setToolbarViews() {
        Toolbar toolbar = getToolbar();

        setNavigationBackButton();

        // The lock icon is added to the toolbar's right container only for a plan that is not free
        // while the user lacks premium.
        if (!mRunPlan.isFree() && !LocalIAManager._isPremium()) {
            lockFlameIcon = new ImageView(getContext());
            LinearLayout rightButtonContainer = (LinearLayout) toolbar.findViewById(R.id.toolbar_right_buttons_container);
            rightButtonContainer.addView(lockFlameIcon);
            setPremiumButton();
        }
    }

    private void setPremiumButton() {
        // Premium is checked again at this point; if it is set, the icon stays without a
        // background or a click listener.
        if (!LocalIAManager._isPremium()) {
            lockFlameIcon.setBackgroundResource(R.drawable.premium_btn_round);
            lockFlameIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the popup once the activity is finishing, so no popup starts on a
                    // screen that is closing.
                    if (!isFinishing()) {
                        PlanDaysActivity.this.showPremiumPopup("PlanDetailsGoPro", "PlansNavigation");
                    }
                }
            });
        }
    }

    /**
     * Clears any earlier popup and remote component selection first, so at most one LocalPremium
     * exists at a time. The blockable view then shows its think circle and blocks until the popup
     * reports it has loaded, is dismissed or fails.
     */
    private void showPremiumPopup(String origin, String screenOrigin) {
        stopAllRemoteComponentsLogics();
        if (blockableView != null) {
            blockableView.showThinkCircle();
            blockableView.setBlock(true);
        }
        // This activity is both the context and the callbacks receiver, so the overrides below get
        // all popup events.
        localPremium = new LocalPremium(this, this);
        localPremium.decideShouldPop(origin, screenOrigin, mRunPlan, true);
    }

    @Override
    public void releaseBlockView() {
        if (blockableView != null) {
            blockableView.setBlock(false);
        }
    }

    @Override
    public void onPurchaseComplete(boolean active, String productId) {
        // Only the active flag is used; the product id is ignored.
        onPurchaseSuccess(active);
    }

    @Override
    public void OnPopupFullyLoaded(boolean successfully) {
        // Unblocks even when loading did not succeed, so the screen never stays blocked after the
        // popup finishes loading.
        releaseBlockView();
    }

    @Override
    public void OnPopupDismissed() {
        stopAllRemoteComponentsLogics();
    }

    @Override
    public void onDecision(boolean purchased, boolean restoredOrRedeemed) {
        // nothing to do on a decision here
    }

    @Override
    public void onError(int popArtVerificationServerResponseCode, boolean freeTrial) {
        stopAllRemoteComponentsLogics();
    }

    /**
     * Shared cleanup for the popup path: stops the remote component selection, unblocks, then
     * kills the helper and drops the reference so the next showPremiumPopup starts fresh.
     */
    private void stopAllRemoteComponentsLogics() {
        LocalRemoteComponentSelection.getInstance().stop();
        if (blockableView != null) {
            blockableView.setBlock(false);
        }
        if (localPremium != null) {
            localPremium.kill();
            localPremium = null;
        }
    }

    /**
     * The icon and title color come from helpers keyed by plan id, while the name and short
     * description come from the plan itself.
     */
    private void setScreenHeader() {
        ImageView planIcon = (ImageView) findViewById(R.id.plan_days_screen_plan_icon);
        TextView planName = (TextView) findViewById(R.id.plan_days_screen_plan_name);
        TextView planDescription = (TextView) findViewById(R.id.plan_days_screen_plan_short_description);
        int planIconResID = RunningUtils.PlansAppearanceHelper.getPlanIconResID(mRunPlan.getWorkoutPlanID());
        int planTitleColor = RunningUtils.PlansAppearanceHelper.getPlanTitleColor(mRunPlan.getWorkoutPlanID());

        planIcon.setBackgroundResource(planIconResID);
        planName.setTextColor(planTitleColor);
        planName.setText(mRunPlan.getWorkoutPlanName());
        planDescription.setText(mRunPlan.getPlanDescription());
    }

    private void setStartPlanButton() {
        // The start button is shown only for a plan that is not already the current one; for the
        // current plan it is GONE and takes no space.
        if (!mRunPlan.equals(DataManager.getInstance().getCurrentRunPlan())) {
            startPlan.setVisibility(View.VISIBLE);
            String buttonText = RunningUtils.getResources().getString(R.string.start_plan);
            startPlan.setText(buttonText);
            startPlan.setClickable(true);
            startPlan.setFocusable(true);
            startPlan.setOnClickListener(this);
            // The button background is a drawable named after the plan id, so each plan needs a
            // switch_day_btn_ drawable.
            String drawableName = "switch_day_btn_" + mRunPlan.getWorkoutPlanID();
            startPlan.setBackgroundResource(RunningUtils.resourceIdForDrawableName(drawableName));
        } else {
            startPlan.setVisibility(View.GONE);
        }
    }

    /**
     * A premium user starts the plan at once; everyone else, on a free plan too, goes through the
     * popup and starts only after an active purchase.
     */
    private void onPlanStartClick() {
        if (LocalIAManager._isPremium()) {
            setCurrentPlanAndExit();
        } else {
            showPremiumPopup("PlanDetailsStart", screenOrigin);
        }
    }

    /**
     * An inactive result changes nothing; an active one hides the lock icon, if there is one, and
     * starts the plan.
     */
    private void onPurchaseSuccess(boolean active) {
        if (active) {
            if (lockFlameIcon != null) {
                lockFlameIcon.setVisibility(View.GONE);
            }
            setCurrentPlanAndExit();
        }
    }

    /**
     * Makes this plan current and selects its first workout, then returns RESULT_OK to the caller.
     */
    private void setCurrentPlanAndExit() {
        DataManager.getInstance().setCurrentRunPlan(mRunPlan.getWorkoutPlanID());
        DataManager.getInstance().setCurrentRunPlanSelectedWorkout(0);
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Keeps the current plan and only moves its selected workout to the given id before returning
     * RESULT_OK.
     */
    private void switchDay(int dayID) {
        DataManager.getInstance().setCurrentRunPlanSelectedWorkout(dayID);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchase manager sees the result before the base class does, so billing results
        // started from this screen reach it.
        LocalIAManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void backPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.plan_days_screen_start_plan) {
            onPlanStartClick();
        }
    }

    /**
     * Adapter over a mixed list: an Integer spacer at 0, a String at 1 that stands for the plan
     * description, then one WorkoutInfoWrapper per day. At most one day row is expanded at a time,
     * and its adapter position is kept in currentlyExpandedIndex.
     */
    private class PlanDaysAdapter extends RecyclerView.Adapter {
        /**
         * The count of rows ahead of the first day; a day's index plus this gives its adapter
         * position.
         */
        private static final int NUM_OF_EXTRA_VIEWS = 2;
        private static final int ITEM_VIEW_TYPE_REST = 1;
        private static final int ITEM_VIEW_TYPE_RUN = 2;
        private static final int ITEM_VIEW_TYPE_TEXT = 3;
        private static final int ITEM_VIEW_TYPE_DUMMY = 4;
        private ArrayList<Object> workouts;
        private Context context;
        /**
         * Stays 0 when this plan is not the current one; position 0 is the spacer, so no day
         * starts expanded. After a row is collapsed by tapping it again, it is set to -1.
         */
        private int currentlyExpandedIndex;
        private boolean isActivePlan;

        private PlanDaysAdapter(Context context, ArrayList<WorkoutInfoWrapper> workouts) {
            this.context = context;
            this.workouts = new ArrayList<>();
            this.workouts.add(0); // dummy at position 0
            this.workouts.add("plan description");
            this.workouts.addAll(workouts);
            RunPlan currentPlan = DataManager.getInstance().getCurrentRunPlan();
            // Plans are compared by id here, while other methods in this class use equals on the
            // plan objects.
            isActivePlan = currentPlan != null && mRunPlan.getWorkoutPlanID().equals(currentPlan.getWorkoutPlanID());
            if (isActivePlan) {
                // Opens the current day at start, for example day index 2 at position 4.
                currentlyExpandedIndex = getCurrentDayID() + NUM_OF_EXTRA_VIEWS;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == ITEM_VIEW_TYPE_TEXT) {
                return new PlanDescriptionHolder(LayoutInflater.from(context).inflate(R.layout.plan_text_holder, parent, false));
            }
            if (viewType == ITEM_VIEW_TYPE_DUMMY) {
                return new DummyHolder(new View(getContext()));
            }
            return new Holder(LayoutInflater.from(context).inflate(R.layout.plan_normal_day_view, parent, false), onViewHolderClickListener);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The spacer and description rows need no binding; the description holder sets its
            // text when it is created.
            if (holder instanceof Holder) {
                WorkoutInfoWrapper infoWrapper = (WorkoutInfoWrapper) workouts.get(position);
                // A row counts as selected only when this plan is current and its workout id
                // equals the current day value.
                boolean selected = mRunPlan.equals(DataManager.getInstance().getCurrentRunPlan()) && (infoWrapper.workoutInfo.getWorkoutID() == getCurrentDayID());
                ((Holder) holder).currentDayIndicator.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                ((Holder) holder).title.setText(RunningUtils.getPlanWorkoutTitle(context, infoWrapper.workoutInfo));
                ((Holder) holder).checkMark.setVisibility(infoWrapper.completed ? View.VISIBLE : View.INVISIBLE);

                // Detail content is bound only for the expanded row; collapsed rows keep whatever
                // it held before but are hidden by the zero height set below.
                if (this.currentlyExpandedIndex == position) {
                    ((Holder) holder).switchDay.setVisibility(isActivePlan && !selected ? View.VISIBLE : View.GONE);
                    if (getItemViewType(position) == ITEM_VIEW_TYPE_RUN) {
                        ((Holder) holder).workoutDetailsView.loadNewWorkout(infoWrapper.workoutInfo, false);
                        ((Holder) holder).description.setText("");
                    } else {
                        ((Holder) holder).workoutDetailsView.setVisibility(View.GONE);
                        ((Holder) holder).description.setText(getSpecialDayDescription(infoWrapper.workoutInfo));

                    }
                }

                // Sets the final expanded or collapsed height and title color with no animation;
                // the animated version of this is in expandCell and collapseOpenCell.
                if (position == currentlyExpandedIndex) {
                    ((Holder) holder).expandableFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    ((Holder) holder).title.setTextColor(ContextCompat.getColor(context, R.color.plan_days_cell_title_open));
                } else {
                    ((Holder) holder).expandableFrame.getLayoutParams().height = 0;
                    ((Holder) holder).title.setTextColor(ContextCompat.getColor(context, R.color.plan_days_cell_title_close));
                }
            }
        }

        @Override
        public int getItemCount() {
            return workouts.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ITEM_VIEW_TYPE_DUMMY;
            }
            if (workouts.get(position) instanceof WorkoutInfoWrapper && DataManager.getInstance().isSuperDayForWorkout(((WorkoutInfoWrapper) workouts.get(position)).workoutInfo)) {
                return ITEM_VIEW_TYPE_REST;
            }
            if (workouts.get(position) instanceof WorkoutInfoWrapper && ((WorkoutInfoWrapper) workouts.get(position)).workoutInfo.getWorkoutType().equalsIgnoreCase("Run")) {
                return ITEM_VIEW_TYPE_RUN;
            }
            if (workouts.get(position) instanceof String) {
                return ITEM_VIEW_TYPE_TEXT;
            }
            return super.getItemViewType(position);
        }

        /**
         * Only rows on screen have a view holder, so this walks the attached children for the
         * expanded position. It returns the running height animator when that row is a Holder, and
         * null when the row is off screen or is not a day row.
         */
        private Animator collapseOpenCell() {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) == currentlyExpandedIndex) {
                    RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (holder instanceof Holder) {
                        animateTitle(false, ((Holder) holder));
                        return animateHeight(false, ((Holder) holder));
                    }
                    break;
                }
            }
            return null;
        }

        /**
         * Fills the detail content for the tapped day, then measures the frame at its full width
         * with no height limit so animateHeight can grow it from 0 to the measured height.
         */
        private void expandCell(final int index) {
            for (int i = 0; i < recyclerView.getChildCount(); i++) {
                if (recyclerView.getChildAdapterPosition(recyclerView.getChildAt(i)) == index) {
                    WorkoutInfoWrapper wrapper = ((WorkoutInfoWrapper) workouts.get(index));
                    // Captured before holderClick stores the new index, so the end listener can
                    // rebind the row that was open before.
                    final int prevIndex = currentlyExpandedIndex;
                    final Holder holder = ((Holder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i)));

                    if (getItemViewType(index) == ITEM_VIEW_TYPE_RUN) {
                        holder.workoutDetailsView.loadNewWorkout(wrapper.workoutInfo, false);
                        holder.description.setText("");
                    } else {
                        holder.workoutDetailsView.setVisibility(View.GONE);
                        holder.description.setText(getSpecialDayDescription(wrapper.workoutInfo));
                    }
                    // Compares the day index, the position minus the two leading rows, with the
                    // current day; for example position 5 matches current day 3.
                    boolean currentDayOpen = getCurrentDayID() == index - NUM_OF_EXTRA_VIEWS;
                    holder.switchDay.setVisibility(isActivePlan && !currentDayOpen ? View.VISIBLE : View.GONE);
                    // The frame is set to WRAP_CONTENT and measured so getMeasuredHeight returns
                    // the full height; the animator then sets the height back to 0 on its first
                    // frame.
                    holder.expandableFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    holder.expandableFrame.requestLayout();
                    holder.expandableFrame.measure(View.MeasureSpec.makeMeasureSpec(holder.expandableFrame.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    animateHeight(true, holder).addListener(new BaseAnimatorListener() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Back to WRAP_CONTENT once the animation ends, so the frame can
                            // follow later changes to its content.
                            holder.expandableFrame.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.expandableFrame.requestLayout();
                            // Rebinding the old row applies the collapsed state to it even if it
                            // was off screen when collapseOpenCell ran.
                            notifyItemChanged(prevIndex);
                            // Ends the block that holderClick set when the tap came in.
                            blockableView.setBlock(false);
                            smoothScrollIfNeeded(index);
                        }
                    });
                    animateTitle(true, holder);
                    break;
                }
            }
        }

        /**
         * Scrolls only when the expanded row is not fully visible at the bottom of the list.
         */
        private void smoothScrollIfNeeded(int index) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastCompletelyVisible = layoutManager.findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisible < index) {
                LinearSmoothScroller smoothScroller = new LinearSmoothScroller(getContext()) {

                    @Nullable
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        return super.computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Sets the scroll speed in milliseconds per pixel from screen density; at
                        // 480 dpi that is about 0.26 ms per pixel.
                        return 125f / displayMetrics.densityDpi;
                    }
                };
                smoothScroller.setTargetPosition(index);
                recyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
            }
        }

        /**
         * @return the animated thing
         */
        private Animator animateHeight(boolean in, final Holder holder) {
            // Uses the last measured height: the value expandCell measured when opening, or the
            // laid-out height when closing.
            int height = holder.expandableFrame.getMeasuredHeight();
            ValueAnimator valueAnimator = ValueAnimator.ofInt(in ? 0 : height, in ? height : 0);
            valueAnimator
                .setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration))
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame writes the animated value as the layout height and asks for a
                        // new layout.
                        holder.expandableFrame.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                        holder.expandableFrame.requestLayout();
                    }
                });
            valueAnimator.start();
            // The animator is returned after it has started, so callers can still add an end
            // listener before it finishes.
            return valueAnimator;
        }

        /**
         * Runs three animators over the same duration as the height change: the title color
         * between the closed and open colors, the arrow rotation between 0 and 90 degrees, and the
         * arrow alpha between 0.6 and 1.
         */
        private void animateTitle(boolean in, final Holder holder) {
            int open = ContextCompat.getColor(context, R.color.plan_days_cell_title_open);
            int close = ContextCompat.getColor(context, R.color.plan_days_cell_title_close);
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), in ? close : open, in ? open : close);
            colorAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration));
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    holder.title.setTextColor((int) animator.getAnimatedValue());
                }
            });

            ValueAnimator rotationAnimator = ValueAnimator.ofFloat(in ? 0 : 90, in ? 90 : 0);
            rotationAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration))
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        holder.rightArrow.setRotation((float) animation.getAnimatedValue());
                        holder.rightArrow.requestLayout();
                    }
                });
            ValueAnimator alphaAnimator = ValueAnimator.ofFloat(in ? 0.6f : 1, in ? 1 : 0.6f);
            alphaAnimator.setDuration(getResources().getInteger(R.integer.plan_days_expand_cell_duration))
                .addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        holder.rightArrow.setAlpha((float) animation.getAnimatedValue());
                    }
                });
            alphaAnimator.start();
            rotationAnimator.start();
            colorAnimator.start();
        }

        /**
         * Handles taps on day rows. The blockable view is blocked first, and the end listener of
         * an animation unblocks it.
         */
        OnViewHolderClickListener onViewHolderClickListener = new OnViewHolderClickListener() {
            @Override
            public void holderClick(final int index) {
                blockableView.setBlock(true);
                // Tapping the open row collapses it; when the animation ends, no row is open any
                // more.
                if (currentlyExpandedIndex == index) {
                    Animator animator = collapseOpenCell();
                    if (animator != null) {
                        animator.addListener(new BaseAnimatorListener() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                currentlyExpandedIndex = -1;
                                blockableView.setBlock(false);
                            }
                        });
                    }
                } else {
                    // Otherwise the old row collapses and the new one expands at the same time.
                    // The index is stored only after expandCell has saved the previous one.
                    collapseOpenCell();
                    expandCell(index);
                    currentlyExpandedIndex = index;
                }
            }
        };

        /**
         * Day row holder: a clickable title row with a check mark, an arrow and a current day
         * marker, over an expandable frame that holds the workout details or description and the
         * switch day button.
         */
        private class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, DrawableItemDecoration.Decoratable {

            TextView title;
            ImageView checkMark;
            ImageView rightArrow;
            ImageView currentDayIndicator;
            View switchDay;
            View expandableFrame;
            WorkoutDetailsView workoutDetailsView;
            TextView description;
            OnViewHolderClickListener onViewHolderClickListener;

            private Holder(View itemView, OnViewHolderClickListener listener) {
                super(itemView);
                onViewHolderClickListener = listener;
                title = (TextView) Utils.findView(itemView, R.id.plan_normal_day_view_title);
                checkMark = (ImageView) Utils.findView(itemView, R.id.plan_normal_day_view_completed);
                rightArrow = (ImageView) itemView.findViewById(R.id.plan_normal_day_view_arrow);
                currentDayIndicator = (ImageView) Utils.findView(itemView, R.id.plan_normal_day_view_selected);
                switchDay = Utils.findView(itemView, R.id.plan_normal_day_view_button);

                // The switch button background is a drawable named after the plan id, like the
                // start button of the activity.
                String buttonName = "switch_day_shape_" + mRunPlan.getWorkoutPlanID();
                switchDay.setBackgroundResource(RunningUtils.resourceIdForDrawableName(buttonName));

                expandableFrame = Utils.findView(itemView, R.id.plan_normal_day_view_expanded);
                workoutDetailsView = (WorkoutDetailsView) Utils.findView(itemView, R.id.plan_normal_day_view_details_view);
                description = (TextView) Utils.findView(itemView, R.id.plan_normal_day_view_description_text);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The adapter position is passed on so that the click handler can compare
                        // it with currentlyExpandedIndex.
                        onViewHolderClickListener.holderClick(getAdapterPosition());
                    }
                });
                switchDay.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // Reads the workout at this row's position and makes its id the selected workout
                // of the current plan.
                switchDay(((WorkoutInfoWrapper) workouts.get(getAdapterPosition())).workoutInfo.getWorkoutID());
            }
        }

        /**
         * The item view is cast straight to TextView, so the root of plan_text_holder must be a
         * TextView; its text is a string resource named after the plan id, not the String kept in
         * the list.
         */
        private class PlanDescriptionHolder extends RecyclerView.ViewHolder implements DrawableItemDecoration.Decoratable {

            private PlanDescriptionHolder(View itemView) {
                super(itemView);
                int stringRes = RunningUtils.resourceIdForStringName("plan_description_" + mRunPlan.getWorkoutPlanID());
                ((TextView)itemView).setText(stringRes);
            }
        }

        /**
         * A blank row 55 dp high at the top of the list.
         */
        private class DummyHolder extends RecyclerView.ViewHolder {

            private DummyHolder(View itemView) {
                super(itemView);
                itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Utils.dpToPix(getContext(), 55)));
            }
        }
    }

    /**
     * Pairs a workout with its completion flag, which is read once in onCreate.
     */
    private class WorkoutInfoWrapper {
        WorkoutInfo workoutInfo;
        boolean completed;
    }

    /**
     * Asks DataManager for the index of its current workout within this plan; day positions and
     * the initial expansion are built on this value.
     */
    private int getCurrentDayID() {
        return DataManager.getInstance().indexOfWorkout(DataManager.getInstance().currentWorkout(), mRunPlan);
    }

    /**
     * Returns the text for a non-run day, or an empty string for null or for any other day. The
     * checks go stretch, power, rest, and the first match wins; each text has its newline
     * characters removed.
     */
    private String getSpecialDayDescription(WorkoutInfo workoutInfo) {
        if (workoutInfo == null) {
            return "";
        }
        if (DataManager.getInstance().isWorkoutIsStretchDay(workoutInfo)) {
            return RunningUtils.getResources().getString(R.string.stretch_power_day_description).replaceAll("\\n", "");
        }
        if (DataManager.getInstance().isWorkoutIsPowerDay(workoutInfo)) {
            return RunningUtils.getResources().getString(R.string.power_day_description).replaceAll("\\n", "");
        }
        if (DataManager.getInstance().isWorkoutIsRest(workoutInfo)) {
            return RunningUtils.getResources().getString(R.string.rest_day_description).replaceAll("\\n", "");
        }
        return "";
    }
}
