/*
 * Base binder for one workout row in the history list. reset shows either a plan icon and a
 * week/day title, when the workout belongs to a plan with levels, or the plain running icon. It
 * then fills in distance, date, duration, and pace or speed according to the unit and
 * speed-or-pace settings. Subclasses can reach the date view directly.
 */
package com.nortedex.running.viewholders;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.HistoryData;
import com.nortedex.running.model.RunPlan;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.sharedutils.Utils;

import java.util.concurrent.TimeUnit;

public abstract class HistoryRowViewHolder extends RecyclerView.ViewHolder {

	protected TextView date;
	private TextView timeValue;
	private TextView timeLabel;
	private TextView distanceValue;
	private TextView distanceLabel;
	private TextView paceValue;
	private TextView paceLabel;
	private ImageView runningIcon;
	private ImageView planIcon;
	private TextView planTitle;

	public HistoryRowViewHolder(View view) {
		super(view);

		distanceValue = Utils.findView(view, R.id.history_row_tv_distance_value);
		distanceLabel = Utils.findView(view, R.id.history_row_tv_distance_label);
		date = Utils.findView(view, R.id.history_row_tv_date);
		timeValue = Utils.findView(view, R.id.history_row_tv_time_value);
		timeLabel = Utils.findView(view, R.id.history_row_tv_time_label);
		paceValue = Utils.findView(view, R.id.history_row_tv_pace_value);
		paceLabel = Utils.findView(view, R.id.history_row_tv_pace_label);
		runningIcon = Utils.findView(view, R.id.history_row_running_icon);
		planIcon = Utils.findView(view, R.id.history_row_plan_icon);
		planTitle = Utils.findView(view, R.id.history_row_tv_plan_title);
	}

	public void reset(final HistoryData historyData) {
		boolean hasPlan;
		RunPlan plan = DataManager.getInstance().getRunPlanByPlanID(historyData.getWorkoutPlanID());
		// A plan counts only if it is found, has a non-empty levels list, and the history entry
		// has a non-empty plan ID; all three must hold.
		hasPlan = plan != null
				&&  RunningUtils.isValidArrayListAndHasValue(plan.getLevelsArray())
				&&! TextUtils.isEmpty(historyData.getWorkoutPlanID());

		planIcon.setVisibility(hasPlan  ? View.VISIBLE : View.GONE);
		planTitle.setVisibility(hasPlan  ? View.VISIBLE : View.GONE);
		// INVISIBLE rather than GONE keeps the running icon's space in the layout while the plan
		// icon is shown.
		runningIcon.setVisibility(hasPlan ? View.INVISIBLE : View.VISIBLE);

		if(hasPlan) {
			planIcon.setImageResource(getPlanIconResID(historyData.getWorkoutPlanID()));
			planTitle.setText(getTextForPlan(historyData.getWorkoutPlanID(), historyData.getWorkoutID()));
		}

		distanceValue.setText(RunningUtils.getOrganizedTextForDistance(2, historyData.getDistanceMeters()));
		distanceLabel.setText(( AppSettings.isUnitMetric()) ? R.string.summary_view_km : R.string.summary_view_mi);
		date.setText(RunningUtils.getDateFormatForMilliseconds(historyData.getStartDate()));

		boolean exceedsHour = historyData.getWorkoutDuration() >= TimeUnit.HOURS.toMillis(1);
		// A "0" is prepended only for durations of at least one hour but under ten hours; 2.5
		// hours gets the leading zero, while 12 hours or 45 minutes get none.
		String chrono =  (exceedsHour && historyData.getWorkoutDuration() < TimeUnit.HOURS.toMillis(10) ? "0" : "") +
				RunningUtils.getOrganizedTextForDuration(historyData.getWorkoutDuration(), exceedsHour, true);
		timeValue.setText(chrono);
		timeLabel.setText(exceedsHour ? R.string.history_list_hr : R.string.history_list_min);
		// A setting of 1 selects pace and anything else selects speed. Both formatters take the
		// same getPaceMinKM value, and the label below follows the same choice plus the metric
		// setting.
		paceValue.setText((AppSettings.getSpeedOrPace() == 1)
				? RunningUtils.getOrganizedTextForAveragePace(2, historyData.getPaceMinKM())
				: RunningUtils.getOrganizedTextForAverageSpeed(2, historyData.getPaceMinKM()));
		paceLabel.setText((AppSettings.getSpeedOrPace() == 1)
				? ((AppSettings.isUnitMetric()) ? R.string.history_list_pace_km : R.string.history_list_pace_mil)
				: ((AppSettings.isUnitMetric()) ? R.string.pace_details_view_speed_km : R.string.pace_details_view_speed_mi));
	}

	private int getPlanIconResID(String planId) {
		// Builds the drawable name from the plan ID (plan ID "5k" gives "history_plans_icon_5k")
		// and resolves it by name.
		String outString = String.format("history_plans_icon_%s", planId);
		return RunningUtils.resourceIdForDrawableName(outString);
	}

	private String getTextForPlan(String planId, int workoutId) {
		WorkoutInfo workoutInfo = DataManager.getInstance().getWorkoutInfoByRunPlan(workoutId, planId);

		// No matching workout gives an empty title.
		if(workoutInfo == null) {
			return "";
		}
		int week = workoutInfo.getWeekNumber();
		int day = workoutInfo.getDayNumber();

		// A week or day of 0 switches to the start-run label followed by the workout ID plus one,
		// so ID 0 shows as 1. Otherwise the text is the week label, week, a dash, the day label
		// and the day, so week 3 and day 2 give "<week> 3 - <day> 2".
		if(week == 0 || day == 0) {
			return String.format("%s %s", RunningUtils.getResources().getString(R.string.start_run_option), workoutInfo.getWorkoutID() + 1);
		} else {
			return String.format("%s %s - %s %s",
					RunningUtils.getResources().getString(R.string.week),
					week,
					RunningUtils.getResources().getString(R.string.day),
					day);
		}
	}
}
