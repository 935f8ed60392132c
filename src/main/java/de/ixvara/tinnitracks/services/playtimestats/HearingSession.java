/*
 * Read-only view of a hearing session as handed to the delegate; the collector itself works on
 * MutableHearingSession.
 */
package de.ixvara.tinnitracks.services.playtimestats;

public interface HearingSession {
	String getIdentifier();

	int getDurationsCounter();

	int getTotalDuration();

	int getQualityDuration();

	long getLastTimestamp();

	HearingDuration getWorkingDuration();

	boolean containsDuration(HearingDuration duration);

	boolean isRelevant();
}
