/*
 * Keeps the media player's playlist in step with the music library and downloads. Handlers for
 * favorite updates, download state changes and removals call updatePlaylist, which rebuilds the
 * track list for the service's current source and params, drops unplayable tracks and hands the
 * result to setPlaylist. setPlaylist compares the new list with the service's current source,
 * params, playlist and song. It only replaces the playlist, and posts
 * PlaylistManagerDidUpdatePlaylistEvent, when something differs or the player is not playing.
 * Separate checks stop playback when the playing streamed track is removed, or when its favorite
 * state flips while the favorites playlist plays.
 */
package de.ixvara.tinnitracks.managers;

import android.text.TextUtils;

import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.Playlist;
import de.ixvara.tinnitracks.models.MusicLibraryModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManager implements EventUtils.EventSubscriber {
    public static final String TAG = "PlaylistManager";

    private final MyApplication myApplication;
    /**
     * Controller bound to this subscriber; init and deinit start and stop delivery to the onEvent
     * handlers below.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    public PlaylistManager(MyApplication application) {
        myApplication = application;

        // Listening starts in the constructor, so events are handled as soon as the manager
        // exists; calling init after deinit resumes them.
        init();
    }

    public void init() {
        getEventController().startListeningToEvents();
    }

    public void deinit() {
        getEventController().stopListeningToEvents();
    }

    private void stopPlaybackIfPlayingRemovedTrack(MusicDownloader.events.MusicDownloaderDidRemove event) {
        if (event.isSender(myApplication.getDataManager().getMusicDownloader())) {
            BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();

            // Without a service nothing is playing, so there is nothing to stop.
            if (mediaPlayerService != null) {
                MusicDownloadInfo info = event.info;
                MusicPlayerItem currentSong = mediaPlayerService.getCurrentSong();
                if (currentSong != null) {
                    // An item with a file plays from local storage and is left alone; only items
                    // without a file are compared with the removed download's identifier.
                    if (currentSong.getFile() != null) {
                        // playing local asset
                        return;
                    }

                    if (currentSong.getIdent().equals(info.getIdentifier())) {
                        mediaPlayerService.stop();
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the playlist for the current playlist source, keeping only playable tracks.
     */
    public void updatePlaylist() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();

        if (mediaPlayerService != null) {
            // The current song is passed on to setPlaylist as the track to keep, and the source
            // and params are reused so the rebuilt list covers what the service already plays.
            MusicPlayerItem currentSong = mediaPlayerService.getCurrentSong();
            int playlistSource = mediaPlayerService.getPlaylistSource();
            String playlistParams = mediaPlayerService.getPlaylistParams();

            ArrayList<MusicTrack> unfilteredPlaylist = null;

            MusicLibraryModel musicLibraryModel = myApplication.getDataManager().getMusicLibrary().getModel();
            if (musicLibraryModel != null) {
                // The stored int is a PlaylistSource ordinal; a value outside values() throws
                // ArrayIndexOutOfBoundsException here.
                MainActivity.PlaylistSource source = MainActivity.PlaylistSource.values()[playlistSource];

                IndexPathModel indexPathModel = null;
                switch (source) {
                    case ALBUM:
                        indexPathModel = MusicLibaryUtils.indexPathModelFromLibraryModel(myApplication, musicLibraryModel, MusicLibaryUtils.MODE.ALBUM_TITLES, playlistParams, null);
                        // The ordered items are copied through a raw List, so they must be
                        // MusicTrack instances for the filter loop below to work.
                        unfilteredPlaylist = new ArrayList<>((List) indexPathModel.getOrderedUserItems());
                        break;

                    case TITLE:
                        indexPathModel = MusicLibaryUtils.indexPathModelFromLibraryModel(myApplication, musicLibraryModel, MusicLibaryUtils.MODE.TITLES, playlistParams, null);
                        unfilteredPlaylist = new ArrayList<>((List) indexPathModel.getOrderedUserItems());
                        break;

                    case INTERPRET:
                        indexPathModel = MusicLibaryUtils.indexPathModelFromLibraryModel(myApplication, musicLibraryModel, MusicLibaryUtils.MODE.ARTIST_TITLES, playlistParams, null);
                        unfilteredPlaylist = new ArrayList<>((List) indexPathModel.getOrderedUserItems());
                        break;

                    // Only the favorites mode needs the favorite identifiers as an extra argument;
                    // the other modes pass null.
                    case FAVORITE:
                        List<String> favorites = myApplication.getDataManager().getMusicLibrary().getFavorites();
                        indexPathModel = MusicLibaryUtils.indexPathModelFromLibraryModel(myApplication, musicLibraryModel, MusicLibaryUtils.MODE.FAVORITES, playlistParams, favorites);
                        unfilteredPlaylist = new ArrayList<>((List) indexPathModel.getOrderedUserItems());
                        break;

                    // Any other source, like a missing library model, leaves unfilteredPlaylist
                    // null, and the method returns without touching the service.
                    default:
                        break;
                }
            }


            if (unfilteredPlaylist == null) {
                return;
            }

            // Keeps order and drops tracks whose isPlayable is false; e.g. five tracks with two
            // unplayable give a three-track playlist.
            List<MusicTrack> filteredPlaylist = new ArrayList<>();
            for (MusicTrack musicTrack : unfilteredPlaylist) {
                if (musicTrack.isPlayable()) {
                    filteredPlaylist.add(musicTrack);
                }
            }

            setPlaylist(filteredPlaylist, playlistSource, playlistParams, currentSong);
        }
    }

    /**
     *
     * @return if we changed the playlist
     */
    public boolean setPlaylist(List<MusicTrack> playlist, int playlistSource, String playlistParams, MusicPlayerItem nextTrack) {
        // The service is used without a null check, so this must only be called while the media
        // player service exists.
        BaseMediaPlayerService mediaPlayerService = myApplication.getMediaPlayerService();

        int oldPlaylistSource = mediaPlayerService.getPlaylistSource();
        Playlist oldPlaylist = mediaPlayerService.getPlaylist();
        String oldPlaylistParams = mediaPlayerService.getPlaylistParams();
        MusicPlayerItem oldNextTrack = mediaPlayerService.getCurrentSong();

        boolean oldHasPlaylist = oldPlaylist != null;
        boolean oldHasNextTrack = oldNextTrack != null;

        boolean needSetPlaylist;

        boolean playlistSourceChanged = playlistSource != oldPlaylistSource || !TextUtils.equals(playlistParams, oldPlaylistParams);
        // A null nextTrack or no current song counts as unchanged; only two non-null items with
        // different idents count as a change.
        boolean nextTrackChanged = oldHasNextTrack && nextTrack != null && !oldNextTrack.getIdent().equals(nextTrack.getIdent());
        // True only when an old playlist exists and isIdenticalTo reports that it differs from the
        // new list.
        boolean underlyingDataMightHaveChanged = !(oldPlaylist == null || oldPlaylist.isIdenticalTo(playlist));

        // The playlist is left alone only while playing, with a current song and an existing
        // playlist, and with the same next track, source, params and list content. E.g. a rebuild
        // that yields an identical list for the same source leaves playback running. Any
        // difference, or a paused player, resets the playlist.
        if (mediaPlayerService.isPlaying() &&
                oldHasNextTrack &&
                !nextTrackChanged &&
                oldHasPlaylist &&
                !playlistSourceChanged &&
                !underlyingDataMightHaveChanged) {
            needSetPlaylist = false;
        } else {
            mediaPlayerService.setPlaylist(playlist, playlistSource, playlistParams, nextTrack);
		    // Posted only after the service has taken the new playlist, so subscribers see the
		    // updated state.
		    EventUtils.post(new events.PlaylistManagerDidUpdatePlaylistEvent(this));
            needSetPlaylist = true;
        }
        return needSetPlaylist;
    }

    // events

    public static final class events {
        /**
         * Common base so subscribers can match any event sent by a PlaylistManager and check its
         * sender.
         */
        public static abstract class PlaylistManagerEvent extends EventUtils.SenderEvent<PlaylistManager> {
            public PlaylistManagerEvent(PlaylistManager sender) {
                super(sender);
            }
        }

        public static final class PlaylistManagerDidUpdatePlaylistEvent extends PlaylistManagerEvent {
			public PlaylistManagerDidUpdatePlaylistEvent(PlaylistManager sender) {
				super(sender);
			}
		}
    }

    // subscriber

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber t) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber t) {
    }

    public void onEvent(MusicLibrary.events.MusicLibraryDidUpdateFavoritesEvent event) {
        if (event.isSender(myApplication.getDataManager().getMusicLibrary())) {
            updatePlaylist();
        }
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidUpdateState event) {
        if (event.isSender(myApplication.getDataManager().getMusicDownloader())) {
            updatePlaylist();
        }
    }

    public void onEvent(MusicDownloader.events.MusicDownloaderDidRemove event) {
        if (event.isSender(myApplication.getDataManager().getMusicDownloader())) {
            // The playlist is rebuilt first; then playback stops if the removed download was the
            // streamed track now playing.
            updatePlaylist();
            stopPlaybackIfPlayingRemovedTrack(event);
        }
    }

    public void onEvent(MusicLibrary.events.MusicLibraryDidChangeFavoriteEvent event) {
        if (event.isSender(myApplication.getDataManager().getMusicLibrary())) {
            BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();

            if (mediaPlayerService == null) return;

            MusicPlayerItem currentSong = mediaPlayerService.getCurrentSong();
            int playlistSource = mediaPlayerService.getPlaylistSource();
            // Only stops playback; the list itself is rebuilt when
            // MusicLibraryDidUpdateFavoritesEvent reaches the handler above.
            if (currentSong != null && currentSong.getIdent().equals(event.identifier) && playlistSource == MainActivity.PlaylistSource.FAVORITE.ordinal()) {
                // the favorite state of the current song changed while playing the favorites playlist
                mediaPlayerService.stop();
            }
        }
    }
}
