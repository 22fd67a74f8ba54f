/*
 * Shows or hides a View around an alpha animation: attached to an Animator, it makes the view
 * VISIBLE when a show animation starts and GONE when a hide animation ends, so the fade is seen in
 * both directions.
 */
package com.nortedex.running.animation;

import android.animation.Animator;
import android.view.View;

public class ViewAlphaAnimationListener implements Animator.AnimatorListener {

    View view;
    boolean show;

    public ViewAlphaAnimationListener(View view, boolean show) {
        this.view = view;
        this.show = show;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        if(show) {
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if(!show) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing happens on cancel, so an Animator's end callback decides the final GONE state.
     */
    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
