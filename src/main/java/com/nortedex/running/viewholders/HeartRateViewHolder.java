/*
 * Shows the minimum, average and maximum heart rate of a workout, each as the number followed by a
 * smaller label, or hides all three when there are no values.
 */
package com.nortedex.running.viewholders;

import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.sharedutils.Utils;

public class HeartRateViewHolder extends RecyclerView.ViewHolder {

	private TextView minHR;
	private TextView avgHR;
	private TextView maxHR;

	public HeartRateViewHolder(View view) {
		super(view);

		minHR = Utils.findView(view, R.id.heart_rate_tv_min);
		avgHR = Utils.findView(view, R.id.heart_rate_tv_avg);
		maxHR = Utils.findView(view, R.id.heart_rate_tv_max);
	}

	public void hideValues() {
		// The hidden views are GONE, so they take no space; showValues makes them visible again.
		minHR.setVisibility(View.GONE);
		avgHR.setVisibility(View.GONE);
		maxHR.setVisibility(View.GONE);
	}

	public void showValues(int min, int avg, int max) {
		minHR.setVisibility(View.VISIBLE);
		avgHR.setVisibility(View.VISIBLE);
		maxHR.setVisibility(View.VISIBLE);
		minHR.setText(getTextSpannable(RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_min), min));
		avgHR.setText(getTextSpannable(RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_avg), avg));
		maxHR.setText(getTextSpannable(RunningUtils.getResources().getString(R.string.workout_entry_heart_rate_max), max));
	}

	private SpannableString getTextSpannable(String text, int value) {
		// The label comes last, so the span starts at the total length minus the label length; for
		// 142 and "avg" the text is "142 avg" and indices 4 to 7 are drawn at 80% size.
		String formatted = String.format("%s %s", value, text);
		SpannableString spannableString = new SpannableString(formatted);
		spannableString.setSpan(new RelativeSizeSpan(0.8f), formatted.length()- text.length(), formatted.length(), 0);
		return spannableString;
	}
}
