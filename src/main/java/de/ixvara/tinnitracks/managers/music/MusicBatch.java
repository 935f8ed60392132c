/*
 * Declares an empty public class in the music package, holding no state or behavior.
 */
package de.ixvara.tinnitracks.managers.music;

public class MusicBatch {
}
