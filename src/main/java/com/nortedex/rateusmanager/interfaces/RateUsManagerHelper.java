package com.nortedex.rateusmanager.interfaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;

import com.nortedex.rateusmanager.RateUsDialog;

/**
 * What the rate-us manager asks of the app: where to send the user for each answer, the dialog to
 * show, where to keep its counters, and how often to ask.
 */
public interface RateUsManagerHelper {

    /** The user chose to rate: open the app's store page. */
    void sendUserToAppStore(Context context);

    String getAppName(Context context);

    /** The user chose to give feedback: open the app's contact form. */
    void onGiveFeedbackClick(Context context);

    /** The user answered the prompt; report the answer. */
    void reportEventRateUsResponse(Context context);

    /** A new dialog to show; the manager attaches itself to its buttons. */
    RateUsDialog getRateUsDialog(Context context);

    /** Where the manager keeps its counters and dates. */
    SharedPreferences getSharedPreference();

    Typeface getRateUsPopupFont(Context context);

    /** Cycles between prompts for a user who rated an earlier version. */
    int getNumCyclesBeforeAskingForRatingExistingCustomers();

    /** Cycles between prompts once the first prompt was shown. */
    int getNumCyclesBeforeAskingForRatingNewCustomers();

    /** Cycles before the first prompt. */
    int getNumCyclesRampUpForNewUsers();

    /** Days to wait after the user closed the prompt (or gave feedback) before asking again. */
    int getRateUsDontShowDaysLimit();

    /** How many times the user may close the prompt before it is never shown again. */
    int getRateUsDontShowCounter();

    boolean isAppFree();

    int getAppVersionCode();
}
