/*
 * Holds an immutable span of playback for one identifier. create rejects a null identifier or a
 * non-positive duration, and the end time is derived as start plus duration. makeRelevant and
 * maybeExtend return new instances instead of changing this one.
 */
package de.ixvara.tinnitracks.services.playtimestats;

// Helper class to represent a duration of playback.
public class HearingDuration {
    private final String mIdentifier;
    private final int mQuality;
    private final long mFrom;
    private final long mTo;
    private final int mDuration;
    private final boolean mRelevant;

    private HearingDuration(String identifier, boolean relevant, int quality, long from, int duration) {
        mIdentifier = identifier;
        mRelevant = relevant;
        mQuality = quality;
        mFrom = from;
        mDuration = duration;
        // Example: from 1000 and duration 300 give 1300, in whatever unit from uses.
        mTo = from + duration;
    }

    public static HearingDuration create(String identifier, boolean relevant, int quality, long from, int duration) {
        if(identifier == null) {
            return null;
        }
        // Rejecting zero means every instance ends strictly after it starts.
        if(duration <= 0) {
            return null;
        }

        return new HearingDuration(identifier, relevant, quality, from, duration);
    }

    public String getIdentifier() {
        return mIdentifier;
    }

    public boolean isRelevant() {
        return mRelevant;
    }

    public int getQuality() {
        return mQuality;
    }

    public long getFrom() {
        return mFrom;
    }

    public int getDuration() {
        return mDuration;
    }

    public long getTo() {
        return mTo;
    }

    // Makes this duration relevant
    public HearingDuration makeRelevant() {
        // An instance that is already relevant is returned unchanged.
        if(mRelevant) {
            return this;
        }
        return new HearingDuration(mIdentifier, true, mQuality, mFrom, mDuration);
    }

    // Will extend this duration iff quality and to match the input parameters and duration is positive
    public HearingDuration maybeExtend(int quality, long to, int duration) {
        // Only a span that continues exactly where this one ends is joined. Example: from 1000
        // with duration 300 plus maybeExtend(q, 1300, 200) gives duration 500 ending at 1500; any
        // other end time gives null. The identifier is not compared.
        if(mQuality == quality && mTo == to && duration > 0) {
            return new HearingDuration(mIdentifier, mRelevant, mQuality, mFrom, mDuration + duration);
        } else {
            return null;
        }
    }
}
