/*
 * Static helpers for workout chart drawing: colors chosen by an activity's type string (active
 * fill, inactive fill, progress label colors) and the vertical bar heights for a list of
 * activities. Colors come either from app color resources or from white or black at a fixed alpha.
 * Bar heights scale each activity's value linearly between two y coordinates, with the maximum at
 * endY, and an optional margin that depends on the workout's position inside its level.
 */
package com.nortedex.running.views;

import com.nortedex.running.R;
import com.nortedex.running.helpers.CSColor;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.DataManager;
import com.nortedex.running.managers.SharedDataManager;
import com.nortedex.running.model.ActivityData;
import com.nortedex.running.model.LevelData;
import com.nortedex.running.model.WorkoutInfo;
import com.nortedex.sharedutils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

class WorkoutDetailsAndProgressAppearance {

    /**
     * A null activity logs a message and returns the same fallback color used by
     * getActiveColorForActivity; known types get white at a per-type alpha (Walk and Cooldown
     * share 0.1), and any other type returns 0.
     */
    static int getInactiveColorForActivity(ActivityData activity) {
        int res = 0;
        if (activity == null) {
            int color = -16777216;
            Log.i("GetColorForActivity Bug");
            return color;
        }
        switch (activity.activityType) {
            case "Run":
                res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.06f);
                break;
            case "FastRun":
                res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.03f);
                break;
            case "Walk":
                res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.1f);
                break;
            case "Cooldown":
                res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.1f);
                break;
            case "Warmup":
                res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.12f);
        }
        return res;
    }

    static int getInactiveProgressLabelColorForActivity(ActivityData activity) {
        // The label is dark on the active activity and translucent white on the rest.
        boolean isActive = SharedDataManager.isActiveActivity(activity);
        if (isActive) {
            return CSColor.rgba(0.0f, 0.0f, 0.0f, 0.4f);
        }
        return CSColor.rgba(1.0f, 1.0f, 1.0f, 0.25f);
    }

    static int getActiveProgressLabelColorForActivity(boolean isActive) {
        int res = 0;
        if (isActive) {
            res = CSColor.rgba(0.0f, 0.0f, 0.0f, 0.5f);
        } else {
            res = CSColor.rgba(1.0f, 1.0f, 1.0f, 0.7f);
        }
        return res;
    }

    static int getColorForWarmup() {
        return RunningUtils.getColor(R.color.activity_color_warmup);
    }

    static int getColorForCooldown() {
        return RunningUtils.getColor(R.color.activity_color_cooldown);
    }

    static int getActiveColorForActivity(ActivityData activity) {
        int res = -16777216;
        if (activity == null) {
            int color = -16777216;
            Log.i("GetColorForActivity Bug");
            return color;
        }
        // Cooldown and Warmup use their dedicated color getters; Run, FastRun and Walk use
        // resource colors, and any other type keeps the initial fallback value.
        if (activity.activityType.equals("Cooldown")) {
            return res = getColorForCooldown();

        } else if (activity.activityType.equals("Warmup")) {
            res = getColorForWarmup();
        } else {
            switch (activity.activityType) {
                case "Run":
                    res = RunningUtils.getColor(R.color.activity_color_run);
                    break;
                case "FastRun":
                    res = RunningUtils.getColor(R.color.activity_color_run_faster);
                    break;
                case "Walk":
                    res = RunningUtils.getColor(R.color.activity_color_walk);
                    break;
            }
        }

        return res;
    }

    static int getColorForActivity(ActivityData activity) {
        return getActiveColorForActivity(activity);
    }


    /**
     * The list must be non-empty, because the minimum and maximum are read from both ends of a
     * sorted copy; the copy is sorted so the returned heights stay in the caller's order. Values
     * are truncated to int. Each height is endY - (max - value) * delta, e.g. startY 100, endY 500
     * and values 2, 6, 10 give delta 50 and heights 100, 300, 500; when every value is equal,
     * delta stays 0 and every bar is at endY.
     */
    static ArrayList<Float> calculateVBarHeightsArrayForActivities(ArrayList<ActivityData> activities, WorkoutInfo workout, float startY, float endY, boolean showLevelBars) {

        int maxValue;
        int minValue;
        ArrayList<ActivityData> tempActivities = new ArrayList<>();
        tempActivities.addAll(activities);
        Collections.sort(tempActivities, new Comparator<ActivityData>() {
            public int compare(ActivityData obj1, ActivityData obj2) {
                return Double.valueOf(obj1.value.doubleValue()).compareTo(Double.valueOf(obj2.value.doubleValue()));
            }
        });

        minValue = tempActivities.get(0).value.intValue();
        maxValue = tempActivities.get(tempActivities.size() - 1).value.intValue();

        int varDif;
        varDif = maxValue - minValue;
        ArrayList<Float> heights = new ArrayList<>();

        if (showLevelBars) {
            int workoutIndex = 0;
            LevelData level = DataManager.getInstance().getLevelByWorkout(workout);
            if (level != null) {
                workoutIndex = level.getWorkoutsArray().indexOf(workout);
            }
            float levelMargin = 0;
            if (level != null) {
                // The margin lowers the whole range: with endY 400 and a level of 4 workouts, a
                // workout at index 1 gets (4 - 1) * (100 / 4) = 75, so earlier workouts in a level
                // get larger margins.
                float topY = endY / 4;  // spacing between top of screen and levels area
                float levelDeltaBottom = (topY / level.getWorkoutsArray().size());
                levelMargin = (level.getWorkoutsArray().size() - workoutIndex) * levelDeltaBottom;
            }

            float dif = endY - startY - levelMargin;
            float delta = 0;
            if (varDif > 0) {
                delta = dif / varDif;
            }
            for (ActivityData activity : activities) {
                int i = activity.value.intValue();
                i = maxValue - i;
                float barHeight = endY - levelMargin - i * delta;
                heights.add(barHeight);
            }
        } else {
            float dif = endY - startY;
            float delta = 0;
            if (varDif > 0) {
                delta = dif / varDif;
            }
            for (ActivityData activity : activities) {
                int i = activity.value.intValue();
                i = maxValue - i;
                float barHeight = endY - i * delta;
                heights.add(barHeight);
            }
        }
        return heights;
    }

}
