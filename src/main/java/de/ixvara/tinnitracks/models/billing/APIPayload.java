package de.ixvara.tinnitracks.models.billing;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Billing payload with a user id and a random value. It reads and writes the JSON keys "userid"
 * and "random", so toString output can be parsed back through create(JSONObject).
 */
public class APIPayload {

    /**
     * Factory for building APIPayload objects out of JSONObjects.
     */
    public static final JSONUtils.FromJSONObjectFactory<APIPayload> FACTORY = new JSONUtils.FromJSONObjectFactory<APIPayload>() {

        @Override
        public APIPayload create(JSONObject jsonObject) {

            // A null JSON object gives null, not an empty payload. Use create() for an empty
            // instance.
            if (jsonObject == null) {
                return null;

            } else {
                return new APIPayload(jsonObject);
            }
        }
    };

    //region *** Variables ***
    private String userId;
    private String random;
    //endregion

    //region *** Constructors ***
    private APIPayload() {
        // Empty
    }

    private APIPayload(JSONObject aObject) {
        if (aObject != null) {
            userId = JSONUtils.optString(aObject, "userid");
            random = JSONUtils.optString(aObject, "random");
        }
    }
    //endregion

    //region *** Creation ***
    public static APIPayload create(JSONObject aObject) {
        return FACTORY.create(aObject);
    }

    /**
     * Creates a new instance instead of building it from a JSONObject
     * @return A new APIPayload instance filled with emtpy/default values.
     */
    public static APIPayload create() {
        return new APIPayload();
    }
    //endregion

    //region *** Getters and Setters ***
    public void setRandom(String random) {
        this.random = random;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public String getRandom() {
        return random;
    }

    //endregion

    @Override
    public String toString() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields are left out of
            // the output.
            jsonObject.put("userid", userId);
            jsonObject.put("random", random);
        } catch (JSONException e) {
            // The failure is only logged. The string is still built from whatever was put before
            // the exception.
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

}
