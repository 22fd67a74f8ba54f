/*
 * Base for the ad wrappers, with two services. The first is a banner-removed listener list that is
 * static and so shared by every ad object in the process. The second is a per-instance
 * connectivity receiver that calls onNetworkAvailable when a network connects. Subclasses supply
 * the Context used to register the receiver. They must call unregisterNetworkReceiver, directly or
 * through onDestroy, to release it.
 */
package com.nortedex.running.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

abstract class BaseAdClass {

    /**
     * Static, so a notification from any ad instance reaches the listeners of all instances; it is
     * created lazily and rejects duplicates.
     */
    private static ArrayList<OnBannerRemovedListener> mListeners;
    private boolean receiverRegistered;

    protected abstract Context getContext();

    protected abstract void onNetworkAvailable();

    public void registerOnBannerRemovedListener(OnBannerRemovedListener listener) {
        if (mListeners == null) {
            mListeners = new ArrayList<>();
        }
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterOnBannerRemovedListener(OnBannerRemovedListener listener) {
        if (mListeners == null) return;
        mListeners.remove(listener);
    }

    void notifyOnBannerRemoved() {
        if (mListeners != null) {
            // Walks a copy, so a listener that unregisters during its callback does not change the
            // list being iterated.
            ArrayList<OnBannerRemovedListener> listeners = new ArrayList<>(mListeners);
            for (OnBannerRemovedListener listener : listeners) {
                listener.onBannerRemoved();
            }
        }
    }

    void registerNetworkReceiver() {
        // The flag stops the same receiver from being registered twice; if registration throws,
        // the flag stays false and a later call tries again.
        if (!receiverRegistered && getContext() != null) {
            try {
                IntentFilter intentFilter = new IntentFilter(
                        ConnectivityManager.CONNECTIVITY_ACTION);
                getContext().registerReceiver(networkChangeReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                receiverRegistered = true;
            } catch (Exception ignored) {
            }
        }
    }

    void unregisterNetworkReceiver() {
        if (receiverRegistered && getContext() != null) {
            try {
                getContext().unregisterReceiver(networkChangeReceiver);
            } catch (Exception ignored) {
            }
            // The flag is cleared even if unregistering throws, so later code never treats the
            // receiver as still registered.
            receiverRegistered = false;
        }
    }

    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Fires on every connectivity broadcast that reports a connected or connecting network
            // while the receiver stays registered, not just on the first one.
            if (activeNetwork != null) {
                if (activeNetwork.isConnectedOrConnecting()) {
                    onNetworkAvailable();
                }
            }
        }
    };

    public void onDestroy() {
        unregisterNetworkReceiver();
    }
}
