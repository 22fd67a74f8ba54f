/*
 * Asks a remote page, loaded into an offscreen WebView, whether to show a "premium" or "rate"
 * component. init builds the page URL and preloads it. selectRemoteComponentWithPosition runs the
 * page's pickComponent function at once if the page is ready, or queues that run until the page
 * sends its "preload" message through the JavaScript bridge. The page's answer is mapped to a
 * COMPONENT_SELECTED code and handed on the main thread to the one pending callback. Each
 * invocation and its decision go into a capped history in SharedPreferences, which
 * addRemoteComponentSelectionParametersToGivenJson copies into a caller's map.
 */
package com.nortedex.remotecomponent;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RemoteComponentSelection {
    /**
     * Used both as the key added to the params sent to the page and as the key written into the
     * caller's map by addRemoteComponentSelectionParametersToGivenJson.
     */
    public static final String KEY_CALL_POSITION_ID = "componentSelection_callPositionID";
    public static final String KEY_SELECTION_INVOKE_HISTORY = "componentSelectionInvokeHistory";
    /**
     * The result codes are 1, 2 and 4. ERR_TOO_MANY_ATTEMPTS is 3, so a callback can tell an error
     * apart from a selection.
     */
    public static final int COMPONENT_SELECTED_PREMIUM = 1;
    public static final int COMPONENT_SELECTED_RATE = 2;
    public static final int COMPONENT_SELECTED_DONT_SHOW = 4;
    public static final int ERR_TOO_MANY_ATTEMPTS = 3;
    //Selection result keys
    private static final String JS_DIC_KEY_DECISION = "decision";
    private static final String JS_DIC_KEY_COMPONENT = "component";
    private static final String JS_DIC_KEY_COMPONENT_RATE = "rate";
    private static final String JS_DIC_KEY_COMPONENT_PREMIUM = "premium";
    private static final String JS_DIC_VALUE_SHOW = "show";
    private static final String PREF_KEY_CALL_POSITION_ID = "com.nortedex.remotecomponent.RemoteComponentSelection.PREF_KEY_CALL_POSITION_ID";
    private static final String PREF_KEY_SELECTION_INVOKE_HISTORY = "com.nortedex.remotecomponent.RemoteComponentSelection.PREF_KEY_SELECTION_INVOKE_HISTORY";

    private static final String URL_ADDRESS_PREFIX = "fitness22content.com/Components/RemoteComponentSelection/Android/";
    private static final String URL_ADDRESS_SUFFIX = "/RemoteComponentSelection.html";
    private static final String JS_INTERFACE_NAME = "ServerKitHandler";
    /**
     * Built in init. Both the network receiver and the first load read it, so init must run before
     * any load.
     */
    private String mUrl;
    /**
     * Bound to the main looper. Bridge messages from the page arrive off the main thread, so the
     * queued script run and the callbacks are posted through this handler.
     */
    private Handler handler;
    private WebView webView;
    /**
     * Set true only when the page sends "preload". Set false again at each preload attempt and on
     * any load error.
     */
    private boolean isLoaded;
    /**
     * Counts the reloads done in onReceivedError. Once it reaches 3, errors no longer trigger a
     * reload.
     */
    private int loadCount;
    private boolean receiverRegistered;
    /**
     * While the page is not loaded, reloads the URL when connectivity comes back. The receiver is
     * unregistered as soon as the page reports it has loaded.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnectedOrConnecting() && !isLoaded) {
                webView.loadUrl(mUrl);
            }
        }
    };

    protected RemoteComponentSelection(){
        handler = new Handler(Looper.getMainLooper());
    }

    private void registerNetworkReceiver(@NonNull Context context){
        try {
            // The flag stops a second registration when preloadSelectionScript runs again, for
            // example from a later selection request.
            if(!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                // From API 33 (TIRAMISU) on, the overload that takes an export flag is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(networkChangeReceiver, intentFilter);
                } else {
                    context.registerReceiver(networkChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                }
                receiverRegistered = true;
            }
        }catch (Exception e){}
    }

    private void unregisterNetworkReceiver(@NonNull Context context){
        try{
            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // That case is swallowed here, so onDestroy and onLogicLoaded may both call this.
            context.unregisterReceiver(networkChangeReceiver);
            receiverRegistered = false;
        }catch (Exception e){}
    }

    private static boolean isNetworkAvailable(@NonNull Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    public void init(@NonNull Context context){
        mUrl = "https://" + (debug() ? "s3.amazonaws.com/" : "") + URL_ADDRESS_PREFIX + (debug() ? "Dev" : "Production") + "/Apps/" + getAppLibraryName() + URL_ADDRESS_SUFFIX;
        preloadSelectionScript(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onDestroy(@NonNull Context context){
        unregisterNetworkReceiver(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void preloadSelectionScript(@NonNull Context context) {
        // Resets readiness, so requests that come in during this load are queued, not run.
        this.isLoaded = false;
        registerNetworkReceiver(context);
        // The WebView, its bridge and its client are created once and reused on later preloads.
        // Only the loadUrl below runs every time.
        if(webView == null){
            webView = new WebView(context);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.clearCache(true);
            ComponentSelectionHandler jsHandler = new ComponentSelectionHandler();
            webView.addJavascriptInterface(jsHandler, JS_INTERFACE_NAME);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    isLoaded = false;
                    // Retries only while a network is present and fewer than 3 reloads have been
                    // made. Without a network, the receiver triggers the next attempt instead.
                    if(isNetworkAvailable(view.getContext()) && loadCount < 3){
                        webView.reload();
                        loadCount++;
                    }
                }

                @Override
                public void onPageFinished(WebView view, String url) {}
            });
        }
        // With no network, nothing loads now, and the receiver registered above starts the load
        // once connectivity returns.
        if(isNetworkAvailable(context)){
            webView.loadUrl(mUrl);
        }
    }

    private void cancelLogicLoading(){
        // JavaScript is switched back on after stopLoading, so the next load can still run the
        // page script.
        stop();
        // Drops any queued script run, so only the newest request runs after the next preload.
        onLogicLoadedRunnable = null;
    }

    public void stop(){
        if (webView != null) {
            webView.getSettings().setJavaScriptEnabled(false);
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(true);
        }
    }

    private Runnable onLogicLoadedRunnable;
    private void onLogicLoaded(){
        isLoaded = true;
        // Uses the WebView's own context to unregister, because no context is passed in from the
        // bridge.
        unregisterNetworkReceiver(webView.getContext());
        if(onLogicLoadedRunnable != null){
            handler.post(onLogicLoadedRunnable);
            onLogicLoadedRunnable = null;
        }
    }

    private void onError(int errorCode){

    }

    private SelectionCallback callback;
    public void selectRemoteComponentWithPosition(@NonNull Context context, @NonNull String positionID, @NonNull JSONObject paramsObject, @Nullable SelectionCallback callback){
        // Only one callback is kept. A request that is still waiting gets ERR_TOO_MANY_ATTEMPTS at
        // once and is replaced by the new one.
        if(this.callback != null){
            this.callback.componentSelected(ERR_TOO_MANY_ATTEMPTS);
            this.callback = null;
        }
        try {
            // The position ID is written into the caller's own params object before it is encoded.
            paramsObject.put(KEY_CALL_POSITION_ID, positionID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(isLoaded){
            this.callback = callback;
            runComponentSelectionScriptWithParamsStr(context, paramsObject);
        }else{
            // When the page is not ready, the current load is stopped and restarted, and the
            // script run is queued to start on "preload".
            cancelLogicLoading();
            this.callback = callback;
            onLogicLoadedRunnable = new Runnable() {
                @Override
                public void run() {
                    runComponentSelectionScriptWithParamsStr(context, paramsObject);
                }
            };
            preloadSelectionScript(context);
        }
    }

    private void runComponentSelectionScriptWithParamsStr(@NonNull Context context, @NonNull JSONObject paramsObject) {
        if (webView != null) {
            try {
                String callPosition = paramsObject.getString(KEY_CALL_POSITION_ID);
                // The position and a history entry with Decision "None" are saved before the
                // script runs, so componentSelected can later fill in the newest entry.
                saveLatestCallPositionID(context, callPosition);
                saveInvokeAttemptToHistoryDic(context, callPosition);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String paramsString = Base64Utils.jsonStringFromDictionary(paramsObject);
            // The Base64 alphabet has no double quotes, so the encoded JSON can sit inside the
            // quoted JS string argument.
            webView.loadUrl("javascript:pickComponent(\"" + paramsString + "\")");
        }
    }

    private void componentSelected(@Nullable JSONObject paramsObject){
        if(paramsObject != null){
            // Defaults to DONT_SHOW with the decision "None". A missing key, an unknown component
            // or a decision other than "show" all end here.
            int componentSelected = COMPONENT_SELECTED_DONT_SHOW;
            String decision = "None";
            String component = null;
            boolean shouldShow = false;
            try {
                // The decision is matched ignoring case, but the component is matched exactly. For
                // example, {"decision":"Show","component":"rate"} gives COMPONENT_SELECTED_RATE
                // and "Rate", while a component of "Rate" gives DONT_SHOW.
                shouldShow = JS_DIC_VALUE_SHOW.equalsIgnoreCase(paramsObject.getString(JS_DIC_KEY_DECISION));
                if(shouldShow){
                    component = paramsObject.getString(JS_DIC_KEY_COMPONENT);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(shouldShow && !TextUtils.isEmpty(component)){
                if(component.equals(JS_DIC_KEY_COMPONENT_PREMIUM)){
                    componentSelected = COMPONENT_SELECTED_PREMIUM;
                    decision = "Premium";
                }else if(component.equals(JS_DIC_KEY_COMPONENT_RATE)){
                    componentSelected = COMPONENT_SELECTED_RATE;
                    decision = "Rate";
                }
            }
            // The history is updated even when no callback is waiting.
            updateInvokeAttemptToHistoryDic(webView.getContext(), decision);
            if(callback != null){
                int finalComponentSelected = componentSelected;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback is read again at run time, because a new request may have
                        // replaced it after this post.
                        if(RemoteComponentSelection.this.callback != null){
                            RemoteComponentSelection.this.callback.componentSelected(finalComponentSelected);
                        }
                        RemoteComponentSelection.this.callback = null;
                    }
                });
            }
        }
    }

    private SharedPreferences sharedPreferences(@NonNull Context context){
        return context.getSharedPreferences("RemoteComponentSelectionPreferences", Context.MODE_PRIVATE);
    }

    private void saveLatestCallPositionID(@NonNull Context context, @NonNull String callPositionID){
        // commit writes the preference synchronously before the script is started.
        sharedPreferences(context).edit().putString(PREF_KEY_CALL_POSITION_ID, callPositionID).commit();
    }

    private String getLatestCallPositionID(@NonNull Context context){
        // Returns "none" when no selection has run yet.
        return sharedPreferences(context).getString(PREF_KEY_CALL_POSITION_ID, "none");
    }

    private void saveInvokeAttemptToHistoryDic(@NonNull Context context, @NonNull String callPositionID) {
        JSONObject attemptObj = new JSONObject();
        try {
            attemptObj.put("PositionID", callPositionID);
            attemptObj.put("Decision", "None");
            JSONObject historyDic = getInvokeAttemptToHistoryDic(context);
            // Keys are epoch milliseconds as strings. Two attempts made in the same millisecond
            // share one key, and the later one overwrites the earlier.
            historyDic.put(String.valueOf(System.currentTimeMillis()), attemptObj);
            // Keeps at most 20 entries by removing the smallest key (the oldest attempt) again and
            // again. With 21 entries, one pass removes the oldest.
            while(historyDic.length() > 20){
                Iterator<String> it = historyDic.keys();
                long lowestKey = Long.MAX_VALUE;
                while (it.hasNext()){
                    long key = Long.parseLong(it.next());
                    if(key < lowestKey){
                        lowestKey = key;
                    }
                }
                historyDic.remove(String.valueOf(lowestKey));
            }
            sharedPreferences(context).edit().putString(PREF_KEY_SELECTION_INVOKE_HISTORY, historyDic.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void updateInvokeAttemptToHistoryDic(@NonNull Context context, String decision){
        try {
            JSONObject historyDic = getInvokeAttemptToHistoryDic(context);
            Iterator<String> it = historyDic.keys();
            // The loop keeps the largest key, which is the newest attempt. If the history is
            // empty, getJSONObject finds no entry and throws, and the catch leaves the stored
            // history unchanged.
            long lowestKey = Long.MIN_VALUE;
            while (it.hasNext()){
                long key = Long.parseLong(it.next());
                if(key > lowestKey){
                    lowestKey = key;
                }
            }
            JSONObject lastEntry = historyDic.getJSONObject(String.valueOf(lowestKey));
            // Only a decision that is still "none" (any case) is overwritten, so the first result
            // recorded for an attempt is kept.
            if(!lastEntry.has("Decision") || lastEntry.getString("Decision").equalsIgnoreCase("none")) {
                lastEntry.put("Decision", decision);
            }
            sharedPreferences(context).edit().putString(PREF_KEY_SELECTION_INVOKE_HISTORY, historyDic.toString()).apply();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private JSONObject getInvokeAttemptToHistoryDic(@NonNull Context context) {
        // Missing or unparsable stored history gives an empty object, so callers always get a
        // non-null JSONObject.
        String jsonDicString = sharedPreferences(context).getString(PREF_KEY_SELECTION_INVOKE_HISTORY, "{}");
        JSONObject jsonDic;
        try {
            jsonDic = new JSONObject(jsonDicString);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonDic = new JSONObject();
        }
        return jsonDic;
    }

    public void addRemoteComponentSelectionParametersToGivenJson(@NonNull Context context, @NonNull Map<String, Object> inputDic){
        inputDic.put(KEY_CALL_POSITION_ID, getLatestCallPositionID(context));
        // The history is added as a JSONObject, not as its string form.
        inputDic.put(KEY_SELECTION_INVOKE_HISTORY, getInvokeAttemptToHistoryDic(context));
    }

    protected abstract boolean debug();
    protected abstract @NonNull String getAppLibraryName();

    public interface SelectionCallback{
        void componentSelected(int componentSelectionResult);
    }

    private class ComponentSelectionHandler {
        @JavascriptInterface()
        public void processMessage(String base64JsonObject) {
            // Returns null when the input does not decode or parse as JSON.
            JSONObject paramsObject = Base64Utils.dictionaryFromBase64String(base64JsonObject);
            try {
                String responseType = paramsObject.getString("response_type");
                // "preload" marks the page as ready. "result" carries the decision under
                // response_content. Any other type is ignored.
                if (responseType.equalsIgnoreCase("preload")) {
                    onLogicLoaded();
                } else if (responseType.equalsIgnoreCase("result")) {
                    componentSelected(paramsObject.getJSONObject("response_content"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private static class Base64Utils {
        static final String encoding = "UTF-8";

        static String jsonStringFromDictionary(JSONObject jsonObject) {
            String jsonString;
            jsonString = jsonObject.toString();
            //Base64 encode
            byte[] byteCode = new byte[0];
            try {
                byteCode = jsonString.getBytes(encoding);
            } catch (UnsupportedEncodingException ex) {
                ex.printStackTrace();
            }
            return Base64.encodeToString(byteCode, Base64.DEFAULT);
        }

        static JSONObject dictionaryFromBase64String(String base64String) {
            byte[] byteCode = Base64.decode(base64String, Base64.DEFAULT);
            JSONObject paramsJson = null;
            try {
                paramsJson = new JSONObject(new String(byteCode, encoding));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return paramsJson;
        }
    }

}
