package com.nortedex.f22share.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortedex.f22share.ImageUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * Object built by the calling application that stores the stats and app
 * information to be presented and shared
 */
public class ParamsObject implements Parcelable {

    /* ---------------------------------------------------------------------------------------------
     * Measurement variables
     * --------------------------------------------------------------------------------------------*/

    /**
     * The number of repetitions the user did
     */
    private int reps;

    /**
     * The duration of the training in milliseconds
     */
    private long durationInMillis;

    /**
     * The distance in kilometers or miles
     */
    private double distanceInLongUnits;

    /**
     * The amount of calories burned
     */
    private int calories;

    /* ---------------------------------------------------------------------------------------------
     * Application markers - these markers will be received from every application which will
     * use the lib
     * --------------------------------------------------------------------------------------------*/

    /**
     * The app name to be used in the share content
     */
    private String appName;

    /**
     * The logo resource ID
     */
    private int appLogoResourceID;

    /**
     * The weight of the user
     */
    private double weight;

    /**
     * If this is marked we want the measurement units to be displayed as metric instead of imperial
     * ( Km instead of miles or meters instead of yards)
     */
    private boolean isMeasurementUnitMetric;

    /* ---------------------------------------------------------------------------------------------
     * Map related objects
     * --------------------------------------------------------------------------------------------*/

    /**
     * The array with the latitudes and longitudes of the route
     */
    private ArrayList<LocationPoint> routeArray;

    /**
     * Categories to be excluded
     */
    private String[] excludeCat;

    /**
     * The current location
     */
    private LatLng currentLocation;

    /* ---------------------------------------------------------------------------------------------
     * Application markers - these markers will be received from every application which will
     * use the lib
     * --------------------------------------------------------------------------------------------*/

    /**
     * Text received from the app to be used as the text of the sharing content
     */
    private String textFromApp;

    private String imageFromAppCategoryName;

    /**
     * Path to the cached user image
     **/
    private String userImagePath;


    /**
     * App identifier
     */
    private String appIdentifier;

    /**
     * Location identifier
     */
    private String locationIdentifier;


    /**
     * Location name
     **/
    private String locationName;


    public ParamsObject() {
    }

    public int getReps() {
        return reps;
    }

    public void setReps(int reps) {
        this.reps = reps;
    }

    public long getDurationInMillis() {
        return durationInMillis;
    }

    public void setDurationInMillis(long durationInMillis) {
        this.durationInMillis = durationInMillis;
    }

    public double getDistanceInLongUnits() {
        return distanceInLongUnits;
    }

    public void setDistanceInLongUnits(double distanceInLongUnits) {
        this.distanceInLongUnits = distanceInLongUnits;
    }

    public int getCalories() {
        return calories;
    }

    public void setCalories(int calories) {
        this.calories = calories;
    }

    public LatLng getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(LatLng currentLocation) {
        this.currentLocation = currentLocation;
    }

    public ArrayList<LocationPoint> getRouteArray() {
        return routeArray;
    }

    public void setRouteArray(ArrayList<LocationPoint> routeArray) {
        this.routeArray = routeArray;
    }

    public Bitmap getUserImage() {
        return ImageUtils.getBitmapFromPath(userImagePath);
    }

    public void setUserImage(Context context, Bitmap image) {
        if (image != null) {
            this.userImagePath = ImageUtils.writeImageToCache(context, image);
            image.recycle();
        }
    }

    public String getImageFromAppCategoryName() {
        return imageFromAppCategoryName;
    }

    public void setImageFromAppCategoryName(String imageFromAppCategoryName) {
        this.imageFromAppCategoryName = imageFromAppCategoryName;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public boolean isMeasurementUnitMetric() {
        return isMeasurementUnitMetric;
    }

    public void setIsMeasurementUnitMetric(boolean isMeasurementUnitMetric) {
        this.isMeasurementUnitMetric = isMeasurementUnitMetric;
    }

    public String getTextFromApp() {
        return textFromApp;
    }

    public void setTextFromApp(String textFromApp) {
        this.textFromApp = textFromApp;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public int getAppLogoResourceID() {
        return appLogoResourceID;
    }

    public void setAppLogoResourceID(int appLogoResourceID) {
        this.appLogoResourceID = appLogoResourceID;
    }

    public String getAppIdentifier() {
        return appIdentifier;
    }

    public void setAppIdentifier(String appIdentifier) {
        this.appIdentifier = appIdentifier;
    }

    public String getLocationIdentifier() {
        return locationIdentifier;
    }

    public void setLocationIdentifier(String locationIdentifier) {
        this.locationIdentifier = locationIdentifier;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(weight);
        out.writeInt(reps);
        out.writeLong(durationInMillis);
        out.writeDouble(distanceInLongUnits);
        out.writeInt(calories);

        out.writeTypedList(routeArray);

        out.writeString(userImagePath);
        out.writeString(imageFromAppCategoryName);
        out.writeString(textFromApp);

        out.writeInt(isMeasurementUnitMetric ? 1 : 0);

        out.writeString(getAppName());
        out.writeInt(getAppLogoResourceID());
        out.writeString(appIdentifier);
        out.writeString(locationIdentifier);
        out.writeString(locationName);

        out.writeStringArray(excludeCat);

        out.writeInt(currentLocation != null ? 1 : 0);
        if (currentLocation != null) currentLocation.writeToParcel(out, flags);
    }

    public static final Parcelable.Creator<ParamsObject> CREATOR
            = new Parcelable.Creator<ParamsObject>() {

        public ParamsObject createFromParcel(Parcel in) {
            return new ParamsObject(in);
        }

        public ParamsObject[] newArray(int size) {
            return new ParamsObject[size];
        }
    };

    private ParamsObject(Parcel in) {
        routeArray = new ArrayList<>();
        weight = in.readDouble();
        reps = in.readInt();
        durationInMillis = in.readLong();
        distanceInLongUnits = in.readDouble();
        calories = in.readInt();

        in.readTypedList(routeArray, LocationPoint.CREATOR);

        userImagePath = in.readString();
        imageFromAppCategoryName = in.readString();
        textFromApp = in.readString();

        isMeasurementUnitMetric = in.readInt() == 1;

        appName = in.readString();
        appLogoResourceID = in.readInt();
        appIdentifier = in.readString();
        locationIdentifier = in.readString();
        locationName = in.readString();

        excludeCat = in.createStringArray();

        // The location is only written when present, as marked by the preceding flag
        if (in.readInt() == 1) {
            currentLocation = LatLng.CREATOR.createFromParcel(in);
        }
    }

    public String[] getExcludeCat() {
        return excludeCat;
    }

    public void setExcludeCat(String[] excludeCat) {
        this.excludeCat = excludeCat;
    }
}
