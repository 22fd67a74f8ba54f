/*
 * Extends the rate-us dialog so that every time it is shown, it logs a rating-popup event through
 * the app events logger; the dialog registers itself as its own show listener.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.DialogInterface;

import com.nortedex.rateusmanager.RateUsDialog;
import com.nortedex.running.managers.AppEventsLogger;

public class RunningRateUsDialog extends RateUsDialog  implements DialogInterface.OnShowListener {
    public RunningRateUsDialog(Context context) {
        super(context);
        init();
    }

    private void init() {
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AppEventsLogger.getInstance(getContext()).logRatePopupShow();
    }
}
