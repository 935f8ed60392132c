package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	Static data provided by the server.
 *	<br>Example data for: countries, headphones
 * 
 *
 */
public class APIBaseData {
	
	
	/**
	 * Factory for building APIBaseData objects out of JSONObjects.
	 */
	public static final JSONUtils.FromJSONObjectFactory<APIBaseData> FACTORY = new JSONUtils.FromJSONObjectFactory<APIBaseData>() {

		@Override
		public APIBaseData create(JSONObject jObject) {

			if (jObject == null) {
				return null;

			} else {

				return new APIBaseData(jObject);
			}
		}
	};
	
	
	
	//*********************************************************
	//***  DATA
	//*********************************************************
	
	private List<APIHeadphone> headphones;
	private boolean isLocalPartnerSearchEnabled;
	private String[] countryCodes;
	private String[] countryNames;

	private Map<String, APICountry> countriesByCode = null;

	
	//*********************************************************
	//***  LIFE CYCLE
	//*********************************************************
	
	private APIBaseData() {
		// Empty
	}
	
	/**
	 *	Creates an APIBaseData from a JSON object.
	 *	@param aObject JSON object or <code>null</code>
	 */
	private APIBaseData(JSONObject aObject) {
		
		if (aObject != null) {
			
			// Headphones
			JSONArray headphonesRaw = aObject.optJSONArray("headphones");
			// Headphones come from the "headphones" array. Entries rejected by
			// APIHeadphone.FACTORY (no "id") are handled by the unpacking helper.
			headphones = JSONUtils.unpackArrayOfJSONObjects(headphonesRaw, APIHeadphone.FACTORY);

			// A missing "local_partner_search" counts as enabled.
			isLocalPartnerSearchEnabled = aObject.optBoolean("local_partner_search", true);

			// Countries
			JSONArray countriesArray = aObject.optJSONArray("countries");

			List<APICountry> countries = JSONUtils.unpackArrayOfJSONObjects(countriesArray, APICountry.FACTORY);
			Map<String, APICountry> countriesUnordered = new HashMap<String, APICountry>();

			for( APICountry country : countries ) {
				// If two countries share a code, the later one replaces the earlier.
				countriesUnordered.put(country.getCode(), country);
			}

			// The comparator orders codes by their country names looked up in this map. Every key
			// put into the TreeMap must therefore be present here.
			ValueComparator comparator = new ValueComparator(countriesUnordered);

			// TreeMap treats compare() == 0 as the same key. Two countries whose names collate
			// equally collapse into a single entry, and the arrays below then hold one fewer
			// country.
			countriesByCode = new TreeMap<String, APICountry>(comparator);
			countriesByCode.putAll(countriesUnordered);

			// Parallel arrays in name order: index i in codes belongs to index i in names.
			// Example: DE→Deutschland, AT→Österreich, BE→Belgien gives names [Belgien,
			// Deutschland, Österreich] and codes [BE, DE, AT].
			String[] codes = new String[countriesByCode.size()];
			String[] names = new String[countriesByCode.size()];

			int index = 0;
			for (Map.Entry<String, APICountry> entry : countriesByCode.entrySet()) {

				names[index] = entry.getValue().getName();
				codes[index] = entry.getKey();

				++index;
			}

			countryCodes = codes;
			countryNames = names;
		}
	}
	
	
	public static APIBaseData create(JSONObject aJSONObject) {
		return FACTORY.create(aJSONObject);
	}
	
	public static APIBaseData create() {
		return new APIBaseData();
	}


	/**
	 * Returns the array itself. Changes by the caller affect this instance.
	 */
	public String[] getCountryCodes() {
		return countryCodes;
	}

	public String[] getCountryNames() {
		return countryNames;
	}

	public boolean isLocalPartnerSearchEnabled() {
		return isLocalPartnerSearchEnabled;
	}

	/**
	 * @return Countries by code, sorted by country name
	 */
	public Map<String, APICountry> getSortedCountryMap() {
		// Looking up a code not in the map throws NullPointerException, because the comparator
		// resolves names through its base map. On instances from create() the map is null, and an
		// empty map is returned.
		if (countriesByCode == null) {
			return Collections.emptyMap();
		}
		return Collections.unmodifiableMap(countriesByCode);
	}
	
	/**
	 * On instances from create() the list is null, and an empty list is returned.
	 */
	public List<APIHeadphone> getHeadphones() {
		if (headphones == null) {
			return Collections.emptyList();
		}
		return Collections.unmodifiableList(headphones);
	}

	class ValueComparator implements Comparator<String> {
		final Map<String, APICountry> base;
		/**
		 * A German collator sorts umlauts with their base letter, so "Österreich" falls among the
		 * O names rather than after Z.
		 */
		final Comparator umlautCollator =  Collator.getInstance(Locale.GERMAN);

		public ValueComparator(Map<String, APICountry> base) {
			this.base = base;
		}

		// Note: this comparator imposes orderings that are inconsistent with equals.
		@Override
		public int compare(String a, String b) {
			return umlautCollator.compare(base.get(a).getName(), base.get(b).getName());
		}
	}
}
