/*
 * Sends app analytics events to Firebase Analytics, and some of them also to the Facebook
 * app-events logger, and forwards several of them to AttributionManager. Each public log method
 * builds a Bundle with its own values, then calls addCommonParams. That method asks
 * ParametersCoordinator to fill a JSONObject with shared values and, in its completion Runnable,
 * copies them into the Bundle before running the method's own callback, which sends the event. So
 * an event goes out only when ParametersCoordinator runs that callback, not when the log method
 * returns. One shared instance holds both loggers and the latest Context.
 */
package com.nortedex.running.managers;

import android.content.Context;
import android.os.Bundle;

import com.nortedex.rateusmanager.RateUsManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class AppEventsLogger {
    private static final String PROPERTY_NUMBER_OF_LAUNCHES = "number_of_launches";
    private static final String PROPERTY_DAYS_SINCE_INSTALL = "days_since_install";
    private static final String PROPERTY_DAYS_SINCE_INSTALL_CURRENT_VERSION = "days_since_install_current_version";
    private static final String PROPERTY_USER_SUPPORT_ID = "user_support_id";
    private static final String PROPERTY_IS_PREMIUM = "is_premium";
    private static final String PROPERTY_PREMIUM_PRODUCT_ID = "premium_last_product_ID";
    private static final String PROPERTY_PREMIUM_PAGE_ID = "page_id";
    private static final String PROPERTY_PREMIUM_PACKAGE_ID = "premium_package_ID";
    private static final String PROPERTY_PREMIUM_PACKAGE_USD_PRICE = "package_usd_price";
    private static final String PROPERTY_PACKAGE_TYPE = "package_type";
    private static final String PROPERTY_IAP_TRIAL_DURATION = "IAP_trial_duration";
    private static final String PROPERTY_IS_TRIAL = "is_trial";
    private static final String PROPERTY_ERROR = "error";
    private static final String PROPERTY_FORCED = "forced";
    private static final String PROPERTY_ACTION = "action";
    private static final String PROPERTY_POSITION = "position";

    private static final String EVENT_RATE_POPUP_SHOW = "rate_popup_show";
    private static final String EVENT_PREMIUM_ERROR = "premium_error";
    private static final String EVENT_PREMIUM_TAPPED = "premium_tapped";

    private static final String FIREBASE_EVENT_APP_LAUNCH = "app_launch";
    private static final String FIREBASE_EVENT_APP_INSTALL = "appinstall";
    private static final String FIREBASE_EVENT_AD_CLICK = "Ad_Click";
    private static final String FIREBASE_EVENT_AD_IMPRESSION = "Ad_Impression";
    private static final String FIREBASE_EVENT_PREMIUM_SHOW = "premium_show";
    private static final String FIREBASE_EVENT_PREMIUM_PURCHASED = "premium_purchased";
    private static final String FIREBASE_EVENT_RATE_POPUP_USER_ACTION = "rate_popup_user_action";

    /**
     * Created lazily by getInstance and kept afterwards; the loggers inside it come from the first
     * Context ever passed.
     */
    private static AppEventsLogger instance;

    private FirebaseAnalytics mFirebaseAnalytics;
    private com.facebook.appevents.AppEventsLogger mFacebookAppEventsLogger;
    /**
     * Held weakly so the logger does not keep a Context alive; get() returns null once it is
     * collected, and that null is what attribution and ParametersCoordinator then receive.
     */
    private WeakReference<Context> m_Context;

    /**
     * Every call swaps in the new Context, so later events use the most recent caller's Context,
     * while the Firebase and Facebook loggers built in the constructor are never rebuilt.
     */
    public static AppEventsLogger getInstance(Context context) {
        if (instance == null){
            instance = new AppEventsLogger(context);
        }
        instance.m_Context = new WeakReference<>(context);
        return instance;
    }

    private AppEventsLogger(Context context){
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        // Ties all Firebase events from this instance to the identifier LocalActivityManager
        // reports, set once at creation.
        mFirebaseAnalytics.setUserId(LocalActivityManager.getInstance().getUserUniqueAnalyticsIdentifier(context));
        mFacebookAppEventsLogger = com.facebook.appevents.AppEventsLogger.newLogger(context);
    }

    private void logToFirebase(String event, Bundle params){
        // Null-valued entries are dropped before sending, for example a user support ID left null
        // when its JSON lookup failed.
        normalizeBundle(params);
        mFirebaseAnalytics.logEvent(event, params);
    }

    private void logToFacebook(String event, Bundle params){
        // Runs a second time when an event goes to both services; by then there is nothing left to
        // remove.
        normalizeBundle(params);
        mFacebookAppEventsLogger.logEvent(event, params);
    }

    /**
     * Removes every key whose value is null and does nothing for a null Bundle.
     */
    private void normalizeBundle(Bundle bundle){
        if (bundle != null){
            // Keys are copied into an array first so that removing entries from the Bundle does
            // not change the collection the loop walks over.
            int keySetCount = bundle.keySet().size();
            String[] allArrayKeySet = new String[keySetCount];
            bundle.keySet().toArray(allArrayKeySet);

            for (int i = 0; i < keySetCount; i++){
                String key = allArrayKeySet[i];
                Object object = bundle.get(key);
                if (object == null){
                    bundle.remove(key);
                }
            }
        }
    }

    /**
     * Shortcut for events that need only the six common values; the JSONObject it creates is never
     * seen by the caller.
     */
    private void addCommonParams(final Bundle bundle, final Runnable  runnable){
        final JSONObject jsonObject = new JSONObject();
        addCommonParams(bundle, null, jsonObject, runnable);
    }

    /**
     * Puts the six common values into bundle, also has any additionalParams fetched into
     * jsonObject, then runs runnable; callers read their extra values from that same jsonObject,
     * so they may read them only inside runnable.
     */
    private void addCommonParams(final Bundle bundle, final String[] additionalParams, final JSONObject jsonObject, final Runnable runnable){

        // The callback below reads these by index 0 to 5, so this order must be kept and new names
        // appended after them.
        final String COMMONS_PARAM[] = new String[] {
                "#Launches",
                "Days Since Install",
                "Days Since Install_CurentVersion",
                "User Support ID",
                "isPremium",
                "Current Premium Id"
        };

        final String params[];

        // Extras go after the common names; for logPremiumShow with one extra, params has 7
        // entries and PR_pageId sits at index 6.
        if (additionalParams != null){
            params = new String[COMMONS_PARAM.length + additionalParams.length];

            for (int i = 0; i < COMMONS_PARAM.length; i++) {
                params[i] = COMMONS_PARAM[i];
            }

            for (int j = 0; j < additionalParams.length; j++){
                params[COMMONS_PARAM.length + j] = additionalParams[j];
            }
        } else {
            params = COMMONS_PARAM;
        }

        // The bundle is filled and runnable called only inside this completion, so sending any
        // event waits on ParametersCoordinator.
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(m_Context.get(), params, jsonObject, new Runnable() {
            @Override
            public void run() {
                int numOfLaunches = 0;
                int daysSinceInstall = 0;
                int daysSinceIsntallOnthisVersion = 0;
                String userSuportId = null;
                boolean currentlyPremium = false;
                String currentPremiumProductID = null;

                // Reading stops at the first missing or mistyped key, leaving it and all later
                // values at the defaults above; if the launch count is missing, all six keep 0,
                // false or null.
                try {
                    numOfLaunches = jsonObject.getInt(params[0]);
                    daysSinceInstall = jsonObject.getInt(params[1]);
                    daysSinceIsntallOnthisVersion = jsonObject.getInt(params[2]);
                    userSuportId = jsonObject.getString(params[3]);
                    currentlyPremium = jsonObject.getBoolean(params[4]);
                    currentPremiumProductID = jsonObject.getString(params[5]);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Null strings put here are later removed by normalizeBundle, so those keys are
                // absent from the sent event rather than empty.
                bundle.putInt(PROPERTY_NUMBER_OF_LAUNCHES, numOfLaunches);
                bundle.putInt(PROPERTY_DAYS_SINCE_INSTALL, daysSinceInstall);
                bundle.putInt(PROPERTY_DAYS_SINCE_INSTALL_CURRENT_VERSION, daysSinceIsntallOnthisVersion);
                bundle.putString(PROPERTY_USER_SUPPORT_ID, userSuportId);
                // Sent as the text Yes or No rather than a boolean, like the other flag properties
                // in this class.
                bundle.putString(PROPERTY_IS_PREMIUM, currentlyPremium ? "Yes" : "No");
                bundle.putString(PROPERTY_PREMIUM_PRODUCT_ID, currentPremiumProductID);

                // Runs only after the common values are in place, so the event callback sends
                // them.
                runnable.run();
            }
        });
    }

    public void logAdClickEvent() {
        // Attribution is reported right away, before the analytics event, which waits for the
        // common parameters.
        AttributionManager.getInstance().trackAfAdClickEvent(m_Context.get());
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(FIREBASE_EVENT_AD_CLICK, bundle);
            }
        });
    }

    public void logAdImpressionEvent() {
        AttributionManager.getInstance().trackAfAdViewEvent(m_Context.get());
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(FIREBASE_EVENT_AD_IMPRESSION, bundle);
            }
        });
    }

    public void logAppInstall() {
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(FIREBASE_EVENT_APP_INSTALL, bundle);
            }
        });
    }

    public void logAppLaunch() {
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(FIREBASE_EVENT_APP_LAUNCH, bundle);
            }
        });
    }

    public void logPremiumTapped(String position) {
        final Bundle bundle = new Bundle();
        bundle.putString(PROPERTY_POSITION, position);

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                // Sent to both Firebase and Facebook under the same name, as are premium errors
                // and the rate popup show event; the other events go to Firebase only.
                logToFirebase(EVENT_PREMIUM_TAPPED, bundle);
                logToFacebook(EVENT_PREMIUM_TAPPED, bundle);
            }
        });
    }

    public void logPremiumShow(String position, boolean isForced) {
        // Checkout attribution fires on every show, forced or not.
        AttributionManager.getInstance().trackPremiumPopupShow_initiatedCheckout(m_Context.get());

        final JSONObject jsonObject = new JSONObject();
        final String[] extraParams = {"PR_pageId"};
        final Bundle bundle = new Bundle();
        bundle.putString(PROPERTY_POSITION, position);
        bundle.putString(PROPERTY_FORCED, isForced ? "Yes" : "No");

        addCommonParams(bundle, extraParams, jsonObject, new Runnable() {
            @Override
            public void run() {
                // Stays null if the page id is missing, and normalizeBundle then drops the page
                // property.
                String pageID = null;

                try {
                    pageID = jsonObject.getString(extraParams[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                bundle.putString(PROPERTY_PREMIUM_PAGE_ID, pageID);
                logToFirebase(FIREBASE_EVENT_PREMIUM_SHOW, bundle);
            }
        });
    }

    public void logPremiumPurchase(boolean isAdjustEvent){

        // Only the purchase attribution depends on isAdjustEvent; the Firebase event is logged
        // either way.
        if (isAdjustEvent) {
            AttributionManager.getInstance().trackAfPurchase(m_Context.get());
        }

        final JSONObject jsonObject = new JSONObject();
        final String[] extraParams = {
                "PR_purchasedProductId",
                "PR_purchasedProductType",
                "PR_purchased_IAP_Trial_Duration",
                "PR_purchasedProductUSDPrice",
                "PR_CurrencyCode"
        };
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, extraParams, jsonObject, new Runnable() {
            @Override
            public void run() {
                String premiumPackageID = null;
                String premiumPackageType = null;
                int iapTrialDuration = -1;
                String packagePriceUSD = null;

                // getString throws on a missing key and skips the reads after it, while optInt
                // never throws and gives -1 when the trial duration is absent or not a number.
                try {
                    premiumPackageID = jsonObject.getString(extraParams[0]);
                    premiumPackageType = jsonObject.getString(extraParams[1]);
                    iapTrialDuration = jsonObject.optInt(extraParams[2], -1);
                    packagePriceUSD = jsonObject.getString(extraParams[3]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A purchase counts as a trial only when the type equals subs ignoring case and
                // the product id contains lowercase trial; type SUBS with an id containing trial
                // gives Yes, any other type gives No.
                String isTrial = "No";
                if (premiumPackageID != null) {
                    if ("subs".equalsIgnoreCase(premiumPackageType) && premiumPackageID.contains("trial")) {
                        isTrial = "Yes";
                    }
                }

                bundle.putString(PROPERTY_PACKAGE_TYPE, premiumPackageType);
                bundle.putString(PROPERTY_PREMIUM_PACKAGE_ID, premiumPackageID);
                bundle.putString(PROPERTY_PREMIUM_PACKAGE_USD_PRICE, packagePriceUSD);
                bundle.putString(PROPERTY_IS_TRIAL, isTrial);
                // -1 marks an unknown duration, so the property is left out instead of sent as -1,
                // while a duration of 0 is still sent.
                if (iapTrialDuration > -1) {
                    bundle.putInt(PROPERTY_IAP_TRIAL_DURATION, iapTrialDuration);
                }

                logToFirebase(FIREBASE_EVENT_PREMIUM_PURCHASED, bundle);
            }
        });
    }

    /**
     * Always reported as a forced error with the fixed description no internet.
     */
    public void logPremiumNoInternetError(String position) {
        logPremiumError(position, "no internet", true);
    }

    public void logPremiumError(String position, String errorDescription, boolean isForced) {
        final Bundle bundle = new Bundle();
        bundle.putString(PROPERTY_ERROR, errorDescription);
        bundle.putString(PROPERTY_FORCED, isForced ? "Yes" : "No");
        bundle.putString(PROPERTY_POSITION, position);

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(EVENT_PREMIUM_ERROR, bundle);
                logToFacebook(EVENT_PREMIUM_ERROR, bundle);
            }
        });
    }

    public void logRatePopupShow() {
        final Bundle bundle = new Bundle();

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(EVENT_RATE_POPUP_SHOW, bundle);
                logToFacebook(EVENT_RATE_POPUP_SHOW, bundle);
            }
        });
    }

    public void logRateUsAction() {
        final Bundle bundle = new Bundle();
        // The last pressed button is read now, at call time, not when the common parameters
        // arrive.
        bundle.putString(PROPERTY_ACTION, RateUsManager.sharedInstance().getLastBtnUserPressed());

        addCommonParams(bundle, new Runnable() {
            @Override
            public void run() {
                logToFirebase(FIREBASE_EVENT_RATE_POPUP_USER_ACTION, bundle);
            }
        });

        // Called once the analytics event has only been requested, so this attribution may run
        // before the rate event is sent.
        AttributionManager.getInstance().trackAfRate(m_Context.get());
    }

    /**
     * Reports to attribution only; no Firebase or Facebook event is logged for sharing.
     */
    public void logAppsFlyerShareEvent() {
        AttributionManager.getInstance().trackAfShareEvent(m_Context.get());
    }
}
