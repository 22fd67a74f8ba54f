/*
 * Shows the slowest and fastest values of a recorded run, as pace or as speed depending on
 * AppSettings. initView inflates the layout and sets the title once, and addValues picks labels
 * for the current mode and unit and then fills both values. All four helpers rebuild the
 * per-section list the same way, filtering the saved points, giving each section an average speed
 * and leaving out points with mode 1. The pace helpers start from the run's getPaceMinKM value.
 * The speed helpers convert the chosen m/s speed to km/h, cap it at 999.9 and convert it to miles
 * for non-metric units.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.model.HistoryData;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class PaceDetailsView extends LinearLayout {

    private TextView slowPaceValue;
    private TextView slowPaceLabel;
    private TextView fastPaceValue;
    private TextView fastPaceLabel;

    public PaceDetailsView(Context context) {
        super(context);
        initView();
    }

    public PaceDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PaceDetailsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        inflate(getContext(), R.layout.pace_details_layout, this);

        TextView label = Utils.findView(this, R.id.pace_details_label);
        slowPaceValue = Utils.findView(this, R.id.pace_details_tv_slow_pace_value);
        slowPaceLabel = Utils.findView(this, R.id.pace_details_tv_slow_pace_label);
        fastPaceValue = Utils.findView(this, R.id.pace_details_tv_fast_pace_value);
        fastPaceLabel = Utils.findView(this, R.id.pace_details_tv_fast_pace_label);

        // Set Title.
        String paceOrSpeed;
        // Mode 1 means pace; any other value is treated as speed.
        if (AppSettings.getSpeedOrPace() == 1) {
            paceOrSpeed = RunningUtils.getResources().getString(R.string.settings_pace);
        } else {
            paceOrSpeed = RunningUtils.getResources().getString(R.string.settings_speed);
        }
        label.setText(paceOrSpeed);
    }

    public void addValues(HistoryData historyData) {
        // Both labels get the same unit string; only the two values differ.
        slowPaceLabel.setText(AppSettings.getSpeedOrPace() == 1 ? (AppSettings.isUnitMetric() ? R.string.history_list_pace_km : R.string.history_list_pace_mil) :
                (AppSettings.isUnitMetric() ? R.string.pace_details_view_speed_km : R.string.pace_details_view_speed_mi));
        fastPaceLabel.setText(AppSettings.getSpeedOrPace() == 1 ? (AppSettings.isUnitMetric() ? R.string.history_list_pace_km : R.string.history_list_pace_mil) :
                (AppSettings.isUnitMetric() ? R.string.pace_details_view_speed_km : R.string.pace_details_view_speed_mi));
        slowPaceValue.setText(AppSettings.getSpeedOrPace() == 1 ? getSlowPace(historyData) : getSlowSpeed(historyData));
        fastPaceValue.setText(AppSettings.getSpeedOrPace() == 1 ? getFastPace(historyData) : getFastSpeed(historyData));
    }

    private String getSlowPace(HistoryData historyData) {
        String result = "--";
        // A null history gives "--", while an empty point list still formats the stored pace.
        if (historyData != null) {
            // The run's stored pace is the starting value, so a section replaces it only if it is
            // slower, meaning more ms per km.
            long slowerPaceValue = historyData.getPaceMinKM();
            ArrayList<F22LocationPoint> locationsWithAverageSpeeds = RouteUtils.getLocationsArrayWithAverageSpeedPerSection(RouteUtils.filterPointsList(historyData.getLocationPointsArray()));
            if (RunningUtils.isValidArrayListAndHasValue(locationsWithAverageSpeeds)) {
                for (F22LocationPoint pace : locationsWithAverageSpeeds) {
                    // point mode 1 is skipped
                    if (pace.getPointMode() != 1) {
                        // m/s times 3.6 gives km/h, /60 gives km per minute, and 60000 ms divided
                        // by that gives ms per km; for example, 2.5 m/s → 9 km/h → 0.15 km/min →
                        // 400000 ms, a 6:40 pace.
                        double speedConverted = pace.getSpeed() / 1000 * 60 * 60;
                        // Sections with zero speed are skipped, which also avoids dividing by
                        // zero.
                        if (speedConverted > 0) {
                            speedConverted /= 60; //to min
                            double minuteTime = TimeUnit.MINUTES.toMillis(1);
                            long pacePointTime = (long) (minuteTime / speedConverted);
                            if (pacePointTime > slowerPaceValue) {
                                slowerPaceValue = pacePointTime;
                            }
                        }
                    }
                }
            }
            // Caps the slowest pace at RouteUtils.MINIMUM_PACE_MINUTES, so very slow sections show
            // at most that value.
            if (slowerPaceValue > RouteUtils.MINIMUM_PACE_MINUTES) {
                slowerPaceValue = RouteUtils.MINIMUM_PACE_MINUTES;
            }
            result = RunningUtils.getOrganizedTextForAveragePace(3, slowerPaceValue);
        }
        return result;
    }

    private String getFastPace(HistoryData historyData) {
        String result = "--";
        if (historyData != null) {
            long fasterPaceValue = historyData.getPaceMinKM();
            ArrayList<F22LocationPoint> locationsWithAverageSpeeds = RouteUtils.getLocationsArrayWithAverageSpeedPerSection(RouteUtils.filterPointsList(historyData.getLocationPointsArray()));
            if (RunningUtils.isValidArrayListAndHasValue(locationsWithAverageSpeeds)) {
                for (F22LocationPoint pace : locationsWithAverageSpeeds) {
                    if (pace.getPointMode() != 1) {
                        double speedConverted = pace.getSpeed() / 1000 * 60 * 60;
                        if (speedConverted > 0) {
                            speedConverted /= 60; //to min
                            double minuteTime = TimeUnit.MINUTES.toMillis(1);
                            long pacePointTime = (long) (minuteTime / speedConverted);
                            // A stored pace of 0 counts as no value, so the first qualifying
                            // section replaces it.
                            if (pacePointTime < fasterPaceValue || fasterPaceValue == 0) {
                                fasterPaceValue = pacePointTime;
                            }
                        }
                    }
                }
            }
            result = RunningUtils.getOrganizedTextForAveragePace(3, fasterPaceValue);
        }
        return result;
    }


    private String getSlowSpeed(HistoryData historyData) {
        if (historyData == null) {
            return "--";
        }
        double minimumSpeed = 0;
        // Filtering the points list in case the saved list is not filtered
        ArrayList<F22LocationPoint> locationsWithAverageSpeeds = RouteUtils.getLocationsArrayWithAverageSpeedPerSection(RouteUtils.filterPointsList(historyData.getLocationPointsArray()));
        if (RunningUtils.isValidArrayListAndHasValue(locationsWithAverageSpeeds)) {
            // Sorts by speed in ascending order, so the last element is the fastest section.
            Collections.sort(locationsWithAverageSpeeds, new Comparator<F22LocationPoint>() {
                @Override
                public int compare(F22LocationPoint lhs, F22LocationPoint rhs) {
                    float result = lhs.getSpeed();
                    float result2 = rhs.getSpeed();

                    if (result2 > result)
                        return -1;
                    else if (result2 < result)
                        return 1;
                    else
                        return 0;
                }
            });
            // Starting from the fastest speed lets the loop lower it to the slowest non-zero,
            // non-mode-1 section; if none qualify, the fastest speed is kept.
            minimumSpeed = locationsWithAverageSpeeds.get(locationsWithAverageSpeeds.size() - 1).getSpeed();
            for (F22LocationPoint point : locationsWithAverageSpeeds) {
                if (point.getPointMode() != 1) {
                    if (point.getSpeed() != 0) {
                        if (point.getSpeed() < minimumSpeed) {
                            minimumSpeed = point.getSpeed();
                        }
                    }
                }
            }
            // m/s to km/h; for example, 2.5 m/s becomes 9 km/h.
            minimumSpeed = (minimumSpeed / 1000) * 60 * 60;
            if (minimumSpeed > 999.9) {
                minimumSpeed = 999.9;
            }
        }
        // Without a valid section list the value stays 0, and it is still converted and formatted.
        if (!AppSettings.isUnitMetric()) {
            minimumSpeed = RunningUtils.MeasurementUnits.kmToMiles(minimumSpeed);
        }
        return RunningUtils.getVisibleDistanceLargeUnits(minimumSpeed);
    }

    private String getFastSpeed(HistoryData historyData) {
        if (historyData == null) {
            return "--";
        }
        double maximumSpeed = 0;
        // Filtering the points list in case the saved list is not filtered
        ArrayList<F22LocationPoint> locationsWithAverageSpeeds = RouteUtils.getLocationsArrayWithAverageSpeedPerSection(RouteUtils.filterPointsList(historyData.getLocationPointsArray()));
        if (RunningUtils.isValidArrayListAndHasValue(locationsWithAverageSpeeds)) {
            for (F22LocationPoint point : locationsWithAverageSpeeds) {
                if (point.getPointMode() != 1) {
                    // Starting from 0, only positive speeds can raise the maximum, so 0 is shown
                    // when no section qualifies.
                    if (point.getSpeed() > maximumSpeed) {
                        maximumSpeed = point.getSpeed();
                    }
                }
            }
            maximumSpeed = (maximumSpeed / 1000) * 60 * 60;
            if (maximumSpeed > 999.9) {
                maximumSpeed = 999.9;
            }
        }
        if (!AppSettings.isUnitMetric()) {
            maximumSpeed = RunningUtils.MeasurementUnits.kmToMiles(maximumSpeed);
        }
        return RunningUtils.getVisibleDistanceLargeUnits(maximumSpeed);
    }



}
