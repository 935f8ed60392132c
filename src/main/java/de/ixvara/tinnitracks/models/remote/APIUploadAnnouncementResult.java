/*
 * Parses the server reply to an upload announcement: an identifier from "id" and an upload URL
 * from "url", read through JSONUtils.optURL. FACTORY returns null unless the URL came out
 * non-null, while the identifier may stay null. The factory is private and reachable through
 * create or getFactory.
 */
package de.ixvara.tinnitracks.models.remote;

import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.JSONUtils.FromJSONObjectFactory;

import java.net.URL;

import org.json.JSONObject;

public class APIUploadAnnouncementResult {

    public static APIUploadAnnouncementResult create(JSONObject json) {
        return FACTORY.create(json);
    }

    private static final FromJSONObjectFactory<APIUploadAnnouncementResult> FACTORY = new FromJSONObjectFactory<APIUploadAnnouncementResult>() {
        @Override
        public APIUploadAnnouncementResult create(JSONObject json) {
            if (json==null) {
                return null;
            }

            APIUploadAnnouncementResult instance = new APIUploadAnnouncementResult(json);
            // The URL is the only required field, so a reply without a usable "url" is discarded
            // even when it has an id.
            if (instance.fileUploadURL==null) {
                return null;
            } else {
                return instance;
            }
        }
    };

    private String identifier;
    private URL fileUploadURL;

    private APIUploadAnnouncementResult() { }

    private APIUploadAnnouncementResult(JSONObject src) {
        if (src==null) {
            return;
        }

        this.identifier = JSONUtils.optString(src, "id");
        this.fileUploadURL = JSONUtils.optURL(src, "url");
    }

    public String getIdentifier() {
        return identifier;
    }

    public URL getFileUploadURL() {
        return fileUploadURL;
    }

    /**
     * Exposes the private factory for code that takes a factory object instead of calling create.
     */
    public static JSONUtils.FromJSONObjectFactory<APIUploadAnnouncementResult> getFactory() {
        return FACTORY;
    }
}
