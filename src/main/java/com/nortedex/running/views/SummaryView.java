/*
 * Displays a workout summary as three labelled values (distance, duration, and pace, speed or
 * total runs) plus a calories cell whose look depends on why calories are missing. Construction
 * inflates the layout, reads the two mode flags and sets the titles once. updateLabels fills the
 * values and records calText and caloriesBgState. addListenersIfNeeded and
 * addCaloriesClickListenerIfNeeded read that state, so they only work after updateLabels.
 * removeAllListeners clears every click handler and hint background that they added, and onClick
 * shows an explanatory popup chosen by the tapped cell and the stored calories state.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import java.util.concurrent.TimeUnit;

public class SummaryView extends LinearLayout implements View.OnClickListener
{
    /**
     * Why the calories value is missing, set by updateLabels and read by the background, listener
     * and popup logic; NONE means nothing special is shown.
     */
    private static final int CAL_VALUE_BG_STATE_NONE = 0;
    private static final int CAL_VALUE_BG_STATE_NO_DISTANCE = 1;
    private static final int CAL_VALUE_BG_STATE_NO_POINTS = 2;
    private static final int CAL_VALUE_BG_STATE_NO_WEIGHT = 3;

    /**
     * Set before init by the boolean constructor, or read from XML attributes. It switches titles
     * and values to totals across all runs.
     */
    protected boolean mIsShowForAll;
    /**
     * Only settable through XML attributes. It enables the "--" placeholders and tappable
     * backgrounds for missing calories.
     */
    protected boolean isInWorkoutEntry;
    /**
     * Calories text from the last updateLabels; empty until the first call.
     */
    private String calText = "";
    private int caloriesBgState;

    private RunningTextView tvKmTitle, tvKmValue;
    private RunningTextView tvDurationTitle, tvDurationValue;
    private RunningTextView tvPaceTitle, tvPaceValue;
    private RunningTextView tvCaloriesTitle;
    private RunningTextView tvCaloriesValue;
    private LinearLayout llDistance, llAvgPace, llCalories;
    private View bgPaceValue, bgKmValue, bgCaloriesValue;

    public SummaryView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SummaryView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SummaryView(Context context)
    {
        this(context, null);
    }

    /**
     * Code-created variant: the flag is assigned before init so that setTitleText already sees it.
     */
    public SummaryView(Context context, boolean mIsShowForAll)
    {
        super(context);
        this.mIsShowForAll = mIsShowForAll;
        init(context, null);
    }

    /**
     * Layout must be inflated before the lookups, and all views must be resolved before
     * setTitleText touches them.
     */
    private void init(Context context, AttributeSet attrs)
    {
        inflate(context, R.layout.summary_view, this);

        llDistance = (LinearLayout) Utils.findView(this, R.id.ll_summary_view_distance);
        llAvgPace = (LinearLayout) Utils.findView(this, R.id.ll_summary_view_avg_pace);
        llCalories = (LinearLayout) Utils.findView(this, R.id.ll_summary_view_calories);

        tvKmTitle = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_km_title);
        tvKmValue = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_km_value);

        tvDurationTitle = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_duration_title);
        tvDurationValue = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_duration_value);

        tvPaceTitle = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_pace_title);
        tvPaceValue = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_pace_value);

        tvCaloriesTitle = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_calories_title);
        tvCaloriesValue = (RunningTextView) Utils.findView(this, R.id.tv_summary_view_calories_value);

        bgPaceValue = Utils.findView(this, R.id.tv_summary_view_pace_value_bg);
        bgKmValue = Utils.findView(this, R.id.tv_summary_view_km_value_bg);
        bgCaloriesValue = Utils.findView(this, R.id.tv_summary_view_calories_value_bg);

        // Skipped in the layout editor and when created from code, so flags keep their defaults or
        // the constructor value.
        if (attrs != null && !isInEditMode())
        {
            TypedArray ta = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.SummaryView, 0, 0);
            try
            {
                // Attributes are read by index within R.styleable.SummaryView: index 1 is the
                // show-for-all flag and index 0 the workout-entry flag, both defaulting to false.
                mIsShowForAll = ta.getBoolean(1, false);
                isInWorkoutEntry = ta.getBoolean(0, false);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                ta.recycle();
            }
        }

        // Titles are set only here, so later unit or pace-or-speed setting changes appear only in
        // a newly created view.
        setTitleText();
    }

    /**
     * In show-for-all mode the pace slot shows the total run count. Otherwise it shows average
     * pace when getSpeedOrPace() is 1 and average speed for any other value, each in km or miles.
     */
    private void setTitleText()
    {
        if (mIsShowForAll)
        {
            tvKmTitle.setText(AppSettings.isUnitMetric() ? R.string.summary_view_total_km : R.string.summary_view_total_mi);
            tvPaceTitle.setText(R.string.summary_view_total_runs);
        }
        else
        {
            tvKmTitle.setText(AppSettings.isUnitMetric() ? R.string.summary_view_km : R.string.summary_view_mi);
            tvPaceTitle.setText(AppSettings.getSpeedOrPace() == 1 ? (AppSettings.isUnitMetric() ? R.string.summary_view_avg_pace_min_km : R.string.summary_view_avg_pace_min_mi) : (AppSettings.isUnitMetric() ? R.string.summary_view_avg_speed_km : R.string.summary_view_avg_speed_mi));
        }

        tvCaloriesTitle.setText(R.string.summary_view_calories);
    }

    /**
     * The distance, duration and averagePace values go to RunningUtils formatters. Duration is in
     * milliseconds, as getDurationDescription shows. isManual only affects the calories state.
     */
    public void updateLabels(long distance, long duration, long averagePace, int calories, boolean isManual)
    {
        // RunningUtils receives 1 in show-for-all mode and 3 otherwise; the calories formatter
        // below uses the same choice.
        tvKmValue.setText(RunningUtils.getOrganizedTextForDistance(mIsShowForAll ? 1 : 3, distance));

        // The duration title changes with the value so that its format label matches the text
        // below it.
        tvDurationTitle.setText(getDurationDescription(duration));
        tvDurationValue.setText(RunningUtils.getOrganizedTextForDuration(duration, true));

        tvPaceValue.setText(getBottomLeftTextViewText(averagePace, distance, duration));

        calText = RunningUtils.getOrganizedTextForCalories(mIsShowForAll ? 1 : 3, calories, distance);

        // Reset on every call, so a state from earlier data never carries over.
        caloriesBgState = CAL_VALUE_BG_STATE_NONE;
        // Branches are tried in order. For example, workout entry with calories 0, distance 500
        // and isManual true gives NO_POINTS and "--" even if the user weight is 0.
        if (isInWorkoutEntry && calories == 0 && distance > 0 && isManual)
        {
            caloriesBgState = CAL_VALUE_BG_STATE_NO_POINTS;
            calText = "--";
        }
        else if (calories == 0 && distance > 0 && LocalF22User.get().getUserWeight() == 0)
        {
            // Missing weight keeps the formatter's calories text. It applies in both modes
            // whenever calories are 0 and distance is positive, unless the manual branch matched
            // first.
            caloriesBgState = CAL_VALUE_BG_STATE_NO_WEIGHT;
        }
        else if (isInWorkoutEntry && calories == 0 && distance == 0)
        {
            // Reached only when both calories and distance are 0 in workout entry.
            caloriesBgState = CAL_VALUE_BG_STATE_NO_DISTANCE;
            calText = "--";
        }

        // The background is applied before the text, and NO_WEIGHT hides the value view entirely.
        setCaloriesValueBackground(caloriesBgState);

        tvCaloriesValue.setText(calText);
    }

    /**
     * In show-for-all mode averagePace carries the run count and is printed as a plain number;
     * otherwise it is formatted as pace or speed by the current setting.
     */
    private String getBottomLeftTextViewText(long averagePace, long distance, long duration)
    {
        return mIsShowForAll ? String.valueOf(averagePace) : AppSettings.getSpeedOrPace() == 1 ? RunningUtils.getOrganizedTextForAveragePace(3, averagePace) : RunningUtils.getOrganizedTextForAverageSpeed(3, averagePace);
    }

    /**
     * For example, 3,600,000 ms gives 1 hour and the hr:min:sec label, while 3,599,999 ms gives 0
     * and the min:sec label.
     */
    private String getDurationDescription(long duration)
    {
        return TimeUnit.MILLISECONDS.toHours(duration) > 0 ? getContext().getString(R.string.summary_view_hr_min_sec) : getContext().getString(R.string.summary_view_min_sec);
    }

    /**
     * Relies on the "--" placeholders written by the formatters or updateLabels. Each matching
     * cell gets this view as its listener, so onClick shows the matching popup.
     */
    public void addListenersIfNeeded()
    {
        if (tvKmValue.getText().equals("--"))
        {
            llDistance.setOnClickListener(this);
            bgKmValue.setVisibility(VISIBLE);
        }

        if (tvPaceValue.getText().equals("--"))
        {
            llAvgPace.setOnClickListener(this);
            bgPaceValue.setVisibility(VISIBLE);
        }

        // Needs both the placeholder and a recorded reason. NO_POINTS and NO_DISTANCE qualify
        // because updateLabels wrote "--" for them.
        if (calText.equals("--") && caloriesBgState != CAL_VALUE_BG_STATE_NONE)
        {
            llCalories.setOnClickListener(this);
            setCaloriesValueBackground(caloriesBgState);
        }
    }

    /**
     * The caller's listener is attached only when the weight is missing and the calories text is
     * empty. The hint background is shown only in workout entry.
     */
    public void addCaloriesClickListenerIfNeeded(OnClickListener onClickListener)
    {
        if (TextUtils.isEmpty(calText) && caloriesBgState == CAL_VALUE_BG_STATE_NO_WEIGHT)
        {
            llCalories.setOnClickListener(onClickListener);
            if (isInWorkoutEntry)
            {
                bgCaloriesValue.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * In workout entry each of the four states has its own look. Elsewhere only NO_WEIGHT differs,
     * and every other state shows the plain value.
     */
    private void setCaloriesValueBackground(int caloriesValueBgVisibility)
    {
        if(isInWorkoutEntry)
        {
            switch (caloriesValueBgVisibility)
            {
                case CAL_VALUE_BG_STATE_NO_WEIGHT:
                    tvCaloriesValue.setVisibility(GONE);
                    bgCaloriesValue.setVisibility(VISIBLE);
                    bgCaloriesValue.setBackground(Utils.getDrawable(getContext(), R.drawable.summary_view_clickable_bg_calories));
                    break;
                case CAL_VALUE_BG_STATE_NO_DISTANCE:
                case CAL_VALUE_BG_STATE_NO_POINTS:
                    tvCaloriesValue.setVisibility(VISIBLE);
                    bgCaloriesValue.setVisibility(VISIBLE);
                    bgCaloriesValue.setBackground(Utils.getDrawable(getContext(), R.drawable.summary_view_clickable_bg));
                    break;
                case CAL_VALUE_BG_STATE_NONE:
                    tvCaloriesValue.setVisibility(VISIBLE);
                    bgCaloriesValue.setVisibility(GONE);
                    break;
            }
        }
        else
        {
            if(caloriesValueBgVisibility == CAL_VALUE_BG_STATE_NO_WEIGHT)
            {
                tvCaloriesValue.setVisibility(GONE);
                bgCaloriesValue.setVisibility(VISIBLE);
                bgCaloriesValue.setBackground(Utils.getDrawable(getContext(), R.drawable.summary_view_clickable_bg_calories));
            }
            else
            {
                tvCaloriesValue.setVisibility(VISIBLE);
                bgCaloriesValue.setVisibility(GONE);
            }
        }
    }

    /**
     * Reverses addListenersIfNeeded and addCaloriesClickListenerIfNeeded: handlers are removed and
     * all three hint backgrounds hidden.
     */
    public void removeAllListeners()
    {
        llDistance.setOnClickListener(null);
        llAvgPace.setOnClickListener(null);
        llCalories.setOnClickListener(null);
        bgPaceValue.setVisibility(GONE);
        bgKmValue.setVisibility(GONE);
        bgCaloriesValue.setVisibility(GONE);
    }

    private String getTextForPaceOrSpeed(long averageSpeedOrPace)
    {
        String text;
        if (AppSettings.getSpeedOrPace() == 1)
        {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(averageSpeedOrPace);
            if (minutes < 20)
            {
                text = RunningUtils.getOrganizedTextForDuration(AppSettings.isUnitMetric() ? averageSpeedOrPace : (long) (averageSpeedOrPace / 0.621371), false);
            }
            else
            {
                text = "--";
            }
        }
        else
        {
            if (averageSpeedOrPace < 0 || averageSpeedOrPace > 999900)
            {
                averageSpeedOrPace = 0;
            }
            text = RunningUtils.getVisibleDistanceLargeUnits(AppSettings.isUnitMetric() ? RunningUtils.MeasurementUnits.metersToKm(averageSpeedOrPace) : RunningUtils.MeasurementUnits.metersToMiles(averageSpeedOrPace));
        }

        return text;
    }

    @Override
    public void onClick(View v)
    {
        // Only the three cell containers register this view as listener, and each case matches one
        // of their ids.
        int viewId = v.getId();
        switch (viewId)
        {
            case R.id.ll_summary_view_avg_pace:
                // The pace-or-speed word fills the format placeholder in both the title and the
                // description, following the current setting.
                String title = String.format(RunningUtils.getResources().getString(R.string.dialog_no_pace_title), AppSettings.getSpeedOrPace() == 1 ? getResources().getString(R.string.settings_pace) : getResources().getString(R.string.settings_speed));
                String description = String.format(RunningUtils.getResources().getString(R.string.dialog_no_pace_description), AppSettings.getSpeedOrPace() == 1 ? getResources().getString(R.string.settings_pace) : getResources().getString(R.string.settings_speed));
                RunningUtils.showPopup(getContext(), title, description, RunningUtils.getResources().getString(R.string.ok), null).hideCancelButton();
                break;

            case R.id.ll_summary_view_calories:
                // NO_WEIGHT and NONE open no popup here; a weight prompt comes only from a
                // listener passed to addCaloriesClickListenerIfNeeded.
                if (caloriesBgState == CAL_VALUE_BG_STATE_NO_DISTANCE)
                {
                    RunningUtils.showPopup(getContext(),
                            RunningUtils.getResources().getString(R.string.dialog_no_calories_title),
                            RunningUtils.getResources().getString(R.string.dialog_no_calories_description),
                            RunningUtils.getResources().getString(R.string.ok),
                            null).hideCancelButton();
                }

                if (caloriesBgState == CAL_VALUE_BG_STATE_NO_POINTS)
                {
                    RunningUtils.showPopup(getContext(),
                            RunningUtils.getResources().getString(R.string.dialog_no_calories_title),
                            RunningUtils.getResources().getString(R.string.dialog_no_calories_description_manual),
                            RunningUtils.getResources().getString(R.string.ok),
                            null).hideCancelButton();
                }
                break;

            case R.id.ll_summary_view_distance:
                RunningUtils.showPopup(getContext(),
                        RunningUtils.getResources().getString(R.string.dialog_no_distance_title),
                        RunningUtils.getResources().getString(R.string.dialog_no_distance_description),
                        RunningUtils.getResources().getString(R.string.ok),
                        null).hideCancelButton();
                break;
        }
    }
}
