/*
 * Application entry point that initialises app-wide services once per process in onCreate, in a
 * fixed order. The local activity manager comes first because it supplies the user's analytics
 * identifier; then come purchases, the user model, crash reporting and finally attribution. A
 * static context is exposed for code that has no Context at hand. A replacement default exception
 * handler copies the user identifier to the clipboard on a crash, then hands the crash to the
 * handler that was the default before it.
 */
package com.nortedex.running.helpers;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.nortedex.running.managers.AttributionManager;
import com.nortedex.running.managers.LocalActivityManager;
import com.nortedex.usermanager.model.UserManagerUtils;
import com.nortedex.usermanager.model.usermanager.LocalF22User;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;

import io.fabric.sdk.android.Fabric;

public class RunningApplication extends Application {
    // region Fields
    private static Context appContext;
    /**
     * appContext is set at the start of onCreate and is null until then. This field holds the
     * default handler that was in place before this class replaced it.
     */
    private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;
    // endregion

    // region Lifecycle
    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so getContext already works for anything reached from
        // the initialisation below.
        appContext = getApplicationContext();

        super.onCreate();

        // Custom exception handler that copies the user identifier to the clipboard
        final MyUncaughtExceptionHandler myUncaughtExceptionHandler = new MyUncaughtExceptionHandler(this);

        // Must run before the identifier is read below, and before the crash handler can look it
        // up.
        LocalActivityManager.getInstance().init(this);

        // Get unique identifier for the user
        String userId = LocalActivityManager.getInstance().getUserUniqueAnalyticsIdentifier(this);
        Log.i("UserID",userId);

        // Initialize purchases with RevenueCat API
        Purchases.configure(new PurchasesConfiguration.Builder(this, "REVENUECAT_API_KEY_PLACEHOLDER").appUserID(userId).observerMode(true).build());
        Purchases.getSharedInstance().setFinishTransactions(false);

        LocalF22User.makeInstance(this, RunningUtils.getSharedPreferences());
        UserManagerUtils.setTypefaceMap(RunningUtils.getTypefaceMap());

        // Initialize Crashlytics
        final CrashlyticsCore crashlyticsCore = new CrashlyticsCore.Builder().disabled(false).build();
        final Crashlytics crashlytics = new Crashlytics.Builder().core(crashlyticsCore).build();

        final Fabric fabric = new Fabric.Builder(appContext)
                .kits(crashlytics)
                .debuggable(true)
                .build();
        Fabric.with(fabric);
        // Crash reports carry the same identifier as purchases and analytics.
        com.crashlytics.android.Crashlytics.setUserIdentifier(userId);

        // Initialize default exception handler
        mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default, saved just above after Fabric is set up, is the handler each crash
        // is passed on to.
        Thread.setDefaultUncaughtExceptionHandler(myUncaughtExceptionHandler);

        // Initialize attribution manager
        AttributionManager.makeInstance(this);
    }
    // endregion

    //region Get/Set


    public static Context getContext(){
        return appContext;
    }

    //endregion

    //region Exception handler

    /**
     * Exception handler that copies the user's analytics identifier to the clipboard
     * before passing the crash on to the default handler
     */
    private class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

        Context context;

        /**
         * Holds the application passed from onCreate, used for the identifier lookup.
         */
        MyUncaughtExceptionHandler(Context context) {
            this.context = context;
        }

        @Override
        public void uncaughtException(final Thread thread, final Throwable throwable) {
            // The clipboard work is wrapped so a failure here never stops the crash from reaching
            // the saved handler.
            try {
                String userId = LocalActivityManager.getInstance().getUserUniqueAnalyticsIdentifier(context);
                ClipboardManager clipboardManager = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("contact us identifier", userId);
                clipboardManager.setPrimaryClip(clipData);
            }catch (Exception ignored){}

            // Delegate to default exception handler
            mDefaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
        }
    }
    //endregion
}
