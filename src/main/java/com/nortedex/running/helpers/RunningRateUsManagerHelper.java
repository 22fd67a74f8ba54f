/*
 * Supplies the rate-us library with this app's store link, name, feedback action, analytics hooks,
 * dialog, preferences, font and configuration values. The library calls these methods; the class
 * holds no state of its own, and every configuration value is a fixed constant.
 */
package com.nortedex.running.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.nortedex.rateusmanager.RateUsDialog;
import com.nortedex.rateusmanager.interfaces.RateUsManagerHelper;
import com.nortedex.running.R;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.views.RunningRateUsDialog;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.sharedutils.Utils;
import com.uservoice.uservoicesdk.UserVoice;

public class RunningRateUsManagerHelper implements RateUsManagerHelper {

    //region Callbacks

    @Override
    public void sendUserToAppStore(Context context) {
        // Opens the Play Store page for the package, tagged with "rate_us" and the app's bundle
        // id.
        Utils.openGooglePlayForApp(context, "com.nortedex.running", "rate_us", RunningUtils.getBundleId());
    }

    @Override
    public String getAppName(Context context) {
        return context.getString(R.string.app_name);
    }

    @Override
    public void onGiveFeedbackClick(Context context) {
        // UserVoice is initialised right before its contact form is launched. Without a
        // connection, a no-internet alert is shown instead.
        if (Utils.isNetworkAvailable(context)) {
            UserVoiceUtils.initializeUserVoice(context);
            UserVoice.launchContactUs(context);
        } else {
            RunningUtils.showNoInternetAlert(context);
        }
    }

    @Override
    public void reportEventRateUsResponse(Context context) {
        // A single response is reported to both the analytics manager and the event logger.
        RunningAnalyticsManager.getInstance(context).trackRateUs();
        AppEventsLogger.getInstance(context).logRateUsAction();
    }

    @Override
    public RateUsDialog getRateUsDialog(Context context) {
        // A new app-styled dialog is built on every call.
        return new RunningRateUsDialog(context);
    }

    @Override
    public SharedPreferences getSharedPreference() {
        return RunningUtils.getSharedPreferences();
    }

    @Override
    public Typeface getRateUsPopupFont(Context context) {
        return RunningTextView.getFont("helvetica_neue_lt.otf");
    }
    //endregion

    //region RateUs Configuration

    @Override
    public int getNumCyclesBeforeAskingForRatingExistingCustomers() {
        // Existing customers and new customers get different fixed counts, returned as-is to the
        // rate-us library.
        return 999;
    }

    @Override
    public int getNumCyclesBeforeAskingForRatingNewCustomers() {
        return 1;
    }

    @Override
    public int getNumCyclesRampUpForNewUsers() {
        return 1;
    }

    /**
     * Fixed values returned as-is to the rate-us library.
     */
    @Override
    public int getRateUsDontShowDaysLimit() {
        return 15;
    }


    @Override
    public int getRateUsDontShowCounter() {
        return 10;
    }

    @Override
    public boolean isAppFree() {
        return true;
    }

    @Override
    public int getAppVersionCode() {
        // Hard-coded rather than read from the installed package, so it changes only when edited
        // here.
        return 692;
    }
    //endregion

}
