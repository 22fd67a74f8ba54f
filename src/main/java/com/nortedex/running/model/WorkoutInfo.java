/*
 * Describes one workout in a plan: its IDs, schedule position, texts, badge data and list of
 * activities. totalWorkoutTime adds up the activities that SharedDataManager treats as time-based,
 * and clone gives a shallow copy.
 */
package com.nortedex.running.model;

import com.nortedex.running.managers.SharedDataManager;

import java.util.ArrayList;

public class WorkoutInfo implements Cloneable {
    private int workoutID;
    private Number workoutLevelID;
    private String workoutLevelName;
    private String workoutType;
    private int weekNumber;
    private int dayNumber;
    private String motivationSentence;
    private String workoutDescription;
    private Number badgeID;
    private String badgeName;
    private Number halfWay;
    private String appReferralName;
    private String ownerAppId;
    private ArrayList<ActivityData> activitiesArray;
    private ArrayList<String> timeBreakdownsArray;

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            ex.printStackTrace();
            return new WorkoutInfo();
        }
    }

    public int getWorkoutID() {
        return workoutID;
    }

    public void setWorkoutID(Number tempWorkoutID) {
        // A null ID is ignored and the old value kept, while other numbers are cut to their int
        // value.
        if (tempWorkoutID != null) {
            workoutID = tempWorkoutID.intValue();
        }
    }

    public Number getWorkoutLevelID() {
        return workoutLevelID;
    }

    public void setWorkoutLevelID(Number tempWorkoutLevelID) {
        // Like the workout ID, a null level ID leaves the field unchanged and other numbers are
        // stored as ints.
        if (tempWorkoutLevelID != null) {
            workoutLevelID = tempWorkoutLevelID.intValue();
        }
    }

    public String getWorkoutLevelName() {
        return workoutLevelName;
    }

    public void setWorkoutLevelName(String tempWorkoutLevelName) {
        this.workoutLevelName = tempWorkoutLevelName;
    }

    public String getOwnerAppId() {
        return ownerAppId;
    }

    public void setOwnerAppId(String tempOwnerAppId) {
        this.ownerAppId = tempOwnerAppId;
    }

    public String getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(String tempWorkoutType) {
        this.workoutType = tempWorkoutType;
    }

    public int getWeekNumber() {
        return weekNumber;
    }

    public void setWeekNumber(Number tempWeekNumber) {
        // Unlike the ID setters, a null here resets the week to 0 rather than keeping the old
        // value.
        this.weekNumber = (tempWeekNumber != null) ? tempWeekNumber.intValue() : 0;
    }

    public int getDayNumber() {
        return dayNumber;
    }

    public void setDayNumber(Number tempDayNumber) {
        // A null day number resets the field to 0.
        this.dayNumber = (tempDayNumber != null) ? tempDayNumber.intValue() : 0;
    }

    public String getMotivationSentence() {
        return motivationSentence;
    }

    public void setMotivationSentence(String tempMotivationSentence) {
        this.motivationSentence = tempMotivationSentence;
    }

    public String getWorkoutDescription() {
        return workoutDescription;
    }

    public void setWorkoutDescription(String tempWorkoutDescription) {
        this.workoutDescription = tempWorkoutDescription;
    }

    public Number getBadgeID() {
        return badgeID;
    }

    public void setBadgeID(Number tempBadgeID) {
        this.badgeID = tempBadgeID;
    }

    public String getBadgeName() {
        return badgeName;
    }

    public void setBadgeName(String tempBadgeName) {
        this.badgeName = tempBadgeName;
    }

    public Number getHalfWay() {
        return halfWay;
    }

    public void setHalfWay(Number tempHalfWay) {
        this.halfWay = tempHalfWay;
    }

    public ArrayList<ActivityData> getActivitiesArray() {
        return activitiesArray;
    }

    public void setActivitiesArray(ArrayList<ActivityData> tempActivitiesArray) {
        this.activitiesArray = tempActivitiesArray;
    }

    public String getAppReferralName() {
        return appReferralName;
    }

    public void setAppReferralName(String tempAppReferralName) {
        this.appReferralName = tempAppReferralName;
    }

    public ArrayList<String> getTimeBreakdownsArray() {
        return timeBreakdownsArray;
    }

    public void setTimeBreakdownsArray(ArrayList<String> tempTimeBreakdownsArray) {
        this.timeBreakdownsArray = tempTimeBreakdownsArray;
    }

    /**
     * Adds the values of the activities that SharedDataManager treats as time-based and skips the
     * rest, then cuts the sum to an int; for example 90.5 and 60 give 150. A null activity list
     * gives 0.
     */
    public int totalWorkoutTime() {
        double totalWorkoutTime = 0;

        if (activitiesArray != null) {
            for (ActivityData data : activitiesArray) {
                if (SharedDataManager.isTimeBasedActivity(data)) {
                    totalWorkoutTime = totalWorkoutTime + data.value.doubleValue();
                }
            }
        }

        return (int) totalWorkoutTime;
    }
}
