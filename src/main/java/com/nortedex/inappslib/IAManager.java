/*
 * Wraps the billing library: it starts billing once, mirrors the store's owned products and
 * subscriptions in two sets, builds a priced item list from the configured products, runs
 * purchases and passes results to registered listeners. Control starts in makeInstance, which
 * needs instance to be assigned beforehand. The billing handler then fills the owned sets, loads
 * the listing and tells the delegate, on the main thread and at most once, that start-up ended in
 * success or failure. Ownership checks, the feature check and the analytics parameters read only
 * these in-memory sets and the loaded item list.
 */
package com.nortedex.inappslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.nortedex.configurationfetcher.ConfigurationFetcher;
import com.nortedex.configurationfetcher.InAppProduct;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The maker's in-app purchases over the anjlab billing library (the store's billing service).
 *
 * It starts billing once ({@link #makeInstance()}), keeps what the store reports the user owns,
 * loads the store listing of the app's products, runs purchases and tells the listeners about
 * them. Ownership comes only from the store: while billing is unavailable the user owns nothing.
 */
public class IAManager {

    private static final String LOG_TAG = "IAManager";

    /**
     * Not assigned in this class; makeInstance does nothing and getInstance returns null until it
     * is set.
     */
    protected static IAManager instance;

    private final Context context;
    private final IiaManagerDelegate delegate;
    /**
     * Hands the delegate callback to the main thread, whatever thread the billing handler runs on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners while being notified without a
     * ConcurrentModificationException.
     */
    private final List<IACallback> listeners = new CopyOnWriteArrayList<>();
    private final ArrayList<BaseInAppItem> inAppItems = new ArrayList<>();

    /** Product and subscription ids the store reports as owned; only the billing callbacks change them. */
    final LinkedHashSet<String> ownedProducts = new LinkedHashSet<>();
    final LinkedHashSet<String> ownedSubscriptions = new LinkedHashSet<>();

    private BillingProcessor billingProcessor;
    /**
     * Set before the service check, so even a failed start is never retried by makeInstance.
     */
    private boolean billingStarted;
    private boolean billingReady;
    /**
     * Guards the single delegate call and is only read and written inside runnables posted to the
     * main thread.
     */
    private boolean delegateNotified;
    private boolean inAppsLoaded;
    /**
     * Holds the last transaction seen in this run only; it feeds the receipt and signature
     * parameters.
     */
    private TransactionDetails latestTransaction;

    protected IAManager(Context context, IiaManagerDelegate delegate) {
        // The application context is kept so the long-lived manager does not hold an activity.
        this.context = context.getApplicationContext();
        this.delegate = delegate;
    }

    /**
     * Starts billing for the instance the app made (once). The delegate hears when billing is
     * ready or has failed.
     */
    public static void makeInstance() {
        if (instance != null && !instance.billingStarted) {
            instance.startBilling();
        }
    }

    public static IAManager getInstance() {
        return instance;
    }

    //region Billing start

    private void startBilling() {
        billingStarted = true;
        // With no billing service, start-up ends here as a failure: listeners hear the bind error,
        // and the delegate is still told that start-up finished.
        if (!BillingProcessor.isIabServiceAvailable(context)) {
            Log.i(LOG_TAG, "billing service unavailable");
            billingFailed(Constants.BILLING_ERROR_BIND_PLAY_STORE_FAILED, null);
            return;
        }
        billingProcessor = BillingProcessor.newBillingProcessor(context, null, billingHandler);
        billingProcessor.initialize();
    }

    private final BillingProcessor.IBillingHandler billingHandler = new BillingProcessor.IBillingHandler() {
        @Override
        public void onBillingInitialized() {
            // billingReady is set first because loadIAPList returns early without it. Owned
            // purchases are refreshed before the listing so that each item's purchased flag
            // reflects the store.
            billingReady = true;
            refreshOwnedPurchases();
            loadIAPList(context);
            notifyDelegate();
        }

        @Override
        public void onPurchaseHistoryRestored() {
            refreshOwnedPurchases();
        }

        @Override
        public void onProductPurchased(String productId, TransactionDetails details) {
            // The library's subscription state decides which set takes the id. Each listener then
            // gets the transaction first and the bare id second.
            boolean isSubscription = billingProcessor != null && billingProcessor.isSubscribed(productId);
            (isSubscription ? ownedSubscriptions : ownedProducts).add(productId);
            latestTransaction = details;
            for (IACallback listener : listeners) {
                listener.onPurchaseItem(details);
                listener.onPurchaseItem(productId);
            }
        }

        @Override
        public void onBillingError(int errorCode, Throwable error) {
            // Before initialization an error means start-up failed, which also releases the
            // delegate; afterwards the error only reaches the listeners.
            if (!billingReady) {
                billingFailed(errorCode, error);
                return;
            }
            for (IACallback listener : listeners) {
                listener.onBillingError(errorCode, error);
            }
        }
    };

    private void billingFailed(int errorCode, Throwable error) {
        for (IACallback listener : listeners) {
            listener.onBillingError(errorCode, error);
        }
        notifyDelegate();
    }

    private void notifyDelegate() {
        // Posted rather than called directly, so the delegate always runs on the main thread, and
        // both the success and failure paths can call this without it firing twice.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!delegateNotified && delegate != null) {
                    delegateNotified = true;
                    delegate.onBillingInitialized();
                }
            }
        });
    }

    private void refreshOwnedPurchases() {
        if (billingProcessor == null) return;
        // Reloads the store's records first, then replaces both sets wholesale, so ids the store
        // no longer reports are dropped.
        billingProcessor.loadOwnedPurchasesFromGoogle();
        ownedProducts.clear();
        ownedProducts.addAll(billingProcessor.listOwnedProducts());
        ownedSubscriptions.clear();
        ownedSubscriptions.addAll(billingProcessor.listOwnedSubscriptions());
    }

    //endregion

    //region Store listing

    public boolean inAppsLoaded() {
        return inAppsLoaded;
    }

    /**
     * Loads the store listing (price, currency) of the app's products. Needs billing to be ready;
     * until then the list stays unloaded.
     */
    public void loadIAPList(Context context) {
        // Returns with inAppsLoaded unchanged when billing is not ready; the call from
        // onBillingInitialized loads the list once billing is ready.
        if (!billingReady || billingProcessor == null) return;

        ArrayList<InAppProduct> products = ConfigurationFetcher.getInstance().getInAppProducts();
        ArrayList<String> managedIds = new ArrayList<>();
        ArrayList<String> subscriptionIds = new ArrayList<>();
        // Configured products are split by type because managed items and subscriptions are
        // queried through separate listing calls; an empty group is not queried.
        for (InAppProduct product : products) {
            (Constants.PRODUCT_TYPE_SUBSCRIPTION.equals(product.getProductType()) ? subscriptionIds : managedIds).add(product.getProductId());
        }

        ArrayList<SkuDetails> details = new ArrayList<>();
        List<SkuDetails> managed = managedIds.isEmpty() ? null : billingProcessor.getPurchaseListingDetails(managedIds);
        List<SkuDetails> subscriptions = subscriptionIds.isEmpty() ? null : billingProcessor.getSubscriptionListingDetails(subscriptionIds);
        if (managed != null) details.addAll(managed);
        if (subscriptions != null) details.addAll(subscriptions);
        // If the store returned nothing, the previous items and the loaded flag are kept.
        if (details.isEmpty()) return;

        inAppItems.clear();
        for (SkuDetails sku : details) {
            BaseInAppItem item = new BaseInAppItem();
            item.setIdentifier(sku.productId);
            item.setType(sku.isSubscription ? Constants.PRODUCT_TYPE_SUBSCRIPTION : Constants.PRODUCT_TYPE_MANAGED);
            item.setProductPriceText(sku.priceText);
            item.setProductPriceValue(sku.priceValue == null ? 0 : sku.priceValue);
            item.setCurrencyCode(sku.currency);
            item.setCurrencySymbol(java.util.Currency.getInstance(sku.currency).getSymbol());
            // The purchased flag is a snapshot taken at load time, and later purchases do not
            // update it.
            item.setIsPurchased(isPurchased(sku.productId) || isSubscribed(sku.productId));
            // Days come from the configured product whose id matches ignoring case; with several
            // matches the last one wins.
            for (InAppProduct product : products) {
                if (product.getProductId().equalsIgnoreCase(sku.productId)) item.setDays(product.getDays());
            }
            inAppItems.add(item);
        }
        inAppsLoaded = true;
    }

    //endregion

    //region Ownership

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    public boolean isSubscribed(String productId) {
        return ownedSubscriptions.contains(productId);
    }

    public List<String> listActiveInApp() {
        return new ArrayList<>(ownedProducts);
    }

    public List<String> listActiveSubscription() {
        return new ArrayList<>(ownedSubscriptions);
    }

    /**
     * @return whether an owned product unlocks the feature: one whose store item names the
     * feature, or one with no list of features (it unlocks them all)
     */
    public boolean isPremiumForFeature(String feature) {
        // An owned id with no matching loaded item, or an item that lists no features, unlocks
        // everything. So before the listing loads, any owned id makes this return true.
        for (String productId : allOwned()) {
            BaseInAppItem item = findItem(productId);
            if (item == null || item.getFeaturesToUnlock().length == 0
                    || Arrays.asList(item.getFeaturesToUnlock()).contains(feature)) {
                return true;
            }
        }
        return false;
    }

    private List<String> allOwned() {
        // Products come first, then subscriptions, each in the order added, so the last entry is
        // the last subscription when there is one.
        ArrayList<String> owned = new ArrayList<>(ownedProducts);
        owned.addAll(ownedSubscriptions);
        return owned;
    }

    private BaseInAppItem findItem(String productId) {
        for (BaseInAppItem item : inAppItems) {
            if (item.equals(productId)) return item;
        }
        return null;
    }

    //endregion

    //region Purchase

    public void addListener(IACallback callback) {
        // Ignores null and duplicates, so makePurchase can register the same callback on every
        // call.
        if (callback != null && !listeners.contains(callback)) listeners.add(callback);
    }

    public void removeListener(IACallback callback) {
        listeners.remove(callback);
    }

    /**
     * Opens the store's purchase flow. The callback (and every listener) hears the purchase or the
     * billing error; while billing is unavailable it hears an error at once.
     */
    public void makePurchase(Activity activity, String productId, boolean isSubscription, IACallback callback) {
        // The callback is registered before anything else so it hears onProductPurchased, and it
        // stays registered until removeListener.
        addListener(callback);
        if (!billingReady || billingProcessor == null) {
            if (callback != null) {
                // This early error goes only to the callback, not to the other listeners.
                callback.onBillingError(Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE, null);
            }
            return;
        }
        String developerPayload = (isSubscription ? Constants.PRODUCT_TYPE_SUBSCRIPTION : Constants.PRODUCT_TYPE_MANAGED) + ":" + productId;
        boolean started = isSubscription
                ? billingProcessor.subscribe(activity, productId, developerPayload)
                : billingProcessor.purchase(activity, productId, developerPayload);
        // A flow that fails to start is reported only to the callback, with the same code as the
        // not-ready case.
        if (!started && callback != null) {
            callback.onBillingError(Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE, null);
        }
    }

    /**
     * Hands the store's purchase result to the billing library.
     *
     * @return whether the result belonged to a purchase
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when no billing processor exists (billing unavailable or not started), so
        // the caller handles the result itself.
        return billingProcessor != null && billingProcessor.handleActivityResult(requestCode, resultCode, data);
    }

    //endregion

    //region Parameters

    /**
     * Adds the user's purchase state and the store prices to the given analytics / popup parameters.
     */
    public void addFitnessStoreParamsToGivenJson(Map<String, Object> json) {
        List<String> owned = allOwned();
        // The last owned id is treated as current. With products {a} and subscriptions {s1} it is
        // s1; with nothing owned it is the empty string and isPremium is false.
        String currentId = owned.isEmpty() ? "" : owned.get(owned.size() - 1);
        BaseInAppItem currentItem = findItem(currentId);

        json.put("isPremium", !owned.isEmpty());
        json.put("Current Premium Id", currentId);
        json.put("Current Premium Ids", new JSONArray(owned).toString());
        json.put("Current Premium Products Ids", android.text.TextUtils.join(",", owned));
        json.put("Current Premium IAP Type", currentItem == null ? "" : currentItem.getType());
        json.put("Current Premium IAP Trial Duration", currentItem == null || currentItem.getTrialDuration() == null ? 0 : currentItem.getTrialDuration());
        json.put("OnTrialInCurrentPremium", currentItem != null && currentItem.getTrialDuration() != null && currentItem.getTrialDuration().intValue() > 0);

        JSONArray prices = new JSONArray();
        String currencyCode = "";
        String currencySymbol = "";
        // Each item adds id:price, and the currency fields keep the values of the last item, or
        // empty strings when nothing is loaded.
        for (BaseInAppItem item : inAppItems) {
            prices.put(item.getIdentifier() + ":" + item.getProductPriceValue());
            currencyCode = item.getCurrencyCode();
            currencySymbol = item.getCurrencySymbol();
        }
        json.put("premium_IAP_prices", prices.toString());
        json.put("PR_CurrencyCode", currencyCode);
        json.put("PR_CurrencySymbol", currencySymbol);

        // Empty until a purchase completes in this run, since latestTransaction is only set in
        // onProductPurchased.
        json.put("Latest purchase receipt", latestTransaction == null ? "" : latestTransaction.purchaseInfo.responseData);
        json.put("Latest purchase signature", latestTransaction == null ? "" : latestTransaction.purchaseInfo.signature);
    }

    //endregion

    /**
     * Hears purchases and billing errors. Override what you need.
     */
    public static class IACallback {

        /**
         * Called before the string overload for the same purchase.
         */
        public void onPurchaseItem(TransactionDetails details) {
        }

        public void onPurchaseItem(String productId) {
        }

        public void onBillingError(int errorCode, Throwable error) {
        }
    }
}
