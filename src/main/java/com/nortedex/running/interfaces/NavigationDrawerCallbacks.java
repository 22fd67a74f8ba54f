/*
 * Callback interface notified with the position of a selected navigation drawer item.
 */
package com.nortedex.running.interfaces;

public interface NavigationDrawerCallbacks {
    /**
     * Called when an item in the navigation drawer is selected.
     */
    void onNavigationDrawerItemSelected(int position);
}
