/*
 * Animates a view's height to a target in 300 ms: expand and collapse both run the same animation,
 * starting from the view's current height, so either can grow or shrink the view.
 */
package com.galvino.android.muzigridplayer;

import android.animation.ValueAnimator;
import android.view.View;

/**
 * Height animations for panels that grow and shrink in place.
 */
public class Animations {

    public static void expand(View v, int height) {
        animateHeight(v, height);
    }

    public static void collapse(View v, int height) {
        animateHeight(v, height);
    }

    private static void animateHeight(final View v, int height) {
        // The start is read once, when the animation begins. With a view 120 px tall and a target
        // of 0, the frames step from 120 down to 0.
        ValueAnimator animator = ValueAnimator.ofInt(v.getHeight(), height);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Writing the height into the layout params does nothing on its own; requestLayout
                // on each frame makes the new height show. The view must already have layout
                // params.
                v.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                v.requestLayout();
            }
        });
        animator.setDuration(300);
        animator.start();
    }
}
