/*
 * A horizontal-centering RecyclerView that locks one cell at a time in the middle of the screen.
 * Side padding of half the screen minus half a cell lets the first and last cells reach the
 * center. When scrolling settles, the child under the screen's horizontal center is nudged into
 * place and reported to the lock listener. Taps scroll to the tapped cell and are forwarded to the
 * click listener, and an attached ViewPager drives the same smooth scroll. The custom smooth
 * scroller reads mCurrentLockedCellPosition for direction and duration. setOrientation must
 * install the layout manager before setSelection casts it, and both setSelection and settling call
 * the lock listener, so one must be set.
 */
package moreapps.clearskyapps.com.moreapps.Views;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import moreapps.clearskyapps.com.moreapps.R;
import moreapps.clearskyapps.com.moreapps.Utils;

public class MoreAppsScrollView extends RecyclerView
{
    /**
     * Adapter position of the cell last reported as centered. It starts at 0 and is changed only
     * by setSelection or a settle on a different cell.
     */
    private int mCurrentLockedCellPosition;
    private ViewPager mViewPager;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLockedListener mOnItemLockedListener;

    private int cellPadding;

    /**
     * Milliseconds per cell of distance for smooth scrolls. With the 30 set in init, moving from
     * cell 2 to cell 5 takes 3 * 30 = 90 ms.
     */
    private int SCROLL_SPEED_MODIFIER = 100;

    public MoreAppsScrollView(Context context)
    {
        super(context);
        init();
    }

    public MoreAppsScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public MoreAppsScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        int cellWidth = (int)getResources().getDimension(R.dimen.more_apps_scroller_cell_width);
        setCellPadding(cellWidth);
        // Without this, cells scrolled into the padding band would not be drawn, leaving both
        // sides of the centered cell empty.
        setClipToPadding(false);
        setScrollSpeed(30);

        mCurrentLockedCellPosition = 0;

        this.addOnItemTouchListener(new RecyclerItemClickListener(this.getContext(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // getChildAdapterPosition gives a negative position for a child with no adapter
                // position, so such taps are dropped.
                if (position < 0) {
                    return;
                }

                // Tapping the already locked cell skips the scroll but still notifies the outer
                // listener.
                if (mCurrentLockedCellPosition != position) {
                    smoothScrollToPosition(position);
                }
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position);
                }
            }
        }));
    }

    public void setViewPager(ViewPager viewPager)
    {
        mViewPager = viewPager;
        if (mViewPager != null) {
            // The page index is passed straight through as an adapter position, so pages and cells
            // must correspond one to one.
            mViewPager.addOnPageChangeListener(new InternalViewPagerListener());
        }
    }

    public void setCellPadding(int cellWidth)
    {
        int screenWidthPixels = Utils.getRealScreenSize(getContext())[0];
        // For a 1080 px screen and a 300 px cell, the padding is 540 - 150 = 390 per side, so cell
        // 0 spans 390 to 690 with its center at 540.
        this.cellPadding = (screenWidthPixels / 2) - (cellWidth / 2);

        this.setPadding(cellPadding, 0, cellPadding, 0);
    }
    //region Settings
    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener
    {
        @Override
        public void onPageSelected(int position)
        {
            MoreAppsScrollView.this.smoothScrollToPosition(position);
        }

        @Override
        public void onPageScrollStateChanged(int state){}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
    }

    public void setOrientation(int orientation)
    {
        // Only this layout manager applies the cell-distance timing below; any other layout
        // manager falls back to default smooth scrolling.
        MyLinearLayoutManager mylinear = new MyLinearLayoutManager(getContext());
        mylinear.setOrientation(orientation);
        this.setLayoutManager(mylinear);
    }

    public void setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener = listener;
    }

    public void setOnItemLockedListener(OnItemLockedListener listener)
    {
        mOnItemLockedListener = listener;
    }

    public static interface OnItemClickListener
    {
        void onItemClick(View view, int i);
    }

    public static interface OnItemLockedListener
    {
        void onItemLocked(View view, int i, boolean selectionChanged);
    }

    //endregion

    public void setSelection(int position)
    {
        mCurrentLockedCellPosition = position;

        LinearLayoutManager mylinear = (LinearLayoutManager) this.getLayoutManager();
        mylinear.scrollToPositionWithOffset(position, 0);

        // Passing false marks this as a programmatic selection, unlike the true sent when a user
        // scroll settles.
        mOnItemLockedListener.onItemLocked(getCenterView() , position, false);
    }

    private class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener
    {
        private OnItemClickListener mListener;
        GestureDetector mGestureDetector;

        public RecyclerItemClickListener (Context context, OnItemClickListener listener)
        {
            mListener = listener;
            // Only a completed single tap makes onTouchEvent return true, so drags and flings
            // never count as clicks.
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e)
        {

            View childView = view.findChildViewUnder(e.getX(), e.getY());

            if (childView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Moves the child's drawable hotspot so that touch feedback starts near the
                // finger, on API 21 and later.
                childView.drawableHotspotChanged(e.getX()+childView.getLeft(), e.getY()+childView.getTop());
            }

            if(childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
                // Returning true intercepts the rest of the gesture, so RecyclerView routes it to
                // the empty onTouchEvent below instead of scrolling.
                return true;
            }

            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView view, MotionEvent e)
        {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
    }

    //region Overrrides
    public class MyLinearLayoutManager extends LinearLayoutManager
    {
        public MyLinearLayoutManager(Context context)
        {
            super(context);
        }

        @Override
        public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                           int position) {
            LinearSmoothScroller smoothScroller =
                    new LinearSmoothScroller(MoreAppsScrollView.this.getContext()) {


                        @Override
                        public PointF computeScrollVectorForPosition(int targetPosition)
                        {
                            // Only the sign matters here, and it is taken relative to the locked
                            // cell, not the current scroll offset.
                            return new PointF(targetPosition > mCurrentLockedCellPosition ? 1:-1,0);
                        }

                        @Override
                        protected int calculateTimeForScrolling(int dx) {
                            // dx is ignored and the duration depends only on cell distance. From
                            // locked cell 4 to target 1 takes 3 * SCROLL_SPEED_MODIFIER ms.
                            return Math.abs(getTargetPosition() - mCurrentLockedCellPosition) * SCROLL_SPEED_MODIFIER;
                        }

                        @Override
                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                            return 1.0f;
                        }
                    };
            smoothScroller.setTargetPosition(position);
            startSmoothScroll(smoothScroller);
        }
    }

    @Override
    public void onScrollStateChanged(final int state)
    {
        super.onScrollStateChanged(state);

        if (state == SCROLL_STATE_IDLE)
        {
            final View centerView = getCenterView();

            // When setCenter starts a correcting scroll, that scroll returns to idle later, and
            // the lock is reported then with the cell exactly centered.
            if (centerView != null && !setCenter(centerView))
            {
                final int i = getLayoutManager().getPosition(centerView);
                // Settling again on the same cell reports nothing, so each lock fires once per
                // change.
                if (mCurrentLockedCellPosition != i)
                {
                    mOnItemLockedListener.onItemLocked(centerView, i, true);
                    mCurrentLockedCellPosition = i;
                }
            }
        }
    }

    /*
     * Set the children at the center of the RecyclerView
     */
    protected boolean setCenter(View view)
    {
        if (view == null)
        {
            return false;
        }
        else
        {
            int[] screenSize = Utils.getRealScreenSize(getContext());
            // For a 1080 px screen, view left 400 and width 300, diff = 400 - 540 + 150 = 10, so
            // scrolling right by 10 brings the cell's center to 540. This assumes the view starts
            // at the screen's left edge and spans its width.
            int diff = (view.getLeft() - screenSize[0]/2) + (view.getWidth()/2);

            if (diff != 0)
            {
                this.smoothScrollBy(diff, 0);
                return true;
            }
        }

        return false;
    }

    /*
     * Get the view which fall on the center of the screen
     */
    protected View getCenterView()
    {
        int[] screenSize = Utils.getRealScreenSize(getContext());

        // x is the screen's middle and y the view's own middle. The first child whose hit rect
        // holds that point wins, and null is returned when the point falls between cells.
        int x = (screenSize[0]/2);
        int y = (this.getHeight()/2);

        for (int i = 0 ; i < this.getChildCount() ; ++i)
        {
            View child = this.getChildAt(i);
            Rect childLocation = new Rect();
            child.getHitRect(childLocation);

            if (childLocation.contains(x, y))
            {
                return child;
            }
        }
        return null;
    }

    protected void setScrollSpeed(int speed){
        // The value is read each time a scroll's duration is computed, so a change affects the
        // next smooth scroll.
        SCROLL_SPEED_MODIFIER = speed;
    }
    //endregion
}
