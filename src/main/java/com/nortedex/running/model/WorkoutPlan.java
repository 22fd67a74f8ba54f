/*
 * Describes a workout plan: its ID, file and display names, levels, badge count, pricing flags,
 * app type and upgrade texts. The class is mostly plain fields, and only the level limit getter
 * turns the stored value into another type.
 */
package com.nortedex.running.model;

import java.util.ArrayList;

public class WorkoutPlan {
    /**
     * App type codes stored in appType; the setter does not check that a value is one of these
     * three.
     */
    public static final int WorkoutPlanAppTypeIsRun = 0;
    public static final int WorkoutPlanAppTypeIsStrength = 1;
    public static final int WorkoutPlanAppTypeIsGreat = 2;
    /**
     * Marker annotation with no members, used only to tag the appType field.
     */
    public @interface WorkoutPlanAppType {
    }

    private String workoutPlanID;
    private String workoutPlanFileName;
    private String workoutPlanName;
    private Number numberOfBadges;
    private ArrayList<LevelData> levelsArray;
    /**
     * isFree and isRun are separate flags from appType and are not kept in sync with it by this
     * class.
     */
    private boolean isFree;
    private boolean isRun;
    private @WorkoutPlanAppType
    int appType;
    private String upgradeTopLabelText;
    private String upgradeBottomLabelText;
    private String proUpgradeAppID;
    private Number workoutLevelLimit;
    private String workoutPlanGoal;
    private String workoutActivityType;

    public String getWorkoutPlanID() {
        return workoutPlanID;
    }

    public void setWorkoutPlanID(String tempWorkoutPlanID) {
        this.workoutPlanID = tempWorkoutPlanID;
    }

    public String getWorkoutPlanFileName() {
        return workoutPlanFileName;
    }

    public void setWorkoutPlanFileName(String tempWorkoutPlanFileName) {
        this.workoutPlanFileName = tempWorkoutPlanFileName;
    }

    public String getWorkoutPlanName() {
        return workoutPlanName;
    }

    public void setWorkoutPlanName(String tempWorkoutPlanName) {
        this.workoutPlanName = tempWorkoutPlanName;
    }

    public ArrayList<LevelData> getLevelsArray() {
        return levelsArray;
    }

    public void setLevelsArray(ArrayList<LevelData> tempLevelsArray) {
        this.levelsArray = tempLevelsArray;
    }

    public Number getNumberOfBadges() {
        return numberOfBadges;
    }

    public void setNumberOfBadges(Number tempNumberOfBadges) {
        this.numberOfBadges = tempNumberOfBadges;
    }

    public boolean isFree() {
        return isFree;
    }

    public void setFree(boolean free) {
        isFree = free;
    }

    public boolean isRun() {
        return isRun;
    }

    public void setRun(boolean run) {
        isRun = run;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public String getUpgradeTopLabelText() {
        return upgradeTopLabelText;
    }

    public void setUpgradeTopLabelText(String upgradeTopLabelText) {
        this.upgradeTopLabelText = upgradeTopLabelText;
    }

    public String getUpgradeBottomLabelText() {
        return upgradeBottomLabelText;
    }

    public void setUpgradeBottomLabelText(String upgradeBottomLabelText) {
        this.upgradeBottomLabelText = upgradeBottomLabelText;
    }

    public String getProUpgradeAppID() {
        return proUpgradeAppID;
    }

    public void setProUpgradeAppID(String proUpgradeAppID) {
        this.proUpgradeAppID = proUpgradeAppID;
    }

    /**
     * Returns null when no limit was set, and otherwise cuts the stored Number to an Integer; for
     * example 3.0 becomes 3.
     */
    public Integer getWorkoutLevelLimit() {
        return workoutLevelLimit != null ? workoutLevelLimit.intValue() : null;
    }

    public void setWorkoutLevelLimit(Number workoutLevelLimit) {
        // The Number is stored as given; the conversion to int happens only when it is read.
        this.workoutLevelLimit = workoutLevelLimit;
    }

    public String getWorkoutPlanGoal() {
        return workoutPlanGoal;
    }

    public void setWorkoutPlanGoal(String workoutPlanGoal) {
        this.workoutPlanGoal = workoutPlanGoal;
    }

    public String getWorkoutActivityType() {
        return workoutActivityType;
    }

    public void setWorkoutActivityType(String workoutActivityType) {
        this.workoutActivityType = workoutActivityType;
    }
}
