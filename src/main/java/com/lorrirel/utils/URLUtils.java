/*
 * String helpers for URLs: putting URL-encoded credentials into the authority, building encoded
 * query strings from a map or from alternating key/value arguments, appending a query to a URL,
 * and adding or removing a slash before the query or at the end. Both buildQueryString overloads
 * and makeQueryStringPair go through appendQueryStringPair. They pass a null builder first and
 * keep reusing the builder it returns, so the "&" separators come out right.
 */
package com.lorrirel.utils;

import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Map;

public class URLUtils
{
    public static String setAuth(String url, String user, String pass)
    {
        // With neither credential there is nothing to insert, so the URL is returned as given.
        if (user == null && pass == null)
        {
            return url;
        }

        Uri uri = Uri.parse(url);
        String auth = null;

        if (user != null)
        {
            try
            {
                // URLEncoder applies form encoding, so a space becomes "+" and ':' or '@' are
                // escaped; if encoding fails the raw value is kept.
                user = URLEncoder.encode(user, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        if (pass != null)
        {
            try
            {
                pass = URLEncoder.encode(pass, "UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }

        // A password without a user yields no auth, so that case returns the URL unchanged.
        if (user != null && pass != null)
        {
            auth = user + ":" + pass;
        }
        else if (user != null)
        {
            auth = user;
        }

        if (auth != null)
        {
            String userInfo = uri.getUserInfo();
            String netloc = uri.getAuthority();
            if (userInfo != null)
            {
                // Existing credentials are replaced: for authority "old:pw@host" the text from the
                // last '@' is kept, giving auth + "@host".
                netloc = auth + netloc.substring(netloc.lastIndexOf('@'));
            }
            else
            {
                netloc = auth + "@" + netloc;
            }

            String query = uri.getEncodedQuery();

            // The URL is rebuilt only from scheme, authority, encoded path and encoded query, so
            // any fragment of the input is not carried into the result.
            url = uri.getScheme()
                  + "://"
                  + netloc
                  + uri.getEncodedPath()
                  + ((query == null) ? "" : ("?" + query));
        }

        return url;
    }

    public static String buildQueryString(Map<String, ?> queryParams)
    {
        if (queryParams == null)
        {
            return "";
        }

        // An empty map never creates the builder, so "" is returned.
        String queryString = "";
        StringBuilder stringBuilder = null;
        for (Map.Entry<String, ?> entry : queryParams.entrySet())
        {
            stringBuilder = appendQueryStringPair(stringBuilder, entry.getKey(), entry.getValue());
        }

        if (stringBuilder != null)
        {
            queryString = stringBuilder.toString();
        }

        return queryString;
    }

    public static String buildQueryString(String... queryParams)
    {
        if (queryParams == null)
        {
            return "";
        }

        int length = queryParams.length;
        // Arguments alternate key, value: ("a","1","b","2") gives "a=1&b=2".
        if (length % 2 == 1)
        {
            throw new IllegalArgumentException("Given params array has an odd length. (quantity of keys and values does not match)");
        }

        String queryString = "";
        StringBuilder stringBuilder = null;
        for (int i = 0; i < length; i += 2)
        {
            stringBuilder = appendQueryStringPair(stringBuilder, queryParams[i], queryParams[i + 1]);
        }

        if (stringBuilder != null)
        {
            queryString = stringBuilder.toString();
        }

        return queryString;
    }

    public static StringBuilder makeQueryStringPair(String key, String value)
    {
        return appendQueryStringPair((StringBuilder) null, key, (Object) value);
    }

    /**
     * The first call creates the builder and later calls prefix "&", so appending "x"/"1" then
     * "y"/"2" yields "x=1&y=2"; the builder is returned for the next call.
     */
    public static StringBuilder appendQueryStringPair(StringBuilder stringBuilder, String key, Object value)
    {
        try
        {
            key = URLEncoder.encode(key, "UTF-8");
            String valueStr = null;

            if (value != null)
            {
                valueStr = URLEncoder.encode(value.toString(), "UTF-8");
            }

            if (stringBuilder == null)
            {
                stringBuilder = new StringBuilder();
            }
            else
            {
                stringBuilder.append("&");
            }

            stringBuilder.append(key);
            stringBuilder.append("=");
            stringBuilder.append(valueStr);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return stringBuilder;
    }

    public static String appendQueryStringPair(String url, String key, String value)
    {
        try
        {
            // Key and value are both URL-encoded before the pair is passed to appendQueryString,
            // which picks the separator.
            String keyVal = URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
            url = appendQueryString(url, keyVal);
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        return url;
    }

    public static String appendQueryString(String url, String queryString)
    {
        if (url == null)
        {
            url = "?" + queryString;
        }
        else if (url.endsWith("?"))
        {
            url += queryString;
        }
        else if (url.contains("?"))
        {
            url += "&" + queryString;
        }
        else
        {
            url += "?" + queryString;
        }

        return url;
    }

    public static boolean hasTrailingSlash(String url)
    {
        if (url.contains("/?"))
        {
            return true;
        }

        if (url.endsWith("/"))
        {
            return true;
        }

        return false;
    }

    public static String appendTrailingSlash(String url)
    {
        if (hasTrailingSlash(url))
        {
            return url;
        }

        if (url.contains("?"))
        {
            // String.replace changes every "?"; with a single one, "h/p?a=1" becomes "h/p/?a=1".
            url = url.replace("?", "/?");
        }
        else
        {
            url += "/";
        }

        return url;
    }

    public static String deleteTrailingSlash(String url)
    {
        if (hasTrailingSlash(url) == false)
        {
            return url;
        }

        if (url.contains("?"))
        {
            // Drops the slash before the query: "h/p/?a=1" becomes "h/p?a=1". Without a query, the
            // last character, known here to be "/", is cut.
            url = url.replace("/?", "?");
        }
        else
        {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    public static String normalizePath(String url)
    {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        if (path.length() == 0)
        {
            url = appendTrailingSlash(url);
        }

        return url;
    }

    public static URI createURI(String url)
    {
        URI uri = null;
        try
        {
            // If parsing fails, the stack trace is printed and null is returned.
            uri = new URI(url);
        }
        catch (URISyntaxException e)
        {
            e.printStackTrace();
        }

        return uri;
    }
}
