/*
 * Reads a therapy setting from JSON: an integer kept as the frequency and a headphones string.
 * FACTORY accepts any non-null object, so both may be null; create() gives an empty instance.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import org.json.JSONObject;

public class APITherapy {

    public static APITherapy create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APITherapy create() {
        return new APITherapy();
    }

    public static final FromJSONObjectFactory<APITherapy> FACTORY = new FromJSONObjectFactory<APITherapy>() {
        @Override
        public APITherapy create(JSONObject json) {
            if (json==null) {
                return null;
            }

            return new APITherapy(json);
        }
    };

    private Integer frequency;
    private String headphones;

    private APITherapy() { }

    private APITherapy(JSONObject src) {
        if (src==null) {
            return;
        }

        // The frequency comes from the "id" key; there is no key named after it.
        this.frequency = JSONUtils.optInteger(src, "id");
        this.headphones = JSONUtils.optString(src, "headphones");
    }

    public Integer getFrequency() {
        return frequency;
    }

    public String getHeadphones() {
        return headphones;
    }
}
