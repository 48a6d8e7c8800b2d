/*
 * Runs short view transitions with Android property animators: a horizontal slide paired with a
 * fade, its reverse, and a fade-out followed by a fade-in. Each public method builds an
 * AnimatorSet and attaches a listener that switches view visibility at the start and end. It then
 * starts the set at once, without waiting for it to finish. Where an AnimationListener is given,
 * it is called right after those visibility changes. The slide distance comes from one static
 * width shared by every call and changed through setWidthOfset.
 */
package com.ralrorel.scandeal.helpers;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

@SuppressWarnings("ALL")
public class ScandealAnimator {

    //region interface

    public interface AnimationListener {
        /**
         * Called from onAnimationStart, after the incoming view has already been made VISIBLE.
         */
        void presAnimation();

        /**
         * Called from onAnimationEnd, after the outgoing view has already been set to GONE.
         */
        void posAnimation();
    }

    //endregion

    //region constant

    private static float width = 500;

    //endregion

    //region public_methods

    public static void flipPage(final View newView, final View oldView) {
        // With a null listener the callback checks are skipped, so only the visibility changes
        // happen.
        flipPage(newView, oldView, null);
    }

    public static void flipPage(final View newView, final View oldView, final AnimationListener listener) {
        // View.X is the position inside the parent, so with the default width of 500 the new view
        // moves from x = 500 to x = 0.
        final ObjectAnimator move = ObjectAnimator.ofFloat(newView, View.X, width, 0f);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(oldView, View.ALPHA, 1f, 0f);
        // The set's setDuration below is applied to every child animation, so this fade also runs
        // for 400 ms.
        fadeOut.setDuration(200);

        move.setInterpolator(new DecelerateInterpolator());
        fadeOut.setInterpolator(new DecelerateInterpolator());

        final AnimatorSet act = new AnimatorSet();
        act.setDuration(400);
        // with() starts the slide and the fade together.
        act.play(move).with(fadeOut);
        act.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible at the start so that a view hidden beforehand can be seen while it
                // slides in.
                newView.setVisibility(View.VISIBLE);
                if (listener != null)
                    listener.presAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The old view leaves the layout only after the set ends, so it stays in place
                // while it fades.
                oldView.setVisibility(View.GONE);
                if (listener != null)
                    listener.posAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        act.start();
    }

    public static void flipPageBack(View oldView, View newView) {
        // Here newView is the view on screen and slides out from x = 0 to width, while oldView
        // fades back from 0 to 1; note the parameter order is (oldView, newView).
        final ObjectAnimator move = ObjectAnimator.ofFloat(newView, View.X, 0f, width);
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(oldView, View.ALPHA, 0f, 1f);

        move.setInterpolator(new DecelerateInterpolator());
        fadeOut.setInterpolator(new DecelerateInterpolator());

        final AnimatorSet act = new AnimatorSet();
        act.setDuration(400);
        act.play(move).with(fadeOut);
        act.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Shown at the start so that its fade-in can be seen.
                oldView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                newView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        act.start();
    }

    /**
     * Affects only flips built after this call; animators already created keep the values they
     * were given.
     */
    public static void setWidthOfset(float width) {
        ScandealAnimator.width = width;
    }


    public static void hideAndShow(View vOld, View vNew) {
        hideAndShow(vOld, vNew, null);
    }

    public static void hideAndShow(final View oldView, final View newView, final AnimationListener listener) {
        final ObjectAnimator fadeOut = ObjectAnimator.ofFloat(oldView, View.ALPHA, 1f, 0f);
        final ObjectAnimator fadeIn = ObjectAnimator.ofFloat(newView, View.ALPHA, 0f, 1f);

        fadeOut.setDuration(100);
        fadeIn.setDuration(100);

        fadeOut.setInterpolator(new DecelerateInterpolator());
        fadeIn.setInterpolator(new DecelerateInterpolator());

        final AnimatorSet act = new AnimatorSet();
        // Each child gets 200 ms, and because they run one after the other the whole transition
        // takes 400 ms.
        act.setDuration(200);
        // before() makes fadeIn wait until fadeOut has finished.
        act.play(fadeOut).before(fadeIn);
        act.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // newView becomes visible as soon as the set starts, while oldView is hidden only
                // after both fades have run.
                newView.setVisibility(View.VISIBLE);
                if (listener != null)
                    listener.presAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                oldView.setVisibility(View.GONE);
                if (listener != null)
                    listener.posAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        act.start();
    }

    //endregion
}
