package com.nortedex.running.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class InstallReferrerReceiver extends BroadcastReceiver {

    public static final String PREFS_KEY_CAMPAIGN_URI = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getExtras() != null) {
            String referrerString = intent.getStringExtra("referrer");
            if (!TextUtils.isEmpty(referrerString)) {
                saveReferrer(context, referrerString);

                // also send the referrer to GA using the GA standard receiver
                CampaignTrackingReceiver ga_CampaignTrackingReceiver = new CampaignTrackingReceiver();
                ga_CampaignTrackingReceiver.onReceive(context, intent);
            }
        }
    }

    private void saveReferrer(Context context, String referrer) {
        if (RunningApplication.getContext() != null) {
            try {
                RunningUtils.writeToPreference(PREFS_KEY_CAMPAIGN_URI, referrer);
            } catch (Exception e) {
                saveWithCurrentContext(context, referrer);
            }
        } else {
            delaySave(context, referrer);
        }
    }

    private void saveReferrerAfterDelay(Context context, String referrer) {
        if (RunningApplication.getContext() != null) {
            try {
                RunningUtils.writeToPreference(PREFS_KEY_CAMPAIGN_URI, referrer);
            } catch (Exception e) {
                saveWithCurrentContext(context, referrer);
            }
        } else {
            saveWithCurrentContext(context, referrer);
        }
    }

    private void delaySave(Context context, String referrer) {
        new SaveDelay(context, referrer).execute();
    }

    private void saveWithCurrentContext(Context context, String referrer) {
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE);
            if (sp != null) {
                sp.edit().putString(PREFS_KEY_CAMPAIGN_URI, referrer).commit();
            }
        }


    }

    private class SaveDelay extends AsyncTask<Void, Void, Void> {

        Context context;
        String referrer;

        private SaveDelay(Context context, String referrer) {
            this.context = context;
            this.referrer = referrer;
        }


        @Override
        protected synchronized Void doInBackground(Void... params) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            saveReferrerAfterDelay(context, referrer);
        }
    }
}
