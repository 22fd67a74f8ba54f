package com.nortedex.f22share.categories;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * A category that prints a text the user can edit.
 */
public interface ITextable {
    String getDefaultText(Context context);

    Bitmap setText(String text);

    int getTextableCharLimit();
}
