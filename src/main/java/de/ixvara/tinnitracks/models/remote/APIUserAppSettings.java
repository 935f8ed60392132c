/*
 * Reads the per-user app settings: a low-quality flag and an optional minimum hearing-duration
 * chunk length. There is no empty constructor, so create(null) gives null and every instance comes
 * from JSON.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import org.json.JSONObject;

public class APIUserAppSettings {
    @NonNull
    public static final JSONUtils.FromJSONObjectFactory<APIUserAppSettings> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserAppSettings>() {
        @Override
        public APIUserAppSettings create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserAppSettings(json);
            }
            return null;
        }
    };

    /**
     * Is null when the key yields no integer, which lets callers tell "not set" apart from a real
     * value.
     */
    @Nullable
    private final Integer minHearingDurationChunkLength;

    private final boolean lowQuality;

    private APIUserAppSettings(@NonNull final JSONObject json) {
        // A missing "low_quality" key means false.
        this.lowQuality = json.optBoolean("low_quality", false);
        this.minHearingDurationChunkLength = JSONUtils.optInteger(json, "min_hearing_duration_chunk_length");
    }

    public static APIUserAppSettings create(@Nullable JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public Integer getMinHearingDurationChunkLength() {
        return minHearingDurationChunkLength;
    }

    public boolean isLowQuality() {
        return lowQuality;
    }
}
