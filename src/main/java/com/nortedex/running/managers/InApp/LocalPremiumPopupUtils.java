package com.nortedex.running.managers.InApp;

import com.nortedex.running.R;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.UserActivityManager;

/**
 * Turns the premium popup's error codes into the message shown to the user, and records where the
 * last error came from for the analytics.
 */
public class LocalPremiumPopupUtils {

    /** No network connection. */
    public static final int ERROR_CODE_NO_INTERNET = 456;
    /** The popup page did not finish loading in time. */
    public static final int ERROR_CODE_TIMEOUT = 123;
    /** The popup's logic page did not answer in time. */
    public static final int ERROR_CODE_LOGIC_TIMEOUT = 234;
    /** The popup's pages reported an error. */
    public static final int ERROR_CODE_SERVER_ERROR = 345;

    /**
     * Records the error (its origin, e.g. "Coordinator", "PremiumPopUp", "App", and its code) and
     * returns the string resource of the message for it.
     */
    public static int callOnError(int code, String origin) {
        UserActivityManager.getInstance().saveLastPremiumPopupErrorOrigin(origin);
        UserActivityManager.getInstance().saveLastPremiumPopupClientError(String.valueOf(code));

        switch (code) {
            case ERROR_CODE_NO_INTERNET:
                return R.string.premium_popup_error_no_internet;
            case ParametersCoordinator.ERROR_CODE_COORDINATOR_IN_APPS_LOAD_FAILED:
                return R.string.premium_popup_error_store_unavailable;
            case ERROR_CODE_TIMEOUT:
            case ERROR_CODE_LOGIC_TIMEOUT:
                return R.string.premium_popup_error_timeout;
            case ERROR_CODE_SERVER_ERROR:
                return R.string.premium_popup_error_server;
            default:
                return R.string.premium_popup_error_unknown;
        }
    }
}
