/*
 * Runs the launch screen: it plays a bundled intro clip and waits until both the clip has finished
 * and the managers started by ManagerInitializer report ready. onCompletion and
 * onManagersInitialized each call finishSplashIfDone, so whichever event comes last opens the next
 * screen. The splashIsOut flag makes that hand-off happen once. Launch analytics are sent right
 * after the hand-off, and a preference flag separates the first-ever launch (install) from later
 * ones. If a workout service is already running, the saved workout task stack is restored instead
 * and none of this runs.
 */
package com.nortedex.running.activitiesandfragments;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.nortedex.running.R;
import com.nortedex.running.helpers.Config;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.LocalActivityManager;
import com.nortedex.running.managers.ManagerInitializer;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.WorkoutManagerService;
import com.nortedex.running.managers.reminders.Reminders;
import com.nortedex.running.model.AppSettings;
import com.nortedex.usermanager.model.Views.MutedVideoView;

public class SplashActivity extends BaseActivity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, ManagerInitializer.OnAllManagersInitialized {
    private MutedVideoView videoView;
    /**
     * splashIsOut guards against a second hand-off, videoFinished records that the clip ended, and
     * analyticsEventsTracked keeps analytics to one send per activity instance.
     */
    private boolean splashIsOut, videoFinished, analyticsEventsTracked;

    //region Lifecycle methods
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Returns before setContentView, so videoView stays null on this path; Android skips
        // onResume after finish() is called in onCreate, so onResume never reaches the null view.
        if (RunningUtils.isWorkoutServiceRunning()) {
            WorkoutManagerService.getTaskStackBuilder().startActivities();
            this.finish();
            return;
        }

        // Initialization runs in the background and reports back through onManagersInitialized,
        // which is one of the two conditions for leaving the splash.
        ManagerInitializer.initializedInBackground(this, this);

        LocalActivityManager.getInstance().onApplicationLaunch(this);

        Reminders.onAppLaunch();

        splashIsOut = false;
        videoFinished = false;
        setContentView(R.layout.activity_splash);

        videoView = (MutedVideoView) findViewById(R.id.splash_video_view);

        startIntroVideo();
    }

    private void startIntroVideo() {
        videoView.setVideoURI(ResourceToUri(this, R.raw.splash_video));
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);

        //Mute the audio if user disabled the sounds feature
        if (!AppSettings.isSoundsOn()) {
            videoView.setVolume(0.0f);
        }
        fitVideoToScreenWidth();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Puts the video surface above the window when the view is not activated; start() runs on
        // every resume, so the clip restarts or continues after the activity returns to the
        // foreground.
        if (!videoView.isActivated()) {
            videoView.setZOrderOnTop(true);
        }
        videoView.start();
    }


    //endregion

    //region Private methods
    private void startMainActivity() {

        Intent i;
        // First launches that still need onboarding go to OnBoardingWelcome, all others to
        // MainActivity.
        if (OnBoardingWelcome.shouldShowOnAppLaunch()) {
            i = new Intent(this, OnBoardingWelcome.class);
        } else {
            i = new Intent(this, MainActivity.class);
        }

        startActivity(i);
        finish(false);
    }

    public static Uri ResourceToUri(Context context, int resID) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                context.getResources().getResourcePackageName(resID) + '/' +
                context.getResources().getResourceTypeName(resID) + '/' +
                context.getResources().getResourceEntryName(resID));
    }

    /**
     * Set the VideoView to match the width of the screen and adjust the height with the same ratio.
     */
    private void fitVideoToScreenWidth() {

        // Element 0 of getRealScreenSize() is treated as the screen width, and both sides are
        // scaled by width/1242 to keep the 1242:280 ratio; for example 1080 gives rate ≈ 0.8696,
        // width ≈ 1080 and height (int)243.48 = 243.
        final double rate = (double) RunningUtils.getRealScreenSize()[0] / 1242d;

        videoView.getLayoutParams().width = (int) (1242 * rate);
        videoView.getLayoutParams().height = (int) (280 * rate);
    }
    //endregion

    @Override
    public void onCompletion(MediaPlayer mp) {
        videoFinished = true;
        finishSplashIfDone();
    }

    private void finishSplashIfDone() {
        // Both conditions must hold, and each of the two callbacks re-checks them, so the order in
        // which they arrive does not matter.
        if (videoFinished && ManagerInitializer.isInitialized()) {
            finishSplash();
        }
    }

    private void finishSplash() {
        if (splashIsOut) {
            return;
        }
        splashIsOut = true;
        startMainActivity();

        sendAnalytics();

    }

    //This is needed to check if the app install event happend or not

    private void sendAnalytics() {

        // The first launch, or any launch after app data is cleared, is logged as an install and
        // sets the preference; every other launch is logged as a plain launch.
        if (analyticsEventsTracked == false) {
            analyticsEventsTracked = true;
            if (shouldTrackAppInstall()) {
                Config.POST_INSTALATION = true;
                AppEventsLogger.getInstance(this).logAppInstall();
                RunningAnalyticsManager.getInstance(this).trackAppInstall();
                // In order to mark that the event has happend write it to is preferences
                RunningUtils.writeToPreference("app_install_event_tracked", true);
            } else {
                AppEventsLogger.getInstance(this).logAppLaunch();
                RunningAnalyticsManager.getInstance(this).trackAppLaunch();
            }
        }
    }

    private boolean shouldTrackAppInstall() {
        SharedPreferences prefs = RunningUtils.getSharedPreferences();
        // A missing key defaults to false, which is why a fresh install reports that the install
        // event should be tracked.
        final boolean appInstallEventTracked = prefs.getBoolean("app_install_event_tracked", false);
        return !appInstallEventTracked;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The cover view stays visible until the first video frame is actually rendered; the
        // listener then removes itself and returns true to mark the event as handled.
        mp.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                    findViewById(R.id.splash_activity_video_coverView).setVisibility(View.INVISIBLE);
                    mp.setOnInfoListener(null);
                    return true;
                }
                return false;
            }

        });
    }

    @Override
    public void onManagersInitialized() {
        // The initializer's callback may arrive off the main thread, so it is posted to the UI
        // thread; finishSplashIfDone and finishSplash then only ever run there, next to
        // onCompletion.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishSplashIfDone();
            }
        });
    }
}
