/*
 * Adapts a URLRequest to the ResourceRequest API by delegation. The constructor bridges
 * URLRequest's start, progress and response callbacks to the listeners registered on this object.
 * Lifecycle, executor and receive-file calls are forwarded to the inner request. start runs the
 * URLRequest instead of the inherited task, so this class's doInBackground and onFinish hooks are
 * not used. Responses are rewrapped as ResourceResponse naming this object as their request.
 */
package com.lorrirel.managers.file.io;

import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executor;

public class URLResourceRequest extends ResourceRequest
{
    private final URLRequest mRequest;

    public URLResourceRequest(URL url)
    {
        mRequest = new URLRequest(url);
        mRequest.setStartListener(new URLRequest.StartListener()
        {
            @Override
            public void onStart()
            {
                // Listeners are looked up when each callback fires, not at construction, so
                // setters called any time before a callback still take effect.
                StartListener listener = URLResourceRequest.this.getStartListener();
                if(listener != null)
                    listener.onStart();
            }
        });
        mRequest.setDownloadProgressListener(new URLRequest.ProgressListener()
        {
            @Override
            public void onProgress(long bytesTransferred, long bytesExpected)
            {
                ProgressListener listener = URLResourceRequest.this.getDownloadProgressListener();
                if(listener != null)
                    listener.onProgress(bytesTransferred, bytesExpected);
            }
        });
        mRequest.setResponseListener(new URLRequest.ResponseListener()
        {
            @Override
            public void onResponse(URLResponse response)
            {
                ResponseListener listener =  URLResourceRequest.this.getResponseListener();
                if(listener != null) {
                    // A null URLResponse is passed on as null rather than wrapped.
                    if(response != null)
                        listener.onResponse(new ResourceResponse(response.getStatus(), response.getRAWData(), URLResourceRequest.this));
                    else
                        listener.onResponse(null);
                }
            }
            @Override
            public void onCancelled()
            {
                ResponseListener listener = URLResourceRequest.this.getResponseListener();
                if(listener != null)
                    listener.onCancelled();
            }
        });
    }

    @Override
    public ResourceBackgroundOperation start()
    {
        mRequest.start();
        // Returns null instead of this object, so callers must keep their own reference rather
        // than chain on the result.
        return null;
    }

    @Override
    public void cancel()
    {
        mRequest.cancel();
    }

    @Override
    public boolean isCancelled()
    {
        return mRequest.isCancelled();
    }

    @Override
    public boolean isRunning()
    {
        return mRequest.isRunning();
    }

    @Override
    public String getExecutorName()
    {
        return mRequest.getExecutorName();
    }

    @Override
    public void setExecutor(Executor executor)
    {
        mRequest.setExecutor(executor);
    }

    @Override
    public void setReceiveFile(File file)
    {
        // Goes to the inner request, so the inherited field stays unset; getReceiveFile is
        // overridden to read the file back from the inner request.
        mRequest.setReceiver(file);
    }

    @Override
    public File getReceiveFile()
    {
        return mRequest.getReceiveFile();
    }

    public URLRequest getURLRequest()
    {
        return mRequest;
    }

    @Override
    public Resource getResource()
    {
        // Builds a new Resource on each call; successive results are equal because equality
        // compares string forms.
        return new Resource(mRequest.getURL());
    }
}
