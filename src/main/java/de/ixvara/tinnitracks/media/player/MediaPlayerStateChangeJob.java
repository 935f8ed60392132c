/*
 * Runnable queued on a player's job executor that carries a cancellation flag and a completion
 * callback. onDone hands the callback to ThreadUtils.runOnUIThread and checks the flag again when
 * it runs, so a job cancelled after finishing still never reports.
 */
package de.ixvara.tinnitracks.media.player;

import com.lorrirel.utils.ThreadUtils;

abstract class MediaPlayerStateChangeJob implements Runnable {

    /**
     * Volatile because cancel is called from other threads while the job thread reads the flag.
     */
    private volatile boolean cancelled = false;
    private OnDoneCallback onDoneCallback;

    interface OnDoneCallback {
        void onDoneJob(MediaPlayerStateChangeJob job, Exception e);
    }

    MediaPlayerStateChangeJob(OnDoneCallback onDoneCallback) {
        this.onDoneCallback = onDoneCallback;
    }

    void onDone(final Exception e) {
        final MediaPlayerStateChangeJob self = this;
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!isCancelled()) {
                    onDoneCallback.onDoneJob(self, e);
                }
            }
        });
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        cancelled = true;
    }
}
