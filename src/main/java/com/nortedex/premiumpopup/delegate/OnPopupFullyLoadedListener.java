/*
 * Callbacks for a popup load: shown, failed with a code, or dismissed.
 */
package com.nortedex.premiumpopup.delegate;

public interface OnPopupFullyLoadedListener {
    void OnPopupFullyLoaded(boolean forced);

    void onError(int code, boolean forced);

    void OnPopupDismissed();
}
