package com.nortedex.running.animation;

import android.animation.Animator;

/**
 * An Animator.AnimatorListener that does nothing, so listeners override only the callbacks they
 * need.
 */
public class BaseAnimatorListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
