/*
 * Shows a swipeable pager with one page per workout for the first level of the current run plan,
 * plus a header naming the visible workout, a finished mark and prev/next arrows. setup loads the
 * list and attaches the adapter, and must run before any page or arrow work, because every method
 * here reads workoutsList. Every page change, whether from a swipe or an arrow tap, reaches
 * onPageSelected. That method rewrites the header, refreshes the arrows and reports the new index
 * to the optional callback. Regular workouts get a WorkoutDetailsView page, while rest, power and
 * stretch days get a fixed text page.
 */
package com.nortedex.running.viewholders;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.running.views.WorkoutDetailsView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;

public class WorkoutDetailsViewHolder extends RecyclerView.ViewHolder implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Tags passed to the special title and description lookups; only their distinctness matters.
     */
    private final static int SPECIAL_VIEW_TYPE_REST = 11;
    private final static int SPECIAL_VIEW_TYPE_POWER = 12;
    private final static int SPECIAL_VIEW_TYPE_STRETCH = 13;

    private Context context;
    private TextView tvTitle;
    private ImageView vMark;

    private ViewPager mPager;
    private ImageView prev, next;

    /**
     * Set by setup and shared by the adapter, the arrows and the page listener; its indexes are
     * the pager positions.
     */
    private ArrayList<WorkoutInfo> workoutsList;

    /**
     * May be null; onPageSelected checks before calling it.
     */
    private OnWorkoutSelectedCallback callback;

    public WorkoutDetailsViewHolder(Context context, View itemView, OnWorkoutSelectedCallback callbak) {
        super(itemView);
        this.context = context;
        this.callback = callbak;
        tvTitle = (TextView) Utils.findView(itemView, R.id.vh_workout_details_title);
        vMark = (ImageView) Utils.findView(itemView, R.id.vh_workout_details_v_mark);
        mPager = (ViewPager) Utils.findView(itemView, R.id.vh_workout_details_pager);
        prev = (ImageView) Utils.findView(itemView, R.id.vh_workout_details_prev);
        next = (ImageView) Utils.findView(itemView, R.id.vh_workout_details_next);
        // Both arrows route through onClick, which tells them apart by view id.
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
    }

    public void setup(int position) {
        // Always reads the first level's workouts, whatever position is passed. The list must be
        // assigned before the adapter below, because its getCount reads it.
        workoutsList = DataManager.getInstance().getCurrentRunPlan().getLevelsArray().get(0).getWorkoutsArray();
        mPager.addOnPageChangeListener(this);
        mPager.setAdapter(new MyPagerAdapter());
        // When position is already the current item this jump may report no change, so the header
        // and arrows are also set explicitly below.
        mPager.setCurrentItem(position);
        // Minutes use integer division, so a total of 150 gives 2.
        setPageTitle(workoutsList.get(position), workoutsList.get(position).totalWorkoutTime() / 60);
        updateArrowButtons(position);
    }

    private void setPageTitle(WorkoutInfo workout, int minutes){
        if (workout == null){
            return;
        }
        int week = workout.getWeekNumber();
        int day = workout.getDayNumber();
        String title;
        String description = "";
        // A zero week or day selects the numbered form: workout ID 0 shows as 1, followed by its
        // minutes.
        if (week == 0 || day == 0){
            title = String.format("%s %s, %s", RunningUtils.getResources().getString(R.string.start_run_option), workout.getWorkoutID() + 1, minutes + " " + RunningUtils.getResources().getString(R.string.min));
            tvTitle.setText(title);
        }else {
            // Regular days show minutes. Special days show the first matching label in stretch,
            // power, rest order, and a special day matching none leaves the description empty, so
            // the title ends after the comma.
            if (!DataManager.getInstance().isSuperDayForWorkout(workout)) {
                description = minutes + " " + RunningUtils.getResources().getString(R.string.min);
            } else {
                if (DataManager.getInstance().isWorkoutIsStretchDay(workout)) {
                    description = RunningUtils.getResources().getString(R.string.stretch_power_day);
                } else if (DataManager.getInstance().isWorkoutIsPowerDay(workout)) {
                    description = RunningUtils.getResources().getString(R.string.power_day);
                } else if (DataManager.getInstance().isWorkoutIsRest(workout)) {
                    description = RunningUtils.getResources().getString(R.string.rest_day);
                }
            }
            title = String.format("%s %s - %s %s, %s",
                    RunningUtils.getResources().getString(R.string.week), week,
                    RunningUtils.getResources().getString(R.string.day), day,
                    description);
            tvTitle.setText(title);
        }

        // Reached by both title forms, so the mark tracks the shown workout unless it was null.
        boolean workoutFinished = DataManager.getInstance().didFinishWorkout(workout);
        vMark.setVisibility(workoutFinished ? View.VISIBLE : View.GONE);
    }

    /**
     * A one-item list disables both arrows. setClickable(false) stops taps on a disabled arrow,
     * and its _disable drawable marks it.
     */
    private void updateArrowButtons(int index){
        boolean lastDay = (index == workoutsList.size() - 1);
        boolean firstDay = (index == 0);
        prev.setClickable(!firstDay);
        prev.setImageResource(!firstDay ? R.drawable.workout_details_arrow_left : R.drawable.workout_details_arrow_left_disable);
        next.setClickable(!lastDay);
        next.setImageResource(!lastDay ? R.drawable.workout_details_arrow_right : R.drawable.workout_details_arrow_right_disable);
    }

    private void prevDayClicked(){
        if (mPager != null){
            int index = mPager.getCurrentItem();
            if (index > 0){
                // Bounds are checked here as well as by the disabled arrow. The animated move also
                // fires onPageSelected, which updates the header and notifies the callback.
                mPager.setCurrentItem(--index, true);
                updateArrowButtons(index);
            }
        }
    }

    private void nextDayClicked(){
        if (mPager != null){
            int index = mPager.getCurrentItem();
            // Stops at the last index, size minus one.
            if (index < (workoutsList.size() - 1)){
                mPager.setCurrentItem(++index, true);
                updateArrowButtons(index);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.vh_workout_details_prev){
            prevDayClicked();
        }

        if (v.getId() == R.id.vh_workout_details_next){
            nextDayClicked();
        }
    }

    /**
     * Builds a fresh page for one workout on every call; the adapter never reuses pages.
     */
    private View getPageViewForWorkoutInfo(WorkoutInfo workoutInfo){
        boolean superDayForWorkout = DataManager.getInstance().isSuperDayForWorkout(workoutInfo);
        if (!superDayForWorkout) {
            WorkoutDetailsView workoutDetailsView = new WorkoutDetailsView(context);
            workoutDetailsView.loadNewWorkout(workoutInfo, false);
            return workoutDetailsView;
        } else {
            // Inflated without a parent; instantiateItem adds it to the pager.
            View createView = LayoutInflater.from(context).inflate(R.layout.pager_workout_details_special_view, null, false);
            TextView titleTV = (TextView) Utils.findView(createView, R.id.page_workout_details_special_view_title);
            TextView descriptionTV = (TextView) Utils.findView(createView, R.id.page_workout_details_special_view_text);
            String title = "", description = "";
            // The first matching kind wins; a special day matching none shows an empty title and
            // text.
            if (DataManager.getInstance().isWorkoutIsRest(workoutInfo)) {
                title = getSpecialTitleForActivityType(SPECIAL_VIEW_TYPE_REST);
                description = getSpecialDescriptionForActivityType(SPECIAL_VIEW_TYPE_REST);
            } else if (DataManager.getInstance().isWorkoutIsPowerDay(workoutInfo)) {
                title = getSpecialTitleForActivityType(SPECIAL_VIEW_TYPE_POWER);
                description = getSpecialDescriptionForActivityType(SPECIAL_VIEW_TYPE_POWER);
            } else if (DataManager.getInstance().isWorkoutIsStretchDay(workoutInfo)) {
                title = getSpecialTitleForActivityType(SPECIAL_VIEW_TYPE_STRETCH);
                description = getSpecialDescriptionForActivityType(SPECIAL_VIEW_TYPE_STRETCH);
            }
            titleTV.setText(title);
            descriptionTV.setText(description);
            return createView;
        }
    }

    /**
     * Unknown tags fall through the switch and return an empty string, as in the description
     * lookup below.
     */
    private String getSpecialTitleForActivityType(int specialViewType) {
        String title = "";
        switch (specialViewType) {
            case SPECIAL_VIEW_TYPE_REST:
                title = RunningUtils.getResources().getString(R.string.rest_day_title);
                break;
            case SPECIAL_VIEW_TYPE_POWER:
                title = RunningUtils.getResources().getString(R.string.power_day_title);
                break;
            case SPECIAL_VIEW_TYPE_STRETCH:
                title = RunningUtils.getResources().getString(R.string.stretch_power_day_title);
                break;
        }
        return title;
    }

    private String getSpecialDescriptionForActivityType(int specialViewType) {
        String description = "";
        switch (specialViewType) {
            case SPECIAL_VIEW_TYPE_REST:
                description = RunningUtils.getResources().getString(R.string.rest_day_description);
                break;
            case SPECIAL_VIEW_TYPE_POWER:
                description = RunningUtils.getResources().getString(R.string.power_day_description);
                break;
            case SPECIAL_VIEW_TYPE_STRETCH:
                description = RunningUtils.getResources().getString(R.string.stretch_power_day_description);
                break;
        }
        return description;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Fires for swipes and for arrow moves, and is the only place the callback hears of a
        // change; position is the list index, passed as the day.
        setPageTitle(workoutsList.get(position), workoutsList.get(position).totalWorkoutTime() / 60);
        updateArrowButtons(position);
        if (callback != null){
            callback.daySelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * The page count follows workoutsList, and each page view is its own key object, so
     * isViewFromObject compares by identity.
     */
    private class MyPagerAdapter extends PagerAdapter{

        @Override
        public int getCount() {
            return workoutsList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the page to the container before returning it; destroyItem later removes that
            // same view.
            View createdView = getPageViewForWorkoutInfo(workoutsList.get(position));
            container.addView(createdView);
            return createdView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return (view == object);
        }
    }

    /**
     * Receives the index of the newly selected page in the workout list.
     */
    public interface OnWorkoutSelectedCallback{
        void daySelected(int day);
    }
}
