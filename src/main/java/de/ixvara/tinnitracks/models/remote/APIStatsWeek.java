/*
 * Parses one week of stats: week number, total days, therapy days, a duration in minutes and a
 * list of events built through APIStatsEvent.FACTORY. Unlike the sibling factories, FACTORY checks
 * nothing beyond a null JSON object, so any Integer field or the event list may be null in a
 * returned instance. create() gives an empty instance.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.util.List;

import org.json.JSONObject;

public class APIStatsWeek {

    public static APIStatsWeek create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APIStatsWeek create() {
        return new APIStatsWeek();
    }

    public static final FromJSONObjectFactory<APIStatsWeek> FACTORY = new FromJSONObjectFactory<APIStatsWeek>() {
        @Override
        public APIStatsWeek create(JSONObject json) {
            if (json==null) {
                return null;
            }

            APIStatsWeek instance = new APIStatsWeek(json);

            return instance;
        }
    };

    private Integer weekNumber;
    private Integer daysTotal;
    private Integer daysTherapy;
    /**
     * A primitive double, so unlike the Integer fields it is never null; the empty instance holds
     * 0.0.
     */
    private double durationMinutes;
    private List<APIStatsEvent> events;

    private APIStatsWeek() { }

    private APIStatsWeek(JSONObject src) {
        if (src==null) {
            return;
        }

        this.weekNumber = JSONUtils.optInteger(src, "n");
        this.daysTotal = JSONUtils.optInteger(src, "days_total");
        this.daysTherapy = JSONUtils.optInteger(src, "days_therapy");
        this.durationMinutes = JSONUtils.optDouble(src, "duration");
        this.events = JSONUtils.unpackArrayOfJSONObjects(src.optJSONArray("events"), APIStatsEvent.FACTORY);
    }

    public Integer getDaysTherapy() {
        return daysTherapy;
    }

    public Integer getDaysTotal() {
        return daysTotal;
    }

    public double getDurationMinutes() {
        return this.durationMinutes;
    }

    public List<APIStatsEvent> getEvents() {
        // Returned as is and may be null, unlike APIStatsQuarter.getWeeks, which substitutes an
        // empty list.
        return events;
    }

    public Integer getWeekNumber() {
        return weekNumber;
    }
}
