/*
 * Plain public holder pairing an activity id and type string with a numeric value.
 */
package com.nortedex.running.model;

public class ActivityData {

    public Number activityID;
    public String activityType;
    public Number value;
}
