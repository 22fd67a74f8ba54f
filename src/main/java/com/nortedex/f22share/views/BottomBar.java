/*
 * Builds a row of equal-width text tabs from the capability interfaces a category implements and
 * reports taps to a single callback by the tab's id. The first tab starts selected, and after a
 * tap only the tapped tab is selected. setCategory rebuilds the tabs. lockView disables them and
 * makes onClick ignore taps, and that lock is carried over whenever the tabs are rebuilt.
 */
package com.nortedex.f22share.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.nortedex.f22share.R;
import com.nortedex.f22share.categories.AbstractCategory;
import com.nortedex.f22share.categories.IElement;
import com.nortedex.f22share.categories.IStatsable;
import com.nortedex.f22share.categories.ITextable;

/**
 * The editor's tabs: the category's elements, its stats options and its text.
 */
public class BottomBar extends LinearLayout implements View.OnClickListener {

    /**
     * These values become the tab views' ids and are what the callback receives; tapping the text
     * tab, for example, passes 1003.
     */
    public static final int BUTTON_ELEMENTS = 1001;
    public static final int BUTTON_STATS = 1002;
    public static final int BUTTON_TEXT = 1003;

    public interface OnItemClickCallback {
        void itemCLicked(int buttonID);
    }

    private OnItemClickCallback clickCallback;
    private boolean locked;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setClickCallback(OnItemClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    /**
     * While locked the tabs don't answer clicks.
     */
    public void lockView(boolean lock) {
        locked = lock;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(!lock);
        }
    }

    /**
     * Shows one tab for each thing the category lets the user change.
     */
    public void setCategory(AbstractCategory category) {
        removeAllViews();
        if (category instanceof IElement) {
            addButton(BUTTON_ELEMENTS, category.getTitle(getContext()));
        }
        // A stats tab appears only when there are at least two options, since with one or none
        // there is nothing to choose.
        if (category instanceof IStatsable && ((IStatsable) category).getStatsOptions() != null
                && ((IStatsable) category).getStatsOptions().length > 1) {
            addButton(BUTTON_STATS, getContext().getString(R.string.bottom_bar_stats));
        }
        if (category instanceof ITextable) {
            addButton(BUTTON_TEXT, getContext().getString(R.string.bottom_bar_text));
        }
        if (getChildCount() > 0) getChildAt(0).setSelected(true);
        // The new buttons start enabled, so the current lock is applied to them again.
        lockView(locked);
    }

    private void addButton(int buttonID, String title) {
        TextView button = new TextView(getContext());
        button.setId(buttonID);
        button.setText(title);
        button.setGravity(Gravity.CENTER);
        int padding = getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_default_padding);
        button.setPadding(padding, padding, padding, padding);
        button.setTextColor(ContextCompat.getColorStateList(getContext(), R.color.share_bottom_bar_text));
        button.setOnClickListener(this);
        // Width 0 with weight 1 splits the bar evenly: three tabs each take a third.
        addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    @Override
    public void onClick(View view) {
        // This is checked as well as the disabled state, so a performClick on a locked tab still
        // does nothing.
        if (locked) return;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(getChildAt(i) == view);
        }
        if (clickCallback != null) clickCallback.itemCLicked(view.getId());
    }
}
