/*
 * Sorts a list of tracks by title, derives sorted album and artist lists from that sorted list,
 * and indexes tracks by remote and local identifier and albums and artists by name. The
 * constructor then links each track to its album and artist objects from these indexes through
 * weak references, so the tracks do not keep their album or artist alive; the model's own lists
 * and maps hold those. Lookups such as filtering by remote identifiers read the maps built once in
 * the constructor, and the class itself never changes them afterwards.
 */
package de.ixvara.tinnitracks.models;

import de.ixvara.tinnitracks.utils.MusicTrackUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicLibraryModel {

    private final Map<String, MusicTrack> titlesByRemoteIdentifier;
    private final Map<String, MusicTrack> titlesByLocalIdentifier;
    private final Map<String, MusicArtist> artistsByName;
    private final Map<String, MusicAlbum> albumsByName;

    private final List<MusicTrack> titles;
    private final List<MusicAlbum> albums;
    private final List<MusicArtist> artists;

    /**
     * Builds all indexes in two passes over the sorted titles: the album and artist maps must be
     * complete before the second pass, because that pass links each track to entries looked up in
     * them.
     */
    public MusicLibraryModel(List<MusicTrack> titles){

        final Map<String, MusicTrack> remoteIdentifierTitlesMap = new HashMap<String, MusicTrack>();
        final Map<String, MusicTrack> localIdentifierTitlesMap = new HashMap<String, MusicTrack>();
        final Map<String, MusicArtist> artistsNameMap = new HashMap<String, MusicArtist>();
        final Map<String, MusicAlbum> albumsNameMap = new HashMap<String, MusicAlbum>();

        final List<MusicTrack> sortedTitles = MusicTrackUtils.sortMusicTracks(titles, MusicTrackUtils.MusicTrackSortMode.TITLE, true);
        // Albums and artists are derived from the already sorted titles, not from the raw input
        // list.
        final List<MusicAlbum> sortedAlbums = MusicTrackUtils.sortMusicAlbums(MusicAlbum.getAlbumWithTracks(sortedTitles, false), true);
        final List<MusicArtist> sortedArtists = MusicTrackUtils.sortMusicArtists(MusicArtist.getArtistsWithTracks(sortedTitles, false), true);

        // Each loop checks for a null list, so a null result from sorting or grouping leaves the
        // matching maps empty.
        if (sortedTitles != null){

            for (MusicTrack title: sortedTitles){

                // Tracks without a remote identifier are left out of this map, so the diff in
                // MusicLibraryModelChanges never sees them.
                if (title.getRemoteIdentifier() != null){
                    // If two tracks share a remote identifier, the later one in title order
                    // replaces the earlier one.
                    remoteIdentifierTitlesMap.put(title.getRemoteIdentifier(), title);
                }

                if (title.getLocalIdentifier() != null){
                    localIdentifierTitlesMap.put(title.getLocalIdentifier(), title);
                }

            }

        }

        if (sortedAlbums != null){

            for (MusicAlbum album: sortedAlbums){
                // Albums with the same name collapse to one entry; the last one in sorted order is
                // kept.
                albumsNameMap.put(album.getName(), album);
            }

        }

        if (sortedArtists != null){
            for (MusicArtist artist: sortedArtists) {
                artistsNameMap.put(artist.getName(), artist);
            }
        }

        if (sortedTitles != null){

            for (MusicTrack title: sortedTitles){
                final String artistName = title.getArtist();
                final String albumName = title.getAlbum();

                if (artistName != null){
                    final MusicArtist artist = artistsNameMap.get(artistName);
                    // If no artist in the map has this name, the weak reference wraps null.
                    title.setArtist(new WeakReference<MusicArtist>(artist));
                }

                if (albumName != null){
                    final MusicAlbum album = albumsNameMap.get(albumName);
                    title.setAlbum(new WeakReference<MusicAlbum>(album));
                }
            }

        }

        this.titlesByRemoteIdentifier = remoteIdentifierTitlesMap;
        this.titlesByLocalIdentifier = localIdentifierTitlesMap;
        this.artistsByName = artistsNameMap;
        this.albumsByName = albumsNameMap;

        this.titles = sortedTitles;
        this.albums = sortedAlbums;
        this.artists = sortedArtists;

    }

    /**
     * The result follows the order of the given identifiers, skips identifiers with no track, and
     * repeats a track if its identifier is repeated; a null list throws NullPointerException.
     */
    public List<MusicTrack> getFilteredTitlesWithRemoteIdentifiers(final List<String> filteredTitlesRemoteIdentifiers){

        final List<MusicTrack> filteredTitles = new ArrayList<MusicTrack>();

        for (String filteredTitlesRemoteIdentifier: filteredTitlesRemoteIdentifiers){
            final MusicTrack title = this.titlesByRemoteIdentifier.get(filteredTitlesRemoteIdentifier);

            if (title != null){
                filteredTitles.add(title);

            }

        }

        return filteredTitles;
    }

    /**
     * These getters return the model's own collections, so changes made through them are seen by
     * every other reader of the model.
     */
    public List<MusicTrack> getTitles() {
        return titles;
    }

    public List<MusicAlbum> getAlbums() {
        return albums;
    }

    public List<MusicArtist> getArtists() {
        return artists;
    }

    public Map<String, MusicTrack> getTitlesByRemoteIdentifier() {
        return titlesByRemoteIdentifier;
    }

    public Map<String, MusicTrack> getTitlesByLocalIdentifier() {
        return titlesByLocalIdentifier;
    }

    public Map<String, MusicAlbum> getAlbumsByName() {
        return albumsByName;
    }

    public Map<String, MusicArtist> getArtistsByName() {
        return artistsByName;
    }
}
