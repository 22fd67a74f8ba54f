package com.nortedex.running.managers.InApp;

import com.nortedex.premiumpopup.utilities.Constants;
import com.nortedex.running.R;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.UserActivityManager;

/**
 * Turns the premium popup's error codes into the message shown to the user, and records where the
 * last error came from for the analytics.
 */
public class LocalPremiumPopupUtils {

    /**
     * Records the error (its origin, e.g. "Coordinator", "PremiumPopUp", "App", and its code) and
     * returns the string resource of the message for it.
     */
    public static int callOnError(int code, String origin) {
        UserActivityManager.getInstance().saveLastPremiumPopupErrorOrigin(origin);
        UserActivityManager.getInstance().saveLastPremiumPopupClientError(String.valueOf(code));

        switch (code) {
            case Constants.ERROR_CODE_NO_INTERNET_CONNECTIVITY:
                return R.string.premium_popup_error_no_internet;
            case ParametersCoordinator.ERROR_CODE_COORDINATOR_IN_APPS_LOAD_FAILED:
                return R.string.premium_popup_error_store_unavailable;
            case Constants.ERROR_CODE_VISUAL_TIMEOUT:
            case Constants.ERROR_CODE_DECIDE_SHOULD_POP_TIMEOUT:
                return R.string.premium_popup_error_timeout;
            case Constants.ERROR_CODE_INTERNAL_SERVER_ERROR:
                return R.string.premium_popup_error_server;
            default:
                return R.string.premium_popup_error_unknown;
        }
    }
}
