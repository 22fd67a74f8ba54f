package com.nortedex.f22share.categories;

import com.nortedex.f22share.callbacks.OnImageReadyListener;

/**
 * A category whose image becomes ready later; the listener receives it.
 */
public interface IDelayable {
    void setOnImageReadyListener(OnImageReadyListener onImageReadyListener);
}
