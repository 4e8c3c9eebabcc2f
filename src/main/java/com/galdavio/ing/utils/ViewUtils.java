/*
 * Shows and hides views through animators. The boolean overloads build an alpha fade and pass it
 * to the animator overloads, which set visibility and then call play to set the duration, attach
 * the caller's listener and start. A shown view becomes VISIBLE before its animator starts, while
 * a hidden view turns GONE only from an end callback, after the animator finishes.
 */
package com.galdavio.ing.utils;

import android.view.View;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

public class ViewUtils {

    /**
     * Makes the view visible and plays the animator on it for duration ms.
     */
    public static void showView(View view, Animator animator, long duration,
            Animator.AnimatorListener listener) {
        // Visibility comes first so the view is drawn during the whole animation, not only after
        // it.
        view.setVisibility(View.VISIBLE);
        play(animator, duration, listener);
    }

    /**
     * Plays the animator for duration ms and hides the view (GONE) when it ends.
     */
    public static void hideView(final View view, Animator animator, long duration,
            Animator.AnimatorListener listener) {
        // The GONE listener is added before play adds the caller's listener, so it is registered
        // ahead of it, and the view stays drawn until the animation ends.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        play(animator, duration, listener);
    }

    /**
     * Shows the view, fading it in when animate is set.
     */
    public static void showView(View view, boolean animate, long duration,
            Animator.AnimatorListener listener) {
        if (animate) {
            // The fade always starts at 0, so a view with any other alpha jumps to transparent
            // first.
            showView(view, ObjectAnimator.ofFloat(view, "alpha", 0f, 1f), duration, listener);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the view (GONE), fading it out first when animate is set.
     */
    public static void hideView(final View view, boolean animate, long duration,
            Animator.AnimatorListener listener) {
        if (animate) {
            Animator fade = ObjectAnimator.ofFloat(view, "alpha", 1f, 0f);
            // Once gone, the view gets its full alpha back for whoever shows it next.
            fade.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ViewHelper.setAlpha(view, 1f);
                }
            });
            // The alpha reset is added before hideView adds its GONE listener and play adds the
            // caller's, so it is registered first of the three.
            hideView(view, fade, duration, listener);
        } else {
            // Without animation the view goes at once and its alpha is left as it was.
            view.setVisibility(View.GONE);
        }
    }

    private static void play(Animator animator, long duration, Animator.AnimatorListener listener) {
        // Duration and listener are set before start so both apply to this run; a null listener
        // adds nothing.
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }
}
