/*
 * Extends the Google map view to show a live workout route and follow the runner with the camera.
 * initMapView must run first: it requests the map, creates the BSplineThread with this view as its
 * message callback, a main-looper handler and the three polyline styles. Route sections passed to
 * drawRoute or drawPausedRoute go to that thread; its results arrive in handleMessage and are
 * drawn on the main thread by UpdateMapOnUIThread, which updates the current active or paused
 * polyline and moves the camera at most every three seconds while following is on. Touching the
 * map stops following and the custom my-location button resumes it. restoreRouteIfExist redraws a
 * saved route, deferring itself until onMapReady when the map is not yet available.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.nortedex.running.R;
import com.nortedex.running.helpers.GPSManagerBindHelper;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunPermissionHelper;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.running.threads.BSplineThread;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class RunningMapView extends MapView implements OnMapReadyCallback, Handler.Callback {

    private static final float MAP_ZOOM_LEVEL = 17;
    /**
     * Minimum gap between camera moves triggered by route updates: 3000 ms.
     */
    private static final long DEFAULT_CAMERA_MOVE_INTERVALS = TimeUnit.SECONDS.toMillis(3);
    private GoogleMap mGoogleMap;
    /**
     * Null means the next update of that kind adds a new polyline instead of replacing the points
     * of the existing one.
     */
    private Polyline pausedPolyline;
    private Polyline polyline;
    /**
     * Background line of whichever active or paused segment was started last; each update sets its
     * points together with the foreground line.
     */
    private Polyline polylineBg;
    private PolylineOptions polylineOptionsBG;
    private PolylineOptions polylineOptions;
    private PolylineOptions pausedPolylineOptions;
    private BSplineThread bSplineThread;
    /**
     * Restore request saved while the map is not ready; onMapReady posts it once the map exists.
     */
    private Runnable pendingRestoreTask;
    private Handler mHandler;
    private View myLocationBtn;
    /**
     * Touch on the overlay sets this false, the my-location button sets it true.
     */
    private boolean shouldAnimateCamera = true;
    /**
     * Latest smoothed points received in handleMessage, reused by restoreRouteIfExist to redraw
     * the current segment.
     */
    private ArrayList<LatLng> lastActiveMapRoutePart;
    /**
     * Time of the last camera move attempt, used to throttle moves from route updates.
     */
    private long lastCameraMoveTime;
    private LatLng lastKnownPoint;

    public RunningMapView(Context context) {
        super(context);
    }

    public RunningMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RunningMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Turning following on recentres the camera at once on lastKnownPoint; moveCameraToPoint
     * ignores a null point or a map that is not ready.
     */
    public void setShouldAnimateCamera(boolean shouldAnimateCamera) {
        this.shouldAnimateCamera = shouldAnimateCamera;

        if (shouldAnimateCamera) {
            moveCameraToPoint(lastKnownPoint);
        }
    }

    /**
     * Returns the used map pointer
     *
     * @return the GoogleMaps pointer used in this class
     */
    public GoogleMap getGoogleMap() {
        return mGoogleMap;
    }

    /**
     * Makes the next paused update add a new polyline pair so a fresh pause section is not joined
     * to the previous one.
     */
    public void addNewPauseRoute() {
        pausedPolyline = null;
    }

    /**
     * Same as addNewPauseRoute, for active route sections.
     */
    public void addNewRoutePart() {
        polyline = null;
    }

    /**
     * Inits the view's required elements: map route styling, bspline calculation thread and map
     */
    public void initMapView() {
        // The map loads asynchronously; until onMapReady runs mGoogleMap stays null and drawing,
        // camera moves and restores are skipped or deferred.
        getMapAsync(this);
        bSplineThread = new BSplineThread(this);
        mHandler = new Handler(Looper.getMainLooper());

        int routeBG = Utils.getColor(getContext(), R.color.map_route_background);

        //polyline bg
        polylineOptionsBG = new PolylineOptions();
        polylineOptionsBG.color(routeBG);
        // The 8 dp background line sits under 5 dp foreground lines, so it shows as a 1.5 dp
        // border on each side.
        polylineOptionsBG.width(Utils.dpToPix(getContext(), 8));
        polylineOptionsBG.zIndex(0);

        //polyline
        polylineOptions = new PolylineOptions();
        polylineOptions.color(Utils.getColor(getContext(), R.color.green));
        polylineOptions.width(Utils.dpToPix(getContext(), 5));
        polylineOptions.zIndex(1);

        //paused polyline
        pausedPolylineOptions = new PolylineOptions();
        pausedPolylineOptions.color(Utils.getColor(getContext(), R.color.map_route_paused));
        pausedPolylineOptions.width(Utils.dpToPix(getContext(), 5));
        // Z indexes stack background at 0, active route at 1 and paused route at 2, so paused
        // sections draw on top.
        pausedPolylineOptions.zIndex(2);
    }

    /**
     * Sends a route section from the map view to calculate the route's bspline
     *
     * @param routePart route part section to be sent to the bspline calculation
     */
    public void drawRoute(ArrayList<F22LocationPoint> routePart) {
        // Empty or invalid sections are dropped; otherwise the section goes to the spline thread
        // flagged as active and is drawn later from handleMessage.
        if (!RunningUtils.isValidArrayListAndHasValue(routePart)) {
            return;
        }

        bSplineThread.startBSpline(routePart, false);
    }

    public void drawPausedRoute(ArrayList<F22LocationPoint> routePart) {
        if (!RunningUtils.isValidArrayListAndHasValue(routePart)) {
            return;
        }

        // Same path as drawRoute but flagged as paused, so the result updates the paused polyline.
        bSplineThread.startBSpline(routePart, true);
    }

    /**
     * Returns the saved map type to be used in the map view
     *
     * @return map type value
     */
    private int getMapTypeFromSettings() {
        // Stored setting 1 maps to hybrid, 2 to satellite and any other value to the normal map.
        int mapType = AppSettings.getMapType();

        switch (mapType) {
            case 1:
                return GoogleMap.MAP_TYPE_HYBRID;
            case 2:
                return GoogleMap.MAP_TYPE_SATELLITE;
            default:
                return GoogleMap.MAP_TYPE_NORMAL;
        }
    }

    public void stopBSplineThread() {
        if (bSplineThread != null) {
            bSplineThread.quit();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // The location layer is enabled only with location permission; the built-in button is
        // hidden because a custom one is added below.
        if (RunPermissionHelper.isLocationGranted(getContext())) {
            mGoogleMap.setMyLocationEnabled(true);
        }

        //disable google map toolbar
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        //disable google compass button
        mGoogleMap.getUiSettings().setCompassEnabled(false);
        //disable google myLocation button
        mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
        //disable google indoor level picker
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        //get preferred map type from settings and set it to the map view

        mGoogleMap.setMapType(getMapTypeFromSettings());

        mGoogleMap.setBuildingsEnabled(false);

        mGoogleMap.setIndoorEnabled(false);

        //set the inner look style of the map
        mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.active_workout_map_style));

        // Falls back to 0,0 when the GPS service is not bound; if the returned last known location
        // is null, moveCameraToPoint leaves the camera where it is.
        LatLng location = new LatLng(0, 0);
        if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            // get last know location
            location = GPSManagerBindHelper.getInstance().getGpsManagerService().getLastKnownLocation();
        }
        // animate camera to location
        lastKnownPoint = location;
        moveCameraToPoint(location);

        // The custom button and touch overlay are added only once the map exists, so
        // setMyLocationButtonEnable has no effect before this.
        addMyLocationButton();
        addTouchView();

        // Replays a restore requested before the map was ready, posted so it runs on the main
        // thread after this callback returns.
        if (pendingRestoreTask != null) {
            post(pendingRestoreTask);
        }
    }

    private void moveCameraToPoint(LatLng location) {
        // The timestamp is set before the null checks, so even a skipped move restarts the
        // three-second throttle.
        lastCameraMoveTime = System.currentTimeMillis();

        if (mGoogleMap == null || location == null) {
            return;
        }

        // animate camera to location
        CameraUpdate updateLocation = CameraUpdateFactory.newLatLngZoom(location, MAP_ZOOM_LEVEL);
        mGoogleMap.animateCamera(updateLocation);
    }

    /**
     * Adds a custom view to the map view to addTouchListener the camera movement functionality
     */
    private void addTouchView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.map_view_touch, this, false);
        addView(view);

        // Any touch on the overlay stops camera following; the listener returns false so it does
        // not consume the event itself.
        view.setOnTouchListener(new DispatchTouch());
    }

    /**
     * Adds a custom my-location button to the map view that resumes the camera following
     */
    private void addMyLocationButton() {
        myLocationBtn = LayoutInflater.from(getContext()).inflate(R.layout.my_location_button, this, false);
        addView(myLocationBtn);

        myLocationBtn.setOnClickListener(new OnMyLocationClickListener());
    }

    /**
     * Only fades the button to full or 30% opacity over 170 ms; its click listener stays attached
     * either way.
     */
    public void setMyLocationButtonEnable(boolean enabled) {
        if (myLocationBtn != null) {
            myLocationBtn
                    .animate()
                    .alpha(enabled ? 1 : 0.3f)
                    .setDuration(170)
                    .start();
        }

    }


    /**
     * This method updates the user location on the map view
     *
     * @param location the new user locations
     */
    public void setUserLocation(F22LocationPoint location) {
        // Moves the camera on every call without checking shouldAnimateCamera or the throttle, and
        // records the point for later recentring.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        lastKnownPoint = latLng;

        moveCameraToPoint(latLng);
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isPause;

        // msg.obj is cast unchecked to a list of LatLng, and the bundle is read for the
        // BSpline.isPause flag.
        lastActiveMapRoutePart = (ArrayList<LatLng>) msg.obj;

        isPause = msg.getData().getBoolean("BSpline.isPause");

        // Posting to the main-looper handler keeps polyline edits on the main thread whatever
        // thread delivers the message.
        mHandler.post(new UpdateMapOnUIThread(lastActiveMapRoutePart, isPause));

        return true;
    }

    public void restoreRouteIfExist(boolean isActive, ArrayList<ArrayList<F22LocationPoint>> routeParts, ArrayList<ArrayList<F22LocationPoint>> pausedRouteParts) {
        // When the map is not ready the arguments are kept in a runnable for onMapReady; a later
        // call replaces an earlier pending one.
        if (mGoogleMap == null) {
            pendingRestoreTask = new RestoreRouteIfExistRunn(isActive, routeParts, pausedRouteParts);
            return;
        } else {
            pendingRestoreTask = null;
        }

        // For first move to user location
        if (GPSManagerBindHelper.getInstance().isGpsManagerBound()) {
            lastKnownPoint = GPSManagerBindHelper.getInstance().getGpsManagerService().getLastKnownLocation();
        }
        // Clear map
        mGoogleMap.clear();

        // Add active route
        if (RunningUtils.isValidArrayListAndHasValue(routeParts)) {
            for (ArrayList<F22LocationPoint> routePart : routeParts) {
                // Each saved section is smoothed here on the calling thread rather than through
                // the spline thread, and gets its own background and foreground polyline, so
                // sections stay separate.
                ArrayList<LatLng> smoothMapRoute = RouteUtils.getSmoothMapRoute(routePart);

                if (RunningUtils.isValidArrayListAndHasValue(smoothMapRoute)) {
                    Polyline polylineBg = mGoogleMap.addPolyline(polylineOptionsBG);
                    Polyline polyline = mGoogleMap.addPolyline(polylineOptions);

                    polylineBg.setPoints(smoothMapRoute);
                    polyline.setPoints(smoothMapRoute);
                }
            }
        }

        // Add paused route
        if (RunningUtils.isValidArrayListAndHasValue(pausedRouteParts)) {
            for (ArrayList<F22LocationPoint> routePart : pausedRouteParts) {
                ArrayList<LatLng> smoothMapRoute = RouteUtils.getSmoothMapRoute(routePart);

                if (RunningUtils.isValidArrayListAndHasValue(smoothMapRoute)) {
                    Polyline polylineBg = mGoogleMap.addPolyline(polylineOptionsBG);
                    Polyline polyline = mGoogleMap.addPolyline(pausedPolylineOptions);

                    polylineBg.setPoints(smoothMapRoute);
                    polyline.setPoints(smoothMapRoute);
                }
            }
        }

        // Add new polyline part
        if (isActive) {
            // Only the reference matching the current state is cleared, so the next spline result
            // for that state starts a new polyline.
            addNewRoutePart();
        } else {
            addNewPauseRoute();
        }

        // update map
        mHandler.post(new UpdateMapOnUIThread(lastActiveMapRoutePart, !isActive));
    }

    private class DispatchTouch implements OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            setShouldAnimateCamera(false);
            return false;
        }
    }

    private class OnMyLocationClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            setShouldAnimateCamera(true);
        }
    }

    /**
     * Async updater for the map view
     */
    private class UpdateMapOnUIThread implements Runnable {
        private ArrayList<LatLng> mapRoute;
        private boolean isPaused;

        UpdateMapOnUIThread(ArrayList<LatLng> mapRoute, boolean isPaused) {
            this.mapRoute = mapRoute;
            this.isPaused = isPaused;
        }

        @Override
        public void run() {
            // Nothing is drawn before the map is ready or for an empty result.
            if (mGoogleMap == null || !RunningUtils.isValidArrayListAndHasValue(mapRoute)) {
                return;
            }

            if (isPaused) {
                // A new polyline pair is added only after addNewPauseRoute or addNewRoutePart
                // cleared the reference; otherwise the existing line's points are replaced by this
                // result.
                if (pausedPolyline == null) {
                    polylineBg = mGoogleMap.addPolyline(polylineOptionsBG);
                    pausedPolyline = mGoogleMap.addPolyline(pausedPolylineOptions);
                }

                polylineBg.setPoints(mapRoute);
                pausedPolyline.setPoints(mapRoute);
            } else {
                if (polyline == null) {
                    polylineBg = mGoogleMap.addPolyline(polylineOptionsBG);
                    polyline = mGoogleMap.addPolyline(polylineOptions);
                }

                polylineBg.setPoints(mapRoute);
                polyline.setPoints(mapRoute);
            }

            // Follows the last route point only when following is on and more than 3000 ms have
            // passed since the last move: after a move at 10000 ms, an update at 12500 ms is
            // skipped and one at 13100 ms moves the camera.
            if (shouldAnimateCamera && System.currentTimeMillis() - lastCameraMoveTime > DEFAULT_CAMERA_MOVE_INTERVALS) {
                lastKnownPoint = new LatLng(mapRoute.get(mapRoute.size() - 1).latitude, mapRoute.get(mapRoute.size() - 1).longitude);

                moveCameraToPoint(lastKnownPoint);
            }
        }
    }

    /**
     * Holds restoreRouteIfExist's arguments so the call can be replayed once the map is ready.
     */
    private class RestoreRouteIfExistRunn implements Runnable {

        boolean isWorkoutActive;
        ArrayList<ArrayList<F22LocationPoint>> pausedRouteParts;
        ArrayList<ArrayList<F22LocationPoint>> routeParts;

        RestoreRouteIfExistRunn(boolean isWorkoutActive, ArrayList<ArrayList<F22LocationPoint>> routeParts, ArrayList<ArrayList<F22LocationPoint>> pausedRouteParts) {
            this.isWorkoutActive = isWorkoutActive;
            this.pausedRouteParts = pausedRouteParts;
            this.routeParts = routeParts;
        }

        @Override
        public void run() {
            restoreRouteIfExist(isWorkoutActive, routeParts, pausedRouteParts);
        }
    }
}
