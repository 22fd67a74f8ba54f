package com.nortedex.analyticsmanager;

import android.content.Context;
import android.text.TextUtils;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.amplitude.api.Identify;
import com.amplitude.api.Revenue;
import com.nortedex.sharedutils.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The maker's analytics over Amplitude. The app names its keys, its user and device ids and the
 * parameters of the common events (launch, install, rate us) in a subclass; this class sends them.
 *
 * Events are either basic (always sent) or "deep" (detailed events, sent only for the share of
 * users the remote configuration puts in the deep-analytics sample: the user's id, scaled by the
 * configured multiplier, falls in the first {@link #getDeepAnalyticsPercent()} of 100 buckets).
 */
public abstract class AnalyticsManager {

    private static final String EVENT_APP_LAUNCH = "App Launch";
    private static final String EVENT_APP_INSTALL = "App Install";
    private static final String EVENT_RATE_US = "RateUs";

    private static final String LOG_TAG = "AnalyticsManager";

    protected WeakReference<Context> context;

    private final AmplitudeClient amplitude;

    protected AnalyticsManager(Context context) {
        this.context = new WeakReference<>(context);
        Context appContext = context.getApplicationContext();
        amplitude = Amplitude.getInstance().initialize(appContext, getAmplitudeToken(), getSupportUserID());
        String deviceId = getDeviceID(appContext);
        if (!TextUtils.isEmpty(deviceId)) {
            amplitude.setDeviceId(deviceId);
        }
    }

    //region Hooks

    protected abstract void getAppLaunchParams(JSONObject jsonObject, Runnable onJsonCompleted);

    protected abstract void getAppInstallParams(JSONObject jsonObject, Runnable onJsonCompleted);

    protected abstract void getRateUsParams(JSONObject jsonObject, Runnable onJsonCompleted);

    protected abstract void getABTestingParams(JSONObject jsonObject, Runnable onJsonCompleted);

    /** The app's Mixpanel project; this build reports to Amplitude alone. */
    protected abstract String getMixpanelToken();

    protected abstract String getAmplitudeToken();

    /** The id events are reported under (the user's support id). */
    protected abstract String getSupportUserID();

    /** Gathers the user's properties, sets them, then tells the listener. */
    protected abstract void setUserProperties(OnUserPropertiesReadyListener onUserPropertiesReadyListener);

    protected abstract int getDeepAnalyticsPercent();

    protected abstract int getDeepAnalyticsMultiplier();

    protected abstract String getDeviceID(Context context);

    public interface OnUserPropertiesReadyListener {
        void onUserPropertiesReady(JSONObject userProperties);
    }

    //endregion

    //region Common events

    /**
     * Reports a launch of the app, then refreshes the user's properties.
     */
    public void trackAppLaunch() {
        final JSONObject jsonObject = new JSONObject();
        getAppLaunchParams(jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_APP_LAUNCH, jsonObject, false);
            }
        });
        refreshUserProperties();
    }

    /**
     * Reports the first launch after install, then refreshes the user's properties.
     */
    public void trackAppInstall() {
        final JSONObject jsonObject = new JSONObject();
        getAppInstallParams(jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_APP_INSTALL, jsonObject, false);
            }
        });
        refreshUserProperties();
    }

    /**
     * Reports the user's answer to the rate-us prompt (a deep event).
     */
    public void trackRateUs() {
        final JSONObject jsonObject = getRateUsAnalyticsManagerAdditionalVariables();
        getRateUsParams(jsonObject, new Runnable() {
            @Override
            public void run() {
                trackAmplitudeEvent(EVENT_RATE_US, jsonObject, true);
            }
        });
    }

    /**
     * @return the variables every rate-us report starts with
     */
    public JSONObject getRateUsAnalyticsManagerAdditionalVariables() {
        JSONObject variables = new JSONObject();
        try {
            variables.put("Deep Analytics ON", isDeepAnalyticsOn());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return variables;
    }

    public void trackEvent(String eventName, JSONObject properties, boolean isDeepAnalyticsEvent) {
        trackAmplitudeEvent(eventName, properties, isDeepAnalyticsEvent);
    }

    //endregion

    //region Amplitude

    /**
     * Sends the event under the user's support id; a deep event only when this user is in the
     * deep-analytics sample. Each event sent is also written to the debug log.
     */
    protected void trackAmplitudeEvent(String eventName, JSONObject properties, boolean isDeepAnalyticsEvent) {
        if (isDeepAnalyticsEvent && !isDeepAnalyticsOn()) {
            return;
        }
        String userId = updateUserId();
        JSONObject eventProperties = properties == null ? new JSONObject() : properties;
        Log.i(LOG_TAG, eventName + " (user " + userId + "): " + eventProperties);
        amplitude.logEvent(eventName, eventProperties);
    }

    protected void trackRevenueV2(Revenue revenue) {
        updateUserId();
        amplitude.logRevenueV2(revenue);
    }

    protected void setUserProperties(JSONObject userProperties) {
        updateUserId();
        amplitude.setUserProperties(userProperties);
    }

    protected void unsetUserProperties(String[] keys) {
        Identify identify = new Identify();
        for (String key : keys) {
            identify.unset(key);
        }
        amplitude.identify(identify);
    }

    /**
     * @return whether this user is in the sample that reports deep events
     */
    protected boolean isDeepAnalyticsOn() {
        int percent = getDeepAnalyticsPercent();
        if (percent <= 0) return false;
        if (percent >= 100) return true;

        String id = getSupportUserID();
        if (TextUtils.isEmpty(id)) return false;
        long multiplier = Math.max(1, getDeepAnalyticsMultiplier());
        long bucket = Math.abs((id.hashCode() & 0xffffffffL) * multiplier) % 100;
        return bucket < percent;
    }

    private void refreshUserProperties() {
        setUserProperties(new OnUserPropertiesReadyListener() {
            @Override
            public void onUserPropertiesReady(JSONObject userProperties) {
            }
        });
    }

    /**
     * Reports to Amplitude under the user's support id.
     *
     * @return that id
     */
    private String updateUserId() {
        String userId = getSupportUserID();
        if (!TextUtils.isEmpty(userId) && !userId.equals(amplitude.getUserId())) {
            amplitude.setUserId(userId);
        }
        return userId;
    }

    //endregion
}
