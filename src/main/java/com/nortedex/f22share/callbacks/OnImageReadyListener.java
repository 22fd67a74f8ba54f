package com.nortedex.f22share.callbacks;

import android.graphics.Bitmap;

/**
 * Receives an image that a category finished generating later (after a map snapshot or a download).
 */
public interface OnImageReadyListener {
    void onImageReady(Bitmap bitmap);
}
