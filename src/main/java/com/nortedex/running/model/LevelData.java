/*
 * Describes one level of a workout plan: its ID, names, the workouts it contains and a numeric
 * activity range, filled through plain setters.
 */
package com.nortedex.running.model;

import java.util.ArrayList;

public class LevelData {
    private Number levelID;
    private String levelName;
    private String levelDifficultyName;
    private ArrayList<WorkoutInfo> workoutsArray;
    private Number maxActivityVal;
    private Number minActivityVal;

    public Number getLevelID() {
        return levelID;
    }

    public void setLevelID(Number tempLevelID) {
        // A null ID is ignored and the previous value kept; other numbers are stored as their int
        // value, so 2.7 is stored as 2.
        if (tempLevelID != null) {
            levelID = tempLevelID.intValue();
        }
    }

    public String getLevelName() {
        return levelName;
    }

    public void setLevelName(String tempLevelName) {
        this.levelName = tempLevelName;
    }

    public String getLevelDifficultyName() {
        return levelDifficultyName;
    }

    public void setLevelDifficultyName(String tempLevelDifficultyName) {
        this.levelDifficultyName = tempLevelDifficultyName;
    }

    public ArrayList<WorkoutInfo> getWorkoutsArray() {
        return workoutsArray;
    }

    public void setWorkoutsArray(ArrayList<WorkoutInfo> tempWorkoutsArray) {
        this.workoutsArray = tempWorkoutsArray;
    }

    public Number getMaxActivityVal() {
        return maxActivityVal;
    }

    public void setMaxActivityVal(Number tempMaxActivityVal) {
        this.maxActivityVal = tempMaxActivityVal;
    }

    public Number getMinActivityVal() {
        return minActivityVal;
    }

    public void setMinActivityVal(Number tempMinActivityVal) {
        this.minActivityVal = tempMinActivityVal;
    }
}
