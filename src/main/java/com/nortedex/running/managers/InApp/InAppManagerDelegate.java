package com.nortedex.running.managers.InApp;

import com.nortedex.inappslib.IiaManagerDelegate;
import com.nortedex.sharedutils.Log;

/**
 * The app's side of the in-app purchase manager's start. Subclasses that wait for billing override
 * onBillingInitialized and call super.
 */
public class InAppManagerDelegate implements IiaManagerDelegate {

    public InAppManagerDelegate() {
    }

    @Override
    public void onBillingInitialized() {
        Log.i("in-app manager initialized");
    }
}
