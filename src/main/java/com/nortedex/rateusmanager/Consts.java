/*
 * Key strings for the values the rate-us flow records, such as button press counts, display
 * history, cycle and version progress, and invoke counters.
 */
package com.nortedex.rateusmanager;

public class Consts {

    /**
     * Keys for how often the user pressed each dialog button, with one close count kept separately
     * for the current version.
     */
    public static final String KEY_RATE_US_USER_BTN_PRESSED = "rate_userBtnPressed";
    public static final String KEY_RATE_US_PRESSED_FEEDBACK_COUNT = "rate_pressedFeedbackCount";
    public static final String KEY_RATE_US_PRESSED_RATE_COUNT = "rate_pressedRateCount";
    public static final String KEY_RATE_US_PRESSED_CLOSE_COUNT = "rate_pressedCloseCount";
    public static final String KEY_RATE_US_PRESSED_CLOSE_COUNT_THIS_VERSION = "rate_pressedCloseCount_CurentVersion";

    /**
     * Keys for how often and when the prompt was shown, and from which call position.
     */
    public static final String KEY_RATE_US_TOTAL_TIMES_SHOWN = "rate_totalTimesShown";
    public static final String KEY_RATE_US_LAST_SHOW_DATE = "rate_lastShowDate";
    public static final String KEY_RATE_US_CALL_POSITION_ID = "rate_callPositionID";

    public static final String KEY_RATE_US_DID_FINISH_FIRST_CYCLE = "rate_didFinishFirstCycle";
    public static final String KEY_RATE_US_LAST_VERSION_USER_GAVE_FEEDBACK_OR_RATE = "rate_lastVersionUserGaveRateOrFeedback";

    // POP INVOKE TRACKERS
    public static final String KEY_RATE_US_TOTAL_INVOKE_COUNTER = "rate_totalInvokeCounter";
    public static final String KEY_RATE_US_CURRENT_INVOKE_COUNTER_DIC = "rate_currentInvokeCounterDic";

    /**
     * Key for the stored history of past prompt displays.
     */
    public static final String KEY_RATE_US_POP_HISTORY = "ratePopHistory";

}
