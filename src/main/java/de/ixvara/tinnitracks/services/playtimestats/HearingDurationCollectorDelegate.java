/*
 * Callbacks of HearingDurationCollector: isGoodDurationQuality and shouldRememberDuration answer
 * questions that steer its decisions, while the other five only report added playtime, session
 * start, end and relevance, and cleared durations.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import java.util.List;

public interface HearingDurationCollectorDelegate {
	void didAddPlaytime(HearingDurationCollector collector, int secondsAdded, HearingDuration duration);

	boolean shouldRememberDuration(HearingDurationCollector collector, HearingDuration duration);

	boolean isGoodDurationQuality(HearingDurationCollector collector, int quality);

	void didStartSession(HearingDurationCollector collector, HearingSession session);

	void didEndSession(HearingDurationCollector collector, HearingSession session);

	void didMakeSessionRelevant(HearingDurationCollector collector, HearingSession session, List<HearingDuration> durationsMadeRelevant);

	void didClearDurations(HearingDurationCollector collector, List<HearingDuration> durations);
}
