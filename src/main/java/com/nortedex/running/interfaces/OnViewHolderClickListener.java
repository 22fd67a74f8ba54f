/*
 * Callback reporting the position of a clicked view holder to its listener.
 */
package com.nortedex.running.interfaces;

public interface OnViewHolderClickListener {
    void holderClick(int pos);
}
