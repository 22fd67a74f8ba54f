package com.nortedex.running;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.managers.GPSManagerService;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: starts the app as Android does (launcher activity, looper, the device's part) and
 * prepares what a device would already hold (the history file, the "onboarding shown" flag).
 * Usage: AppLaunch.freshProcess(); [writeHistory(..); onboardingShown();] Activity a = AppLaunch.launch();
 */
public final class AppLaunch {

    /**
     * Singletons the app keeps in static fields; a new process starts without them. (LocalActivityManager
     * is not among them: the Application's onCreate, which ran before the test, has set it up anew.)
     */
    private static final String[] SINGLETON_CLASSES = {
            "com.nortedex.running.managers.DataManager",
            "com.nortedex.running.helpers.GPSManagerBindHelper",
            "com.nortedex.running.managers.SoundManager",
            "com.nortedex.running.managers.AppEventsLogger",
            "com.nortedex.running.managers.RunningAnalyticsManager",
            "com.nortedex.running.managers.UserActivityManager",
            "com.nortedex.running.managers.LocalRemoteComponentSelection",
            "com.nortedex.running.ads.MyInterstitialAd",
            "com.nortedex.configurationfetcher.ConfigurationFetcher",
            "com.nortedex.analyticsmanager.RateUsAnalyticsManager",
            "com.nortedex.sharedutils.version.VersionTracking",
            "com.nortedex.rateusmanager.RateUsManager",
            "com.nortedex.inappslib.IAManager",
            "com.nortedex.premiumpopup.popup.PremiumPopupLogic",
    };

    private AppLaunch() {
    }

    /** Forgets what an earlier test left in static fields, as a new app process would. */
    public static void freshProcess() {
        for (String name : SINGLETON_CLASSES) {
            try {
                Class<?> c = Class.forName(name);
                for (Field f : c.getDeclaredFields()) {
                    int m = f.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && f.getType().isAssignableFrom(c)) {
                        f.setAccessible(true);
                        f.set(null, null);
                    }
                }
            } catch (ReflectiveOperationException e) {
                // a class that isn't there holds nothing to forget
            }
        }
        setStatic("com.nortedex.running.managers.ManagerInitializer", "isInitialized", false);
        // The profile is made by the Application, which ran before this: an earlier test's profile
        // would keep that test's files and preferences, so it is made again for this app.
        setStatic("com.nortedex.usermanager.model.usermanager.LocalF22User", "instance", null);
        LocalF22User.makeInstance(app(), RunningUtils.getSharedPreferences());
    }

    private static void setStatic(String className, String field, Object value) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Writes the saved-runs file (a JSON array of runs) as the app keeps it. */
    public static void writeHistory(String jsonArray) {
        writeFile("history.json", jsonArray);
    }

    /** The saved-runs file as the app left it. */
    public static String readHistory() {
        try {
            return new String(Files.readAllBytes(new File(app().getFilesDir(), "history.json").toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static void writeFile(String name, String content) {
        try (FileOutputStream out = new FileOutputStream(new File(app().getFilesDir(), name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The flag onboarding leaves once it has been shown, so launch goes to the tabs. */
    public static void onboardingShown() {
        app().getSharedPreferences("fitness22.running.shared_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("com.nortedex.running.PREFS_KEY_ON_BOARDING_WAS_SHOWN", true).commit();
    }

    /**
     * Launches the launcher activity the manifest names, lets the app initialise, ends the intro clip through the VideoView's
     * completion listener and returns the activity the splash hands over to, created and resumed.
     */
    public static Activity launch() {
        provideGpsService();
        Intent main = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity splash = Robolectric.buildActivity(activityClass(main), main).setup().get();
        VideoView video = splash.findViewById(R.id.splash_video_view);
        MediaPlayer.OnCompletionListener clipEnd = shadowOf(video).getOnCompletionListener();
        if (clipEnd == null) {
            throw new AssertionError("the splash clip has no completion listener");
        }
        clipEnd.onCompletion(null);
        Intent next = null;
        long until = System.currentTimeMillis() + 20000;
        while (next == null && System.currentTimeMillis() < until) {
            // the app's own waits (e.g. the configuration timeout) run on the looper's clock
            advance(500);
            next = shadowOf(splash).getNextStartedActivity();
        }
        if (next == null) {
            throw new AssertionError("the launch stayed on the splash");
        }
        return start(next);
    }

    /** Creates and resumes the activity an intent names, as Android would after startActivity. */
    public static Activity start(Intent intent) {
        Activity a = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        idle();
        return a;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper, waiting briefly for background work to post back. */
    public static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper's clock forward, e.g. past the app's own timeouts. */
    public static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        idle();
    }

    /**
     * The system's part in binding GPSManagerService: the service is created and started, and a
     * bind to it hands the caller the service's own binder.
     */
    private static void provideGpsService() {
        Application app = app();
        Intent intent = new Intent(app, GPSManagerService.class);
        ServiceController<GPSManagerService> service = Robolectric.buildService(GPSManagerService.class, intent).create().startCommand(0, 1);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, GPSManagerService.class), service.get().onBind(intent));
    }
}
