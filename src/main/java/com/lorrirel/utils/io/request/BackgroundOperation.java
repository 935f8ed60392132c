/*
 * Runs one subclass-supplied job on a background executor, wrapped by onStart and onFinish
 * callbacks handed to ThreadUtils.runOnUIThread. start may be called once; it marks the operation
 * running and submits the job to the executor from setExecutor or, if none, to a shared
 * five-thread pool. cancel only sets a flag that doInBackground must poll through isCancelled.
 * running is cleared when doInBackground returns, before onFinish is posted.
 */
package com.lorrirel.utils.io.request;

import com.lorrirel.utils.ThreadUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class BackgroundOperation<T> implements Operation {
    public static final String TAG = "Operation";

    /**
     * Shared by every instance without its own executor, so at most five of them run at once.
     */
    private static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(5);

    private boolean started = false, running = false, cancelled = false;
    private Executor executor = null;
    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
    public String getExecutorName() {
        return executor != null ? executor.toString() : "AsyncTask";
    }

    @Override
    public BackgroundOperation start() {
        // A second start throws instead of running the job again.
        if (started)
            throw new IllegalStateException("Request has already been started!");
        started = true;
        running = true;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doInBackgroundInternal();
            }
        };

        if (executor == null)
            DEFAULT_EXECUTOR.execute(runnable);
        else
            executor.execute(runnable);
        return this;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            cancelled = true;
        }
    }
    public boolean isCancelled() {
        synchronized (this) {
            return cancelled;
        }
    }
    public boolean isRunning() {
        synchronized (this) {
            return running;
        }
    }

    protected abstract T doInBackground();
    protected abstract void onStart();
    protected abstract void onFinish(boolean cancelled, T response);

    private void doInBackgroundInternal() {

        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                onStart();
            }
        });

        final T response = doInBackground();
        synchronized (this) {
            running = false;
        }
        
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // isCancelled is read inside the posted runnable, so it reflects cancels made up
                // to the moment it runs.
                onFinish(isCancelled(), response);
            }
        });
    }
}
