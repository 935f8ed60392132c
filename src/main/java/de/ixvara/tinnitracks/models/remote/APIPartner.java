/*
 * Holds one partner entry parsed from server JSON: address, coordinates, up to two contact
 * persons, phone, links and opening hours. FACTORY and create(JSONObject) fill every field from
 * snake_case keys and require none of them, while create() gives an empty instance. Beyond plain
 * getters, contactAssembled and contact2Assembled build display names through assembleContact.
 * getPartnerType maps the raw type string onto APIPartnerType, and hasPhone and hasPhoneWithNote
 * test whether a phone number is present.
 */
package de.ixvara.tinnitracks.models.remote;

import android.util.Log;

import com.lorrirel.utils.JSONUtils;

import java.net.URL;

import org.json.JSONObject;

public class APIPartner {

	/**
	 * Server-side partner id, read from "id".
	 */
	private String extid;
	/**
	 * Raw type string; getPartnerType converts it to the enum on every call.
	 */
	private String partnerType;
	private String companyName;
	private String street;
	private String houseNumber;
	private String postalCode;
	private String city;
	private double latitude;
	private double longitude;
	private String contactSalutation;
	private String contactFirstName;
	private String contactLastName;
	private String contact2Salutation;
	private String contact2FirstName;
	private String contact2LastName;
	private String email;
	private String phoneNumber;
	private String phoneNumberNote;
	private java.net.URL logoURL;
	private java.net.URL url;
	private String openingHours;

	private APIPartner(){
	}

	private APIPartner(JSONObject object){
		super();
		if(object == null){
			return;
		}
		this.extid = JSONUtils.optString(object, "id");
		this.partnerType = JSONUtils.optString(object, "partner_type");
		this.companyName = JSONUtils.optString(object, "company_name");
		this.street = JSONUtils.optString(object, "street");
		this.houseNumber = JSONUtils.optString(object, "house_number");
		this.postalCode = JSONUtils.optString(object, "postal_code");
		this.city = JSONUtils.optString(object, "city");
		this.latitude = JSONUtils.optDouble(object, "latitude");
		this.longitude = JSONUtils.optDouble(object, "longitude");
		this.contactSalutation = JSONUtils.optString(object, "contact_salutation");
		this.contactFirstName = JSONUtils.optString(object, "contact_first_name");
		this.contactLastName = JSONUtils.optString(object, "contact_last_name");
		this.contact2Salutation = JSONUtils.optString(object, "contact2_salutation");
		this.contact2FirstName = JSONUtils.optString(object, "contact2_first_name");
		this.contact2LastName = JSONUtils.optString(object, "contact2_last_name");
		this.email = JSONUtils.optString(object, "email");
		this.phoneNumber = JSONUtils.optString(object, "phone_number");
		this.phoneNumberNote = JSONUtils.optString(object, "phone_number_note");
		if(phoneNumberNote != null){
			Log.d("TAG", "NOTE: " + phoneNumberNote);
		}
		this.logoURL = JSONUtils.optURL(object, "logo_url");
		this.url = JSONUtils.optURL(object, "url");
		this.openingHours = JSONUtils.optString(object, "opening_hours");
	}

	public static APIPartner create(JSONObject object) {
		return FACTORY.create(object);
	}

	public static APIPartner create() {
		return new APIPartner();
	}

	/**
	 * Joins the available parts with single spaces: first and last name form the name, and the
	 * salutation is prefixed only when a name exists. For example, salutation "Dr.", first name
	 * null and last name "Lee" give "Dr. Lee". A salutation with no names gives null, so callers
	 * must handle a null contact.
	 */
	private String assembleContact(String firstName, String lastName, String salutation)
	{
		String name = null;
		boolean hasFirstName = (firstName != null);
		boolean hasLastName = (lastName != null);
		if(hasFirstName && hasLastName)
		{
			name = firstName + " " + lastName;
		}else if(hasFirstName)
		{
			name = firstName;
		}else if(hasLastName)
		{
			name = lastName;
		}

		String contact;
		boolean hasSalutation = (salutation != null);
		boolean hasName = (name != null);
		if(hasSalutation && hasName)
		{
			contact = salutation + " " + name;
		}else if(hasName)
		{
			contact = name;
		}else
		{
			contact = null;
		}
		return contact;
	}

	public String contactAssembled()
	{
		String contact1 = this.assembleContact(this.contactFirstName, this.contactLastName, this.contactSalutation);
		return contact1;
	}

	public String contact2Assembled()
	{
		String contact2 = this.assembleContact(this.contact2FirstName, this.contact2LastName, this.contact2Salutation);
		return contact2;
	}

	public String getExtid() {
		return extid;
	}

	public APIPartnerType getPartnerType() {
		APIPartnerType type;
		// The comparison ignores case, so "doctor" and "DOCTOR" both map to DOCTOR; any other
		// string, including "", becomes OTHER.
		if(this.partnerType != null){
			if(this.partnerType.equalsIgnoreCase("ACOUSTIAN"))
			{
				type = APIPartnerType.ACOUSTIAN;
			}else if(this.partnerType.equalsIgnoreCase("DOCTOR"))
			{
				type = APIPartnerType.DOCTOR;
			}else if(this.partnerType.equalsIgnoreCase("PSYCHOLOGIST"))
			{
				type = APIPartnerType.PSYCHOLOGIST;
			}else{
				type = APIPartnerType.OTHER;
			}
		}else{
			// A missing type string is treated the same as an unknown one.
			type = APIPartnerType.OTHER;
		}
		return type;
	}

	public String getCompanyName() {
		return companyName;
	}

	public String getStreet() {
		return street;
	}

	public String getHouseNumber() {
		return houseNumber;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public String getCity() {
		return city;
	}

	public String getContactSalutation() {
		return contactSalutation;
	}

	public String getContactFirstName() {
		return contactFirstName;
	}

	public String getContactLastName() {
		return contactLastName;
	}

	public String getContact2Salutation() {
		return contact2Salutation;
	}

	public String getContact2FirstName() {
		return contact2FirstName;
	}

	public String getContact2LastName() {
		return contact2LastName;
	}

	public String getEmail() {
		return email;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public String getPhoneNumberNote() {
		return phoneNumberNote;
	}

	/**
	 * An empty string counts as no phone.
	 */
	public boolean hasPhone() {
		return this.phoneNumber != null && this.phoneNumber.length() > 0;
	}

	/**
	 * The note itself may be empty and still counts; only the phone number must be non-empty.
	 */
	public boolean hasPhoneWithNote() {
		return this.phoneNumberNote != null && this.phoneNumber != null && this.phoneNumber.length() > 0;
	}

	public URL getLogoURL() {
		return logoURL;
	}

	public URL getUrl() {
		return url;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	/**
	 * OTHER covers both missing and unrecognised type strings in getPartnerType.
	 */
	public enum APIPartnerType{
		DOCTOR,
		ACOUSTIAN,
		PSYCHOLOGIST,
		OTHER
	}

	public class APIPartnerSearchRecord
	{
		private APIPartner partner;

		public APIPartner getPartner() {
			return partner;
		}

	}

	public static final JSONUtils.FromJSONObjectFactory<APIPartner> FACTORY = new JSONUtils.FromJSONObjectFactory<APIPartner>() {
        @Override
        public APIPartner create(JSONObject dictionary) {
			if(dictionary == null){
				return null;
			}
            // Nothing is validated, so any non-null JSON object, even an empty one, yields a
            // partner.
            APIPartner entity = new APIPartner(dictionary);
            return entity;
        }
	};
}
