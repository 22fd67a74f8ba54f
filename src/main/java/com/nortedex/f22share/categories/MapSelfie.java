/*
 * Builds a shareable picture that puts a map of the recorded route next to the user's photo in one
 * of three layouts, with optional distance, calories and duration text. The outer class holds the
 * chosen layout and stats option and writes the route data to a Parcel. The inner generator
 * inflates the layout, adds an off-screen MapView to the activity's container, and once the map is
 * ready fits the camera to the route, draws colored polylines and markers, snapshots and crops the
 * map, and caches it per layout shape. generateImage composes from that cache. If the cached map
 * is missing, it starts a snapshot and returns null, and the finished snapshot later hands a new
 * image to the image-ready listener. setCanvas must run before setElement, setStats or
 * generateImage, because those calls use the generator it creates.
 */
package com.nortedex.f22share.categories;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.f22share.ImageUtils;
import com.nortedex.f22share.R;
import com.nortedex.f22share.Utils;
import com.nortedex.f22share.callbacks.OnElementsReadyListener;
import com.nortedex.f22share.callbacks.OnImageReadyListener;
import com.nortedex.f22share.model.Element;
import com.nortedex.f22share.model.LocationPoint;
import com.nortedex.f22share.model.ParamsObject;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapSelfie extends AbstractCategory implements IDelayable, IImageable, IStatsable, IElement {

    /**
     * Layout IDs. ELEMENT_ID_MAP_ON_TOP uses the wide cached map file, and the other two layouts
     * share the square one (see getCachedMapImageName).
     */
    private static final int ELEMENT_ID_MAP_ON_LEFT = 1;
    private static final int ELEMENT_ID_MAP_ON_BOTTOM = 2;
    private static final int ELEMENT_ID_MAP_ON_TOP = 3;

    /**
     * Set only in setCanvas and null before it. The generator constructor and getElementsAsync
     * both read it, so they depend on setCanvas having run.
     */
    private Context mContext;
    /**
     * The three layout choices in the order top, bottom, left; init makes the first one the
     * default.
     */
    private Element[] mElements;
    /**
     * One of the ELEMENT_ID constants. The generator reads it to choose the views to fill, the map
     * padding and the cache file name.
     */
    private int selectedElementID;
    /**
     * Called with a freshly composed image when an asynchronous map snapshot finishes. If it is
     * null, the snapshot is only cached.
     */
    private OnImageReadyListener onImageReadyListener;

    // *********************************************
    // *******  Stats display properties ***********
    // *********************************************

    private int[] mStatsOptions;
    /**
     * One of the values in mStatsOptions. generateImage reads it: 4 shows three stats, 1 shows
     * distance only, and any other value hides the stats row.
     */
    private int selectedStats;

    // *********************************************
    // ******** Construction and Creation **********
    // *********************************************

    public MapSelfie(ParamsObject paramsObject) {
        // super stores paramsObject. init runs only for a non-empty route, so with an empty route
        // mElements and mStatsOptions stay null.
        super(paramsObject);
        if (shouldAppear())
            init();
    }

    /**
     * Fills the layout elements and derives the stats choices from paramsObject. Both constructors
     * call it.
     */
    private void init() {
        this.mElements = new Element[3];
        Element e0 = new Element();
        e0.setElementID(ELEMENT_ID_MAP_ON_TOP);
        e0.setPathToThumbnail("map_n_selfi_thumb_bg3");

        Element e1 = new Element();
        e1.setElementID(ELEMENT_ID_MAP_ON_BOTTOM);
        e1.setPathToThumbnail("map_n_selfi_thumb_bg2");

        Element e2 = new Element();
        e2.setElementID(ELEMENT_ID_MAP_ON_LEFT);
        e2.setPathToThumbnail("map_n_selfi_thumb_bg1");

        // The map-on-top layout is the default selection.
        selectedElementID = e0.getElementID();

        mElements[0] = e0;
        mElements[1] = e1;
        mElements[2] = e2;

        // Stats options: 4 = distance, duration and calories; 1 = distance; 0 = no stats
        List<Integer> statsOptions = new ArrayList<>();
        // Option 4 needs all three values present, and its distance test is the same as option
        // 1's, so 4 never appears without 1. Example: 30 minutes, 5.2 units and 300 calories give
        // [4, 1, 0]; a distance of 0.05 gives only [0].
        if (paramsObject.getDurationInMillis() > 0 && paramsObject.getDistanceInLongUnits() >= 0.1 && paramsObject.getCalories() > 0)
            statsOptions.add(4);
        if (paramsObject.getDistanceInLongUnits() >= 0.1)
            statsOptions.add(1);
        // 0 is always appended, so the array is never empty and mStatsOptions[0] below cannot go
        // out of range.
        statsOptions.add(0);

        // List<int> to int[]
        mStatsOptions = new int[statsOptions.size()];
        for (int i = 0; i < statsOptions.size(); i++)
            mStatsOptions[i] = statsOptions.get(i);

        // Defaults to the first entry, which is the richest option available.
        selectedStats = mStatsOptions[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order after super is long, double, int, typed list, int. The Parcel constructor
        // reads the fields in exactly this order, so any change must be made in both places.
        super.writeToParcel(dest, flags);
        dest.writeLong(paramsObject.getDurationInMillis());
        dest.writeDouble(paramsObject.getDistanceInLongUnits());
        dest.writeInt(paramsObject.getCalories());
        dest.writeTypedList(paramsObject.getRouteArray());
        // The boolean is written as 1 or 0 because it is read back with == 1.
        dest.writeInt(paramsObject.isMeasurementUnitMetric() ? 1 : 0);
    }

    /**
     * Parcelable requires this creator; it rebuilds instances through the private Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MapSelfie> CREATOR = new Parcelable.Creator<MapSelfie>() {
        public MapSelfie createFromParcel(Parcel in) {
            return new MapSelfie(in);
        }

        public MapSelfie[] newArray(int size) {
            return new MapSelfie[size];
        }
    };
    /**
     * Restores the fields in the order writeToParcel wrote them, then calls init unconditionally.
     * Unlike the public constructor, it never checks shouldAppear.
     */
    private MapSelfie(Parcel in) {
        super(in);

        paramsObject.setDurationInMillis(in.readLong());
        paramsObject.setDistanceInLongUnits(in.readDouble());
        paramsObject.setCalories(in.readInt());
        ArrayList<LocationPoint> locationPoints = new ArrayList<>();
        // Fills the new list using LocationPoint.CREATOR and then replaces the route in
        // paramsObject.
        in.readTypedList(locationPoints, LocationPoint.CREATOR);
        paramsObject.setRouteArray(locationPoints);

        paramsObject.setIsMeasurementUnitMetric(in.readInt() == 1);

        init();
    }

    @Override
    public String getCategoryName(Context context) {
        return context.getString(R.string.category_name_map_n_selfie);
    }

    @Override
    public Bitmap setCanvas(Context context) {
        // Must be assigned before the generator is built: the generator constructor reads mContext
        // and casts it to Activity.
        this.mContext = context;
        // A new generator is created on each call. Its constructor deletes the cached map files
        // and attaches a new map, and that map's ready callback starts a snapshot that ends at
        // onImageReadyListener.
        mImageGenerator = new MapSelfieImageGenerator();
        return mImageGenerator.generateImage();
    }

    @Override
    public boolean shouldAppear() {
        // The route must be non-null and contain at least one point. The generator indexes
        // points.get(0) and the last point without checking.
        return paramsObject.getRouteArray() != null && paramsObject.getRouteArray().size() > 0;
    }

    // *********************************************
    // ********** Drawing and Painting *************
    // *********************************************

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.bottom_bar_layout_style);
    }

    @Override
    public Bitmap setImage(Context context, Bitmap image) {
        // The photo is always stored. A composed image is returned only after setCanvas has
        // created the generator; before that the result is null.
        paramsObject.setUserImage(context, image);
        if (mImageGenerator != null)
            return mImageGenerator.generateImage();

        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getSelectedElementID() {
        return selectedElementID;
    }

    // *********************************************
    // ****************** Map View *****************
    // *********************************************

    @Override
    public Bitmap setElement(int elementID) {
        // Switching between the left and bottom layouts reuses the same square cached map.
        // Switching to or from the top layout needs the wide file, and if it is not cached a new
        // snapshot starts and null is returned.
        selectedElementID = elementID;
        return mImageGenerator.generateImage();
    }

    @Override
    public Bitmap generateImage() {
        return mImageGenerator.generateImage();
    }

    @Override
    public void getElementsAsync(OnElementsReadyListener onElementsReadyListener) {
        // Offline, the listener receives null instead of the element array. The check uses
        // mContext, which is set in setCanvas.
        if (!Utils.isNetworkAvailable(mContext)) {
            onElementsReadyListener.onElementsReady(null);
        } else {
            onElementsReadyListener.onElementsReady(mElements);
        }
    }

    @Override
    public int[] getStatsOptions() {
        return mStatsOptions;
    }

    @Override
    public int getSelectedStatsID() {
        return selectedStats;
    }

    @Override
    public Bitmap setStats(int statsOptionID) {
        // The ID should be one of getStatsOptions' values. generateImage draws the full row for 4,
        // distance only for 1, and nothing for any other value.
        selectedStats = statsOptionID;
        return mImageGenerator.generateImage();
    }

    @Override
    public void setOnImageReadyListener(OnImageReadyListener onMapReadyListener) {
        this.onImageReadyListener = onMapReadyListener;
    }

    // ****************************************
    // ***************** Class ****************
    // ****************************************

    /**
     * Image generator class for this category
     * <p>
     * Image format:
     * The category has 3 display modes. Each element has its corresponding layout.
     */
    private class MapSelfieImageGenerator extends ImageGenerator {

        /**
         * Null until onMapReady fires. startMapSnapshotProcess and createAndSaveImage do nothing
         * while it is null.
         */
        private GoogleMap googleMap;
        ImageView leftImage;
        ImageView topImage;
        ImageView rightImage;
        ImageView bottomImage;
        ImageView googleBigLogo;
        ImageView googleSmallLogo;
        private View divider;
        TextView leftDistance;
        TextView middleBurned;
        TextView rightDuration;

        /**
         * Deletes the cached maps, binds the preview views from mainImage, then attaches a square
         * MapView to the activity's fake container and asks for the map asynchronously.
         */
        private MapSelfieImageGenerator() {
            super(mContext, R.layout.map_selfie_layout, paramsObject.getAppName(), paramsObject.getAppLogoResourceID());
            // Delete the images from cache before init.
            for (Element e : mElements) {
                // The left and bottom layouts resolve to the same file name, so the second pass
                // for that file finds it already gone and skips it.
                File imagesCacheFolder = Utils.getCacheShareImageDir(mContext);
                File bitmapFile = new File(imagesCacheFolder, getCachedMapImageName(e.getElementID()));
                if (bitmapFile.exists() && bitmapFile.isFile())
                    //noinspection ResultOfMethodCallIgnored
                    bitmapFile.delete();
            }

            // ********* Assign views *********
            leftImage = mainImage.findViewById(R.id.map_selfie_category_view_left_image);
            topImage = mainImage.findViewById(R.id.map_selfie_category_view_top_image);
            rightImage = mainImage.findViewById(R.id.map_selfie_category_view_right_image);
            bottomImage = mainImage.findViewById(R.id.map_selfie_category_view_bottom_image);
            googleBigLogo = mainImage.findViewById(R.id.map_selfie_category_view_google_big_logo);
            googleSmallLogo = mainImage.findViewById(R.id.map_selfie_category_view_google_small_logo);

            leftDistance = mainImage.findViewById(R.id.map_selfie_category_left_text);
            middleBurned = mainImage.findViewById(R.id.map_selfie_category_middle_text);
            rightDuration = mainImage.findViewById(R.id.map_selfie_category_right_text);
            divider = mainImage.findViewById(R.id.map_selfie_category_bottom_divider);

            // ********* Create and initialize a map to a fake fragment container. *********
            final FrameLayout fragmentContainer = ((Activity) mContext).findViewById(R.id.fake_fragment_container);
            // Example: a 1440 px wide screen gives a factor of about 1.33 and a size of 1440; a
            // 720 px screen gives 0.67, which the floor raises to 1080.
            final int size = Math.max(1080, (int)(1080.0F * getScreenSizeFactor()));

            MapView mapView = new MapView(mContext);
            // MapView size is 1080 or the screen-scaled size, whichever is larger
            FrameLayout.LayoutParams mapLayoutParams = new FrameLayout.LayoutParams(size, size);

            mapView.setLayoutParams(mapLayoutParams);
            fragmentContainer.addView(mapView);

            // The MapView is not owned by a fragment, so its onCreate and onResume lifecycle calls
            // are made here directly.
            mapView.onCreate(null);
            mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    googleMap = map;
                    googleMap.setIndoorEnabled(false);
                    googleMap.setBuildingsEnabled(false);

                    // The first snapshot is taken for whichever layout is selected when the map
                    // becomes available.
                    startMapSnapshotProcess(selectedElementID);
                }
            });
            mapView.onResume();

            // Only detachment matters: when the map view leaves the window, the shared image cache
            // is reset through Utils.
            mapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }
                @Override
                public void onViewDetachedFromWindow(View v) {
                    Utils.resetImagesCacheLibrary(v.getContext());
                }
            });
        }

        @Override
        protected Bitmap generateImage() {
            // The cache file depends on the layout shape: wide for top, square for left and
            // bottom.
            Bitmap mapImage = getCachedMapImage(selectedElementID);

            // Fill up the views that should be previewed:
            if (mapImage == null)
                startMapSnapshotProcess(selectedElementID);
            else {
                // Each case fills two views and clears the other two, so bitmaps from the previous
                // layout do not remain. An ID matching no case leaves the views unchanged but
                // still composes the image.
                switch (selectedElementID) {
                    case ELEMENT_ID_MAP_ON_BOTTOM: {
                        leftImage.setImageBitmap(null);
                        rightImage.setImageBitmap(null);
                        topImage.setImageBitmap(paramsObject.getUserImage());
                        bottomImage.setImageBitmap(mapImage);

                        googleBigLogo.setVisibility(View.GONE);
                        googleSmallLogo.setVisibility(View.VISIBLE);
                        break;
                    }
                    case ELEMENT_ID_MAP_ON_LEFT: {
                        leftImage.setImageBitmap(mapImage);
                        rightImage.setImageBitmap(paramsObject.getUserImage());
                        topImage.setImageBitmap(null);
                        bottomImage.setImageBitmap(null);

                        googleBigLogo.setVisibility(View.VISIBLE);
                        googleSmallLogo.setVisibility(View.GONE);
                        break;
                    }
                    case ELEMENT_ID_MAP_ON_TOP: {
                        leftImage.setImageBitmap(null);
                        rightImage.setImageBitmap(null);
                        topImage.setImageBitmap(mapImage);
                        bottomImage.setImageBitmap(paramsObject.getUserImage());

                        googleBigLogo.setVisibility(View.VISIBLE);
                        googleSmallLogo.setVisibility(View.GONE);
                        break;
                    }
                }

                // Fill up the stats if should be drawn
                leftDistance.setText("");
                middleBurned.setText("");
                rightDuration.setText("");
                if (selectedStats == 4) {
                    divider.setVisibility(View.VISIBLE);
                    leftDistance.setText(getTextForDistance());
                    middleBurned.setText(getTextForCalories());
                    rightDuration.setText(getTextForDuration());
                } else if (selectedStats == 1) {
                    divider.setVisibility(View.VISIBLE);
                    leftDistance.setText(getTextForDistance());
                } else {
                    divider.setVisibility(View.GONE);
                }

                // Returns the base generator's rendering of the layout filled in above.
                return super.generateImage();
            }
            return null;
        }

        /**
         * The camera target uses this parameter, but the padding reads the outer
         * selectedElementID. The two are the same value at every call shown.
         */
        private void startMapSnapshotProcess(int selectedElementID) {
            if (googleMap != null) {
                // Center the middle element for wide element preview
                if (MapSelfie.this.selectedElementID == ELEMENT_ID_MAP_ON_TOP)
                    googleMap.setPadding(50, 0, 50, 0);
                else
                    googleMap.setPadding(190, 0, 190, 0);

                animateMapToSnapshotPosition(selectedElementID);
            }
        }

        private void animateMapToSnapshotPosition(final int selectedElementID) {

            ArrayList<LocationPoint> points = paramsObject.getRouteArray();
            // find the min and max lat long range
            Double northernLat = null;
            Double easternLong = null;
            Double southernLat = null;
            Double westernLong = null;
            // Keeps a running north/south latitude and east/west longitude, where null means no
            // point has been seen yet. Example: latitudes 10, 12 and 11 give north 12 and south
            // 10.
            for (int i = 0; i < points.size(); i++) {
                LocationPoint routePoint = points.get(i);
                LatLng latLng = new LatLng(routePoint.getLatitude(), routePoint.getLongitude());

                double currentLat = latLng.latitude;
                if (northernLat != null)
                    currentLat = Math.max(currentLat, northernLat);
                northernLat = currentLat;
                currentLat = latLng.latitude;
                if (southernLat != null)
                    currentLat = Math.min(currentLat, southernLat);
                southernLat = currentLat;

                double currentLong = latLng.longitude;
                if (easternLong != null)
                    currentLong = Math.max(currentLong, easternLong);
                easternLong = currentLong;
                currentLong = latLng.longitude;
                if (westernLong != null)
                    currentLong = Math.min(currentLong, westernLong);
                westernLong = currentLong;
            }


            // northernLat is null only for an empty route; in that case no camera move or snapshot
            // is started.
            if (northernLat != null) {
                final LatLngBounds.Builder builder = new LatLngBounds.Builder();
                builder.include(new LatLng(northernLat, easternLong));
                builder.include(new LatLng(southernLat, westernLong));
                // Animate camera to fit the snapshot
                final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(), 1080, 1080, 120);

                // Both outcomes lead to a snapshot. On cancel, moveCamera jumps straight to the
                // target, so the snapshot still frames the route.
                googleMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        createAndSaveImage(selectedElementID);
                    }

                    @Override
                    public void onCancel() {
                        googleMap.moveCamera(cu);
                        createAndSaveImage(selectedElementID);
                    }
                });
            }

            // Add start and end markers
            LatLng startPoint = new LatLng(points.get(0).getLatitude(), points.get(0).getLongitude());
            LatLng endPoint = new LatLng(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude());

            // Add markers at both start and end points
            addStartMarker(startPoint);
            addEndMarker(endPoint);
        }

        private float getScreenSizeFactor() {
            // Takes the first element of the real screen size as the width; the factor is 1.0 at
            // 1080 px.
            final float screenWidth = Utils.getRealScreenSize(mContext)[0];
            return (screenWidth / 1080.0F);
        }

        // ****************************************
        // *********** Map Drawing Logic ****************
        // ****************************************

        private void addStartMarker(LatLng latLng) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_start_run))
                    .anchor(0.5f, 0.5f)); // Anchor in the middle of the marker icon
        }

        private void addEndMarker(LatLng latLng) {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker_end_run))
                    .anchor(0.5f, 0.5f));
        }

        /**
         * Draws the route and applies the map style, then waits for rendering to finish before
         * taking the snapshot. The snapshot is cached under the layout's file name, and the
         * listener receives a recomposed image.
         */
        private void createAndSaveImage(final int elementID) {
            if (googleMap == null)
                return;

            drawRouteOnMap();

            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(mContext, R.raw.map_style_running_gps));
            // The snapshot is taken only after the map reports it has loaded, so the bitmap
            // includes the rendered tiles and style.
            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                        @Override
                        public void onSnapshotReady(Bitmap bitmap) {
                            // Cut top and bottom of the snapshot by 200px
                            Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, 0, 200, bitmap.getWidth(), bitmap.getHeight() - 400);
                            ImageUtils.writeImageToCache(mContext, croppedBitmap, getCachedMapImageName(elementID));
                            // Both bitmaps are freed once the cropped copy has been written; from
                            // then on the cache file is the only source.
                            croppedBitmap.recycle();
                            bitmap.recycle();

                            if (onImageReadyListener != null)
                                onImageReadyListener.onImageReady(mImageGenerator.generateImage());
                        }
                    });
                }
            });
        }

        /**
         * Draws the route view to a map
         */
        private void drawRouteOnMap() {
            ArrayList<LocationPoint> points = paramsObject.getRouteArray();

            // Draw routes by:
            // 1. Get all points of similar type
            // 2. Create a polyline with the list of points
            // 3. Add the polyline to the map

            List<LatLng> tempPoints = new ArrayList<>();
            // Consecutive points of the same type form one polyline. The run starts with the first
            // point's type.
            int pathType = points.get(0).getPointType();
            for (int i = 0; i < points.size(); i++) {
                LocationPoint routePoint = points.get(i);
                LatLng latLng = new LatLng(routePoint.getLatitude(), routePoint.getLongitude());
                // Get all the points from the same pathType in sequence
                tempPoints.add(latLng);

                // Trace for types [1,1,4,4]: at i=2 the points 0–2 are drawn in type 1's color and
                // a new run starts at point 2; at i=3 the points 2–3 are drawn in type 4's color.
                // Each boundary point therefore ends both segments. For [1,1,4], the last point is
                // drawn only as the tail of the type-1 line. A one-point route draws a
                // single-point polyline.
                if (routePoint.getPointType() != pathType || i == points.size() - 1) {
                    // Draw the segment to the map
                    googleMap.addPolyline(new PolylineOptions()
                            .addAll(tempPoints)
                            .width(20)
                            .color(getColorForPointType(pathType)));
                    // Clear the list of points
                    tempPoints.clear();
                    // Change type to next type needed to be drawn
                    pathType = routePoint.getPointType();
                    // Add the first point of next pathType
                    tempPoints.add(latLng);
                }
            }

            // Add start and end markers
            LatLng startPoint = new LatLng(points.get(0).getLatitude(), points.get(0).getLongitude());
            LatLng endPoint = new LatLng(points.get(points.size() - 1).getLatitude(), points.get(points.size() - 1).getLongitude());

            // Add markers at both start and end points
            addStartMarker(startPoint);
            addEndMarker(endPoint);
        }


        /**
         * Types 5 and any unlisted type both get avocado.
         */
        private int getColorForPointType(int pathType) {
            switch (pathType) {
                case 1:
                    return ContextCompat.getColor(mContext, R.color.deep_purple);
                case 4:
                    return ContextCompat.getColor(mContext, R.color.firebrick);
                case 5:
                    return ContextCompat.getColor(mContext, R.color.avocado);
                case 6:
                    return ContextCompat.getColor(mContext, R.color.forest_green);
                case 7:
                    return ContextCompat.getColor(mContext, R.color.gold);
                case 8:
                    return ContextCompat.getColor(mContext, R.color.deep_sky);
                default:
                    return ContextCompat.getColor(mContext, R.color.avocado);
            }
        }

        /**
         * The top layout caches a wide map; the left and bottom layouts share one square file.
         */
        private String getCachedMapImageName(int elementID) {
            if (elementID == ELEMENT_ID_MAP_ON_TOP)
                return "map_selfie_map_wide.png";
            else
                return "map_selfie_map_square.png";
        }

        private Bitmap getCachedMapImage(int elementID) {
            String cachedName = getCachedMapImageName(elementID);
            return ImageUtils.getCachedBitmapWithName(mContext, cachedName);
        }

        // ****************************************
        // ************* Stats Strings ************
        // ****************************************

        SpannableString getTextForDistance() {
            // The label sits on its own line. The spans enlarge the value and unit by 1.6 and
            // color them white, from the label's length to the end of the text.
            String space = "\n";
            String textName = getString(R.string.category_distance) + space;
            String mu = paramsObject.isMeasurementUnitMetric() ? getString(R.string.category_km) : getString(R.string.category_mi);
            String text = textName + Utils.getTextForDistance(paramsObject.getDistanceInLongUnits()) + " " + mu;
            SpannableString stringData = new SpannableString(text);
            stringData.setSpan(new RelativeSizeSpan(1.6f), textName.length(), text.length(), 0);
            stringData.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MapSelfieImageGenerator.this.mainImage.getContext(), R.color.white)), textName.length(), text.length(), 0);
            return stringData;
        }

        SpannableString getTextForDuration() {
            String space = "\n";
            String textName = getString(R.string.category_duration) + space;
            // Same layout as the distance text; the duration string is formatted from milliseconds
            // by Utils.
            String text = textName + Utils.getDurationAsString(MapSelfieImageGenerator.this.mainImage.getContext(), paramsObject.getDurationInMillis());
            SpannableString stringData = new SpannableString(text);
            stringData.setSpan(new RelativeSizeSpan(1.6f), textName.length(), text.length(), 0);
            stringData.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MapSelfieImageGenerator.this.mainImage.getContext(), R.color.white)), textName.length(), text.length(), 0);

            return stringData;
        }

        SpannableString getTextForCalories() {
            // Same pattern: the label on the first line, then the calorie value and unit enlarged
            // and colored white.
            String kcalUnit = getString(R.string.category_cal);
            String textName = getString(R.string.category_burned) + "\n";
            String text = textName + Utils.getCaloriesAsString(paramsObject.getCalories()) + " " + kcalUnit;
            SpannableString stringData = new SpannableString(text);
            stringData.setSpan(new RelativeSizeSpan(1.6f), textName.length(), text.length(), 0);
            stringData.setSpan(new ForegroundColorSpan(ContextCompat.getColor(MapSelfieImageGenerator.this.mainImage.getContext(), R.color.white)), textName.length(), text.length(), 0);

            return stringData;
        }
    }
}
