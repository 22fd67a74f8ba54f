/*
 * Holds a subject and a body string, and makes the pair Parcelable so it can be passed between
 * Android components. writeToParcel writes subject then body, and CREATOR rebuilds the object
 * through the Parcel constructor, which reads them back in that same order.
 */
package com.nortedex.f22share.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Object representing a caption with a subject and a body
 */
public class Caption implements Parcelable {

    private String subject;
    private String body;

    public Caption() {
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in the Parcel constructor. Swapping either side
        // would swap subject and body on the receiving end.
        out.writeString(subject);
        out.writeString(body);
    }

    public static final Parcelable.Creator<Caption> CREATOR
            = new Parcelable.Creator<Caption>() {

        public Caption createFromParcel(Parcel in) {
            return new Caption(in);
        }

        public Caption[] newArray(int size) {
            return new Caption[size];
        }
    };

    protected Caption(Parcel in) {
        subject = in.readString();
        body = in.readString();
    }
}
