package com.nortedex.premiumpopup.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.nortedex.usermanager.model.UserManagerUtils;

public class Utils {

    public static boolean isNetworkAvailable(Context context) {
        return UserManagerUtils.isNetworkAvailable(context);
    }

    /**
     * Shows the message of the given string resource in an alert with a single OK button.
     */
    public static void showErrorAlert(Activity activity, int messageRes) {
        new AlertDialog.Builder(activity)
                .setMessage(messageRes)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
