/*
 * Callback fired with the index of a newly selected bottom-navigation tab.
 */
package com.nortedex.running.tabbar;

public interface TabSelectListener {
	void onTabSelected(int tabPosition);
}
