/*
 * Parses the user's tariff: long and short names, a description, a reminder expiry time and a
 * count of free uploads. Fields stay null when their keys are absent, and create() yields an
 * instance with every field null.
 */
package de.ixvara.tinnitracks.models.remote;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrirel.utils.JSONUtils;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class APIUserTariff {
    public static final JSONUtils.FromJSONObjectFactory<APIUserTariff> FACTORY = new JSONUtils.FromJSONObjectFactory<APIUserTariff>() {
        @Override
        public APIUserTariff create(@Nullable JSONObject json) {
            if (null != json) {
                return new APIUserTariff(json);
            }
            return null;
        }
    };

    private String mShortName;

    private String mLongName;
    private String description;
    private DateTime mReminderExpiresAt;
    /**
     * Boxed, so a missing "freeUploads" stays null and can be told apart from zero free uploads.
     */
    private Integer mFreeUploads;

    private APIUserTariff() {
    }

    private APIUserTariff(@NonNull JSONObject json) {
        // The JSON keys are "long" and "short", read in the opposite order to how the fields are
        // declared.
        mLongName = JSONUtils.optString(json, "long");
        mShortName = JSONUtils.optString(json, "short");
        description = JSONUtils.optString(json, "description");
        // Unlike the track upload date, this value goes through
        // optDateTimeFromTimeIntervallSince1970 rather than optDateTimeFromMillis.
        mReminderExpiresAt = JSONUtils.optDateTimeFromTimeIntervallSince1970(json, "reminder_expires_at");
        mFreeUploads = JSONUtils.optInteger(json, "freeUploads");
    }

    @Nullable
    public static APIUserTariff create(@Nullable final JSONObject json) {
        return FACTORY.create(json);
    }

    @Nullable
    public static APIUserTariff create() {
        return new APIUserTariff();
    }

    @Nullable
    public String getShortName() {
        return mShortName;
    }

    public String getLongName() {
        return mLongName;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public DateTime getReminderExpiresAt() {
        return mReminderExpiresAt;
    }

    @Nullable
    public Integer getFreeUploads() {
        return mFreeUploads;
    }
}
