/*
 * Binds one row of the splits list: distance covered, split time, pace or speed, and a progress
 * bar filled to ten times a caller-supplied factor. reset must run before animateProgress, because
 * reset creates the ProgressBarAnimation that animateProgress plays; until then animateProgress
 * returns without doing anything. Highlighted rows get a green-tinted background and a visible
 * icon; other rows get a faint white background and an invisible icon.
 */
package com.nortedex.running.viewholders;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils.MeasurementUnits;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

import java.text.DecimalFormat;
import java.util.concurrent.TimeUnit;

import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForAveragePace;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForAverageSpeed;
import static com.nortedex.running.helpers.RunningUtils.getOrganizedTextForDuration;

public class SplitRowViewHolder extends RecyclerView.ViewHolder {

    /**
     * Animation length in milliseconds.
     */
    private final static int ANIM_DURATION = 400;

    private TextView distance;
    private TextView duration;
    private TextView paceSpeed;

    private ProgressBar progressBar;
    private ImageView icon;

    private LinearLayout root;

    /**
     * Kept so that animateProgress can jump straight to the final value when animation is skipped.
     */
    private float progressFactor;
    private ProgressBarAnimation animation;

    public SplitRowViewHolder(@NonNull View itemView) {
        super(itemView);

        distance = Utils.findView(itemView, R.id.split_row_distance);
        duration = Utils.findView(itemView, R.id.split_row_duration);
        paceSpeed = Utils.findView(itemView, R.id.split_row_pace_speed);
        progressBar = Utils.findView(itemView, R.id.split_row_progress);
        icon = Utils.findView(itemView, R.id.split_row_icon);
        root = Utils.findView(itemView, R.id.split_row_root);
    }

    public void setVisibility(boolean visible) {

        int visibility = visible ? View.VISIBLE : View.GONE;

        itemView.setVisibility(visibility);
    }

    /**
     * elapsedDuration only decides whether the long (one hour or more) format is used;
     * workoutDuration is the time that is actually shown. distanceMeters is truncated to whole
     * metres before formatting.
     */
    public void reset(long elapsedDuration, double distanceMeters, long workoutDuration, long paceSpeed, float progressFactor, boolean highlighted) {

        this.progressFactor = progressFactor;
        // A fresh animation is built on every bind, so a recycled holder never replays the factor
        // from a previous row.
        this.animation = new ProgressBarAnimation(progressBar, progressFactor);

        String distanceText = getTextForDistance((long) distanceMeters);
        distance.setText(distanceText);

        String durationText = getOrganizedTextForDuration(workoutDuration, elapsedDuration >= TimeUnit.HOURS.toMillis(1));
        duration.setText(durationText);

        // format pace/speed
        String formatedPaceSpeed;
        // Same pace test as the header: 1 means pace, and any other value means speed.
        if (AppSettings.getSpeedOrPace() == 1) {
            formatedPaceSpeed = getOrganizedTextForAveragePace(2, paceSpeed);
        } else {
            formatedPaceSpeed = getOrganizedTextForAverageSpeed(2, paceSpeed);
        }
        this.paceSpeed.setText(formatedPaceSpeed);

        int color = Utils.getColor(itemView.getContext(), highlighted ? R.color.green_10_alpha : R.color.white_3_alpha);
        root.setBackgroundColor(color);

        // INVISIBLE rather than GONE keeps the icon's space, so highlighted and plain rows line
        // up.
        int highlightVisibility = highlighted ? View.VISIBLE : View.INVISIBLE;
        icon.setVisibility(highlightVisibility);
    }

    /**
     * If shouldAnimate is false, any running animation is cleared and the bar is set directly; for
     * example, factor 7.5 gives progress 75.
     */
    public void animateProgress(boolean shouldAnimate) {
        if (animation == null) return;

        if (shouldAnimate) {
            // Starting from 0 makes the animation grow from empty instead of from whatever value
            // the recycled bar last held.
            progressBar.setProgress(0);
            progressBar.startAnimation(animation);
        } else {
            progressBar.clearAnimation();
            progressBar.setProgress((int) (10 * progressFactor));
        }
    }

    /**
     * Zero short-circuits to "0". In metric, 1500 m becomes 1.5 km and is shown as "1.5"; 2000 m
     * is shown as "2", because "0.##" drops trailing zeros and the separator. Miles are rounded to
     * two places before being formatted.
     */
    private static String getTextForDistance(long meters) {

        if (meters == 0) return "0";

        DecimalFormat df = new DecimalFormat("0.##");
        df.setDecimalSeparatorAlwaysShown(false);
        if (AppSettings.isUnitMetric()) {
            double kmDouble = (double) meters / 1000;
            return df.format(kmDouble);
        } else {
            double milesDouble = MeasurementUnits.metersToMiles(meters);
            milesDouble = MeasurementUnits.round(milesDouble, 2);
            return df.format(milesDouble);
        }
    }

    /**
     * Animates a {@link ProgressBar} from zero up to ten times the given factor.
     */
    private class ProgressBarAnimation extends Animation {
        private ProgressBar progressBar;
        private float factor;

        /**
         * @param progressBar The view representing the progress bar
         * @param factor The factor that, multiplied by ten, gives the final progress
         */
        ProgressBarAnimation(ProgressBar progressBar, float factor) {
            this.progressBar = progressBar;
            this.factor = factor;

            setDuration(ANIM_DURATION);
            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);

            // interpolatedTime runs from 0 to 1 through the decelerate curve. Halfway through, the
            // curve gives 0.75, so factor 7.5 yields 7.5 × 0.75 × 10 = 56.25, which truncates to
            // 56.
            float progress = factor * interpolatedTime * 10;
            progressBar.setProgress((int) progress);
        }
    }
}
