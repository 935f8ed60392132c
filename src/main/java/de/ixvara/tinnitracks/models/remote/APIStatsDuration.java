/*
 * Models a time span with a quality score and a relevance flag, read from JSON and written back to
 * it. The constructor uses strict getters, so the factory returns null whenever from_time,
 * to_time, quality, relevant or id is missing or mistyped. createList applies the same factory to
 * each element of an array. Instances made with create() are filled through the setters, which
 * mergeWithDuration uses to combine two overlapping spans into a new object without changing
 * either input.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.JSONUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIStatsDuration {

    private String identifier;
    private long fromTime;
    private long toTime;
    private int quality;
    private boolean relevant;
    /**
     * Neither read from JSON nor written by asDictionary; it stays 0 unless setReferenceTime is
     * called, and it decides which span may be merged into which.
     */
    private int referenceTime;

    private APIStatsDuration(){
    }

    private APIStatsDuration(JSONObject object) throws JSONException {
        super();
        // Each get* throws JSONException on a missing or wrongly typed key, which ends
        // construction.
        this.fromTime = object.getLong("from_time");
        this.toTime = object.getLong("to_time");
        this.quality = object.getInt("quality");
        this.relevant = object.getBoolean("relevant");
        this.identifier = object.getString("id");
    }

    public static APIStatsDuration create(JSONObject object) {
        return FACTORY.create(object);
    }

    public static List<APIStatsDuration> createList(JSONArray array) {
        return JSONUtils.unpackArrayOfJSONObjects(array, FACTORY);
    }

    public static APIStatsDuration create() {
        return new APIStatsDuration();
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setRelevant(boolean relevant) {
        this.relevant = relevant;
    }

    public void setFromTime(long fromTime) {
        this.fromTime = fromTime;
    }

    public void setToTime(long toTime) {
        this.toTime = toTime;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setReferenceTime(int referenceTime) {
        this.referenceTime = referenceTime;
    }

    public JSONObject asDictionary()
    {
        // fromTime equal to toTime passes this check.
        DebugUtils.assertTrue(this.fromTime <= this.toTime, "invalid from/to times");
        JSONObject object = new JSONObject();
        try {
            object.put("from_time", this.fromTime);
            object.put("to_time", this.toTime);
            object.put("quality", this.quality);
            object.put("relevant", this.relevant);
            object.put("id", this.identifier);
        } catch (JSONException e) {
            // After an exception, the partly filled object is still returned.
            e.printStackTrace();
        }
        return object;
    }

    public String getIdentifier() {
        return identifier;
    }

    public boolean isRelevant() {
        return relevant;
    }

    public long getFromTime() {
        return fromTime;
    }

    public long getToTime() {
        return toTime;
    }

    public int getQuality() {
        return quality;
    }

    public int getReferenceTime() {
        return referenceTime;
    }

    public APIStatsDuration mergeWithDuration(APIStatsDuration otherDuration)
    {
        DebugUtils.assertTrue(this.fromTime <= this.toTime, "self: invalid from/to times");
        DebugUtils.assertTrue(otherDuration.fromTime <= otherDuration.toTime, "otherDuration: invalid from/to times");

        //merging is only allowed for durations with the same quality and relevant properties
        if(otherDuration.quality != this.quality)
        {
            return null;
        }
        if(otherDuration.relevant != this.relevant)
        {
            return null;
        }

        //merging is only allowed for intersecting durations
        if(otherDuration.fromTime > this.toTime)
        {
            // The strict comparisons make the bounds inclusive: [10,20] and [20,30] share the
            // point 20 and still merge.
            return null;
        }
        if(otherDuration.toTime < this.fromTime)
        {
            return null;
        }
        //merging is only allowed if otherReferenceTime is more recent than selfReferenceTime (don't merge old data into more recent data)
        if(otherDuration.referenceTime < this.referenceTime)
        {
            // Equal reference times pass; only an older other span is refused.
            return null;
        }

        // For example, this [10,20] and other [15,30], with the same quality and relevance and
        // reference times 5 and 7, give [10,30] with this span's identifier and reference time 5.
        APIStatsDuration mergedDuration = APIStatsDuration.create();
        mergedDuration.setIdentifier(this.identifier);
        mergedDuration.setQuality(this.quality);
        mergedDuration.setRelevant(this.relevant);
        mergedDuration.setFromTime(Math.min(otherDuration.fromTime, this.fromTime));
        mergedDuration.setToTime(Math.max(otherDuration.toTime, this.toTime));
        // The merged span keeps this span's reference time, not the other span's newer one.
        mergedDuration.setReferenceTime(this.referenceTime);
        return mergedDuration;
    }



    public static final JSONUtils.FromJSONObjectFactory<APIStatsDuration> FACTORY = new JSONUtils.FromJSONObjectFactory<APIStatsDuration>() {
        @Override
        public APIStatsDuration create(JSONObject dictionary) {
            if(dictionary == null){
                return null;
            }
            APIStatsDuration entity = null;
            // Constructor exceptions are printed and turned into a null result.
            try {
                entity = new APIStatsDuration(dictionary);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(entity != null){
                return entity;
            }
            return null;
        }
    };
}
