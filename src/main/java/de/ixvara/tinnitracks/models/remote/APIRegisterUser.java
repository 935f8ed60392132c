/*
 * Reads the server's reply to a user registration: the new user id nested under "id", and an
 * "errors" object when registration failed. hasError reports only whether that errors object was
 * present, so a reply with neither an id nor errors counts as no error.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

public class APIRegisterUser {

    private String userId;
    private JSONObject errorJSON;

    private APIRegisterUser(){
    }

    private APIRegisterUser(JSONObject object){
        super();
        if(object != null){
            // The id sits one level down, as {"id":{"id":...}}; if the inner key is missing,
            // org.json's optString gives "" rather than null.
            JSONObject idObject = object.optJSONObject("id");
            if(idObject != null){
                this.userId = idObject.optString("id");
            }
            // optJSONObject returns null when "errors" is absent or is not an object, so errorJSON
            // then stays null.
            JSONObject errorJSON = object.optJSONObject("errors");
            if(errorJSON != null){
                this.errorJSON = errorJSON;
            }
        }
    }

    public static APIRegisterUser create(JSONObject jsonObject) {
        return FACTORY.create(jsonObject);
    }

    public static APIRegisterUser create() {
        return new APIRegisterUser();
    }

    public String getUserId(){
        return this.userId;
    }

    public JSONObject getErrorJSON() {
        return errorJSON;
    }

    public boolean hasError(){
        if(errorJSON != null){
            return true;
        } else {
            return false;
        }
    }

    public static final JSONUtils.FromJSONObjectFactory<APIRegisterUser> FACTORY = new JSONUtils.FromJSONObjectFactory<APIRegisterUser>() {
        @Override
        public APIRegisterUser create(JSONObject dictionary) {
            if(dictionary == null){
                return null;
            }
            APIRegisterUser entity = new APIRegisterUser(dictionary);
            return entity;
        }
    };
}
