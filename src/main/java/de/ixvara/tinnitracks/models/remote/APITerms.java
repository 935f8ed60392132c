/*
 * Holds legal texts read from JSON: a version, general terms from "gtc", a privacy text and a
 * health privacy text in two forms. FACTORY accepts any non-null object without checking fields,
 * so each of them may be null. getFullPrivacy builds a combined privacy text from two of them.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import org.json.JSONObject;

public class APITerms {

    public static APITerms create(JSONObject json) {
        return FACTORY.create(json);
    }

    public static APITerms create() {
        return new APITerms();
    }

    public static final FromJSONObjectFactory<APITerms> FACTORY = new FromJSONObjectFactory<APITerms>() {
        @Override
        public APITerms create(JSONObject json) {
            if (json==null) {
                return null;
            }

            return new APITerms(json);
        }
    };

    private String version;
    private String generalHTML;
    private String privacyHTML;

    private String healthPrivacyPlain;
    private String healthPrivacy;

    private APITerms() { }

    private APITerms(JSONObject src) {
        if (src==null) {
            return;
        }

        this.version = JSONUtils.optString(src, "version");
        this.generalHTML = JSONUtils.optString(src, "gtc");
        this.privacyHTML    = JSONUtils.optString(src, "privacy");

        // The plain variant is kept separately and is not part of getFullPrivacy.
        this.healthPrivacyPlain  = JSONUtils.optString(src, "health_privacy_plain");
        this.healthPrivacy  = JSONUtils.optString(src, "health_privacy");
    }

    public String getVersion() {
        return version;
    }

    public String getGeneralHTML() {
        return generalHTML;
    }

    public String getPrivacyHTML() {
        return privacyHTML;
    }

    public String getHealthPrivacyPlain() {
        return healthPrivacyPlain;
    }

    public String getHealthPrivacy() {
        return this.healthPrivacy;
    }

    public String getFullPrivacy() {
        // Appends the health privacy text first, then the privacy text, with no separator and
        // skipping nulls; "A" and null give "A", and two nulls give an empty string.
        StringBuilder result = new StringBuilder();
        if (this.healthPrivacy!=null) {
            result.append(healthPrivacy);
        }
        if (this.privacyHTML!=null) {
            result.append(privacyHTML);
        }

        return result.toString();
    }
}
