package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Cities with location info
 * <br>
 */
public class APICities {

    //region *** Constants ***
    /**
     * Factory for building APICities objects out of JSONObjects.
     */
    public static final JSONUtils.FromJSONObjectFactory<APICities> FACTORY = new JSONUtils.FromJSONObjectFactory<APICities>() {

        @Override
        public APICities create(JSONObject jObject) {

            if (jObject == null) {
                return null;

            } else {
                return new APICities(jObject);
            }
        }
    };
    //endregion

    //region *** Variables ***
    private List<APICity>   cities;
    private boolean     hasMore;

    //endregion

    //region *** Constructor ***
    private APICities() {
        // Empty
    }

    /**
     * Reads one result set: the cities and whether more results exist.
     */
    private APICities(JSONObject aObject) {

        if (aObject != null) {
            cities = JSONUtils.unpackArrayOfJSONObjects(aObject.optJSONArray("cities"), APICity.FACTORY);
            // A missing "has_more" means no further results.
            hasMore = aObject.optBoolean("has_more", false);
        }
    }

    public static APICities create(JSONObject aJSONObject) {
        return FACTORY.create(aJSONObject);
    }

    public static APICities create() {
        return new APICities();
    }
    //endregion

    //region *** Getters and Setters ***
    public List<APICity> getCities() {
        // On instances from create() the list is null, and an empty list is returned.
        if (cities == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(cities);
    }

    public boolean hasMore() {
        return hasMore;
    }
    //endregion
}
