/*
 * Parcelable heart-rate reading: a BPM value stamped with the wall-clock creation time in
 * milliseconds. Parceling writes bpm and then the timestamp, and the Parcel constructor reads them
 * in that order, so a restored sample keeps its original time rather than taking a new one.
 */
package com.nortedex.running.model;

import android.os.Parcel;
import android.os.Parcelable;

public class HeartRateSample implements Parcelable {

	private int bpm;

	private long timeStamp;

	public HeartRateSample(int bpm) {
		this.bpm = bpm;
		this.timeStamp = System.currentTimeMillis();
	}

	public long getTimeStamp() {
		return timeStamp;
	}

	public int getBpm() {
		return bpm;
	}

	public HeartRateSample(Parcel in) {
		this.bpm = in.readInt();
		this.timeStamp = in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(bpm);
		out.writeLong(timeStamp);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public HeartRateSample createFromParcel(Parcel in) {
			return new HeartRateSample(in);
		}

		public HeartRateSample[] newArray(int size) {
			return new HeartRateSample[size];
		}
	};
}
