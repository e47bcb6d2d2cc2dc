/*
 * Both entry points pass a start and an end height to animateHeight. It runs a ValueAnimator and
 * writes each value into the view's layout params. expand sets the height to zero and makes the
 * view visible before the first frame. collapse starts from the measured height and hides the view
 * only once the animation ends.
 */
package com.server.auditor.ssh.client.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Slides a help view open or shut by animating its height; the layouts around it are laid out
 * again on every frame so the rows below follow.
 */
public final class ViewAnimationHelper {

    private ViewAnimationHelper() {
    }

    public static void expand(View view, LinearLayout container, LinearLayout parent, int height, int duration) {
        // The height is zeroed before the view becomes VISIBLE, so it does not show at full size
        // before the animator's first update.
        view.getLayoutParams().height = 0;
        view.setVisibility(View.VISIBLE);
        animateHeight(view, container, parent, 0, height, duration, false);
    }

    public static void collapse(View view, LinearLayout container, LinearLayout parent, int height, int duration) {
        // A view that has not been laid out reports height 0, so the caller's height is used
        // instead. For example, getHeight 0 and height 120 animates from 120 to 0.
        int start = view.getHeight() > 0 ? view.getHeight() : height;
        animateHeight(view, container, parent, start, 0, duration, true);
    }

    private static void animateHeight(final View view, final LinearLayout container, final LinearLayout parent,
                                      int from, int to, int duration, final boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // ofInt produces Integer values, so this cast cannot fail.
                params.height = (Integer) animation.getAnimatedValue();
                view.setLayoutParams(params);
                container.requestLayout();
                parent.requestLayout();
            }
        });
        if (hideAtEnd) {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE takes the zero-height view out of layout. This undoes expand's VISIBLE.
                    view.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }
}
