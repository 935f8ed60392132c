/*
 * Converts state kept in an older per-session storage format into the JSON that
 * HearingDurationCollector.restoredCollector reads. getCollectorState reads the old entry from the
 * file cache and transforms it, returning null when the entry is absent, and clear deletes that
 * entry. transform flattens every session into the collector's three lists, and transformDuration
 * rewrites each duration entry into the short-key form.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HearingDurationCollectorMigration {

	private static final String PLAYBACK_TRACKER_SESSIONS_KEY = "PlaybackTracker.sessions";

	private final FileCache mFileCache;

	HearingDurationCollectorMigration(final FileCache fileCache) {
		mFileCache = fileCache;
	}

	public JSONObject getCollectorState() {
		final JSONObject old = mFileCache.readJSONObjectFromEntry(PLAYBACK_TRACKER_SESSIONS_KEY);
		return (old != null) ? HearingDurationCollectorMigration.transform(old) : null;
	}

	public void clear() {
		mFileCache.removeEntryWithKey(PLAYBACK_TRACKER_SESSIONS_KEY);
	}

	/**
	 * Sessions are concatenated in array order: sent_non_relevant ids become upgrade ids, verified
	 * durations become remembered ones and non_verified durations become queued ones. A missing
	 * session_counter becomes 0.
	 */
	public static JSONObject transform(final JSONObject old) {
		final List<String> upgradeIdsQueue = new ArrayList<String>();
		final List<JSONObject> rememberedDurations = new ArrayList<JSONObject>();
		final List<JSONObject> durationsQueue = new ArrayList<JSONObject>();

		final int sessionCounter = old.optInt("session_counter");
		final JSONArray sessions = old.optJSONArray("sessions");
		JSONUtils.iterateArrayOfJSONObjects(sessions, new JSONUtils.IterateFunc<JSONObject>() {
			@Override
			public void on(final JSONObject session) {
				final List<String> sessionUpgradeIdsQueue = JSONUtils.listOfStrings(session.optJSONArray("sent_non_relevant"));
				final List<JSONObject> verifiedDurations = JSONUtils.listOfJSONObjects(session.optJSONArray("verified"));
				final List<JSONObject> unverifiedDurations = JSONUtils.listOfJSONObjects(session.optJSONArray("non_verified"));
				final List<JSONObject> sessionRememberedDurations = CollectionUtils.map(verifiedDurations, new CollectionUtils.MapFunc<JSONObject, JSONObject>() {
					@Override
					public JSONObject map(final JSONObject object) {
						return transformDuration(object);
					}
				});
				final List<JSONObject> sessionDurationsQueue = CollectionUtils.map(unverifiedDurations, new CollectionUtils.MapFunc<JSONObject, JSONObject>() {
					@Override
					public JSONObject map(final JSONObject object) {
						return transformDuration(object);
					}
				});
				upgradeIdsQueue.addAll(sessionUpgradeIdsQueue);
				rememberedDurations.addAll(sessionRememberedDurations);
				durationsQueue.addAll(sessionDurationsQueue);
			}
		});

		try {
			final JSONObject dict = new JSONObject();
			dict.put("sessionCounter", sessionCounter);
			dict.put("upgradeIdsQueue", new JSONArray(upgradeIdsQueue));
			dict.put("durationsQueue", new JSONArray(durationsQueue));
			dict.put("rememberedDurations", new JSONArray(rememberedDurations));
			return dict;
		} catch (final JSONException e) {
			return null;
		}
	}

	/**
	 * Rewrites one old duration into the keys i, r, q, f and d, storing the length to_time minus
	 * from_time narrowed to int instead of the end; from_time 1000 and to_time 1600 give d 600. A
	 * missing or empty id, or an end before the start, yields null.
	 */
	public static JSONObject transformDuration(final JSONObject old) {
		final String id = old.optString("id", null);
		final boolean relevant = old.optBoolean("relevant");
		final int quality = old.optInt("quality");
		final long fromTimestamp = old.optLong("from_time");
		final long toTimestamp = old.optLong("to_time");
		final long d = toTimestamp - fromTimestamp;

		if ((id == null) || (id.length() <= 0) || (fromTimestamp > toTimestamp)) {
			return null;
		}

		try {
			final JSONObject dict = new JSONObject();
			dict.put("i", id);
			dict.put("r", relevant);
			dict.put("q", quality);
			dict.put("f", fromTimestamp);
			dict.put("d", (int) d);
			return dict;
		} catch (final JSONException e) {
			return null;
		}
	}
}
