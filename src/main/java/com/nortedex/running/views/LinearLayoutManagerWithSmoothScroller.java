/*
 * A linear layout manager whose smooth scrolls land the target item at the top of the list and
 * report when scrolling ends. smoothScrollToPosition builds a TopSnappedSmoothScroller, which
 * borrows this manager's scroll vector and scrolls at a fixed speed per pixel. The
 * OnScrollFinishListener is called whenever the scroll state becomes idle, and also when the
 * scroller is asked to time a zero-pixel move.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    private static final float MILLISECONDS_PER_INCH = 150F;
    private OnScrollFinishListener onScrollFinishListener;

    public interface OnScrollFinishListener {
        void onScrollEnd();
    }

    private void notifyScrollStateIfNeeded(int state) {
        // Only the idle state is reported; dragging and settling states are ignored, and nothing
        // happens without a listener.
        if(onScrollFinishListener != null && state == RecyclerView.SCROLL_STATE_IDLE) {
            onScrollFinishListener.onScrollEnd();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        notifyScrollStateIfNeeded(state);
        super.onScrollStateChanged(state);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        // Defaults to a vertical, non-reversed layout.
        this(context, RecyclerView.VERTICAL, false);
    }

    public LinearLayoutManagerWithSmoothScroller(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public void setListener(OnScrollFinishListener onScrollFinishListener) {
        this.onScrollFinishListener = onScrollFinishListener;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        TopSnappedSmoothScroller smoothScroller = new TopSnappedSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    @Override
    public void startSmoothScroll(RecyclerView.SmoothScroller smoothScroller) {
        super.startSmoothScroll(smoothScroller);
    }

    private class TopSnappedSmoothScroller extends LinearSmoothScroller {

        public TopSnappedSmoothScroller(Context context) {
            super(context);
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return LinearLayoutManagerWithSmoothScroller.this.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel (DisplayMetrics displayMetrics) {
            // The time per pixel in ms is the inverse of 3 dp in pixels; for example, at density
            // 2, 3 dp is 6 px, so each pixel takes 1/6 ms and a 600 px scroll takes about 100 ms.
            return 1F / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, displayMetrics);
        }

        @Override
        protected int calculateTimeForScrolling(int dx) {
            // A zero distance leaves nothing to scroll, so the scroll is treated as finished and
            // the listener is notified directly.
            if(dx == 0) {
                notifyScrollStateIfNeeded(RecyclerView.SCROLL_STATE_IDLE);
            }
            return super.calculateTimeForScrolling(dx);
        }

        @Override
        protected int getVerticalSnapPreference() {
            // SNAP_TO_START aligns the target item's top edge with the top of the list.
            return SNAP_TO_START;
        }
    }
}
