/*
 * Holds the user's therapy settings, a frequency and a headphone identifier, parsed from JSON and
 * written back by asDictionary. Both directions use the same keys, "frequency" and "headphones",
 * so a dictionary from asDictionary can be passed to create again.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUserTherapy {
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUserTherapy> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserTherapy>() {
        @Override
        public APIUserTherapy create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserTherapy(json);
            }
            return null;
        }
    };

//    Payload ------------------------------------------------------------------

    private String frequency;
    private String headphoneIdentifier;

//    Constructors -------------------------------------------------------------

    private APIUserTherapy() {

    }

    private APIUserTherapy(@NonNull JSONObject json) {
        // The frequency is kept as the string the server sends; no numeric parsing happens here.
        frequency = JSONUtils.optString(json, "frequency");
        // The JSON key is "headphones", which fills headphoneIdentifier.
        headphoneIdentifier = JSONUtils.optString(json, "headphones");
    }

    @Nullable
    public static APIUserTherapy create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    /**
     * Gives an instance with both fields null.
     */
    @Nullable
    public static APIUserTherapy create() {
        return new APIUserTherapy();
    }

//    Payload - Accessors ------------------------------------------------------

    @Nullable
    public String getFrequency() {
        return frequency;
    }

    @Nullable
    public String getHeadphoneIdentifier() {
        return headphoneIdentifier;
    }

//    JSON Accessors -----------------------------------------------------------

    @NonNull
    public JSONObject asDictionary() {
        // JSONObject.put drops a key whose value is null, so an instance from create() gives an
        // empty object.
        JSONObject result = new JSONObject();

        try {
            result.put("frequency", frequency);
            result.put("headphones", headphoneIdentifier);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
