package com.lorrirel.utils.timer;

import android.os.Handler;

/*
 * Posts a Runnable task with a delay on a Handler.
 *
 * Simple Usage:
 *
 *  protected DelayedAction mTimer;
 *
 *  mTimer = new DelayedAction(1000, new Runnable() {
 *      @Override
 *      public void run() {
 *          ...
 *      }
 *  });
 *
 *  mTimer.runDelayed();      // runs the action after the delay given in the constructor
 *  mTimer.runDelayed(10000); // runs the action after the given time in ms.
 *  mTimer.cancel();          // cancels a scheduled action.
 *
 */
public class DelayedAction {
    private final long delayMillis;
    private final ScheduledAction timerAction;

    public DelayedAction(long delayMillis, Runnable task, Handler handler) {
        this.delayMillis = delayMillis;
        this.timerAction = new ScheduledAction(task, handler);
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this constructor must run on a thread
     * that has one.
     */
    public DelayedAction(long delayMillis, Runnable task) {
        this(delayMillis, task, new Handler());
    }

    /**
     * Any pending run is cancelled first, so only the most recent schedule fires, and only once.
     */
    public void runDelayed(long delayMillis) {
        this.timerAction.runDelayed(delayMillis);
    }

    public void runDelayed() {
        runDelayed(this.delayMillis);
    }

    public void cancel() {
        this.timerAction.cancel();
    }
}
