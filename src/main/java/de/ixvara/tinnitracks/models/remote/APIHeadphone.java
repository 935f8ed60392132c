package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import java.net.URL;

import org.json.JSONObject;

/**
 *	Overall representation of a headphone object.
 *	It stores names and URLs to icons.
 *
 *
 */
public class APIHeadphone {
	
	
	/**
	 *	Factory for building APIHeadphone objects out of JSONObjects.
	 */
	public static final JSONUtils.FromJSONObjectFactory<APIHeadphone> FACTORY = new JSONUtils.FromJSONObjectFactory<APIHeadphone>() {

		@Override
		public APIHeadphone create(JSONObject jObject) {

			if (jObject == null) {
				return null;

			} else {
				
				APIHeadphone headphone = new APIHeadphone(jObject);
				
				// A headphone without "id" is rejected and yields null.
				if (headphone.identifier == null) {
					return null;
					
				} else {
					return headphone;
				}
			}
		}
	};
	
	
	
	//*********************************************************
	//***  DATA
	//*********************************************************
	
	private String    identifier;
	
	private URL       iconURL;
	private URL       manufacturerIconURL;
	
	private String    nameShort;
	private String    nameLong;


	//*********************************************************
	//***  LIFE CYCLE
	//*********************************************************
	
	private APIHeadphone() {
		// Empty
	}
	
	/**
	 *	Creates a headphone from a JSON object.
	 *	@param aObject JSON object or <code>null</code>
	 */
	private APIHeadphone(JSONObject aObject) {
		
		if (aObject != null) {
			
			// The identifier is the only required field. Icons and names may stay null.
			identifier = JSONUtils.optString(aObject, "id");
			
			// Icon URLs are parsed through JSONUtils.optURL rather than kept as strings.
			iconURL = JSONUtils.optURL(aObject, "icon_url");
			manufacturerIconURL = JSONUtils.optURL(aObject, "manufacturer_icon_url");
			
			nameShort = JSONUtils.optString(aObject, "name_short");
			nameLong = JSONUtils.optString(aObject, "name_long");
		}
	}
	
	
	public static APIHeadphone create(JSONObject aJSONObject) {
		return FACTORY.create(aJSONObject);
	}
	
	/**
	 * Gives an instance with a null identifier, which the factory would never produce.
	 */
	public static APIHeadphone create() {
		return new APIHeadphone();
	}
	
	
	//*********************************************************
	//***  ACCESSORS
	//*********************************************************
	
	/**
	 * @return String
	 */
	public String getIdentifier() {
		return identifier;
	}
	
	
	/**
	 * @return URL
	 */
	public URL getIconURL() {
		return iconURL;
	}
	
	/**
	 * @return URL
	 */
	public URL getManufacturerIconURL() {
		return manufacturerIconURL;
	}
	
	
	/**
	 * @return String
	 */
	public String getNameLong() {
		return nameLong;
	}
	
	/**
	 * @return String
	 */
	public String getNameShort() {
		return nameShort;
	}

}
