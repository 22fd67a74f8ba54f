/*
 * Stand-in for Google Play services' com.google.android.gms.maps.OnMapReadyCallback: told when the
 * MapView stand-in hands over its GoogleMap.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
