/*
 * Records one user action during a workout as an int action code plus a timestamp; the class holds
 * no logic beyond storing both values.
 */
package com.nortedex.running.model;

public class UserAction {
    /**
     * Marker annotation with no members, used only to tag the int fields and parameters that hold
     * one of the codes below.
     */
    public @interface ActionType {
    }

    public static final int USER_ACTION_NONE = 0;
    public static final int USER_ACTION_START_WORKOUT = 1;
    public static final int USER_ACTION_END_WORKOUT = 2;
    public static final int USER_ACTION_PAUSE_WORKOUT = 3;
    public static final int USER_ACTION_RESUME_WORKOUT = 4;
    public static final int USER_ACTION_START_RUN = 5;
    public static final int USER_ACTION_START_FAST_RUN = 6;
    public static final int USER_ACTION_START_WALK = 7;
    public static final int USER_ACTION_REST = 8;
    public static final int USER_ACTION_STRETCH = 9;
    public static final int USER_ACTION_COOLDOWN = 10;
    public static final int USER_ACTION_WARMUP = 11;

    private @ActionType int actionType;
    private long timeStamp;

    /**
     * The action code is not checked against the listed constants, so any int is stored as given.
     */
    public UserAction(@ActionType int actionType, long timeStamp) {
        this.actionType = actionType;
        this.timeStamp = timeStamp;
    }

    public @ActionType int getActionType() {
        return actionType;
    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
