/*
 * Returns the serialized text of each given JSONObject, so JSON parsing can yield plain strings.
 */
package de.ixvara.tinnitracks.api;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

public class JSONToStringFactory implements JSONUtils.FromJSONObjectFactory<String> {
    @Override
    public String create(JSONObject json) {
        return json.toString();
    }
}
