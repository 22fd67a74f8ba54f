/*
 * Callback telling a listener which drawer position was selected so it can act on it.
 */
package com.nortedex.running.interfaces;

/**
 * Interface definition for a callback to be invoked when an item in this view has been click
 * and the caller should perform an action when the item is clicked.
 */
public interface OnDrawerNavigateListener {
    void drawerItemSelected(int position);
}
