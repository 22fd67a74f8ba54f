/*
 * Shows a paid-offer page in a WebView inside a dialog, and records how the user left it. load()
 * starts the page and arms a 15-second timeout, but the dialog stays hidden at first. The page
 * talks back through a JavaScript bridge. A "preload" message cancels the timeout, saves the
 * page's IDs and shows the dialog on the main thread. An "action" message starts a purchase
 * through the in-app manager, and an "error" message reports failure. Dismissing the dialog saves
 * the user's last action and the tapped product, then fires the tracking callbacks.
 */
package com.nortedex.premiumpopup.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.R;
import com.nortedex.premiumpopup.delegate.OnMessageReceivedListener;
import com.nortedex.premiumpopup.delegate.OnPopupFullyLoadedListener;
import com.nortedex.premiumpopup.delegate.PremiumPopupDelegate;
import com.nortedex.premiumpopup.utilities.Base64;
import com.nortedex.premiumpopup.utilities.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("ViewConstructor")
public class PremiumPopUp extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
    /**
     * How long load() waits for the page's preload message before TimeoutRunnable ends the popup.
     */
    private static final long TIMEOUT_MILLISECONDS = 15000;
    private static final String URL_BLANK = "about:blank";
    /**
     * Codes for lastUserAction. Its default of 0 means no action yet; savePremiumParameters maps 4
     * to "purchased", 1 or 3 to "purchase_tapped_then_exit", and anything else to "exit_tapped".
     */
    private static final int ACTION_PURCHASE = 4;
    private static final int ACTION_PURCHASE_TAPPED = 1;
    private static final int ACTION_EXIT_TAPPED = 2;
    private static final int ACTION_PURCHASE_TAPPED_THEN_EXIT = 3;
    private final static String USER_ACTION_PURCHASE_TAP = "purchase_tapped";
    private final static String USER_ACTION_EXIT_TAPPED = "exit_tapped";
    private final static String USER_ACTION_PURCHASE_TAPPED_THEN_EXIT = "purchase_tapped_then_exit";
    private final static String USER_ACTION_PURCHASED = "purchased";

    /**
     * Loads the offer page; it receives the page's messages through PreloadJSHandler.
     */
    private WebView mWebView;
    private OnPurchaseCompleteListener mListener;
    private View xButton;
    /**
     * Moves 0 → 1 when a product is tapped, 1 → 3 when the X follows a tap, or to 2 for a plain
     * exit, and to 4 after a finished purchase.
     */
    private int lastUserAction;

    private OnPopupFullyLoadedListener onPopupFullyLoadedListener;
    /**
     * Passed back unchanged to every OnPopupFullyLoadedListener callback, so the caller can tell a
     * forced show from a normal one.
     */
    private boolean forced;
    /**
     * Bound to the main looper, so posted work runs on the UI thread even when the JavaScript
     * bridge runs elsewhere. It holds both the timeout and the pending show, and both are cleared
     * with removeCallbacksAndMessages(null).
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Filled from the most recent purchase action and written to PremiumPopupParameters on
     * dismiss.
     */
    private String lastTappedProductID;
    private String lastTappedProductType;
    private double lastTappedProductPrice;
    private String lastTappedProductUSDPrice;
    private String lastTappedProductUSDRecurringPrice;
    /**
     * Set by kill() and cleared by loadUrl(); a show posted after preload is skipped while it is
     * true.
     */
    private boolean stopped;
    private PremiumPopupDelegate premiumPopupDelegate;
    /**
     * Set only by a successful purchase callback, and cleared on dismiss after it has been
     * reported.
     */
    private boolean didPurchase;
    /**
     * Set once a preload message arrives, so the popup is tracked only if its page actually
     * loaded.
     */
    private boolean popupDidLoad;

    @SuppressLint("SetJavaScriptEnabled")
    public PremiumPopUp(Context context, OnPurchaseCompleteListener listener, PremiumPopupDelegate premiumPopupDelegate) {
        super(context, R.style.Premium_Dialog_WithAnimation);
        this.premiumPopupDelegate = premiumPopupDelegate;
        setOnDismissListener(this);
        View view = View.inflate(context, R.layout.dialog_premium, null);
        mWebView = view.findViewById(R.id.premium_popup_web_view);
        // JavaScript must be on for the page to call processMessage through the bridge.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setSupportZoom(false);
        mWebView.getSettings().setUseWideViewPort(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        mWebView.addJavascriptInterface(new PreloadJSHandler(), "ServerKitHandler");
        mWebView.setWebChromeClient(new WebChromeClient() {
            // Returns true without opening any window, so requests from the page for new windows
            // have no visible effect.
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                view.getHitTestResult().getExtra();

                return true;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                onError();
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A page that ends on about:blank is handled like a load error.
                if (url.equalsIgnoreCase(URL_BLANK)) {
                    onError();
                }
            }
        });

        xButton = view.findViewById(R.id.premium_popup_x_button);
        xButton.setOnClickListener(this);

        // The X stays unclickable until preload; load() disables it and the show step enables it
        // again.
        setContentView(view);
        this.mListener = listener;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Window window = getWindow();
        if (window != null) {
            // Replaces the dialog window's default background with a transparent one, so only the
            // inflated layout is visible.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    private void loadUrl(String url) {
        // Clears a stop left by an earlier kill(), so the coming preload can show the dialog
        // again.
        stopped = false;
        mWebView.loadUrl(url);
    }

    /**
     * Runs only if the dialog is visible. It shows a no-connection or generic alert on the hosting
     * Activity, then dismisses, and any exception raised along the way is swallowed.
     */
    private void onError() {
        try {
            if (isShowing()) {
                if (!Utils.isNetworkAvailable(getContext())) {
                    Utils.showErrorAlert(scanForActivity(getContext()), R.string.no_internet_connection);
                } else {
                    Utils.showErrorAlert(scanForActivity(getContext()), R.string.unknown_error_message);
                }
                dismiss();
            }
        } catch (Exception ignored) {

        }
    }

    /**
     * Ignored while the dialog is already showing, though the listener is replaced even then.
     * Otherwise it begins the hidden load, hides the X when the response blocks exit, and replaces
     * any pending timeout or show with a fresh 15-second timeout.
     */
    public void load(PopupLogicResponse popupLogicResponse, OnPopupFullyLoadedListener listener, boolean forced) {
        onPopupFullyLoadedListener = listener;
        if (!isShowing()) {
            Log.i("xxxx", "url:\n" + popupLogicResponse.getUrl());
            this.forced = forced;
            loadUrl(popupLogicResponse.getUrl());
            xButton.setClickable(false);
            xButton.setVisibility(popupLogicResponse.blockExit ? View.GONE : View.VISIBLE);
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new TimeoutRunnable(), TIMEOUT_MILLISECONDS);
            // Cleared at every load; only LocalIACallbacks sets it to true after a purchase.
            PremiumPopupParameters.setIsNewPurchase(getContext(), false);
        }
    }

    /**
     * Forwards to the static PremiumPopupLogic.shouldShow and uses no state of this dialog.
     */
    public void shouldShowWithParams(Context context, String position, OnMessageReceivedListener listener, JSONObject jsonElements, boolean isRestricted) {
        PremiumPopupLogic.shouldShow(context, position, listener, jsonElements, isRestricted);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.premium_popup_x_button) {
            // An exit after a purchase tap is kept apart from a plain exit, so the record still
            // shows that a product was tapped.
            if (lastUserAction == ACTION_PURCHASE_TAPPED) {
                lastUserAction = ACTION_PURCHASE_TAPPED_THEN_EXIT;
            } else {
                lastUserAction = ACTION_EXIT_TAPPED;
            }
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.i("ppp", "onDismiss");
        mWebView.stopLoading();
        savePremiumParameters();
        reportPremiumPopup();
        reportSuccessfulPurchase();
        if (onPopupFullyLoadedListener != null) {
            onPopupFullyLoadedListener.OnPopupDismissed();
        }
        onPopupFullyLoadedListener = null;
        didPurchase = false;
    }

    /**
     * Stops everything: cancels the timeout and any pending show, stops PremiumPopupLogic and the
     * page load, then dismisses if visible. Setting stopped first keeps a show that is already
     * queued from running.
     */
    public void kill() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        PremiumPopupLogic.stop();
        if (mWebView != null) {
            mWebView.stopLoading();
        }
        if (isShowing()) {
            dismiss();
        }
    }

    /**
     * Fires when no preload message came within TIMEOUT_MILLISECONDS. It kills the popup, then
     * reports code 123 together with the forced flag.
     */
    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            kill();
            if (onPopupFullyLoadedListener != null) {
                onPopupFullyLoadedListener.onError(123, forced);
            }
        }
    }

    /**
     * Example: tapping a product and then the X leaves lastUserAction at 3, which is saved as
     * "purchase_tapped_then_exit". An X with no tap (2) is saved as "exit_tapped". Each call also
     * raises the show count and records the show date.
     */
    private void savePremiumParameters() {
        boolean purchasedFlag = lastUserAction == ACTION_PURCHASE;
        String theValue = "";
        if (purchasedFlag) {
            theValue = USER_ACTION_PURCHASED;
        } else if (lastUserAction == ACTION_PURCHASE_TAPPED || lastUserAction == ACTION_PURCHASE_TAPPED_THEN_EXIT) {
            theValue = USER_ACTION_PURCHASE_TAPPED_THEN_EXIT;
        } else {
            if (!theValue.equalsIgnoreCase(USER_ACTION_PURCHASE_TAPPED_THEN_EXIT)) {
                theValue = USER_ACTION_EXIT_TAPPED;
            }
        }
        PremiumPopupParameters.setLastUserAction(getContext(), theValue);
        PremiumPopupParameters.increaseTotalTimesShowCount(getContext());
        PremiumPopupParameters.saveLastShowDate(getContext());

        // Values from the last purchase action are written even if no product was tapped in this
        // session.
        PremiumPopupParameters.setLastTappedProductId(getContext(), lastTappedProductID);
        PremiumPopupParameters.setLastTappedProductPrice(getContext(), lastTappedProductPrice);
        PremiumPopupParameters.setLastTappedProductType(getContext(), lastTappedProductType);
        PremiumPopupParameters.setLastTappedProductUsdPrice(getContext(), lastTappedProductUSDPrice);
        PremiumPopupParameters.setLastTappedProductUsdRecurringPrice(getContext(), lastTappedProductUSDRecurringPrice);
    }

    public interface OnPurchaseCompleteListener {
        void onPurchaseComplete(boolean success, String sku);
    }

    private void reportPremiumPopup() {
        if (popupDidLoad) {
            premiumPopupDelegate.onTrackPremiumPopup();
        }
    }

    private void reportSuccessfulPurchase() {
        if (didPurchase) {
            premiumPopupDelegate.onTrackInAppPurchase();
        }
    }

    private IAManager getIAManager() {
        return premiumPopupDelegate.getInAppManager();
    }

    /**
     * Exposed to the page's JavaScript. Each message is a base64 string that decodes into a JSON
     * object with "response_type" and "response_content". A message that fails to decode is
     * ignored, and a missing required key stops processing through the JSONException catch.
     */
    private class PreloadJSHandler {
        @JavascriptInterface
        public void processMessage(String str) {
            JSONObject dict = Base64.dictionaryFromBase64String(str);
            try {
                if (dict != null) {
                    String responseType = dict.getString("response_type");
                    JSONObject responseContent = dict.getJSONObject("response_content");
                    if ("preload".equalsIgnoreCase(responseType)) {
                        // Cancels the pending timeout so TimeoutRunnable cannot kill a page that
                        // has loaded.
                        handler.removeCallbacksAndMessages(null);

                        // These helpers return null when a key is missing, so one missing ID does
                        // not stop the others from being saved.
                        String pageID = getStringFromJson(responseContent, "PR_pageId");
                        String pricingID = getStringFromJson(responseContent, "PR_pricingID");
                        String logicID = getStringFromJson(responseContent, "PR_logicID");
                        String visualID = getStringFromJson(responseContent, "PR_VisualID");
                        JSONArray inAppIds = getJsonArrayFromJson(responseContent, "PR_InAppIds");

                        PremiumPopupParameters.setLastProductIDs(getContext(), inAppIds);
                        PremiumPopupParameters.resetCurrentInvokeCounterDic(getContext());
                        PremiumPopupParameters.saveShowsHistoryDic(getContext(), PremiumPopupParameters.getLastCallPositionID(getContext()), pageID, pricingID, logicID, visualID);
                        PremiumPopupParameters.saveLatestPricingID(getContext(), pricingID);
                        PremiumPopupParameters.saveLatestLogicID(getContext(), logicID);
                        PremiumPopupParameters.saveLatestVisualID(getContext(), visualID);
                        // TextUtils.isEmpty treats both null and "" as empty, so a missing page ID
                        // is saved as "none".
                        PremiumPopupParameters.setLastPageID(getContext(), TextUtils.isEmpty(pageID) ? "none" : pageID);
                        // show() and the view animations must run on the UI thread, so they are
                        // posted to the main-looper handler.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Activity activity = scanForActivity(getContext());

                                // Shows only when a live, non-finishing Activity hosts the context
                                // and kill() has not run since the load.
                                if ((activity != null && !activity.isFinishing()) && !stopped) {
                                    show();
                                    mWebView.animate().alpha(1.0f)
                                            .setDuration(400)
                                            .start();
                                    xButton.setClickable(true);
                                    xButton.animate().alpha(1.0f)
                                            .setDuration(400)
                                            .start();
                                    if (onPopupFullyLoadedListener != null) {
                                        onPopupFullyLoadedListener.OnPopupFullyLoaded(forced);
                                    }
                                }
                            }
                        });
                        popupDidLoad = true;
                    } else if ("action".equalsIgnoreCase(responseType)) {
                        if ("purchase".equalsIgnoreCase(responseContent.getString("actionValue"))) {
                            // Once a purchase is complete, a later tap does not lower the state
                            // back to "tapped".
                            if (lastUserAction != ACTION_PURCHASE) {
                                lastUserAction = ACTION_PURCHASE_TAPPED;
                            }
                            PremiumPopupParameters.setLastUserAction(getContext(), USER_ACTION_PURCHASE_TAP);
                            lastTappedProductID = responseContent.getString("iap_id");
                            lastTappedProductType = responseContent.getString("type");
                            // getDouble throws if the price is not numeric, and the JSONException
                            // then ends handling before a purchase starts.
                            lastTappedProductPrice = responseContent.getDouble("PR_purchasedProductPrice");
                            lastTappedProductUSDPrice = responseContent.getString("PR_purchasedProductUSDPrice");
                            lastTappedProductUSDRecurringPrice = responseContent.getString("PR_purchasedProductUSDRecurringPrice");
                            // With no network, or with no Activity found, no purchase starts, but
                            // the tapped product is still recorded.
                            if (Utils.isNetworkAvailable(getContext())) {
                                // A "subs" type starts a subscription purchase; any other value
                                // starts a one-time purchase.
                                boolean isSubs = "subs".equalsIgnoreCase(lastTappedProductType);
                                Activity activity = PremiumPopUp.scanForActivity(PremiumPopUp.this.getContext());
                                if (activity != null) {
                                    getIAManager().makePurchase(activity, lastTappedProductID, isSubs, new LocalIACallbacks());
                                }
                            }
                        }
                    } else if ("error".equalsIgnoreCase(responseType)) {
                        // Saves the page's error text and reports code 345 together with the
                        // forced flag.
                        PremiumPopupParameters.setLastServerErrors(getContext(), responseContent.getString("errors"));
                        if (onPopupFullyLoadedListener != null) {
                            onPopupFullyLoadedListener.onError(345, forced);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private String getStringFromJson(JSONObject jsonObject, String key) {
            String output = null;
            try {
                output = jsonObject.getString(key);
            } catch (JSONException ignored) {
            }
            return output;
        }

        private JSONArray getJsonArrayFromJson(JSONObject jsonObject, String key) {
            JSONArray output = null;
            try {
                output = jsonObject.getJSONArray(key);
            } catch (JSONException ignored) {
            }

            return output;
        }
    }

    /**
     * A new instance is created for each purchase, and it detaches from the in-app manager on
     * either outcome.
     */
    private class LocalIACallbacks extends IAManager.IACallback {
        @Override
        public void onPurchaseItem(String sku) {
            getIAManager().removeListener(this);
            // Setting the state to 4 before dismiss() makes onDismiss save "purchased" and report
            // the purchase.
            lastUserAction = ACTION_PURCHASE;
            didPurchase = true;
            PremiumPopupParameters.setLastUserAction(getContext(), USER_ACTION_PURCHASED);
            PremiumPopupParameters.setIsNewPurchase(getContext(), true);
            if (mListener != null) {
                mListener.onPurchaseComplete(true, sku);
            }
            dismiss();
        }

        @Override
        public void onBillingError(int responseCode, Throwable error) {
            getIAManager().removeListener(this);
        }
    }

    /**
     * Walks down the ContextWrapper chain until it finds an Activity, and returns null if none is
     * found. Dialogs often hold a themed wrapper instead of the Activity itself.
     */
    private static Activity scanForActivity(Context cont) {
        if (cont == null)
            return null;
        else if (cont instanceof Activity)
            return (Activity) cont;
        else if (cont instanceof ContextWrapper)
            return scanForActivity(((ContextWrapper) cont).getBaseContext());

        return null;
    }
}
