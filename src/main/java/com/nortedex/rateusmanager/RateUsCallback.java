/*
 * Tells the owner which rate-us dialog button was pressed.
 */
package com.nortedex.rateusmanager;

import android.app.Dialog;

public interface RateUsCallback {

    void buttonWithIdentifierClicked(Dialog alertDialog, String identifier);
}
