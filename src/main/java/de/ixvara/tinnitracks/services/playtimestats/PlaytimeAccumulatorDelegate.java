/*
 * Receives PlaytimeAccumulator callbacks: it decides which qualities count, gets changed bucket
 * indexes, and is told when sessions start and end.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import java.util.Set;

public interface PlaytimeAccumulatorDelegate {
    boolean shouldUseDurationWithQuality(PlaytimeAccumulator accumulator, int quality);
    void didUpdateBuckets(PlaytimeAccumulator accumulator, Set<Integer> bucketIndexes);
    void didStartSession(HearingDurationCollector collector, HearingSession session);
    void didEndSession(HearingDurationCollector collector, HearingSession session);
}
