/*
 * Describes a named, versioned endpoint with a base URL, parsed from JSON entries keyed as
 * "name:version".
 */
package com.lorrirel.utils.io.request;

import com.lorrirel.utils.JSONUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class URLEndpoint {

    private final String name;
    private final String key;
    private final String version;

    private final String baseURL;

    /**
     * Splits the key on colons: "search:2" gives name "search" and version "2", while "search"
     * alone gets version "1". In "a:b:c", anything after the second part is ignored, so the
     * version is "b". The full key is kept unchanged.
     */
    public URLEndpoint(String key, JSONObject json) {
        String[] keys = key.split(":");

        this.key = new String(key);
        this.name = (keys.length > 0) ? keys[0] : null;
        this.version = (keys.length > 1) ? keys[1] : "1";

        this.baseURL = JSONUtils.optString(json, "baseURL");
    }

    public static URLEndpoint createEndpointWithKey(String key, JSONObject json) {
        return new URLEndpoint(key, json);
    }

    /**
     * An entry whose value is not a JSON object makes getJSONObject throw; its stack trace is
     * printed and the entry is skipped. Map keys are the JSON keys as given, not rebuilt from name
     * and version.
     */
    public static Map<String, URLEndpoint> createEndpointsWithDictionary(JSONObject jsonEndpoints) {
        Map<String, URLEndpoint> endpoints = new HashMap<>();

        Iterator<String> it = jsonEndpoints.keys();
        while(it.hasNext()) {
            String key = it.next();
            try {
                endpoints.put(key, createEndpointWithKey(key, jsonEndpoints.getJSONObject(key)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return endpoints;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

}
