/*
 * Declares per-track media actions: uploading, downloading (start and cancel), marking as favorite
 * and trashing, each taking the MusicTrack it acts on.
 */
package de.ixvara.tinnitracks.listener;

import de.ixvara.tinnitracks.models.MusicTrack;

public interface MediaHandler {
    void cancelUploadAction(MusicTrack track);
    void startUploadAction(MusicTrack track);
    void cancelDownloadAction(MusicTrack track);
    void startDownloadAction(MusicTrack track);
    void favoriteAction(MusicTrack track);
    void trashAction(MusicTrack track);
}
