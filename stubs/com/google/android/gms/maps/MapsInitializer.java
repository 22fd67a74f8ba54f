/*
 * Stand-in for Google Play services' com.google.android.gms.maps.MapsInitializer: the map stand-in needs
 * no set-up, so initialising always succeeds.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

public final class MapsInitializer {

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
