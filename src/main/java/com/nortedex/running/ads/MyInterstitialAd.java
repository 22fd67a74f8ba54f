/*
 * Keeps one process-wide object that preloads two named interstitial ads into a static name-to-ad
 * map as soon as it is created. showInterstitial looks an ad up by name and shows it after a 500
 * ms delay unless the user is premium. A failed load removes the name from the map. A load
 * attempted while offline queues the name in pendingAds and registers the connectivity receiver,
 * and onNetworkAvailable then reloads every queued name.
 */
package com.nortedex.running.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;

import com.crashlytics.android.Crashlytics;
import com.nortedex.running.R;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.LocalIAManager;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.util.HashSet;
import java.util.Set;

public class MyInterstitialAd extends BaseAdClass {

    public static final String HISTORY_CUSTOM_RECORD = "history_custom_record_interstitial";
    public static final String WORKOUT_SUMMARY_VISIT = "workout_summary_visit_interstitial";

    private static ArrayMap<String, InterstitialAd> all;
    private final Context mContext;
    private final Set<String> pendingAds;
    private static MyInterstitialAd instance;
    private final Handler handler;

    /**
     * The first caller's Context is kept for the object's whole lifetime, and later calls ignore
     * their argument.
     */
    public static MyInterstitialAd getInstance(Context context) {
        if (instance == null) {
            instance = new MyInterstitialAd(context);
        }
        return instance;
    }

    private MyInterstitialAd(Context context) {
        all = new ArrayMap<>();
        pendingAds = new HashSet<>();
        mContext = context;
        // The Handler is tied to the looper of the thread that first calls getInstance, so the
        // delayed show runs there.
        handler = new Handler();
        getInterstitial(context, HISTORY_CUSTOM_RECORD);
        getInterstitial(context, WORKOUT_SUMMARY_VISIT);

    }

    public void showInterstitial(Activity activity, String name) {
        if (activity != null) {
            InterstitialAd interstitialAd = all.get(name);
            // A name with no loaded ad, whether it is still loading, failed, or was never
            // requested, is silently skipped.
            if (!LocalIAManager._isPremium() && interstitialAd != null) {
                handler.postDelayed(new InterstitialAdShow(interstitialAd, activity), 500);
            }
        }
    }



    @Override
    protected Context getContext() {
        return mContext;
    }

    @Override
    protected void onNetworkAvailable() {
        for (String s : pendingAds) {
            getInterstitial(mContext, s);
        }
    }

    private void getInterstitial(Context context, String name) {
        InterstitialAd interstitialAd = all.get(name);
        // Only requests a load when nothing is cached for the name; createInterstitial itself
        // loads without this check.
        if (interstitialAd == null && !LocalIAManager._isPremium()) {
            createInterstitial(context, name);
        }
    }

    public void createInterstitial(Context context, final String name) {
        final String adUnit = context.getString(getAdUnit(name));
        if (Utils.isNetworkAvailable(context)) {
            try {
                InterstitialAd.load(context, adUnit, AdsUtils.getAdRequestBuilder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // Removing the name after a failure lets a later getInterstitial call
                        // request it again.
                        all.remove(name);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        all.put(name, interstitialAd);
                    }
                });
            } catch (Exception ignored) {
            }
        } else {
            pendingAds.add(name);
            registerNetworkReceiver();
        }
    }

    private int getAdUnit(String interstitialAdName) {
        // Names match the two constants without regard to case; any other name is logged to
        // Crashlytics and gives -1.
        if (HISTORY_CUSTOM_RECORD.equalsIgnoreCase(interstitialAdName)) {
            return R.string.ad_view_history_list_interstitial_unit_id;
        } else if (WORKOUT_SUMMARY_VISIT.equalsIgnoreCase(interstitialAdName)) {
            return R.string.ad_view_workout_summary_interstitial_unit_id;
        }
        Crashlytics.log("Ad unit id not found: name = " + interstitialAdName);
        return -1;
    }

    /**
     * Holds the ad and the activity until the delayed run, then logs an impression after show() is
     * called.
     */
    private static class InterstitialAdShow implements Runnable {

        InterstitialAd interstitialAd;
        Activity activity;

        InterstitialAdShow(InterstitialAd interstitialAd, Activity activity) {
            this.interstitialAd = interstitialAd;
            this.activity = activity;
        }

        @Override
        public void run() {
            interstitialAd.show(activity);
            AppEventsLogger.getInstance(activity).logAdImpressionEvent();
        }
    }

}
