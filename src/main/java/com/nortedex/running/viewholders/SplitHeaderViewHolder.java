/*
 * Builds the header row of a splits list: four tappable split lengths labelled 0.25, 0.5, 1 and 2
 * in the current distance unit, plus column titles for distance, duration and pace or speed. The
 * constructor labels and wires the four buttons, then picks the starting selection. When
 * shouldUnlockPremiumFeatureForOlderVersion() is true, the split stored in AppSettings is
 * selected; otherwise split 3 is selected and the rest are greyed. Every tap goes through onClick,
 * which either selects a split and tells the callback, or reports a locked tap. reset refreshes
 * the column titles and hides them while splits are loading.
 */
package com.nortedex.running.viewholders;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

import java.util.concurrent.TimeUnit;

import static com.nortedex.running.helpers.RunningUtils.shouldUnlockPremiumFeatureForOlderVersion;

public class SplitHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private TextView distance;
    private TextView duration;
    private TextView paceSpeed;

    private TextView split1;
    private TextView split2;
    private TextView split3;
    private TextView split4;

    /**
     * May be null; both places that use it check first, so a null callback only disables
     * notifications.
     */
    private OnSplitSelectedCallback callback;

    public SplitHeaderViewHolder(@NonNull View itemView, OnSplitSelectedCallback callback) {
        super(itemView);

        this.callback = callback;

        distance = Utils.findView(itemView, R.id.split_info_distance);
        duration = Utils.findView(itemView, R.id.split_info_duration);
        paceSpeed = Utils.findView(itemView, R.id.split_info_pace_speed);
        split1 = Utils.findView(itemView, R.id.workout_entry_split_1);
        split2 = Utils.findView(itemView, R.id.workout_entry_split_2);
        split3 = Utils.findView(itemView, R.id.workout_entry_split_3);
        split4 = Utils.findView(itemView, R.id.workout_entry_split_4);

        // Labels are built once here from the unit setting at construction time; reset does not
        // rebuild them.
        split1.setText(getTextSpannable(1));
        split2.setText(getTextSpannable(2));
        split3.setText(getTextSpannable(3));
        split4.setText(getTextSpannable(4));

        split1.setOnClickListener(this);
        split2.setOnClickListener(this);
        split3.setOnClickListener(this);
        split4.setOnClickListener(this);

        // In the locked case, disablePremiumSplits greys all four and marks 3 selected.
        // selectSplit(3) then turns 3 white without calling resetViews, so the other three stay at
        // the greyed colour.
        int defaultSplit = 3;
        if (!shouldUnlockPremiumFeatureForOlderVersion()) {
            disablePremiumSplits();
        }
        // selectSplit also writes its argument to AppSettings, so in the locked case the stored
        // split is overwritten with 3.
        selectSplit(shouldUnlockPremiumFeatureForOlderVersion() ? AppSettings.getSplit() : defaultSplit);
    }

    /**
     * duration is in milliseconds and only chooses between the long and short duration titles;
     * isSplitsLoading hides the titles through setState.
     */
    public void reset(long duration, boolean isSplitsLoading) {

        String distanceUnit;
        if (AppSettings.isUnitMetric()) {
            distanceUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_km);
        } else {
            distanceUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_mil);
        }

        this.distance.setText(distanceUnit);

        String durationUnit;
        // The boundary is inclusive: 3,600,000 ms picks the long title, while 3,599,999 ms picks
        // the short one.
        if (duration >= TimeUnit.HOURS.toMillis(1)) {
            durationUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_duration_long);
        } else {
            durationUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_duration_short);
        }

        this.duration.setText(durationUnit);

        String formatMessage;
        // A value of 1 selects pace; any other value falls through to speed, the same test the row
        // holders use.
        if (AppSettings.getSpeedOrPace() == 1) {
            formatMessage = RunningUtils.getResources().getString(R.string.workout_entry_splits_pace);
        } else {
            formatMessage = RunningUtils.getResources().getString(R.string.workout_entry_splits_speed);
        }

        // Pace is expressed per distance unit, so it reuses the km/mile strings, while speed uses
        // the separate per-hour style speed strings.
        String perValue;
        if (AppSettings.getSpeedOrPace() == 1) {
            // pace
            if (AppSettings.isUnitMetric()) {
                perValue = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_km);
            } else {
                perValue = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_mil);
            }
        } else {
            if (AppSettings.isUnitMetric()) {
                perValue = RunningUtils.getResources().getString(R.string.pace_details_view_speed_km);
            } else {
                perValue = RunningUtils.getResources().getString(R.string.pace_details_view_speed_mi);
            }
        }

        // formatMessage must contain a %s placeholder for perValue; for example, pace with metric
        // units inserts the km string into the pace title.
        String formatedDuration = String.format(formatMessage, perValue);
        paceSpeed.setText(formatedDuration);

        setState(isSplitsLoading);
    }

    /**
     * Setting only GONE would still leave the item's layout params in place, so width and height
     * are also forced to 0 to make a hidden header take no room in the list. The new params are
     * plain ViewGroup.LayoutParams, so any margins from the previous params are not carried over.
     */
    public void setVisibility(boolean visible) {

        int visibility = visible ? View.VISIBLE : View.GONE;
        int viewWidth = visible ? ViewGroup.LayoutParams.MATCH_PARENT : 0;
        int viewHeight = visible ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;

        itemView.setVisibility(visibility);
        itemView.setLayoutParams(new ViewGroup.LayoutParams(viewWidth, viewHeight));
    }

    /**
     * All three titles share the same rule: hidden with GONE while loading, shown otherwise.
     */
    private void setState(boolean isSplitsLoading) {

        int distanceAndDurationVisibility = isSplitsLoading ? View.GONE : View.VISIBLE;
        distance.setVisibility(distanceAndDurationVisibility);
        duration.setVisibility(distanceAndDurationVisibility);

        int paceSpeedVisibility = isSplitsLoading ? View.GONE : View.VISIBLE;
        paceSpeed.setVisibility(paceSpeedVisibility);
    }

    /**
     * Clears every selection and restores the 80%-alpha text colour so that only the split
     * selected afterwards is drawn white.
     */
    private void resetViews() {
        split1.setSelected(false);
        split1.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_80_alpha));

        split2.setSelected(false);
        split2.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_80_alpha));

        split3.setSelected(false);
        split3.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_80_alpha));

        split4.setSelected(false);
        split4.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_80_alpha));
    }

    /**
     * Uses the dimmer 50%-alpha colour for every button. Only split 3 is left marked as selected,
     * since onClick still lets it through when locked.
     */
    private void disablePremiumSplits() {
        split1.setSelected(false);
        split1.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_50_alpha));

        split2.setSelected(false);
        split2.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_50_alpha));

        split3.setSelected(true);
        split3.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_50_alpha));

        split4.setSelected(false);
        split4.setTextColor(Utils.getColor(itemView.getContext(), R.color.white_50_alpha));
    }

    /**
     * For example, index 2 in metric gives "0.5 " followed by the km string. The span covers the
     * final distanceUnit.length() characters, so only the unit suffix is drawn at 80% size. An
     * index outside 1..4 yields an empty number, giving a space followed by the unit.
     */
    private SpannableString getTextSpannable(int index) {
        String distanceUnit;
        if (AppSettings.isUnitMetric()) {
            distanceUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_km);
        } else {
            distanceUnit = RunningUtils.getResources().getString(R.string.workout_entry_splits_distance_mil);
        }

        String totalDistance = String.format("%s %s", getStringForSplitIndex(index), distanceUnit);
        SpannableString spannableDistance = new SpannableString(totalDistance);
        spannableDistance.setSpan(new RelativeSizeSpan(0.8f), totalDistance.length() - distanceUnit.length(), totalDistance.length(), 0);
        return spannableDistance;
    }

    /**
     * Index 1..4 maps to the displayed split length; this mapping must stay in step with
     * getSplitTextViewByIndex.
     */
    private String getStringForSplitIndex(int index) {
        switch (index) {
            case 1:
                return "0.25";
            case 2:
                return "0.5";

            case 3: return "1";

            case 4:
                return "2";

            default:
                return "";
        }
    }

    /**
     * Returns null for any index outside 1..4; selectSplit checks for this before styling.
     */
    private TextView getSplitTextViewByIndex(int index) {
        switch (index) {
            case 1:
                return split1;
            case 2:
                return split2;

            case 3: return split3;

            case 4:
                return split4;

            default:
                return null;
        }
    }

    /**
     * When locked, the reset is skipped so the greyed styling from disablePremiumSplits stays on
     * the other buttons. The split is saved to AppSettings even when no view matches the index.
     */
    private void selectSplit(int split) {
        if (shouldUnlockPremiumFeatureForOlderVersion()) { //if we have premium make sure to reset the previous selection
            resetViews();
        }

        TextView selectedSplitView = getSplitTextViewByIndex(split);
        if (selectedSplitView != null) {
            selectedSplitView.setSelected(true);
            selectedSplitView.setTextColor(Color.WHITE);
        }

        AppSettings.setSplit(split);
    }

    @Override
    public void onClick(View v) {
        // Split 3 is selectable in every case; splits 1, 2 and 4 go to onLockedSplitClicked unless
        // the unlock check passes.
        switch (v.getId()) {
            case R.id.workout_entry_split_1: {
                if (shouldUnlockPremiumFeatureForOlderVersion()) {
                    handleClick(1);
                } else {
                    onLockedSplitClicked();
                }
                break;
            }
            case R.id.workout_entry_split_2: {
                if (shouldUnlockPremiumFeatureForOlderVersion()) {
                    handleClick(2);
                } else {
                    onLockedSplitClicked();
                }
                break;
            }
            case R.id.workout_entry_split_3: {
                handleClick(3);
                break;
            }
            case R.id.workout_entry_split_4: {
                if (shouldUnlockPremiumFeatureForOlderVersion()) {
                    handleClick(4);
                } else {
                    onLockedSplitClicked();
                }
                break;
            }
        }
    }

    private void onLockedSplitClicked() {
        if (callback != null) {
            callback.onLockedSplitClick();
        }
    }

    /**
     * Selection runs before the callback, so the highlight and the stored AppSettings value are
     * already updated when the listener reacts.
     */
    private void handleClick(int split) {
        selectSplit(split);
        if (callback != null) {
            callback.splitSelected(split);
        }
    }

    /**
     * splitSelected receives the 1-based index (1..4) used throughout this holder;
     * onLockedSplitClick carries no data.
     */
    public interface OnSplitSelectedCallback {
        void splitSelected(int split);
        void onLockedSplitClick();
    }
}
