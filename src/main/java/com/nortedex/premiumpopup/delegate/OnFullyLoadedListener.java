/*
 * Callbacks for a finished load, an error with its code, and an exit, each told whether exit is
 * blocked.
 */
package com.nortedex.premiumpopup.delegate;

public interface OnFullyLoadedListener {
    void onFullyLoaded(boolean blocked);
    void onError(int code, boolean blocked);
    void onExit(boolean blocked);
}
