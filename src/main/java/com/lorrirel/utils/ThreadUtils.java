/*
 * Posts runnables to the main looper's thread, optionally after a delay, or runs them inside an
 * AsyncTask's background step, and tells whether the caller is on the main thread.
 */
package com.lorrirel.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class ThreadUtils
{
    public static void runOnUIThread(Runnable block, long delay)
    {
        Looper mainLooper = Looper.getMainLooper();
        // Without a main looper the block is dropped and never runs.
        if (mainLooper != null)
        {
            Handler mainHandler = new Handler(mainLooper);
            mainHandler.postDelayed(block, delay);
        }
    }

    public static void runOnBackground(final Runnable block)
    {
        new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                // Runs off the main thread; the null result is not used by anything.
                block.run();

                return null;
            }
        }.execute();
    }

    public static void runOnUIThread(Runnable block, float delay)
    {
        // This overload takes seconds: 1.5f becomes 1500 ms, and the cast drops any fraction of a
        // millisecond.
        runOnUIThread(block, (long)(delay * 1000.0f));
    }

    public static void runOnUIThread(Runnable block)
    {
        // 0ms
        runOnUIThread(block, 0L);
    }

    public static boolean isUIThread()
    {
        return (Looper.getMainLooper().getThread().equals(Thread.currentThread()));
    }
}
