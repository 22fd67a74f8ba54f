/*
 * Pairs a File with its MIME type string and makes the pair Parcelable so it can be passed between
 * Android components. The MIME type travels as a plain string and the File as a Serializable.
 * CREATOR rebuilds the object through the protected Parcel constructor, which reads the two fields
 * in the order they were written.
 */
package com.nortedex.f22share.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

public class FileProperties implements Parcelable {

    private String fileMimeType;
    private File file;

    public FileProperties() {
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getFileMimeType() {
        return fileMimeType;
    }

    public void setFileMimeType(String fileMimeType) {
        this.fileMimeType = fileMimeType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(fileMimeType);
        // File implements Serializable, so it goes through Java serialization here. The read side
        // casts the result back to File.
        out.writeSerializable(file);
    }

    public static final Parcelable.Creator<FileProperties> CREATOR
            = new Parcelable.Creator<FileProperties>() {

        public FileProperties createFromParcel(Parcel in) {
            return new FileProperties(in);
        }

        public FileProperties[] newArray(int size) {
            return new FileProperties[size];
        }
    };

    protected FileProperties(Parcel in) {
        fileMimeType = in.readString();
        // A null file written here comes back as null, and the cast to File does not fail on null.
        file = (File) in.readSerializable();
    }
}
