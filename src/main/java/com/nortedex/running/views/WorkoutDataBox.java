/*
 * A three-slot workout readout, a top value and two bottom values, where each slot shows the
 * metric that the app settings assign to it: calories, distance, duration, average or current
 * pace/speed, or heart rate, coded 1 to 6. Callers push live numbers through updateLabels or
 * updateHeartRateBox, which format each metric once and write it into the slots mapped to it. When
 * the view is declared editable, tapping a slot opens a selection dialog; the choice is saved to
 * settings, titles and values are redrawn, and the optional listener is notified. The last
 * duration seen is kept so the duration title can change format once a workout passes one hour.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

public class WorkoutDataBox extends RelativeLayout implements View.OnClickListener {

    private TextView tvTopTitle;
    private TextView tvTopValue;
    private TextView tvBottomLeftTitle;
    private TextView tvBottomLeftValue;
    private TextView tvBottomRightTitle;
    private TextView tvBottomRightValue;
    private View topContainer;
    private View bottomLeftContainer;
    private View bottomRightContainer;

    /**
     * Last duration passed to updateLabels; getTitleText reads it to choose between the short and
     * long duration title.
     */
    private long prevDuration;
    /**
     * One hour in milliseconds (3,600,000), the point where the duration title format switches.
     */
    private static final int ONE_HOUR = 1000 * 60 * 60;
    /**
     * Read once from the layout attributes in init; it decides whether slots are clickable and
     * whether sample or zero values are shown.
     */
    private boolean mIsEditable;
    private OnValueChangedListener listener;

    private static final int CURRENT_SELECTED_TOP = 1;
    private static final int CURRENT_SELECTED_BOTTOM_LEFT = 2;
    private static final int CURRENT_SELECTED_BOTTOM_RIGHT = 3;
    /**
     * Slot being edited by the open dialog; it is 0 until a slot is tapped and is set to -1 once a
     * choice has been saved.
     */
    private int mCurrentSelected;


    public WorkoutDataBox(Context context) {
        this(context, null);
    }

    public WorkoutDataBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WorkoutDataBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs){
        inflate(context, R.layout.workout_data_box, this);

        tvTopTitle = Utils.findView(this, R.id.tv_workout_data_box_top_title);
        tvTopValue = Utils.findView(this, R.id.tv_workout_data_box_top_value);
        tvBottomLeftTitle = Utils.findView(this, R.id.tv_workout_data_box_bottom_left_title);
        tvBottomLeftValue = Utils.findView(this, R.id.tv_workout_data_box_bottom_left_value);
        tvBottomRightTitle = Utils.findView(this, R.id.tv_workout_data_box_bottom_right_title);
        tvBottomRightValue = Utils.findView(this, R.id.tv_workout_data_box_bottom_right_value);

        // The attribute is skipped in the layout editor preview, so the preview always renders the
        // read-only form; index 0 is the first attribute of the WorkoutDataBox styleable.
        if (attrs != null && !isInEditMode()) {
            TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.WorkoutDataBox, 0, 0);
            mIsEditable = a.getBoolean(0, false);
            a.recycle();
        }

        // Containers are looked up and given click listeners only here, so onClick, showPopup and
        // the dismiss callback can run only on an editable box.
        if (mIsEditable) {
            topContainer = Utils.findView(this, R.id.workout_data_box_top_container);
            bottomLeftContainer = Utils.findView(this, R.id.workout_data_box_bottom_left_container);
            bottomRightContainer = Utils.findView(this, R.id.workout_data_box_bottom_right_container);
            topContainer.setBackgroundResource(R.drawable.data_box_value_background);
            bottomLeftContainer.setBackgroundResource(R.drawable.data_box_value_background);
            bottomRightContainer.setBackgroundResource(R.drawable.data_box_value_background);
            topContainer.setOnClickListener(this);
            bottomLeftContainer.setOnClickListener(this);
            bottomRightContainer.setOnClickListener(this);
        }

        // Titles and values are drawn after mIsEditable is known, because both the title choice
        // and the sample values depend on it.
        setValueTextViewsFonts();
        updateTitlesText();
        resetWithCustomizeValues();
    }

    public void setListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    public void setValueTextViewsFonts() {
        String fontName = getContext().getString(R.string.font_workout);
        tvTopValue.setTypeface(RunningTextView.getFont(fontName));
        tvBottomLeftValue.setTypeface(RunningTextView.getFont(fontName));
        tvBottomRightValue.setTypeface(RunningTextView.getFont(fontName));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.workout_data_box_top_container:
                mCurrentSelected = CURRENT_SELECTED_TOP;
                break;
            case R.id.workout_data_box_bottom_left_container:
                mCurrentSelected = CURRENT_SELECTED_BOTTOM_LEFT;
                break;
            case R.id.workout_data_box_bottom_right_container:
                mCurrentSelected = CURRENT_SELECTED_BOTTOM_RIGHT;
                break;
        }
        // All three slots are disabled while the dialog is open so a second tap cannot open
        // another dialog or change mCurrentSelected mid-edit.
        view.setBackgroundResource(R.drawable.data_box_value_selected_background);
        topContainer.setEnabled(false);
        bottomLeftContainer.setEnabled(false);
        bottomRightContainer.setEnabled(false);
        showPopup();
    }

    public void updateLabels(boolean isReset, double calories, long distance, long duration, long avgPace, double avgSpeed, long pace, double speed, int bpm) {

        // The titles are refreshed only when duration crosses the one-hour mark in either
        // direction, e.g. from 3,599,000 to 3,600,000 ms; prevDuration is set first because
        // getTitleText reads it to pick the long duration title.
        if ((duration >= ONE_HOUR) != (prevDuration >= ONE_HOUR)) {
            prevDuration = duration;
            updateTitlesText(); // Duration format changed
        }
        // Stored on every call so the next call compares against the latest duration.
        prevDuration = duration;

        int topValueCurrent = AppSettings.getCustomizeDisplayTopValue();
        int bottomValueCurrent = AppSettings.getCustomizeDisplayLeftValue();
        int bottomRightValueCurrent = AppSettings.getCustomizeDisplayRightValue();

        // Calories are truncated rather than rounded, so 320.7 is shown as 320.
        String currentCalories = RunningUtils.getOrganizedTextForCalories(5, (long) calories);
        String avgPaceSpeed = getTextOfPaceOrSpeedAccordingToSettings(avgPace, avgSpeed);
        String currentPaceSpeed = getTextOfPaceOrSpeedAccordingToSettings(pace, speed);
        String distanceCurrent = RunningUtils.getOrganizedTextForDistance(3, distance);
        String durationCurrent = RunningUtils.getOrganizedTextForDuration(duration, true);
        String bpm_str = bpm > 0 ? String.valueOf(bpm) : "--";

        // Every slot receives all formatted strings and picks one by the metric code the settings
        // give it.
        setTextForPosition(tvTopValue, topValueCurrent, isReset, currentCalories,avgPaceSpeed, currentPaceSpeed, distanceCurrent, durationCurrent, bpm_str);
        setTextForPosition(tvBottomLeftValue, bottomValueCurrent, isReset,currentCalories ,avgPaceSpeed , currentPaceSpeed, distanceCurrent, durationCurrent, bpm_str);
        setTextForPosition(tvBottomRightValue, bottomRightValueCurrent, isReset,currentCalories ,avgPaceSpeed , currentPaceSpeed, distanceCurrent, durationCurrent, bpm_str);

    }

    /**
     * Refreshes only the slots mapped to heart rate (code 6) and leaves the other slots untouched;
     * a bpm of 0 or less shows "--".
     */
    public void updateHeartRateBox(int bpm) {
        String bpm_str = bpm > 0 ? String.valueOf(bpm) : "--";
        int topValueCurrent = AppSettings.getCustomizeDisplayTopValue();
        int bottomValueCurrent = AppSettings.getCustomizeDisplayLeftValue();
        int bottomRightValueCurrent = AppSettings.getCustomizeDisplayRightValue();

        // 6 = heart rate box
        if (topValueCurrent == 6) tvTopValue.setText(bpm_str);
        if (bottomValueCurrent == 6) tvBottomLeftValue.setText(bpm_str);
        if (bottomRightValueCurrent == 6) tvBottomRightValue.setText(bpm_str);
    }

    private void setTextForPosition(TextView tv, int valueCurrent, boolean isReset,
                                    String currentCalories, String avgPaceSpeed, String currentPaceSpeed, String distance, String duration, String bpm) {
        
        // Duration is written even on a reset, so a reset clears the clock while the other slots
        // keep their previous text.
        if (valueCurrent == 3) // duration
            tv.setText(duration);
        
        if (isReset)
            return;
        switch (valueCurrent) {
            case 1: // calories
                tv.setText(currentCalories);
                break;
            case 2: // distance
                tv.setText(distance);
                break;
            case 4: // average pace / speed
                tv.setText(avgPaceSpeed);
                break;
            case 5: // current pace / speed
                tv.setText(currentPaceSpeed);
                break;
            case 6: // heart rate
                tv.setText(bpm);
                break;
        }
    }

    public void updateTitlesText() {
        tvTopTitle.setText(getTitleText(AppSettings.getCustomizeDisplayTopValue()));
        tvBottomLeftTitle.setText(getTitleText(AppSettings.getCustomizeDisplayLeftValue()));
        tvBottomRightTitle.setText(getTitleText(AppSettings.getCustomizeDisplayRightValue()));
    }

    private int getTitleText(int value) {

        switch (value) {
            case 2: // distance
            // Any unknown code falls through to the distance title, with a shorter unit-only label
            // when the box is editable.
            default:
                if (mIsEditable)
                    return AppSettings.isUnitMetric() ? R.string.summary_view_km : R.string.summary_view_mi;
                return AppSettings.isUnitMetric() ? R.string.workout_data_box_title_distance_km : R.string.workout_data_box_title_distance_mi;
            case 3: // duration
                // In the read-only box the title depends on prevDuration, which is why
                // updateLabels refreshes the titles when the one-hour mark is crossed.
                return mIsEditable ? R.string.workout_data_box_editable_title_duration : prevDuration >= ONE_HOUR ? R.string.workout_data_box_title_duration_long : R.string.workout_data_box_title_duration;
            case 1: // calories
                return R.string.workout_data_box_title_calories;
            case 4: // average pace / speed
                // A speed-or-pace setting of 0 selects the speed titles; any other value selects
                // the pace titles.
                if (AppSettings.getSpeedOrPace() == 0)
                    return AppSettings.isUnitMetric() ? R.string.workout_data_box_title_avg_speed_kh : R.string.workout_data_box_title_avg_speed_mih;
                return AppSettings.isUnitMetric() ? R.string.workout_data_box_title_avg_pace_mk : R.string.workout_data_box_title_avg_pace_mi;
            case 5: // current pace / speed
                if(AppSettings.getSpeedOrPace() == 0)
                    return AppSettings.isUnitMetric() ? R.string.workout_data_box_title_current_speed_kh: R.string.workout_data_box_title_current_speed_mih;
                return AppSettings.isUnitMetric() ? R.string.workout_data_box_title_current_pace_km : R.string.workout_data_box_title_current_pace_mi;
            case 6: // heart rate
                return R.string.workout_data_box_title_current_bpm;
        }
    }

    private void showPopup() {
        // Settings store metric codes starting at 1, while the dialog list is zero-based, so the
        // preselected index passed to the dialog is itemSelected - 1.
        int itemSelected = 1; //1st option is the default
        if (mCurrentSelected == CURRENT_SELECTED_TOP) {
            itemSelected = AppSettings.getCustomizeDisplayTopValue();
        } else if (mCurrentSelected == CURRENT_SELECTED_BOTTOM_LEFT) {
            itemSelected = AppSettings.getCustomizeDisplayLeftValue();
        } else if (mCurrentSelected == CURRENT_SELECTED_BOTTOM_RIGHT) {
            itemSelected = AppSettings.getCustomizeDisplayRightValue();
        }

        RunningSelectionDialog dialog = new RunningSelectionDialog(getContext(), new RunningSelectionDialog.SelectionDialogOnItemClickListener() {
            @Override
            public void itemClicked(int which) {
                // A click on list item 1 is stored as code 2 (distance); the listener is called
                // only after the setting has been saved and the box redrawn.
                onDisplayChanged(which + 1); // listed options start from 0
                if(listener != null)
                    listener.valueChanged();
            }
        }, itemSelected - 1);
        dialog.setTitleCustom(RunningUtils.getResources().getString(R.string.displays));
        dialog.setItemsList(RunningUtils.getCustomizeDisplayItemList());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The slots are re-enabled and un-highlighted 500 ms after dismissal, so a tap
                // that closed the dialog does not reopen it at once.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        topContainer.setEnabled(true);
                        bottomLeftContainer.setEnabled(true);
                        bottomRightContainer.setEnabled(true);
                        topContainer.setBackgroundResource(R.drawable.data_box_value_background);
                        bottomLeftContainer.setBackgroundResource(R.drawable.data_box_value_background);
                        bottomRightContainer.setBackgroundResource(R.drawable.data_box_value_background);
                    }
                }, 500);
            }
        });
        dialog.show();
    }

    private String getTextOfPaceOrSpeedAccordingToSettings(long avgPace, double avgSpeed) {

        // A setting of 1 shows pace; any other value shows speed.
        if (AppSettings.getSpeedOrPace() == 1) { //Pace
            // A pace of zero or less, or one above RouteUtils.MINIMUM_PACE_MINUTES, is shown as
            // "--".
            if (avgPace <= 0 || avgPace > RouteUtils.MINIMUM_PACE_MINUTES) {
                return "--";
            } else {
                // For non-metric units the per-km pace is divided by 0.621371 to get a per-mile
                // pace, e.g. 360000 becomes 579364 after truncation.
                return RunningUtils.getOrganizedTextForDuration(AppSettings.isUnitMetric() ? avgPace : (long) (avgPace / 0.621371), false);
            }
        } else {
            if (avgSpeed <= 0) {
                return "--";
            } else if (avgSpeed > 999.9) {
                avgSpeed = 999.9;
            }
            return RunningUtils.getVisibleDistanceLargeUnits(AppSettings.isUnitMetric() ? avgSpeed : RunningUtils.MeasurementUnits.kmToMiles(avgSpeed));
        }
    }


    private void onDisplayChanged(int which) {
        if (mCurrentSelected == CURRENT_SELECTED_TOP) {
            AppSettings.setCustomizeDisplayTopValue(which);
        } else if (mCurrentSelected == CURRENT_SELECTED_BOTTOM_LEFT) {
            AppSettings.setCustomizeDisplayLeftValue(which);
        } else if (mCurrentSelected == CURRENT_SELECTED_BOTTOM_RIGHT) {
            AppSettings.setCustomizeDisplayRightValue(which);
        }
        // Clearing the selection means a later onDisplayChanged without a new tap writes no
        // setting.
        mCurrentSelected = -1;
        updateTitlesText();
        resetWithCustomizeValues();
    }

    /**
     * The editable box shows fixed sample values so each chosen metric has something to preview;
     * the read-only box starts from zeros, which show as "--" for pace, speed and heart rate.
     */
    private void resetWithCustomizeValues() {
        if (mIsEditable) {
            updateLabels(false, 320, 5000, 30000, 350000, 10.5, 345000, 10.3, 170);
        } else {
            updateLabels(false, 0, 0, 0, 0, 0, 0, 0, 0);
        }
    }

    public interface OnValueChangedListener {
        void valueChanged();
    }


}
