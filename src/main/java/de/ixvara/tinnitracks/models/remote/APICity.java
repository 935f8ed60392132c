/*
 * Reads one city's location record from a JSON object: name, area, state and state code, postal
 * and country codes, and coordinates. Instances come only through create(JSONObject), which goes
 * through FACTORY, or the empty create(), whose fields stay null or zero.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

/**
 * Locations info of a City
 * <br>
 */
public class APICity {

    //region *** Constants ***
    /**
     * Factory for building APICity objects out of JSONObjects.
     */
    public static final JSONUtils.FromJSONObjectFactory<APICity> FACTORY = new JSONUtils.FromJSONObjectFactory<APICity>() {

        @Override
        public APICity create(JSONObject jObject) {

            // Only a null input yields null; unlike the country and endpoint factories, no field
            // is required, so a city may come back with every field unset.
            if (jObject == null) {
                return null;

            } else {
                return new APICity(jObject);
            }
        }
    };
    //endregion

    //region *** Variables ***
    private String      area;
    private String      countryCode;
    /**
     * Coordinates are primitive doubles, so an instance from create() reports 0.0 for both rather
     * than null.
     */
    private double      latitude;
    private double      longitude;
    private String      name;
    private String      postalCode;
    private String      state;
    private String      stateCode;

    //endregion

    //region *** Constructor ***
    private APICity() {
        // Empty
    }

    /**
     * Fields map one to one onto snake_case keys, e.g. state_code fills stateCode; nothing here is
     * derived or checked.
     */
    private APICity(JSONObject aObject) {

        if (aObject != null) {
            area = JSONUtils.optString(aObject, "area");
            countryCode = JSONUtils.optString(aObject, "country_code");
            latitude = JSONUtils.optDouble(aObject, "latitude");
            longitude = JSONUtils.optDouble(aObject, "longitude");
            name = JSONUtils.optString(aObject, "name");
            postalCode = JSONUtils.optString(aObject, "postal_code");
            state = JSONUtils.optString(aObject, "state");
            stateCode = JSONUtils.optString(aObject, "state_code");
        }
    }

    public static APICity create(JSONObject aJSONObject) {
        return FACTORY.create(aJSONObject);
    }

    public static APICity create() {
        return new APICity();
    }
    //endregion

    //region *** Getters and Setters ***


    public String getArea() {
        return area;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getState() {
        return state;
    }

    public String getStateCode() {
        return stateCode;
    }

    //endregion

}
