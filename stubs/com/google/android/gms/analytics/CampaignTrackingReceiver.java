/*
 * Stand-in for Google Analytics' com.google.android.gms.analytics.CampaignTrackingReceiver (part of Play
 * services, which these machines lack): it would hand the install referrer to the Analytics service;
 * with no such service here it only notes the referrer in the log.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("CampaignTracking", "install referrer: " + intent.getStringExtra("referrer"));
    }
}
