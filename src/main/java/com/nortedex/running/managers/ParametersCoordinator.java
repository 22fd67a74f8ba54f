/*
 * Builds JSON payloads of app, device, rating, purchase, onboarding, attribution and analytics
 * values for a premium popup, a remote component selection or an analytics event. Each entry point
 * supplies a fixed list of keys, and fillJsonObjectValues gathers every contributor's values into
 * one map through collectAllParameters, then copies only the listed keys into the caller's
 * JSONObject. The premium popup and analytics paths first need the in-app list from
 * LocalIAManager: when it is not loaded they start loading it and poll from a background thread,
 * at most ten times at 500 ms, before filling and reporting back on the main looper. The remote
 * component selection path fills at once with no such check.
 */
package com.nortedex.running.managers;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nortedex.premiumpopup.popup.PremiumPopupParameters;
import com.nortedex.rateusmanager.RateUsManager;
import com.nortedex.running.helpers.InstallReferrerReceiver;
import com.nortedex.running.model.RunPlan;
import com.nortedex.sharedutils.version.VersionTracking;
import com.nortedex.usermanager.model.usermanager.LocalF22User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ParametersCoordinator {
    /**
     * Passed to onCoordinatorError when the in-app list is still not loaded after the ten polls.
     */
    public static final int ERROR_CODE_COORDINATOR_IN_APPS_LOAD_FAILED = 99;
    /**
     * Passed to onCoordinatorError when the polling thread is interrupted while sleeping.
     */
    public static final int ERROR_CODE_COORDINATOR_GENERAL_FAILURE = 98;

    /**
     * Each helper from here to addLocalAnalyticsParameters hands the shared map to one component,
     * which adds its own entries to it.
     */
    private static void addAppActivityManagerParameters(Context mContext, Map<String, Object> jsonObject){
        LocalActivityManager.getInstance().addCommonParamsToActivityJson(mContext,jsonObject);
    }
    /**
     * addPurchaseParameters receives the isFromDashboard flag from collectAllParameters, so
     * dashboard and analytics fills ask for purchase values and the other fills do not.
     */
    private static void addUserActivityManagerParameters(Map<String, Object> jsonObject, String mTrainingPlanPopType, RunPlan mTrainingPlan, boolean addPurchaseParameters){
        UserActivityManager.getInstance().addActivityParamsToGivenJson(jsonObject,mTrainingPlanPopType, mTrainingPlan, addPurchaseParameters);
    }
   private static void addVersionTrackingParamsToGivenJson(Map<String, Object> jsonObject){
        VersionTracking.getInstance().addVersionTrackingParamsToGivenJson(jsonObject);
    }

    private static  void addRateComponentParamsToGivenJson(Map<String, Object> jsonObject){
        RateUsManager.sharedInstance().addRateComponentParamsToGivenJson(jsonObject);
    }
    private static  void addPremiumPopupParametersToGivenJson(Context context, Map<String, Object> jsonObject){
        PremiumPopupParameters.addPremiumPopupParametersToGivenJson(jsonObject, context);
    }
    private static  void addRemoteComponentSelectionParametersToGivenJson(Context context, Map<String, Object> jsonObject){
        LocalRemoteComponentSelection.getInstance().addRemoteComponentSelectionParametersToGivenJson(context, jsonObject);
    }
    private static void addFitnessStoreParamsToGivenJson(Map<String, Object> jsonObject){
        LocalIAManager.getInstance().addFitnessStoreParamsToGivenJson(jsonObject);
    }
    private static void addProfileParamsToGivenJson(Map<String, Object> jsonObject){
        LocalF22User.get().addProfileParamsToGivenJson(jsonObject);
    }
    private static void addAttributionParamsToGivenJson(Map<String, Object> jsonObject){
        AttributionManager.addAttributionParametersToGivenJson(jsonObject);
    }
    private static void addLocalAnalyticsParameters(Context context, Map<String, Object> jsonObject){
        RunningAnalyticsManager.getInstance(context).addLocalAnalyticsParamsToGivenJson(jsonObject);
    }

    /**
     * A new HashMap is built on every call, so values never carry over between fills; every
     * contributor below runs even when the caller keeps only a few of the keys.
     */
    private static Map<String, Object> collectAllParameters(Context mContext, String mTrainingPlanPopType, RunPlan trainingPlan, boolean isFromDashboard){
        Map<String, Object> finalJson = new HashMap<>();

        addAppActivityManagerParameters(mContext,finalJson);
        // isFromDashboard is passed through as addPurchaseParameters.
        addUserActivityManagerParameters(finalJson,mTrainingPlanPopType, trainingPlan,isFromDashboard);
        addVersionTrackingParamsToGivenJson(finalJson);
        addRateComponentParamsToGivenJson(finalJson);
        addPremiumPopupParametersToGivenJson(mContext,finalJson);
        addRemoteComponentSelectionParametersToGivenJson(mContext, finalJson);
        addFitnessStoreParamsToGivenJson(finalJson);
        addProfileParamsToGivenJson(finalJson);
        InstallReferrerReceiver.addInstallReferrerParametersToGivenJson(mContext,finalJson);
        addAttributionParamsToGivenJson(finalJson);
        addLocalAnalyticsParameters(mContext,finalJson);

        return finalJson;

    }

    /**
     * Same as the full overload with isFromDashBoard set to false.
     */
    public static void fillJsonObjectForPremiumPopup(Context mContext, JSONObject fillJson, String mTrainingPlanPopType, RunPlan trainingPlan, CoordinatorCallback callback){
        fillJsonObjectForPremiumPopup(mContext, fillJson, mTrainingPlanPopType, trainingPlan, callback, false);
    }

    /**
     * If the in-app list is already loaded, fillJson is filled and onSuccess runs on the calling
     * thread before this returns. Otherwise the method returns at once, fillJson is filled later
     * from a background thread, and exactly one of onSuccess or onCoordinatorError is posted to
     * the main looper.
     */
    public static void fillJsonObjectForPremiumPopup(Context mContext, JSONObject fillJson, String mTrainingPlanPopType, RunPlan trainingPlan, CoordinatorCallback callback, boolean isFromDashBoard){
        // Only these keys are copied out of the collected map; a listed key that no contributor
        // set ends up absent from fillJson.
        final String[] premiumPopupParameters = {
                "#A Workouts Completed", "HistoryRecordsCount", "Avg Run Distance","Avg Run Distance Floored","Avg Run Pace",
                "Avg Run Pace Floored","Avg Calories Burned","Avg Calories Burned 50","Language_TTS","Language_UI","PR_popOrigin",
                "PR_popOriginPlanName","PR_popOriginPlanID","Premium_WorkoutDuration","Premium_WorkoutCals","Premium_WorkoutDistance",
                "OB_latest_origin","OB_how_much_can_you_run_today","OB_what_is_the_reason","OB_which_workout_you_prefer","OB_which_would_you_like_to_achieve",
                "OB_how_long_you_want_to_run","OS","deviceType","deviceManufacture","deviceModel","deviceid","ScreenWidth",
                "ScreenHeight","BuildNumber","appVersion","OSVersion","App_ID","#Launches","Days Since Install","Days Since Install_CurentVersion",
                "Minutes Since Launch","Is Rooted","densityBucket","User Support ID","versionHistory","rate_callPositionID","rate_lastVersionUserGaveRateOrFeedback",
                "rate_totalInvokeCounter","rate_totalTimesShown","rate_lastShowDate","rate_pressedCloseCount","rate_pressedCloseCount_CurentVersion","rate_pressedFeedbackCount",
                "rate_pressedRateCount","rate_currentInvokeCounterDic","ratePopHistory","rate_didFinishFirstCycle","rate_userBtnPressed","isPremium",
                "Current Premium Id","PR_CurrencySymbol","PR_CurrencyCode","Current Premium Ids","Current Premium Products Ids",
                "premium_IAP_prices","premium_callPositionID","premium_currentInvokeCounterDic","premiumPopHistory",
                "premium_totalInvokeCounter","premium_totalTimesShown","premium_lastShowDate",
                "premium_lastUserAction","PR_newPurchase","PR_pageId","PR_pricingID","PR_logicID","PR_VisualID","PR_InAppIds",
                "PR_purchasedProductId", "PR_purchasedProductPrice","PR_purchasedProductType", "componentSelection_callPositionID","componentSelectionInvokeHistory"
        };

        if (LocalIAManager.getInstance().inAppsLoaded()) {
            fillJsonObjectValues(mContext, premiumPopupParameters, fillJson, mTrainingPlanPopType, trainingPlan, isFromDashBoard);
            callback.onSuccess();
        } else {
            // Starts the load so that the polling loop below has something to wait for.
            LocalIAManager.getInstance().loadIAPList(mContext);
            Runnable inAppsNotLoadedRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait up to 10 x 500 ms for the in-app list to load
                        int counter = 0;
                        // The loop ends either when the list loads or when counter reaches 10, so
                        // the wait is about five seconds at most; for example, a load that
                        // finishes after 1.2 s is seen on the third check, after 1.5 s of
                        // sleeping.
                        while (!LocalIAManager.getInstance().inAppsLoaded() && counter < 10){
                            Thread.sleep(500);
                            counter++;
                        }

                        boolean success;

                        // Checked again because the loop may have stopped on the counter limit
                        // rather than on a successful load; values are filled only in the success
                        // case.
                        if (LocalIAManager.getInstance().inAppsLoaded()) {
                            success = true;
                            fillJsonObjectValues(mContext, premiumPopupParameters, fillJson, mTrainingPlanPopType, trainingPlan, isFromDashBoard);
                        } else {
                            success = false;
                        }

                        // The callback is posted to the main looper so that it runs on the UI
                        // thread, even though the fill happened on this worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (success) {
                                    callback.onSuccess();
                                } else {
                                    callback.onCoordinatorError(ERROR_CODE_COORDINATOR_IN_APPS_LOAD_FAILED);
                                }
                            }
                        });


                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        // An interruption reports a general failure, and fillJson may be left
                        // unfilled.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onCoordinatorError(ERROR_CODE_COORDINATOR_GENERAL_FAILURE);
                            }
                        });
                    }
                }
            };

            // Each call that has to wait starts its own new thread.
            Thread inAppsThread = new Thread(inAppsNotLoadedRunnable);
            inAppsThread.start();
        }
    }

    public static void fillJsonObjectForRemoteComponentSelection(Context mContext,  JSONObject fillJson, String mTrainingPlanPopType, RunPlan trainingPlan){
        // Matches the premium popup key list except that it leaves out the six OB_ onboarding keys
        // and premium_IAP_prices.
        final String[] remoteComponentSelectionParameters = {
                "#A Workouts Completed" , "HistoryRecordsCount" , "Avg Run Distance" , "Avg Run Distance Floored","Avg Run Pace",
                "Avg Run Pace Floored" , "Avg Calories Burned"  , "Avg Calories Burned 50" , "Language_TTS" , "Language_UI",
                "PR_popOrigin" , "PR_popOriginPlanName" , "PR_popOriginPlanID","Premium_WorkoutDuration" , "Premium_WorkoutCals" , "Premium_WorkoutDistance",
                "OS" , "deviceType" , "deviceManufacture" , "deviceModel" , "deviceid" , "ScreenWidth","ScreenHeight",
                "BuildNumber" , "appVersion" , "OSVersion" , "App_ID" , "#Launches" , "Days Since Install" , "Days Since Install_CurentVersion",
                "Minutes Since Launch" , "Is Rooted" , "densityBucket" , "User Support ID" , "versionHistory" , "rate_callPositionID" , "rate_lastVersionUserGaveRateOrFeedback"
                ,"rate_totalInvokeCounter" , "rate_totalTimesShown" , "rate_lastShowDate" , "rate_pressedCloseCount" , "rate_pressedCloseCount_CurentVersion" , "rate_pressedFeedbackCount",
                "rate_pressedRateCount" , "rate_currentInvokeCounterDic" , "ratePopHistory" , "rate_didFinishFirstCycle" , "rate_userBtnPressed" , "isPremium"
                ,"Current Premium Id" , "PR_CurrencySymbol" , "PR_CurrencyCode" , "Current Premium Ids" , "Current Premium Products Ids"
                ,"premium_callPositionID","premium_currentInvokeCounterDic","premiumPopHistory",
                "premium_totalInvokeCounter","premium_totalTimesShown","premium_lastShowDate",
                "premium_lastUserAction","PR_newPurchase","PR_pageId","PR_pricingID","PR_logicID","PR_VisualID","PR_InAppIds",
                "PR_purchasedProductId", "PR_purchasedProductPrice","PR_purchasedProductType", "componentSelection_callPositionID","componentSelectionInvokeHistory"
        };

        // Fills synchronously without checking whether the in-app list has loaded, and always
        // passes false for isFromDashboard.
        fillJsonObjectValues(mContext, remoteComponentSelectionParameters, fillJson, mTrainingPlanPopType, trainingPlan, false);
    }

    /**
     * Shared by every entry point: it collects all values and then copies the requested keys one
     * by one into fillJson, replacing any existing value under the same key.
     */
    private static void fillJsonObjectValues(Context mContext, String[] params, JSONObject fillJson, String mTrainingPlanPopType, RunPlan trainingPlan, boolean isFromDashboard){
        final Map<String, Object> finalJson = collectAllParameters(mContext, mTrainingPlanPopType, trainingPlan, isFromDashboard);

        for (String string : params) {
            try {
                // The map returns null for keys that no contributor set, and org.json's put with a
                // null value removes the key instead of storing it.
                fillJson.put(string, finalJson.get(string));
            } catch (JSONException e) {
                // A rejected value, such as a NaN or infinite number, skips only that key, and the
                // loop goes on with the rest.
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-private variant for analytics: the caller supplies the keys and a Runnable in place
     * of a callback, with no plan or pop type and isFromDashboard set to true.
     */
    static void fillJsonObjectValuesForAnalyticsEvent(Context mContext, String[] params, JSONObject fillJson, Runnable runnable){
        if (LocalIAManager.getInstance().inAppsLoaded()) {
            fillJsonObjectValues(mContext, params, fillJson, null, null, true);
            runnable.run();
        } else {
            LocalIAManager.getInstance().loadIAPList(mContext);
            // Polls on the shared AsyncTask thread pool rather than on a dedicated thread.
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        int counter = 0;
                        while (!LocalIAManager.getInstance().inAppsLoaded() && counter < 10){
                            Thread.sleep(500);
                            counter++;
                        }
                        // Unlike the premium popup path, this fills and runs the runnable even
                        // when the ten polls end without the list loading, so the purchase values
                        // may be missing.
                        fillJsonObjectValues(mContext, params, fillJson, null, null, true);
                        new Handler(Looper.getMainLooper()).post(runnable);
                    } catch (InterruptedException e) {
                        // If the thread is interrupted, neither the fill nor the runnable happens.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Receives the outcome of fillJsonObjectForPremiumPopup, delivered on the main thread whenever
     * the in-app list had to be loaded first.
     */
    public interface CoordinatorCallback {
        void onSuccess();
        /**
         * errorCode is one of the two ERROR_CODE_COORDINATOR constants above.
         */
        void onCoordinatorError(int errorCode); // Coordinator error
    }
}
