package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.nortedex.f22share.model.ParamsObject;

/**
 * A share style: builds a shareable image from the app's ParamsObject.
 * Subclasses write their own fields after this class's part of the parcel.
 */
public abstract class AbstractCategory implements Parcelable {

    protected ParamsObject paramsObject;
    protected ImageGenerator mImageGenerator;

    public AbstractCategory(ParamsObject paramsObject) {
        this.paramsObject = paramsObject;
    }

    protected AbstractCategory(Parcel in) {
        paramsObject = ParamsObject.CREATOR.createFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        paramsObject.writeToParcel(dest, flags);
    }

    public ParamsObject getParamsObject() {
        return paramsObject;
    }

    /**
     * @return true when the app asked to leave this category out (by its class name)
     */
    protected boolean isExcluded(Class<?> categoryClass) {
        String[] excluded = paramsObject.getExcludeCat();
        if (excluded == null) return false;
        for (String name : excluded) {
            if (categoryClass.getSimpleName().equals(name) || categoryClass.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public abstract boolean shouldAppear();

    public abstract String getCategoryName(Context context);

    /**
     * @return the label of the category's elements tab in the editor's bottom bar
     */
    public abstract String getTitle(Context context);

    /**
     * Creates the category's image generator on the given screen and returns the first image.
     */
    public abstract Bitmap setCanvas(Context context);

    public abstract Bitmap generateImage();
}
