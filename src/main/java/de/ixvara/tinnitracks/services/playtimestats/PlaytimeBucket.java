/*
 * Read-only view of one day's playtime window, its bounds in seconds, and its remote and local
 * sums.
 */
package de.ixvara.tinnitracks.services.playtimestats;

import org.joda.time.LocalDate;

public interface PlaytimeBucket {
    LocalDate getDate();
    long getFrom();
    long getTo();
    int getRemoteRelevantSum();
    int getLocalRelevantSum();
    int getLocalNonRelevantSum();
    int getTotalRelevantSum();
    int getTotalSum();
}
