/*
 * Stand-in for Google Play services' com.google.android.gms.maps.model.TileOverlay: an overlay kept by
 * the map stand-in; its provider draws the tiles when asked.
 */
package com.google.android.gms.maps.model;

public final class TileOverlay {

    private final TileProvider tileProvider;

    public TileOverlay(TileOverlayOptions options) {
        this.tileProvider = options.getTileProvider();
    }
}
