/*
 * Turns track-level user actions (upload, download, cancel, delete, mark dead, favorite, play)
 * into calls on the music library, converter, data manager and playlist manager. Most actions are
 * wrapped in guard actions, which receive the work as a Runnable and decide whether it runs.
 * Uploads go through the converter, errors are looked up by the track's local identifier, and
 * downloads, favorites and deletions are keyed by its remote identifier. Several entry points
 * return early on a null track.
 */
package de.ixvara.tinnitracks.application.actions;

import android.util.Log;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.managers.MusicErrorStorage;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TrackActions {

    private static final String TAG = "TrackActions";

    private final MyActivity mActivity;

    public TrackActions(MyActivity activity) {
        mActivity = activity;
    }

    /**
     * When no more uploads are allowed, only the payment dialog with maxUploadMessage is shown and
     * the track is left alone.
     */
    public void uploadTrack(MusicTrack musicTrack, boolean canUploadMore, String maxUploadMessage) {
        if (canUploadMore) {
            uploadTrack(musicTrack);
        } else {
            mActivity.getUIActions().presentUploadMoreWithPaymentMusicDialog(maxUploadMessage);
        }
    }

    public void uploadTrack(final MusicTrack musicTrack) {

        if (musicTrack == null) {
            return;
        }
        APIUser user = mActivity.getRemoteAPI().getUser();
        // With no user or no upload ability, the case is handed to guardMusicTrackUpload and no
        // conversion starts.
        if (user == null || !user.getAbilities().canUpload()) {
            mActivity.getGuardActions().guardMusicTrackUpload();
            return;
        }

        // Uploading the track transfers a lot of data on the internet.
        // -> We need to "guard" that request
        mActivity.getGuardActions().guardLargeInternetTransfer(new Runnable() {
            @Override
            public void run() {

                MusicLibrary lib = mActivity.getMusicLibrary();
                MusicErrorStorage storage = lib.getErrorStorage();
                final MusicConverter conv = lib.getMusicConverter();

                // A track with a stored error needs confirmation in the retry dialog before it is
                // converted again. A track without one is converted at once.
                if (storage.hasErrorForLocalIdentifier(musicTrack.getLocalIdentifier())) {
                    mActivity.getUIActions().presentRetryUploadDialog(new Runnable() {
                        @Override
                        public void run() {
                            conv.convertMusicTrack(musicTrack);
                        }
                    });
                } else {
                    conv.convertMusicTrack(musicTrack);
                }
            }
        });
    }

    public void cancelUploadingTrack(MusicTrack musicTrack) {

        if (musicTrack == null) {
            return;
        }
        MusicLibrary lib = mActivity.getMusicLibrary();
        MusicConverter conv = lib.getMusicConverter();
        conv.cancelMusicTrack(musicTrack);
    }

    public void downloadTrack(final MusicTrack musicTrack) {

        if (musicTrack == null) {
            return;
        }
        // Only a track that is neither downloadable nor convertable and has already been
        // downloaded is skipped. For example, false, false and not yet downloaded still goes on to
        // request a download.
        if (!musicTrack.isDownloadable() && !musicTrack.isConvertable()) {
            if (musicTrack.hasBeenDownloaded()) {
                return;
            }
        }

        // Downloading the track transfers a lot of data on the internet.
        // -> We need to "guard" that request
        mActivity.getGuardActions().guardLargeInternetTransfer(new Runnable() {
            @Override
            public void run() {
                mActivity.getMusicLibrary().download(musicTrack.getRemoteIdentifier());
            }
        });;
    }

    public void cancelDownloadingTrack(MusicTrack musicTrack) {

        if (musicTrack == null) {
            return;
        }
        MusicLibrary lib = mActivity.getMusicLibrary();
        lib.cancelDownload(musicTrack.getRemoteIdentifier());
    }

    public void deleteLocalTrack(final MusicTrack musicTrack) {
        // musicTrack is not null-checked and is dereferenced inside the callback, so it must be
        // non-null whenever the guard runs it.
        mActivity.getGuardActions().guardMusicTrackDeleteLocally(musicTrack, new Runnable() {
            @Override
            public void run() {
                mActivity.getMusicLibrary().cancelDownload(musicTrack.getRemoteIdentifier());
            }
        });
    }

    public void deadTrack(final MusicTrack musicTrack) {
        mActivity.getGuardActions().guardMusicTrackDead(musicTrack, new Runnable() {
            @Override
            public void run() {
                // The given track is passed only to the guard. The callback gathers every dead
                // library track that has a remote identifier, and the Set drops duplicate
                // identifiers before one bulk delete request.
                Set<String> identifiers = new HashSet<String>();
                MusicLibrary library = mActivity.getMusicLibrary();
                for (MusicTrack track : library.getModel().getTitles()) {
                    if (track.getRemoteIdentifier() == null) continue;
                    if (!track.isDead()) continue;
                    identifiers.add(track.getRemoteIdentifier());
                }
                Log.d(TAG, "deleting all dead tracks on remote: " + identifiers);
                mActivity.getDataManager().deleteDeadTracks(identifiers, null);
            }
        });
    }

    public void deleteRemoteTrack(final MusicTrack musicTrack,
                                         GuardActions.GuardDialogListener listener) {
        // The outcome of the guard dialog is reported to the caller through listener.
        mActivity.getGuardActions().guardMusicTrackDeleteRemote(musicTrack, listener);
    }

    public void toggleFavorite(MusicTrack musicTrack) {

        if (musicTrack == null) {
            return;
        }
        MusicLibrary lib = mActivity.getMusicLibrary();
        String remoteIdentifier = musicTrack.getRemoteIdentifier();
        // A track with no remote identifier cannot be a favorite and is silently ignored.
        if (remoteIdentifier != null) {
            lib.toggleFavorite(remoteIdentifier);
        }
    }

    public void playTrackWithMediaService(final BaseMediaPlayerService<MusicTrack> mediaService,
                                          final MusicTrack track,
                                          final MainActivity.PlaylistSource source,
                                          final String playlistName, final List<MusicTrack> allTitles) {

        // Playback passes two guards in turn: restricted offline usage, then playback. The second
        // Runnable given to the offline guard stops the media service when it is non-null.
        mActivity.getGuardActions().guardRestrictedOfflineUsageAction(new Runnable() {
            @Override
            public void run() {
                mActivity.getGuardActions().guardPlayback(new Runnable() {
                    @Override
                    public void run() {

                        // The null checks sit inside the guards, so the guard checks still run for
                        // null arguments and only the playback itself is skipped.
                        if (track == null || source == null || mediaService == null) {
                            return;
                        }

                        // The service plays only if setPlaylist returns true, and the source is
                        // passed as its ordinal. The player screen is presented either way.
                        if (mActivity.getPlaylistManager().setPlaylist(allTitles, source.ordinal(), playlistName, track)) {
                            mediaService.play();
                        }

                        mActivity.getUIActions().presentPlayerActivity();
                    }
                });
            }
        }, new Runnable() {
            @Override
            public void run() {
                if (mediaService != null) {
                    mediaService.stop();
                }
            }
        });
    }
}
