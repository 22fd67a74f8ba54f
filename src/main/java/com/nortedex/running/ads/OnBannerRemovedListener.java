/*
 * Callback that notifyOnBannerRemoved calls on each registered listener so it can hide its banner.
 */
package com.nortedex.running.ads;

public interface OnBannerRemovedListener {
    void onBannerRemoved();
}
