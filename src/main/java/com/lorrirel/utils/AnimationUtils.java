/*
 * Crossfades two views over one shared duration: the target fades in from zero alpha while the
 * source fades out, and the completion runs once the source's fade stops.
 */
package com.lorrirel.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * Animations with convenience methods (currently: Crossfade).
 */
public class AnimationUtils {

  /** Crossfade views. */
  public static void crossfadeViews(final View from, final View to, int durationMillis, final Runnable completion) {
    to.setAlpha(0f);
    to.setVisibility(View.VISIBLE);
    ViewPropertyAnimator toAnimator = to.animate()
        .alpha(1f);
    long duration = durationMillis;
    // Clears any listener left on this view's reused animator from an earlier animation.
    toAnimator
        .setDuration(duration)
        .setListener(null);
    from.animate()
        .alpha(0f)
        .setDuration(duration)
        .setListener(new AnimatorListenerAdapter() {
          // Android calls onAnimationEnd after onAnimationCancel as well, so this flag stops the
          // completion from running twice.
          private boolean cancelled;

          @Override
          public void onAnimationEnd(Animator animation) {
            if (cancelled) {
              return;
            }
            from.setVisibility(View.GONE);
            completion.run();
          }

          @Override
          public void onAnimationCancel(Animator animation) {
            cancelled = true;
            from.setVisibility(View.GONE);
            completion.run();
          }
        });
  }
}
