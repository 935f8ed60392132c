/*
 * Tracks one listening session's playtime by folding consecutive playtime into a single working
 * duration, and keeps quality and total second counters plus the end time of the last playtime.
 * When a playtime cannot extend the working duration, the old one is taken and a new one is
 * started with an identifier built from the session identifier. Until makeRelevant is called,
 * identifiers of taken non-relevant durations are recorded so the caller can get them back. After
 * makeRelevant, new durations are created with the session's relevant flag set.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import com.lorrirel.utils.HashUtils;
import com.lorrirel.utils.RandomUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MutableHearingSession implements HearingSession {
    private final String mIdentifier;
    private HearingDuration mWorkingDuration;
    private final Set<String> mCreatedDurationIds;
    /**
     * Holds identifiers of non-relevant durations passed through takeWorkingDuration; makeRelevant
     * hands the list out and sets this field to null.
     */
    private List<String> mRecordedNonRelevantDurationIds;
    private int mDurationsCounter;
    private boolean mRelevant;
    private long mLastTimestamp;
    private int mQualityDuration;
    private int mTotalDuration;

    protected MutableHearingSession(String identifier) {
        mIdentifier = identifier;
        mCreatedDurationIds = new HashSet<String>();
        mRecordedNonRelevantDurationIds = new ArrayList<String>();
        mRelevant = false;
        // Long.MIN_VALUE marks that no playtime has been added yet.
        mLastTimestamp = Long.MIN_VALUE;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public boolean isRelevant() {
        return mRelevant;
    }

    @Override
    public int getDurationsCounter() {
        return mDurationsCounter;
    }

    @Override
    public HearingDuration getWorkingDuration() {
        return mWorkingDuration;
    }

    @Override
    public long getLastTimestamp() {
        return mLastTimestamp;
    }

    @Override
    public int getQualityDuration() {
        return mQualityDuration;
    }

    @Override
    public int getTotalDuration() {
        return mTotalDuration;
    }

    @Override
    public boolean containsDuration(HearingDuration duration) {
        // Matches by identifier against ids produced by nextDurationIdentifier in this session
        // only.
        return mCreatedDurationIds.contains(duration.getIdentifier());
    }

    /**
     * @param timestamp Unix epoch in seconds
     * @param duration >= 0 duration in seconds
     * @return the previous working duration if a new working duration was started, otherwise null
     */
    public HearingDuration addPlaytime(int quality, boolean isQualityPlaytime, long timestamp, int duration) {
        if (duration < 0) throw new IllegalArgumentException("duration has to be >= 0");

        // Extending is tried first; maybeExtend returning null means the working duration could
        // not take this playtime.
        boolean requiresNewWorkingDuration = true;
        if (mWorkingDuration != null) {
            HearingDuration updatedWorkingDuration = mWorkingDuration.maybeExtend(quality, timestamp, duration);
            if (updatedWorkingDuration != null) {
                mWorkingDuration = updatedWorkingDuration;
                requiresNewWorkingDuration = false;
            }
        }

        HearingDuration previousDuration = null;
        // A zero-second playtime never starts a new duration, but it still updates the counters
        // and the last timestamp.
        if (requiresNewWorkingDuration && duration > 0) {
            // Taking the old duration first records its id if it is non-relevant, before it is
            // replaced.
            previousDuration = takeWorkingDuration();
            mWorkingDuration = HearingDuration.create(nextDurationIdentifier(), mRelevant, quality, timestamp, duration);
        }

        if (isQualityPlaytime) mQualityDuration += duration;
        mTotalDuration += duration;
        // Marks the end of this playtime, e.g. timestamp 1000 with duration 30 gives 1030.
        mLastTimestamp = timestamp + duration;

        return previousDuration;
    }

    public List<String> makeRelevant() {
        List<String> nonRelevantDurationIds = mRecordedNonRelevantDurationIds;

        mRecordedNonRelevantDurationIds = null;
        mRelevant = true;

        // The working duration has not been taken yet, so it is not in the returned list and is
        // switched to relevant in place instead.
        if (mWorkingDuration != null) mWorkingDuration = mWorkingDuration.makeRelevant();

        return nonRelevantDurationIds;
    }

    public HearingDuration takeWorkingDuration() {
        HearingDuration workingDuration = mWorkingDuration;

        mWorkingDuration = null;

        if (workingDuration != null && !workingDuration.isRelevant()) {
            mRecordedNonRelevantDurationIds.add(workingDuration.getIdentifier());
        }

        return workingDuration;
    }

    /**
     * Builds "<session id>.<counter>.<hex>" from 4 random bytes; the first id uses counter 0, and
     * every id is remembered for containsDuration.
     */
    private String nextDurationIdentifier() {
        byte[] randomValueBytes = RandomUtils.randomBytes(4);
        String randomValue = HashUtils.byteArrayToHexString(randomValueBytes);
        String identifier = mIdentifier + "." + String.valueOf(mDurationsCounter) + "." + randomValue;

        mDurationsCounter += 1;
        mCreatedDurationIds.add(identifier);

        return identifier;
    }
}
