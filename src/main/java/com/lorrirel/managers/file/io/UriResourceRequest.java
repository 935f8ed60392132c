/*
 * Copies the content behind an Android Uri into the receive file on the background thread, via the
 * ContentResolver. Success gives status 200 with no body, and open or copy failures give -1.
 * onFinish sends onCancelled instead of the response when the operation was cancelled.
 */
package com.lorrirel.managers.file.io;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class UriResourceRequest extends ResourceRequest {
    private final Uri mUri;
    private final ContentResolver mResolver;

    public UriResourceRequest(ContentResolver resolver, Uri uri)
    {
        mUri = uri;
        mResolver = resolver;
    }

    @Override
    public ResourceResponse doInBackground()
    {
        InputStream input = null;
        try
        {
            input = mResolver.openInputStream(mUri);
        }catch(FileNotFoundException e)
        {
            // An unopenable Uri returns before the output file is created or touched.
            return new ResourceResponse(-1, null, this);
        }
        OutputStream output = null;
        try
        {
            int bufferLength = 0;
            if(input != null)
                bufferLength = input.available();
            // The receive file must be set before start; this opens it and overwrites it.
            output = new FileOutputStream(getReceiveFile());
            copy(input, output, bufferLength);

        }catch(IOException e)
        {
            return new ResourceResponse(-1, null, this);
        }finally
        {
            close(input);
            close(output);
        }
        // A cancelled copy also reaches here with 200, but onFinish then reports onCancelled and
        // does not deliver this response.
        return new ResourceResponse(200, null, this);
    }

    @Override
    protected void onFinish(boolean canceled, ResourceResponse response)
    {
        if(getResponseListener() != null) {
            if (canceled)
                getResponseListener().onCancelled();
            else
                getResponseListener().onResponse(response);
        }
    }

    @Override
    public Resource getResource()
    {
        return new Resource(mUri);
    }
}
