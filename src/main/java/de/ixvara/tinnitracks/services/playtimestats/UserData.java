/*
 * Holds a user id and the raw bytes of the recent remote stats together with their parsed
 * APIStatsRecent form. It converts to and from a JSON dictionary that stores the bytes as a hex
 * string under "recentData".
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;

import de.ixvara.tinnitracks.models.remote.APIStatsRecent;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

class UserData {

    private String mUserId;
    private byte[] mRemoteRecentStatsData;
    private APIStatsRecent mRemoteRecentStats;

    public UserData(JSONObject dict) {
        super();
        mUserId = JSONUtils.optString(dict, "userId");
        // The bytes are parsed as a UTF-8 JSON object. If parsing fails, this is only logged, the
        // parsed stats stay null and the bytes are kept.
        mRemoteRecentStatsData = HashUtils.hexStringToByteArray(JSONUtils.optString(dict, "recentData"));
        if (mRemoteRecentStatsData != null) {
            try {
                mRemoteRecentStats = APIStatsRecent.create(new JSONObject(new String(mRemoteRecentStatsData, Charset.forName("utf-8"))));
            } catch (JSONException e) {
                Log.d(Utils.LOG_TAG, "Failed to deserialize PlaytimeStatisticsUserData!");
            }
        }
    }

    /**
     * Both values are stored as given, so the caller keeps the bytes and the parsed stats
     * consistent.
     */
    public void setRemoteRecentStats(APIStatsRecent remoteRecentStats, byte[] remoteRecentStatsData) {
        mRemoteRecentStats = remoteRecentStats;
        mRemoteRecentStatsData = remoteRecentStatsData;
    }

    public APIStatsRecent getRemoteRecentStats() {
        return mRemoteRecentStats;
    }

    public byte[] getRemoteRecentStatsData() {
        return mRemoteRecentStatsData;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getUserId() {
        return mUserId;
    }

    /**
     * Null fields are left out, and only the raw bytes are written, never the parsed object. A
     * JSON failure returns whatever had already been put.
     */
    public JSONObject asDictionary() {
        JSONObject dict = new JSONObject();
        try {
            if (mUserId != null) {
                dict.put("userId", mUserId);
            }
            if (mRemoteRecentStatsData != null) {
                dict.put("recentData", HashUtils.byteArrayToHexString(mRemoteRecentStatsData));
            }
        } catch (JSONException e) {
            Log.d(Utils.LOG_TAG, "Failed to serialize PlaytimeStatisticsUserData!");
        }
        return dict;
    }

}
