/*
 * A View.OnTouchListener that lets the user swipe a view sideways to dismiss it (e.g. the "swipe to
 * unlock" part of the workout bar). A swipe past half the view's width, or a fast fling, in the
 * allowed direction slides the view out and reports onDismiss; a shorter one slides it back. A
 * touch that never moves far enough to count as a swipe is reported as performOnClick.
 * direction: 1 = towards the right, -1 = towards the left, 0 = either way.
 */
package com.nortedex.running.helpers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Keeps the state of one gesture at a time across onTouch calls. resetTracking clears that state
 * when a gesture ends.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private final View mView;
    private final Object mToken;
    private final DismissCallbacks mCallbacks;
    private final int mDirection;
    /**
     * When true, the view fades as it is dragged and ends fully transparent when dismissed. When
     * false, it stays opaque.
     */
    private boolean showAlphaDuringSwipe = true;

    /**
     * Starts at 1 so the alpha division in ACTION_MOVE never divides by zero. onTouch refreshes it
     * from the view while the value is below 2.
     */
    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    private float mTranslationX;

    public interface DismissCallbacks {
        boolean canDismiss(Object token);

        void onDismiss(View view, Object token);

        /** The view was tapped instead of swiped. */
        void performOnClick(View view);
    }

    public SwipeDismissTouchListener(View view, Object token, DismissCallbacks callbacks, int direction) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        mSlop = vc.getScaledTouchSlop();
        // A fling must be 16 times the system's minimum fling velocity to count, so only a clearly
        // fast throw dismisses a short swipe.
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        // The system's short animation duration is used both for sliding the view out and for
        // sliding it back.
        mAnimationTime = view.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mView = view;
        mToken = token;
        mCallbacks = callbacks;
        mDirection = direction;
    }

    public void setWhetherToShowAlphaDuringSwipeOrNot(boolean show) {
        showAlphaDuringSwipe = show;
    }

    private boolean isAllowed(float deltaX) {
        // A zero delta has signum 0, so it is allowed only when mDirection is 0. Example:
        // direction 1 with deltaX -30 gives -1 ≠ 1, which is not allowed.
        return mDirection == 0 || Math.signum(deltaX) == Math.signum(mDirection);
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Shifts the event by the current swipe offset, so coordinates measured in the view stay
        // relative to where the view rests.
        motionEvent.offsetLocation(mTranslationX, 0);
        if (mViewWidth < 2) {
            mViewWidth = mView.getWidth();
        }

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = motionEvent.getRawX();
                mDownY = motionEvent.getRawY();
                // A velocity tracker is created only when the view may be dismissed. Without one,
                // MOVE and CANCEL do nothing and UP reports a click.
                if (mCallbacks.canDismiss(mToken)) {
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(motionEvent);
                }
                // Claims the gesture so the later MOVE and UP events come here.
                return true;
            }

            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    if (!mSwiping) {
                        mCallbacks.performOnClick(mView);
                    }
                    break;
                }

                float deltaX = motionEvent.getRawX() - mDownX;
                mVelocityTracker.addMovement(motionEvent);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                // Example: width 300, drag 160 in an allowed direction, past the 150 half width,
                // so the view is dismissed whatever the speed.
                if (Math.abs(deltaX) > mViewWidth / 2 && mSwiping) {
                    dismiss = isAllowed(deltaX);
                } else if (mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX && mSwiping) {
                    // A fling counts only in the swipe's own direction.
                    dismiss = (velocityX < 0) == (deltaX < 0) && isAllowed(deltaX);
                }
                // Slides the view off towards the side the finger moved.
                if (dismiss) {
                    final boolean dismissRight = deltaX > 0;
                    mView.animate()
                            .translationX(dismissRight ? mViewWidth : -mViewWidth)
                            .alpha(showAlphaDuringSwipe ? 0 : 1)
                            .setDuration(mAnimationTime)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // Clearing the listener keeps a later slide-back animation
                                    // from firing onDismiss again.
                                    mView.animate().setListener(null);
                                    mCallbacks.onDismiss(mView, mToken);
                                    // Put the view back so its owner can show it again.
                                    mView.setTranslationX(0);
                                    mView.setAlpha(1);
                                }
                            });
                } else if (mSwiping) {
                    mView.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(mAnimationTime)
                            .setListener(null);
                } else {
                    mCallbacks.performOnClick(mView);
                }
                resetTracking();
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker == null) {
                    break;
                }
                // A cancelled gesture always slides the view back and never dismisses it.
                mView.animate()
                        .translationX(0)
                        .alpha(1)
                        .setDuration(mAnimationTime)
                        .setListener(null);
                resetTracking();
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null) {
                    break;
                }

                mVelocityTracker.addMovement(motionEvent);
                float deltaX = motionEvent.getRawX() - mDownX;
                float deltaY = motionEvent.getRawY() - mDownY;
                // Starts a swipe once the horizontal move passes the touch slop, stays under twice
                // the vertical move, and goes in an allowed direction. Example: slop 8, deltaX 20,
                // deltaY 9 qualifies because 9 < 10.
                if (Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2 && isAllowed(deltaX)) {
                    mSwiping = true;
                    // Stops a scrolling parent from taking over the rest of the gesture.
                    mView.getParent().requestDisallowInterceptTouchEvent(true);

                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                    // The view gets a cancel event so its own pressed or click handling stops once
                    // the swipe begins.
                    mView.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }

                if (mSwiping) {
                    // Only the allowed direction moves the view.
                    mTranslationX = isAllowed(deltaX) ? deltaX : 0;
                    mView.setTranslationX(mTranslationX);
                    if (showAlphaDuringSwipe) {
                        // The view fades to zero at half its width. Example: width 300 and offset
                        // 75 give 1 - 150/300 = 0.5.
                        mView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(mTranslationX) / mViewWidth)));
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    private void resetTracking() {
        if (mVelocityTracker != null) {
            // The tracker goes back to the system pool, and the fields are cleared so the next
            // gesture starts from a fresh DOWN.
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mTranslationX = 0;
        mDownX = 0;
        mDownY = 0;
        mSwiping = false;
    }
}
