/*
 * Holds fallback endpoint and credential data parsed from the "defaults" member of the config
 * JSON.
 */
package com.lorrirel.utils.io.request;

import org.json.JSONObject;

public class URLBrokerConfig {

    private final URLBrokerData defaults;

    URLBrokerConfig(JSONObject json) {
        JSONObject jsonDefaults = json.optJSONObject("defaults");
        defaults = new URLBrokerData(jsonDefaults);
    }

    public URLBrokerData getDefaults() {
        return defaults;
    }

}
