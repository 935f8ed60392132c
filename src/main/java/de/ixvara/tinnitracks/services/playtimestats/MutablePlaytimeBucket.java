/*
 * Holds one time window, from inclusive to exclusive in seconds, and sums how much of each local
 * duration falls inside it, split into relevant and non-relevant seconds. The remote relevant sum
 * is only stored; it is set from outside. Durations are kept by identifier, so putting a new
 * version of a duration replaces the old one. The sums are adjusted by the change between the
 * stored version and the new one instead of being recounted.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;

public class MutablePlaytimeBucket implements PlaytimeBucket {
    private final LocalDate mDate;
    private final long mFrom;
    private final long mTo;
    private int mRemoteRelevantSum;
    private int mLocalRelevantSum;
    private int mLocalNonRelevantSum;
    /**
     * One entry per duration identifier; only durations that overlapped this window when first put
     * are stored.
     */
    private final Map<String, HearingDuration> mLocalDurationsMap;

    public MutablePlaytimeBucket(LocalDate date, long from, long to) {
        mRemoteRelevantSum = 0;
        mLocalRelevantSum = 0;
        mLocalNonRelevantSum = 0;

        mDate = date;
        mFrom = from;
        mTo = to;

        mLocalDurationsMap = new HashMap<String, HearingDuration>();
    }

    @Override
    public LocalDate getDate() {
        return mDate;
    }

    @Override
    public long getFrom() {
        return mFrom;
    }

    @Override
    public long getTo() {
        return mTo;
    }

    @Override
    public int getRemoteRelevantSum() {
        return mRemoteRelevantSum;
    }

    @Override
    public int getLocalRelevantSum() {
        return mLocalRelevantSum;
    }

    @Override
    public int getLocalNonRelevantSum() {
        return mLocalNonRelevantSum;
    }

    @Override
    public int getTotalRelevantSum() {
        return getRemoteRelevantSum() + getLocalRelevantSum();
    }

    @Override
    public int getTotalSum() {
        return getTotalRelevantSum() + getLocalNonRelevantSum();
    }

    public void setRemoteRelevantSum(int remoteRelevantSum) {
        mRemoteRelevantSum = remoteRelevantSum;
    }

    /**
     * Returns true only when a sum changed. A duration not yet stored is ignored unless it
     * overlaps the window.
     */
    public boolean maybePutDuration(HearingDuration duration) {
        if (duration == null) return false;

        String identifier = duration.getIdentifier();
        HearingDuration previousDuration = mLocalDurationsMap.get(identifier);
        int effectivePlaytimeForBucketDuration = calculateEffectiveDurationForBucket(duration);

        // A stored duration is updated even if it no longer overlaps, so its old share is
        // subtracted and leaves a stored entry worth zero.
        if (previousDuration != null || effectivePlaytimeForBucketDuration != 0) {
            mLocalDurationsMap.put(identifier, duration);
            return updateLocalSumsWithDurationUpdate(previousDuration, duration);
        } else {
            return false;
        }
    }

    public boolean removeDuration(HearingDuration duration) {
        if (duration == null) return false;

        String identifier = duration.getIdentifier();
        HearingDuration previousDuration = mLocalDurationsMap.get(identifier);

        if (previousDuration != null) {
            mLocalDurationsMap.remove(identifier);
            return updateLocalSumsWithDurationUpdate(previousDuration, null);
        } else {
            return false;
        }
    }

    /**
     * Ids are collected before removal because removing from the map while iterating its entry set
     * would throw ConcurrentModificationException.
     */
    public boolean removeNonRelevantDurations() {
        List<HearingDuration> nonRelevantDurations = new ArrayList<HearingDuration>();

        for (Map.Entry<String, HearingDuration> entry : mLocalDurationsMap.entrySet()) {
            HearingDuration duration = entry.getValue();

            if (!duration.isRelevant()) nonRelevantDurations.add(duration);
        }

        for (HearingDuration duration : nonRelevantDurations) {
            removeDuration(duration);
        }

        // Every non-relevant entry is gone at this point, so the non-relevant sum must be back to
        // zero.
        Utils.assertThat(getLocalNonRelevantSum() == 0, "this should be impossible!");

        return nonRelevantDurations.size() > 0;
    }

    /**
     * Subtracts the old share from the sum of the old relevance and adds the new share to the sum
     * of the new relevance. For example, old non-relevant 30 s and new relevant 45 s give -30
     * non-relevant and +45 relevant, which moves the time between the sums. The method returns
     * false when both differences are zero.
     */
    private boolean updateLocalSumsWithDurationUpdate(HearingDuration previousDuration, HearingDuration nextDuration) {
        int sumDiffRelevant = 0;
        int sumDiffNonRelevant = 0;
        boolean changed = false;

        if (previousDuration != null) {
            int previousPlaytime = calculateEffectiveDurationForBucket(previousDuration);

            if (previousDuration.isRelevant()) {
                sumDiffRelevant -= previousPlaytime;
            } else {
                sumDiffNonRelevant -= previousPlaytime;
            }
        }

        if (nextDuration != null) {
            int nextPlaytime = calculateEffectiveDurationForBucket(nextDuration);

            if (nextDuration.isRelevant()) {
                sumDiffRelevant += nextPlaytime;
            } else {
                sumDiffNonRelevant += nextPlaytime;
            }
        }

        if (sumDiffRelevant != 0) {
            mLocalRelevantSum += sumDiffRelevant;
        }

        if (sumDiffNonRelevant != 0) {
            mLocalNonRelevantSum += sumDiffNonRelevant;
        }

        if (sumDiffRelevant != 0 || sumDiffNonRelevant != 0) {
            changed = true;
        }

        return changed;
    }

    /**
     * Clips the duration to the window: window 1000..2000 and duration 1900..2100 give max 1900
     * and min 2000, which is 100 s. No overlap gives 0.
     */
    private int calculateEffectiveDurationForBucket(HearingDuration duration) {
        long from = Math.max(mFrom, duration.getFrom());
        long to = Math.min(mTo, duration.getTo());

        if (from < to) {
            return (int) (to - from);
        } else {
            return 0;
        }
    }
}
