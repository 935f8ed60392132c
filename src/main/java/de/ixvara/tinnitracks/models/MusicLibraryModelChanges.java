/*
 * Compares two library models and records, level by level, what was added and removed: titles by
 * remote identifier, artists and albums by name, then per artist its albums and tracks, per artist
 * and album the tracks, and per album the tracks. Each level compares the key sets of both sides;
 * keys found on both sides are carried to the next, finer comparison, so an artist's albums are
 * only compared when that artist exists on both sides. Tracks found on both sides are finally
 * compared field by field with musicTrackHasChangedFrom, and those that differ go into a set. All
 * results are computed once in the constructor and read through getters.
 */
package de.ixvara.tinnitracks.models;

import de.ixvara.tinnitracks.models.remote.APIConvertedTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Diff of a MusicLibraryModel
 */
public class MusicLibraryModelChanges {
    /**
     * True only when titles were added or removed; titles whose fields changed are reported in
     * tracksChanged instead.
     */
    private final boolean titlesDidChange;
    /**
     * Remote identifiers found only in the new model; titlesRemoved holds those found only in the
     * old one.
     */
    private final List<String> titlesAdded;
    private final List<String> titlesRemoved;

    /**
     * The three did-change flags are set only by additions and removals, never by content changes.
     */
    private final boolean albumsDidChange;
    private final List<String> albumsAdded;
    private final List<String> albumsRemoved;
    private final boolean artistsDidChange;
    private final List<String> artistsAdded;
    private final List<String> artistsRemoved;

    /**
     * Names of artists present on both sides whose set of album names differs.
     */
    private final List<String> artistAlbumsDidChange;
    /**
     * Keyed by artist name with album names as values; an artist gets an entry only when its list
     * would be non-empty, so a missing key means no change.
     */
    private final Map<String, List<String>> artistAlbumsAdded;
    private final Map<String, List<String>> artistAlbumsRemoved;

    /**
     * Artist names present on both sides whose set of track remote identifiers differs; the paired
     * maps list those identifiers per artist.
     */
    private final List<String> artistTracksDidChange;
    private final Map<String, List<String>> artistTracksAdded;
    private final Map<String, List<String>> artistTracksRemoved;

    /**
     * Artist name mapped to the names of that artist's albums whose tracks changed; only albums
     * that exist under the artist on both sides are compared.
     */
    private final Map<String, List<String>> artistAlbumTracksDidChange;
    /**
     * Artist name, then album name, then remote identifiers of the tracks added to that album.
     */
    private final Map<String, Map<String, List<String>>> artistAlbumTracksAdded;
    private final Map<String, Map<String, List<String>>> artistAlbumTracksRemoved;

    /**
     * Album names present on both sides whose track remote identifiers differ, compared on the
     * model's album map independently of artists.
     */
    private final List<String> albumTracksDidChange;
    private final Map<String, List<String>> albumTracksAdded;
    private final Map<String, List<String>> albumTracksRemoved;

    /**
     * Remote identifiers of tracks present on both sides for which musicTrackHasChangedFrom
     * returned true.
     */
    private final Set<String> tracksChanged;


    /**
     * Example: old titles {A, B} and new titles {B, C} give titlesAdded [C], titlesRemoved [A],
     * and only B is checked for content changes. The order of every added or removed list follows
     * the key iteration order of the compared maps, not the sorted order of the models.
     */
    public MusicLibraryModelChanges(MusicLibraryModel old, MusicLibraryModel _new){

        // A null model is replaced by one built from a null title list, so both sides can be read
        // through the same getters below.
        if (old == null){
            old = new MusicLibraryModel(null);
        }

        if (_new == null){
            _new = new MusicLibraryModel(null);
        }

        boolean _titlesDidChange = false;
        List<String> _titlesAdded = new ArrayList<String>();
        List<String> _titlesRemoved = new ArrayList<String>();
        // Identifiers present on both sides, kept for the content check at the end of the
        // constructor.
        List<String> titleRemoteIdentifiersToEvaluate = new ArrayList<String>();


        boolean _artistsDidChange = false;
        List<String> _artistsAdded = new ArrayList<String>();
        List<String> _artistsRemoved = new ArrayList<String>();
        List<String> artistNamesToEvaluate = new ArrayList<String>();

        // Check which titles have been added
        for (String remoteIdentifier: _new.getTitlesByRemoteIdentifier().keySet()){

            if (old.getTitlesByRemoteIdentifier().containsKey(remoteIdentifier) == false){
                _titlesAdded.add(remoteIdentifier);
            }

        }

        // Check which titles have been removed
        for (String remoteIdentifier: old.getTitlesByRemoteIdentifier().keySet()){

            if (_new.getTitlesByRemoteIdentifier().containsKey(remoteIdentifier) == false){
                _titlesRemoved.add(remoteIdentifier);
            }
            else {
                // Present on both sides, so this title is compared field by field later.
                titleRemoteIdentifiersToEvaluate.add(remoteIdentifier);
            }

        }

        // With the example above, one added plus one removed gives 2 > 0, so the flag is true.
        _titlesDidChange = (_titlesAdded.size() + _titlesRemoved.size() > 0);

        // Check which artists have been added
        for (String artistName: _new.getArtistsByName().keySet()){

            if (old.getArtistsByName().containsKey(artistName) == false){
                _artistsAdded.add(artistName);
            }

        }

        // Check which artists have been removed
        for (String artistName: old.getArtistsByName().keySet()){

            if (_new.getArtistsByName().containsKey(artistName) == false){
                _artistsRemoved.add(artistName);
            }
            else {
                // Only artists present on both sides are compared at the artist-album and
                // artist-track levels; a wholly added or removed artist adds nothing to those
                // maps.
                artistNamesToEvaluate.add(artistName);
            }

        }

        _artistsDidChange = (_artistsAdded.size() + _artistsRemoved.size() > 0);

        boolean _albumsDidChange = false;
        List<String> _albumsAdded = new ArrayList<String>();
        List<String> _albumsRemoved = new ArrayList<String>();
        List<String> albumNamesToEvaluate = new ArrayList<String>();


        // Check which albums have been added
        for (String albumName: _new.getAlbumsByName().keySet()){

            if (old.getAlbumsByName().containsKey(albumName) == false){
                _albumsAdded.add(albumName);
            }

        }

        // Check which albums have been removed
        for (String albumName: old.getAlbumsByName().keySet()){

            if (_new.getAlbumsByName().containsKey(albumName) == false){
                _albumsRemoved.add(albumName);
            }
            else {
                albumNamesToEvaluate.add(albumName);
            }

        }

        // All top-level comparisons are done here; the steps below only refine names that both
        // models share.
        _albumsDidChange = (_albumsAdded.size() + _albumsRemoved.size() > 0);


        // Compute changed album for artists
        final Map<String, List<String>> _artistAlbumsAdded = new HashMap<String, List<String>>();
        final Map<String, List<String>> _artistAlbumsRemoved = new HashMap<String, List<String>>();
        final Map<String, List<String>>  artistAlbumNamesToEvaluate = new HashMap<String, List<String>>();
        final List<String> _artistAlbumsDidChange = new ArrayList<String>();

        // Example: artist X with old albums {P, Q} and new albums {Q, R} gives artistAlbumsAdded
        // {X: [R]}, artistAlbumsRemoved {X: [P]}, and Q moves on to the per-album track
        // comparison.
        for (String artistName: artistNamesToEvaluate){

            // Both lookups find an artist, because the name was taken from the old keys and
            // confirmed in the new map.
            final MusicArtist old128 = old.getArtistsByName().get(artistName);
            final MusicArtist _new128 = _new.getArtistsByName().get(artistName);

            final List<String> _addedPerArtist = new ArrayList<String>();
            final List<String> _removedPerArtist = new ArrayList<String>();
            final List<String> _contentEvaluatePerArtist = new ArrayList<String>();

            // Check which albums have been added
            for (String albumName: _new128.getAlbumsByName().keySet()){

                if (old128.getAlbumsByName().containsKey(albumName) == false){
                    _addedPerArtist.add(albumName);
                }

            }

            // Check which albums have been removed
            for (String albumName: old128.getAlbumsByName().keySet()){

                if (_new128.getAlbumsByName().containsKey(albumName) == false){
                    _removedPerArtist.add(albumName);
                }
                else {
                    _contentEvaluatePerArtist.add(albumName);
                }

            }

            // Only non-empty lists are stored, so callers can treat a missing key as no change for
            // that artist.
            if (_addedPerArtist.size() > 0){
                _artistAlbumsAdded.put(artistName, _addedPerArtist);
            }

            if (_removedPerArtist.size() > 0){
                _artistAlbumsRemoved.put(artistName, _removedPerArtist);
            }

            if (_contentEvaluatePerArtist.size() > 0){
                artistAlbumNamesToEvaluate.put(artistName, _contentEvaluatePerArtist);
            }

            // The artist counts as changed when it gained or lost at least one album.
            if (_addedPerArtist.size() + _removedPerArtist.size() > 0){
                _artistAlbumsDidChange.add(artistName);
            }

        }

        // Compute changed tracks for artists
        final Map<String, List<String>> _artistTracksAdded = new HashMap<String, List<String>>();
        final Map<String, List<String>> _artistTracksRemoved = new HashMap<String, List<String>>();
        final Map<String, List<String>>  artistTitleIDsToEvaluate = new HashMap<String, List<String>>();
        final List<String> _artistTracksDidChange = new ArrayList<String>();

        // Repeats the artist comparison on track remote identifiers instead of album names.
        for (String artistName: artistNamesToEvaluate){

            final MusicArtist old128 = old.getArtistsByName().get(artistName);
            final MusicArtist _new128 = _new.getArtistsByName().get(artistName);

            final List<String> _addedPerArtist = new ArrayList<String>();
            final List<String> _removedPerArtist = new ArrayList<String>();
            final List<String> _contentEvaluatePerArtist = new ArrayList<String>();

            // Check which tracks have been added for the artist
            for (String rid: _new128.getTracksByRemoteIdentifier().keySet()){

                if (old128.getTracksByRemoteIdentifier().containsKey(rid) == false){
                    _addedPerArtist.add(rid);
                }

            }

            // Check which tracks have been removed for the artist
            for (String rid: old128.getTracksByRemoteIdentifier().keySet()){

                if (_new128.getTracksByRemoteIdentifier().containsKey(rid) == false){
                    _removedPerArtist.add(rid);
                }
                else {
                    _contentEvaluatePerArtist.add(rid);
                }

            }

            if (_addedPerArtist.size() > 0){
                _artistTracksAdded.put(artistName, _addedPerArtist);
            }

            if (_removedPerArtist.size() > 0){
                _artistTracksRemoved.put(artistName, _removedPerArtist);
            }

            if (_contentEvaluatePerArtist.size() > 0){
                artistTitleIDsToEvaluate.put(artistName, _contentEvaluatePerArtist);
            }

            // The artist counts as changed when it gained or lost at least one track.
            if (_addedPerArtist.size() + _removedPerArtist.size() > 0){
                _artistTracksDidChange.add(artistName);
            }

        }

        // Compute for each artist and albums which tracks have been added/removed/evaluated

        final Map<String, Map<String, List<String>>> _artistAlbumTracksAdded = new HashMap<String, Map<String, List<String>>>();
        final Map<String, Map<String, List<String>>> _artistAlbumTracksRemoved = new HashMap<String, Map<String, List<String>>>();
        final Map<String, Map<String, List<String>>> artistAlbumTracksToEvaluate = new HashMap<String, Map<String, List<String>>>();
        final Map<String, List<String>> _artistAlbumTracksDidChange = new HashMap<String, List<String>>();

        // Only artists sharing at least one album name on both sides appear as keys here, because
        // empty lists were never stored.
        for (String artistName: artistAlbumNamesToEvaluate.keySet()){

            final MusicArtist old128 = old.getArtistsByName().get(artistName);
            final MusicArtist _new128 = _new.getArtistsByName().get(artistName);
            final List<String> albumNames = artistAlbumNamesToEvaluate.get(artistName);
            final Map<String, List<String>> artistDidAddTracks = new HashMap<String, List<String>>();
            final Map<String, List<String>> artistDidRemoveTracks = new HashMap<String, List<String>>();
            final Map<String, List<String>> artistAlbumTracksMustBeEvaluated = new HashMap<String, List<String>>();
            final List<String> _artistAlbumsWithChangedTracks = new ArrayList<String>();

            for (String albumName: albumNames){

                // Both albums exist, because each album name came from the old artist's keys and
                // was confirmed in the new artist's map.
                final MusicAlbum old128Album = old128.getAlbumsByName().get(albumName);
                final MusicAlbum new128Album = _new128.getAlbumsByName().get(albumName);
                final List<String> _didAddTracks = new ArrayList<String>();
                final List<String> _didRemoveTracks = new ArrayList<String>();
                final List<String> _mustContentEvaluateTracks = new ArrayList<String>();

                // Check which tracks have been added
                for (String rid: new128Album.getTracksByRemoteIdentifier().keySet()){

                    if (old128Album.getTracksByRemoteIdentifier().containsKey(rid) == false){
                        _didAddTracks.add(rid);
                    }

                }

                // Check which tracks have been removed
                for (String rid: old128Album.getTracksByRemoteIdentifier().keySet()){

                    if (new128Album.getTracksByRemoteIdentifier().containsKey(rid) == false){
                        _didRemoveTracks.add(rid);
                    }
                    else {
                        _mustContentEvaluateTracks.add(rid);
                    }

                }

                if (_didAddTracks.size() > 0){
                    artistDidAddTracks.put(albumName, _didAddTracks);
                }

                if (_didRemoveTracks.size() > 0){
                    artistDidRemoveTracks.put(albumName, _didRemoveTracks);
                }

                if (_mustContentEvaluateTracks.size() > 0){
                    artistAlbumTracksMustBeEvaluated.put(albumName, _mustContentEvaluateTracks);
                }

                // In the example, album Q is listed under X only if X's copy of Q gained or lost
                // tracks.
                if (_didAddTracks.size() + _didRemoveTracks.size() > 0){
                    _artistAlbumsWithChangedTracks.add(albumName);
                }

            }

            // Inner maps are stored only when non-empty, matching the rule of the other levels.
            if (artistDidAddTracks.size() > 0){
                _artistAlbumTracksAdded.put(artistName, artistDidAddTracks);
            }

            if (artistDidRemoveTracks.size() > 0){
                _artistAlbumTracksRemoved.put(artistName, artistDidRemoveTracks);
            }

            if (artistAlbumTracksMustBeEvaluated.size() > 0){
                artistAlbumTracksToEvaluate.put(artistName, artistAlbumTracksMustBeEvaluated);
            }

            if (_artistAlbumsWithChangedTracks.size() > 0){
                _artistAlbumTracksDidChange.put(artistName, _artistAlbumsWithChangedTracks);
            }

        }

        // Compute changed tracks for albums
        final Map<String, List<String>> _albumTracksAdded = new HashMap<String, List<String>>();
        final Map<String, List<String>> _albumTracksRemoved = new HashMap<String, List<String>>();
        final Map<String, List<String>>  albumTitleIDsToEvaluate = new HashMap<String, List<String>>();
        final List<String> _albumTracksDidChange = new ArrayList<String>();

        // Uses the model's top-level album map, so this result is independent of which artist an
        // album belongs to.
        for (String albumName: albumNamesToEvaluate){

            final MusicAlbum old128Album = old.getAlbumsByName().get(albumName);
            final MusicAlbum new128Album = _new.getAlbumsByName().get(albumName);

            final List<String> _addedPerAlbum = new ArrayList<String>();
            final List<String> _removedPerAlbum = new ArrayList<String>();
            final List<String> _contentEvaluatePerAlbum = new ArrayList<String>();

            // Check which tracks have been added for the album
            for (String rid: new128Album.getTracksByRemoteIdentifier().keySet()){

                if (old128Album.getTracksByRemoteIdentifier().containsKey(rid) == false){
                    _addedPerAlbum.add(rid);
                }

            }

            // Check which tracks have been removed for the album
            for (String rid: old128Album.getTracksByRemoteIdentifier().keySet()){

                if (new128Album.getTracksByRemoteIdentifier().containsKey(rid) == false){
                    _removedPerAlbum.add(rid);
                }
                else {
                    _contentEvaluatePerAlbum.add(rid);
                }

            }

            if (_addedPerAlbum.size() > 0){
                _albumTracksAdded.put(albumName, _addedPerAlbum);
            }

            if (_removedPerAlbum.size() > 0){
                _albumTracksRemoved.put(albumName, _removedPerAlbum);
            }

            if (_contentEvaluatePerAlbum.size() > 0){
                albumTitleIDsToEvaluate.put(albumName, _contentEvaluatePerAlbum);
            }

            // An album counts as changed when it gained or lost at least one track.
            if (_addedPerAlbum.size() + _removedPerAlbum.size() > 0){
                _albumTracksDidChange.add(albumName);
            }

        }

        // Assigned only after every membership comparison, so all final fields hold complete
        // results.
        this.titlesDidChange = _titlesDidChange;
        this.titlesAdded = _titlesAdded;
        this.titlesRemoved = _titlesRemoved;

        this.albumsDidChange = _albumsDidChange;
        this.albumsAdded = _albumsAdded;
        this.albumsRemoved = _albumsRemoved;

        this.artistsDidChange = _artistsDidChange;
        this.artistsAdded = _artistsAdded;
        this.artistsRemoved = _artistsRemoved;

        this.artistAlbumsDidChange = _artistAlbumsDidChange;
        this.artistAlbumsAdded = _artistAlbumsAdded;
        this.artistAlbumsRemoved = _artistAlbumsRemoved;

        this.artistTracksDidChange = _artistTracksDidChange;
        this.artistTracksAdded = _artistTracksAdded;
        this.artistTracksRemoved = _artistTracksRemoved;

        this.artistAlbumTracksDidChange = _artistAlbumTracksDidChange;
        this.artistAlbumTracksAdded = _artistAlbumTracksAdded;
        this.artistAlbumTracksRemoved = _artistAlbumTracksRemoved;

        this.albumTracksDidChange  = _albumTracksDidChange;
        this.albumTracksAdded  = _albumTracksAdded;
        this.albumTracksRemoved = _albumTracksRemoved;


        /**
         *
         * Evaluate content
         *
         * */

        final Set<String> tracksChanged = new HashSet<String>();

        // Each identifier here exists in both models' remote-identifier maps, so both lookups find
        // a track.
        for (String rid: titleRemoteIdentifiersToEvaluate){

            final MusicTrack old128Title = old.getTitlesByRemoteIdentifier().get(rid);
            final MusicTrack _new128Title = _new.getTitlesByRemoteIdentifier().get(rid);

            // The first differing field decides; later fields are not read.
            final boolean changed = musicTrackHasChangedFrom(old128Title, _new128Title);

            if (changed){
                tracksChanged.add(rid);
            }

        }

        this.tracksChanged = tracksChanged;

    }


    /**
     * Runs its checks in a fixed order and returns true at the first difference: duration, artwork
     * URL presence, artwork URL value, rating, frequency, converted track identifier, then tariff
     * playability. It reads no instance state, so the constructor can call it before its own
     * fields are set. Both tracks are dereferenced directly and must not be null.
     */
    public boolean musicTrackHasChangedFrom(final MusicTrack older, final MusicTrack newer){

        boolean musicDidChange = false;

        // Both durations are cast to int before comparing, so two durations that cast to the same
        // int count as equal.
        if ((int)older.getDuration() != (int)newer.getDuration()){
            musicDidChange = true;
        }
        else if (
                (older.getArtworkURL() != null && newer.getArtworkURL() == null)
                        ||
                        (older.getArtworkURL() == null && newer.getArtworkURL() != null)){
            // Reached when exactly one of the two tracks has an artwork URL.
            musicDidChange = true;
        }
        else if (older.getArtworkURL() != newer.getArtworkURL() && !older.getArtworkURL().equals(newer.getArtworkURL())){
            // When both URLs are null, or are the same instance, the reference test is false and
            // equals is not called, so a null URL is never dereferenced here.
            musicDidChange = true;
        }
        else if (older.getRating() != newer.getRating()){
            musicDidChange = true;
        }
        else if (older.getFrequency() != newer.getFrequency()){
            musicDidChange = true;
        }
        else {

            // Either remote song may be null, in which case its converted track is treated as
            // null.
            final APIUploadedTrack older128RemoteSong = older.getRemoteSong();
            final APIUploadedTrack newer128RemoteSong = newer.getRemoteSong();

            final APIConvertedTrack older128RemoteConvertedTrack = (older128RemoteSong != null) ? older128RemoteSong.getConvertedTrack() : null;
            final APIConvertedTrack newer128RemoteConvertedTrack = (newer128RemoteSong != null) ? newer128RemoteSong.getConvertedTrack() : null;

            // Identifiers are compared only when both sides have a converted track; if only one
            // side has one, that alone is not a change and the tariff check decides.
            if ((older128RemoteConvertedTrack != null && newer128RemoteConvertedTrack != null) &&
                    !older128RemoteConvertedTrack.getIdentifier().equals(newer128RemoteConvertedTrack.getIdentifier())){
                musicDidChange = true;
            }
            else if (older.isPlayableWithCurrentTariff() != newer.isPlayableWithCurrentTariff()){
                musicDidChange = true;
            }

        }

        return musicDidChange;

    }

    public boolean isTitlesDidChange() {
        return titlesDidChange;
    }

    public boolean isArtistsDidChange() {
        return artistsDidChange;
    }

    public boolean isAlbumsDidChange() {
        return albumsDidChange;
    }

    public List<String> getAlbumTracksDidChange() {
        return albumTracksDidChange;
    }

    public List<String> getArtistAlbumsDidChange() {
        return artistAlbumsDidChange;
    }

    public Map<String, List<String>> getArtistAlbumTracksDidChange() {
        return artistAlbumTracksDidChange;
    }

    /**
     * Returns the same map as getArtistAlbumTracksDidChange.
     */
    public Map<String, List<String>> getArtistAlbumTracksDidChang() {
        return artistAlbumTracksDidChange;
    }

    public List<String> getArtistTracksDidChange() {
        return artistTracksDidChange;
    }

    /**
     * The set holds remote identifiers only, with no duplicates.
     */
    public Set<String> getTracksChanged() {
        return tracksChanged;
    }

    public List<String> getAlbumsAdded() {
        return albumsAdded;
    }

    public List<String> getAlbumsRemoved() {
        return albumsRemoved;
    }

    public List<String> getArtistsAdded() {
        return artistsAdded;
    }

    public List<String> getArtistsRemoved() {
        return artistsRemoved;
    }

    public List<String> getTitlesAdded() {
        return titlesAdded;
    }

    public List<String> getTitlesRemoved() {
        return titlesRemoved;
    }

    public Map<String, List<String>> getAlbumTracksAdded() {
        return albumTracksAdded;
    }

    public Map<String, List<String>> getAlbumTracksRemoved() {
        return albumTracksRemoved;
    }

    public Map<String, List<String>> getArtistAlbumsAdded() {
        return artistAlbumsAdded;
    }

    public Map<String, List<String>> getArtistAlbumsRemoved() {
        return artistAlbumsRemoved;
    }

    public Map<String, List<String>> getArtistTracksAdded() {
        return artistTracksAdded;
    }

    public Map<String, List<String>> getArtistTracksRemoved() {
        return artistTracksRemoved;
    }

    public Map<String, Map<String, List<String>>> getArtistAlbumTracksAdded() {
        return artistAlbumTracksAdded;
    }

    public Map<String, Map<String, List<String>>> getArtistAlbumTracksRemoved() {
        return artistAlbumTracksRemoved;
    }
}
