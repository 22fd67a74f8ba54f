package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A category built on a photo the user takes or picks.
 */
public interface IImageable {
    Bitmap setImage(Context context, Bitmap image);
}
