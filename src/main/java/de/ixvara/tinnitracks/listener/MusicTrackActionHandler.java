/*
 * Declares the track-level actions a host exposes to its views. These include starting uploads
 * with a night-relax flag and frequency name, transfer start and cancel, favorites, trash, long
 * presses, dead tracks and playing a track from a playlist source.
 */
package de.ixvara.tinnitracks.listener;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.models.MusicTrack;

import java.util.List;

public interface MusicTrackActionHandler {
    void onStartUploadAction(MusicTrack musicTrack, boolean isNightRelax, String frequencyName);
    void deadTrackAction(MusicTrack musicTrack);
    void startUploadOf(MusicTrack musicTrack);
    void cancelUploadOf(MusicTrack musicTrack);
    void startDownloadOf(MusicTrack musicTrack);
    void cancelDownloadOf(MusicTrack musicTrack);
    void toggleFavorite(MusicTrack musicTrack);
    void musicTrackLongPressAction(MusicTrack musicTrack);
    void trash(MusicTrack musicTrack);
    /**
     * Receives the tapped track together with the playlist source it came from, a position string
     * and the list the track belongs to.
     */
    void musicTrackAction(MusicTrack track, MainActivity.PlaylistSource playlistSource, String position, List<MusicTrack> list);
}
