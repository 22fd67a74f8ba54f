/*
 * Decides whether to show a premium popup by running a remote JavaScript page in a hidden WebView.
 * preLoad builds the page URL from debug() and getAppLibraryName(), then loads it at once or waits
 * for connectivity through a broadcast receiver. The page reports back through processMessage with
 * base64 JSON: "preload" marks the page ready, "result" carries a decision, and "error" records
 * server errors. Static shouldShow works on the subclass-set instance. It either calls
 * decideShouldPop on the ready page, or queues the request and preloads, replaying it once ready.
 * Each request arms a 15-second timeout on a main-thread handler that stops the page and reports
 * error 234.
 */
package com.nortedex.premiumpopup.popup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortedex.premiumpopup.delegate.OnMessageReceivedListener;
import com.nortedex.premiumpopup.utilities.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PremiumPopupLogic {

    private static final String URL_ADDRESS_PREFIX = "fitness22content.com/Components/Premium/PremiumPopup/v3/Android/";
    private static final String URL_ADDRESS_SUFFIX = "/PremiumPopup.html";
    /**
     * 15 × 1000 = 15000 ms.
     */
    private static final long TIMEOUT_MILLISECONDS = 15 * 1000;

    private static final String RESPONSE_TYPE_PRELOAD = "preload";
    private static final String RESPONSE_TYPE_RESULT  = "result";
    private static final String RESPONSE_DECISION     = "decision";
    /**
     * Main-looper handler holding timeouts, the replayed pending request and listener deliveries.
     * processMessage and stop clear all of its messages at once.
     */
    private Handler handler;

    private WebView webView;
    /**
     * Written on the main thread by shouldShow and read in processMessage, which runs on the
     * WebView's JavaScript thread.
     */
    private volatile OnMessageReceivedListener onMessageReceivedListener;
    /**
     * Set by subclasses. While it is null, shouldShow only reports an empty response.
     */
    protected static PremiumPopupLogic instance = null;
    /**
     * Becomes true only when the page sends a "preload" message. No shown code sets it back to
     * false.
     */
    private boolean isPreLoaded;
    /**
     * Counts error reloads over the object's whole life, capped at three.
     */
    private int loadCount;
    /**
     * Set by stop and cleared by every loadUrl. While set, messages from the page are ignored.
     */
    private boolean stopped;
    /**
     * The one request waiting for preload to finish. A newer request replaces it.
     */
    private ShouldShowRunnable pendingTask;
    private String mUrl;
    private boolean receiverRegistered;

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Check the network state when the connectivity changes
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network counts as disconnected.
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            // If there is network and wasn't preloaded, start preload
            if (isConnected && !isPreLoaded) {
                // Reloads the page when connectivity returns. The receiver stays registered until
                // the page sends a message.
                loadUrl(mUrl);
            }
        }
    };

    /**
     * Pre load mechanism. Here we load the premium popup logic html page and register to the
     * network receiver so when network comes back the web page can finish its loading
     * @param context - context
     */
    public void preLoad(final Context context){
        boolean isDebugMode = debug();

        // Debug mode adds a storage host in front of the path and picks the "Dev" folder,
        // otherwise "Production". The app library name sits between "/Apps/" and the page file.
        mUrl = "https://" + (isDebugMode? "s3.amazonaws.com/" : "") + URL_ADDRESS_PREFIX +
                (isDebugMode ? "Dev" : "Production") + "/Apps/"+  getAppLibraryName() +
                URL_ADDRESS_SUFFIX;

        // mUrl is rebuilt before this return, so the receiver and error retries use the current
        // debug setting.
        if(isPreLoaded) return;

        // An existing WebView is reused: its current load is stopped before loading again below.
        if(this.webView != null){
            try{
                this.webView.stopLoading();
            }catch(Exception ignored){}
        }else{
            // This switch is static and applies to every WebView in the process.
            WebView.setWebContentsDebuggingEnabled(isDebugMode);
            this.webView = new WebView(context);
            // Cleared on creation so the first load fetches the page rather than a cached copy.
            this.webView.clearCache(true);
            this.webView.getSettings().setJavaScriptEnabled(true);

            PreloadJSHandler jsHandler = new PreloadJSHandler(context);
            // The page must call ServerKitHandler.processMessage to reach processMessage.
            this.webView.addJavascriptInterface(jsHandler, "ServerKitHandler");

            this.webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);

                    // Retries only before preload and while online. This error callback also fires
                    // for failed subresources, so any failing resource can use up one of the three
                    // reloads.
                    if (!isPreLoaded && isNetworkAvailable(view.getContext())) {
                        if(loadCount < 3) {
                            loadUrl(mUrl);
                            loadCount++;
                        }
                    }
                }

                @Override
                public void onPageFinished(WebView webView, String url) {

                }
            });
        }

        if(isNetworkAvailable(context)){
            loadUrl(mUrl);
        }else{
            // Offline: nothing loads now, and the receiver starts the load when a network appears.
            registerNetworkReceiver(context);
        }
    }

    private void loadUrl(String url) {
        // Used both for the page URL and for javascript: calls. Clearing stopped here lets the
        // answer to this load be processed.
        stopped = false;
        webView.loadUrl(url);
    }

    /**
     * Cancels every queued timeout and pending replay, then stops the load. The WebView is kept,
     * so later calls reuse it.
     */
    public static void stop(){
        if(instance != null){
            instance.stopped = true;
            if(instance.handler != null){
                instance.handler.removeCallbacksAndMessages(null);
            }
            final WebView myWebView = instance.webView;
            if(myWebView != null){
                myWebView.getSettings().setJavaScriptEnabled(false);
                myWebView.stopLoading();
                myWebView.getSettings().setJavaScriptEnabled(true);
            }
        }
    }

    /**
     * Main method to invoke in order to receive Premium Popup initializing decision.
     * Sends the decision through the callback
     *
     * @param context - app's context
     * @param positionIdentifier - position the call was invoked from
     * @param jsonObject - JSON to be sent to JS as input for initialization
     */
    static void shouldShow(final Context context, final String positionIdentifier, final OnMessageReceivedListener onMessageReceivedListener, final JSONObject jsonObject, final boolean debug){
        // Without an instance, the caller gets an empty response, which shouldShow() on it reads
        // as false.
        if(instance == null){
            if(onMessageReceivedListener != null){
                onMessageReceivedListener.onMessage(new PopupLogicResponse());
            }
            return;
        }

        PremiumPopupParameters.saveLastCallPositionID(context, positionIdentifier);

        // Ready page: arm the timeout, take over the listener, add position and counters to the
        // caller's JSON, then call decideShouldPop.
        if(instance.isPreLoaded){
            //Application was pre loaded and ready for pop
            instance.handler.postDelayed(new TimeoutRunnable(onMessageReceivedListener), TIMEOUT_MILLISECONDS);
            // Replaces any earlier listener, so only the latest caller gets the page's answer.
            instance.onMessageReceivedListener = onMessageReceivedListener;

            try{
                jsonObject.put("premium_callPositionID", positionIdentifier);
                jsonObject.put("premium_currentInvokeCounterDic", PremiumPopupParameters.saveCurrentInvokeCounterDic(context, positionIdentifier));
                jsonObject.put("premium_totalInvokeCounter", PremiumPopupParameters.increaseTotalInvokeCount(context));
            }catch (JSONException e){
                e.printStackTrace();
            }

            String base64Json = Base64.jsonStringFromDictionary(jsonObject);
            // loadUrl also clears stopped, so a page answer after an earlier stop is still
            // handled.
            instance.loadUrl("javascript:decideShouldPop(\""+base64Json+"\")");
        }else{
            //Application wasn't pre loaded
            if(!isNetworkAvailable(context)){
                //Check for network connection
                PopupLogicResponse PopupLogicResponse = new PopupLogicResponse();
                // Not preloaded and offline: error 456 is reported at once, with no timeout armed.
                PopupLogicResponse.setErrorCode(456);

                if(onMessageReceivedListener != null){
                    onMessageReceivedListener.onMessage(PopupLogicResponse);
                }
            }else{
                //Try to preload, and once pre load is done, try to trigger popup
                instance.handler.postDelayed(new TimeoutRunnable(onMessageReceivedListener), TIMEOUT_MILLISECONDS);
                instance.pendingTask = new ShouldShowRunnable(context, positionIdentifier, onMessageReceivedListener, jsonObject, debug);
                instance.preLoad(context);
            }
        }
    }


    protected abstract boolean debug();

    protected abstract String getAppLibraryName();

    private static class ShouldShowRunnable implements Runnable{

        Context context;
        OnMessageReceivedListener onMessageReceivedListener;
        JSONObject jsonObject;
        String position;
        boolean debug;

        ShouldShowRunnable(Context context, String positionIdentifier, OnMessageReceivedListener onMessageReceivedListener, JSONObject jsonObject, boolean debug){
            this.context = context;
            this.onMessageReceivedListener = onMessageReceivedListener;
            this.jsonObject = jsonObject;
            this.position = positionIdentifier;
            this.debug = debug;
        }
        @Override
        public void run() {
            // Cleared before re-entering shouldShow so the replay does not queue itself again.
            // With the page ready, the second pass takes the JavaScript path.
            if(instance != null){
                instance.pendingTask = null;
            }

            PremiumPopupLogic.shouldShow(context, position, onMessageReceivedListener, jsonObject, debug);
        }
    }

    private static class TimeoutRunnable implements Runnable{

        OnMessageReceivedListener onMessageReceivedListener;

        TimeoutRunnable(OnMessageReceivedListener onMessageReceivedListener){
            this.onMessageReceivedListener = onMessageReceivedListener;
        }

        @Override
        public void run() {
            // stop clears every queued message and halts the page before the timeout error 234 is
            // reported.
            PremiumPopupLogic.stop();

            if(onMessageReceivedListener != null){
                PopupLogicResponse PopupLogicResponse = new PopupLogicResponse();
                PopupLogicResponse.setErrorCode(234);
                onMessageReceivedListener.onMessage(PopupLogicResponse);
            }
        }
    }

    protected PremiumPopupLogic(){
        // A main-looper handler makes timeouts and listener callbacks run on the main thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    private void registerNetworkReceiver(Context context){
        try{
            if(!receiverRegistered){
                IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

                // The overload with the export flag exists from API 33 (TIRAMISU).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(networkChangeReceiver, intentFilter, Context.RECEIVER_EXPORTED);
                } else {
                    context.registerReceiver(networkChangeReceiver, intentFilter);
                }
                // Stops repeated offline preLoad calls from registering the receiver twice.
                receiverRegistered = true;
            }
        }catch(Exception ignored){}
    }

    private void unregisterNetworkReceiver(Context context){
        try{
            // Unregistering a receiver that is not registered throws. The exception is swallowed
            // and the flag stays as it was.
            context.unregisterReceiver(networkChangeReceiver);
            receiverRegistered = false;
        }catch(Exception ignored){}
    }

    private static boolean isNetworkAvailable(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting());
    }

    /**
     * An inner class so it can read and change the enclosing instance's state and handler.
     */
    private class PreloadJSHandler{
        private Context context;

        private PreloadJSHandler(Context context){
            this.context = context;
        }

        @JavascriptInterface
        public void processMessage(String jsonString){

            if(stopped) return;

            // Any message from the page counts as an answer, so every armed timeout and queued
            // replay is cancelled.
            handler.removeCallbacksAndMessages(null);

            final PopupLogicResponse logicResponse = new PopupLogicResponse();
            // If decoding gives null, the empty response (null decision, code 0) is still
            // delivered below.
            JSONObject payload = Base64.dictionaryFromBase64String(jsonString);

            if(payload!=null){
                try {
                    // A missing key throws and is caught, so whatever fields were already set are
                    // delivered.
                    String responseType = payload.getString("response_type");
                    JSONObject responseContent = payload.getJSONObject("response_content");

                    if(RESPONSE_TYPE_PRELOAD.equalsIgnoreCase(responseType)){
                        // JS is ready to work!
                        isPreLoaded = true;
                    }else if(RESPONSE_TYPE_RESULT.equalsIgnoreCase(responseType)){
                        // If should show or dont show
                        logicResponse.response = responseContent.getString(RESPONSE_DECISION);
                        // optString gives "" and optBoolean gives false for absent keys, so a
                        // decision without a url makes shouldShow() false.
                        logicResponse.url = responseContent.optString(PopupLogicResponse.URL);
                        logicResponse.blockExit = responseContent.optBoolean(PopupLogicResponse.BLOCK_EXIT);
                    }else if(PopupLogicResponse.ERROR.equalsIgnoreCase(responseType)){
                        Log.i("server_test", "error\n" + responseContent.toString());
                        // The page's error list is saved through PremiumPopupParameters before
                        // code 345 is set.
                        PremiumPopupParameters.setLastServerErrors(context, responseContent.getString("errors"));

                        //JS returned an error. Mark it in the logic response
                        logicResponse.setErrorCode(345);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if(PopupLogicResponse.RESPONSE_SHOW.equalsIgnoreCase(logicResponse.response)){

            }else if(PopupLogicResponse.RESPONSE_DONT_SHOW.equalsIgnoreCase(logicResponse.response)){

            }

            // Takes a snapshot of the listener. The posted run clears the field only if it still
            // holds the same listener, so a listener set meanwhile by a newer call is kept.
            final OnMessageReceivedListener listener = onMessageReceivedListener;
            if(listener != null){
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onMessage(logicResponse);
                        if(onMessageReceivedListener == listener){
                            onMessageReceivedListener = null;
                        }
                    }
                });
            }

            // Once the page has sent anything, it has loaded, so the connectivity receiver is
            // removed.
            unregisterNetworkReceiver(context);

            // After a "preload" message, the queued request is replayed through shouldShow. If the
            // page sent something else first, such as an error, the waiting caller gets that
            // response directly and the request is dropped.
            if(pendingTask != null){
                if(isPreLoaded){
                    handler.post(pendingTask);
                }else{
                    final OnMessageReceivedListener pendingListener = pendingTask.onMessageReceivedListener;
                    pendingTask = null;
                    if(pendingListener != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                pendingListener.onMessage(logicResponse);
                            }
                        });
                    }
                }
            }
        }
    }
}
