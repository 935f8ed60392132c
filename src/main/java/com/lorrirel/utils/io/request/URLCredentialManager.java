/*
 * Stores credentials by normalized path and returns the one under the longest matching prefix.
 * Keys passed to put and paths passed to findCredential go through the same
 * URLUtils.normalizePath, so both sides are compared in the same form. The shared instance from
 * getDefaultManager receives the credentials of any broker that has no manager of its own.
 */
package com.lorrirel.utils.io.request;

import android.util.Log;

import com.lorrirel.utils.URLUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class URLCredentialManager {

    private static final String TAG = "URLCredentialManager";

    private static URLCredentialManager defaultManager = null;

    private final Map<String, URLCredential> credentials = new HashMap<>();

    public URLCredentialManager() {

    }

    public void clear() {
        credentials.clear();
    }

    /**
     * Null values are skipped. A path whose normalized form already exists replaces the earlier
     * credential.
     */
    public void put(Map<String, URLCredential> values) {
        for(String path : values.keySet()) {
            URLCredential val = values.get(path);
            if(val != null) {
                put(path, val);
            }
        }
    }

    public void put(String path, String username, String password) {
        put(path, new URLCredential(username, password));
    }

    /**
     * A later put under the same normalized path replaces the earlier credential.
     */
    public void put(String path, URLCredential credential) {
        String key = URLUtils.normalizePath(path);
        credentials.put(key, credential);
    }

    /*
     * Returns the credential registered under the longest normalized path prefix of the given path.
     */
    public URLCredential findCredential(String path) {
        path = URLUtils.normalizePath(path);

        String credKey = null;
        for(String key : credentials.keySet()) {
            if(path.startsWith(key)) {
                if(credKey == null || key.length() > credKey.length()) {
                    credKey = key;
                }
            }
        }

        if(credKey != null) {
            URLCredential cred = credentials.get(credKey);
            Log.d(TAG, "found credential for " + path);
            return cred;
        } else {
            return null;
        }
    }

    /**
     * Matches against the URL's full string form, so scheme and host must match the stored keys
     * too.
     */
    public URLCredential findCredential(URL url) {
        return findCredential(url.toString());
    }

    /**
     * Created lazily on first call, and then the same instance is returned each time.
     */
    public static URLCredentialManager getDefaultManager() {
        if(defaultManager == null) {
            defaultManager = new URLCredentialManager();
        }
        return defaultManager;
    }

}
