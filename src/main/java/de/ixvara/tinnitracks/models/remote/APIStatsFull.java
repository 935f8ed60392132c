/*
 * Parses a stats payload into a start string and a list of quarters, each quarter built by
 * APIStatsQuarter.FACTORY from the "quarters" array. The JSON path goes create(JSONObject) →
 * FACTORY → private JSON constructor, and FACTORY then returns null unless both start and the
 * quarter list are non-null. The no-argument create() skips parsing and yields an instance whose
 * fields stay null; the quarter getter absorbs that case.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class APIStatsFull {

    public static APIStatsFull create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APIStatsFull create() {
        return new APIStatsFull();
    }

    public static final FromJSONObjectFactory<APIStatsFull> FACTORY = new FromJSONObjectFactory<APIStatsFull>() {
        @Override
        public APIStatsFull create(JSONObject json) {
            if (json==null) { return null; }
            APIStatsFull instance = new APIStatsFull(json);
            // Both fields are required, so a null from either lookup discards the whole object
            // instead of returning one that is only partly filled.
            if (instance.start==null || instance.quarters==null) { return null; }

            return instance;
        }
    };

    private String start;
    private List<APIStatsQuarter> quarters;

    private APIStatsFull() { }

    private APIStatsFull(JSONObject src) {
        if (src==null) {
            return;
        }

        this.start = JSONUtils.optString(src, "start");
        this.quarters = JSONUtils.unpackArrayOfJSONObjects(src.optJSONArray("quarters"), APIStatsQuarter.FACTORY);
    }

    public List<APIStatsQuarter> getQuarters() {
        // On the empty instance from create() the list is null, and an empty list is returned.
        if (quarters == null) {
            return Collections.emptyList();
        }
        // Callers get a read-only view, so they cannot add or remove quarters in the list this
        // object holds.
        return Collections.unmodifiableList(quarters);
    }

    public String getStart() {
        return start;
    }
}
