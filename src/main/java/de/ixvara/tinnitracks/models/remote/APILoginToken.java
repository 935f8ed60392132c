/*
 * Converts a login token between server JSON and a stored credential pair. Server responses go
 * through create or FACTORY, which keep the object only when id, token and user_id are all
 * non-null after parsing. createWithSharedPreferencesCredential decodes the stored credential,
 * rebuilds that same server-style JSON and feeds it through create.
 * writeToSharedPreferencesCredential goes the other way: the user id becomes the username and the
 * remaining token fields become an encoded JSON string stored as the password.
 */
package de.ixvara.tinnitracks.models.remote;

import android.util.Log;

import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.keychain.SharedPreferencesCredential;

import java.nio.charset.Charset;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class APILoginToken {

	private static final String TAG = "APILoginToken";
	private String identifier;
	private String token;
	private String userId;
	/**
	 * Taken from "expires_at"; it is only read and passed on here, never compared with the current
	 * time.
	 */
	private Integer expiresAt;
	/**
	 * Set only when restoring from a credential; the JSON constructor never fills it.
	 */
	private Integer writtenAt;

	private APILoginToken(JSONObject jsonObject){
		if(jsonObject != null){
			identifier = JSONUtils.optString(jsonObject, "id");
			token = JSONUtils.optString(jsonObject, "token");
			userId = JSONUtils.optString(jsonObject, "user_id");
			expiresAt = JSONUtils.optInteger(jsonObject, "expires_at");
		}
	};

	public static APILoginToken create(JSONObject jsonObject){
		return FACTORY.create(jsonObject);
	}

	public static APILoginToken createWithSharedPreferencesCredential(SharedPreferencesCredential login){
        String password, username;
        username = login.getUsername();
        // Reverses the stringToHexString encoding used in writeToSharedPreferencesCredential,
        // giving back the JSON text that asDictionary produced.
        password = HashUtils.hexStringToString(login.getPassword(), Charset.forName("utf-8"));
		Log.d(TAG, "Create Input APILoginToken");
		try{
			// A password that is not JSON, or a missing or mistyped key below, throws and ends in
			// the catch, so the method returns null.
			JSONObject jsonObject = new JSONObject(password);
			String identifier = jsonObject.getString("identifier");
			String token = jsonObject.getString("token");
			int expiresAt = jsonObject.getInt("expires_at");
			int writtenAt = jsonObject.getInt("written_at");
			// Renames "identifier" back to "id" and adds the username as "user_id" so the JSON
			// matches what the private constructor reads.
			JSONObject loginJSON = new JSONObject();
			loginJSON.put("id", identifier);
			loginJSON.put("token", token);
			loginJSON.put("expires_at", expiresAt);
			loginJSON.put("user_id", username);
			// create returns null when a required field is null, and the next line then throws;
			// the catch turns that into a null result as well.
			APILoginToken apiLoginToken = create(loginJSON);
			// written_at is not part of the server JSON, so it is copied in after create.
			apiLoginToken.writtenAt = writtenAt;
			return apiLoginToken;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Both halves are needed to restore: the password JSON holds identifier, token, expires_at and
	 * written_at, while user_id travels only as the username.
	 */
	public void writeToSharedPreferencesCredential(SharedPreferencesCredential login) {
        String password_hash = HashUtils.stringToHexString(asDictionary().toString(), Charset.forName("UTF-8"));
        login.setUsername(userId);
        login.setPassword(password_hash);
	}

	private JSONObject asDictionary() {
		JSONObject keychainJSONObject = null;
		try {
			// Whole seconds of the current time, not the writtenAt field; for example 12345 ms
			// truncates to 12.
			long writtenAt = DateTime.now().getMillis() / 1000;
			keychainJSONObject = new JSONObject();
			keychainJSONObject.put("identifier", this.identifier);
			keychainJSONObject.put("token", this.token);
			keychainJSONObject.put("expires_at", this.expiresAt);
			keychainJSONObject.put("written_at", writtenAt);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return keychainJSONObject;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getToken() {
		return token;
	}

	public static final JSONUtils.FromJSONObjectFactory<APILoginToken> FACTORY = new JSONUtils.FromJSONObjectFactory<APILoginToken>() {

		@Override
		public APILoginToken create(JSONObject dictionary) {
			if(dictionary == null){
				return null;
			}
			APILoginToken entity = new APILoginToken(dictionary);
			// Rejects partial responses: any one of the three missing makes the factory return
			// null.
			if(entity.identifier == null || entity.token == null || entity.userId == null){
				return null;
			}
			return entity;
		}
	};
}
