package de.ixvara.tinnitracks.models.billing;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

/**
 * Tariff holding only the product id, read from "product_id". It has no setter, so the id comes
 * only from JSON.
 */
public class APITariff {

    /**
     * Factory for building APITariff objects out of JSONObjects.
     */
    public static final JSONUtils.FromJSONObjectFactory<APITariff> FACTORY = new JSONUtils.FromJSONObjectFactory<APITariff>() {

        @Override
        public APITariff create(JSONObject jsonObject) {

            // A null JSON object gives a null tariff, not an empty one.
            if (jsonObject == null) {
                return null;

            } else {
                return new APITariff(jsonObject);
            }
        }
    };

    //region *** Variables ***
    private String productId;
    //endregion

    //region *** Constructors ***
    private APITariff() {
        // Empty
    }

    private APITariff(JSONObject aObject) {

        if (aObject != null) {
            productId = JSONUtils.optString(aObject, "product_id");
        }
    }
    //endregion

    //region *** Creation ***
    public static APITariff create(JSONObject aObject) {
        return FACTORY.create(aObject);
    }

    /**
     * Creates a new instance instead of building it from a JSONObject
     * @return A new APITariff instance filled with emtpy/default values.
     */
    public static APITariff create() {
        return new APITariff();
    }
    //endregion

    //region *** Getters and Setters ***


    public String getProductId() {
        return productId;
    }

    /**
     * Returns the bare product id, not JSON. This is null for instances from create() or from JSON
     * without "product_id".
     */
    @Override
    public String toString() {
        return productId;
    }
    //endregion
}
