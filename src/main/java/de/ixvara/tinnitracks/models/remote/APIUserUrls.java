/*
 * Holds a set of URLs and one version number read from a JSON object, and writes them back under
 * the same keys. JSON parsing goes through FACTORY, which maps a null object to a null result; the
 * no-argument create() gives an instance whose fields are all unset.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUserUrls {
  private String mediaURL;
  private String papersURL;
  private int    papersVersion;
  private String uploadURL;


  /**
   * Shared parser that the static create(JSONObject) delegates to, so both paths treat null input
   * the same way.
   */
  public static final JSONUtils.FromJSONObjectFactory<APIUserUrls> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserUrls>() {
    @Override
    public APIUserUrls create(JSONObject jsonObj) {
      return jsonObj != null ? new APIUserUrls(jsonObj) : null;
    }
  };

  public static APIUserUrls create(JSONObject jsonObj) {
    return FACTORY.create(jsonObj);
  }

  /**
   * Fields stay at Java defaults here, so getPapersVersion() returns 0 rather than the -1 used
   * when parsing.
   */
  public static APIUserUrls create() {
    APIUserUrls userUrls = new APIUserUrls();
    return userUrls;
  }

  private APIUserUrls(){};

  private APIUserUrls(final JSONObject jsonObj) {
    if (jsonObj != null) {
      mediaURL = JSONUtils.optString(jsonObj, "media");
      papersURL = JSONUtils.optString(jsonObj, "papers");
      // optInt falls back to -1 when the key is absent or not numeric, so -1 marks an unknown
      // version.
      papersVersion = jsonObj.optInt("papers_version", -1);
      uploadURL = JSONUtils.optString(jsonObj, "upload");
    }
  }

  public String getMediaURL() {
    return mediaURL;
  }

  public String getPapersURL() {
    return papersURL;
  }

  public int getPapersVersion() {
    return papersVersion;
  }

  public String getUploadURL() {
    return uploadURL;
  }

  /**
   * org.json's put removes a key whose value is null, so unset URLs are left out of the result.
   */
  public JSONObject asDictionary() {
    JSONObject jsonObj = new JSONObject();
    try {
      jsonObj.put("media", mediaURL);
      jsonObj.put("papers", papersURL);
      jsonObj.put("papers_version", papersVersion);
      jsonObj.put("upload", uploadURL);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return jsonObj;
  }

}
