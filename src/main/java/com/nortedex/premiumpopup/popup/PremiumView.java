/*
 * Hosts a premium-offer page in a WebView and turns messages from that page into UI changes,
 * purchases and saved statistics. load() starts the page URL and a 15-second main-thread timeout.
 * Page JavaScript calls processMessage through the "ServerKitHandler" bridge with base64 JSON
 * messages. A "preload" message cancels the timeout and fades the page in, "action" starts a
 * billing purchase through IAManager, "error" reports failure and "close_window" exits. preload()
 * loads a URL from PremiumPopupLogic into a second WebView and fires PreloadListener on its first
 * "preload" message, sharing the same preload flag and handler as the main page.
 */
package com.nortedex.premiumpopup.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.R;
import com.nortedex.premiumpopup.delegate.OnFullyLoadedListener;
import com.nortedex.premiumpopup.delegate.OnMessageReceivedListener;
import com.nortedex.premiumpopup.delegate.PremiumPopupDelegate;
import com.nortedex.premiumpopup.utilities.Base64;
import com.nortedex.premiumpopup.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PremiumView extends FrameLayout implements View.OnClickListener {

    // region Constants
    private static final String URL_BLANK = "about:blank";

    /**
     * Strings persisted through PremiumPopupParameters; savePremiumParameters maps the integer
     * action codes below onto the last three of them.
     */
    private static final String USER_ACTION_PURCHASE_TAP = "purchase_tapped";
    private static final String USER_ACTION_PURCHASE_TAPPED_THEN_EXIT = "purchase_tapped_then_exit";
    private static final String USER_ACTION_EXIT_TAPPED = "exit_tapped";
    private static final String USER_ACTION_PURCHASED = "purchased";

    /**
     * Codes kept in lastUserAction; its default 0 means nothing was tapped yet and is saved as
     * "exit_tapped" on exit.
     */
    private static final int ACTION_PURCHASE_TAPPED = 1;
    private static final int ACTION_EXIT_TAPPED = 2;
    private static final int ACTION_PURCHASE_TAPPED_THEN_EXIT = 3;
    private static final int ACTION_PURCHASE = 4;

    /**
     * Delay before TimeoutRunnable kills loading if the page has not sent its "preload" message.
     */
    private static final long TIMEOUT_MILLISECONDS = 15000;
    // endregion

    // region PreloadListener
    public interface PreloadListener {
        void onPreload();
    }
    // endregion

    // region Fields
    private PremiumPopupWebView mWebView;
    /**
     * Outside callback that receives each completed purchase before the popup exits.
     */
    private IAManager.IACallback mListener;
    /**
     * Second WebView from the same layout, used only by preload(); it shares the bridge handler
     * and state with mWebView.
     */
    private WebView preloading_WebView;
    private PreloadListener preloadListener;

    private View xButton;

    /**
     * Bound to the main looper so posted work touches views on the UI thread even when posted from
     * the JavaScript bridge thread; it carries both the timeout and the reveal runnable, and
     * removeCallbacksAndMessages(null) clears both.
     */
    private Handler handler;

    /**
     * Set by kill() and cleared by loadUrl(); the reveal runnable checks it so a killed load never
     * fades in or reports loaded.
     */
    private boolean stopped;
    /**
     * Set once the main page has sent "preload"; gates error reporting in onReceivedError and the
     * show report in reportPremiumPopup.
     */
    private boolean popupDidLoad;
    /**
     * True from preload() until the first "preload" message or kill(); while true, "preload"
     * messages go to preloadListener instead of revealing the page.
     */
    private boolean preload;

    /**
     * Holds one of the ACTION_ codes; read on exit to decide which user action string is saved.
     */
    private int lastUserAction;
    private String lastTappedProductID;
    private String lastTappedProductType;
    private String lastTappedProductUSDPrice;
    private String lastTappedProductUSDRecurringPrice;
    private double lastTappedProductPrice;
    private Number lastTappedProductTrialDuration;
    /**
     * Set by a successful purchase, read by reportSuccessfulPurchase and cleared at the end of
     * notifyExit.
     */
    private TransactionDetails purchaseTransactionDetails;

    private OnFullyLoadedListener onFullyLoadedListener;
    private PremiumPopupDelegate premiumPopupDelegate;

    /**
     * Forwarded unchanged to every OnFullyLoadedListener callback.
     */
    private boolean forced;
    /**
     * Tracked by the attach callbacks; load() does nothing while this is true.
     */
    private boolean isAttached;
    // endregion

    // region Private Methods
    private IAManager getIAManager() {
        // Needs premiumPopupDelegate, which only the four-argument constructor sets.
        return premiumPopupDelegate.getInAppManager();
    }

    private void loadUrl(final String url) {
        // Clearing the stop flag lets the reveal runnable run for this new load after an earlier
        // kill().
        stopped = false;
        mWebView.loadUrl(url);
    }
    // endregion

    // region View Creation Methods
    public PremiumView(final Context context) {
        // Only the four-argument constructor builds the web views, handler and delegate; these
        // framework constructors leave them unset.
        super(context);
    }

    public PremiumView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PremiumView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public PremiumView(final Context context, final IAManager.IACallback listener, final PremiumPopupDelegate delegate, OnFullyLoadedListener onFullyLoadedListener) {
        super(context);

        // The main looper makes runnables posted from processMessage run on the UI thread.
        handler = new Handler(Looper.getMainLooper());

        this.premiumPopupDelegate = delegate;
        this.onFullyLoadedListener = onFullyLoadedListener;

        // Inflated without a root and attached by addView at the end, after both web views and the
        // close button are configured.
        View view = inflate(context, R.layout.dialog_premium, null);

        mWebView = (PremiumPopupWebView) view.findViewById(R.id.premium_popup_web_view);
        // JavaScript must be on for the page to call processMessage through the bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        // Each web view gets its own handler instance, but all of them read and write this view's
        // fields.
        mWebView.addJavascriptInterface(new PreloadJSHandler(), "ServerKitHandler");

        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(final WebView view, final boolean isDialog, final boolean isUserGesture, final Message resultMsg) {

                final WebView.HitTestResult result = view.getHitTestResult();
                final String data = result.getExtra();

                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(final WebView view, final WebResourceRequest request, final WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Load errors before the page has reported "preload" are not passed on; in that
                // phase the timeout reports failure instead.
                if(popupDidLoad) {
                    if(PremiumView.this.onFullyLoadedListener != null) {
                        PremiumView.this.onFullyLoadedListener.onError(0, forced);
                    }
                }
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {

                // A page finishing at about:blank is reported as an error with code 0, the same
                // code as a received load error.
                if(url.equalsIgnoreCase(URL_BLANK)) {
                    if(PremiumView.this.onFullyLoadedListener != null) {
                        PremiumView.this.onFullyLoadedListener.onError(0, forced);
                    }
                }
            }
        });

        preloading_WebView = (WebView) view.findViewById(R.id.premium_popup_dummy_web_view);
        preloading_WebView.getSettings().setJavaScriptEnabled(true);
        preloading_WebView.addJavascriptInterface(new PreloadJSHandler(), "ServerKitHandler");

        xButton = view.findViewById(R.id.premium_popup_x_button);
        xButton.setOnClickListener(this);

        addView(view);

        mListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {

        Log.i("premiumView", "isAttached = true");
        // Marking attachment lets load() refuse to restart the page while it is already on screen.
        isAttached = true;

        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {

        Log.i("premiumView", "isAttached = false");
        isAttached = false;

        super.onDetachedFromWindow();
    }
    // endregion

    // region Public Methods
    public void load(final PopupLogicResponse popupLogicResponse, OnFullyLoadedListener onFullyLoadedListener, boolean forced) {
        // The listener is replaced even when the view is attached, while the load steps below run
        // only when it is detached.
        this.onFullyLoadedListener = onFullyLoadedListener;

        Log.i("premiumView", "isAttached = " + String.valueOf(isAttached));

        if (!isAttached) {

            Log.i("premiumView", "load() enter if statement");

            Log.i("premiumView", "url:\n" + popupLogicResponse.getUrl());

            this.forced = forced;
            loadUrl(popupLogicResponse.getUrl());

            // The close button stays unclickable until the reveal runnable enables it, and it is
            // removed entirely when the response blocks exit.
            xButton.setClickable(false);
            xButton.setVisibility(popupLogicResponse.blockExit ? View.GONE : View.VISIBLE);
            // Clearing pending callbacks first leaves exactly one live timeout, dropping any
            // earlier timer or queued reveal.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new TimeoutRunnable(), TIMEOUT_MILLISECONDS);

            // Resets the new-purchase flag so only a purchase made during this showing sets it
            // again.
            PremiumPopupParameters.setIsNewPurchase(getContext(), false);
        }
    }

    public void preload(final Context context, final String referrer, final JSONObject fromAlarm, boolean forced, final PreloadListener listener) {
        preloadListener = listener;
        preload = true;

        // The logic response URL goes to the second web view only; a null URL leaves preload set
        // with nothing loading.
        PremiumPopupLogic.shouldShow(context, referrer, new OnMessageReceivedListener() {
            @Override
            public void onMessage(PopupLogicResponse response) {
                if (response.getUrl() != null) {
                    preloading_WebView.loadUrl(response.getUrl());
                }
            }
        }, fromAlarm, forced);
    }

    public void shouldShowWithParams(final Context context, final String referrer, final OnMessageReceivedListener onMessageReceivedListener, final JSONObject fromAlarm, boolean forced) {
        PremiumPopupLogic.shouldShow(context, referrer, onMessageReceivedListener, fromAlarm, forced);
    }

    /**
     * Stops the page and timeout, ends any pending preload, and halts PremiumPopupLogic; the
     * stopped flag blocks a queued reveal.
     */
    public void kill() {
        stopped = true;
        preload = false;

        handler.removeCallbacksAndMessages(null);
        PremiumPopupLogic.stop();

        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    public void notifyExit(final boolean fromUser) {
        // Order matters: parameters are saved and purchases reported while the tapped product and
        // transaction fields still hold this showing's values.
        savePremiumParameters();
        reportSuccessfulPurchase();
        reportPremiumPopup();

        if (onFullyLoadedListener != null) {
            onFullyLoadedListener.onExit(fromUser);
        }

        // Clearing the listener stops a second notifyExit, for example the close button after
        // close_window, from calling onExit again.
        onFullyLoadedListener = null;
        purchaseTransactionDetails = null;
    }

    private void notifyLoaded() {
        if (onFullyLoadedListener != null) {
            // Called only from the reveal runnable on the UI thread, after the fade-in starts.
            onFullyLoadedListener.onFullyLoaded(forced);
        }
    }

    public int getWebViewHeight() {
        // Uses the scroll range, which reflects the full page content height rather than the
        // view's own height.
        return mWebView.getVerticalScrollRange();
    }

    public void callPageVisualElements() {
        if(mWebView != null) {
            // Runs the page's startVisualElements function through a javascript: URL.
            mWebView.loadUrl("javascript:startVisualElements()");
        }
    }

    private void savePremiumParameters() {
        // Only code 4 saves "purchased" and only code 1 saves "purchase_tapped_then_exit"; every
        // other code, including 0, 2 and 3, saves "exit_tapped".
        final boolean purchaseExitFlag = lastUserAction == ACTION_PURCHASE;

        final String lastUserAction = (purchaseExitFlag) ?
                USER_ACTION_PURCHASED :
                (this.lastUserAction == ACTION_PURCHASE_TAPPED) ?
                    USER_ACTION_PURCHASE_TAPPED_THEN_EXIT :
                        USER_ACTION_EXIT_TAPPED;

        PremiumPopupParameters.setLastUserAction(getContext(), lastUserAction);
        // Each exit counts as one showing and stamps the show date, whether or not the page
        // loaded.
        PremiumPopupParameters.increaseTotalTimesShowCount(getContext());
        PremiumPopupParameters.saveLastShowDate(getContext());
        PremiumPopupParameters.setLastTappedProductId(getContext(), lastTappedProductID);
        PremiumPopupParameters.setLastTappedProductPrice(getContext(), lastTappedProductPrice);
        PremiumPopupParameters.setLastTappedProductType(getContext(), lastTappedProductType);
        PremiumPopupParameters.setLastTappedProductTrialDuration(getContext(), lastTappedProductTrialDuration);
        PremiumPopupParameters.setLastTappedProductUsdPrice(getContext(), lastTappedProductUSDPrice);
        PremiumPopupParameters.setLastTappedProductUsdRecurringPrice(getContext(), lastTappedProductUSDRecurringPrice);
    }

    private void reportPremiumPopup() {
        // A show is tracked only if the page reached its "preload" message.
        if(popupDidLoad) {
            premiumPopupDelegate.onTrackPremiumPopup();
        }
    }

    private void reportSuccessfulPurchase() {
        // A purchase counts as a subscription when its developer payload contains "subs";
        // otherwise it is tracked as a managed in-app purchase.
        if (purchaseTransactionDetails != null) {
            String developerPayload = purchaseTransactionDetails.purchaseInfo.purchaseData.developerPayload;
            if (developerPayload.contains("subs")) {
                premiumPopupDelegate.onTrackSubscriptionPurchase();
            } else {
                premiumPopupDelegate.onTrackManagedInAppPurchase();
            }
        }
    }
    // endregion

    // region Interface Methods
    @Override
    public void onClick(final View view) {

        int viewId = view.getId();
            if (viewId == R.id.premium_popup_x_button) {

            // A close after a purchase tap is recorded as code 3; any other close becomes code 2.
            if (lastUserAction == ACTION_PURCHASE_TAPPED) {
                lastUserAction = ACTION_PURCHASE_TAPPED_THEN_EXIT;
            } else {
                lastUserAction = ACTION_EXIT_TAPPED;
            }

            notifyExit(true);
            }
    }
    // endregion

    // region Private Classes
    private class LocalIACallbacks extends IAManager.IACallback {

        @Override
        public void onPurchaseItem(final TransactionDetails purchaseInfo) {
            // The callback removes itself first so it handles one billing result only.
            getIAManager().removeListener(this);

            lastUserAction = ACTION_PURCHASE;
            purchaseTransactionDetails = purchaseInfo;

            // The purchase is persisted immediately, so it survives even if the exit path below
            // does not finish.
            PremiumPopupParameters.setLastUserAction(getContext(), USER_ACTION_PURCHASED);
            PremiumPopupParameters.setIsNewPurchase(getContext(), true);

            if (mListener != null) {
                mListener.onPurchaseItem(purchaseInfo);
            }

            // Passed false because the purchase, not a user tap, closes the popup.
            notifyExit(false);
        }

        @Override
        public void onBillingError(final int errorCode, final Throwable error) {
            // A billing error only detaches the callback; the popup stays open and lastUserAction
            // remains at purchase tapped.
            getIAManager().removeListener(this);
        }
    }

    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            // Killing first stops the page, so a late "preload" message cannot reveal it after the
            // timeout reports error 123.
            kill();

            if(onFullyLoadedListener != null) {
                onFullyLoadedListener.onError(123, forced);
            }
        }
    }

    @SuppressLint("JavascriptInterface")
    private class PreloadJSHandler {

        @JavascriptInterface
        public void processMessage(final String base64) {
            // Bridge calls arrive off the UI thread, so view changes below are posted through the
            // main-looper handler.
            final JSONObject jsonObject = Base64.dictionaryFromBase64String(base64);

            // Undecodable input yields null and is ignored; a missing response_type or
            // response_content throws and drops the message in the catch below.
            if (jsonObject != null) {
                try {
                    final String responseType = jsonObject.getString("response_type");
                    final JSONObject responseContent = jsonObject.getJSONObject("response_content");

                    if ("preload".equalsIgnoreCase(responseType)) {
                        // The first "preload" after preload() is consumed here; later ones, from
                        // either web view, take the reveal path.
                        if (preload) {
                            preload = false;

                            if (preloadListener != null) {
                                preloadListener.onPreload();
                                // The preloading page is stopped only when a listener exists.
                                preloading_WebView.stopLoading();
                            }
                        } else {
                            // The page reported ready, so the pending timeout is cancelled.
                            handler.removeCallbacksAndMessages(null);

                            // These keys are optional: the helpers return null for missing or
                            // wrongly typed values instead of throwing.
                            final String pageID = getStringFromJson(responseContent, "PR_pageId");
                            final String pricingID = getStringFromJson(responseContent, "PR_pricingID");
                            final String logicID = getStringFromJson(responseContent, "PR_logicID");
                            final String visualID = getStringFromJson(responseContent, "PR_VisualID");
                            final JSONArray inAppIDs = getJsonArrayFromJson(responseContent, "PR_InAppIds");

                            PremiumPopupParameters.setLastProductIDs(getContext(), inAppIDs);
                            PremiumPopupParameters.resetCurrentInvokeCounterDic(getContext());

                            PremiumPopupParameters.saveShowsHistoryDic(
                                    getContext(),
                                    PremiumPopupParameters.getLastCallPositionID(getContext()),
                                    pageID,
                                    pricingID,
                                    logicID,
                                    visualID);

                            PremiumPopupParameters.saveLatestPricingID(getContext(), pricingID);
                            PremiumPopupParameters.saveLatestLogicID(getContext(), logicID);
                            PremiumPopupParameters.saveLatestVisualID(getContext(), visualID);

                            // An empty or missing page ID is saved as "none".
                            PremiumPopupParameters.setLastPageID(getContext(), TextUtils.isEmpty(pageID) ? "none" : pageID);

                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A null context or a kill() since the post skips the fade-in
                                    // and the loaded callback.
                                    if(getContext() != null && !stopped) {
                                        mWebView.animate().alpha(1f).setDuration(400).start();
                                        xButton.setClickable(true);
                                        xButton.animate().alpha(1f).setDuration(400).start();

                                        notifyLoaded();
                                    }
                                }
                            });

                            // Set on the bridge thread right away, before the posted reveal runs,
                            // so a later load error is reported.
                            popupDidLoad = true;
                        }
                    } else if ("action".equalsIgnoreCase(responseType)) {
                        final String actionType = responseContent.getString("actionValue");

                        if ("purchase".equalsIgnoreCase(actionType)) {
                            // A finished purchase keeps its code 4; any other state becomes
                            // purchase tapped.
                            if (lastUserAction != ACTION_PURCHASE) {
                                lastUserAction = ACTION_PURCHASE_TAPPED;
                            }

                            PremiumPopupParameters.setLastUserAction(getContext(), USER_ACTION_PURCHASE_TAP);

                            lastTappedProductID = responseContent.getString("iap_id");
                            lastTappedProductType = responseContent.getString("type");
                            lastTappedProductPrice = responseContent.getDouble("PR_purchasedProductPrice");
                            lastTappedProductUSDPrice = responseContent.getString("PR_purchasedProductUSDPrice");
                            lastTappedProductUSDRecurringPrice = responseContent.getString("PR_purchasedProductUSDRecurringPrice");
                            // The trial duration is optional and defaults to -1, while the other
                            // product fields are required and throw if missing.
                            lastTappedProductTrialDuration = responseContent.optInt("PR_purchased_IAP_Trial_Duration", -1);

                            // Without a network or a reachable Activity, only the tap and product
                            // details are recorded and no purchase starts.
                            if (Utils.isNetworkAvailable(getContext())) {
                                final boolean isSubscription = "subs".equalsIgnoreCase(lastTappedProductType);
                                final Activity activity = scanForActivity(getContext());

                                if (activity != null) {
                                    // A new LocalIACallbacks per purchase receives the billing
                                    // result and closes the popup on success.
                                    getIAManager().makePurchase(activity, lastTappedProductID, isSubscription, new LocalIACallbacks());
                                }
                            }
                        }
                    } else if ("error".equalsIgnoreCase(responseType)) {
                        // Server errors are saved as text and reported with code 345.
                        PremiumPopupParameters.setLastServerErrors(getContext(), responseContent.getString("errors"));

                        if (onFullyLoadedListener != null) {
                            onFullyLoadedListener.onError(345, forced);
                        }
                    } else if ("close_window".equalsIgnoreCase(responseType)) {
                        // A page-initiated close counts as a user exit.
                        notifyExit(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns null rather than throwing when the key is missing or not convertible.
         */
        private String getStringFromJson(final JSONObject jsonObject, final String key) {
            String res = null;

            try {
                res = jsonObject.getString(key);
            } catch (JSONException e) {
                res = null;
            }

            return res;
        }

        /**
         * Same null-on-failure contract as getStringFromJson, for arrays.
         */
        private JSONArray getJsonArrayFromJson(final JSONObject jsonObject, final String key) {
            JSONArray res = null;

            try {
                res = jsonObject.getJSONArray(key);
            } catch (JSONException e) {
                res = null;
            }

            return res;
        }
    }
    // endregion

    // region Static Methods
    private static Activity scanForActivity(final Context context) {
        // Unwraps ContextWrapper layers until an Activity appears; for example a wrapper around an
        // Activity returns that Activity, while an application context yields null.
        if (context == null) {
            return null;
        }

        if (context instanceof Activity) {
            return (Activity) context;
        }

        if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper) context).getBaseContext());
        }

        return null;
    }
    // endregion
}
