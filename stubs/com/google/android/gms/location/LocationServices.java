/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices: the location API
 * to build a GoogleApiClient with, and the FusedLocationApi stand-in that serves it.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
