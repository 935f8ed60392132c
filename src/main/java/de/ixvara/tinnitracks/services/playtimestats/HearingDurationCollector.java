/*
 * Collects playback time into durations grouped by sessions, and keeps three lists that a sender
 * drains: upgrade ids, queued durations and remembered durations. addPlaytime opens a session on
 * demand and lets the session build a working duration. Each finished duration is appended to the
 * durations queue, and the working duration joins the queue when it is peeked at sufficient length
 * or when the session ends. A caller peeks a prefix, handles it, then calls the matching
 * removePeeked method, and peekDurations returns nothing while upgrade ids are queued. store and
 * restoredCollector round-trip the three lists through JSON, and the delegate is consulted and
 * notified along the way.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.JSONUtils;
import com.lorrirel.utils.RandomUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HearingDurationCollector {

	/**
	 * Holder for the four values read by restore, so restoredCollector can either build from them
	 * or fall back to an empty collector.
	 */
	private final static class RestoredState {

		final int sessionsCounter;

		final List<String> upgradeIdsQueue;

		final List<HearingDuration> durationsQueue;

		final List<HearingDuration> rememberedDurations;

		RestoredState(final int sessionsCounter, final List<String> upgradeIdsQueue, final List<HearingDuration> durationsQueue, final List<HearingDuration> rememberedDurations) {
			this.sessionsCounter = sessionsCounter;
			this.upgradeIdsQueue = upgradeIdsQueue;
			this.durationsQueue = durationsQueue;
			this.rememberedDurations = rememberedDurations;
		}
	}

	private HearingDurationCollectorDelegate mDelegate;

	/**
	 * Working durations shorter than this stay in the session when durations are peeked; with 0,
	 * any non-negative working duration passes.
	 */
	private int minHearingDurationChunkLength = 0;

	/**
	 * Next session number; nextSessionIdentifier uses it as the identifier prefix and then
	 * increments it.
	 */
	private int mSessionsCounter;

	/**
	 * Current session, or null between sessions; the constructor always starts with null, so a
	 * restored collector has no open session.
	 */
	private MutableHearingSession mSession;

	private final ArrayList<String> mUpgradeIdsQueue;

	private final ArrayList<HearingDuration> mDurationsQueue;

	private final ArrayList<HearingDuration> mRememberedDurations;

	/**
	 * The lists are copied into new ArrayLists, so later changes to the arguments do not reach the
	 * collector.
	 */
	public HearingDurationCollector(final int sessionsCounter, final List<String> upgradeIdsQueue, final List<HearingDuration> durationsQueue, final List<HearingDuration> rememberedDurations) {
		mSessionsCounter = sessionsCounter;
		mSession = null;
		mUpgradeIdsQueue = new ArrayList<String>(upgradeIdsQueue);
		mDurationsQueue = new ArrayList<HearingDuration>(durationsQueue);
		mRememberedDurations = new ArrayList<HearingDuration>(rememberedDurations);
	}

	public static HearingDurationCollector collector() {
		final ArrayList<String> upgradeIds = new ArrayList<String>();
		final ArrayList<HearingDuration> durations = new ArrayList<HearingDuration>();
		final ArrayList<HearingDuration> remembered = new ArrayList<HearingDuration>();

		return new HearingDurationCollector(0, upgradeIds, durations, remembered);
	}

	/**
	 * A null or unreadable dictionary, for example one without sessionCounter, yields an empty
	 * collector instead of failing.
	 */
	public static HearingDurationCollector restoredCollector(final JSONObject dictionary) {
		final RestoredState restoredState = restore(dictionary);

		if (restoredState != null) {
			return new HearingDurationCollector(restoredState.sessionsCounter, restoredState.upgradeIdsQueue, restoredState.durationsQueue, restoredState.rememberedDurations);
		} else {
			Log.d("PlaytimeStats", "falling back to empty collector - unable to read state from dictionary!");
			return collector();
		}
	}

	private static RestoredState restore(final JSONObject dictionary) {
		if (dictionary == null) {
			return null;
		}

		// Maps one stored entry with the short keys i, r, q, f and d back to a HearingDuration; an
		// entry missing any of them becomes null.
		final JSONUtils.FromJSONObjectFactory<HearingDuration> factory = new JSONUtils.FromJSONObjectFactory<HearingDuration>() {
			@Override
			public HearingDuration create(final JSONObject object) {
				try {
					return HearingDuration.create(object.getString("i"), object.getBoolean("r"), object.getInt("q"), object.getLong("f"), object.getInt("d"));
				} catch (final JSONException e) {
					return null;
				}
			}
		};

		try {
			// getInt throws when sessionCounter is absent, which aborts the whole restore; the
			// three arrays are read with optJSONArray, so a missing array does not abort it.
			final int sessionsCounter = dictionary.getInt("sessionCounter");
			final List<String> upgradeIdsQueue = JSONUtils.listOfStrings(dictionary.optJSONArray("upgradeIdsQueue"));
			final List<HearingDuration> durationsQueue = JSONUtils.unpackArrayOfJSONObjects(dictionary.optJSONArray("durationsQueue"), factory);
			final List<HearingDuration> rememberedDurations = JSONUtils.unpackArrayOfJSONObjects(dictionary.optJSONArray("rememberedDurations"), factory);

			return new RestoredState(sessionsCounter, upgradeIdsQueue, durationsQueue, rememberedDurations);
		} catch (final JSONException e) {
			return null;
		}
	}

	/**
	 * Writes the state under the same keys that restore reads, so the result can be passed back to
	 * restoredCollector.
	 */
	public JSONObject store() {
		final JSONUtils.MapFunc<HearingDuration> serializeHearingDuration = new JSONUtils.MapFunc<HearingDuration>() {
			@Override
			public Object map(HearingDuration hearingDuration) {
				try {
					final JSONObject serialized = new JSONObject();
					serialized.put("i", hearingDuration.getIdentifier());
					serialized.put("r", hearingDuration.isRelevant());
					serialized.put("q", hearingDuration.getQuality());
					serialized.put("f", hearingDuration.getFrom());
					serialized.put("d", hearingDuration.getDuration());

					return serialized;
				} catch (final JSONException e) {
					return null;
				}
			}
		};

		final JSONArray upgradeIdsQueueSerialized = new JSONArray(mUpgradeIdsQueue);
		final JSONArray durationsQueueSerialized = JSONUtils.map(mDurationsQueue, serializeHearingDuration);
		// The session itself is not stored, so its working duration is appended to the serialized
		// durations queue and comes back as an ordinary queued duration after a restore.
		final HearingDuration workingDuration = (mSession != null) ? mSession.getWorkingDuration() : null;
		if (workingDuration != null) {
			final Object serializedWorkingDuration = serializeHearingDuration.map(workingDuration);
			if (serializedWorkingDuration != null) {
				durationsQueueSerialized.put(serializedWorkingDuration);
			}
		}
		final JSONArray rememberedDurationsSerialized = JSONUtils.map(mRememberedDurations, new JSONUtils.MapFunc<HearingDuration>() {
			@Override
			public Object map(final HearingDuration hearingDuration) {
				// Remembered durations that are not relevant are mapped to null instead of being
				// serialized.
				final Object serialized = hearingDuration.isRelevant() ? serializeHearingDuration.map(hearingDuration) : null;
				return serialized;
			}
		});

		try {
			final JSONObject dict = new JSONObject();
			dict.put("sessionCounter", mSessionsCounter);

			dict.put("upgradeIdsQueue", upgradeIdsQueueSerialized);
			dict.put("durationsQueue", durationsQueueSerialized);
			dict.put("rememberedDurations", rememberedDurationsSerialized);

			return dict;
		} catch (final JSONException e) {
			Log.e("PlaytimeStats", "failed to serialize hearing duration collector!");
			return null;
		}
	}

	public HearingDurationCollectorDelegate getDelegate() {
		return mDelegate;
	}

	public void setDelegate(final HearingDurationCollectorDelegate delegate) {
		mDelegate = delegate;
	}

	public int getMinHearingDurationChunkLength() {
		return minHearingDurationChunkLength;
	}

	public void setMinHearingDurationChunkLength(final int minHearingDurationChunkLength) {
		this.minHearingDurationChunkLength = minHearingDurationChunkLength;
	}

	public int getSessionsCounter() {
		return mSessionsCounter;
	}

	public HearingSession getSession() {
		return mSession;
	}

	public List<String> getUpgradeIdsQueue() {
		return Collections.unmodifiableList(mUpgradeIdsQueue);
	}

	public List<HearingDuration> getDurationsQueue() {
		return Collections.unmodifiableList(mDurationsQueue);
	}

	/**
	 * Returns the internal list itself, unlike the two getters above, so changes made through it
	 * alter the collector's remembered durations.
	 */
	public ArrayList<HearingDuration> getRememberedDurations() {
		return mRememberedDurations;
	}

	/**
	 * Counts remembered and queued durations plus one for a working duration still held by the
	 * session; 2 remembered, 3 queued and a working one give 6.
	 */
	public int getDurationsCount() {
		int count = mRememberedDurations.size() + mDurationsQueue.size();
		if ((mSession != null) && (mSession.getWorkingDuration() != null)) {
			++count;
		}
		return count;
	}

	public void startSession() {
		if (mSession == null) {
			startSessionInternal();
		}
	}

	public boolean sessionHasCreatedDuration(final HearingDuration duration) {
		return (mSession != null) && mSession.containsDuration(duration);
	}

	/**
	 * Opens a session if none exists and queues any duration the session reports as finished; the
	 * delegate hears about the added time only while the session still has a working duration.
	 */
	public void addPlaytime(final int quality, final long timestamp, final int time) {
		startSession();
		Utils.assertThat(mSession != null, "we should have a session here!");

		// Without a delegate every quality counts as good.
		final boolean isGoodQuality = isGoodDurationQuality(quality);
		final HearingDuration finishedDuration = mSession.addPlaytime(quality, isGoodQuality, timestamp, time);
		if (finishedDuration != null) {
			addDurationToQueue(finishedDuration);
		}

		if ((mSession.getWorkingDuration() != null) && (mDelegate != null)) {
			mDelegate.didAddPlaytime(this, time, mSession.getWorkingDuration());
		}
	}

	/**
	 * Opens a session if needed and returns early when it is already relevant, which keeps the
	 * assertion in makeSessionRelevantInternal true.
	 */
	public void makeSessionRelevant() {
		startSession();
		Utils.assertThat(mSession != null, "we should have a session here!");
		if (mSession.isRelevant()) {
			return;
		}

		makeSessionRelevantInternal();
	}

	public void endSession() {
		if (mSession != null) {
			endSessionInternal();
		}
	}

	/**
	 * Leaves the queue unchanged; handled ids are removed afterwards with removePeekedUpgradeIds.
	 */
	public List<String> peekUpgradeIds(final int length) {
		final List<String> peeked = Utils.copyUpTo(mUpgradeIdsQueue, length);
		return peeked;
	}

	public List<HearingDuration> peekDurations(final int length) {
		// Durations are held back while upgrade ids are pending, so those ids have to be peeked
		// and removed first.
		if (mUpgradeIdsQueue.size() > 0) {
			return Collections.emptyList();
		}
		// A length of 0, or one larger than the queue, allows the working duration to be appended
		// so it can be part of the result.
		boolean shouldAddWorkingDuration = (length == 0) || (length > mDurationsQueue.size());
		final HearingDuration workingDuration = (mSession != null) ? mSession.getWorkingDuration() : null;
		// A working duration shorter than minHearingDurationChunkLength stays in the session: with
		// a minimum of 60 and a working duration of 45 it is not queued.
		if ((workingDuration == null) || (workingDuration.getDuration() < minHearingDurationChunkLength)) {
			shouldAddWorkingDuration = false;
		}
		if (shouldAddWorkingDuration) {
			// The working duration is taken from the session and appended to the queue, where
			// later peeks and removePeekedDurations see it.
			final HearingDuration d = (mSession != null) ? mSession.takeWorkingDuration() : null;
			if (d != null) {
				mDurationsQueue.add(d);
			}
		}

		final List<HearingDuration> peeked = Utils.copyUpTo(mDurationsQueue, length);
		return peeked;
	}

	public void removePeekedUpgradeIds(final List<String> peeked) {
		Utils.removeSharedPrefix(mUpgradeIdsQueue, peeked);
	}

	/**
	 * Removes the queue prefix shared with peeked and treats the returned count as how many
	 * leading entries of peeked were handled. Each of those is remembered if it is relevant or was
	 * created by the current session, unless the delegate declines; the rest are reported through
	 * didClearDurations.
	 */
	public void removePeekedDurations(final List<HearingDuration> peeked) {
		final int count = Utils.removeSharedPrefix(mDurationsQueue, peeked);

		final List<HearingDuration> reallyRemoved = new ArrayList<HearingDuration>();
		for (int i = 0; i < count; ++i) {
			final HearingDuration d = peeked.get(i);
			boolean shouldRemember = d.isRelevant() || sessionHasCreatedDuration(d);
			if (shouldRemember && (mDelegate != null)) {
				shouldRemember = mDelegate.shouldRememberDuration(this, d);
			}
			if (shouldRemember) {
				mRememberedDurations.add(d);
			} else {
				reallyRemoved.add(d);
			}
		}
		didClearDurations(reallyRemoved);
	}

	/**
	 * When the identifier is in the durations queue, everything queued up to and including it,
	 * every remembered duration and all upgrade ids are dropped. Example: queue [a, b, c] and
	 * identifier b give pivot 1, so a and b are removed and c stays.
	 */
	public void clearUpToAndIncludingDurationId(final String identifier) {
		final int pivot = CollectionUtils.indexOfObjectPassingTest(mDurationsQueue, new CollectionUtils.FilterFunc<HearingDuration>() {
			@Override
			public boolean filter(final HearingDuration object) {
				return object.getIdentifier().equals(identifier);
			}
		});
		final List<HearingDuration> reallyRemoved = new ArrayList<HearingDuration>();
		if (pivot >= 0) {
			reallyRemoved.addAll(mRememberedDurations);
			reallyRemoved.addAll(CollectionUtils.subListInRange(mDurationsQueue, 0, pivot + 1));
			CollectionUtils.removeLeadingObjects(mDurationsQueue, pivot + 1);
			mUpgradeIdsQueue.clear();
			mRememberedDurations.clear();
		} else {
			// Otherwise the upgrade ids and the remembered durations are each trimmed through
			// their own match, independently; trimmed upgrade ids are not reported as cleared.
			final int upgradeIdsPivot = mUpgradeIdsQueue.indexOf(identifier);
			if (upgradeIdsPivot >= 0) {
				CollectionUtils.removeLeadingObjects(mUpgradeIdsQueue, upgradeIdsPivot + 1);
			}

			final int durationPivot = CollectionUtils.indexOfObjectPassingTest(mRememberedDurations, new CollectionUtils.FilterFunc<HearingDuration>() {
				@Override
				public boolean filter(final HearingDuration object) {
					return object.getIdentifier().equals(identifier);
				}
			});
			if (durationPivot >= 0) {
				reallyRemoved.addAll(CollectionUtils.subListInRange(mRememberedDurations, 0, durationPivot + 1));
				CollectionUtils.removeLeadingObjects(mRememberedDurations, durationPivot + 1);
			}
		}
		didClearDurations(reallyRemoved);
	}

	/**
	 * Ends the session first, so its working duration lands in the queue and is reported as
	 * cleared along with the rest.
	 */
	public void clear() {
		endSession();

		final List<HearingDuration> reallyRemoved = new ArrayList<HearingDuration>();
		reallyRemoved.addAll(mRememberedDurations);
		reallyRemoved.addAll(mDurationsQueue);
		mDurationsQueue.clear();
		mUpgradeIdsQueue.clear();
		mRememberedDurations.clear();
		didClearDurations(reallyRemoved);
	}

	/**
	 * The delegate is told only about non-empty removals.
	 */
	private void didClearDurations(final List<HearingDuration> durations) {
		if ((mDelegate != null) && !durations.isEmpty()) {
			mDelegate.didClearDurations(this, durations);
		}
	}

	/**
	 * The identifier is the counter, a dot and the hex form of four random bytes; the counter is
	 * read before it is incremented, so a fresh collector's first session identifier begins with
	 * "0.".
	 */
	private String nextSessionIdentifier() {
		final String hex = HashUtils.byteArrayToHexString(RandomUtils.randomBytes(4));
		final String identifier = mSessionsCounter + "." + hex;
		++mSessionsCounter;
		return identifier;
	}

	/**
	 * Reached only through startSession, which checks that mSession is null; the endSession call
	 * closes any session that is open before the assertion.
	 */
	private void startSessionInternal() {
		endSession();
		Utils.assertThat(mSession == null, "we should not have a session here!");
		mSession = new MutableHearingSession(nextSessionIdentifier());
		if (mDelegate != null) {
			mDelegate.didStartSession(this, mSession);
		}
	}

	/**
	 * The session returns the identifiers that became relevant; makeDurationsRelevantByIds updates
	 * the collector's own entries, and the delegate receives exactly those updated durations.
	 */
	private void makeSessionRelevantInternal() {
		Utils.assertThat((mSession != null) && !mSession.isRelevant(), "no session or session is already relevant!");
		final List<String> relevantUpgradeIds = mSession.makeRelevant();
		final List<HearingDuration> madeRelevantDurations = makeDurationsRelevantByIds(relevantUpgradeIds);
		if (mDelegate != null) {
			mDelegate.didMakeSessionRelevant(this, mSession, madeRelevantDurations);
		}
	}

	/**
	 * The working duration is queued before mSession is cleared. If the session never became
	 * relevant, remembered durations that are still not relevant are dropped and reported, and the
	 * delegate hears of the ending last.
	 */
	private void endSessionInternal() {
		final MutableHearingSession endedSession = mSession;
		if (endedSession != null) {
			final HearingDuration d = endedSession.takeWorkingDuration();
			if (d != null) {
				addDurationToQueue(d);
			}
			mSession = null;
			if (!endedSession.isRelevant()) {
				clearRememberedNonRelevantDurations();
			}
			if (mDelegate != null) {
				mDelegate.didEndSession(this, endedSession);
			}
		}
	}

	private void clearRememberedNonRelevantDurations() {
		final List<HearingDuration> reallyRemoved = new ArrayList<HearingDuration>();
		final Iterator<HearingDuration> it = mRememberedDurations.iterator();
		while (it.hasNext()) {
			final HearingDuration d = it.next();
			if (!d.isRelevant()) {
				reallyRemoved.add(d);
				it.remove();
			}
		}
		didClearDurations(reallyRemoved);
	}

	private void addDurationToQueue(final HearingDuration d) {
		mDurationsQueue.add(d);
	}

	/**
	 * Identifiers at the end of the list that match the end of the durations queue belong to
	 * durations still queued, which are replaced in place by relevant copies; the leading
	 * unmatched identifiers are queued as upgrade ids. Example: queue [a, b, c] and identifiers
	 * [x, b, c] give a shared suffix of 2, so b and c are made relevant and x becomes an upgrade
	 * id.
	 */
	private List<HearingDuration> makeDurationsRelevantByIds(final List<String> identifiers) {
		final List<HearingDuration> made = new ArrayList<HearingDuration>();
		final int newDurationsCount = Utils.lengthOfSharedSuffix(mDurationsQueue, identifiers, new Utils.IsEqualFunc<HearingDuration, String>() {
			@Override
			public boolean isEqual(final HearingDuration object1, final String object2) {
				return object1.getIdentifier().equals(object2);
			}
		});
		for (int i = mDurationsQueue.size() - newDurationsCount; i < mDurationsQueue.size(); ++i) {
			final HearingDuration newDuration = mDurationsQueue.get(i).makeRelevant();
			mDurationsQueue.set(i, newDuration);
			made.add(newDuration);
		}

		final List<String> newUpgradeIds = CollectionUtils.subListInRange(identifiers, 0, identifiers.size() - newDurationsCount);
		mUpgradeIdsQueue.addAll(newUpgradeIds);

		// The first new upgrade id is looked up among remembered durations; that entry and every
		// later one are replaced by relevant copies and returned as well.
		final String firstUpgradeId = CollectionUtils.firstObject(newUpgradeIds);
		if (firstUpgradeId != null) {
			final int rememberedDuration = CollectionUtils.indexOfObjectPassingTest(mRememberedDurations, new CollectionUtils.FilterFunc<HearingDuration>() {
				@Override
				public boolean filter(final HearingDuration object) {
					return object.getIdentifier().equals(firstUpgradeId);
				}
			});
			if (rememberedDuration >= 0) {
				for (int i = rememberedDuration; i < mRememberedDurations.size(); ++i) {
					final HearingDuration newDuration = mRememberedDurations.get(i).makeRelevant();
					mRememberedDurations.set(i, newDuration);
					made.add(newDuration);
				}
			}
		}

		return made;
	}

	private boolean isGoodDurationQuality(final int quality) {
		if (mDelegate != null) {
			return mDelegate.isGoodDurationQuality(this, quality);
		} else {
			return true;
		}
	}

	/**
	 * Builds a JSON summary of counts and the current session, indented by 2; org.json leaves the
	 * session entry out when its value is null.
	 */
	@Override
	public String toString() {
		try {
			final JSONObject sessionDescriptor = (mSession != null) ? new JSONObject() : null;
			if (mSession != null) {
				sessionDescriptor.put("id", mSession.getIdentifier());
				sessionDescriptor.put("relevant", mSession.isRelevant());
				sessionDescriptor.put("durations", mSession.getDurationsCounter());
				sessionDescriptor.put("total duration", mSession.getTotalDuration());
				sessionDescriptor.put("quality duration", mSession.getQualityDuration());
			}

			final JSONObject descriptor = new JSONObject();
			descriptor.put("sessions", mSessionsCounter);
			descriptor.put("durations queue", mDurationsQueue.size());
			descriptor.put("remembered durations", mRememberedDurations.size());
			descriptor.put("upgrade ids queue", mUpgradeIdsQueue.size());
			descriptor.put("session", sessionDescriptor);
			return descriptor.toString(2);
		} catch (final JSONException e) {
			Log.e("PlaytimeStats", "unable to create toString info for HearingDurationCollector!");
			return "HearingDurationCollector";
		}
	}

}
