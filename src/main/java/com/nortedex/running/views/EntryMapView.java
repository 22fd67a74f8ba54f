/*
 * Shows a recorded route on a Google map with gestures off by default. initMapView derives
 * per-section average speeds and their min and max from the location points, then requests the
 * map. onMapReady configures the map, and onMapLoaded draws the route as a gradient tile overlay
 * given that speed range, adds start and end markers and fits the camera to the route.
 * setMarkersArray adds one hidden marker per full distance split, and reloadMarkers shows a
 * zoom-dependent subset of them; setMapOpen reruns it, and so does onCameraIdle when the zoom
 * changes. Bottom padding set before the map is ready is kept and applied in onMapReady, while
 * setMarkersArray uses mGoogleMap directly and needs onMapReady to have run.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.helpers.Log;
import com.nortedex.running.helpers.RouteUtils;
import com.nortedex.running.helpers.RunningUtils;
import com.nortedex.running.map.GradientRouteTileOverlay;
import com.nortedex.running.map.MapPoint;
import com.nortedex.running.model.AppSettings;
import com.nortedex.running.model.F22LocationPoint;
import com.nortedex.sharedutils.Utils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.ui.IconGenerator;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class EntryMapView extends MapView implements OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraIdleListener{
    //FIELDS
    private GoogleMap mGoogleMap;
    /**
     * Distance split markers in the order they were added; reloadMarkers uses their list index to
     * choose which ones to show.
     */
    private ArrayList<Marker> markers;
    private ArrayList<F22LocationPoint> locationPointsArray;
    private Marker startMarker;
    private Marker runMarker;
    /**
     * Smoothed route points built in addMapRoute. They stay null until the map has loaded, and
     * animateMap checks this before using mapBounds.
     */
    private ArrayList<MapPoint> mapPoints;
    /**
     * Receives every point of mapPoints; build() is only called when mapPoints is non-empty,
     * because it throws on an empty builder.
     */
    private LatLngBounds.Builder mapBounds;
    private EntryMapCallbacks entryMapCallbacks;
    /**
     * Cleared after the first rate-us notification, so that request is made at most once per view
     * instance.
     */
    private boolean shouldNotifyRateUs = true;
    /**
     * The last value passed to setMapOpen; onCameraIdle reuses it when redrawing markers.
     */
    private boolean isMapOpen;
    /**
     * Starts at 0, so the first idle camera at any other zoom triggers a marker reload.
     */
    private float lastZoom;
    private float minSpeed;
    private float maxSpeed;
    private int mapBotPadding;

    public static final int CAMERA_ANIM_DURATION = 500;
    /**
     * These thresholds split marker density into five zoom bands in getInitialIndexForZoom and
     * getIndexJumpsForZoom.
     */
    private static final float MAP_ZOOM_CLOSE = 15.5f;
    private static final float MAP_ZOOM_MIDDLE = 14f;
    private static final float MAP_ZOOM_FAR = 12.5f;
    private static final float MAP_ZOOM_VERY_FAR = 11f;


    public EntryMapView(Context context) {
        super(context);
        markers = new ArrayList<>();
    }

    public EntryMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markers = new ArrayList<>();
    }

    public EntryMapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        markers = new ArrayList<>();
    }


    /**
     * Stores the open state and immediately shows or hides the split markers; if there are no
     * markers yet, it only records the flag.
     */
    public void setMapOpen(boolean isMapOpen){
        this.isMapOpen = isMapOpen;
        reloadMarkers(isMapOpen);
    }
    public void initMapView(ArrayList<F22LocationPoint> locationPoints, EntryMapCallbacks entryMapCallbacks){
        // Callbacks are stored before loading starts so that onMapLoaded can report back.
        this.entryMapCallbacks = entryMapCallbacks;
        initMapView(locationPoints);
    }

    public void initMapView(ArrayList<F22LocationPoint> locationPoints){
        // Speeds are derived once here and later reused by the tile overlay; getMapAsync then
        // leads to onMapReady on the main thread.
        locationPointsArray = RouteUtils.getLocationsArrayWithAverageSpeedPerSection(locationPoints);
        minSpeed = RouteUtils.getMinCourseSpeed(locationPointsArray);
        maxSpeed = RouteUtils.getMaxCourseSpeed(locationPointsArray);
        getMapAsync(this);
    }

    public void setMapBotPadding(int padding){
        mapBotPadding = padding;
        setMapPadding();
    }

    /**
     * Does nothing until the map exists, and onMapReady calls it again so that a padding set
     * earlier is applied. A zero padding makes animateMap use the half-screen framing.
     */
    private void setMapPadding(){
        if (mGoogleMap != null){
            mGoogleMap.setPadding(0,0,0,mapBotPadding);
            animateMap(mapBotPadding == 0);
        }
    }

    /**
     * A setting of 1 gives hybrid, 2 gives satellite and any other value gives normal.
     */
    private int getMapTypeFromSettings(){
        int mapType = GoogleMap.MAP_TYPE_NORMAL;
        switch (AppSettings.getMapType()) {

            case 1: {
                mapType = GoogleMap.MAP_TYPE_HYBRID;
                break;
            }

            case 2: {
                mapType = GoogleMap.MAP_TYPE_SATELLITE;
                break;
            }

            default: {
                mapType = GoogleMap.MAP_TYPE_NORMAL;
            }
        }

        return mapType;
    }

    public void enableGestures(boolean enable){
        if (mGoogleMap != null) mGoogleMap.getUiSettings().setAllGesturesEnabled(enable);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        mGoogleMap.setMapType(getMapTypeFromSettings());
        mGoogleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.workout_entry_map_style));
        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);
        mGoogleMap.getUiSettings().setIndoorLevelPickerEnabled(false);
        // Gestures stay off until enableGestures turns them on. The load and camera-idle listeners
        // registered next start route drawing and zoom tracking.
        mGoogleMap.getUiSettings().setAllGesturesEnabled(false);
        mGoogleMap.setBuildingsEnabled(false);
        mGoogleMap.setIndoorEnabled(false);
        mGoogleMap.setOnMapLoadedCallback(this);
        mGoogleMap.setOnCameraIdleListener(this);
        setMapPadding();
    }

    /**
     * Runs only after addMapRoute has produced points, which also guarantees that mapBounds
     * exists. When isAnimatingToHideBottom is true, the route is fitted into a box the full screen
     * width and half the screen height, with 25 dp of padding. Otherwise it is fitted to the map's
     * own size minus its padding.
     */
    private void animateMap(boolean isAnimatingToHideBottom){

        if (RunningUtils.isValidArrayListAndHasValue(mapPoints)) {
            if (isAnimatingToHideBottom) {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), RunningUtils.getRealScreenSize()[0], (int) (RunningUtils.getRealScreenSize()[1] * 0.5f), Utils.dpToPix(getContext(), 25)), CAMERA_ANIM_DURATION, null);
            } else {
                mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), Utils.dpToPix(getContext(), 25)), CAMERA_ANIM_DURATION, null);
            }
        }
    }

    private void addMapRoute(){
        //Set up the bounds builder
        mapBounds = new LatLngBounds.Builder();

        // The bounds builder is recreated on each call so it never keeps points from an earlier
        // route.
        mapPoints = RouteUtils.getSmoothMapRouteWithPace(locationPointsArray);

        if (RunningUtils.isValidArrayListAndHasValue(mapPoints)){
            for (MapPoint mapPointItem : mapPoints){
                mapBounds.include(mapPointItem.getLatLng());
            }

            addGradientRoute();

            // The first and last smoothed points become the start and end markers. The camera then
            // fits the whole route with a 25 dp margin and no explicit duration.
            LatLng startPoint = mapPoints.get(0).getLatLng();
            LatLng endPoint = mapPoints.get(mapPoints.size() - 1).getLatLng();

            addStartMarker(startPoint);
            addEndMarker(endPoint);
            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds.build(), Utils.dpToPix(getContext(), 25)));
        }
    }

    private void addGradientRoute(){

        // The point collection reads the mapPoints field each time it is asked, so the overlay
        // sees the current list; the min and max speeds come from initMapView.
        GradientRouteTileOverlay tileOverlay = new GradientRouteTileOverlay(getContext(), new GradientRouteTileOverlay.PointCollection() {
            @Override
            public List getPoints() {
                return mapPoints;
            }
        }, minSpeed, maxSpeed);

        mGoogleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileOverlay));
    }

    /**
     * Needs a ready map, because markers are added to mGoogleMap. Partial splits get no marker, so
     * list indices count only full splits.
     */
    public void setMarkersArray(ArrayList<RouteUtils.DistanceSplit> distanceSplitsArray) {
        if (RunningUtils.isValidArrayListAndHasValue(distanceSplitsArray)) {

            for(int i = 0; i < distanceSplitsArray.size(); i++){
                RouteUtils.DistanceSplit layer = distanceSplitsArray.get(i);
                if (!layer.isPartialSplit()) {
                    IconGenerator iconGenerator = new IconGenerator(getContext());
                    // A null background makes the generated bitmap contain only the inflated
                    // layout.
                    iconGenerator.setBackground(null);
                    String mapMarkerText = EntryMapView.getTextForDistance(layer.getMeters());
                    View mapIconView = LayoutInflater.from(getContext()).inflate(R.layout.map_icon, null, false);
                    TextView mapIconText = (TextView) Utils.findView(mapIconView, R.id.map_marker_text);
                    ImageView markerTooltipImage = (ImageView) Utils.findView(mapIconView, R.id.map_marker_icon);
                    // Text longer than two characters gets the long pin: "2" and "10" use the
                    // short pin, while "2.5" uses the long one.
                    int tooltipDrawable = mapMarkerText.length() > 2 ? R.drawable.workoutentry_map_long_pin : R.drawable.workoutentry_map_short_pin;
                    markerTooltipImage.setImageResource(tooltipDrawable);
                    mapIconText.setTypeface(RunningTextView.getFont("gps_regular"));
                    mapIconText.setText(mapMarkerText);
                    iconGenerator.setContentView(mapIconView);
                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.position(layer.getMapPoint());
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon()));
                    Marker marker = mGoogleMap.addMarker(markerOptions);
                    // Every new marker starts invisible until reloadMarkers decides which ones to
                    // show.
                    marker.setAlpha(0f);
                    markers.add(marker);
                }
            }
        }
    }

    /**
     * When the map is closed, every marker is hidden. When it is open, the marker at initialIndex
     * is shown and then every indexJump-th marker after it. initialIndex is always indexJump minus
     * one, so the shown markers are those where i + 1 is a multiple of indexJump. Example: zoom
     * 14.5 gives initialIndex 1 and indexJump 2, so markers 1, 3 and 5 show while 0, 2 and 4 are
     * hidden.
     */
    private void reloadMarkers(boolean isMapOpened){
        if (RunningUtils.isValidArrayListAndHasValue(markers)) {

            int initialIndex = getInitialIndexForZoom();
            int indexJump = getIndexJumpsForZoom();
            int nextIndexToDraw = initialIndex + indexJump;

            for (int i = 0; i < markers.size(); i++) {

                Marker markerItem = markers.get(i);

                // Only provisional; for an open map the checks below set the final alpha.
                if (isMapOpened) markerItem.setAlpha(1f);

                if (!isMapOpened) {
                    markerItem.setAlpha(0f);
                    continue;
                }

                if (i == initialIndex) {
                    markerItem.setAlpha(1f);
                    continue;
                }

                if (i == nextIndexToDraw) {
                    nextIndexToDraw += getIndexJumpsForZoom();
                    markerItem.setAlpha(1f);
                } else {
                    markerItem.setAlpha(0f);
                }
            }
        }
    }

    /**
     * Index of the first marker to show at the current zoom
     */
    private int getInitialIndexForZoom(){
        // The bands are: 15.5 and up gives 0, 14 to 15.5 gives 1, 12.5 to 14 gives 3, 11 to 12.5
        // gives 7, and below 11 gives 15.
        float camZoomLevel = mGoogleMap.getCameraPosition().zoom;
        int indexToJump = 15;
        if (camZoomLevel >= MAP_ZOOM_CLOSE){
            indexToJump = 0;
        }else if(camZoomLevel < MAP_ZOOM_CLOSE && camZoomLevel >= MAP_ZOOM_MIDDLE){
            indexToJump = 1;
        }else if(camZoomLevel < MAP_ZOOM_MIDDLE && camZoomLevel >= MAP_ZOOM_FAR){
            indexToJump = 3;
        }else if(camZoomLevel < MAP_ZOOM_FAR && camZoomLevel >= MAP_ZOOM_VERY_FAR){
            indexToJump = 7;
        }

        return indexToJump;
    }

    /**
     * Set up how many markers to skip and allow a distance between markers
     */
    private int getIndexJumpsForZoom(){
        // Uses the same bands as getInitialIndexForZoom and gives 1, 2, 4, 8 and 16. Each is one
        // more than the matching initial index, so the first visible marker is the indexJump-th
        // one.
        float camZoomLevel = mGoogleMap.getCameraPosition().zoom;
        int indexJump = 16;

        if (camZoomLevel >= MAP_ZOOM_CLOSE){
            indexJump = 1;
        }else if(camZoomLevel < MAP_ZOOM_CLOSE && camZoomLevel >= MAP_ZOOM_MIDDLE){
            indexJump = 2;
        }else if(camZoomLevel < MAP_ZOOM_MIDDLE && camZoomLevel >= MAP_ZOOM_FAR){
            indexJump = 4;
        }else if(camZoomLevel < MAP_ZOOM_FAR && camZoomLevel >= MAP_ZOOM_VERY_FAR){
            indexJump = 8;
        }

        return indexJump;
    }

    /**
     * Added only once; later calls keep the first start position.
     */
    private void addStartMarker(LatLng startPoint){
        if (startMarker == null){
            startMarker = mGoogleMap.addMarker(new MarkerOptions().position(startPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.workoutentry_map_start_run)).anchor(0.5f, 0.5f));
        }
    }

    /**
     * Created once and moved on later calls; an anchor of 0.5, 0.5 centres the icon on the point.
     */
    private void addEndMarker(LatLng endPoint){
        if (runMarker == null){
            runMarker = mGoogleMap.addMarker(new MarkerOptions().position(endPoint).icon(BitmapDescriptorFactory.fromResource(R.drawable.workoutentry_map_end_run)).anchor(0.5f, 0.5f));
        }else{
            runMarker.setPosition(endPoint);
        }
    }

    public interface EntryMapCallbacks{
        void notifyLoaded();
        void notifyShowRateUs();
    }

    /**
     * Route drawing happens on this callback, not in onMapReady. notifyLoaded fires on every load,
     * but the rate-us request fires only the first time.
     */
    @Override
    public void onMapLoaded() {
        addMapRoute();

        if (entryMapCallbacks != null) entryMapCallbacks.notifyLoaded();

        if (shouldNotifyRateUs && entryMapCallbacks != null) {
            entryMapCallbacks.notifyShowRateUs();
            shouldNotifyRateUs = false;
        }
    }

    @Override
    public void onCameraIdle() {

        Log.i("camera: "+ String.valueOf(mGoogleMap.getCameraPosition().zoom));

        // Only zoom changes reload the markers; pans at the same zoom do nothing.
        if (lastZoom != mGoogleMap.getCameraPosition().zoom){
            lastZoom = mGoogleMap.getCameraPosition().zoom;
            reloadMarkers(isMapOpen);
        }
    }

    /**
     * In metric, shows kilometres with up to two decimals and no trailing zeros: 2000 gives "2",
     * 2500 gives "2.5" and 2250 gives "2.25". Otherwise it converts to miles and rounds to two
     * places before formatting. The decimal separator follows the default locale.
     */
    private static String getTextForDistance(double distance){

        DecimalFormat df = new DecimalFormat("0.##");
        df.setDecimalSeparatorAlwaysShown(false);

        String distanceToShow;
        if (AppSettings.isUnitMetric()){

            distanceToShow = df.format((distance/1000));

        }else{

            distance = RunningUtils.MeasurementUnits.metersToMiles(distance);
            distance = RunningUtils.MeasurementUnits.round(distance, 2);
            distanceToShow = df.format(distance);
        }

        return distanceToShow;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measured size is forced to the real screen size whatever the parent asks, so the map
        // always renders at screen size.
        setMeasuredDimension(RunningUtils.getRealScreenSize()[0], RunningUtils.getRealScreenSize()[1]);
    }
}
