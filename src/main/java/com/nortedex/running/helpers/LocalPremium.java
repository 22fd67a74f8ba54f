/*
 * Decides whether to show the premium popup for a given screen position and, if so, loads it,
 * reporting every outcome to a LocalPremiumCallbacks listener. decideShouldPop builds a
 * PremiumDialog, asks ParametersCoordinator to fill the request parameters, then asks the dialog
 * whether it should show; after loading, the dialog reports back through this object's
 * OnFullyLoadedListener methods. The position and forced flag are kept in fields so the nested
 * callbacks and trackPremiumError can read them. The start time is kept so the loading duration
 * can be measured once the popup has loaded. Every failure path shows an alert only when forced,
 * logs the error, and ends with onDecision(false) and releaseBlockView.
 */
package com.nortedex.running.helpers;

import android.app.Activity;

import com.anjlab.android.iab.v3.TransactionDetails;
import com.nortedex.inappslib.IAManager;
import com.nortedex.premiumpopup.delegate.OnFullyLoadedListener;
import com.nortedex.premiumpopup.delegate.OnMessageReceivedListener;
import com.nortedex.premiumpopup.popup.PopupLogicResponse;
import com.nortedex.premiumpopup.popup.PremiumDialog;
import com.nortedex.premiumpopup.utilities.Utils;
import com.nortedex.running.managers.AppEventsLogger;
import com.nortedex.running.managers.InApp.LocalPremiumPopupUtils;
import com.nortedex.running.managers.InApp.MyPremiumPopupDelegate;
import com.nortedex.running.managers.ParametersCoordinator;
import com.nortedex.running.managers.RunningAnalyticsManager;
import com.nortedex.running.managers.UserActivityManager;
import com.nortedex.running.model.RunPlan;

import org.json.JSONObject;

/**
 * A way of handling premium flow locally
 */
public class LocalPremium implements OnFullyLoadedListener {

    //region Fields
    private Activity activity;
    private PremiumDialog premiumPopUp;
    private LocalPremiumCallbacks localPremiumCallbacks;
    /**
     * Milliseconds at which decideShouldPop began; it stays 0 until then, and onFullyLoaded uses
     * that to skip recording a duration.
     */
    private long premiumPopupStartLoadingDate;
    private String m_position;
    private boolean m_forced;
    //endregion

    //region Constructor
    public LocalPremium(Activity context, LocalPremiumCallbacks listener) {
        this.activity = context;
        this.localPremiumCallbacks = listener;
    }
    //endregion

    //region Utils
    public void decideShouldPop(String position, String eventPath, RunPlan runPlan, boolean isForced) {
        // These are stored in fields rather than passed along because the asynchronous callbacks
        // below and trackPremiumError read them. Calling this method again before those callbacks
        // fire overwrites both values and replaces premiumPopUp.
        this.m_position = position;
        this.m_forced = isForced;

        premiumPopUp = new PremiumDialog(this.activity, new IAManager.IACallback() {
            @Override
            public void onPurchaseItem(TransactionDetails transaction) {
                super.onPurchaseItem(transaction);
                // A purchase made inside the dialog is forwarded as bought, together with the
                // product id taken from the transaction's purchase data.
                localPremiumCallbacks.onPurchaseComplete(true,transaction.purchaseInfo.purchaseData.productId);
            }
        }, new MyPremiumPopupDelegate(activity));

        // Taken before parameter filling, so the duration measured in onFullyLoaded covers
        // coordination, the show decision and loading. Example: a start at 10000 ms and a full
        // load at 12500 ms saves 2500.
        this.premiumPopupStartLoadingDate = System.currentTimeMillis();

        JSONObject params = new JSONObject();
        ParametersCoordinator.fillJsonObjectForPremiumPopup(this.activity, params, eventPath, runPlan, new ParametersCoordinator.CoordinatorCallback() {
            @Override
            public void onCoordinatorError(int error) {
                // Maps the coordinator's error code to a string resource id, which is then used
                // both for the alert and for the logged error text.
                int popupError = LocalPremiumPopupUtils.callOnError(error,"Coordinator");

                if (m_forced) {
                    // The alert is best effort: any exception while showing it is dropped, so the
                    // listener is still told about the decision.
                    try {
                        Utils.showErrorAlert(activity, popupError);
                    } catch (Exception ignore) {}
                }

                trackPremiumError(activity.getString(popupError));

                localPremiumCallbacks.onDecision(false, m_forced);
                localPremiumCallbacks.releaseBlockView();
            }

            @Override
            public void onSuccess() {
                // The coordinator may answer after the activity has gone. In that case nothing is
                // notified, not even the listener, so its block view stays as it was.
                if (activity == null)
                    return;
                if (activity.isFinishing())
                    return;

                //Check if should show premium popup
                premiumPopUp.shouldShowWithParams(activity, m_position, new OnMessageReceivedListener() {
                    @Override
                    public void onMessage(PopupLogicResponse response) {
                        if (activity == null)
                            return;
                        if (activity.isFinishing())
                            return;

                        if (response.shouldShow()) {
                            // Loading needs a network connection. When offline, code 456 is passed
                            // through the same mapping and reporting as other popup errors.
                            if (com.nortedex.sharedutils.Utils.isNetworkAvailable(activity)) {
                                premiumPopUp.load(response, LocalPremium.this, m_forced);
                                // onDecision(true) does not release the block view here; that
                                // happens later in onFullyLoaded or onError, when the dialog
                                // reports back.
                                localPremiumCallbacks.onDecision(true, m_forced);
                            } else {
                                int popupError = LocalPremiumPopupUtils.callOnError(456,"PremiumPopUp");

                                if (m_forced) {
                                    try {
                                        Utils.showErrorAlert(activity, popupError);
                                    } catch (Exception ignore) {}
                                }

                                trackPremiumError(activity.getString(popupError));

                                localPremiumCallbacks.releaseBlockView();
                                localPremiumCallbacks.onDecision(false, m_forced);
                            }
                        } else {
                            // A zero error code takes the quiet path: the listener is released and
                            // told not to show, with no alert or tracking. Any other code is
                            // mapped and reported as an error.
                            if (response.getErrorCode() == 0) {
                                localPremiumCallbacks.releaseBlockView();
                                localPremiumCallbacks.onDecision(false, m_forced);
                            } else {
                                localPremiumCallbacks.releaseBlockView();

                                int popupError = LocalPremiumPopupUtils.callOnError(response.getErrorCode(),"PremiumPopUp");

                                if (m_forced) {
                                    try {
                                        Utils.showErrorAlert(activity, popupError);
                                    } catch (Exception ignore) {}
                                }

                                trackPremiumError(activity.getString(popupError));

                                localPremiumCallbacks.onDecision(false, m_forced);
                            }
                        }
                    }
                }, params, false);
            }
        });
    }

    /**
     * Releases the dialog and drops the reference, so repeated calls do nothing; a later
     * decideShouldPop builds a new dialog.
     */
    public void kill(){
        if (this.premiumPopUp!=null) {
            this.premiumPopUp.kill();
            this.premiumPopUp = null;
        }
    }
    //endregion

    //region OnFullyLoaded

    @Override
    public void onFullyLoaded(boolean fullyLoaded) {
        // Unblocks the view first, then records how long loading took since decideShouldPop, and
        // forwards the result to the listener and the event log.
        localPremiumCallbacks.releaseBlockView();

        if (this.premiumPopupStartLoadingDate != 0) {
            long loadingDate = System.currentTimeMillis() - this.premiumPopupStartLoadingDate;
            UserActivityManager.getInstance().saveLastPremiumPopupLoadingDuration(loadingDate);
        }

        localPremiumCallbacks.OnPopupFullyLoaded(fullyLoaded);
        // Logged with the position from the last decideShouldPop call, whether or not the popup
        // fully loaded.
        AppEventsLogger.getInstance(this.activity).logPremiumShow(this.m_position, fullyLoaded);
    }

    @Override
    public void onExit(boolean forced) {
        // Dismissal is only forwarded; the forced flag is not used.
        localPremiumCallbacks.OnPopupDismissed();
    }

    @Override
    public void onError(int code,boolean forced) {
        // The alert and tracking need a live activity, but the three listener calls below always
        // run, so the caller is always unblocked and informed.
        if (activity != null) {
            if (!activity.isFinishing()) {

                int popupError = LocalPremiumPopupUtils.callOnError(code,"PremiumPopUp");

                // The alert uses the forced flag reported by the dialog, while trackPremiumError
                // logs the stored m_forced.
                if (forced) {
                    try {
                        Utils.showErrorAlert(activity, popupError);
                    } catch (Exception ignore) {}
                }

                trackPremiumError(activity.getString(popupError));
            }
        }
        localPremiumCallbacks.onError(code,forced);
        localPremiumCallbacks.releaseBlockView();
        localPremiumCallbacks.onDecision(false, forced);
    }

    //endregion

    //region Tracking

    private void trackPremiumError(String error) {
        // Reports the same failure to two sinks: a counter in the running analytics manager, and a
        // detailed event with the position, error text and forced flag.
        RunningAnalyticsManager.getInstance(activity).trackPremiumError();

        AppEventsLogger.getInstance(activity).logPremiumError(this.m_position, error, this.m_forced);
    }

    //endregion

    //region Callbacks
    public interface LocalPremiumCallbacks {
        /**
         * onDecision and releaseBlockView are called on every path that ends the flow.
         * OnPopupFullyLoaded, OnPopupDismissed and onError come only from the dialog after load,
         * and onPurchaseComplete comes from a purchase made inside it.
         */
        void onDecision(boolean shouldShow,boolean forced);
        void OnPopupFullyLoaded(boolean fullyLoaded);
        void OnPopupDismissed();
        void onPurchaseComplete(boolean hasBought,String item);
        void onError(int code, boolean forced);
        void releaseBlockView();
    }
    //endregion
}
