/*
 * Tracks listening time and turns it into the daily and recent playtime figures and the rating
 * shown to the user. Media player events drive a PlaytimeTracker, whose collector feeds a
 * PlaytimeAccumulator of seven daily buckets. Each bucket change flows back through
 * didUpdateBuckets into recent stats, the scripted recent rating and today's quota, and each of
 * these is announced on EventUtils. Server snapshots of recent stats and rating info are polled on
 * timers, cached in the FileCache and merged into the accumulator. A one-second timer rebuilds the
 * whole chain when the date in the TimeZoneHelper zone moves on.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.javascript.JavaScriptFunction;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIStatsRating;
import de.ixvara.tinnitracks.models.remote.APIStatsRecent;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserAppSettings;
import de.ixvara.tinnitracks.utils.TimeZoneHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaytimeStatistics implements PlaytimeAccumulatorDelegate {

    //region private data
    private final MyApplication myApplication;
    private final RemoteAPI mRemoteAPI;
    private final FileCache mFileCache;
    private final PlaytimeTracker mTracker;
    private final UserData mUserData;

    /**
     * Rating texts, videos and script, either restored from the cache or fetched; stays null until
     * a script passes the trial run in updateRatingInfo.
     */
    private APIStatsRating mRatingInfo;
    /**
     * Compiled form of mRatingInfo's script; it is only assigned together with mRatingInfo, and
     * only after a successful trial run.
     */
    private JavaScriptFunction mAnalyzeRecentUsageFunction;

    /**
     * Set to false only while updateRemoteRecentStats merges a server snapshot, so that
     * didUpdateBuckets skips the rebuilds the merge would trigger.
     */
    private boolean mRebuildRecentStatsOnAccumulatorChanges;
    /**
     * Last recent stats that were announced; rebuildRecentStats measures change against this value
     * rather than against mRecentStats.
     */
    private APIStatsRecent mLastNotifiedRecentStats;

    private ScheduledAction mDateSwitchTimer;
    private ScheduledAction mMaybeLoadRemoteRecentStatsTimer;
    private ScheduledAction mMaybeLoadRemoteRatingInfoTimer;
    private URLRequest mRemoteRecentStatsRequest;
    private URLRequest mRemoteRatingInfoRequest;

    private PlaytimeAccumulator mAccumulator;
    /// Derived from `UserData`
    private APIStatsRecent mRecentStats;
    /// Derived from `mRecentStats` and `mRatingInfo`
    private PlaytimeStatisticsRecentRating mRecentRating;
    //endregion

    //region private constants
    private static final int NUMBER_OF_ACCUMUATOR_BUCKETS = 7;
    private static final String STATS_CACHE_KEY_RATING = "PlaytimeStatistics.StatsRating";
    private static final String STATS_CACHE_KEY_USER_DATA = "PlaytimeStatistics.UserData";
    /**
     * 24 * 60 * 60 = 86400, passed to the collector whenever the logged-in user's app settings
     * give no chunk length.
     */
    private static final int DEFAULT_MIN_HEARING_DURATION_CHUNK_LENGTH = 24 * 60 * 60;
    private static final long MAYBE_LOAD_REMOTE_RECENT_STATS_INTERVAL_MILLIS = 15 * 60 * 1000;
    private static final long MAYBE_LOAD_REMOTE_RATING_INFO_INTERVAL_MILLIS = 30 * 60 * 1000;
    private static final long DETECT_DATE_SWITCH_INTERVAL_MILLIS = 1000;
    //endregion

    //region constructors
    public PlaytimeStatistics(MyApplication aMyApplication, RemoteAPI api, FileCache cache) {
        myApplication = aMyApplication;
        mRemoteAPI = api;
        mFileCache = cache;

        mRebuildRecentStatsOnAccumulatorChanges = true;
        // The tracker must exist before the next line, which configures its collector.
        mTracker = restoreTracker();
        configureMinHearingDurationChunkLength(null);
        // User data must be restored before rebuildAccumulator, which reads its cached server
        // snapshot.
        mUserData = restoreUserData();
        // Restored rating info is passed with null raw data, so the cache entry is not rewritten;
        // its rating rebuild returns early because mRecentStats is still null here.
        updateRatingInfo(restoreRatingInfo(), null);
        // Builds the accumulator and the first recent stats, rating and day quota from the cached
        // snapshot and the tracker's collector.
        rebuildAccumulator();
        registerEventHandlers();
        startTimers();
    }

    public void teardown() {
        unregisterEventHandlers();
        stopTimers();
    }

    /**
     * Also starts automatic sending in the tracker and loads remote data once right away, before
     * the first periodic tick.
     */
    public void startTimers() {
        startMaybeLoadRemoteTimers();
        startDateSwitchDetection();
        mTracker.setAutomaticallySendData(true);
    }

    public void stopTimers() {
        stopMaybeLoadRemoteTimers();
        stopDateSwitchDetection();
        mTracker.setAutomaticallySendData(false);
    }
    //endregion

    //region private helpers data store hydration
    private void clearData() {
        // Passing null cancels any request still in flight, so a late reply for the previous user
        // cannot write into the cleared data.
        setRemoteRecentStatsRequest(null);
        setRemoteRatingInfoRequest(null);

        clearUserData();
        getCollector().setDelegate(null);
        mTracker.clearAllData();

        mLastNotifiedRecentStats = null;
        // Rebuilds the accumulator from the now empty collector and snapshot; because
        // mLastNotifiedRecentStats was reset just above, the rebuild always posts
        // DidUpdateRecentStats.
        rebuildAccumulator();

        EventUtils.post(new events.DidUpdateRecentStats(this));
    }

    //endregion

    //region getter and setter (internal and external)

    public BaseMediaPlayerService<MusicTrack> getMusicPlayer() {
        return myApplication.getMediaPlayerService();
    }

    public APIStatsRecent getRecentStats() {
        return mRecentStats;
    }

    public PlaytimeStatisticsRecentRating getRecentRating() {
        return mRecentRating;
    }

    public APIStatsRating getRatingInfo() {
        return mRatingInfo;
    }

    public String getUserId() {
        return mUserData.getUserId();
    }
    //endregion

    //region date switch & accumulator

    private void startDateSwitchDetection() {
        setDateSwitchTimer(new ScheduledAction(new Runnable() {
            @Override
            public void run() {
                detectDateSwitch();
            }
        }).runPeriodically(DETECT_DATE_SWITCH_INTERVAL_MILLIS));
    }

    private void stopDateSwitchDetection() {
        setDateSwitchTimer(null);
    }

    /**
     * Cancels the current timer before replacing it, so at most one date-switch timer runs;
     * passing null just stops detection.
     */
    private void setDateSwitchTimer(ScheduledAction timer) {
        if (mDateSwitchTimer != null)
            mDateSwitchTimer.cancel();

        mDateSwitchTimer = timer;
    }

    private DateTime nowInGermanTimezone() {
        return TimeZoneHelper.german().now();
    }

    /**
     * Runs once per second; the first bucket holds today's date from the last rebuild, so a
     * mismatch means midnight has passed in the helper's zone and all buckets must shift by one
     * day.
     */
    private void detectDateSwitch() {
        LocalDate germanDate = nowInGermanTimezone().toLocalDate();

        if (!mAccumulator.getFirstBucketDate().equals(germanDate)) {
            Log.d("PlaytimeStats", "date has changed! (as of accu timezone) -> rebuild accu and derived values!");

            rebuildAccumulator();
        }
    }

    /**
     * Each rebuild creates a new accumulator starting at the current date, so bucket 0 is always
     * today and higher indices are earlier days.
     */
    private void rebuildAccumulator() {
        mAccumulator = new PlaytimeAccumulator(nowInGermanTimezone(),
                NUMBER_OF_ACCUMUATOR_BUCKETS, getCollector(), mUserData.getRemoteRecentStats());
        mAccumulator.setDelegate(this);
        rebuildRecentStats();
        rebuildRecentRating();
        updateDayQuota();
    }

    private boolean rebuildRecentStats() {
        APIStatsRecent snapshot = mUserData.getRemoteRecentStats();
        // A missing or empty snapshot still counts as one value, so at least today's bucket is
        // reported.
        int snapshotRecentCount = snapshot != null ? Math.max(1, snapshot.getRecent().size()) : 1;

        LocalDate localToday = mAccumulator.getFirstBucketDate();
        // Days between the snapshot's date and today, never negative. Example: snapshot date D
        // with 3 values and today D+2 gives index0 = 2 and min(7, 3 + 2) = 5 reported days.
        int index0 = Math.max(
                0,
                snapshot != null ? Days.daysBetween(snapshot.getToday(), localToday).getDays() : 0
        );

        int maxNumberOfRecentValues = Math.min(
                mAccumulator.getNumberOfBuckets(),
                snapshotRecentCount + index0
        );

        APIStatsRecent newValue = null;
        try {
            JSONArray recent = new JSONArray();
            for (int i = 0; i < maxNumberOfRecentValues; i++) {
                PlaytimeBucket bucket = mAccumulator.getBuckets().get(i);
                int totalSum = bucket.getTotalSum();
                // Bucket sums are seconds and the reported values are minutes, e.g. 5400 becomes
                // 90.0.
                double durationInMinutes = ((double) totalSum) / 60;
                recent.put(durationInMinutes);
            }

            DateTimeFormatter format = DateTimeFormat.forPattern("yyyyMMdd");

            JSONObject data = new JSONObject();
            data.put("today", format.print(mAccumulator.getFirstBucketDate()));
            data.put("recent", recent);
            // The JSON round trip gives the derived value the same form as a server snapshot, with
            // "today" as yyyyMMdd and "recent" as minutes per day.
            newValue = APIStatsRecent.create(data);
        }
        catch (JSONException e) {
            Log.e("PlaytimeStats", "failed to create json payload for derived recent stats!");
        }

        mRecentStats = newValue;

        // A change counts when no value is built, nothing was announced yet, the day moved or the
        // length changed; otherwise the per-day loop below decides.
        boolean didSignificantlyChanged = false;
        if (newValue == null || mLastNotifiedRecentStats == null
                || !newValue.getTodayString().equals(mLastNotifiedRecentStats.getTodayString())
                || newValue.getRecent().size() != mLastNotifiedRecentStats.getRecent().size()) {

            didSignificantlyChanged = true;
        }
        if (!didSignificantlyChanged) {
            // ten seconds, expressed in minutes
            double delta = 10.0 / 60;
            for (int i = 0; i < newValue.getRecent().size(); i += 1) {
                double lastValue = mLastNotifiedRecentStats.getRecent().get(i);
                double thisValue = newValue.getRecent().get(i);
                // Only changes above ten seconds are announced; for instance 30.0 to 30.1 minutes
                // (six seconds) posts nothing, which keeps events from firing on every small
                // tracker tick.
                if (Math.abs(lastValue - thisValue) > delta) {
                    didSignificantlyChanged = true;
                    break;
                }
            }
        }

        if (didSignificantlyChanged) {
            Log.d("PlaytimeStats", "significant recent stats change.. send out notification to update other subsystems and ui!");
            mLastNotifiedRecentStats = newValue;
            EventUtils.post(new events.DidUpdateRecentStats(this));
        }
        return didSignificantlyChanged;
    }

    private void rebuildRecentRating() {
        // The rating needs recent stats, rating info and a working script; until all three exist
        // the previous mRecentRating is kept.
        if (mRecentStats == null)
            return;
        if (mRatingInfo == null)
            return;
        if (mAnalyzeRecentUsageFunction == null)
            return;

        PlaytimeStatisticsRecentRating newValue =
                PlaytimeStatisticsRecentRating.createWithFunction(
                        mAnalyzeRecentUsageFunction,
                        mRatingInfo.getTexts(),
                        mRatingInfo.getVideos(),
                        mRecentStats.getRecent()
                );

        // A failed script run keeps the previous rating and posts no event.
        if (newValue != null) {
            mRecentRating = newValue;
            EventUtils.post(new events.DidUpdateRecentRating(this));
        }
        else {
            Log.e("PlaytimeStats", "did fail to run analyze function on real data...");
        }
    }
    //endregion

    //region day quota

    private int mDayQuota;

    private int mDayQuotaInMinutes;

    private int mDayQuotaInSeconds;

    private boolean mDayQuotaContainsNonRelevantPlaytime;

    public static final int DAILY_DURATION_GOAL_IN_SECONDS = 90 * 60;
    public static final int DAILY_DURATION_GOAL_IN_MINUTES = 90;

    /**
     * Bucket 0 is today; the flag reflects whether the collector's current session is still
     * non-relevant.
     */
    private void updateDayQuota() {
        PlaytimeBucket bucket = mAccumulator.getBuckets().get(0);
        HearingSession session = getHearingSession();

        setDayQuota(bucket.getTotalSum());
        setDayQuotaContainsNonRelevantPlaytime(session != null && !session.isRelevant());
    }

    private void setDayQuota(int value) {
        mDayQuota = value;
        // Rounding an int leaves it unchanged, so the seconds value equals the bucket sum.
        setDayQuotaInSeconds((int) Math.round(value));
        // Minutes are rounded to nearest: 5369 s is 89.48 and gives 89, 5370 s is 89.5 and gives
        // 90.
        setDayQuotaInMinutes((int) Math.round(((double) value) / 60));
    }

    private void setDayQuotaContainsNonRelevantPlaytime(boolean y) {
        // Each of these setters posts its event only when the value changes, so unchanged quotas
        // cause no notifications.
        if (mDayQuotaContainsNonRelevantPlaytime == y) return;
        mDayQuotaContainsNonRelevantPlaytime = y;
        EventUtils.post(new events.DidUpdateDayQuotaContainsNonRelevantPlaytime(this));
    }

    private void setDayQuotaInMinutes(int value) {
        if (value == mDayQuotaInMinutes) return;
        mDayQuotaInMinutes = value;
        EventUtils.post(new events.DidUpdateDayQuotaInMinutes(this));
    }

    private void setDayQuotaInSeconds(int value) {
        if (value == mDayQuotaInSeconds) return;
        mDayQuotaInSeconds = value;
        EventUtils.post(new events.DidUpdateDayQuotaInSeconds(this));
    }

    /// Day quota in minutes.
    /// Frequently updated.
    public int getDayQuotaInMinutes() {
        return mDayQuotaInMinutes;
    }

    /// Day quota in seconds.
    /// Frequently updated.
    public int getDayQuotaInSeconds() {
        return mDayQuotaInSeconds;
    }

    /// The "persistent" (relevant) part of today's "day quota"
    public int getDayQuotaInSecondsPersistent() {
        return mAccumulator.getBuckets().get(0).getTotalRelevantSum();
    }

    /// The "transient" (local, not yet relevant) part of today's "day quota"
    public int getDayQuotaInSecondsTransient() {
        return mAccumulator.getBuckets().get(0).getLocalNonRelevantSum();
    }

    /// The remaining seconds of the ten minute goal for the current
    /// non-relevant session; ten minutes when there is no such session.
    public int getDayQuotaInSecondsTransientGoal() {
        HearingSession session = getHearingSession();
        if (session != null && !session.isRelevant()) {
            int qualityDuration = session.getQualityDuration();
            int day0transient = mAccumulator.getBuckets().get(0).getLocalNonRelevantSum();
            // How far the session's quality duration exceeds today's transient seconds; e.g. 400
            // and 100 give 300, so 600 - 300 = 300 seconds remain. A value of zero or less falls
            // through to the full 600.
            int daysUntil10Minutes = qualityDuration - day0transient;
            if (daysUntil10Minutes > 0) {
                return Math.max(0, 10 * 60 - daysUntil10Minutes);
            }
        }

        return 10 * 60;
    }

    /// Whether the day quota contains not-yet-relevant playtime
    /// Frequently updated (together with the integer quota itself).
    public boolean getDayQuotaContainsNonRelevantPlaytime() {
        return mDayQuotaContainsNonRelevantPlaytime;
    }
    //endregion

    //region user data caching

    private void clearUserData() {
        // Clears the in-memory snapshot and also drops the cached file, so a restart does not
        // bring the old user's data back.
        mUserData.setRemoteRecentStats(null, null);
        mFileCache.removeEntryWithKey(STATS_CACHE_KEY_USER_DATA);
    }

    private UserData restoreUserData() {

        JSONObject json = mFileCache.readJSONObjectFromEntry(STATS_CACHE_KEY_USER_DATA);

        // The JSON read from the cache is handed to UserData as it is, even when no entry exists.
        return new UserData(json);
    }

    private void storeUserData() {
        JSONObject state = mUserData.asDictionary();
        mFileCache.writeJSONObjectToEntry(state, STATS_CACHE_KEY_USER_DATA);
    }
    //endregion

    //region private helpers data store rehydration

    private void configureMinHearingDurationChunkLength(Integer value) {
        // A null value, as on logout or when the settings lack the field, restores the 86400
        // default.
        int effectiveValue = value != null ? value : DEFAULT_MIN_HEARING_DURATION_CHUNK_LENGTH;
        mTracker.getCollector().setMinHearingDurationChunkLength(effectiveValue);
    }

    /**
     * Case by case: a switch from one known user id to another clears all data; any new id
     * different from the previous one (including a first login) loads remote data; any non-null id
     * is stored. A logout (null user) changes no stored data and only resets the chunk length.
     */
    private void updateWithUser(APIUser loggedInUser) {
        String previousUserId = mUserData.getUserId();
        String newUserId = loggedInUser != null ? loggedInUser.getUser().getIdentifier() : null;

        if (newUserId != null && previousUserId != null && !newUserId.equals(previousUserId)) {
            Log.d("PlaytimeStats", "clearing user data.... user has changed!!");
            clearData();
        }

        if (newUserId != null && !newUserId.equals(previousUserId)) {
            maybeLoadRemoteData();
        }

        if (newUserId != null) {
            mUserData.setUserId(newUserId);
            storeUserData();
        }

        APIUserAppSettings appSettings = loggedInUser != null ? loggedInUser.getAppSettings() : null;
        Integer minHearingDurationChunkLength = appSettings != null ? appSettings.getMinHearingDurationChunkLength() : null;
        configureMinHearingDurationChunkLength(minHearingDurationChunkLength);
    }

    private void updateRemoteRecentStats(APIStatsRecent stats, byte[] rawData) {
        // Expects a non-null snapshot, since its last received duration id is read below; the only
        // caller passes non-null results.
        mUserData.setRemoteRecentStats(stats, rawData);

        storeUserData();

        mRebuildRecentStatsOnAccumulatorChanges = false;
        // Local durations up to the server's last received relevant id are already counted in the
        // snapshot, so they are dropped from the tracker before merging to avoid counting them
        // twice.
        mTracker.clearDataUpToIncludingDurationId(stats.getLastReceivedRelevantDurationId());
        // Bucket updates from this merge reach didUpdateBuckets while the flag is false and are
        // ignored; the three calls below then run exactly once on the merged state.
        mAccumulator.updateWithRemoteRecentStats(stats);
        mRebuildRecentStatsOnAccumulatorChanges = true;

        // this we need manually...
        rebuildRecentStats();
        rebuildRecentRating();
        updateDayQuota();
    }

    private APIStatsRating restoreRatingInfo() {
        JSONObject data = mFileCache.readJSONObjectFromEntry(STATS_CACHE_KEY_RATING);
        return APIStatsRating.create(data);
    }

    private void updateRatingInfo(APIStatsRating info, byte[] rawData) {
        if (info == null)
            return;

        String script = info.getScript();
        // The script is expected to define a function named analyze_recent_usage, which the rating
        // code calls.
        JavaScriptFunction function = new JavaScriptFunction("analyze_recent_usage", script);

        // NOT SERIALIZE RIGHT AWAY!!!!
        // so test calculate on a valid recent input to verify function validity!!!!
        Double input[] = new Double[] {20.0, 45.0, 45.0, 15.0, 45.0, 45.0, 45.0};
        List<Double> recent = Arrays.asList(input);
        PlaytimeStatisticsRecentRating trial =
                PlaytimeStatisticsRecentRating.createWithFunction(
                        function,
                        info.getTexts(),
                        info.getVideos(),
                        recent
                );
        // A script that fails the trial leaves the previous function, rating info and cache entry
        // untouched.
        if (trial == null) {
            Log.e("PlaytimeStats", "unable to run embedded rating script! :-(");
            return;
        }

        // Raw server bytes are cached only after the trial succeeds, so a broken script is never
        // persisted.
        if (rawData != null) {
            mFileCache.writeDataToEntry(rawData, STATS_CACHE_KEY_RATING);
        }
        mAnalyzeRecentUsageFunction = function;
        mRatingInfo = info;
        rebuildRecentRating();

        EventUtils.post(new events.DidUpdateRatingInfo(this));
    }
    //endregion

    //region remote api polling

    private void startMaybeLoadRemoteTimers() {
        // Recent stats are polled every 15 minutes and rating info every 30 minutes; each setter
        // cancels a timer from an earlier start.
        setMaybeLoadRemoteRecentStatsTimer(new ScheduledAction(new Runnable() {
            @Override
            public void run() {
                maybeLoadRemoteRecentStats();
            }
        }).runPeriodically(MAYBE_LOAD_REMOTE_RECENT_STATS_INTERVAL_MILLIS));

        setMaybeLoadRemoteRatingInfoTimer(new ScheduledAction(new Runnable() {
            @Override
            public void run() {
                maybeLoadRemoteRatingInfo();
            }
        }).runPeriodically(MAYBE_LOAD_REMOTE_RATING_INFO_INTERVAL_MILLIS));

        maybeLoadRemoteData();
    }

    /**
     * Stopping also cancels requests in flight, so no reply arrives after the timers stop.
     */
    private void stopMaybeLoadRemoteTimers() {
        setMaybeLoadRemoteRecentStatsTimer(null);
        setMaybeLoadRemoteRatingInfoTimer(null);
        setRemoteRecentStatsRequest(null);
        setRemoteRatingInfoRequest(null);
    }

    private void setMaybeLoadRemoteRecentStatsTimer(ScheduledAction timer) {
        if (mMaybeLoadRemoteRecentStatsTimer != null)
            mMaybeLoadRemoteRecentStatsTimer.cancel();

        mMaybeLoadRemoteRecentStatsTimer = timer;
    }

    private void setMaybeLoadRemoteRatingInfoTimer(ScheduledAction timer) {
        if (mMaybeLoadRemoteRatingInfoTimer != null)
            mMaybeLoadRemoteRatingInfoTimer.cancel();

        mMaybeLoadRemoteRatingInfoTimer = timer;
    }

    /**
     * Setting a new request cancels the stored one first, so at most one recent-stats request is
     * tracked at a time; null clears it.
     */
    private void setRemoteRecentStatsRequest(URLRequest request) {
        if (mRemoteRecentStatsRequest != null)
            mRemoteRecentStatsRequest.cancel();

        mRemoteRecentStatsRequest = request;
    }

    private void setRemoteRatingInfoRequest(URLRequest request) {
        if (mRemoteRatingInfoRequest != null)
            mRemoteRatingInfoRequest.cancel();

        mRemoteRatingInfoRequest = request;
    }

    private void maybeLoadRemoteData() {
        maybeLoadRemoteRecentStats();
        maybeLoadRemoteRatingInfo();
    }

    private void maybeLoadRemoteRecentStats() {
        // Requests are made only when the API reports both reachability and a logged-in user;
        // otherwise the tick does nothing until the next one.
        boolean isReachable = mRemoteAPI.isReachable() && mRemoteAPI.isLoggedIn();
        if (isReachable) {
            loadRemoteRecentStats();
        }
    }

    private void maybeLoadRemoteRatingInfo() {
        boolean isReachable = mRemoteAPI.isReachable() && mRemoteAPI.isLoggedIn();
        if (isReachable) {
            loadRemoteRatingInfo();
        }
    }

    private void loadRemoteRecentStats() {
        setRemoteRecentStatsRequest(mRemoteAPI.requestGetStatsRecentCompletion(new RemoteAPI.APIResponseListener<APIStatsRecent>() {
            @Override
            public void onResponse(APIStatsRecent result, String errorMessage, URLResponse response) {
                // The reply clears the stored request first; a failed call (null result) leaves
                // the current stats as they are until the next poll.
                setRemoteRecentStatsRequest(null);
                if (result != null) {
                    updateRemoteRecentStats(result, response.getRAWData());
                }
            }
        }).start());
    }

    private void loadRemoteRatingInfo() {
        setRemoteRatingInfoRequest(mRemoteAPI.requestGetStatsRatingCompletion(new RemoteAPI.APIResponseListener<APIStatsRating>() {
            @Override
            public void onResponse(APIStatsRating result, String errorMessage, URLResponse response) {
                // As with recent stats, a null result is ignored and the cached rating info
                // remains in use.
                setRemoteRatingInfoRequest(null);
                if (result != null) {
                    updateRatingInfo(result, response.getRAWData());
                }
            }
        }).start());
    }

    //endregion

    //region PlaytimeAccumulatorDelegate

    @Override
    public boolean shouldUseDurationWithQuality(PlaytimeAccumulator accumulator, int quality) {
        // Only durations played with a positive quality rating go into the buckets.
        return isTherapyMusicQuality(quality);
    }

    @Override
    public void didUpdateBuckets(PlaytimeAccumulator accumulator, Set<Integer> modifiedBucketIndices) {
        // False only during updateRemoteRecentStats, which runs the rebuilds itself afterwards.
        if (!mRebuildRecentStatsOnAccumulatorChanges) {
            Log.d("PlaytimeStats", "ignoring received bucket update - explicitly set 'rebuildRecentStatsOnAccumulatorChanges = NO'");
            return;
        }

        // The rating is rerun only when the recent stats changed enough to be announced, so small
        // tracker ticks do not run the script.
        boolean didBubbleUp =
            rebuildRecentStats();
        if (didBubbleUp){
            rebuildRecentRating();
        }

        // Only changes to bucket 0, today, affect the day quota.
        boolean didUpdateDayQuota = modifiedBucketIndices.contains(0);
        if (didUpdateDayQuota) {
            updateDayQuota();
        }
    }

    //endregion

    //region hearing duration collector data access

    private PlaytimeTracker restoreTracker() {
        return PlaytimeTracker.restoredTracker(mFileCache, mRemoteAPI);
    }

    private HearingDurationCollector getCollector() {
        return mTracker.getCollector();
    }

    //endregion

    //region HearingDurationCollectorDelegate
    @Override
    public void didStartSession(HearingDurationCollector collector, HearingSession session) {
        EventUtils.post(new events.DidReceiveStartOfSession(this));
    }

    @Override
    public void didEndSession(HearingDurationCollector collector, HearingSession session) {
        // A session that ends without becoming relevant posts a rollback event before the
        // end-of-session event, letting listeners drop the transient time they showed.
        if (!session.isRelevant()) {
            EventUtils.post(new events.DidRollbackNonRelevantPlaytime(this));
        }
        EventUtils.post(new events.DidReceiveEndOfSession(this));
    }

    public HearingSession getHearingSession() {
        return getCollector().getSession();
    }

    //endregion

    //region EventUtils

    private void registerEventHandlers() {
        // Registration makes EventUtils deliver to the onEvent methods below; teardown must
        // unregister this object.
        EventUtils.register(this);
    }

    private void unregisterEventHandlers() {
        EventUtils.unregister(this);
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        // Events from other RemoteAPI instances are ignored; an update without a user is also
        // ignored, while logout goes through the handler below.
        if (!event.isSender(mRemoteAPI)) return;
        if (event.user != null) {
            Log.d("PlaytimeStats", "user did change to: "+event.user);
            updateWithUser(event.user);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (!event.isSender(mRemoteAPI)) return;
        Log.d("PlaytimeStats", "user did logout");
        updateWithUser(null);
    }

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateCurrentItem event) {
        BaseMediaPlayerService<MusicTrack> player = getMusicPlayer();
        // The player can be null, for instance before the media service exists; then the event is
        // dropped.
        if (player == null) return;
        if (!event.isSender(player)) return;

        MusicTrack track = player.getCurrentSong();
        APIUploadedTrack recording = track != null ? track.getRemoteSong() : null;
        APIConvertedTrack convertedR= recording != null ? recording.getConvertedTrack() : null;
        // A current track with an analysed converted version sets its quality rating; any missing
        // link in the chain counts as not playing music.
        if (convertedR != null) {
            int quality = convertedR.getAnalysisResultRating();
            mTracker.setPlayingMusicWithQuality(quality);
        }
        else {
            mTracker.setNotPlayingMusic();
        }
    }

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        BaseMediaPlayerService<MusicTrack> player = getMusicPlayer();
        if (player == null) return;
        if (!event.isSender(player)) return;

        // Tracking follows the play state: it begins while the player is playing and ends on pause
        // or stop.
        if (player.isPlaying()) {
            mTracker.beginTracking();
        }
        else {
            mTracker.endTracking();
        }
    }
    //endregion

    //region public helpers

    public static boolean isTherapyMusicQuality(int quality) {
        // Zero and negative ratings do not count as therapy music.
        return quality > 0;
    }

    //endregion

    //region event types

    public static final class events {

        private static abstract class Event extends EventUtils.SenderEvent<PlaytimeStatistics> {
            Event(PlaytimeStatistics sender) {
                super(sender);
            }
        }
        public static final class DidUpdateRecentStats extends Event {
            DidUpdateRecentStats(PlaytimeStatistics sender) {super(sender);}
        }
        public static final class DidUpdateRatingInfo extends Event {
            DidUpdateRatingInfo(PlaytimeStatistics sender) {super(sender);}
        }
        public static final class DidUpdateRecentRating extends Event {
            DidUpdateRecentRating(PlaytimeStatistics sender) {super(sender);}
        }
        public static final class DidRollbackNonRelevantPlaytime extends Event {
            DidRollbackNonRelevantPlaytime(PlaytimeStatistics sender) {super(sender);}
        }
        public static final class DidUpdateDayQuotaContainsNonRelevantPlaytime extends Event {
            DidUpdateDayQuotaContainsNonRelevantPlaytime(PlaytimeStatistics sender) {super(sender);}
        }

        /// Day quota in minutes.
        /// Frequently updated.
        public static final class DidUpdateDayQuotaInMinutes extends Event {
            DidUpdateDayQuotaInMinutes(PlaytimeStatistics sender) {super(sender);}
        }

        /// Day quota in seconds.
        /// Frequently updated.
        public static final class DidUpdateDayQuotaInSeconds extends Event {
            DidUpdateDayQuotaInSeconds(PlaytimeStatistics sender) {super(sender);}
        }

        /**
         * Unlike the other events, these two have public constructors.
         */
        public static final class DidReceiveStartOfSession extends Event {
            public DidReceiveStartOfSession(PlaytimeStatistics sender) {super(sender);}
        }
        public static final class DidReceiveEndOfSession extends Event {
            public DidReceiveEndOfSession(PlaytimeStatistics sender) {super(sender);}
        }

    }

    //endregion
}
