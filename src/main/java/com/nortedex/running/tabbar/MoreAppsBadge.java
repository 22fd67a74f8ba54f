/*
 * Shows a small count badge over a tab, driven by the more-apps manager. Each constructor calls
 * initBadge, which styles the view, pins it to the top-right of a FrameLayout parent and registers
 * it as the manager's badge listener. The badge stays hidden until onBadgeUpdate reports at least
 * one item with an active badge.
 */
package com.nortedex.running.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.nortedex.running.R;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.sharedutils.Utils;

import java.util.ArrayList;

import moreapps.clearskyapps.com.moreapps.MoreAppsItem;
import moreapps.clearskyapps.com.moreapps.MoreAppsManager;

public class MoreAppsBadge extends RunningTextView implements MoreAppsManager.OnBadgeUpdateListener {

    /**
     * Last value passed to setCounter, kept in step with the displayed text; a setText call made
     * elsewhere does not change it.
     */
    private int counter;

    public MoreAppsBadge(Context context) {
        super(context);
        initBadge();
    }

    public MoreAppsBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBadge();
    }

    public MoreAppsBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBadge();
    }

	private void initBadge() {
		// In the layout editor preview, returning here skips the manager registration and all
		// styling, so the preview never touches the MoreAppsManager singleton.
		if(isInEditMode()){
			return;
		}
		
		// FrameLayout params, so the badge is meant to sit inside a FrameLayout. Margins are 5dp
		// top and 10dp right; at densityDpi 320 that is 10px and 20px.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = Utils.dpToPix(getContext(), 5);
        params.rightMargin = Utils.dpToPix(getContext(), 10);
        setLayoutParams(params);
        // register for changes
        MoreAppsManager.sharedInstance().setOnBadgeUpdateListener(this);
        setPadding(Utils.dpToPix(getContext(), 6), Utils.dpToPix(getContext(), 2), Utils.dpToPix(getContext(), 6), Utils.dpToPix(getContext(), 2));
        setBackgroundResource(R.drawable.more_apps_badge_bg);
        setIncludeFontPadding(false);
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        setGravity(Gravity.CENTER);
        // Starts hidden; only onBadgeUpdate can make it visible.
        setVisibility(View.GONE);
	}

    public void setCounter(int counter) {
        this.counter = counter;
        setText(String.valueOf(counter));
    }

    public int getCounter(){
        return this.counter;
    }

	@Override
    public void onBadgeUpdate() {
        // Show the number of apps with active badges, hide the badge when there are none
        ArrayList<MoreAppsItem> list = MoreAppsManager.sharedInstance().createMoreAppsItemArrayWithBadgesForDisplay();
        // The counter is set even when the list is empty, so getCounter then returns 0 while the
        // view is GONE.
        setVisibility(list.size() > 0 ? VISIBLE : GONE);
        setCounter(list.size());
    }

}
