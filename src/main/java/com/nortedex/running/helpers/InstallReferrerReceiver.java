/*
 * Captures the install referrer broadcast, keeps the referrer string in shared preferences and
 * passes the same intent on to Google Analytics' CampaignTrackingReceiver. Saving prefers
 * RunningUtils.writeToPreference once RunningApplication has a context. If that context is not yet
 * available, an AsyncTask waits 500 ms and tries again, and any failure falls back to writing
 * directly with the receiver's context. addInstallReferrerParametersToGivenJson later reads the
 * stored value back and splits out its UTM fields.
 */
package com.nortedex.running.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {

    public static final String PREFS_KEY_CAMPAIGN_URI = "referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a non-empty referrer extra is saved and forwarded; broadcasts without extras are
        // ignored.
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

    /**
     * Adds the saved install referrer and its UTM fields (utm_source=...&utm_medium=...) to the
     * given parameters.
     */
    public static void addInstallReferrerParametersToGivenJson(Context context, Map<String, Object> jsonObject) {
        SharedPreferences sp = context.getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE);
        String referrer = sp.getString(PREFS_KEY_CAMPAIGN_URI, null);
        // The referrer key is always put, even as null, so callers can see that no referrer was
        // stored.
        jsonObject.put("referrer", referrer);
        if (TextUtils.isEmpty(referrer)) {
            return;
        }
        // Prefixing ? turns the decoded referrer into a query string, e.g.
        // utm_source%3Dx%26utm_medium%3Dy becomes ?utm_source=x&utm_medium=y, giving utm_source x;
        // absent fields are put as null.
        Uri fields = Uri.parse("?" + Uri.decode(referrer));
        jsonObject.put("UTM Source", fields.getQueryParameter("utm_source"));
        jsonObject.put("UTM Medium", fields.getQueryParameter("utm_medium"));
        jsonObject.put("UTM Term", fields.getQueryParameter("utm_term"));
        jsonObject.put("UTM Content", fields.getQueryParameter("utm_content"));
        jsonObject.put("UTM Campaign", fields.getQueryParameter("utm_campaign"));
    }

    /**
     * Writes through RunningUtils when RunningApplication already has a context, falling back to a
     * direct preferences write on any exception; otherwise defers the attempt.
     */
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

    /**
     * Second and last attempt: if there is still no application context after the delay, it writes
     * directly instead of waiting again.
     */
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
                // commit writes synchronously, so the value is stored before this method returns.
                sp.edit().putString(PREFS_KEY_CAMPAIGN_URI, referrer).commit();
            }
        }


    }

    /**
     * doInBackground only sleeps off the main thread; onPostExecute then runs the save back on the
     * main thread.
     */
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
