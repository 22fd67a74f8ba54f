/*
 * Styles a text view as a badge whose FrameLayout params pin it to the top-right corner of its
 * parent, straddling the top edge. NavButton's badge constructor accepts such a view.
 */
package com.nortedex.running.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.nortedex.running.R;
import com.nortedex.running.views.RunningTextView;
import com.nortedex.sharedutils.Utils;

public class CoachBadge extends RunningTextView {
	public CoachBadge(Context context) {
		super(context);
		initBadge();
	}

	public CoachBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		initBadge();
	}

	public CoachBadge(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initBadge();
	}

	protected void initBadge() {
		// Skips styling in the layout editor preview, so fonts and sizes shown there are the
		// defaults.
		if(isInEditMode()) return;
		int height = Utils.dpToPix(getContext(), 18);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
		lp.gravity = Gravity.TOP | Gravity.RIGHT;
		// A negative margin of half the height lifts the badge so that half of it sits above the
		// parent's top edge. With H as the value dpToPix returns for 18, the margin is -H/2.
		lp.topMargin = -height / 2;
		lp.rightMargin = Utils.dpToPix(getContext(), 6);
		setLayoutParams(lp);
		setTypeface(ResourcesCompat.getFont(getContext(), R.font.ubuntu_light));
		setGravity(Gravity.CENTER);
		setBackgroundResource(R.drawable.coach_badge_bg);
		setIncludeFontPadding(false);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	}
}
