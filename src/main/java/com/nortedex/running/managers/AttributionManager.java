/*
 * Bridges install attribution from the AppsFlyer SDK to RevenueCat and to the app's own analytics,
 * and forwards in-app events to AppsFlyer. makeInstance must run first: it creates the singleton
 * that getInstance hands out and registers a conversion listener. That listener's success callback
 * flattens the data to strings, pushes ad ID, AppsFlyer ID and campaign fields to RevenueCat,
 * caches the map in a static field, and reports a first non-organic launch. The cached map is
 * later read by addAttributionParametersToGivenJson to stamp attribution onto other event
 * payloads. The track methods have ParametersCoordinator fill a JSONObject with values by key,
 * then log an AppsFlyer event from the Runnable it is given.
 */
package com.nortedex.running.managers;

import android.app.Application;
import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.revenuecat.purchases.Purchases;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributionManager {

    /**
     * Event names and parameter keys sent through logEvent; the track methods map app-side keys
     * such as PR_CurrencyCode onto these.
     */
    private static final String EVENT_SHARE = "af_share";
    private static final String EVENT_AD_VIEW = "af_ad_view";
    private static final String EVENT_PREMIUM_POPUP = "af_initiated_checkout";
    private static final String EVENT_PREMIUM_PURCHASE = "af_purchase";
    private static final String EVENT_AD_CLICK = "af_ad_click";
    private static final String EVENT_RATE = "af_rate";
    private static final String AF_PARAM_CONTENT = "af_content";
    private static final String AF_PARAM_CONTENT_TYPE = "af_content_type";
    private static final String AF_PARAM_CONTENT_ID = "af_content_id";
    private static final String AF_PARAM_REVENUE = "af_revenue";
    private static final String AF_PARAM_PRICE = "af_price";
    private static final String AF_PARAM_CURRENCY = "af_currency";

    /**
     * Output keys written by addAttributionParametersToGivenJson, package-private so other
     * managers can use the same names. Where the conversion data uses unprefixed names such as
     * media_source or click_time, the af_ form here is the key written out.
     */
    static final String AF_STATUS = "af_status";
    static final String AF_CAMPAIGN = "af_campaign";
    static final String AF_SUB1 = "af_sub1";
    static final String AF_SUB2 = "af_sub2";
    static final String AF_SUB3 = "af_sub3";
    static final String AF_SUB4 = "af_sub4";
    static final String AF_SUB5 = "af_sub5";
    static final String AF_KEYWORDS = "af_keywords";
    static final String AF_CLICKID = "af_clickid";
    static final String AF_SITEID = "af_siteid";
    static final String AF_MESSAGE = "af_message";
    static final String AF_MEDIA_SOURCE = "af_media_source";
    static final String AF_CLICK_TIME = "af_click_time";
    static final String AF_INSTALL_TIME = "af_install_time";
    static final String AF_AGENCY = "af_agency";
    static final String AF_IS_FB = "af_is_fb";
    static final String AF_AD_ID = "af_ad_id";
    static final String AF_CAMPAIGN_ID = "af_campaign_id";
    static final String AF_ADSET = "af_adset";
    static final String AF_ADSET_ID = "af_adset_id";
    static final String AF_COST_CENTS_USD = "af_cost_cents_USD";
    static final String AF_ORIG_COST = "af_orig_cost";

    /**
     * Set by makeInstance and never cleared; getInstance fails while it is null.
     */
    private static AttributionManager INSTANCE = null;
    /**
     * Null until the first successful conversion callback. Afterwards it holds the flattened map,
     * including rc_gps_adid and rc_appsflyer_id, because sendConversionDataToRevenueCat adds them
     * to that same map before it is stored.
     */
    private static Map<String, String> m_conversionData;


    private AttributionManager() {
    }

    /**
     * Throws rather than creating the instance, since setup needs an Application that this method
     * does not receive; makeInstance must be called first.
     */
    static AttributionManager getInstance() {
        if (INSTANCE != null){
            return INSTANCE;
        }
        else{
            throw new RuntimeException("need to call makeInstance() first");
        }
    }

    public static void makeInstance(final Application application){

        // Only the instance creation is guarded; the listener, init and start below run again on
        // every call.
        if (INSTANCE == null){

            INSTANCE = new AttributionManager();

        }

        AppsFlyerConversionListener conversionListener= new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionDataMap) {
                // Flattens every value to a string: a Boolean true becomes "true", and a null
                // value becomes the text "null" via String.valueOf.
                Map<String, String> jsonObj = new HashMap<>();
                for (String attrName : conversionDataMap.keySet()) {
                    Object attrValue = conversionDataMap.get(attrName);
                    if (attrValue instanceof String) {
                        jsonObj.put(attrName, (String) attrValue);
                    } else {
                        jsonObj.put(attrName, String.valueOf(attrValue));
                    }
                }
                // Runs before the map is cached and writes rc_ keys into it, so both the cached
                // map and the install event carry those keys.
                sendConversionDataToRevenueCat(application, jsonObj);
                m_conversionData = jsonObj;

                String is_first_launch = jsonObj.get("is_first_launch");
                String status = jsonObj.get("af_status");

                // Both checks ignore case. For example, is_first_launch true (flattened to "true")
                // with af_status "Non-organic" triggers the install event, while later launches or
                // organic installs send nothing.
                boolean isFirstLaunch = "true".equalsIgnoreCase(is_first_launch);
                boolean nonOrganic = "non-organic".equalsIgnoreCase(status);

                if (isFirstLaunch && nonOrganic){
                    RunningAnalyticsManager.getInstance(application).trackAttributionInstall(getAttributionInstallParamsObject(jsonObj));
                }
            }

            // The failure and app-open callbacks do nothing, so after a failed lookup
            // m_conversionData stays null and no attribution is added to events.
            @Override
            public void onAttributionFailure(String errorMessage) {

            }

            @Override
            public void onConversionDataFail(String errorMessage) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionDataMap) {

            }

        };
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionListener, application);
        AppsFlyerLib.getInstance().start(application);
        AppsFlyerLib.getInstance().setDebugLog(false);
    }

    /**
     * Sends identifiers and campaign fields to RevenueCat's shared Purchases instance and writes
     * rc_gps_adid and rc_appsflyer_id back into conversionData. It relies on Purchases already
     * being configured so that getSharedInstance returns an instance.
     */
    private static void sendConversionDataToRevenueCat(Context context, Map<String, String> conversionData) {
        AdvertisingIdClient.Info adInfo = null;
        // Lookup failures are swallowed and leave adInfo null, so the ad ID is simply omitted.
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException |
                 GooglePlayServicesRepairableException e) {
        }
        if (adInfo != null) {
            final String adId = adInfo.getId();
            // An empty ID is skipped as well, so rc_gps_adid is present only when a non-empty ID
            // was returned.
            if (adId != null && !adId.isEmpty()) {
                conversionData.put("rc_gps_adid", adId);
            }
        }
        String appsFlyerUID = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
        conversionData.put("rc_appsflyer_id", appsFlyerUID);
        Purchases.getSharedInstance().setAppsflyerID(appsFlyerUID);
        Purchases.getSharedInstance().collectDeviceIdentifiers();
        // Each field is forwarded only when present. A key missing from the conversion data leaves
        // the matching RevenueCat attribute untouched.
        if (conversionData.get("af_status") != null) {
            Map<String, String> attributes = new HashMap<>();
            attributes.put("af_status", conversionData.get("af_status"));
            Purchases.getSharedInstance().setAttributes(attributes);
        }

        // The unprefixed keys adgroup, campaign and media_source, plus af_ad and af_keywords, each
        // feed the matching specific setter on Purchases.
        if (conversionData.get("adgroup") != null) {
            Purchases.getSharedInstance().setAdGroup(conversionData.get("adgroup"));
        }

        if (conversionData.get("campaign") != null) {
            Purchases.getSharedInstance().setCampaign(conversionData.get("campaign"));
        }

        if (conversionData.get("media_source") != null) {
            Purchases.getSharedInstance().setMediaSource(conversionData.get("media_source"));
        }

        if (conversionData.get("af_ad") != null) {
            Purchases.getSharedInstance().setAd(conversionData.get("af_ad"));
        }

        if (conversionData.get("af_keywords") != null) {
            Purchases.getSharedInstance().setKeyword(conversionData.get("af_keywords"));
        }
    }

    /**
     * Single path for all AppsFlyer events. extraParamsData is null for events without parameters,
     * as passed by the share, ad view and ad click methods.
     */
    private void reportToAppsFlyer(final Context context, final String eventName,final Map<String, Object> extraParamsData) {
        AppsFlyerLib.getInstance().logEvent(context,eventName, extraParamsData);
    }

    void trackPremiumPopupShow_initiatedCheckout(final Context context) {
        // ParametersCoordinator fills tempObject for the listed keys. The Runnable then reads it,
        // so the event is logged only when that callback runs.
        final JSONObject tempObject = new JSONObject();
        String[] paramsArray = new String[] {
                "PR_pageId",
                "PR_CurrencyCode"

        };

        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, paramsArray, tempObject,
                new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> params = new HashMap<>();
                        // optString yields an empty string for any key that was not filled, so a
                        // missing value is sent as "" rather than left out.
                        params.put(AF_PARAM_CURRENCY, tempObject.optString("PR_CurrencyCode"));
                        params.put(AF_PARAM_CONTENT, tempObject.optString("PR_pageId"));
                        reportToAppsFlyer(context, EVENT_PREMIUM_POPUP, params);
                    }
                });
    }

    void trackAfPurchase(final Context context) {
        final JSONObject tempObject = new JSONObject();
        String[] paramsArray = new String[] {
                "PR_CurrencyCode",
                "PR_pageId",
                "PR_purchasedProductId",
                "PR_purchasedProductPrice",
                "PR_purchasedProductType"
        };

        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, paramsArray, tempObject,
                new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        map.put(AF_PARAM_CURRENCY, tempObject.optString("PR_CurrencyCode"));
                        map.put(AF_PARAM_CONTENT, tempObject.optString("PR_pageId"));
                        map.put(AF_PARAM_CONTENT_ID, tempObject.optString("PR_purchasedProductId"));
                        // The same PR_purchasedProductPrice string fills both revenue and price.
                        map.put(AF_PARAM_REVENUE, tempObject.optString("PR_purchasedProductPrice"));
                        map.put(AF_PARAM_PRICE, tempObject.optString("PR_purchasedProductPrice"));
                        map.put(AF_PARAM_CONTENT_TYPE, tempObject.optString("PR_purchasedProductType"));
                        reportToAppsFlyer(context, EVENT_PREMIUM_PURCHASE, map);
                    }
                });
    }

    void trackAfRate(final Context context) {
        final JSONObject tempObject = new JSONObject();
        String[] paramsArray = new String[] {
                "rate_callPositionID" ,
                "rate_userBtnPressed"
        };

        ParametersCoordinator.fillJsonObjectValuesForAnalyticsEvent(context, paramsArray, tempObject,
                new Runnable() {
                    @Override
                    public void run() {
                        Map<String, Object> map = new HashMap<>();
                        // The rating prompt's position is sent as the content ID, and the pressed
                        // button as the content type.
                        map.put(AF_PARAM_CONTENT_ID, tempObject.optString("rate_callPositionID"));
                        map.put(AF_PARAM_CONTENT_TYPE, tempObject.optString("rate_userBtnPressed"));
                        reportToAppsFlyer(context, EVENT_RATE, map);
                    }
                });
    }

    void trackAfShareEvent(Context context) {
        // No parameters are attached to these events, so a null map is passed.
        reportToAppsFlyer(context, EVENT_SHARE,null);
    }


    void trackAfAdViewEvent(Context context) {
        reportToAppsFlyer(context, EVENT_AD_VIEW,null);
    }

    void trackAfAdClickEvent(Context context) {
        reportToAppsFlyer(context, EVENT_AD_CLICK,null);
    }

    /**
     * Copies every entry except is_first_launch (matched ignoring case) into a JSONObject for
     * trackAttributionInstall. For example, {is_first_launch: "true", af_status: "Non-organic",
     * campaign: "x"} yields only af_status and campaign. A put that throws is printed and that key
     * is skipped.
     */
    private static JSONObject getAttributionInstallParamsObject(Map<String, String> jsonObj){
        JSONObject object = new JSONObject();
        if (jsonObj != null) {
            for (Map.Entry<String, String> entry : jsonObj.entrySet()) {
                if(!entry.getKey().equalsIgnoreCase("is_first_launch")) {
                    String key = entry.getKey();
                    String value = entry.getValue();
                    try {
                        object.put(key, value);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return object;
    }
    /**
     * Adds cached attribution to an outgoing event map, renaming unprefixed conversion keys to
     * their af_ forms; for example, media_source "abc" is written as af_media_source "abc". Does
     * nothing until conversion data has arrived, copies only keys that exist, and overwrites any
     * entry of the same name already in jsonObj.
     */
    static void addAttributionParametersToGivenJson(Map<String, Object> jsonObj) {
        if(m_conversionData != null){
            // Keys that already carry the af_ prefix in the conversion data are copied under the
            // same name.
            if (m_conversionData.containsKey(AF_STATUS))
                jsonObj.put(AF_STATUS,m_conversionData.get(AF_STATUS));
            if (m_conversionData.containsKey(AF_MESSAGE))
                jsonObj.put(AF_MESSAGE,m_conversionData.get(AF_MESSAGE));
            if (m_conversionData.containsKey("media_source"))
                jsonObj.put(AF_MEDIA_SOURCE,m_conversionData.get("media_source"));
            if (m_conversionData.containsKey("campaign"))
                jsonObj.put(AF_CAMPAIGN,m_conversionData.get("campaign"));
            if (m_conversionData.containsKey("clickid"))
                jsonObj.put(AF_CLICKID,m_conversionData.get("clickid"));
            if (m_conversionData.containsKey(AF_SITEID))
                jsonObj.put(AF_SITEID,m_conversionData.get(AF_SITEID));
            if (m_conversionData.containsKey(AF_SUB1))
                jsonObj.put(AF_SUB1,m_conversionData.get(AF_SUB1));
            if (m_conversionData.containsKey(AF_SUB2))
                jsonObj.put(AF_SUB2,m_conversionData.get(AF_SUB2));
            if (m_conversionData.containsKey(AF_SUB3))
                jsonObj.put(AF_SUB3,m_conversionData.get(AF_SUB3));
            if (m_conversionData.containsKey(AF_SUB4))
                jsonObj.put(AF_SUB4,m_conversionData.get(AF_SUB4));
            if (m_conversionData.containsKey(AF_SUB5))
                jsonObj.put(AF_SUB5,m_conversionData.get(AF_SUB5));
            if (m_conversionData.containsKey(AF_KEYWORDS))
                jsonObj.put(AF_KEYWORDS,m_conversionData.get(AF_KEYWORDS));
            // Timestamps and cost fields are copied as the strings they were flattened to, with no
            // parsing.
            if (m_conversionData.containsKey("click_time"))
                jsonObj.put(AF_CLICK_TIME,m_conversionData.get("click_time"));
            if (m_conversionData.containsKey("install_time"))
                jsonObj.put(AF_INSTALL_TIME,m_conversionData.get("install_time"));
            if (m_conversionData.containsKey("agency"))
                jsonObj.put(AF_AGENCY,m_conversionData.get("agency"));
            if (m_conversionData.containsKey("is_fb"))
                jsonObj.put(AF_IS_FB,m_conversionData.get("is_fb"));
            if (m_conversionData.containsKey("ad_id"))
                jsonObj.put(AF_AD_ID,m_conversionData.get("ad_id"));
            if (m_conversionData.containsKey("campaign_id"))
                jsonObj.put(AF_CAMPAIGN_ID,m_conversionData.get("campaign_id"));
            if (m_conversionData.containsKey("adset"))
                jsonObj.put(AF_ADSET,m_conversionData.get("adset"));
            if (m_conversionData.containsKey("adset_id"))
                jsonObj.put(AF_ADSET_ID,m_conversionData.get("adset_id"));
            if (m_conversionData.containsKey("orig_cost"))
                jsonObj.put(AF_ORIG_COST,m_conversionData.get("orig_cost"));
            if (m_conversionData.containsKey("cost_cents_USD"))
                jsonObj.put(AF_COST_CENTS_USD,m_conversionData.get("cost_cents_USD"));
        }
    }
}
