package com.nortedex.f22share.callbacks;

import com.nortedex.f22share.model.Element;

/**
 * Receives the selectable elements (backgrounds, layouts or filters) of a category.
 * A null array means the elements could not be fetched (no network).
 */
public interface OnElementsReadyListener {
    void onElementsReady(Element[] elements);
}
