/*
 * Divider of the history lists (Home and History): a thin line between two history rows that
 * follow each other. Headers, buttons and ads get none.
 */
package com.nortedex.running.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.nortedex.running.viewholders.HistoryRowViewHolder;

public class HistoryListItemDecoration extends RecyclerView.ItemDecoration {

    private static final int DIVIDER_HEIGHT = 1;
    private final Paint paint = new Paint();

    public HistoryListItemDecoration() {
        paint.setColor(Color.argb(40, 255, 255, 255));
        paint.setStyle(Paint.Style.FILL);
    }

    private boolean hasDividerBelow(View child, RecyclerView parent) {
        int position = parent.getChildAdapterPosition(child);
        RecyclerView.Adapter adapter = parent.getAdapter();
        if (position == RecyclerView.NO_POSITION || adapter == null || position + 1 >= adapter.getItemCount()) {
            return false;
        }
        if (!(parent.getChildViewHolder(child) instanceof HistoryRowViewHolder)) {
            return false;
        }
        // The next row is a history row too when it has the same view type.
        return adapter.getItemViewType(position + 1) == adapter.getItemViewType(position);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, hasDividerBelow(view, parent) ? DIVIDER_HEIGHT : 0);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (hasDividerBelow(child, parent)) {
                int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
                c.drawRect(left, top, right, top + DIVIDER_HEIGHT, paint);
            }
        }
    }
}
