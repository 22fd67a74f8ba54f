/*
 * Builds and sends the running app's analytics events and user properties on top of
 * AnalyticsManager, through one shared instance that holds the latest Context only weakly. Most
 * track methods pass a caller-built or empty JSONObject straight to trackAmplitudeEvent under a
 * fixed event name. The premium, revenue and user-property paths instead ask ParametersCoordinator
 * to fill a list of keys into a fresh JSONObject, and they send only from the completion Runnable.
 * The overridden hooks give the base class per-event parameters, IDs and deep-analytics settings.
 * Two helpers turn AppSettings choices into JSON arrays of labels that callers can attach to
 * events.
 */
package com.nortedex.running.managers;

import android.content.Context;

import com.amplitude.api.Revenue;
import com.nortedex.analyticsmanager.AnalyticsManager;
import com.nortedex.configurationfetcher.ConfigurationFetcher;
import com.nortedex.running.model.AppSettings;
import com.nortedex.sharedpopups.DeviceID;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks analytics events and user properties
 */
public class RunningAnalyticsManager extends AnalyticsManager {
    public static final String PREF_KEY_APP_INSTALL = "app_install_event_tracked";

    // Properties
    public static final String PROPERTY_NUM_OF_MANUAL_PAUSES = "Number of Manual Pauses";
    /**
     * Public property keys for callers building event JSON. PROPERTY_DISTANCE, PROPERTY_DURATION,
     * PROPERTY_CALORIES, PROPERTY_AVERAGE_PACE and PROPERTY_AVERAGE_SPEED also serve as option
     * labels in getAnalyticsAudioFeedbackOptions. Their values equal the literals returned by
     * getDisplayDataStringForValue, so changing one changes the labels reported for audio feedback
     * but not for the display options.
     */
    public static final String PROPERTY_HR_MONITORED = "HR Monitored";
    public static final String PROPERTY_DURATION = "Duration";
    public static final String PROPERTY_CALORIES = "Calories";
    public static final String PROPERTY_DISTANCE = "Distance";
    public static final String PROPERTY_AVERAGE_PACE = "Avg Pace";
    public static final String PROPERTY_AVERAGE_SPEED = "Avg Speed";
    public static final String PROPERTY_IS_COACH_ON = "Coach On";
    public static final String PROPERTY_SELECTED_MAP_TYPE = "Selected Map Type";
    public static final String PROPERTY_NUM_OF_PLAN_RECORDS = "Number of plans records";
    public static final String PROPERTY_NUM_OF_USER_RECORDS = "Number of user records";
    public static final String PROPERTY_COMPLETED_PLAN_NAME = "Completed Plan Name";
    public static final String PROPERTY_ONBOARDING_STEP_NAME = "OB_Step Name";
    public static final String PROPERTY_ONBOARDING_GENERATED_PLAN = "OB_generated_plan";
    public static final String PROPERTY_SELECTED_WORKOUT_TAB = "Selected Workout Tab";
    public static final String PROPERTY_SELECTED_AUDIO_FEEDBACK = "Selected Audio Feedback";
    public static final String PROPERTY_REMINDERS_COUNT = "Reminders Count";
    public static final String PROPERTY_REMINDERS_DAYS = "Reminders Days";
    public static final String PROPERTY_REMINDERS_TIME = "Reminders Time";
    public static final String PROPERTY_REMINDERS_SET_ORIGIN = "Reminders set origin";
    public static final String PROPERTY_REMINDERS_DAYS_AND_TIME = "Reminders Days_Time";
    public static final String PROPERTY_SCREEN_ORIGIN = "Screen Origin";
    public static final String PROPERTY_SELECTED_DISPLAY_DATA = "Selected Display Data";
    /*
     * Click event names
     */
    private final static String EVENT_ONBOARDING_STEP_INTO = "OnBoarding Step Into";
    /**
     * Private event names, each sent by exactly one track method below, so changing a value
     * renames that event in every report from then on.
     */
    private final static String EVENT_ONBOARDING_STARTED = "OnBoarding Started";
    private final static String EVENT_ONBOARDING_CANCELED = "OnBoarding Canceled";
    private final static String EVENT_ONBOARDING_COMPLETED = "OnBoarding Completed";
    private final static String EVENT_ENTER_HOME_SCREEN = "Enter Home Screen";
    private final static String EVENT_HOME_MUSIC_TAPPED = "Home Screen Music Tapped";
    private final static String EVENT_ENTER_HISTORY_SCREEN = "Enter History Screen";
    private final static String EVENT_ADD_NEW_HISTORY = "Add New History";
    private final static String EVENT_ENTER_COACH_SCREEN = "Enter Coach Screen";
    private final static String EVENT_ENTER_WORKOUT_SCREEN = "Enter Workout Screen";
    private final static String EVENT_ENTER_SETTINGS_SCREEN = "Enter Settings Screen";
    private final static String EVENT_ENTER_BASIC_REMINDER_SCREEN = "Enter Basic Reminder Screen";
    private final static String EVENT_ENTER_ADVANCED_REMINDER_SCREEN = "Enter Advanced Reminder Screen";
    private final static String EVENT_REMINDER_CHANGE = "Reminder Change";
    private final static String EVENT_AUDIO_FEEDBACK_CHANGE = "Audio Feedback Change";
    private final static String EVENT_ENTER_AUDIO_FEEDBACK_SCREEN = "Enter Audio Feedback Screen";
    private static final String EVENT_WORKOUT_SCREEN_SELECT_TAB = "Workout Select Tab";
    private static final String EVENT_WORKOUT_SCREEN_COUNTDOWN_EXTENDED = "Countdown Extended";
    private static final String EVENT_ENTER_MORE_SCREEN = "Enter More Screen";
    private final static String EVENT_ENTER_CUSTOMIZE_DISPLAY_SCREEN = "Enter Customize display Screen";
    private final static String EVENT_CUSTOMIZE_DISPLAY_SCREEN_CHANGE = "Customize display Change";
    private final static String EVENT_ENTER_WORKOUT_DETAILS_SCREEN = "Enter Workout Details Screen";
    private final static String EVENT_SHARE_TAPPED = "Share Tapped";
    private final static String EVENT_ENTER_PROFILE_SCREEN = "Enter Profile Screen";

    /**
     * Premium event names, each sent only after ParametersCoordinator has filled the shared
     * premium key list.
     */
    private final static String EVENT_PREMIUM_PURCHASED = "Premium Purchased";
    private final static String EVENT_PREMIUM_POPUP = "Premium Pop Up";
    private final static String EVENT_PREMIUM_ERROR = "Premium Error";

    private final static String EVENT_ACQUIRED_AF_INSTALL = "Acquired AppsFlyer Install";
    /**
     * The user properties keys for the analytics
     */
    private final static String[] USER_PROPERTIES_KEYS = new String[]{"#A Workouts Completed", "HistoryRecordsCount", "Avg Run Distance",
            "Avg Run Distance Floored", "Latest Run Distance Group", "Avg Run Pace", "Avg Run Pace Floored", "Avg Calories Burned", "Avg Calories Burned 50", "Language_TTS", "Language_UI",
            "Current Plan ID", "Current Plan Name", "Reminder Status", "Session From Reminder", "OB_latest_origin", "OB_how_much_can_you_run_today", "OB_what_is_the_reason", "OB_which_would_you_like_to_achieve",
            "OB_which_workout_you_prefer", "OB_how_long_you_want_to_run",
            "OS", "deviceType", "deviceid", "ScreenWidth", "ScreenHeight", "BuildNumber", "appVersion", "OSVersion", "App_ID", "#Launches", "Days Since Install", "Days Since Install_CurentVersion", "#Launches_CurentVersion", "Is Rooted",
            "densityBucket", "User Support ID", "packageName", "Deep Analytics ON", "installedVersions", "Age", "Gender", "Weight",
            //Rate
            "rate_callPositionID", "rate_lastVersionUserGaveRateOrFeedback", "rate_totalInvokeCounter", "rate_totalTimesShown", "rate_lastShowDate", "rate_pressedCloseCount", "rate_pressedCloseCount_CurentVersion", "rate_pressedFeedbackCount",
            "rate_pressedRateCount", "rate_didFinishFirstCycle", "rate_userBtnPressed",
            //Premium
            "isPremium", "Current Premium Id", "Current Premium Ids", "Current Premium Products Ids", "Current Premium IAP Type", "Current Premium IAP Trial Duration", "OnTrialInCurrentPremium", "premium_totalTimesShown", "premium_lastShowDate", "premium_lastUserAction", "PR_pageId",
            "PR_pricingID", "PR_logicID", "PR_VisualID", "PR_InAppIds",
            // Referrer
            "referrer", "UTM Source", "UTM Medium", "UTM Term", "UTM Content", "UTM Campaign",
            // Appsflyer
            "af_status", "af_message", "af_media_source", "af_campaign", "af_clickid", "af_siteid", "af_sub1", "af_sub2", "af_sub3", "af_sub4", "af_sub5", "af_keywords", "af_click_time", "af_install_time", "af_agency",
            "af_is_fb", "af_ad_id", "af_campaign_id", "af_adset", "af_adset_id", "af_orig_cost", "af_cost_cents_USD"};

    //------------------------------------------
    // Attributes
    //------------------------------------------

    private static RunningAnalyticsManager instance;

    //------------------------------------------
    // Constructor
    //------------------------------------------

    private RunningAnalyticsManager(Context context) {
        // Private, so the only way to get an instance is getInstance; the context goes to the base
        // constructor, and getInstance later replaces the reference with the latest one.
        super(context);
    }


    /**
     * Lazily creates the single instance on the first call and returns the same object afterwards.
     * There is no locking, so the check and the creation are not atomic across threads. Callers
     * should pass an application Context, which is the parameter's stated intent.
     */
    public static RunningAnalyticsManager getInstance(Context appContext) {
        if (instance == null) {
            instance = new RunningAnalyticsManager(appContext);
        } else {
            // Replaced on every later call, so this.context.get() reflects the most recent
            // caller's Context. Because it is a WeakReference, it does not keep that Context
            // alive, and get() can return null once the Context has been collected.
            instance.context = new WeakReference<>(appContext);
        }

        return instance;
    }

    /**
     * Adds only "Minutes Since Launch" to the launch event's JSON; the filling and the
     * onJsonCompleted callback are handed to ParametersCoordinator with the weakly held Context.
     */
    @Override
    protected void getAppLaunchParams(final JSONObject jsonObject, Runnable onJsonCompleted) {
        final Context context = this.context.get();
        String[] keys = {"Minutes Since Launch"};
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, onJsonCompleted);
    }

    /**
     * The install event gets no extra parameters; the callback runs at once on the calling thread,
     * so the base class continues without waiting.
     */
    @Override
    protected void getAppInstallParams(final JSONObject jsonObject, Runnable onJsonCompleted) {
        onJsonCompleted.run();
    }

    /**
     * Same single key as the launch event, "Minutes Since Launch", filled by ParametersCoordinator
     * before onJsonCompleted is handed on.
     */
    @Override
    protected void getRateUsParams(final JSONObject jsonObject, Runnable onJsonCompleted) {
        final Context context = this.context.get();
        String[] keys = {"Minutes Since Launch"};
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, onJsonCompleted);
    }

    /**
     * Adds no A/B testing parameters.
     */
    @Override
    protected void getABTestingParams(final JSONObject jsonObject, Runnable onJsonCompleted) {

    }

    /*
     * Premium EVENTS
     */
    public void trackPremiumPopup() {
        // Starts with an empty JSONObject and sends the popup event only from the completion
        // Runnable. The event therefore goes out after ParametersCoordinator invokes it, and it
        // carries whatever of the listed keys were filled by then.
        final JSONObject jsonObject = new JSONObject();
        Context context = this.context.get();

        // Same 22 keys as trackPremiumError and trackInAppPurchase; editing one list without the
        // others makes the three premium events carry different properties.
        String[] keys = {
                "PR_popOrigin",
                "PR_popOriginPlanName",
                "PR_popOriginPlanID",
                "Premium_WorkoutDuration",
                "Premium_WorkoutCals",
                "Premium_WorkoutDistance",
                "Premium_lastTimeUntilShown",
                "Premium_lastErrorOrigin",
                "Premium_lastClientError",
                "Minutes Since Launch",
                "PR_CurrencySymbol",
                "PR_CurrencyCode",
                "premium_callPositionID",
                "premium_totalInvokeCounter",
                "PR_newPurchase",
                "PR_purchasedProductId",
                "PR_purchasedProductPrice",
                "PR_purchasedProductType",
                "PR_purchasedProductUSDPrice",
                "PR_purchasedProductUSDRecurringPrice",
                "premium_LastServerErrors",
                "PR_purchased_IAP_Trial_Duration"};

        // The anonymous Runnable captures the final jsonObject, which is why it is declared final.
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_PREMIUM_POPUP, jsonObject, false);
            }
        });
    }

    /**
     * Same flow and keys as trackPremiumPopup. It differs only in the event name and in passing
     * true as the third trackAmplitudeEvent argument, where the popup and purchase events pass
     * false.
     */
    public void trackPremiumError() {
        final JSONObject jsonObject = new JSONObject();
        Context context = this.context.get();

        String[] keys = {
                "PR_popOrigin",
                "PR_popOriginPlanName",
                "PR_popOriginPlanID",
                "Premium_WorkoutDuration",
                "Premium_WorkoutCals",
                "Premium_WorkoutDistance",
                "Premium_lastTimeUntilShown",
                "Premium_lastErrorOrigin",
                "Premium_lastClientError",
                "Minutes Since Launch",
                "PR_CurrencySymbol",
                "PR_CurrencyCode",
                "premium_callPositionID",
                "premium_totalInvokeCounter",
                "PR_newPurchase",
                "PR_purchasedProductId",
                "PR_purchasedProductPrice",
                "PR_purchasedProductType",
                "PR_purchasedProductUSDPrice",
                "PR_purchasedProductUSDRecurringPrice",
                "premium_LastServerErrors",
                "PR_purchased_IAP_Trial_Duration"};

        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_PREMIUM_ERROR, jsonObject, true);
            }
        });
    }

    /**
     * Sends "Premium Purchased" with the premium key list once ParametersCoordinator completes. It
     * is separate from trackRevenue, which reports the price through the Revenue API.
     */
    public void trackInAppPurchase() {
        final JSONObject jsonObject = new JSONObject();
        Context context = this.context.get();

        String[] keys = {
                "PR_popOrigin",
                "PR_popOriginPlanName",
                "PR_popOriginPlanID",
                "Premium_WorkoutDuration",
                "Premium_WorkoutCals",
                "Premium_WorkoutDistance",
                "Premium_lastTimeUntilShown",
                "Premium_lastErrorOrigin",
                "Premium_lastClientError",
                "Minutes Since Launch",
                "PR_CurrencySymbol",
                "PR_CurrencyCode",
                "premium_callPositionID",
                "premium_totalInvokeCounter",
                "PR_newPurchase",
                "PR_purchasedProductId",
                "PR_purchasedProductPrice",
                "PR_purchasedProductType",
                "PR_purchasedProductUSDPrice",
                "PR_purchasedProductUSDRecurringPrice",
                "premium_LastServerErrors",
                "PR_purchased_IAP_Trial_Duration"};

        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_PREMIUM_PURCHASED, jsonObject, false);
            }
        });


    }


    /**
     * Reads the latest purchase's receipt, signature, product id and USD price through
     * ParametersCoordinator, then reports them as one Revenue item via trackRevenueV2 inside the
     * completion Runnable.
     */
    public void trackRevenue() {
        final String keys[] = {
                "Latest purchase receipt",
                "Latest purchase signature",
                "PR_purchasedProductId",
                "PR_purchasedProductUSDPrice"
        };
        final JSONObject jsonObject = new JSONObject();
        Context context = this.context.get();
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, keys, jsonObject, new Runnable() {
            @Override
            public void run() {
                // optString returns an empty string for a missing key, so a missing product id,
                // receipt or signature reaches the Revenue object as "".
                String USDPrice = jsonObject.optString("PR_purchasedProductUSDPrice");
                String productId = jsonObject.optString("PR_purchasedProductId");
                String latestPurchaseReceipt = jsonObject.optString("Latest purchase receipt");
                String latestPurchaseSignature = jsonObject.optString("Latest purchase signature");

                Revenue revenue = new Revenue();
                // The price must be a decimal number string; for example "4.99" becomes 4.99. An
                // empty or non-numeric value makes Double.parseDouble throw NumberFormatException,
                // which is caught inside the callback, and then trackRevenueV2 is not reached.
                try {
                    revenue.setPrice(Double.parseDouble(USDPrice));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return;
                }
                revenue.setProductId(productId);
                revenue.setQuantity(1); //don't know quantity, set to 1
                // Receipt and signature are passed as a pair from the same purchase; both come
                // from the coordinator's latest-purchase values.
                revenue.setReceipt(latestPurchaseReceipt, latestPurchaseSignature);
                trackRevenueV2(revenue);
            }
        });


    }

    /**
     * Package-private; the attribution JSON is sent unchanged as the event's properties with false
     * as the third argument, so the caller decides every field.
     */
    void trackAttributionInstall(JSONObject af_attributionDetailsJson) {
        trackAmplitudeEvent(EVENT_ACQUIRED_AF_INSTALL, af_attributionDetailsJson, false);
    }

    /*
     * Click EVENTS
     */
    public void trackOnBoardingStartedEvent(JSONObject jsonObject) {
        // The four onboarding events take caller-built JSON, so their properties, such as
        // PROPERTY_ONBOARDING_STEP_NAME, are set by the caller and not added here.
        trackAmplitudeEvent(EVENT_ONBOARDING_STARTED, jsonObject, true);
    }

    public void trackOnBoardingStepIntoEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ONBOARDING_STEP_INTO, jsonObject, true);
    }

    public void trackOnBoardingCanceledEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ONBOARDING_CANCELED, jsonObject, true);
    }

    public void trackOnBoardingCompletedEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ONBOARDING_COMPLETED, jsonObject, true);
    }

    /**
     * A fresh empty JSONObject per call, so the event carries no properties of its own.
     */
    public void trackEnterHomeScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_HOME_SCREEN, jsonObject, true);

    }

    public void trackMusicTappedEvent(String screenOrigin) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The key is a non-null constant, so this put does not fail on its name. With
            // Android's org.json, a null screenOrigin removes the mapping, and the event is then
            // sent without the property.
            jsonObject.put(PROPERTY_SCREEN_ORIGIN, screenOrigin);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        trackAmplitudeEvent(EVENT_HOME_MUSIC_TAPPED, jsonObject, true);
    }

    public void trackEnterCoachScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_COACH_SCREEN, jsonObject, true);
    }

    public void trackEnterHistoryScreenEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ENTER_HISTORY_SCREEN, jsonObject, true);
    }

    /**
     * Passes a new empty object inline; same effect as the methods that declare a local first.
     */
    public void trackAddNewHistoryRecordEvent() {
        trackAmplitudeEvent(EVENT_ADD_NEW_HISTORY, new JSONObject(), true);
    }

    public void trackEnterSettingsScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_SETTINGS_SCREEN, jsonObject, true);
    }

    public void trackEnterBasicReminderScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_BASIC_REMINDER_SCREEN, jsonObject, true);
    }

    public void trackEnterAdvancedReminderScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_ADVANCED_REMINDER_SCREEN, jsonObject, true);
    }

    public void trackReminderChangeEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_REMINDER_CHANGE, jsonObject, true);
    }

    public void trackEnterWorkoutScreen(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ENTER_WORKOUT_SCREEN, jsonObject, true);
    }

    public void trackWorkoutSelectTabEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_WORKOUT_SCREEN_SELECT_TAB, jsonObject, true);

    }

    public void trackWorkoutCountdownExtendedEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_WORKOUT_SCREEN_COUNTDOWN_EXTENDED, jsonObject, true);

    }

    public void trackEnterMoreScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_MORE_SCREEN, jsonObject, true);
    }

    public void trackEnterCustomizeDisplayScreen(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ENTER_CUSTOMIZE_DISPLAY_SCREEN, jsonObject, true);
    }

    public void trackCustomizeDisplayChange(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_CUSTOMIZE_DISPLAY_SCREEN_CHANGE, jsonObject, true);
    }


    public void trackEnterWorkoutDetailsScreenEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_ENTER_WORKOUT_DETAILS_SCREEN, jsonObject, true);
    }

    public void trackShareTappedEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_SHARE_TAPPED, jsonObject, true);

    }

    public void trackEnterProfileScreenEvent() {
        JSONObject jsonObject = new JSONObject();
        trackAmplitudeEvent(EVENT_ENTER_PROFILE_SCREEN, jsonObject, true);
    }
    public void trackEnterAudioFeedbackScreenEvent(JSONObject jsonObject){
        trackAmplitudeEvent(EVENT_ENTER_AUDIO_FEEDBACK_SCREEN,jsonObject,true);
    }

    public void trackAudioFeedbackChangeEvent(JSONObject jsonObject) {
        trackAmplitudeEvent(EVENT_AUDIO_FEEDBACK_CHANGE, jsonObject, true);
    }


    // ----------------------------------------------------//

    /**
     * Any local specific analytic key
     */
    public void addLocalAnalyticsParamsToGivenJson(Map<String, Object> properties) {
        // Writes into the caller's map in place and overwrites any existing "Deep Analytics ON"
        // entry with the current isDeepAnalyticsOn() result.
        properties.put("Deep Analytics ON", isDeepAnalyticsOn());
    }

    @Override
    protected String getMixpanelToken() {
        return "YOUR_MIXPANEL_TOKEN";
    }

    @Override
    protected String getAmplitudeToken() {
        return "YOUR_AMPLITUDE_API_KEY";
    }

    @Override
    protected String getSupportUserID() {
        // The weakly held Context is passed as is, so LocalActivityManager may receive null once
        // the Context has been collected.
        String userSupportId = LocalActivityManager.getInstance().getUserUniqueAnalyticsIdentifier(context.get());
        return userSupportId;
    }

    @Override
    protected void setUserProperties(final OnUserPropertiesReadyListener onUserPropertiesReadyListener) {
        // Clearing every key first means that a key ParametersCoordinator leaves out of
        // userProperties ends up unset, instead of keeping a value from an earlier call. The unset
        // must therefore come before the set at the end of the callback.
        unsetAllUserProperties();
        final JSONObject userProperties = new JSONObject();
        // USER_PROPERTIES_KEYS serves both as the list to clear and as the list to fill, so adding
        // a key there both resets it and requests a value for it.
        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context.get(), USER_PROPERTIES_KEYS, userProperties, new Runnable() {
            @Override
            public void run() {
                setUserProperties(userProperties);
                // The listener receives the same object that was just set, and only after
                // setUserProperties(JSONObject) has run.
                onUserPropertiesReadyListener.onUserPropertiesReady(userProperties);
            }
        });
    }

    @Override
    protected int getDeepAnalyticsPercent() {
        // Read from the ConfigurationFetcher singleton on every call, so a newly fetched analytics
        // configuration takes effect without restarting the manager.
        return ConfigurationFetcher.getInstance().getAnalyticsConfiguration().getDeepAnalyticsPercentage();
    }

    @Override
    protected int getDeepAnalyticsMultiplier() {
        // Same source as getDeepAnalyticsPercent; both values come from one analytics
        // configuration object.
        return ConfigurationFetcher.getInstance().getAnalyticsConfiguration().getMultiplier();
    }

    @Override
    protected String getDeviceID(Context context) {
        // Uses the Context passed in, not the weakly held one.
        return DeviceID.getID(context);
    }

    private void unsetAllUserProperties() {
        // Used only by setUserProperties, before the fresh values are filled.
        unsetUserProperties(USER_PROPERTIES_KEYS);
    }

    /**
     * Lists the enabled audio cues in a fixed order. AppSettings.getSpeedOrPace() equal to 0
     * selects the speed labels, and any other value selects the pace labels. For example, with
     * distance and calories cues on and getSpeedOrPace() returning 1, the result is
     * ["Distance","Calories"].
     */
    public JSONArray getAnalyticsAudioFeedbackOptions() {
        ArrayList<String> optionsStringsList = new ArrayList<>();
        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_distance")) {
            optionsStringsList.add(PROPERTY_DISTANCE);
        }

        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_run_time")) {
            optionsStringsList.add(PROPERTY_DURATION);
        }

        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_avg_pace_or_speed")) {
            // Both the average and the current cue read the same setting, so they always name the
            // same unit.
            if (AppSettings.getSpeedOrPace() == 0) {
                optionsStringsList.add(PROPERTY_AVERAGE_SPEED);
            } else {
                optionsStringsList.add(PROPERTY_AVERAGE_PACE);
            }
        }

        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_pace_or_speed")) {
            if (AppSettings.getSpeedOrPace() == 0) {
                optionsStringsList.add("Current Speed");
            } else {
                optionsStringsList.add("Current Pace");
            }
        }

        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_calories")) {
            optionsStringsList.add(PROPERTY_CALORIES);
        }


        if (AppSettings.isAudioFeedbackTypeEnabled("audio_cue_with_current_bpm")) {
            optionsStringsList.add("Current BPM");
        }


        // The array is built only when at least one cue is enabled.
        if (optionsStringsList.size() > 0) {
            return new JSONArray(optionsStringsList);
        }

        // Callers get null, not an empty array, when no cue is enabled, so they must check for
        // null before attaching the value.
        return null;

    }


    /**
     * Always returns exactly three labels, in top, left, right order. For example, values 4, 1 and
     * 2 with getSpeedOrPace() returning 1 give ["Avg Pace","Calories","Distance"].
     */
    public JSONArray getAnalyticsCustomizeDisplayOptions() {
        ArrayList<String> optionsStringList = new ArrayList<>();
        int topDataValue = AppSettings.getCustomizeDisplayTopValue();
        int leftDataValue = AppSettings.getCustomizeDisplayLeftValue();
        int rightDataValue = AppSettings.getCustomizeDisplayRightValue();

        String topDataString = getDisplayDataStringForValue(topDataValue);
        String leftDataString = getDisplayDataStringForValue(leftDataValue);
        String rightDataString = getDisplayDataStringForValue(rightDataValue);
        optionsStringList.add(topDataString);
        optionsStringList.add(leftDataString);
        optionsStringList.add(rightDataString);

        // A slot whose value getDisplayDataStringForValue does not recognise contributes "", which
        // keeps the array at three entries.
        return new JSONArray(optionsStringList);
    }


    /**
     * Maps a display slot value from 1 to 6 to its label, with 4 and 5 following the speed or pace
     * setting the same way as the audio cues. Values outside 1 to 6 fall to the default branch.
     */
    private String getDisplayDataStringForValue(int value) {
        switch (value) {
            case 6:
                return "Current BPM";
            case 5:
                if (AppSettings.getSpeedOrPace() == 0) {
                    return "Current Speed";
                } else {
                    return "Current Pace";
                }
            case 4:
                if (AppSettings.getSpeedOrPace() == 0) {
                    return "Avg Speed";
                } else {
                    return "Avg Pace";
                }
            case 3:
                return "Duration";
            case 1:
                return "Calories";
            case 2:
                return "Distance";
            default:
                // Unknown values yield an empty label instead of null.
                return "";
        }
    }


}
