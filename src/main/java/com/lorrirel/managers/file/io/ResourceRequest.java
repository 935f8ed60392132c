/*
 * Adds listener plumbing and stream helpers to the background operation. Callers register start,
 * progress and response listeners and a receiving file. Subclasses use copy to move bytes while it
 * reports progress and stops on cancellation. onStart forwards to the start listener, and each
 * progress update goes through ThreadUtils.runOnUIThread. Response delivery and getResource, which
 * toString relies on, are left to subclasses.
 */
package com.lorrirel.managers.file.io;

import com.lorrirel.utils.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ResourceRequest extends ResourceBackgroundOperation {
    public interface ProgressListener
    {
        public void onProgress(long bytesTransferred, long bytesExpected);
    }

    public interface StartListener
    {
        public void onStart();
    }

    public interface ResponseListener
    {
        public void onResponse(ResourceResponse response);
        public void onCancelled();
    }
    private ResponseListener mResponseListener;
    private ProgressListener mDownloadProgressListener;
    private StartListener mStartListener;
    /**
     * Destination that subclasses write to during the background work, so it must be set before
     * start.
     */
    private File mReceiverFile;

    public void setReceiveFile(File file)
    {
        mReceiverFile = file;
    }

    public File getReceiveFile()
    {
        return mReceiverFile;
    }

    public void setStartListener(StartListener listener)
    {
        mStartListener = listener;
    }

    public void setResponseListener(ResponseListener listener)
    {
        mResponseListener = listener;
    }

    public void setDownloadProgressListener(ProgressListener listener)
    {
        mDownloadProgressListener = listener;
    }

    public StartListener getStartListener()
    {
        return mStartListener;
    }

    public ResponseListener getResponseListener()
    {
        return mResponseListener;
    }

    public ProgressListener getDownloadProgressListener()
    {
        return mDownloadProgressListener;
    }

    @Override
    protected void onStart()
    {
        StartListener listener = getStartListener();
        if(listener != null)
            listener.onStart();
    }

    protected void copy(InputStream input, OutputStream output, int expectedBytes)throws IOException
    {
        // Uses the progress listener registered at the moment copy begins; a listener set later is
        // not seen by this copy.
        copy(input, output, getDownloadProgressListener(), expectedBytes);
    }

    protected void copy(InputStream input, OutputStream output, final ProgressListener listener, final int expectedBytes)throws IOException
    {
        // Loops until read returns -1 or the operation is cancelled, checking cancellation between
        // reads. A cancel leaves the output partly written and raises no error. Example: 10000
        // bytes read as 4096, 4096, 1808 then -1 report progress 4096, 8192 and 10000.
        byte[] buffer = new byte[4096];
        int bufferLength = 0;

        int transferedBytes = 0;

        while (!isCancelled() && bufferLength >= 0) {
            bufferLength = input.read(buffer);
            if (bufferLength >= 0)
            {
                output.write(buffer, 0, bufferLength);
                transferedBytes += bufferLength;
                // One UI runnable is dispatched per chunk read, each carrying the running total at
                // that point.
                onProgressChanged(listener, transferedBytes, expectedBytes);
            }
        }
    }

    /**
     * The null check runs inside the runnable, so a runnable is still dispatched with no listener.
     * Values are passed as final copies, so each update reports the totals from its own chunk.
     */
    protected void onProgressChanged(final ProgressListener listener, final int transferedBytes, final int expectedBytes)
    {
        ThreadUtils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onProgress(transferedBytes, expectedBytes);
                }
            }
        });
    }

    /**
     * Close errors are printed and swallowed, so a failing close in a finally block cannot replace
     * the copy's own result. Null is ignored for streams that never opened.
     */
    protected void close(InputStream input)
    {
        if(input != null)
        {
            try
            {
                input.close();
            }catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same rules as the input overload: null is skipped and close errors are only printed.
     */
    protected void close(OutputStream output)
    {
        if(output != null)
        {
            try
            {
                output.close();
            }catch(IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String toString()
    {
        String result = "FileRequest:";
        result += "\n  Resource: "+getResource();
        result += "\n  Canceled: "+this.isCancelled();
        result += "\n  Executor: "+getExecutorName();
        result += "\n";
        return result;
    }

    public abstract Resource getResource();
}
