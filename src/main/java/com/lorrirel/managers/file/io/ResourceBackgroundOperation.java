/*
 * Runs a one-shot background task. start() submits a runnable to the caller-set executor or to a
 * shared pool. That worker hands onStart to ThreadUtils.runOnUIThread, runs doInBackground on its
 * own thread, clears the running flag, then hands onFinish the cancel flag and the result.
 * Subclasses override those three hooks. The cancel and running flags are read and written under
 * this object's monitor.
 */
package com.lorrirel.managers.file.io;

import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.io.request.Operation;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public abstract class ResourceBackgroundOperation implements Operation
{
    public static final String TAG = "Operation";

    /**
     * Shared by every instance with no executor set, so at most five such operations run at once
     * and the rest wait in its queue.
     */
    private static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(5);


    private boolean mStarted = false;
    private boolean mRunning = false;
    private boolean mCancelled = false;
    private Executor mExecutor = null;

    ResourceBackgroundOperation()
    {
    }

    public void setExecutor(Executor executor)
    {
        mExecutor = executor;
    }

    public String getExecutorName()
    {
        if(mExecutor != null)
            return mExecutor.toString();
        return "AsyncTask";
    }

    @Override
    public ResourceBackgroundOperation start()
    {
        // Each instance starts only once; a second call throws even after the task has finished.
        if (mStarted) throw new IllegalStateException("Request has already been started!");
        mStarted = true;
        mRunning = true;

        final Runnable task = new Runnable() {

            @Override
            public void run()
            {
                doInBackgroundInternal();
            }
        };

        if (mExecutor == null)
        {
            DEFAULT_EXECUTOR.execute(task);
        } else
        {
            mExecutor.execute(task);
        }
        return this;
    }

    @Override
    public void cancel()
    {
        synchronized (this)
        {
            // Only records the request and interrupts nothing. doInBackground must poll
            // isCancelled to stop early, and onFinish still runs, receiving true.
            mCancelled = true;
        }
    }

    public boolean isCancelled()
    {
        synchronized (this)
        {
            return mCancelled;
        }
    }

    public boolean isRunning()
    {
        synchronized (this)
        {
            return mRunning;
        }
    }

    private void doInBackgroundInternal()
    {
        ThreadUtils.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                onStart();
            }
        });
        final ResourceResponse result = doInBackground();
        synchronized (this)
        {
            // Cleared before onFinish is dispatched, so isRunning already reports false inside
            // onFinish.
            mRunning = false;
        }
        ThreadUtils.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                // isCancelled is read inside this runnable, so a cancel arriving after
                // doInBackground returns still reaches onFinish as true.
                onFinish(isCancelled(), result);
            }
        });
    }

    protected void onStart()
    {

    }

    protected ResourceResponse doInBackground()
    {
        // Default result is null, which onFinish receives unchanged.
        return null;
    }

    protected void onFinish(boolean canceled, ResourceResponse result)
    {

    }
}
