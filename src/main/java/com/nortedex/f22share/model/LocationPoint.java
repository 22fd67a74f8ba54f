/*
 * Represents one route point made of a latitude, a longitude and an int point type. It is
 * parcelled as two doubles followed by an int, and CREATOR rebuilds it through the private Parcel
 * constructor in that same order.
 */
package com.nortedex.f22share.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LocationPoint implements Parcelable {

    public static final int LOCATION_TYPE_PAUSE = 1;  // 2^0

    public static final int LOCATION_TYPE_WARMUP = 4;  // 2^2
    public static final int LOCATION_TYPE_RUN = 5;  // 2^2 + 2^0
    public static final int LOCATION_TYPE_FAST_RUN = 6;  // 2^2 + 2^1
    public static final int LOCATION_TYPE_WALK = 7;  // 2^2 + 2^1 + 2^0
    public static final int LOCATION_TYPE_COOLDOWN = 8;  // 2^3

    private double mLatitude;

    private double mLongitude;

    /**
     * The point type is exposed through getPointType and setPointType. The setter stores any int
     * without checking it against the LOCATION_TYPE_ constants.
     */
    private int pointMode;

    public LocationPoint() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(mLatitude);
        out.writeDouble(mLongitude);
        out.writeInt(pointMode);
    }

    public static final Creator<LocationPoint> CREATOR
            = new Creator<LocationPoint>() {

        public LocationPoint createFromParcel(Parcel in) {
            return new LocationPoint(in);
        }

        public LocationPoint[] newArray(int size) {
            return new LocationPoint[size];
        }
    };

    /**
     * Because this constructor is private, instances are built from a Parcel only through CREATOR.
     * It reads the fields in the order writeToParcel wrote them: latitude, longitude, then mode.
     */
    private LocationPoint(Parcel in) {
        mLatitude = in.readDouble();
        mLongitude = in.readDouble();
        pointMode = in.readInt();
    }

    public double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    public int getPointType() {
        return pointMode;
    }

    public void setPointType(int pointType) {
        pointMode = pointType;
    }

}
