/*
 * Parses recent activity: a "today" date given as yyyyMMdd and parsed through
 * TimeZoneHelper.german(), a list of doubles from "recent", and a last duration id. From the
 * parsed date the constructor derives a weekday index, keeping the raw date string alongside the
 * LocalDate. FACTORY returns null when the date could not be parsed or the recent list is null, so
 * instances it returns always carry a date and a weekday index.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import de.ixvara.tinnitracks.utils.TimeZoneHelper;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.json.JSONObject;

public class APIStatsRecent {

    public static APIStatsRecent create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APIStatsRecent create() {
        return new APIStatsRecent();
    }

    public static final FromJSONObjectFactory<APIStatsRecent> FACTORY = new FromJSONObjectFactory<APIStatsRecent>() {
        @Override
        public APIStatsRecent create(JSONObject json) {
            if (json==null) { return null; }
            APIStatsRecent instance = new APIStatsRecent(json);
            if (instance.today==null) { return null; }
            if (instance.recent==null) { return null; }

            return instance;
        }
    };

    private LocalDate today;
    private Integer todayWeekday;
    private List<Double> recent;
    private String lastReceivedRelevantDurationId;
    private String todayString;

    private APIStatsRecent() { }

    private APIStatsRecent(JSONObject src) {
        if (src==null) {
            return;
        }

        try {
            // This local variable shadows the field of the same name; the field is only set at the
            // end of the try block.
            String todayString = JSONUtils.optString(src, "today");

            DateTime todayDT = null;
            if (todayString!=null) {
                todayDT = TimeZoneHelper.german().parseDateTime("yyyyMMdd", todayString);
            }

            if (todayDT!=null) {
                this.today = todayDT.toLocalDate();
            }
            // If parseDateTime throws, this line is skipped, so the field stays null as well as
            // today.
            this.todayString = todayString;
        } catch (IllegalArgumentException e) {
            // A malformed date is only printed here; the constructor goes on and the factory later
            // rejects the object because today is null.
            e.printStackTrace();
        }

        // Weekday index with Sunday as 0
        if (this.today!=null) {
            // Joda numbers days Monday 1 to Sunday 7, so Monday to Saturday keep their values and
            // only Sunday moves from 7 to 0; a Sunday date gives 0, a Wednesday gives 3.
            switch (this.today.getDayOfWeek()) {
                case DateTimeConstants.SUNDAY: {
                    this.todayWeekday = 0;
                    break;
                }
                case DateTimeConstants.MONDAY: {
                    this.todayWeekday = 1;
                    break;
                }
                case DateTimeConstants.TUESDAY: {
                    this.todayWeekday = 2;
                    break;
                }
                case DateTimeConstants.WEDNESDAY: {
                    this.todayWeekday = 3;
                    break;
                }
                case DateTimeConstants.THURSDAY: {
                    this.todayWeekday = 4;
                    break;
                }
                case DateTimeConstants.FRIDAY: {
                    this.todayWeekday = 5;
                    break;
                }
                case DateTimeConstants.SATURDAY: {
                    this.todayWeekday = 6;
                    break;
                }
            }
        }

        // Read whether or not the date parsed, but a failed date still makes the factory return
        // null.
        this.recent = JSONUtils.listOfDouble(src.optJSONArray("recent"));
        this.lastReceivedRelevantDurationId = JSONUtils.optString(src, "last_duration_id");
    }

    public List<Double> getRecent() {
        return recent;
    }

    public LocalDate getToday() {
        return today;
    }

    public Integer getTodayWeekday() {
        // Null only on the empty instance from create(), since the factory rejects any instance
        // without a date.
        return todayWeekday;
    }

    public String getLastReceivedRelevantDurationId() { return lastReceivedRelevantDurationId; }

    public String getTodayString() {
        return todayString;
    }
}
