/*
 * Hosts one Indicator drawable. The constructor colours it from the style, onSizeChanged fits it
 * inside the padding and onDraw paints it. The attach, detach and visibility callbacks start and
 * stop its animators. Because the view is the drawable's callback and accepts it in
 * verifyDrawable, each invalidateSelf from the indicator reaches invalidateDrawable and redraws
 * this view.
 */
package com.nortedex.running.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading spinner: draws a MyCustomIndicator and runs its
 * animation while the view is attached and visible. The size (android:minWidth/minHeight) and the
 * colour (android:color) come from the style passed to the constructor.
 */
public class AVLoadingIndicatorView extends View {

    /**
     * Created once in the constructor, so it is never null in the callbacks below.
     */
    private Indicator indicator;

    public AVLoadingIndicatorView(Context context, AttributeSet attrs, int defStyleRes) {
        super(context, attrs, 0, defStyleRes);
        // Only android:color is read, from the XML attrs or else from the defStyleRes style; a
        // missing colour falls back to white.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.color}, 0, defStyleRes);
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        indicator = new MyCustomIndicator();
        indicator.setColor(color);
        // Without this callback the indicator's invalidateSelf would reach no view and the
        // animation would not redraw.
        indicator.setCallback(this);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == indicator || super.verifyDrawable(who);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (verifyDrawable(drawable)) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawing area is the view minus its padding: a 100x100 view with padding 10 on every
        // side gives bounds (10, 10, 90, 90).
        indicator.setBounds(getPaddingLeft(), getPaddingTop(), w - getPaddingRight(), h - getPaddingBottom());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // resolveSize takes the style's minimum unless the parent imposes a size: a minimum of 48
        // under an exact spec of 100 measures 100, and under at-most 30 it measures 30.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        indicator.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A view attached while hidden waits for onVisibilityChanged to start.
        if (getVisibility() == VISIBLE) {
            indicator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Ends the animators so they do not keep running after the view leaves the window.
        indicator.stop();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Starting also needs attachment, since onAttachedToWindow starts the animators of a view
        // that becomes visible before it is attached; INVISIBLE and GONE both stop them.
        if (visibility == VISIBLE && isAttachedToWindow()) {
            indicator.start();
        } else {
            indicator.stop();
        }
    }
}
