/*
 * Holds one statistics event, a date string and a text, parsed from JSON. The factory returns null
 * unless both fields are non-null after parsing, and create() gives an empty instance with both
 * fields null.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

public class APIStatsEvent {

	/**
	 * Kept as the raw string from "date"; it is not parsed into a date type here.
	 */
	private String date;
	private String text;

	private APIStatsEvent(){
	}

	private APIStatsEvent(JSONObject object)
	{
		super();
		if(object == null)
		{
			return;
		}

		this.date = JSONUtils.optString(object, "date");
		this.text = JSONUtils.optString(object, "text");
	}

	public static APIStatsEvent create(JSONObject object) {
		return FACTORY.create(object);
	}

	public static APIStatsEvent create() {
		return new APIStatsEvent();
	}

	public String getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	public static final JSONUtils.FromJSONObjectFactory<APIStatsEvent> FACTORY = new JSONUtils.FromJSONObjectFactory<APIStatsEvent>() {
        @Override
        public APIStatsEvent create(JSONObject dictionary) {
			if(dictionary == null){
				return null;
			}
            APIStatsEvent entity = new APIStatsEvent(dictionary);
            if(entity.date == null || entity.text == null){
                return null;
            }
            return entity;
        }
	};
}
