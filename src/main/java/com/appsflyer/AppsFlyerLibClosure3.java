/*
 * Merges incoming string pairs into a shared attribution map and, while the weakly held context is
 * still reachable, passes the map as JSON text to AppsFlyerLib.access$5300 under the key
 * "deeplinkAttribution". In ॱ the merged map then goes to AppsFlyerLib.access$6100. In ˋ the JSON
 * step and the onAttributionFailure call run only when AppsFlyerLib.ˏॱ is non-null.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure3 implements q.e {
    private AppsFlyerLib appsFlyerLib;
    private WeakReference contextRef;
    private Map attributionData;

    AppsFlyerLibClosure3(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        attributionData = map;
        contextRef = weakReference;
    }

    @Override
    public final void ॱ(Map<String, String> map) {
        // Incoming values overwrite any entries already held under the same key, and the map
        // passed in at construction is changed in place.
        for (String str : map.keySet()) {
            attributionData.put(str, map.get(str));
        }
        storeDeeplinkAttribution(attributionData);
        AppsFlyerLib.access$6100(attributionData);
    }

    @Override
    public final void ˋ(String str) {
        if (AppsFlyerLib.ˏॱ != null) {
            storeDeeplinkAttribution(attributionData);
            AppsFlyerLib.ˏॱ.onAttributionFailure(str);
        }
    }

    // Stores the attribution data as JSON under "deeplinkAttribution" while the context is still alive
    private void storeDeeplinkAttribution(Map<String, String> map) {
        if (contextRef.get() != null) {
            JSONObject extraJson = new JSONObject(map);
            String asString = extraJson.toString();
            AppsFlyerLib.access$5300((Context) contextRef.get(), "deeplinkAttribution", asString);
        }
    }
}
