/*
 * Wraps an HTTP status code, a raw body and the request that produced it. The body is decoded on
 * demand as bytes, text, a JSON object or a JSON array. Each decode runs again on every call,
 * since nothing is cached. A missing body and a failed decode both return null, so a caller can't
 * tell them apart from the return value alone.
 */
package com.lorrirel.utils.io.request;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLResponse {

    public static final String TAG = "URLResponse";

    /**
     * Names only the listed codes. Any other code, including other 2xx codes such as 201, maps to
     * UNKOWN.
     */
    public enum StatusName {
        UNKOWN,
        OK,                                 // 200

        UNAUTHORIZED,                       // 401
        FORBIDDEN,                          // 403
        NOT_FOUND,                          // 404
        METHOD_NOT_ALLOWED,                 // 405
        PROXY_AUTHENTICATION_REQUIRED,      // 407
        REQUEST_TIMEOUT,                    // 408
        CONFLICT,                           // 409
        GONE,                               // 410
        LENGTH_REQUIRED,                    // 411

        TOO_MANY_REQUESTS,                  // 429

        INTERNAL_SERVER_ERROR,              // 500
    }

    private final int status;
    private final byte[] result;
    private final URLRequest request;

    public URLResponse(int status, byte[] result, URLRequest request) {
        this.status = status;
        this.result = result;
        this.request = request;
    }

    /**
     * Returns the stored array itself, so changes made by a caller show up in later decodes.
     */
    public byte[] getRAWData() {
        if(result != null) {
            return result;
        } else {
            return null;
        }
    }

    /**
     * Decodes as UTF-8. A body that is valid JSON but an array, e.g. "[1]", fails here and gives
     * null after printing the stack trace.
     */
    public JSONObject getJSONObjectData() {
        if(result != null) {
            try {
                return new JSONObject(new String(result, "UTF-8"));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The caller picks the charset. Malformed bytes are replaced with the replacement character
     * instead of throwing.
     */
    public String getStringData(Charset charset) {
        if(result != null) {
            return new String(result, charset);
        } else {
            return null;
        }
    }

    /**
     * Same as the object decode, except a top-level object such as "{}" fails and gives null.
     */
    public JSONArray getJSONArrayData() {
        if(result != null) {
            try {
                return new JSONArray(new String(result, "UTF-8"));
            } catch (UnsupportedEncodingException | JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public int getStatus() {
        return status;
    }

    /**
     * E.g. 404 gives NOT_FOUND, while 302 or 201 give UNKOWN.
     */
    public StatusName getStatusName() {
        switch (status) {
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

            default:
                return StatusName.UNKOWN;
        }
    }

    public URLRequest getURLRequest() {
        return request;
    }

    @Override
    public String toString() {
        // Needs a non-null request, since it reads the request's URL. A status of 404 prints
        // "Status: 404 (NOT_FOUND)".
        String str = "URLResponse (" + super.toString() + ")\n";

        str += getURLRequest().getURL();
        str += "\n  Status: " + status + " ("+ getStatusName() + ")";

        // With a null body, the byte count line is left out.
        if(result != null) {
            str += "\n  Result bytes: " + result.length;
        }

        str += "\n";

        return str;
    }

}
