package com.lorrirel.utils.timer;

import android.os.Handler;

import java.lang.ref.WeakReference;

/*
 * Posts a Runnable task with a delay, once or periodically, and
 * can cancel it again.
 *
 * Simple Usage without Handler (actions run on the thread that created the object):
 *
 *<pre><code>
 *  protected ScheduledAction mTimer;
 *
 *  mTimer = new ScheduledAction(new Runnable() {
 *      @Override
 *      public void run() {
 *          ...
 *      }
 *  });
 * </code></pre>
 *
 * Simple Usage with Handler
 *<pre><code>
 *  protected Handler mHandler;
 *  protected ScheduledAction mTimer;
 *
 *  mHandler = new Handler();
 *  mTimer = new ScheduledAction(new Runnable() {
 *      @Override
 *      public void run() {
 *          ...
 *      }
 *  }, mHandler);
 * </code></pre>
 *
 */
public class ScheduledAction {
    private final Runnable action;
    private final Handler handler;

    private Runnable runnable;

    public ScheduledAction(Runnable toRun, Handler handler) {
        this.action = toRun;
        this.handler = handler;
    }

    public ScheduledAction(Runnable toRun) {
        // The default Handler binds to the creating thread's Looper, which must exist.
        this(toRun, new Handler());
    }

    public ScheduledAction runDelayed(long delayMillis, boolean repeat) {
        // Cancelling first keeps at most one runner pending.
        cancel();
        // The runner holds this object weakly, so a pending post does not keep it alive; once
        // collected, the run is dropped.
        final Runnable runnable = this.runnable = new HandlerRunner(new WeakReference<>(this), delayMillis, repeat);
        prepareNextRun(runnable, delayMillis);
        return this;
    }

    public ScheduledAction runDelayed(long delayMillis) {
        return runDelayed(delayMillis, false);
    }

    public ScheduledAction runPeriodically(long delayMillis) {
        return runDelayed(delayMillis, true);
    }

    /**
     * Runs synchronously on the caller's thread and leaves any pending schedule untouched.
     */
    public ScheduledAction runNow() {
        runAction();
        return this;
    }

    public void cancel() {
        if (this.runnable != null) {
            handler.removeCallbacks(this.runnable);
            this.runnable = null;
        }
    }

    private void runAction() {
        action.run();
    }

    private void prepareNextRun(Runnable expectedRunnable, long delayMillis) {
        final Runnable runnable = this.runnable;
        // Only the current runner may post itself, so after cancel() or a newer runDelayed() an
        // old repeating runner stops.
        if (runnable != expectedRunnable) {
            return;
        }

        handler.postDelayed(runnable, delayMillis);
    }

    private static final class HandlerRunner implements Runnable {
        private final WeakReference<ScheduledAction> weakTimer;
        private final long delayMillis;
        private final boolean repeat;

        HandlerRunner(WeakReference<ScheduledAction> weakTimer, long delayMillis, boolean repeat) {
            this.weakTimer = weakTimer;
            this.delayMillis = delayMillis;
            this.repeat = repeat;
        }

        @Override
        public void run() {
            final ScheduledAction timer = weakTimer.get();
            if (timer != null) {
                // The action runs before rescheduling, so an action that calls cancel() or
                // runDelayed() decides what happens next.
                timer.runAction();
                if (repeat) {
                    timer.prepareNextRun(this, delayMillis);
                } else if (timer.runnable == this) {
                    // Clears the finished one-shot runner; removing callbacks does nothing because
                    // it has already run.
                    timer.cancel();
                }
            }
        }
    }
}
