/*
 * Keeps the app's music library state. It builds one MusicLibraryModel from the remote media's
 * track identifiers and a separate local model from tracks on the device. It keeps an ordered
 * favorites list, stored as a JSON array in the FileCache, and sends download requests to the
 * converter or the downloader. The constructor loads favorites, builds both models and registers
 * on the event bus before it turns event posting on, so nothing is posted during construction. New
 * remote media arrives through updateWithRemoteMedia, which rebuilds the model, removes favorites
 * that are no longer present and passes the media on. Every model or favorites change is announced
 * as a nested events subclass posted through EventUtils.
 */
package de.ixvara.tinnitracks.managers;

import android.content.Context;
import android.util.Log;

import com.lorrirel.managers.file.FileCache;
import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.JSONUtils;

import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.managers.music.MusicConverter;
import de.ixvara.tinnitracks.managers.music.MusicDownloadInfo;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicLibraryModel;
import de.ixvara.tinnitracks.models.MusicLibraryModelChanges;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class MusicLibrary {

    /**
     * Cache entry holding the favorites as a JSON array of identifier strings; it is read once in
     * loadCachedData and rewritten in full after every favorites change.
     */
    public static final String FILE_CACHE_KEY_FAVORITES = "MusicLibrary.favorites";

    private static final String TAG = "MusicLibrary";

    private final Context context;
    private final MusicConverter mConverter;
    private final MusicDownloader mDownloader;

    /*
     * State
     */
    private FileCache mFileCache;
    /**
     * Latest remote media. While it is null, identifier lookups return null, the model is empty
     * and isValidIdentifier rejects everything.
     */
    private APIMedia mRemoteMedia;
    /**
     * Device tracks, set only through updateWithLocalMedia; while this is null, mLocalModel is
     * null as well.
     */
    private List<MusicTrack> mLocalMediaItems;
    /**
     * Ordered identifier list that the favorites methods change in place; getFavorites hands out a
     * read-only view of this same list.
     */
    private List<String> mFavorites;
    /**
     * Model built only from device tracks and used for lookups by local identifier.
     */
    private MusicLibraryModel mLocalModel;
    /**
     * Remote-track model. updateModel replaces it as a whole and diffs the old instance against
     * the new one to decide which events fire.
     */
    private MusicLibraryModel mModel;
    /**
     * False while the constructor runs, so the first updateModel posts no events.
     */
    private boolean mFireEventsEnabled = false;
    private MusicErrorStorage mErrorStorage;

    public MusicLibrary(Context context, FileCache cache, APIMedia media, MusicConverter converter, MusicDownloader downloader) {
        this.context = context;
        this.mRemoteMedia = media;
        this.mConverter = converter;
        this.mDownloader = downloader;

        mFileCache = cache;
        // Created before the cache is read and the model is built, so error storage and favorites
        // share the same FileCache.
        mErrorStorage = new MusicErrorStorage(mFileCache);
        loadCachedData();
        // mModel is still null here, so the change diff compares the first model against null.
        updateModel();
        updateLocalModel();

        EventUtils.register(this);

        // fireEvent posts only from this point on.
        mFireEventsEnabled = true;
    }

    private FileCache getFileCache() {
        return mFileCache;
    }

    public MusicConverter getMusicConverter() {
        return mConverter;
    }

    private void setRemoteMedia(APIMedia media) {
        mRemoteMedia = media;
    }

    private APIMedia getRemoteMedia() {
        return mRemoteMedia;
    }

    public boolean hasRemoteMedia() {
        return getRemoteMedia() != null;
    }

    public MusicDownloader getMusicDownloader() {
        return mDownloader;
    }

    public MusicErrorStorage getErrorStorage() {
        return mErrorStorage;
    }

    /*
     * Cache + Data loading
     */
    private void loadCachedData() {
        mFavorites = null;

        // The favorites methods later call add, remove and clear on this list, so it must be
        // mutable.
        mFavorites = JSONUtils.listOfStrings(getFileCache().readJSONArrayFromEntry(FILE_CACHE_KEY_FAVORITES));
    }

    private void writeCacheData() {
        // Writing the whole list keeps the cached order identical to the in-memory order.
        JSONArray favoritesArray = new JSONArray(mFavorites);
        getFileCache().writeJSONArrayToEntry(favoritesArray, FILE_CACHE_KEY_FAVORITES);
    }

    public void updateWithLocalMedia(List<MusicTrack> tracks) {
        // Only the local model is rebuilt; no event is posted.
        mLocalMediaItems = tracks;
        updateLocalModel();
    }

    public void updateWithRemoteMedia(APIMedia remoteMedia) {
        // Remote media is compared by uploads hash. If the current media or its hash is null, the
        // update always runs. Otherwise it runs only when the new hash differs. Example: current
        // "a" and new "a" is skipped; new "b" is applied; new media of null is also applied,
        // because "a".equals(null) is false.
        final String familyToken = remoteMedia != null ? remoteMedia.getUploadsHash() : null;
        final String currentFamilyToken = mRemoteMedia != null ? mRemoteMedia.getUploadsHash() : null;

        boolean modelNeedsUpdate =
            ((currentFamilyToken == null) || ! currentFamilyToken.equals(familyToken));

        if (modelNeedsUpdate) {
            setRemoteMedia(remoteMedia);

            // The converter and error storage get the new media before the model is rebuilt, and
            // the downloader gets it last.
            getMusicConverter(). updateWithRemoteMedia(remoteMedia);
            getErrorStorage().updateWithRemoteMedia(remoteMedia);
            updateModel();
            // mFavorites itself is passed in, so nothing counts as added; only favorites whose
            // identifiers are missing from the new media are dropped and announced as removed.
            setFavorites(mFavorites);

            getMusicDownloader().updateWithRemoteMedia(remoteMedia);
        }
    }

    /**
     * Valid only if remote media exists and its identifier set contains the identifier; with no
     * remote media, every identifier is invalid.
     */
    private boolean isValidIdentifier(String identifier) {
        Set<String> identifiers = getRemoteMedia() == null ? null : getRemoteMedia().getAllIdentifiers();
        boolean isValid = identifiers != null && identifiers.contains(identifier);

        return isValid;
    }

    /*
     * Music Library model
     */

    private void updateModel() {
        // Identifiers come only from remote media; with none, the model is built from an empty
        // track list.
        List<String> identifiers = new ArrayList<>();

        if (getRemoteMedia() != null) {
            identifiers.addAll(getRemoteMedia().getAllIdentifiers());
        }

        // Identifiers without an uploaded track are skipped, so the model can hold fewer tracks
        // than there are identifiers.
        List<MusicTrack> tracks = musicTracksForIdentifiers(identifiers);
        MusicLibraryModel model = new MusicLibraryModel(tracks);

        // The diff has to be taken before mModel is overwritten, because it needs the previous
        // model.
        MusicLibraryModelChanges changes = new MusicLibraryModelChanges(mModel, model);

        mModel = model;

        // Once events are enabled, this general event fires on every call, even when the diff is
        // empty; the finer events below fire only for parts the diff reports.
        fireEvent(new events.MusicLibraryDidUpdateModelEvent(this));

        if (changes.isAlbumsDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelAlbumsEvent(this));
        }

        if (changes.isArtistsDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelArtistsEvent(this));
        }

        if (changes.isTitlesDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelTitlesEvent(this));
        }

        // Artists whose album lists changed get the per-artist event.
        for (String list: changes.getArtistAlbumsDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelArtistEvent(this, list));
        }

        // Artists whose track lists changed get the same per-artist event class, so one artist can
        // be announced twice in a single update.
        for (String list: changes.getArtistTracksDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelArtistEvent(this, list));
        }

        for (String list: changes.getAlbumTracksDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelAlbumEvent(this, list));
        }

        // The changed tracks are keyed by artist, with a list of album names for each artist; one
        // event is posted per artist and album pair.
        for (String artist: changes.getArtistAlbumTracksDidChange().keySet()) {
            for (String album: changes.getArtistAlbumTracksDidChange().get(artist)) {
                fireEvent(new events.MusicLibraryDidUpdateModelArtistAlbumEvent(this, artist, album));
            }
        }

        // Track-specific events follow, built from the same change sets used for the per-artist
        // and per-album events above.
        for (String list: changes.getArtistTracksDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelArtistTracksEvent(this, list));
        }

        for (String list: changes.getAlbumTracksDidChange()) {
            fireEvent(new events.MusicLibraryDidUpdateModelAlbumTracksEvent(this, list));
        }

        Map<String,List<String>> artistAlbumTracks = changes.getArtistAlbumTracksDidChange();
        for (String artist: artistAlbumTracks.keySet()) {
            for (String album: artistAlbumTracks.get(artist)) {
                fireEvent(new events.MusicLibraryDidUpdateModelArtistAlbumTracksEvent(this, artist, album));
            }
        }

        // Posted only when at least one track changed; a null set is skipped.
        Set<String> tracksChanged = changes.getTracksChanged();
        if (tracksChanged != null && tracksChanged.size() > 0) {
            fireEvent(new events.MusicLibraryDidChangeTracksData(this, tracksChanged));
        }
    }

    /**
     * Requests the artwork of each album in the current model from the downloader's ImageProvider
     * with an empty completion, so each result is ignored. Albums without an artwork URL, and a
     * null model, are skipped.
     */
    private void preDownloadAlbumArtworksAndTrackSpectrums() {
        final ImageProvider imageProvider = mDownloader.getImageProvider();

        if (mModel != null) {
            for (MusicAlbum album: mModel.getAlbums()) {
                URL url = album.getArtworkURL();

                if (url != null) {
                    final Resource resource = new Resource(url);
                    imageProvider.loadImage(resource, null, new ImageProvider.ImageProviderCompletion() {
                        @Override
                        public void onComplete(ImageProvider.ImageInfo imageInfo, ResourceResponse response) {
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilt from the full local list each time; a null list gives a null model.
     */
    private void updateLocalModel() {
        if (mLocalMediaItems != null) {
            mLocalModel = new MusicLibraryModel(mLocalMediaItems);
        } else {
            mLocalModel = null;
        }
    }

    /**
     * Maps a remote identifier to a device track in two steps. The uploaded track in the remote
     * media supplies a local identifier, which is then looked up in the local model. The result is
     * null if the media, the uploaded track or its local identifier is missing.
     */
    public MusicTrack localMusicTrackForIdentifier(String identifier) {
        String localIdentifier = null;
        APIUploadedTrack uploadedTrack =
            (mRemoteMedia == null) ? null :
                mRemoteMedia.getUploadedTrackForIdentifier(identifier);

        if (uploadedTrack != null) {
            localIdentifier = uploadedTrack.getLocalIdentifier();
        }

        if (localIdentifier != null) {
            return localMusicTrackForLocalIdentifier(localIdentifier);
        }

        return null;
    }

    public MusicTrack localMusicTrackForLocalIdentifier(String localIdentifier) {
        // Returns null when no local tracks have been supplied yet.
        if (mLocalModel != null) {
            return mLocalModel.getTitlesByLocalIdentifier().get(localIdentifier);
        } else{
            return null;
        }
    }

    public List<MusicTrack> musicTracksForIdentifiers(List<String> identifiers) {
        // Keeps the input order and drops identifiers without a track; an empty input gives an
        // empty list, never null.
        List<MusicTrack> tracks = new ArrayList<>();

        for (String identifier: identifiers) {
            MusicTrack track = musicTrackForIdentifier(identifier);

            if (track != null) {
                tracks.add(track);
            }
        }

        return tracks;
    }

    @Deprecated
    public MusicTrack musicTrackForIdentifier(String identifier) {
        // A new MusicTrack is built on each call, so two calls for the same identifier return
        // distinct objects; the result is null without remote media or when the identifier is
        // unknown.
        MusicDownloader downloader = getMusicDownloader();
        APIUploadedTrack track;
        APIMedia media = getRemoteMedia();

        if(media != null) {
            track = media.getUploadedTrackForIdentifier(identifier);

            if (track != null) {
                return new MusicTrack(context, track, downloader);
            }
        }

        return null;
    }

    public MusicLibraryModel getModel() { return mModel; }
    public MusicLibraryModel getLocalModel() { return mLocalModel; }

    /*
     * Downloading
     */

    public MusicDownloadInfo download(String identifier) {
        // The order of the checks matters. A track flagged for reconversion is converted even if
        // it is downloadable. Otherwise a downloadable track is fetched directly, and only a track
        // that is not downloadable but convertible is converted first. The result is null for an
        // unknown track, when neither path applies, or when conversion does not start.
        MusicTrack track = musicTrackForIdentifier(identifier);
        MusicDownloadInfo downloadInfo = null;

        if (track == null) {
            Log.e(TAG, "no music track for identifier! " + identifier);
        } else if (track.shouldReconvert()) {
            downloadInfo = convertAndDownloadTrack(track);
        } else if (track.isDownloadable()) {
            Log.d(TAG, "downloading music track...");
            downloadInfo = getMusicDownloader().downloadWithIdentifier(identifier);
        } else if (track.isConvertable()) {
            downloadInfo = convertAndDownloadTrack(track);
        } else {
            Log.e(TAG, "track is not downloadable nor convertable! " + identifier);
        }

        return downloadInfo;
    }

    private MusicDownloadInfo convertAndDownloadTrack(MusicTrack track) {
        MusicDownloadInfo downloadInfo = null;

        Log.d(TAG, "converting music track (remote) and adding download that will start " +
                "after conversion has finished...");

        // The download is queued under the track's remote identifier right after conversion is
        // requested, not from a conversion callback.
        MusicConversionInfo ci = mConverter.convertMusicTrack(track, false);

        // The assertion only flags a null result; the if below still handles that case.
        DebugUtils.assertTrue(ci != null, "we should have a non null conversionInfo here");

        if (ci != null) {
            String remoteIdentifier = track.getRemoteIdentifier();
            downloadInfo = getMusicDownloader().downloadWithIdentifier(remoteIdentifier);
        } else {
            Log.d(TAG, "did not trigger conversion! download not triggered, too!");
        }

        return downloadInfo;
    }

    public void cancelDownload(String identifier) {
        // Both single and bulk cancellation go through the converter, not the downloader.
        mConverter.cancelDownloadForIdentifier(identifier);
    }

    public void cancelDownload(Set<String> identifiers) {
        // An empty set cancels nothing.
        for (String identifier: identifiers) {
            cancelDownload(identifier);
        }
    }

    public boolean cancelAllDownloads() {
        return mConverter.cancelAllDownloads();
    }

    public boolean cancelAllUploads() {
        // Passes through the result of the converter's cancelAllLocal unchanged.
        return mConverter.cancelAllLocal();
    }

    /*
     * Favorites List
     */
    public void addFavorite(String identifier) {
        // A favorite that is already present causes neither a cache write nor events. A new one is
        // appended at the end, whereas setFavorites uses the caller's order.
        if (mFavorites.contains(identifier) == false) {
            mFavorites.add(identifier);

            writeCacheData();

            // Events go out in the order add, change, then the list-wide update.
            fireEvent(new events.MusicLibraryDidAddFavoriteEvent(this, identifier));
            fireEvent(new events.MusicLibraryDidChangeFavoriteEvent(this, identifier));
            fireEvent(new events.MusicLibraryDidUpdateFavoritesEvent(this));
        }
    }

    public void removeFavorite(String identifier) {
        // An identifier that is not a favorite causes no write and no events.
        if (mFavorites.contains(identifier)) {
            mFavorites.remove(identifier);

            writeCacheData();

            // Events go out in the order remove, change, then update, while setFavorites posts
            // change before remove.
            fireEvent(new events.MusicLibraryDidRemoveFavoriteEvent(this, identifier));
            fireEvent(new events.MusicLibraryDidChangeFavoriteEvent(this, identifier));
            fireEvent(new events.MusicLibraryDidUpdateFavoritesEvent(this));
        }
    }

    public void toggleFavorite(String identifier) {
        // Each branch writes the cache and posts its own events.
        if (mFavorites.contains(identifier)) {
            removeFavorite(identifier);
        } else {
            addFavorite(identifier);
        }
    }

    public void setFavorites(List<String> favorites) {
        // Posts events by default.
        setFavorites(favorites, true);
    }

    public List<String> getFavorites() {
        // The view follows later changes to mFavorites, and any attempt to modify it throws
        // UnsupportedOperationException.
        return Collections.unmodifiableList(mFavorites);
    }

    public void setFavorites(List<String> favorites, boolean fireNotifyEvents) {
        // Replaces the list with the valid identifiers from favorites, in the given order.
        // Example: current [a, b] and input [c, a, x], where x is not in the remote media, gives
        // [c, a], with added [c] and removed {b}. The cache is written even when nothing changed.
        Log.d(TAG, "changing favorites order: " + favorites);

        List<String> added = new ArrayList<>();
        // Starts with every current favorite; each one that is kept is taken out, leaving those
        // dropped by this call.
        Set<String> removed = new HashSet<>(mFavorites);
        List<String> filteredFavorites = new ArrayList<>();

        for (String identifier: favorites) {
            // Invalid identifiers are skipped silently; without remote media, every favorite is
            // dropped.
            if (isValidIdentifier(identifier)) {
                filteredFavorites.add(identifier);

                if (mFavorites.contains(identifier)) {
                    removed.remove(identifier);
                } else {
                    // mFavorites is unchanged during the loop, so a new identifier that appears
                    // twice in the input is kept twice and also listed twice in added.
                    added.add(identifier);
                }
            }
        }

        // Clearing waits until after the loop because favorites can be mFavorites itself, as in
        // updateWithRemoteMedia; clearing earlier would empty the input.
        mFavorites.clear();
        mFavorites.addAll(filteredFavorites);

        writeCacheData();

        if (fireNotifyEvents) {
            for (String identifier: removed) {
                // For each identifier, the change event comes before the remove or add event.
                fireEvent(new events.MusicLibraryDidChangeFavoriteEvent(this, identifier));
                fireEvent(new events.MusicLibraryDidRemoveFavoriteEvent(this, identifier));
            }

            for (String identifier: added) {
                fireEvent(new events.MusicLibraryDidChangeFavoriteEvent(this, identifier));
                fireEvent(new events.MusicLibraryDidAddFavoriteEvent(this, identifier));
            }

            // A pure reorder has nothing in added or removed, so it posts no list-wide event.
            if (added.size() > 0 || removed.size() > 0) {
                fireEvent(new events.MusicLibraryDidUpdateFavoritesEvent(this));
            }
        }
    }

    public boolean isFavorite(String identifier) {
        return mFavorites.contains(identifier);
    }

    /*
     * Event posting will only occur when construction of this instance is finished.
     */
    private void fireEvent(EventUtils.SenderEvent<?> event) {
        if (mFireEventsEnabled) {
            // Events raised while posting is disabled are dropped, not queued.
            EventUtils.post(event);
        }
    }

    /*
     * Event classes
     */
    public final static class events {
        /**
         * Base class for every library event; the sender is the MusicLibrary instance.
         */
        public static abstract class MusicLibraryEvent extends EventUtils.SenderEvent<MusicLibrary> {
            public MusicLibraryEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateModelEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelAlbumsEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateModelAlbumsEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelArtistsEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateModelArtistsEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelTitlesEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateModelTitlesEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelAlbumEvent extends MusicLibraryEvent {
            public final String albumName;

            public MusicLibraryDidUpdateModelAlbumEvent(MusicLibrary lib, String albumName) {
                super(lib);
                this.albumName = albumName;
            }
        }

        public final static class MusicLibraryDidUpdateModelAlbumTracksEvent extends MusicLibraryEvent {
            public final String albumName;

            public MusicLibraryDidUpdateModelAlbumTracksEvent(MusicLibrary lib, String albumName) {
                super(lib);
                this.albumName = albumName;
            }
        }

        public final static class MusicLibraryDidUpdateModelArtistEvent extends MusicLibraryEvent {
            public final String artistName;

            public MusicLibraryDidUpdateModelArtistEvent(MusicLibrary lib, String artistName) {
                super(lib);
                this.artistName = artistName;
            }
        }

        public final static class MusicLibraryDidUpdateModelArtistAlbumsEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateModelArtistAlbumsEvent(MusicLibrary lib) { super(lib); }
        }

        public final static class MusicLibraryDidUpdateModelArtistTracksEvent extends MusicLibraryEvent {
            public final String artistName;

            public MusicLibraryDidUpdateModelArtistTracksEvent(MusicLibrary lib, String artistName) {
                super(lib);
                this.artistName = artistName;
            }
        }

        public final static class MusicLibraryDidUpdateModelArtistAlbumEvent extends MusicLibraryEvent {
            public final String artistName;
            public final String albumName;

            public MusicLibraryDidUpdateModelArtistAlbumEvent(MusicLibrary lib, String artistName, String albumName) {
                super(lib);
                this.artistName = artistName;
                this.albumName = albumName;
            }
        }

        public final static class MusicLibraryDidUpdateModelArtistAlbumTracksEvent extends MusicLibraryEvent {
            public final String artistName;
            public final String albumName;

            public MusicLibraryDidUpdateModelArtistAlbumTracksEvent(MusicLibrary lib, String artistName, String albumName) {
                super(lib);
                this.artistName = artistName;
                this.albumName = albumName;
            }
        }

        public final static class MusicLibraryDidChangeTracksData extends MusicLibraryEvent {
            public final Set<String> changedTracks;

            public MusicLibraryDidChangeTracksData(MusicLibrary lib, Set<String> identifiers) {
                super(lib);
                // unmodifiableSet wraps the given set without copying it, so later changes to that
                // set show through the event.
                this.changedTracks = Collections.unmodifiableSet(identifiers);
            }
        }

        public final static class MusicLibraryDidChangeFavoriteEvent extends MusicLibraryEvent {
            public final String identifier;

            public MusicLibraryDidChangeFavoriteEvent(MusicLibrary lib, String id) {
                super(lib);
                identifier = id;
            }
        }

        public final static class MusicLibraryDidAddFavoriteEvent extends MusicLibraryEvent {
            public final String identifier;

            public MusicLibraryDidAddFavoriteEvent(MusicLibrary lib, String id) {
                super(lib);
                identifier = id;
            }
        }

        public final static class MusicLibraryDidRemoveFavoriteEvent extends MusicLibraryEvent {
            public final String identifier;

            public MusicLibraryDidRemoveFavoriteEvent(MusicLibrary lib, String id) {
                super(lib);
                identifier = id;
            }
        }

        public final static class MusicLibraryDidUpdateFavoritesEvent extends MusicLibraryEvent {
            public MusicLibraryDidUpdateFavoritesEvent(MusicLibrary library) { super(library); }
        }

    }
}
