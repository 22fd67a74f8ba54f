/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlayOptions: the tile
 * provider of an overlay to add to the map stand-in.
 */
package com.google.android.gms.maps.model;

public final class TileOverlayOptions {

    private TileProvider tileProvider;

    public TileOverlayOptions tileProvider(TileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
