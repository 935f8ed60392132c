/*
 * Holds a timestamp and a list of APIStatsDuration entries, and converts them to and from a JSON
 * object. In that object "localtime" is in seconds and "times" is an array of duration objects.
 * Parsed JSON goes through FACTORY or create(JSONObject), while create() gives an empty list
 * stamped with the current time. addDuration fills the list, and asDictionary and describe render
 * it.
 */
package de.ixvara.tinnitracks.models;

import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.JSONUtils;

import de.ixvara.tinnitracks.models.remote.APIStatsDuration;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An API stats duration model class.
 */
public class APIStatsDurations {

    private final DateTime localtime;
    /**
     * Mutable and ordered; addDuration appends, and asDictionary writes the entries in that order.
     */
    private final List<APIStatsDuration> durations;


    /**
     * Json dictionary to model transformation factory.
     */
    public static final JSONUtils.FromJSONObjectFactory<APIStatsDurations> FACTORY = new JSONUtils.FromJSONObjectFactory<APIStatsDurations>() {
        @Override
        public APIStatsDurations create(JSONObject dictionary) {
            // Returns null rather than throwing, both for a null dictionary and for JSON whose
            // "localtime" is missing or not an integer.
            if (dictionary == null) {
                return null;
            }

            try {
                return new APIStatsDurations(dictionary);
            } catch (JSONException jsone) {
                jsone.printStackTrace();
                return null;
            }
        }
    };


    /**
     * Create a new API stats durations model.
     * @param dictionary Parsed json dictionary
     * @throws JSONException Exception thrown on error during json parsing
     */
    private APIStatsDurations(JSONObject dictionary) throws JSONException {
        // Seconds become milliseconds; the long multiplier avoids int overflow, since
        // 1,700,000,000 seconds times 1000 exceeds Integer.MAX_VALUE.
        this.localtime = new DateTime(dictionary.getInt("localtime") * 1000L);
        this.durations = JSONUtils.unpackArrayOfJSONObjects(dictionary.optJSONArray("times"), APIStatsDuration.FACTORY);
    }

    public static APIStatsDurations create(JSONObject dictionary) {
        return FACTORY.create(dictionary);
    }

    /**
     * Create a new API stats durations instance.
     */
    private APIStatsDurations() {
        this.localtime = DateTime.now();
        this.durations = new ArrayList<>();
    }

    public static APIStatsDurations create() {
        return new APIStatsDurations();
    }


    /**
     * Get current API stats durations model as dictionary.
     * @return Dictionary
     */
    public JSONObject asDictionary() {
        JSONObject dictionary = new JSONObject();
        try {
            // Milliseconds are rounded to the nearest second, so 1500 ms is written as 2 and
            // sub-second precision is lost.
            double localtime = (double) this.localtime.getMillis();
            localtime = localtime / 1000;
            dictionary.put("localtime", Math.round(localtime));
            dictionary.put("times", CollectionUtils.foldLeft(this.durations, new JSONArray(), new CollectionUtils.FoldFunc<APIStatsDuration, JSONArray>() {
                @Override
                public JSONArray fold(JSONArray result, APIStatsDuration val) {
                    result.put(val.asDictionary());
                    return result;
                }
            }));
        } catch (JSONException e) {
            // On failure the partly filled dictionary is still returned.
            e.printStackTrace();
        }

        return dictionary;
    }

    public void addDuration(APIStatsDuration duration) {
        durations.add(duration);
    }

    public void addDurations(List<APIStatsDuration> durations) {
        for (APIStatsDuration d : durations) {
            addDuration(d);
        }
    }


    /**
     * Returns all durations as description.
     *
     * @return Description
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        for (APIStatsDuration segment : durations) {
            String type = segment.getIdentifier();
            double fromTime = segment.getFromTime();
            double toTime = segment.getToTime();
            // A segment running from 1.0 to 3.5 yields a line with its identifier, "-> 1.0...3.5 =
            // 2.5s", its relevance and its quality.
            Double duration = toTime - fromTime;
            sb.append(type).append(" -> ").append(fromTime).append("...").append(toTime).append(" = ").append(duration).append('s');
            sb.append(" (").append(segment.isRelevant() ? "relevant" : "non relevant").append(')');
            sb.append(" @ quality=").append(segment.getQuality()).append("\n");
        }

        return sb.toString();
    }

}
