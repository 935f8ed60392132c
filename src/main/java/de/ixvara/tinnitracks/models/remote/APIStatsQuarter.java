/*
 * Parses one quarter of stats: a quarter number, a year, the first and last week numbers, and a
 * list of weeks built through APIStatsWeek.FACTORY. FACTORY runs the private JSON constructor and
 * then returns null when the quarter number or the year is null. The week bounds and the week list
 * may stay null, and getWeeks turns a null list into an empty one. create() with no argument gives
 * an instance with every field null.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class APIStatsQuarter {

    public static APIStatsQuarter create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APIStatsQuarter create() {
        return new APIStatsQuarter();
    }

    public static final FromJSONObjectFactory<APIStatsQuarter> FACTORY = new FromJSONObjectFactory<APIStatsQuarter>() {
        @Override
        public APIStatsQuarter create(JSONObject json) {
            if (json==null) { return null; }
            APIStatsQuarter instance = new APIStatsQuarter(json);

            // Only the number and the year are required; a quarter without "first_week",
            // "last_week" or "weeks" is still returned.
            if (instance.quarterNumber==null || instance.year==null) {
                return null;
            }

            return instance;
        }
    };

    private Integer quarterNumber;
    private Integer year;
    private Integer firstWeekNumber;
    private Integer lastWeekNumber;
    private List<APIStatsWeek> weeks;

    private APIStatsQuarter() { }

    private APIStatsQuarter(JSONObject src) {
        if (src==null) {
            return;
        }

        // The quarter number is read from the key "n", the same key that APIStatsWeek uses for its
        // week number.
        this.quarterNumber = JSONUtils.optInteger(src, "n");
        this.year = JSONUtils.optInteger(src, "year");
        this.firstWeekNumber = JSONUtils.optInteger(src, "first_week");
        this.lastWeekNumber = JSONUtils.optInteger(src, "last_week");
        this.weeks = JSONUtils.unpackArrayOfJSONObjects(src.optJSONArray("weeks"), APIStatsWeek.FACTORY);
    }

    public Integer getFirstWeekNumber() { return firstWeekNumber; }

    public Integer getLastWeekNumber() {
        return lastWeekNumber;
    }

    public Integer getQuarterNumber() {
        return quarterNumber;
    }

    public List<APIStatsWeek> getWeeks() {
        // A null list, on the empty instance or when the weeks lookup yields null, becomes an
        // empty list; otherwise callers get a read-only view.
        return weeks == null ? Collections.<APIStatsWeek>emptyList() : Collections.unmodifiableList(weeks);
    }

    public Integer getYear() {
        return year;
    }
}
