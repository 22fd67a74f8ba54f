/*
 * Shared constants: integer error codes for timeouts, server errors and lost connectivity, plus an
 * event name string for each purchase option.
 */
package com.nortedex.premiumpopup.utilities;

public class Constants {

    /**
     * Each code is a distinct integer, so a reported code can be compared against these directly.
     */
    public static final int ERROR_CODE_VISUAL_TIMEOUT = 123;
    public static final int ERROR_CODE_DECIDE_SHOULD_POP_TIMEOUT = 234;
    public static final int ERROR_CODE_INTERNAL_SERVER_ERROR = 345;
    public static final int ERROR_CODE_NO_INTERNET_CONNECTIVITY = 456;

    public static final String AF_PURCHASE_EVENT_1_MONTH = "af_purchase_1_month";
    public static final String AF_PURCHASE_EVENT_3_MONTH = "af_purchase_3_month";
    public static final String AF_PURCHASE_EVENT_1_YEAR = "af_purchase_1_year";
    public static final String AF_PURCHASE_EVENT_UNLOCK_ALL = "af_purchase_unlock_all";
    public static final String AF_PURCHASE_EVENT_UNLOCK_ALL_DISCOUNT = "af_purchase_unlock_all_discount";

}
