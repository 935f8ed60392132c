/*
 * Holds a request's outcome: an integer status, optional raw body bytes and the request that
 * produced it. Accessors decode the body as a UTF-8 JSON object or array, or as a string in a
 * given charset, and each returns null when there is no body. getStatusName maps a fixed set of
 * HTTP codes to the enum.
 */
package com.lorrirel.managers.file.io;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceResponse
{
    /**
     * UNKOWN covers every status without its own constant, including the -1 that
     * UriResourceRequest uses for failures.
     */
    public static enum StatusName
    {
        UNKOWN,
        OK,
        UNAUTHORIZED,
        FORBIDDEN,
        NOT_FOUND,
        METHOD_NOT_ALLOWED,
        PROXY_AUTHENTICATION_REQUIRED,
        REQUEST_TIMEOUT,
        CONFLICT,
        GONE,
        LENGTH_REQUIRED,
        TOO_MANY_REQUESTS,
        INTERNAL_SERVER_ERROR
    }

    private final int mStatus;
    private final byte[] mResult;
    private final ResourceRequest mRequest;

    public ResourceResponse(int status, byte[] result, ResourceRequest request)
    {
        mStatus = status;
        mResult = result;
        mRequest = request;
    }

    public byte[] getRAWData()
    {
        // Returns the stored array itself, so changes a caller makes show up in this response.
        if (mResult != null) return mResult;
        return null;
    }

    public JSONObject getJSONObjectData()
    {
        if(mResult != null) {
            try {
                // Parse errors are printed and swallowed, so callers get null exactly as when
                // there is no body and cannot tell the two apart.
                return new JSONObject(new String(mResult, "UTF-8"));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public String getStringData(Charset charset)
    {
        if (mResult != null) return new String(mResult, charset);
        return null;
    }

    public JSONArray getJSONArrayData()
    {
        if(mResult != null) {
            try {
                return new JSONArray(new String(mResult, "UTF-8"));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getStatus()
    {
        return mStatus;
    }

    public StatusName getStatusName()
    {
        // Only the listed codes map to a name. For example 201, 302 or -1 fall through to UNKOWN.
        switch(mStatus)
        {
            case 200:
                return StatusName.OK;
            case 401:
                return StatusName.UNAUTHORIZED;
            case 403:
                return StatusName.FORBIDDEN;
            case 404:
                return StatusName.NOT_FOUND;
            case 405:
                return StatusName.METHOD_NOT_ALLOWED;
            case 407:
                return StatusName.PROXY_AUTHENTICATION_REQUIRED;
            case 408:
                return StatusName.REQUEST_TIMEOUT;
            case 409:
                return StatusName.CONFLICT;
            case 410:
                return StatusName.GONE;
            case 411:
                return StatusName.LENGTH_REQUIRED;
            case 429:
                return StatusName.TOO_MANY_REQUESTS;
            case 500:
                return StatusName.INTERNAL_SERVER_ERROR;
        }
        return StatusName.UNKOWN;
    }

    public ResourceRequest getFileRequest()
    {
        return mRequest;
    }

    @Override
    public String toString()
    {
        // super.toString gives Object's class-and-hash form. The next line needs a non-null
        // request, so a response built with null request throws here.
        String result = "URLResponse ("+super.toString()+")\n";
        result += getFileRequest().getResource();
        result += "\n  Status: "+mStatus+" ("+getStatusName()+")";
        if(mResult != null)
            result += "\n  Result bytes: "+mResult.length;
        result += "\n";
        return result;
    }
}
