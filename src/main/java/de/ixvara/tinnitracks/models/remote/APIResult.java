/*
 * Wraps a whole server JSON response without parsing it, and getDictionary hands back that same
 * object. The factory returns null only for null input, while create() gives an instance whose
 * dictionary is null.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

public class APIResult {

	private JSONObject dictionary;


	private APIResult(){
	}

	private APIResult(JSONObject object)
	{
		this.dictionary = object;
	}

	public static APIResult create(JSONObject object) {
		return FACTORY.create(object);
	}

	public static APIResult create() {
		return new APIResult();
	}

	public JSONObject getDictionary() {
		return dictionary;
	}

	public static final JSONUtils.FromJSONObjectFactory<APIResult> FACTORY = new JSONUtils.FromJSONObjectFactory<APIResult>() {
        @Override
        public APIResult create(JSONObject dictionary) {
			if(dictionary == null){
				return null;
			}
            APIResult entity = new APIResult(dictionary);
            return entity;
        }
	};
}
