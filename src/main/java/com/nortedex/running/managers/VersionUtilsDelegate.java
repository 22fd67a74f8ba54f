package com.nortedex.running.managers;

import com.nortedex.sharedutils.version.VersionTracking;

/**
 * Tells VersionTracking the version this app runs, as LocalActivityManager states it.
 */
public class VersionUtilsDelegate implements VersionTracking.VersionTrackingDelegate {

    @Override
    public int getCurrentVersionCode() {
        return LocalActivityManager.getInstance().getAppVersionCode();
    }

    @Override
    public String getCurrentVersionName() {
        return LocalActivityManager.getInstance().getAppVersionName();
    }
}
