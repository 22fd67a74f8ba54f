/*
 * Binds one heart-rate zone row. reset sets the title, range text, time, percent badge and bar
 * drawable for a zone numbered 1 to 6, and prepares a bar animation. animateProgress then either
 * plays that animation or jumps straight to the final value. The bar works in tenths of a percent,
 * so a percent p maps to progress p*10. While the animation runs, the badge text is rewritten on
 * every frame to follow the bar.
 */
package com.nortedex.running.viewholders;

import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.HealthUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

import java.util.concurrent.TimeUnit;

public class HeartRateGraphViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Length of the bar fill animation in milliseconds.
	 */
	private static final int ANIM_DURATION = 1200 ;
	private TextView tvTitle;
	private TextView tvZone;
	private TextView tvTime;
	private TextView tvPercent;
	private ProgressBar progressBar;
	/**
	 * Created by reset and null until the first reset, which makes animateProgress do nothing.
	 */
	private ProgressBarAnimation animation;
	/**
	 * Last bound percent, kept so animateProgress can set the final progress without replaying the
	 * animation.
	 */
	private int percent;

	public HeartRateGraphViewHolder(View view) {
		super(view);

		tvTitle = Utils.findView(view, R.id.heart_rate_row_tv_title);
		tvZone = Utils.findView(view, R.id.heart_rate_row_tv_zone);
		tvTime = Utils.findView(view, R.id.heart_rate_row_tv_time);
		tvPercent = Utils.findView(view, R.id.heart_rate_row_tv_percent);
		progressBar = Utils.findView(view, R.id.heart_rate_row_progress);
	}

	public void reset(final HealthUtils.HeartRateZone heartRateZone) {
		tvTitle.setTextColor(getTitleColor(heartRateZone.getZone()));
		tvTitle.setText(getTitleText(heartRateZone.getZone()));

		// Zone 6 has no range text because getZoneRangeText returns an empty string for it, so the
		// range view is removed from the layout.
		int visibility = (heartRateZone.getZone() == 6) ? View.GONE : View.VISIBLE ;
		tvZone.setVisibility(visibility);
		tvZone.setText(getZoneRangeText(heartRateZone.getZone()));

		// Durations of one hour (3,600,000 ms) or more ask the formatter for the form that
		// includes hours.
		boolean exceedsHour = heartRateZone.getTime() >= TimeUnit.HOURS.toMillis(1) ;
		tvTime.setText(RunningUtils.getOrganizedTextForDuration(heartRateZone.getTime(), exceedsHour));

		percent = heartRateZone.getPercent();
		tvPercent.setText(getTextSpannable(percent));
		tvPercent.setBackground(getPercentBackground(heartRateZone.getZone()));

		// A new animation is built on each reset, so a recycled holder animates to the newly bound
		// percent and not the previous one.
		animation = new ProgressBarAnimation(progressBar, percent);

		progressBar.setProgressDrawable(getProgressBackground(heartRateZone.getZone()));
	}

	public void setVisibility(boolean visible) {
		itemView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private SpannableString getTextSpannable(int percent) {
		String text = String.format("%s%s", percent,"%");
		SpannableString spannableString = new SpannableString(text);
		// Only the trailing percent sign is shrunk to 80% size; for 42 the text is "42%" and the
		// span covers index 2 to 3.
		spannableString.setSpan(new RelativeSizeSpan(0.8f), text.length()-1, text.length(), 0);
		return spannableString;
	}

	private int getTitleColor(int zone) {
		switch(zone) {
			case 1:
				return Utils.getColor(itemView.getContext(), R.color.bpm_red_line);
			case 2:
				return Utils.getColor(itemView.getContext(), R.color.bpm_anaerobic);
			case 3:
				return Utils.getColor(itemView.getContext(), R.color.bpm_aerobic);
			case 4:
				return Utils.getColor(itemView.getContext(), R.color.bpm_fat_burning);
			case 5:
				return Utils.getColor(itemView.getContext(), R.color.bpm_easy);
			case 6:
				return Utils.getColor(itemView.getContext(), R.color.bpm_not_in_zones);
			// Unknown zones get color 0, while the drawable lookups below fall back to the
			// not-in-zone drawables.
			default:
				return 0;
		}
	}

	private Drawable getProgressBackground(int zone) {
		switch(zone) {
			case 1:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_redline);
			case 2:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_anaerobic);
			case 3:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_aerobic);
			case 4:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_fatburning);
			case 5:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_easy);
			case 6:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_notinzone);
			default:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_progress_part_notinzone);
		}
	}

	private Drawable getPercentBackground(int zone) {
		switch(zone) {
			case 1:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_redline);
			case 2:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_anaerobic);
			case 3:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_aerobic);
			case 4:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_fatburning);
			case 5:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_easy);
			case 6:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_notinzone);
			default:
				return Utils.getDrawable(itemView.getContext(), R.drawable.heart_rate_bar_percent_part_notinzone);
		}
	}

	private String getZoneRangeText(int zone) {
		// Zones without a case, including 6, return the empty string.
		String text = "";
		switch (zone) {
			case 1:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_range_red_line);
				break;
			case 2:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_range_anaerobic);
				break;
			case 3:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_range_aerobic);
				break;
			case 4:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_range_fat_burn);
				break;
			case 5:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_range_easy);
				break;
		}

		return text;
	}

	private String getTitleText(int zone) {
		String text = "";
		switch (zone) {
			case 1:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_red_line);
				break;
			case 2:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_anaerobic);
				break;
			case 3:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_aerobic);
				break;
			case 4:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_fat_burn);
				break;
			case 5:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_easy);
				break;
			case 6:
				text = RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_none);
				break;
		}

		return text;
	}

	/**
	 * Call this after reset. With animate true the bar restarts from 0 and fills over
	 * ANIM_DURATION; with false any running animation is cleared and the bar is set directly to
	 * percent*10.
	 */
	public void animateProgress(boolean animate) {
		if(animation == null) {
			return;
		}
		if(animate) {
			progressBar.setProgress(0);
			progressBar.startAnimation(animation);
		} else {
			progressBar.clearAnimation();
			progressBar.setProgress(percent*10);
		}
	}

	/**
	 * Fills the outer holder's progress bar from 0 to factor*10 and rewrites the outer tvPercent
	 * on each frame, so the badge counts up with the bar.
	 */
	private class ProgressBarAnimation extends Animation {
		private ProgressBar progressBar;
		private float factor;

		ProgressBarAnimation(ProgressBar pb, float factor) {
			progressBar = pb;
			this.factor = factor;
			setDuration(ANIM_DURATION);
			// Decelerating, so the bar fills quickly at first and slows toward the end.
			setInterpolator(new DecelerateInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			super.applyTransformation(interpolatedTime, t);
			// interpolatedTime runs from 0 to 1 after the interpolator; for factor 37 at 0.5 the
			// value is 185, which gives progress 185 and badge text "18%" after integer division.
			float value = factor * interpolatedTime *10;
			progressBar.setProgress((int)value);
			tvPercent.setText(getTextSpannable((int)value / 10));
		}

	}
}
