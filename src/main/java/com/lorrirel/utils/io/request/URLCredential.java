/*
 * Holds a username and password pair and builds path-keyed credential maps from JSON for
 * URLCredentialManager.
 */
package com.lorrirel.utils.io.request;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.URLUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class URLCredential {

    private final String username;
    private final String password;

    public URLCredential(String username, String password) {
        // A null username or password throws NullPointerException here.
        this.username = new String(username);
        this.password = new String(password);
    }

    /**
     * Joins the two with a colon, e.g. "user" and "secret" give the bytes of "user:secret", the
     * form HTTP Basic auth encodes. The bytes use the platform default charset.
     */
    public byte[] getAuth() {
        String auth = username + ":" + password;
        return auth.getBytes();
    }

    public static URLCredential credentialWithUsername(String username, String password) {
        return new URLCredential(username, password);
    }

    public static URLCredential credentialWithDictionary(JSONObject json) {
        String username = JSONUtils.optString(json, "username");
        String password = JSONUtils.optString(json, "password");
        return new URLCredential(username, password);
    }

    /**
     * Each key is a path whose value is an object with "username" and "password" fields. optString
     * gives "" for a missing field. Keys are normalized so they match the normalized keys the
     * manager stores and looks up.
     */
    static Map<String, URLCredential> credentialsWithDictionary(JSONObject json) {
        Map<String, URLCredential> credentials = new HashMap<>();

        Iterator<String> it = json.keys();
        while(it.hasNext()) {
            String key = it.next();

            JSONObject val = json.optJSONObject(key);
            String username = val.optString("username");
            String password = val.optString("password");
            credentials.put(URLUtils.normalizePath(key), new URLCredential(username, password));
        }

        return credentials;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

}
