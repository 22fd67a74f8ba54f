/*
 * Parcelable location sample holding coordinates, altitude, accuracy, speed, bearing, time and a
 * point mode from the F22PointMode constants. Reading the mode through getPointMode has a side
 * effect: a pending receivedInPauseMode flag turns the mode into Paused once and is then cleared.
 * The copy constructor and writeToParcel both read the mode that way. The Parcel constructor must
 * read fields in the same order that writeToParcel writes them.
 */
package com.nortedex.running.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;

public class F22LocationPoint implements Parcelable {

	@IntDef({F22PointMode_Regular, F22PointMode_Paused, F22PointMode_CountDown, F22PointMode_WarmUp, F22PointMode_FastRun, F22PointMode_None, F22PointMode_Run, F22PointMode_Walk,
			F22PointMode_CoolDown, F22PointMode_Rest, F22PointMode_Stretch, F22PointMode_StartWorkout, F22PointMode_Resume, F22PointMode_EndWorkout})
	public @interface F22PointMode {}

	public static final int F22PointMode_None      = 0;
	public static final int F22PointMode_Paused    = 1;
	public static final int F22PointMode_Regular   = 2;
	public static final int F22PointMode_CountDown = 3;
	public static final int F22PointMode_WarmUp    = 4;
	public static final int F22PointMode_Run       = 5;
	public static final int F22PointMode_FastRun   = 6;
	public static final int F22PointMode_Walk      = 7;
	public static final int F22PointMode_CoolDown  = 8;
	public static final int F22PointMode_Rest      = 9;
	public static final int F22PointMode_Stretch   = 10;
	public static final int F22PointMode_StartWorkout   = 11;
	public static final int F22PointMode_Resume   = 12;
	public static final int F22PointMode_EndWorkout   = 13;
	/**
	 * Used by the platform to rebuild single points and arrays of points from a Parcel.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public F22LocationPoint createFromParcel(Parcel in) {
			return new F22LocationPoint(in);
		}

		public F22LocationPoint[] newArray(int size) {
			return new F22LocationPoint[size];
		}
	};

	//---members---------------------------------------------------------------------------------
	private double mLatitude = 0;
	private double mLongitude = 0;
	private double mAltitude = 0;
	private float  mAccuracy = 0;
	private float  mSpeed = 0;
	private float  mBearing = 0;
	private long   mTime = 0;
	/**
	 * One of the F22PointMode constants; it is 0, None, until set.
	 */
	private int pointMode; // position mode
	/**
	 * When true, the next getPointMode call switches the mode to Paused and resets this flag.
	 */
	private boolean receivedInPauseMode;
	/**
	 * Neither provider nor receivedInPauseMode is written to a Parcel or copied by the copy
	 * constructor, so copies start with null and false.
	 */
	public String provider;
	//------------------------------------------------------------------------------------------

	public F22LocationPoint() {
		super();
	}

	public F22LocationPoint(Parcel in) {
		super();
		// Order must match writeToParcel: latitude, longitude, altitude, accuracy, speed, bearing,
		// time, mode.
		setLatitude(in.readDouble());
		setLongitude(in.readDouble());
		setAltitude(in.readDouble());
		setAccuracy(in.readFloat());
		setSpeed(in.readFloat());
		setBearing(in.readFloat());
		setTime(in.readLong());
		setPointMode(in.readInt());
	}

	public F22LocationPoint(F22LocationPoint other) {
		super();

		// Reading through getPointMode folds any pending pause flag of the source into this copy
		// and clears that flag on the source.
		pointMode = other.getPointMode();

		mLatitude = other.mLatitude;
		mLongitude = other.mLongitude;
		mAltitude = other.mAltitude;
		mAccuracy = other.mAccuracy;
		mSpeed = other.mSpeed;
		mBearing = other.mBearing;
		mTime = other.mTime;
	}

	public float getAccuracy() {
		return mAccuracy;
	}

	public double getAltitude() {
		return mAltitude;
	}

	public float getBearing() {
		return mBearing;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public @F22PointMode int getPointMode() {
		// A pending pause flag overwrites the stored mode, so once it has been read the mode stays
		// Paused until setPointMode changes it.
		if (receivedInPauseMode) {
			pointMode = F22PointMode_Paused;
			receivedInPauseMode = false;
		}
		return pointMode;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public long getTime() {
		return mTime;
	}

	public void setAccuracy(float accuracy) {
		mAccuracy = accuracy;
	}

	public void setAltitude(double altitude) {
		mAltitude = altitude;
	}

	public void setBearing(float bearing) {
		mBearing = bearing;
	}

	public void setLatitude(double latitude) {
		mLatitude = latitude;
	}

	public void setLongitude(double longitude) {
		mLongitude = longitude;
	}

	public void setPointMode(@F22PointMode int pointMode) {
		this.pointMode = pointMode;
	}

	public void setSpeed(float speed) {
		mSpeed = speed;
	}

	public void setTime(long time) {
		mTime = time;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(getLatitude());
		out.writeDouble(getLongitude());
		out.writeDouble(getAltitude());
		out.writeFloat(getAccuracy());
		out.writeFloat(getSpeed());
		out.writeFloat(getBearing());
		out.writeLong(getTime());
		// This goes through getPointMode, so serializing also applies and clears a pending pause
		// flag.
		out.writeInt(getPointMode());
	}
}
