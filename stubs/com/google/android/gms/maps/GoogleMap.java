/*
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (Play services, which draws
 * real maps, is missing on these machines): it keeps what it is given (polylines, markers, tile
 * overlays, map type and style, padding, camera, UI settings) and shows it through plain getters. The
 * camera fits bounds as the Maps SDK does (256 dp tiles, Web Mercator); callbacks run on the main thread;
 * a snapshot draws the kept polylines on a plain background of the map's size.
 */
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlay> tileOverlays = new ArrayList<>();
    private int mapType = MAP_TYPE_NORMAL;
    private MapStyleOptions mapStyle;
    private boolean buildingsEnabled = true;
    private boolean indoorEnabled = true;
    private boolean myLocationEnabled;
    private int[] padding = new int[4];
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(MapView mapView) {
        this.mapView = mapView;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    /**
     * Unlike the Maps SDK, which returns false when the style has problems, this stub only keeps
     * the style and returns true without reading it.
     */
    public boolean setMapStyle(MapStyleOptions style) {
        mapStyle = style;
        return true;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    /**
     * No location permission check here; the Maps SDK throws SecurityException when the permission
     * is missing.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding = new int[]{left, top, right, bottom};
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public List<Polyline> getPolylines() {
        return polylines;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public TileOverlay addTileOverlay(TileOverlayOptions options) {
        TileOverlay overlay = new TileOverlay(options);
        tileOverlays.add(overlay);
        return overlay;
    }

    public List<TileOverlay> getTileOverlays() {
        return tileOverlays;
    }

    /** Removes every polyline, marker and tile overlay. */
    public void clear() {
        polylines.clear();
        markers.clear();
        tileOverlays.clear();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback == null) {
            return;
        }
        // Nothing is left to render, so the map counts as loaded right away.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = positionFor(update);
    }

    /**
     * durationMs is ignored: the camera jumps at once, and onFinish and then the idle listener run
     * on a later main-thread turn; unlike the Maps SDK, no animation runs and onCancel is never
     * called.
     */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        cameraPosition = positionFor(update);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /**
     * Markers and tile overlays are kept but not drawn into the snapshot, unlike the Maps SDK's
     * rendered map.
     */
    public void snapshot(final SnapshotReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onSnapshotReady(drawSnapshot());
            }
        });
    }

    private CameraPosition positionFor(CameraUpdate update) {
        if (update.bounds == null) {
            return new CameraPosition(update.target, clampZoom(update.zoom));
        }
        // Before layout, the size falls back to the layout params or the screen; the Maps SDK
        // instead throws IllegalStateException for a bounds update without a size when the map has
        // not been laid out.
        int[] size = mapSize();
        int width = update.width > 0 ? update.width : size[0] - padding[0] - padding[2];
        int height = update.height > 0 ? update.height : size[1] - padding[1] - padding[3];
        float tilePixels = 256f * mapView.getResources().getDisplayMetrics().density;
        LatLngBounds bounds = update.bounds;
        double lonSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lonSpan < 0) {
            lonSpan += 360.0;
        }
        double latSpan = (mercatorY(bounds.northeast.latitude) - mercatorY(bounds.southwest.latitude)) / (2 * Math.PI);
        double zoom = MAX_ZOOM;
        if (lonSpan > 0) {
            zoom = Math.min(zoom, log2((width - 2.0 * update.padding) / (tilePixels * lonSpan / 360.0)));
        }
        if (latSpan > 0) {
            zoom = Math.min(zoom, log2((height - 2.0 * update.padding) / (tilePixels * latSpan)));
        }
        return new CameraPosition(bounds.getCenter(), clampZoom((float) zoom));
    }

    private static float clampZoom(float zoom) {
        return Float.isNaN(zoom) ? MIN_ZOOM : Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private static double mercatorY(double latitude) {
        double radians = Math.toRadians(Math.max(-85.0, Math.min(85.0, latitude)));
        return Math.log(Math.tan(Math.PI / 4 + radians / 2));
    }

    /** The MapView's size; before layout, the size its layout params ask for, else the screen's. */
    private int[] mapSize() {
        int width = mapView.getWidth();
        int height = mapView.getHeight();
        ViewGroup.LayoutParams params = mapView.getLayoutParams();
        DisplayMetrics metrics = mapView.getResources().getDisplayMetrics();
        if (width <= 0) {
            width = params != null && params.width > 0 ? params.width : metrics.widthPixels;
        }
        if (height <= 0) {
            height = params != null && params.height > 0 ? params.height : metrics.heightPixels;
        }
        return new int[]{width, height};
    }

    private Bitmap drawSnapshot() {
        int[] size = mapSize();
        Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(0xE8, 0xE8, 0xE0));
        double worldPixels = 256.0 * mapView.getResources().getDisplayMetrics().density * Math.pow(2, cameraPosition.zoom);
        double centerX = worldX(cameraPosition.target.longitude, worldPixels);
        double centerY = worldY(cameraPosition.target.latitude, worldPixels);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : polylines) {
            Path path = new Path();
            List<LatLng> points = polyline.getPoints();
            for (int i = 0; i < points.size(); i++) {
                float x = (float) (worldX(points.get(i).longitude, worldPixels) - centerX + size[0] / 2.0);
                float y = (float) (worldY(points.get(i).latitude, worldPixels) - centerY + size[1] / 2.0);
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setColor(polyline.getColor());
            paint.setStrokeWidth(polyline.getWidth());
            canvas.drawPath(path, paint);
        }
        return bitmap;
    }

    private static double worldX(double longitude, double worldPixels) {
        return (longitude + 180.0) / 360.0 * worldPixels;
    }

    private static double worldY(double latitude, double worldPixels) {
        return (0.5 - mercatorY(latitude) / (2 * Math.PI)) * worldPixels;
    }
}
