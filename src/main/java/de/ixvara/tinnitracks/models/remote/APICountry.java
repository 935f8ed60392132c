/*
 * Reads a country code and its display name from a JSON object; the factory returns a country only
 * when both are non-null, since APIBaseData keys its country map by code and orders it by name.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

/**
 *
 * Countries with country code as key.<br>
 *
 */
public class APICountry {


    /**
     * Factory for building APICountry objects out of JSONObjects.
     */
    public static final JSONUtils.FromJSONObjectFactory<APICountry> FACTORY = new JSONUtils.FromJSONObjectFactory<APICountry>() {

        @Override
        public APICountry create(JSONObject jObject) {

            if (jObject == null) {
                return null;

            } else {

                APICountry country = new APICountry(jObject);

                // Rejecting a null code or name matters to APIBaseData, whose comparator calls
                // getName on each country it sorts.
                if (country.code == null || country.name == null) {
                    return null;

                } else {
                    return country;
                }
            }
        }
    };

    private String code;
    private String name;

    //region *** Constructor ***
    private APICountry() {
        // Empty
    }

    private APICountry(JSONObject aObject) {
        if (aObject != null) {
            code = JSONUtils.optString(aObject, "code");
            name = JSONUtils.optString(aObject, "name");
        }
    }

    public static APICountry create(JSONObject aJSONObject) {
        return FACTORY.create(aJSONObject);
    }

    /**
     * The empty instance has both fields null, which the factory would reject.
     */
    public static APICountry create() {
        return new APICountry();
    }
    //endregion

    //region *** Getters and Setters ***
    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
    //endregion
}
