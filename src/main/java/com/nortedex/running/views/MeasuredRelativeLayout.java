/*
 * A relative layout that stores the height from each measure pass in a static field, so any code
 * can read the most recent value through getViewGroupSize.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MeasuredRelativeLayout extends RelativeLayout {

    public static int VIEW_GROUP_SIZE = 0;

    public static int getViewGroupSize() {
        return VIEW_GROUP_SIZE;
    }

    public MeasuredRelativeLayout(Context context) {
        super(context);
    }

    public MeasuredRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The field is static, so all instances share it and the last one measured wins; it holds
        // the spec size rather than the final measured height, and it stays 0 until the first
        // measure.
        VIEW_GROUP_SIZE = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
