package com.nortedex.running.animation;

import android.animation.AnimatorListenerAdapter;

/**
 * An Animator.AnimatorListener that does nothing, so listeners override only the callbacks they
 * need.
 */
public class BaseAnimatorListener extends AnimatorListenerAdapter {
}
