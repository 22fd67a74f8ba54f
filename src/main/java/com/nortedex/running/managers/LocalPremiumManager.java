/*
 * Premium features unlock either when VersionTracking reports a version below 57 or when
 * LocalIAManager._isPremium is true.
 */
package com.nortedex.running.managers;

import com.nortedex.sharedutils.version.VersionTracking;

public class LocalPremiumManager{


    private static final int FIRST_VERSION_WITH_EXTRA_LOCKED_PREMIUM_FEATURES = 57;

    public static boolean shouldUnlockPremiumFeatureForOlderVersion()
    {
        return  VersionTracking.getInstance().isLowerVersionAvailable(FIRST_VERSION_WITH_EXTRA_LOCKED_PREMIUM_FEATURES)
                || LocalIAManager._isPremium();
    }

}
