/*
 * Holds one identifier, either a java.net URL or an Android Uri, chosen by the constructor, which
 * sets the other to null. Path, string form, equality and hashing all read whichever one is set,
 * checking the Uri first.
 */
package com.lorrirel.managers.file.io;

import android.net.Uri;

import com.lorrirel.utils.DebugUtils;

import java.net.URL;
import java.util.Objects;

public class Resource
{
    private final URL mURL;
    private final Uri mUri;

    public Resource(URL URL)
    {
        DebugUtils.assertTrue(URL != null, "URL is null!");
        mURL = URL;
        mUri = null;
    }

    public Resource(Uri uri)
    {
        DebugUtils.assertTrue(uri != null, "Uri is null!");
        mUri = uri;
        mURL = null;
    }

    public Uri getUri()
    {
        return mUri;
    }

    public URL getURL()
    {
        return mURL;
    }

    public String getPath()
    {
        if(mUri != null)
            return mUri.getPath();
        if(mURL != null)
            return mURL.getPath();
        // Reached only when both fields are null, for example if a null argument got past the
        // constructor's check.
        return null;
    }

    public boolean hasIdentifier()
    {
        return mURL != null || mUri != null;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null)
            return false;
        if (o == this)
            return true;

        if (!(o instanceof Resource))
            return false;

        // Compares string forms, so a URL-based and a Uri-based Resource with the same text are
        // equal. hashCode hashes the same string to stay consistent with this.
        return Objects.equals(((Resource) o).toString(), this.toString());
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(this.toString());
    }

    @Override
    public String toString()
    {
        if(mUri != null)
            return mUri.toString();
        if(mURL != null)
            return mURL.toString();
        return null;
    }
}
