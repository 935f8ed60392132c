/*
 * Holds the app version status from the server and turns the raw "upgrade_status" string into two
 * checks, one for an optional update and one for a forced update. asDictionary writes the same
 * three keys that the constructor reads.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class APIUserApp {
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUserApp> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserApp>() {
        @Override
        public APIUserApp create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserApp(json);
            }
            return null;
        }
    };

    /**
     * These fields are public and mutable, so callers can change them directly, and asDictionary
     * writes their current values.
     */
    public String identifier;
    public String latestAvailableVersion;
    public String upgradeStatus;

    private APIUserApp() {

    }

    private APIUserApp(@NonNull JSONObject json) {
        identifier = JSONUtils.optString(json, "id");
        latestAvailableVersion = JSONUtils.optString(json, "latest_available_version");
        upgradeStatus = JSONUtils.optString(json, "upgrade_status");
    }

    @Nullable
    public static APIUserApp create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public static APIUserApp create() {
        return new APIUserApp();
    }

    public String getIdentifier() {
        return identifier;
    }

    @Nullable
    public String getLatestAvailableVersion() {
        return latestAvailableVersion;
    }

    /**
     * Uses an exact, case-sensitive match. A null status or any other value, including
     * "UPDATE_FORCE", gives false, so the two checks never both return true.
     */
    public boolean hasUpdateAvailable() {
        return upgradeStatus != null && upgradeStatus.equals("UPDATE_AVAILABLE");
    }

    public boolean shouldForceUpdate() {
        return upgradeStatus != null && upgradeStatus.equals("UPDATE_FORCE");
    }

    /**
     * Android's JSONObject.put removes the key when the value is null, so unset fields are left
     * out rather than written as null.
     */
    @NonNull
    public JSONObject asDictionary() {
        JSONObject result = new JSONObject();

        try {
            result.put("id", identifier);
            result.put("latest_available_version", latestAvailableVersion);
            result.put("upgrade_status", upgradeStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }
}
