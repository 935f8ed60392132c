/*
 * Describes the server endpoint the app talks to: the base URL from the goto key, environment and
 * version strings from the nested you object, and optional per-key credentials collected into a
 * URLCredentialManager. The factory discards any object without a base URL, while create() and the
 * setters let an endpoint be built or changed by hand.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.io.request.URLCredential;
import com.lorrirel.utils.io.request.URLCredentialManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APIEndpoint {
	
	
	/**
	 *	Factory for building APIEndpoint objects out of JSONObjects.
	 */
	public static final JSONUtils.FromJSONObjectFactory<APIEndpoint> FACTORY = new JSONUtils.FromJSONObjectFactory<APIEndpoint>() {

		@Override
		public APIEndpoint create(JSONObject jObject) {

			if (jObject == null) {
				return null;

			} else {

				APIEndpoint endpoint = new APIEndpoint(jObject);
				
				// Only a null base URL is rejected; missing environment, version or credentials
				// still yield an endpoint.
				if (endpoint.baseURL == null) {
					return null;
					
				} else {
					return endpoint;
				}
			}
		}
	};
	
	
	
	//*********************************************************
	//***  DATA
	//*********************************************************
	
	private String     		baseURL;					// A URL
	private String 			youEnvironment;
	private String 			youVersion;
	
	private URLCredentialManager credentialManager;
	
	
	
	//*********************************************************
	//***  LIFE CYCLE
	//*********************************************************
	
	private APIEndpoint() {
		// Empty
	}
	
	/**
	 *	Creates an endpoint from a JSON object.
	 *	@param aObject JSON object or <code>null</code>
	 */
	private APIEndpoint(JSONObject aObject) {
		
		if (aObject != null) {
			
			baseURL = JSONUtils.optString(aObject, "goto");

			JSONObject you = aObject.optJSONObject("you");
			youEnvironment = JSONUtils.optString(you, "enviroment");
			youVersion = JSONUtils.optString(you, "version");

			// With no credentials object, credentialManager stays null and getCredentialManager
			// returns null.
			JSONObject credentials = aObject.optJSONObject("credentials");

			if (credentials != null) {

				Map<String, URLCredential> credentialMap = new HashMap<String, URLCredential>();

				for (Iterator<String> ik = credentials.keys(); ik.hasNext(); ) {

					String key = ik.next();

					// getJSONObject throws a JSONException when a key's value is not an object;
					// the error is printed and only that key is skipped, so the loop still reads
					// the rest.
					try {
						credentialMap.put(key, URLCredential.credentialWithDictionary(credentials.getJSONObject(key)));

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// The manager is filled once with the whole map after the loop, so it holds only
				// the keys that parsed; an empty credentials object still creates a manager.
				credentialManager = new URLCredentialManager();
                credentialManager.put(credentialMap);
			}
		}
	}
	
	
	public static APIEndpoint create(JSONObject aJSONObject) {
		return FACTORY.create(aJSONObject);
	}
	
	public static APIEndpoint create() {
		return new APIEndpoint();
	}
	
	//*********************************************************
	//***  ACCESSORS
	//*********************************************************
	
	/**
	 * @return String
	 */
	public String getBaseURL() {
		return baseURL;
	}
	
	/**
	 * @param baseURL String
	 */
	public void setBaseURL(String baseURL) {
		// This setter does not repeat the factory's null check, so a null base URL can be set
		// here.
		this.baseURL = baseURL;
	}
	
	/**
	 * @return URLCredentialManager
	 */
	public URLCredentialManager getCredentialManager() {
		return credentialManager;
	}
	
	/**
	 * @param credentialManager URLCredentialManager
	 */
	public void setCredentialManager(URLCredentialManager credentialManager) {
		this.credentialManager = credentialManager;
	}

	public String getYouEnvironment() {
		return youEnvironment;
	}

	public String getYouVersion() {
		return youVersion;
	}
}
