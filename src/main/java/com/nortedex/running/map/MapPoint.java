/*
 * Route point given to GradientRouteTileOverlay: a position, a speed and a paused flag, all fixed
 * in the constructor and exposed read-only through the PointHolder methods.
 */
package com.nortedex.running.map;

import com.google.android.gms.maps.model.LatLng;

public class MapPoint implements GradientRouteTileOverlay.PointHolder {

    private LatLng latLng;
    private float speed;
    private boolean isPaused;

    public MapPoint(LatLng latLng, float speed, boolean isPaused) {
        this.latLng = latLng;
        this.speed = speed;
        this.isPaused = isPaused;
    }

    @Override
    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public float getSpeed() {
        return speed;
    }

    @Override
    public boolean isPaused() {
        return isPaused;
    }

}
