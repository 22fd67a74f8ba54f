/*
 * Shows a workout's distance, duration, pace or speed, calories and start date as tappable rows,
 * and lets the user change each one in a dialog. Each change is written straight into the bound
 * HistoryData, which is then marked user-edited. Taps do nothing until initWithHistory binds a
 * non-null HistoryData. Each dialog reports back through a small listener interface. The distance,
 * duration and pace callbacks then call calculateTrioIfPossible, which fills in whichever of those
 * three values is not flagged as edited from the other two. Pace is kept as milliseconds per
 * kilometre.
 */
package com.nortedex.running.views;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.helpers.RunningUtils.MeasurementUnits;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.HistoryData;
import com.nortedex.sharedutils.Utils;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.nortedex.running.helpers.RunningUtils.getDateForWorkoutEntry;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForAveragePace;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForAverageSpeed;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForCalories;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForDistance;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForDuration;
import static com.nortedex.running.model.AppSettings.isUnitMetric;

public class EditableSummaryView extends LinearLayout implements View.OnClickListener {

    /**
     * Value labels are rewritten by updateLabels, by the dialog callbacks and by
     * calculateTrioIfPossible. The title labels only change with the unit setting, the pace/speed
     * setting and, for duration, whether the time reaches one hour.
     */
    private TextView tvKmTitle, tvKmValue, tvDurationTitle, tvDurationValue, tvPaceTitle, tvPaceValue, tvCaloriesTitle,
            tvCaloriesValue, tvDate;
    /**
     * The workout being edited; every dialog reads its starting value from here and writes its
     * result back here, so onClick refuses to open any dialog while it is null.
     */
    private HistoryData mHistoryData;
    /**
     * Scratch calendar shared by the date and time dialogs: the date dialog sets year, month and
     * day, and the time dialog then adds hour and minute before the combined value is stored.
     */
    private Calendar workoutCalendar;
    /**
     * These flags mark a value as fixed, so calculateTrioIfPossible leaves it alone. A flag is
     * true when the value is nonzero, whether it came from updateLabels or from a dialog. A zero
     * value clears its flag again so that value can be derived.
     */
    private boolean durationEdited;
    private boolean distanceEdited;
    private boolean paceEdited;
    private boolean calEdited;

    /**
     * True as soon as any of the four values holds a nonzero figure, whether it came from the
     * history passed to updateLabels or from a dialog.
     */
    public boolean isShouldRemoveListeners() {
        return durationEdited || distanceEdited || paceEdited || calEdited;
    }

    public EditableSummaryView(Context context) {
        this(context, null);
    }

    public EditableSummaryView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EditableSummaryView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView(context);
    }

    /**
     * Inflates the layout into this view and registers this view as click handler for the five row
     * containers, so onClick can dispatch on the row id.
     */
    private void initView(Context context) {
        inflate(context, R.layout.edit_summary_view, this);
        workoutCalendar = Calendar.getInstance();

        tvDate = Utils.findView(this, R.id.tv_edit_summary_date);
        tvKmTitle = Utils.findView(this, R.id.tv_edit_summary_km_title);
        tvKmValue = Utils.findView(this, R.id.tv_edit_summary_km_value);
        tvDurationTitle = Utils.findView(this, R.id.tv_edit_summary_duration_title);
        tvDurationValue = Utils.findView(this, R.id.tv_edit_summary_duration_value);
        tvPaceTitle = Utils.findView(this, R.id.tv_edit_summary_pace_title);
        tvPaceValue = Utils.findView(this, R.id.tv_edit_summary_pace_value);
        tvCaloriesTitle = Utils.findView(this, R.id.tv_edit_summary_calories_title);
        tvCaloriesValue = Utils.findView(this, R.id.tv_edit_summary_calories_value);

        LinearLayout layoutDate = Utils.findView(this, R.id.ll_edit_summary_date);
        LinearLayout layoutDistance = Utils.findView(this, R.id.ll_edit_summary_distance);
        LinearLayout layoutDuration = Utils.findView(this, R.id.ll_edit_summary_duration);
        LinearLayout layoutAvgPace = Utils.findView(this, R.id.ll_edit_summary_avg_pace);
        LinearLayout layoutCalories = Utils.findView(this, R.id.ll_edit_summary_calories);

        layoutDate.setOnClickListener(this);
        layoutDistance.setOnClickListener(this);
        layoutDuration.setOnClickListener(this);
        layoutAvgPace.setOnClickListener(this);
        layoutCalories.setOnClickListener(this);
    }

    /**
     * Binds the workout and fills every label from it. Passing null shows zeros, clears all four
     * edited flags and leaves the date label unchanged.
     */
    public void initWithHistory(HistoryData historyData) {
        mHistoryData = historyData;

        setTitleText();

        if (mHistoryData != null) {
            tvDate.setText(getDateForWorkoutEntry(historyData.getStartDate()));
            updateLabels(mHistoryData.getDistanceMeters(),
                    mHistoryData.getWorkoutDuration(),
                    mHistoryData.getPaceMinKM(),
                    (int) mHistoryData.getCaloriesBurned());
        } else {
            updateLabels(0, 0, 0, 0);
        }
    }

    /**
     * Picks km or mi titles from the unit setting. When getSpeedOrPace() returns 1 the third row
     * is titled as pace, otherwise as speed.
     */
    private void setTitleText() {
        tvKmTitle.setText(isUnitMetric() ? R.string.summary_view_km : R.string.summary_view_mi);

        if (AppSettings.getSpeedOrPace() == 1) {
            tvPaceTitle.setText(isUnitMetric() ? R.string.summary_view_avg_pace_min_km : R.string.summary_view_avg_pace_min_mi);
        } else {
            tvPaceTitle.setText(isUnitMetric() ? R.string.summary_view_avg_speed_km : R.string.summary_view_avg_speed_mi);
        }

        tvCaloriesTitle.setText(R.string.summary_view_calories);
    }

    /**
     * Fills the value labels and sets each edited flag from whether its input is nonzero. Values
     * already present in a loaded workout therefore count as edited and will not be recomputed.
     * For example, a workout with 5000 m, 0 ms duration and 300000 ms/km leaves only the duration
     * free to be derived. The pace row uses the same avgPace figure in both modes, formatted as
     * pace or as speed.
     */
    public void updateLabels(long distanceMeters, long workoutDurationMillis, long avgPace, int calories) {
        tvKmValue.setText(getOrganizedTextForDistance(3, distanceMeters));
        distanceEdited = distanceMeters != 0;

        tvDurationTitle.setText(getDurationDescription(workoutDurationMillis));
        tvDurationValue.setText(getOrganizedTextForDuration(workoutDurationMillis, true));
        durationEdited = workoutDurationMillis != 0;

        String paceText;
        if (AppSettings.getSpeedOrPace() == 1) {
            paceText = getOrganizedTextForAveragePace(3, avgPace);
        } else {
            paceText = getOrganizedTextForAverageSpeed(3, avgPace);
        }

        tvPaceValue.setText(paceText);
        paceEdited = avgPace != 0;

        // Calories show "--" unless a formatted figure is produced; a blank result from the
        // formatter also falls back to "--".
        String calText = "--";
        if (calories > 0) {
            calText = getOrganizedTextForCalories(3, calories);
        } else if (distanceMeters > 0) {
            calText = getOrganizedTextForCalories(3, calories);
        }
        tvCaloriesValue.setText(!TextUtils.isEmpty(calText) ? calText : "--");
        calEdited = calories != 0;
    }

    /**
     * Chooses the duration title from whole hours, so 59:59 (3,599,000 ms) gets the min/sec title
     * and 1:00:00 gets the hr/min/sec title.
     */
    private String getDurationDescription(long durationMillis) {
        long durationHour = TimeUnit.MILLISECONDS.toHours(durationMillis);
        if (durationHour > 0) {
            return getContext().getString(R.string.summary_view_hr_min_sec);
        } else {
            return getContext().getString(R.string.summary_view_min_sec);
        }
    }

    /**
     * Opens the hour/minute/second picker preset to the current duration.
     */
    private void openDurationDialog() {
        DurationPicker durationPicker = new DurationPicker(getContext(),
                mHistoryData.getWorkoutDuration(), new DurationPickerListener() {
            @Override
            public void durationSet(long durationMillis) {
                // The flag is raised before recalculating so the value just chosen is not
                // overwritten. It drops back only when the chosen duration is zero, which leaves a
                // zero duration free to be derived later.
                durationEdited = true;

                mHistoryData.setWorkoutDuration(durationMillis);
                mHistoryData.setUserEdited(true);

                tvDurationTitle.setText(getDurationDescription(durationMillis));
                tvDurationValue.setText(getOrganizedTextForDuration(durationMillis, true));

                calculateTrioIfPossible();

                if (durationMillis == 0) {
                    durationEdited = false;
                }
            }
        });
        durationPicker.show();
    }

    private void openCaloriesDialog() {
        CaloriesPicker caloriesPicker = new CaloriesPicker(getContext(), new CaloriesPickerListener() {
            @Override
            public void caloriesSet(int caloriesValue) {
                // Calories take no part in calculateTrioIfPossible, so only the flag and the label
                // change; a zero or empty entry shows "--".
                calEdited = caloriesValue != 0;

                mHistoryData.setCaloriesBurned(caloriesValue);
                mHistoryData.setUserEdited(true);
                tvCaloriesValue.setText((caloriesValue == 0) ? "--" : String.valueOf(caloriesValue));
            }
        });

        // Hides the keyboard the picker opened for its text field when the dialog is cancelled;
        // the Set path hides it itself.
        caloriesPicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Utils.hideSoftKeyboard(getContext());
            }
        });

        caloriesPicker.show();
    }

    /**
     * Opens the text-entry picker for distance; the picker converts the typed km or mi to meters
     * before calling back.
     */
    private void openDistanceDialog() {
        DistancePicker distancePicker = new DistancePicker(getContext(), new DistancePickerListener() {
            @Override
            public void distanceSet(long distanceMeters) {
                // Same flag order as the duration callback: mark it edited, store it, recalculate,
                // then clear the flag only for a zero distance.
                distanceEdited = true;
                mHistoryData.setDistanceMeters(distanceMeters);
                mHistoryData.setUserEdited(true);

                tvKmValue.setText(getOrganizedTextForDistance(3, mHistoryData.getDistanceMeters()));

                calculateTrioIfPossible();

                if (distanceMeters == 0) {
                    distanceEdited = false;
                }
            }
        });

        distancePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Utils.hideSoftKeyboard(getContext());
            }
        });

        distancePicker.show();
    }

    /**
     * When getSpeedOrPace() returns 1 the row is edited as a minutes/seconds pace; otherwise the
     * distance text field is reused to enter a speed, which is turned into pace before storing.
     */
    private void openAveragePaceDialog() {
        if (AppSettings.getSpeedOrPace() == 1) {
            PaceDurationPicker paceDurationPicker = new PaceDurationPicker(getContext(),
                    mHistoryData.getPaceMinKM(), new PacePickerListener() {
                @Override
                public void paceSet(int min, int sec) {
                    paceEdited = true;

                    long paceMillis;
                    // The minute picker stops at 19, so in practice the sum of minutes and seconds
                    // is taken. For example, 5 min 30 s gives 330,000 ms.
                    if (min == 20) {
                        paceMillis = TimeUnit.MINUTES.toMillis(20);
                    } else {
                        paceMillis = TimeUnit.MINUTES.toMillis(min) + TimeUnit.SECONDS.toMillis(sec);
                    }
                    // The picker shows pace per mile in imperial mode, so it is scaled to per
                    // kilometre by 0.621371. For example, 8:00 per mile (480,000 ms) becomes about
                    // 298,259 ms, roughly 4:58 per km.
                    if (!isUnitMetric()) {
                        paceMillis = (long) (Math.ceil(paceMillis * 0.621371f));
                    }

                    mHistoryData.setPaceMinKM(paceMillis);
                    mHistoryData.setUserEdited(true);

                    tvPaceValue.setText(getOrganizedTextForAveragePace(3, mHistoryData.getPaceMinKM()));
                    calculateTrioIfPossible();

                    if (paceMillis == 0) {
                        paceEdited = false;
                    }
                }
            });
            paceDurationPicker.show();

        } else {
            DistancePicker distancePicker = new DistancePicker(getContext(), new DistancePickerListener() {
                @Override
                public void distanceSet(long distanceMeters) {
                    paceEdited = true;

                    long averageSpeed;
                    if (distanceMeters > 0) { //Prevent division by 0
                        // Speed is the distance covered in one hour, so the time per kilometre is
                        // one hour divided by that distance in km. For example, 10 km/h arrives as
                        // 10,000 m and gives 3,600,000 / 10 = 360,000 ms, which is 6:00 per km.
                        // Imperial input has already been converted to meters by the picker.
                        averageSpeed = (long) (TimeUnit.MINUTES.toMillis(60) / (distanceMeters / 1000.0));
                    } else {
                        averageSpeed = 0;
                    }
                    mHistoryData.setPaceMinKM(averageSpeed);
                    mHistoryData.setUserEdited(true);
                    calculateTrioIfPossible();
                    tvPaceValue.setText(getOrganizedTextForAverageSpeed(3, mHistoryData.getPaceMinKM()));

                    if (averageSpeed == 0) {
                        paceEdited = false;
                    }
                }
            });

            // Replaces the km/mi title the picker set in its constructor with the speed prompt,
            // filling in the unit name.
            distancePicker.setTvTitle(String.format(RunningUtils.getResources().getString(R.string.enter_speed),
                    isUnitMetric() ? RunningUtils.getResources().getString(R.string.kilometers) : RunningUtils.getResources().getString(R.string.miles)));

            distancePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Utils.hideSoftKeyboard(getContext());
                }
            });

            distancePicker.show();
        }
    }

    /**
     * The dialog is built with today's date and then moved to the workout's own date. Dates after
     * now cannot be picked. Choosing a date only updates the scratch calendar and chains into the
     * time dialog.
     */
    private void openDatePickerDialog() {
        final Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                workoutCalendar.set(Calendar.YEAR, year);
                workoutCalendar.set(Calendar.MONTH, month);
                workoutCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                openTimePickerDialog();
            }
        }, year, month, day);

        // Loads the stored start time into the scratch calendar so its seconds and milliseconds
        // carry over, and so the time dialog can start from the stored hour and minute.
        workoutCalendar.setTimeInMillis(mHistoryData.getStartDate());
        datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        datePickerDialog.updateDate(workoutCalendar.get(Calendar.YEAR), workoutCalendar.get(Calendar.MONTH), workoutCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Opens in 24-hour mode on the scratch calendar's hour and minute. The workout's start date is
     * only written when a time is confirmed here, so cancelling this dialog leaves the stored date
     * unchanged.
     */
    private void openTimePickerDialog() {
        TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                workoutCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                workoutCalendar.set(Calendar.MINUTE, minute);

                mHistoryData.setStartDate(workoutCalendar.getTimeInMillis());
                mHistoryData.setUserEdited(true);

                tvDate.setText(getDateForWorkoutEntry(workoutCalendar.getTimeInMillis()));
            }
        }, workoutCalendar.get(Calendar.HOUR_OF_DAY), workoutCalendar.get(Calendar.MINUTE), true);
        timePickerDialog.show();
    }

    /**
     * Fills in duration, distance and pace, in that order, each only when its edited flag is false
     * and the other two are positive. A value computed earlier in the same call feeds the later
     * steps. Computed values do not raise their flags, so a later edit can recompute them again.
     */
    private void calculateTrioIfPossible() {
        if (!durationEdited) {
            if (mHistoryData.getDistanceMeters() > 0 && mHistoryData.getPaceMinKM() > 0) {
                // d=t/p*1000
                // t=p*d
                float avgPace = mHistoryData.getPaceMinKM() / 1000f;
                float distKm = mHistoryData.getDistanceMeters() / 1000f;

                // Pace/1000 times km times 1000 works out to km times milliseconds per km. For
                // example, 5,000 m at 300,000 ms/km gives 5 × 300,000 = 1,500,000 ms, which is 25
                // minutes. The float is truncated to whole milliseconds.
                float timeMins = distKm * avgPace * 1000f;

                long timeMillis = (long) timeMins;
                tvDurationValue.setText(getOrganizedTextForDuration(timeMillis, true));
                mHistoryData.setWorkoutDuration(timeMillis);
            }
        }

        if (!distanceEdited) {
            if (mHistoryData.getWorkoutDuration() > 0 && mHistoryData.getPaceMinKM() > 0) {
                // d=t/p*1000
                float distanceKm = (float) mHistoryData.getWorkoutDuration() / mHistoryData.getPaceMinKM() * 1000f;
                long distanceMeters = (long) distanceKm;
                tvKmValue.setText(getOrganizedTextForDistance(3, distanceMeters));
                mHistoryData.setDistanceMeters(distanceMeters);
            }
        }

        if (!paceEdited) {
            if (mHistoryData.getWorkoutDuration() > 0 && mHistoryData.getDistanceMeters() > 0) {
                //p=t/(d/1000)
                float paceMillis = (float) mHistoryData.getWorkoutDuration() / ((float) mHistoryData.getDistanceMeters() / 1000f);
                mHistoryData.setPaceMinKM((long) paceMillis);

                if (AppSettings.getSpeedOrPace() == 1) {
                    tvPaceValue.setText(getOrganizedTextForAveragePace(3, (long) paceMillis));

                } else {
                    tvPaceValue.setText(getOrganizedTextForAverageSpeed(3, mHistoryData.getPaceMinKM()));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (mHistoryData == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.ll_edit_summary_date:
                openDatePickerDialog();
                break;

            case R.id.ll_edit_summary_distance:
                openDistanceDialog();
                break;

            case R.id.ll_edit_summary_duration:
                openDurationDialog();
                break;

            case R.id.ll_edit_summary_avg_pace:
                openAveragePaceDialog();
                break;

            case R.id.ll_edit_summary_calories:
                openCaloriesDialog();
                break;

            default:
                break;
        }
    }

    // Sets NumberPicker's private divider drawable via reflection
    private void setDividerColor(NumberPicker picker, int color) {
        // Scans NumberPicker's declared fields for the divider by name and stops at the first
        // match. If no field has that name, nothing changes. A failure to set it is printed and
        // the picker keeps its own divider.
        java.lang.reflect.Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (java.lang.reflect.Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    ColorDrawable colorDrawable = new ColorDrawable(color);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException | Resources.NotFoundException
                        | IllegalAccessException e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }

    public interface PacePickerListener {
        public void paceSet(int min, int sec);
    }

    /**
     * Minute/second picker for pace. It receives the stored per-kilometre pace, shows it per mile
     * in imperial mode, and returns the raw picker values to the listener.
     */
    private class PaceDurationPicker extends BaseDialog implements View.OnClickListener {

        private NumberPicker npMin, npSec;
        private View mView;

        private PacePickerListener paceDurationPickerListener;
        private TextView btnSet;
        private long paceMinKm;


        PaceDurationPicker(Context context, long paceMinKM, PacePickerListener listener) {
            super(context, R.style.myDialog);

            paceDurationPickerListener = listener;
            paceMinKm = paceMinKM;

            mView = getLayoutInflater().inflate(R.layout.dialog_edit_pace, null);
            this.setContentView(mView);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            this.npMin = Utils.findView(mView, R.id.dialog_edit_pace_np_min);
            this.npSec = Utils.findView(mView, R.id.dialog_edit_pace_np_sec);

            this.btnSet = Utils.findView(mView, R.id.dialog_edit_pace_set);
            this.btnSet.setOnClickListener(this);

            setDividerColor(npMin, Utils.getColor(context, R.color.green));
            setDividerColor(npSec, Utils.getColor(context, R.color.green));

            // Minutes run 0 to 19 and seconds 0 to 59, so a pace of 20 minutes or more cannot be
            // picked.
            this.npMin.setMinValue(0);
            this.npMin.setMaxValue(19);

            this.npSec.setMinValue(0);
            this.npSec.setMaxValue(59);

            if (!isUnitMetric()) {
                // Turns the stored per-kilometre pace into per-mile for display. For example,
                // 300,000 ms/km becomes about 482,804 ms, which shows as 8 min 2 s after the
                // truncating minute and second splits below.
                paceMinKm = (long) (Math.ceil(paceMinKm / 0.621371f));
            }

            // Blocking descendant focus keeps the pickers' inner text fields from taking focus.
            npSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            npMin.setValue((int) TimeUnit.MILLISECONDS.toMinutes(paceMinKm));
            npSec.setValue((int) TimeUnit.MILLISECONDS.toSeconds(paceMinKm) % 60);

            this.setCanceledOnTouchOutside(true);
        }

        @Override
        public void onClick(View v) {
            paceDurationPickerListener.paceSet(npMin.getValue(), npSec.getValue());
            dismiss();
        }
    }

    public interface DurationPickerListener {
        public void durationSet(long workoutTime);
    }

    /**
     * Hour/minute/second picker for duration; the three wheels are recombined into milliseconds
     * when Set is pressed.
     */
    private class DurationPicker extends BaseDialog implements View.OnClickListener {

        private NumberPicker npHour, npMin, npSec;
        private View mView;

        private DurationPickerListener distancePickerListener;
        private TextView btnSet;
        private long workoutDuration;

        DurationPicker(Context context, long duration, DurationPickerListener listener) {
            super(context, R.style.myDialog);

            distancePickerListener = listener;
            workoutDuration = duration;

            mView = getLayoutInflater().inflate(R.layout.dialog_edit_duration, null);
            this.setContentView(mView);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            this.npHour = Utils.findView(mView, R.id.dialog_edit_duration_np_hour);
            this.npMin = Utils.findView(mView, R.id.dialog_edit_duration_np_min);
            this.npSec = Utils.findView(mView, R.id.dialog_edit_duration_np_sec);

            this.btnSet = Utils.findView(mView, R.id.dialog_edit_duration_set);
            this.btnSet.setOnClickListener(this);

            setDividerColor(npHour, Utils.getColor(getContext(), R.color.green));
            setDividerColor(npMin, Utils.getColor(getContext(), R.color.green));
            setDividerColor(npSec, Utils.getColor(getContext(), R.color.green));

            // Hours run 0 to 23, so a duration of a full day or more cannot be picked.
            this.npHour.setMinValue(0);
            this.npHour.setMaxValue(23);

            this.npMin.setMinValue(0);
            this.npMin.setMaxValue(59);

            this.npSec.setMinValue(0);
            this.npSec.setMaxValue(59);

            npSec.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npMin.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            npHour.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // Splits the stored duration across the wheels. For example, 3,930,000 ms gives 1
            // hour, 65 % 60 = 5 minutes and 3,930 % 60 = 30 seconds.
            npHour.setValue((int) TimeUnit.MILLISECONDS.toHours(workoutDuration));
            npMin.setValue((int) TimeUnit.MILLISECONDS.toMinutes(workoutDuration) % 60);
            npSec.setValue((int) TimeUnit.MILLISECONDS.toSeconds(workoutDuration) % 60);

            this.setCanceledOnTouchOutside(true);
        }

        @Override
        public void onClick(View v) {
            // Adds the wheels back into milliseconds. For example, 1 h 5 min 30 s gives 3,600,000
            // + 300,000 + 30,000 = 3,930,000 ms.
            long durationMillis = TimeUnit.HOURS.toMillis(npHour.getValue()) +
                    TimeUnit.MINUTES.toMillis(npMin.getValue()) +
                    TimeUnit.SECONDS.toMillis(npSec.getValue());

            distancePickerListener.durationSet(durationMillis);
            dismiss();
        }
    }

    public interface CaloriesPickerListener {
        public void caloriesSet(int caloriesValue);
    }

    /**
     * Text-entry dialog for calories that reuses the distance dialog layout, with its own title,
     * hint and numeric-only input.
     */
    private class CaloriesPicker extends BaseDialog implements View.OnClickListener {

        private View mView;

        private CaloriesPickerListener caloriesPickerListener;
        private TextView tvTitle;
        private EditText editCalories;
        private TextView btnSet;

        CaloriesPicker(Context context, CaloriesPickerListener listener) {
            super(context, R.style.myDialog);

            caloriesPickerListener = listener;

            mView = getLayoutInflater().inflate(R.layout.dialog_edit_distance, null);
            this.setContentView(mView);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            this.tvTitle = Utils.findView(mView, R.id.dialog_edit_distance_title);
            this.editCalories = Utils.findView(mView, R.id.dialog_edit_distance_edit_text);
            this.btnSet = Utils.findView(mView, R.id.dialog_edit_distance_set);
            this.btnSet.setOnClickListener(this);

            this.tvTitle.setText(RunningUtils.getResources().getString(R.string.calories));

            editCalories.setMaxLines(1);
            // At most five digits are accepted, so the parsed value stays well inside int range.
            editCalories.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(5)
            });
            editCalories.setInputType(InputType.TYPE_CLASS_NUMBER);
            editCalories.setHint(RunningUtils.getResources().getString(R.string.enter_calories));

            // The keyboard is opened as the dialog is built; both the Set path and the cancel
            // listener in the view hide it again.
            Utils.showSoftKeyboard(getContext(), editCalories);

            this.setCanceledOnTouchOutside(true);
        }

        @Override
        public void onClick(View v) {
            // An empty field fails to parse and leaves 0, which the listener shows as "--" with
            // the calories flag cleared.
            int calories = 0;
            try {
                calories = Integer.parseInt(editCalories.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            caloriesPickerListener.caloriesSet(calories);
            Utils.hideSoftKeyboard(getContext());
            dismiss();
        }
    }

    public interface DistancePickerListener {
        public void distanceSet(long distanceMeters);
    }

    /**
     * Text-entry dialog for a distance in km or mi; it is also reused for speed entry, where the
     * caller replaces the title.
     */
    private class DistancePicker extends BaseDialog implements View.OnClickListener {

        private View mView;

        private DistancePickerListener distancePickerListener;
        private TextView tvTitle;
        private EditText editDistance;
        private TextView btnSet;

        DistancePicker(Context context, DistancePickerListener listener) {
            super(context, R.style.myDialog);

            distancePickerListener = listener;

            mView = getLayoutInflater().inflate(R.layout.dialog_edit_distance, null);
            this.setContentView(mView);

            if (getWindow() != null) {
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            }

            this.tvTitle = Utils.findView(mView, R.id.dialog_edit_distance_title);
            this.editDistance = Utils.findView(mView, R.id.dialog_edit_distance_edit_text);
            this.btnSet = Utils.findView(mView, R.id.dialog_edit_distance_set);
            this.btnSet.setOnClickListener(this);

            this.tvTitle.setText(isUnitMetric() ? RunningUtils.getResources().getString(R.string.kilometers)
                    : RunningUtils.getResources().getString(R.string.miles));

            editDistance.setMaxLines(1);
            // Limits input to up to three whole digits and two decimals; see
            // DecimalDigitsInputFilter.
            editDistance.setFilters(new InputFilter[]{
                    new DecimalDigitsInputFilter(3, 2)
            });

            Utils.showSoftKeyboard(getContext(), editDistance);

            this.setCanceledOnTouchOutside(true);
        }

        void setTvTitle(String tvTitle) {
            this.tvTitle.setText(tvTitle);
        }

        @Override
        public void onClick(View v) {
            // An empty field or a lone "." fails to parse and leaves 0. That reaches the listener
            // as 0 m, which clears the matching edited flag.
            double distanceKm = 0;
            try {
                distanceKm = Double.parseDouble(editDistance.getText().toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            // The typed number is read as km or miles by the unit setting and sent to the listener
            // in meters.
            long distanceMeters = isUnitMetric() ? MeasurementUnits.kmToMeters(distanceKm) : MeasurementUnits.milesToMeters(distanceKm);

            distancePickerListener.distanceSet(distanceMeters);
            Utils.hideSoftKeyboard(getContext());
            dismiss();
        }

        /**
         * Rejects any keystroke or paste that would leave the field in a form the pattern does not
         * allow.
         */
        private class DecimalDigitsInputFilter implements InputFilter {

            Pattern mPattern;

            DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
                // The pattern matches an empty field, a lone ".", or up to the given number of
                // digits followed by an optional point and up to the given number of decimals.
                // With (3, 2), "123.45" and ".5" pass, while "1234" and "1.234" fail. The
                // possessive quantifier stops the whole-digit run from giving digits back.
                mPattern = Pattern.compile("[0-9]{0," + digitsBeforeZero + "}+((\\.[0-9]{0," + digitsAfterZero + "})?)||(\\.)?");
            }

            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Builds the text as it would be after the edit: the kept text before the change,
                // the inserted part of source, then the kept text after it.
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                Matcher matcher = mPattern.matcher(result);
                // Returning "" drops the inserted text, so the field keeps its old contents;
                // returning null accepts the edit as typed.
                if (!matcher.matches()) {
                    return "";
                }
                return null;
            }
        }


    }
}
