/*
 * Splits playtime into day buckets that count backwards from a start date. It registers itself as
 * the duration collector's delegate and keeps the buckets in sync with the collector's events.
 * Remote per-day minutes from the server fill each bucket's remote sum. Local durations from the
 * collector are clipped into every bucket they overlap. Each change reports the set of changed
 * bucket indexes to the delegate in one call. Remote stats updates also clear collector durations
 * up to the last id the server received, so they are not counted twice.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import android.util.Log;

import com.lorrirel.utils.CollectionUtils;

import de.ixvara.tinnitracks.models.remote.APIStatsRecent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalDate;

class PlaytimeAccumulator implements HearingDurationCollectorDelegate {
    private final HearingDurationCollector mCollector;
    private final LocalDate mFirstBucketDate;
    private final int mNumberOfBuckets;
    /**
     * Index 0 is the start date's day, and index i is i days earlier.
     */
    private final List<MutablePlaytimeBucket> mBuckets;

    private APIStatsRecent mRemoteRecentStats;

    /**
     * Days from bucket 0's date to the server's today, added to a bucket index to find its remote
     * value.
     */
    private int mRemoteRecentStatsDaysOffset;

    private PlaytimeAccumulatorDelegate mDelegate;
    /**
     * Non-null only while updateWithRemoteRecentStats runs; bucket changes from other callbacks in
     * that time are gathered here so the delegate gets one combined notification.
     */
    private Set<Integer> mCollectedUpdatedBucketIndexes;

    PlaytimeAccumulator(DateTime date, int numberOfBuckets, HearingDurationCollector collector, APIStatsRecent recentStats) {
        mCollector = collector;
        // The delegate is still unset during construction, so the quality filter accepts every
        // duration and no notifications are sent.
        mCollector.setDelegate(this);

        mRemoteRecentStats = recentStats;

        mFirstBucketDate = date.toLocalDate();
        mNumberOfBuckets = numberOfBuckets;
        mBuckets = buildBuckets(date, numberOfBuckets);

        buildInitialSums();
    }

    private static List<MutablePlaytimeBucket> buildBuckets(DateTime firstDate, int numberOfBuckets) {
        List<MutablePlaytimeBucket> buckets = new ArrayList<MutablePlaytimeBucket>();
        // Each bucket spans local midnight to the next midnight in epoch seconds, and each
        // bucket's end is the previous bucket's start. With 3 buckets from day D this gives
        // D..D+1, D-1..D and D-2..D-1.
        DateTime currentDate = firstDate.withTime(0, 0, 0, 0);
        long currentTo = currentDate.plusDays(1).getMillis() / 1000;

        for (int i = 0; i < numberOfBuckets; i += 1) {
            long currentFrom = currentDate.getMillis() / 1000;

            buckets.add(new MutablePlaytimeBucket(currentDate.toLocalDate(), currentFrom, currentTo));

            currentTo = currentFrom;
            currentDate = currentDate.minusDays(1);
        }

        return buckets;
    }

    /**
     * Remote stats go first because they may clear collector durations the server already counts.
     * Remembered durations, queued durations and the working duration are added after that.
     */
    private void buildInitialSums() {
        updateWithRemoteRecentStats(mRemoteRecentStats);

        updateBucketsByPuttingDurations(mCollector.getRememberedDurations());
        updateBucketsByPuttingDurations(mCollector.getDurationsQueue());

        HearingSession session = (mCollector.getSession() != null) ? mCollector.getSession() : null;
        // The session's working duration is still being extended, so it is put separately to count
        // it.
        HearingDuration workingDurationToPut = (session != null) ? session.getWorkingDuration() : null;
        if (workingDurationToPut != null) {
            updateBucketsByPuttingDurations(Collections.singletonList(workingDurationToPut));
        }
    }

    public PlaytimeAccumulatorDelegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(PlaytimeAccumulatorDelegate delegate) {
        mDelegate = delegate;
    }

    LocalDate getFirstBucketDate() {
        return mFirstBucketDate;
    }

    int getNumberOfBuckets() {
        return mNumberOfBuckets;
    }

    List<? extends PlaytimeBucket> getBuckets() {
        return Collections.unmodifiableList(mBuckets);
    }

    void updateWithRemoteRecentStats(APIStatsRecent remoteRecentStats) {
        Set<Integer> updatedBucketIndexes = new HashSet<Integer>();
        String lastReceivedRelevantDurationId = (remoteRecentStats != null) ? remoteRecentStats.getLastReceivedRelevantDurationId() : null;
        LocalDate today = (remoteRecentStats != null) ? remoteRecentStats.getToday() : null;

        mCollectedUpdatedBucketIndexes = updatedBucketIndexes;

        if (lastReceivedRelevantDurationId != null) {
            // Clears collector durations up to the last one the server received. Any bucket
            // changes from the resulting clear are gathered into the collecting set created just
            // above.
            mCollector.clearUpToAndIncludingDurationId(lastReceivedRelevantDurationId);
        }

        mRemoteRecentStats = remoteRecentStats;
        // With bucket 0 two days before the server's today, the offset is 2 and bucket i reads
        // remote index i + 2.
        mRemoteRecentStatsDaysOffset = (today != null) ? Days.daysBetween(mBuckets.get(0).getDate(), today).getDays() : 0;

        for (int i = 0; i < mNumberOfBuckets; i += 1) {
            MutablePlaytimeBucket bucket = mBuckets.get(i);
            // Both missing remote data (-1) and negative values are stored as 0.
            int remotePlaytimeDuration = Math.max(0, remotePlaytimeForBucketAtIndex(i));

            if (bucket.getRemoteRelevantSum() != remotePlaytimeDuration) {
                bucket.setRemoteRelevantSum(remotePlaytimeDuration);
                updatedBucketIndexes.add(i);
            }
        }

        // The field is reset before notifying so didUpdateBucketsAtIndexes reports to the delegate
        // instead of collecting.
        mCollectedUpdatedBucketIndexes = null;

        didUpdateBucketsAtIndexes(updatedBucketIndexes);
    }

    private void updateBucketsByPuttingDurations(List<HearingDuration> durations) {
        Set<Integer> updatedBucketIndexes = new HashSet<Integer>();

        for (HearingDuration duration : durations) {
            // A duration counts only if its quality is accepted and it is either relevant or was
            // created by the current session.
            if (shouldUseDurationWithQuality(duration.getQuality()) && (duration.isRelevant() || mCollector.sessionHasCreatedDuration(duration))) {
                for (int i = 0; i < mNumberOfBuckets; i += 1) {
                    MutablePlaytimeBucket bucket = mBuckets.get(i);

                    // Every bucket is offered the duration; buckets it does not overlap return
                    // false unless they already stored it.
                    if (bucket.maybePutDuration(duration)) {
                        updatedBucketIndexes.add(i);
                    }
                }
            }
        }

        didUpdateBucketsAtIndexes(updatedBucketIndexes);
    }

    private void updateBucketsByRemovingDurations(List<HearingDuration> durations) {
        Set<Integer> updatedBucketIndexes = new HashSet<Integer>();

        for (HearingDuration duration : durations) {
            for (int i = 0; i < mNumberOfBuckets; i += 1) {
                MutablePlaytimeBucket bucket = mBuckets.get(i);

                if (bucket.removeDuration(duration)) {
                    updatedBucketIndexes.add(i);
                }
            }
        }

        didUpdateBucketsAtIndexes(updatedBucketIndexes);
    }

    private void updateBucketsByRemovingNonRelevantDurations() {
        Set<Integer> updatedBucketIndexes = new HashSet<Integer>();

        for (int i = 0; i < mNumberOfBuckets; i += 1) {
            MutablePlaytimeBucket bucket = mBuckets.get(i);

            if (bucket.removeNonRelevantDurations()) {
                updatedBucketIndexes.add(i);
            }
        }

        didUpdateBucketsAtIndexes(updatedBucketIndexes);
    }

    private boolean shouldUseDurationWithQuality(int quality) {
        return mDelegate != null ? mDelegate.shouldUseDurationWithQuality(this, quality) : true;
    }

    /**
     * Remote values are minutes. 1.5 becomes 90 seconds by multiplying by 60 and rounding. The
     * method returns -1 when there are no stats or the index is outside the remote list.
     */
    private int remotePlaytimeForBucketAtIndex(int index) {
        if (mRemoteRecentStats != null) {
            int remoteIndex = mRemoteRecentStatsDaysOffset + index;

            if (remoteIndex >= 0 && remoteIndex < mRemoteRecentStats.getRecent().size()) {
                double remoteDuration = mRemoteRecentStats.getRecent().get(remoteIndex);
                int remoteDurationSeconds = (int) Math.round(remoteDuration * 60.0);

                return remoteDurationSeconds;
            }
        }

        return -1;
    }

    /**
     * An empty set is not reported, and while collecting, indexes are merged instead of reported.
     */
    private void didUpdateBucketsAtIndexes(Set<Integer> bucketIndexes) {
        if (mCollectedUpdatedBucketIndexes != null) {
            mCollectedUpdatedBucketIndexes.addAll(bucketIndexes);
        } else if (mDelegate != null && bucketIndexes.size() > 0) {
            mDelegate.didUpdateBuckets(this, bucketIndexes);
        }
    }

    @Override
    public void didStartSession(HearingDurationCollector collector, HearingSession session) {
        Log.d("PlaytimeStats", "Hearing Duration Collector did start session: " + session.getIdentifier());

        if (mDelegate != null) mDelegate.didStartSession(collector, session);
    }

    @Override
    public void didAddPlaytime(HearingDurationCollector collector, int playtime, HearingDuration duration) {
        Log.d("PlaytimeStats", "Hearing Duration Collector did add playtime: " + duration.getIdentifier());

        updateBucketsByPuttingDurations(Collections.singletonList(duration));
    }

    @Override
    public void didMakeSessionRelevant(HearingDurationCollector collector, HearingSession session, List<HearingDuration> makeRelevantDurations) {
        Log.d("PlaytimeStats", "Hearing Duration Collector did make session relevant: " + session.getIdentifier());

        updateBucketsByPuttingDurations(makeRelevantDurations);
    }

    @Override
    public void didEndSession(HearingDurationCollector collector, HearingSession session) {
        Log.d("PlaytimeStats", "Hearing Duration Collector did end session: " + session.getIdentifier());

        // When a session ends, its non-relevant durations are dropped from every bucket.
        updateBucketsByRemovingNonRelevantDurations();

        if (mDelegate != null) mDelegate.didEndSession(collector, session);
    }

    @Override
    public boolean shouldRememberDuration(HearingDurationCollector collector, HearingDuration duration) {
        // The collector remembers a duration by the same quality rule the buckets use.
        return shouldUseDurationWithQuality(duration.getQuality());
    }

    @Override
    public boolean isGoodDurationQuality(HearingDurationCollector collector, int quality) {
        return shouldUseDurationWithQuality(quality);
    }

    @Override
    public void didClearDurations(HearingDurationCollector collector, List<HearingDuration> clearedDurations) {
        // Logs the identifiers of the cleared durations before they are removed from the buckets.
        Log.d("PlaytimeStats", "Hearing Duration Collector did clear duration: " + CollectionUtils.map(clearedDurations, new CollectionUtils.MapFunc<HearingDuration, String>() {
            @Override
            public String map(HearingDuration input) {
                return input.getIdentifier();
            }
        }));

        updateBucketsByRemovingDurations(clearedDurations);
    }
}
