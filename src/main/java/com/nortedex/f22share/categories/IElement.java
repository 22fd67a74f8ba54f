package com.nortedex.f22share.categories;

import android.graphics.Bitmap;

import com.nortedex.f22share.callbacks.OnElementsReadyListener;

/**
 * A category whose image is built on one of several elements (backgrounds, layouts, filters).
 */
public interface IElement {
    void getElementsAsync(OnElementsReadyListener onElementsReadyListener);

    Bitmap setElement(int elementID);

    int getSelectedElementID();
}
