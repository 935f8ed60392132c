/*
 * Parses the "endpoints" and "credentials" members of a JSON object into two maps. The endpoint
 * map is keyed by the raw JSON key, and the credential map by normalized path. A null object, or a
 * member that is missing or not an object, leaves its map empty rather than null, so callers can
 * use the getters without checking for null. The getters return the live maps, so changes made
 * through them affect this object.
 */
package com.lorrirel.utils.io.request;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class URLBrokerData {

    private Map<String, URLEndpoint> endpoints;

    private Map<String, URLCredential> credentials;

    URLBrokerData() {
        this(null);
    }

    URLBrokerData(JSONObject json) {
        if(json != null) {
            JSONObject jsonEndpoints = json.optJSONObject("endpoints");
            if (jsonEndpoints != null) {
                endpoints = URLEndpoint.createEndpointsWithDictionary(jsonEndpoints);
            }

            JSONObject jsonCredentials = json.optJSONObject("credentials");
            if (jsonCredentials != null) {
                credentials = URLCredential.credentialsWithDictionary(jsonCredentials);
            }
        }

        if(endpoints == null) {
            endpoints = new HashMap<>();
        }

        if(credentials == null) {
            credentials = new HashMap<>();
        }
    }

    public Map<String, URLEndpoint> getEndpoints() {
        return endpoints;
    }

    public Map<String, URLCredential> getCredentials() {
        return credentials;
    }

}
