/*
 * Builds a user record from a JSON object, derives a display name from it, and can write most of
 * the fields back as JSON. Instances come from FACTORY or the static create methods; the JSON
 * constructor fills every field once and nothing changes them afterwards. The no-argument create()
 * leaves all fields unset, and counseling false.
 */
package de.ixvara.tinnitracks.models.remote;

import android.text.TextUtils;

import com.lorrirel.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUserUser {
  private String identifier;
  private String firstName;
  private String lastName;
  private String displayName;
  private String eMail;
  /**
   * Boxed so that a key missing from the JSON can stay null.
   */
  private Boolean hasEmailConfirmed;
  private Boolean isStudyParticipant;
  private Long birthday;
  private String termsVersion;
  /**
   * Stays false unless the JSON holds a non-null value under "counseling".
   */
  private boolean counseling = false;

  public static final JSONUtils.FromJSONObjectFactory<APIUserUser> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserUser>() {
    @Override
    public APIUserUser create(JSONObject jsonObj) {
      return jsonObj != null ? new APIUserUser(jsonObj) : null;
    }
  };

  public static APIUserUser create(JSONObject jsonObj) {
    return FACTORY.create(jsonObj);
  }

  public static APIUserUser create() {
    APIUserUser userUser = new APIUserUser();
    return userUser;
  }

  private APIUserUser(){};

  /**
   * The constructor is reached only through FACTORY, which already filters null, so the inner
   * check is a second guard.
   */
  private APIUserUser(final JSONObject jsonObj) {
    if (jsonObj != null) {
      identifier = JSONUtils.optString(jsonObj, "id");
      firstName = JSONUtils.optString(jsonObj, "first_name");
      lastName = JSONUtils.optString(jsonObj, "last_name");
      eMail = JSONUtils.optString(jsonObj, "email");
      hasEmailConfirmed = JSONUtils.optBoolean(jsonObj, "email_confirmed");
      isStudyParticipant = JSONUtils.optBoolean(jsonObj, "is_study_participant");
      birthday = JSONUtils.optLong(jsonObj, "birthday");

      // Joins the non-empty name parts with one space, e.g. "Ana" and "" give "Ana", while "Ana"
      // and "Berg" give "Ana Berg".
      List<String> displayList = new ArrayList<>();
      if( firstName != null && firstName.length() > 0 ) {
        displayList.add(firstName);
      }
      if( lastName != null && lastName.length() > 0 ) {
        displayList.add(lastName);
      }
      displayName = TextUtils.join(" ", displayList);
      // TextUtils.join on an empty list yields "", so with both names missing or empty the display
      // name falls back to the e-mail, which may itself be null.
      if( displayName.length() == 0 ) {
        displayName = eMail;
      }
      termsVersion = JSONUtils.optString(jsonObj, "terms_version");
      // Unboxed only after the null check, so a missing or null key keeps the default false.
      Boolean counselingBoolean = JSONUtils.optBoolean(jsonObj, "counseling");
      if (counselingBoolean != null) {
        counseling = counselingBoolean;
      }
    }
  }

  public String getIdentifier() {
    return identifier;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  public String getDisplayName() {
    return displayName;
  }

  public String geteMail() {
    return eMail;
  }

  /**
   * Unboxes the stored Boolean, so it needs an instance whose JSON supplied "email_confirmed".
   */
  public boolean hasEmailConfirmed() {
    return hasEmailConfirmed;
  }

  /**
   * Unboxes the stored Long, so it needs an instance whose JSON supplied "birthday".
   */
  public long getBirthday() {
    return birthday;
  }

  public Boolean isStudyParticipant() {
    return isStudyParticipant;
  }

  public String getTermsVersion() {
    return termsVersion;
  }

  /**
   * Writes only the seven parsed identity fields; displayName, termsVersion and counseling are not
   * included, and keys with null values are dropped by put.
   */
  public JSONObject asDictionary() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("id", identifier);
      jsonObj.put("first_name", firstName);
      jsonObj.put("last_name", lastName);
      jsonObj.put("email", eMail);
      jsonObj.put("email_confirmed", hasEmailConfirmed);
      jsonObj.put("is_study_participant", isStudyParticipant);
      jsonObj.put("birthday", birthday);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObj;
  }

  public boolean hasCounseling() {
    return counseling;
  }
}
