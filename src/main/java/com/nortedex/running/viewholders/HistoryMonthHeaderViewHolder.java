/*
 * Binds a month header in the history list with the month name, the total distance with a
 * unit-dependent label, and the total calories. It removes the spacer above the header when that
 * header is the first one in the list.
 */
package com.nortedex.running.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.legacy.widget.Space;
import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedutils.Utils;

public class HistoryMonthHeaderViewHolder extends RecyclerView.ViewHolder {

	// num of views before header list to draw/hide the space view
	private static final int NUM_VIEWS_BEFORE_HEADER = 1;

	private TextView date;
	private Space space ;
	private TextView distanceValue;
	private TextView distanceLabel;
	private TextView calValue;

	public HistoryMonthHeaderViewHolder(View view) {
		super(view);

		space = Utils.findView(view, R.id.history_month_header_space);
		date = Utils.findView(view, R.id.history_month_header_date);
		distanceValue = Utils.findView(view, R.id.history_month_header_distance_value);
		distanceLabel = Utils.findView(view, R.id.history_month_header_distance_label);
		calValue = Utils.findView(view, R.id.history_month_header_calories_value);
	}

	public void reset(String month, long distance, int cal) {
		distanceValue.setText(RunningUtils.getOrganizedTextForDistance(2, distance));
		// The label string is a format whose placeholder receives the km or mi unit string, chosen
		// by the metric setting.
		distanceLabel.setText(String.format(RunningUtils.getResources().getString(R.string.history_month_header_total_distance),
				(AppSettings.isUnitMetric()) ? RunningUtils.getResources().getString(R.string.summary_view_km) : RunningUtils.getResources().getString(R.string.summary_view_mi)));
		date.setText(month);
		calValue.setText(RunningUtils.getOrganizedTextForCalories(2, cal));
		// getAdapterPosition is read during binding. Position 1 is the header right after the
		// single leading view and gets no spacer, while every later header keeps it.
		space.setVisibility((getAdapterPosition() == NUM_VIEWS_BEFORE_HEADER) ? View.GONE : View.VISIBLE);
	}
}
