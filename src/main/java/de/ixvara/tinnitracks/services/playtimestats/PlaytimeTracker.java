/*
 * Turns the player's play state and quality into whole-second playtime durations, keeps the
 * collector's state in a file cache, and can upload pending data to the remote API.
 * beginTracking/endTracking and setPlayingMusicWithQuality/setNotPlayingMusic together decide when
 * a one-second collect timer runs. Each collect measures the time since mTrackingStart, limits
 * implausible clock jumps, passes the interval to the collector, checks whether the session has
 * become relevant and then persists. With automatic sending on, a periodic timer sends pending
 * upgrade ids before any durations, one request at a time. Peeked items are removed and the state
 * persisted only after a 2xx response.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.CollectionUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.timer.DelayedAction;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIStatsDuration;

import java.nio.charset.Charset;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PlaytimeTracker collects duration of when the user listens to music.
 *
 * A {@link HearingDurationCollector} collects the durations.
 */
public class PlaytimeTracker {

    /**
     * Period of the collect timer, and also the length credited when a collection finds an
     * interval outside 0 to twice this value.
     */
    private static final long COLLECT_INTERVAL_MILLIS    = 1000;  // = 1 second
    /**
     * Delay of the end-session action, which each collected duration re-arms through runDelayed.
     */
    private static final long END_SESSION_INTERVAL_MILLIS = 10000; // = 10 seconds

    /**
     * 600 seconds of quality duration before the current session is marked relevant.
     */
    public static final int SESSION_MAKE_RELEVANT_DURATION_SECONDS = (10 * 60); // = 10 minutes

    /**
     * 60000 / 4 = 15000 ms between automatic send attempts.
     */
    private static final long SEND_DATA_INTERVAL_MILLIS = (60 * 1000 / 4);  // = 1/4 minute

    /**
     * Upper bound passed to peekDurations, so a single POST carries at most this many durations.
     */
    private static final int SEND_DURATIONS_MAX_COUNT = 1000;
    private static final int SEND_UPGRADE_IDS_MAX_COUNT = 1000;

    /**
     * File cache entry that holds the state as {"collector": <collector state>}.
     */
    private static final String FILE_CACHE_KEY = "PlaytimeTracker";

    private final DelayedAction mEndSessionDelayedAction;
    private final HearingDurationCollector mCollector;
    private final FileCache mFileCache;
    private final RemoteAPI mRemoteAPI;

    /**
     * End of the interval already collected. It is non-null only while the collect timer runs, and
     * collect() does nothing while it is null.
     */
    private DateTime mTrackingStart;

    /**
     * mTracking is the tracking window opened by beginTracking, while mPlayingMusic and
     * mPlayingMusicQuality describe the player. Time is collected only when both mTracking and
     * mPlayingMusic are true.
     */
    private boolean mTracking;
    private boolean mPlayingMusic;
    private int mPlayingMusicQuality;

    private ScheduledAction mCollectTimer;

    private boolean mAutomaticallySendData = false;
    private ScheduledAction mMaybeSendDataTimer;
    /**
     * At most one upload request at a time; setSendDataRequest cancels the previous one before
     * replacing it.
     */
    private URLRequest mSendDataRequest;

    /**
     * Starts no timers; tracking and sending begin only through their setters.
     */
    public PlaytimeTracker(HearingDurationCollector collector, FileCache fileCache, RemoteAPI remoteAPI) {
        super();
        mCollector = collector;
        mFileCache = fileCache;
        mRemoteAPI = remoteAPI;
        mEndSessionDelayedAction = new DelayedAction(END_SESSION_INTERVAL_MILLIS, new Runnable() {
            @Override
            public void run() {
                collector.endSession();
            }
        });
    }

    /**
     * setTracking(false) makes a final collect, which re-arms the end-session action, so that
     * action has to be cancelled afterwards.
     */
    public void teardown() {
        setSendDataRequest(null);
        setTracking(false);
        mEndSessionDelayedAction.cancel();
        stopMaybeSendDataTimer();
    }

    /**
     * The new-format state is written before migration.clear(), so the migrated data is in the
     * cache entry before its old source is cleared.
     */
    private static PlaytimeTracker migrateTracker(FileCache fileCache, RemoteAPI remoteAPI) {
        HearingDurationCollectorMigration migration = new HearingDurationCollectorMigration(fileCache);
        HearingDurationCollector collector = HearingDurationCollector.restoredCollector(migration.getCollectorState());
        PlaytimeTracker tracker = new PlaytimeTracker(collector, fileCache, remoteAPI);
        tracker.storeStateToFileCache();
        migration.clear();
        return tracker;
    }

    /**
     * Restores a PlaytimeTracker from previously stored state with {@link #storeStateToFileCache()}.
     *
     * If there is no stored state, the tracker is created from the state of a {@link HearingDurationCollectorMigration}.
     * @param fileCache
     * @param remoteAPI
     * @return tracker with restored state
     */
    public static PlaytimeTracker restoredTracker(FileCache fileCache, RemoteAPI remoteAPI) {
        JSONObject state = fileCache.readJSONObjectFromEntry(FILE_CACHE_KEY);
        // A missing entry and an entry without a "collector" object both lead to migration.
        JSONObject collectorState = (state == null) ? null : state.optJSONObject("collector");
        if (collectorState == null) {
            return migrateTracker(fileCache, remoteAPI);
        }
        HearingDurationCollector collector = HearingDurationCollector.restoredCollector(collectorState);
        return new PlaytimeTracker(collector, fileCache, remoteAPI);
    }

    /**
     * A JSON failure is only logged, and the cache entry keeps its previous content.
     */
    private void storeStateToFileCache() {
        JSONObject collectorState = mCollector.store();
        JSONObject state;
        try {
            state = new JSONObject();
            state.put("collector", collectorState);
            mFileCache.writeJSONObjectToEntry(state, FILE_CACHE_KEY);
            Log.d(Utils.LOG_TAG, "storing hearing duration collector state.\n\nhearing duration collector: " + mCollector + "\n\n");
        } catch (JSONException e) {
            Log.e(Utils.LOG_TAG, "failed to write playtime tracker state to file!");
        }
    }

    public void clearDataUpToIncludingDurationId(String durationId) {
        mCollector.clearUpToAndIncludingDurationId(durationId);
        storeStateToFileCache();
    }

    public void clearAllData() {
        // Ending tracking first credits the pending interval before the clear. Resuming afterwards
        // restarts from the current time if music is playing.
        boolean wasTracking = mTracking;
        setTracking(false);
        mCollector.clear();
        setSendDataRequest(null);
        storeStateToFileCache();
        if (wasTracking) {
            setTracking(true);
        }
    }

    public HearingDurationCollector getCollector() {
        return mCollector;
    }

    // -------------------------------------------------------------------------------------------
    //
    // automatically send data to remote API
    //
    // -------------------------------------------------------------------------------------------

    public boolean isAutomaticallySendData() {
        return mAutomaticallySendData;
    }

    // -------------------------------------------------------------------------------------------
    //
    // tracking currently playing and collect in regular intervals
    //
    // -------------------------------------------------------------------------------------------

    /**
     * Marks beginning of tracking time
     */
    public void beginTracking() {
        setTracking(true);
    }

    /**
     * Marks ending of tracking time
     */
    public void endTracking() {
        setTracking(false);
    }

    /**
     * Turning tracking on with no music playing only sets the flag. The timer starts later, when
     * setPlayingMusicAndQuality ends and begins tracking again. Turning it off collects the last
     * partial interval only if a timer was running.
     */
    private void setTracking(final boolean isTracking) {
        if (mTracking == isTracking) {
            return;
        }
        mTracking = isTracking;
        if (isTracking) {
            if (mPlayingMusic) {
                Log.d(Utils.LOG_TAG, "start tracking");
                mTrackingStart = DateTime.now();
                setCollectTimer(new ScheduledAction(new Runnable() {
                    @Override
                    public void run() {
                        collect();
                    }
                }).runPeriodically(COLLECT_INTERVAL_MILLIS));
                // Collects right away with mTrackingStart equal to now. This usually records a
                // zero-second duration, but it re-arms the end-session action and persists the
                // state immediately.
                collect();
            }
        } else if (mTrackingStart != null) {
            Log.d(Utils.LOG_TAG, "end tracking");
            collect();
            mTrackingStart = null;
            setCollectTimer(null);
        }
    }

    /**
     * Sets the "player" to be idle
     */
    public void setNotPlayingMusic() {
        setPlayingMusicAndQuality(false, 0);
    }

    /**
     * Begins counting for the specified quality. This implies, the "player" has started playing music.
     *
     * All previous counting with previous quality ended.
     *
     * @param quality > 0
     */
    public void setPlayingMusicWithQuality(int quality) {
        setPlayingMusicAndQuality(true, quality);
    }

    /**
     * When tracking, ending and beginning again credits the open interval at the old quality
     * before the switch. For example, tracking at quality 2 and switching to 3 collects up to now
     * at 2, then starts a fresh timer at 3. Switching to not playing leaves mTracking true without
     * a timer.
     */
    private void setPlayingMusicAndQuality(boolean isPlaying, int quality) {
        if (mPlayingMusic == isPlaying && mPlayingMusicQuality == quality) {
            return;
        }

        if (mTracking) {
            // stop tracking for current playing music / quality and start tracking for new playing music / quality
            endTracking();
            mPlayingMusic = isPlaying;
            mPlayingMusicQuality = quality;
            beginTracking();
        } else {
            // not tracking, no need to stop and start again, just note play
            mPlayingMusic = isPlaying;
            mPlayingMusicQuality = quality;
        }
    }

    /**
     * Passing null only cancels the current timer.
     */
    private void setCollectTimer(ScheduledAction collectTimer) {
        if (mCollectTimer != null) {
            mCollectTimer.cancel();
        }
        mCollectTimer = collectTimer;
    }

    private void collect() {
        boolean hasTracking = (mTrackingStart != null);
        if (!hasTracking) {
            return;
        }

        DateTime now = DateTime.now();
        DateTime from = mTrackingStart;

        // check devices clock for manipulation (adjusting date by hand)
        @SuppressWarnings("UnnecessaryLocalVariable")
        DateTime nowDate = now;
        @SuppressWarnings("UnnecessaryLocalVariable")
        DateTime fromDate = from;
        // Example: from 1900 ms to now 2950 ms gives diff 1050, within 0 to 2000, so the interval
        // ends at now. A diff of 5000 (or a negative one) is credited as exactly 1000 ms.
        long diffMillis = (nowDate.getMillis() - fromDate.getMillis());

        Log.d(Utils.LOG_TAG, "collecting playback duration: " + diffMillis + "ms (" + from + " to " + now + ")");

        // if the user has travelled backwards/forwards in time, use artificial assumption of COLLECT_INTERVAL_MILLIS milliseconds
        DateTime to = now;
        if (diffMillis < 0) {
            Log.e(Utils.LOG_TAG, "The user has travelled back in time!!! (nowDate is before fromDate) -> adjusting tracked duration to " + COLLECT_INTERVAL_MILLIS + "ms");
            to = from.plus(COLLECT_INTERVAL_MILLIS);
        } else if (diffMillis > COLLECT_INTERVAL_MILLIS * 2) {
            Log.e(Utils.LOG_TAG, "The user has travelled to the future!!! (nowDate too large compared to fromDate) -> adjusting tracked duration to " + COLLECT_INTERVAL_MILLIS + "ms");
            to = from.plus(COLLECT_INTERVAL_MILLIS);
        }

        // update fromDate with the unadjusted "now"
        mTrackingStart = now;

        // -----------------------------------------------------------------------------------
        // NOTE: we specifically do not use millisecond accuracy here!
        // -----------------------------------------------------------------------------------
        long collectFrom = from.getMillis();
        long collectTo = to.getMillis();
        // Both ends are truncated to whole seconds. Example: 1900 to 2950 ms becomes 1 to 2, which
        // is 1 second. Consecutive intervals share their boundaries, so the seconds add up across
        // collections.
        long fromSeconds = (collectFrom / 1000);
        long toSeconds = (collectTo / 1000);
        Log.d(Utils.LOG_TAG, "tracking seconds duration " + (toSeconds - fromSeconds) + " (" + fromSeconds + " to " + toSeconds + ") instead of millis duration " + (collectTo - collectFrom) + " (" + collectFrom + " to " + collectTo + ")");
        didCollectDuration(fromSeconds, toSeconds);
    }

    private void didCollectDuration(long fromSeconds, long toSeconds) {
        // assertThat throws when music is not playing, so the return below is never reached.
        Utils.assertThat(mPlayingMusic, "not playing music but did collect a duration? how? magiks!!");
        if (!mPlayingMusic) {
            return;
        }

        int quality = mPlayingMusicQuality;

        // Each collected duration pushes the session's end a further 10 seconds away.
        mEndSessionDelayedAction.runDelayed();

        if (fromSeconds <= toSeconds) {
            // Caps the second count to the int range before the cast.
            int durationInSeconds = (int) Math.min(Integer.MAX_VALUE, toSeconds - fromSeconds);
            mCollector.addPlaytime(quality, fromSeconds, durationInSeconds);
        }

        HearingSession session = mCollector.getSession();
        if (session != null) {
            int qualityDuration = session.getQualityDuration();
            int totalDuration = session.getTotalDuration();
            // Upgrades the session only once, when its quality duration first reaches 600 seconds.
            boolean shouldBeRelevant = (qualityDuration >= SESSION_MAKE_RELEVANT_DURATION_SECONDS);
            boolean isRelevant = session.isRelevant();
            if (shouldBeRelevant && !isRelevant) {
                Log.d(Utils.LOG_TAG, "upgrading session to be relevant: therapyQualityDuration=" + qualityDuration + " totalDuration=" + totalDuration);
                mCollector.makeSessionRelevant();
            }
        }

        // Persists after every collection, which is about once a second while music plays.
        storeStateToFileCache();
    }

    // -------------------------------------------------------------------------------------------
    //
    // send data to remote API
    //
    // -------------------------------------------------------------------------------------------

    public void setAutomaticallySendData (boolean autoSend) {
        // Enabling starts the 15-second timer without an immediate send, and disabling stops it.
        if (mAutomaticallySendData == autoSend) {
            return;
        }
        mAutomaticallySendData = autoSend;
        if (mAutomaticallySendData) {
            maybeRestartMaybeSendDataTimer();
        } else {
            stopMaybeSendDataTimer();
        }
    }

    private void triggerMaybeSendDataEarly() {
    }

    private void setMaybeSendDataTimer(ScheduledAction maybeSendDataTimer) {
        if (mMaybeSendDataTimer != null) {
            mMaybeSendDataTimer.cancel();
        }
        mMaybeSendDataTimer = maybeSendDataTimer;
    }

    private void setSendDataRequest(URLRequest sendDataRequest) {
        if (mSendDataRequest != null) {
            mSendDataRequest.cancel();
        }
        mSendDataRequest = sendDataRequest;
    }

    /**
     * Replaces any running timer with a new one, so each call restarts the 15-second period. It
     * does nothing while automatic sending is off.
     */
    private void maybeRestartMaybeSendDataTimer() {
        if (mAutomaticallySendData) {
            setMaybeSendDataTimer(new ScheduledAction(new Runnable() {
                @Override
                public void run() {
                    maybeSendData();
                }
            }).runPeriodically(SEND_DATA_INTERVAL_MILLIS));
        }
    }

    private void stopMaybeSendDataTimer() {
        setMaybeSendDataTimer(null);
    }

    private void maybeSendData() {
        // When the API is unreachable, the next timer tick tries again.
        if (!mRemoteAPI.isReachable()) {
            return;
        }
        sendData();
    }

    private void sendData() {
        // Restarts the period, so the next attempt comes 15 seconds after this send.
        maybeRestartMaybeSendDataTimer();

        setSendDataRequest(null); // cancel running request (we do not expect it to be there)

        // Peeking does not remove anything. Durations are sent only in a round with no pending
        // upgrade ids.
        final List<String> upgradeIds = mCollector.peekUpgradeIds(SEND_UPGRADE_IDS_MAX_COUNT);
        if (!upgradeIds.isEmpty()) {
            sendUpgradeIds(upgradeIds);
            return;
        }

        final List<HearingDuration> durations = mCollector.peekDurations(SEND_DURATIONS_MAX_COUNT);
        if (!durations.isEmpty()) {
            sendDurations(durations);
        }
    }

    //
    // send upgrade ids / durations
    //

    private void sendUpgradeIds(final List<String> upgradeIds) {
        Utils.assertThat(mSendDataRequest == null, "there should not be any request dangling around here!");
        setSendDataRequest(mRemoteAPI.requestPutStatsDurationsWithIds(upgradeIds, true, new RemoteAPI.APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult result, String errorMessage, URLResponse response) {
                // Only a 2xx status counts as success. A null response counts as failure, so the
                // ids stay queued for a later round.
                boolean isSuccessResponse = (response != null && response.getStatus() / 100 == 2);
                didSendUpgradeIds(upgradeIds, isSuccessResponse);
            }
        }).start());
    }

    private void sendDurations(final List<HearingDuration> durations) {
        Utils.assertThat(mSendDataRequest == null, "there should not be any request dangling around here!");
        List<APIStatsDuration> apiDurations = CollectionUtils.map(durations, new CollectionUtils.MapFunc<HearingDuration, APIStatsDuration>() {
            @Override
            public APIStatsDuration map(HearingDuration obj) {
                APIStatsDuration apiDuration = APIStatsDuration.create();
                apiDuration.setIdentifier(obj.getIdentifier());
                apiDuration.setRelevant(obj.isRelevant());
                apiDuration.setQuality(obj.getQuality());
                apiDuration.setFromTime(obj.getFrom());
                apiDuration.setToTime(obj.getTo());
                return apiDuration;
            }
        });
        setSendDataRequest(mRemoteAPI.requestPostStatsDurations(apiDurations, new RemoteAPI.APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean success, String errorMessage, URLResponse response) {
                boolean isSuccessResponse = (response != null && response.getStatus() / 100 == 2);
                if (isSuccessResponse) {
                    Log.d(Utils.LOG_TAG, "sending durations did succeed.");
                } else {
                    // The response body is read only for the error log.
                    String responseString = (response == null) ? null : response.getStringData(Charset.defaultCharset());
                    Log.e(Utils.LOG_TAG, "sending durations did fail! Error: " + errorMessage + " / Response: " + responseString);
                }
                didSendDurations(durations, isSuccessResponse);
            }
        }).start());
    }

    /**
     * Clears the finished request first. On failure nothing is removed, so the same items are
     * peeked again next time.
     */
    private void didSendUpgradeIds(List<String> upgradeIds, boolean isSuccessResponse) {
        setSendDataRequest(null);
        if (isSuccessResponse) {
            mCollector.removePeekedUpgradeIds(upgradeIds);
            storeStateToFileCache();
            triggerMaybeSendDataEarly();
        }
    }

    private void didSendDurations(List<HearingDuration> durations, boolean isSuccessResponse) {
        setSendDataRequest(null);
        if (isSuccessResponse) {
            // Removes only the durations that were in this request, then persists the shortened
            // queue.
            mCollector.removePeekedDurations(durations);
            storeStateToFileCache();
            triggerMaybeSendDataEarly();
        }
    }

}
