/*
 * A horizontal tab bar that lays out NavButton children in equal-width slots, tracks which one is
 * selected, and reports changes through a TabSelectListener. Colours come from XML attributes read
 * once at construction. The two text colours are static, so every instance shares them, and
 * NavButton reads the inactive colour when it is built. Taps and selectPosition both go through
 * setSelected, which restyles every child and notifies the listener only when the position differs
 * from the last one it notified.
 */
package com.nortedex.running.tabbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortedex.running.R;
import com.nortedex.running.views.RunningTextView;

import java.util.ArrayList;

public class BottomNavigation extends LinearLayout implements View.OnClickListener {

	/**
	 * Static, so the last BottomNavigation inflated with these attributes sets them for all bars.
	 * A NavButton built before any such inflation gets 0.
	 */
	private static int activeTextColor;
	private static int textColor;
	private int bgColor;
	private TabSelectListener listener;
	/**
	 * Stays at -1 until the first notified selection, so at first any position counts as new.
	 */
	private int currentSelectedPosition;

	public BottomNavigation(Context context) {
		this(context, null);
	}

	public BottomNavigation(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public BottomNavigation(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initView(context, attrs);
	}

	public void setListener(TabSelectListener listener) {
		this.listener = listener;
	}

	public void selectPosition(int position) {
		setSelected(position);
	}

	private void initView(Context context, AttributeSet attrs) {

		currentSelectedPosition = -1;
		if (attrs != null) {
			// a.getIndex returns positions within the bnAttrs array: 0 sets the background, 1 the
			// active text colour and 2 the inactive one. Attributes absent from the XML are
			// skipped and keep their previous values.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.bnAttrs);
			int n = a.getIndexCount();
			for (int i = 0; i < n; i++) {
				int attr = a.getIndex(i);
				if (attr == 0) {
					bgColor = a.getColor(i, Color.WHITE);
				} else if(attr == 2) {
					textColor = a.getColor(i, Color.BLACK);
				} else if(attr == 1) {
					activeTextColor = a.getColor(i, Color.BLACK);
				}
			}
			a.recycle();
		}

		// With no attributes, bgColor is still 0, which as an ARGB int is fully transparent.
		setBackgroundColor(bgColor);
	}

	/**
	 * Positions follow list order and must match the getChildAt order that setSelected walks. A
	 * second call appends further buttons whose positions restart at 0.
	 */
	public void buildLayout(ArrayList<NavButton> buttons) {
		if (buttons == null) return;

		for (int i = 0; i < buttons.size(); i++) {
			NavButton tab = buttons.get(i);
			tab.setPosition(i);
			addButton(tab);
		}
	}

	private void addButton(NavButton view) {
		// addView gives the child LinearLayout params, so the casts below hold. Width 0 with
		// weight 1 splits the bar equally; for example, four buttons each take a quarter.
		addView(view);
		((LinearLayout.LayoutParams) view.getLayoutParams()).width = 0;
		((LinearLayout.LayoutParams) view.getLayoutParams()).height = ViewGroup.LayoutParams.MATCH_PARENT;
		((LinearLayout.LayoutParams) view.getLayoutParams()).weight = 1;
		view.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v instanceof NavButton) {
			final int position = ((NavButton) v).getPosition();
			setSelected(position);
		}
	}

	/**
	 * Every child must be a NavButton or the cast fails. The matching button loses its badge and
	 * turns active even when it is already selected. currentSelectedPosition is updated only
	 * inside the listener branch, so without a listener, repeated calls are never filtered.
	 */
	private void setSelected(int position) {
		for (int i = 0; i < getChildCount(); i++) {
			NavButton bn = (NavButton) getChildAt(i);
			if (bn.getPosition() == position) {
				bn.hideBadge();
				bn.changeState(true);
				if (position != currentSelectedPosition && listener != null) {
					listener.onTabSelected(position);
					currentSelectedPosition = bn.getPosition();
				}
			} else {
				bn.changeState(false);
			}
		}
	}

	/**
	 * A tab cell holding a vertical icon-over-title column inside a FrameLayout, with an optional
	 * badge laid on top.
	 */
	public static class NavButton extends FrameLayout{

		private RunningTextView textView;
		private ImageView icon;
		private int position;
		private LinearLayout root;
		private TextView badge;
		/**
		 * The badge is added after root, so FrameLayout draws it above the icon and title.
		 */
		public NavButton(Context context, TextView tb) {
			this(context);
			badge = tb;
			addView(badge);
		}

		public NavButton(Context context) {
			super(context);
			root = new LinearLayout(getContext());
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			root.setOrientation(LinearLayout.VERTICAL);
			root.setGravity(Gravity.CENTER);

			// Starts with the inactive top padding, and nothing here switches it to the active
			// value.
			setPadding(context, false);
			addView(root);

			// Resolves the theme's borderless selectable background to get a ripple; the id is 0
			// if the theme lacks that attribute.
			TypedArray ta = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
			int ripple = ta.getResourceId(0, 0);
			setBackgroundResource(ripple);
			setClickable(true);
			ta.recycle();

			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(context.getResources().getDimensionPixelSize(R.dimen.bn_icon_size), context.getResources().getDimensionPixelSize(R.dimen.bn_icon_size));
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			icon = new ImageView(context);
			icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
			icon.setLayoutParams(lp);
			root.addView(icon);

			FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp1.gravity = Gravity.CENTER_HORIZONTAL;
			textView = new RunningTextView(context);
			textView.setLayoutParams(lp1);
			textView.setFont("gps_regular");
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.bn_text_size));
			// Reads the static inactive colour at construction, so the bar's attributes must
			// already be loaded.
			textView.setTextColor(textColor);
			root.addView(textView);
		}

		public void hideBadge(){
			if(badge != null){
				badge.setVisibility(GONE);
			}
		}

		private void setPadding(Context context, boolean active) {
			root.setPadding(
					context.getResources().getDimensionPixelSize(R.dimen.bn_padding_sides),
					active ? context.getResources().getDimensionPixelSize(R.dimen.bn_active_padding_top) : context.getResources().getDimensionPixelSize(R.dimen.bn_inactive_padding_top),
					context.getResources().getDimensionPixelSize(R.dimen.bn_padding_sides),
					context.getResources().getDimensionPixelSize(R.dimen.bn_padding_bottom));
		}

		/**
		 * Both setters return this so they can be chained before buildLayout.
		 */
		public NavButton setIcon(int id) {
			icon.setImageResource(id);
			return this;
		}

		public NavButton setTitle(String title) {
			textView.setText(title);
			return this;
		}

		private void setPosition(int position) {
			this.position = position;
		}

		private int getPosition() {
			return position;
		}

		/**
		 * setSelected here is View's own method, which toggles the selected state used by
		 * state-list drawables; it is not the bar's private method.
		 */
		private void changeState(boolean selected) {
			textView.setTextColor(selected ? activeTextColor : textColor);
			setSelected(selected);
		}
	}
}
