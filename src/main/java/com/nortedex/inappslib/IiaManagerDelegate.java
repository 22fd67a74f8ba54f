package com.nortedex.inappslib;

/**
 * What the app hears from the IAManager while it starts.
 */
public interface IiaManagerDelegate {

    /**
     * Billing finished starting: either the store's billing service is ready and the user's
     * purchases are known, or billing is unavailable (no store, no connection) and the user owns
     * nothing as far as this run knows. Called once, on the main thread.
     */
    void onBillingInitialized();
}
