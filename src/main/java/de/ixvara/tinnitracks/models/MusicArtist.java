package de.ixvara.tinnitracks.models;

import android.net.Uri;

import de.ixvara.tinnitracks.utils.MusicTrackUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicArtist {

    // Artist name, human readable
    private final String name;

    // Url of optional artist artwork image
    private final URL artworkURL;
    private final List<Uri> deviceSongArtworkUri;

    // All albums of this artist
    private final List<MusicAlbum> albums;

    // Tracks independent from an album
    private final List<MusicTrack> tracks;

    // Albums by their name
    private final Map<String, MusicAlbum> albumsByName;

    // All tracks by its their unique key
    private final Map<String, MusicTrack> tracksByRemoteIdentifier;

    // Local tracks by their identifier
    private final Map<String, MusicTrack> tracksByLocalIdentifier;

    // Total number or album for this artist
    private final Integer albumCount;

    // Total number or track for this artist, including all album tracks and singular ones
    private final Integer trackCount;

    // Total duration of the artist. includes all album releases and singles
    private final Integer totalDuration;

    private static URL defaultArtworkURL;

    public static void setDefaultArtworkURL(URL artworkURL) {
        defaultArtworkURL = artworkURL;
    }

    public static URL getDefaultArtworkURL() {
        return defaultArtworkURL;
    }


    public MusicArtist(String name, List<MusicAlbum> albums) {
        Integer totalDuration = 0;

        // Albums by their name
        Map<String, MusicAlbum> albumsByName = new HashMap<>();

        // Loop albums and fill tracks by tracking identifier
        Map<String, MusicTrack> tracksByRemoteIdentifier = new HashMap<>();

        Map<String, MusicTrack> tracksByLocalIdentifier = new HashMap<>();

        // Create list of all tracks, independent from an album, sorted within each album
        List<MusicTrack> tracks = new ArrayList<>();

        URL artworkURL = null;
        List<Uri> deviceTrackArtworkUri = new ArrayList<>();


        // Sequentially gather required data
        for (MusicAlbum album : albums) {

            totalDuration += album.getTotalDuration();

            albumsByName.put(album.getName(), album);

            tracks.addAll(MusicTrackUtils.sortMusicTracks(album.getTracks(), MusicTrackUtils.MusicTrackSortMode.ARTIST, true));

            tracksByRemoteIdentifier.putAll(album.getTracksByRemoteIdentifier());

            tracksByLocalIdentifier.putAll(album.getTracksByLocalIdentifier());

            // Update artist image if present
            if (artworkURL == null && album.getArtworkURL() != null) {
                artworkURL = album.getArtworkURL();
            }

            List<Uri> deviceSongArtworkUri = album.getDeviceSongArtworkUri();
            if (deviceSongArtworkUri != null) {
                deviceTrackArtworkUri.addAll(deviceSongArtworkUri);
            }
        }

        this.name = name;
        this.artworkURL = artworkURL;
        this.deviceSongArtworkUri = deviceTrackArtworkUri.isEmpty() ? null : deviceTrackArtworkUri;
        this.albums = albums;
        this.tracks = tracks;
        this.albumsByName = albumsByName;
        this.tracksByRemoteIdentifier = tracksByRemoteIdentifier;
        this.tracksByLocalIdentifier = tracksByLocalIdentifier;


        // Copy total counter
        this.albumCount = albums.size();
        this.trackCount = this.tracks.size();
        this.totalDuration = totalDuration;
    }


    /**
     * Factory init method. Groups the given tracks into albums and creates the artist from them.
     *
     * @param name   Artist name
     * @param tracks MusicTrack
     * @return Complete {@link MusicArtist} object
     */
    public static MusicArtist createWithTracks(String name, List<MusicTrack> tracks) {
        List<MusicAlbum> albums = MusicAlbum.getAlbumWithTracks(tracks);

        return new MusicArtist(name, albums);
    }


    public static List<MusicArtist> getArtistsWithTracks(List<MusicTrack> tracks) {
        return getArtistsWithTracks(tracks, false);
    }

    public static List<MusicArtist> getArtistsWithTracks(List<MusicTrack> tracks, boolean removeEmptyArtistName) {
        // Artist names in order of first appearance
        List<String> artistNames = new ArrayList<>();
        Map<String, List<MusicTrack>> artistsByName = new HashMap<>();

        // convert to list of artists
        List<MusicArtist> artists = new ArrayList<>();

        // skip if null
        if (tracks == null) {
            return MusicTrackUtils.sortMusicArtists(artists, true);
        }

        // Group tracks by artist name
        for (MusicTrack track : tracks) {
            String artistName = track.getArtist();

            // Remove empty if exising
            if (removeEmptyArtistName && (artistName == null || artistName.length() <= 0)) {
                continue;
            }

            // Find artist to add to
            List<MusicTrack> artistTracks = artistsByName.get(artistName);

            // Create
            if (artistTracks == null) {
                artistTracks = new ArrayList<>();

                // Store in dictionary
                artistsByName.put(artistName, artistTracks);

                // Mark artist name as seen
                artistNames.add(artistName);
            }

            // Append track
            artistTracks.add(track);
        }

        for (String artistName : artistNames) {
            // Get tracks for name
            List<MusicTrack> artistTracks = artistsByName.get(artistName);

            // Create
            MusicArtist artist = MusicArtist.createWithTracks(artistName, artistTracks);

            // Add to list
            if (artist != null) {
                artists.add(artist);
            }
        }

        // Sort artists
        return MusicTrackUtils.sortMusicArtists(artists, true);
    }


    public URL getArtworkURLOrDefault() {
        if (artworkURL != null) {
            return artworkURL;
        }

        return defaultArtworkURL;
    }

    public boolean allTracksDownloaded() {
        for (MusicAlbum album : albums) {
            if (!album.allTracksDownloaded()) {
                return false;
            }
        }

        return true;
    }


    public String getName() {
        return name;
    }

    public URL getArtworkURL() {
        return artworkURL;
    }

    public List<Uri> getDeviceSongArtworkUri() {
        return deviceSongArtworkUri;
    }

    public List<MusicAlbum> getAlbums() {
        return albums;
    }

    public List<MusicTrack> getTracks() {
        return tracks;
    }

    public Map<String, MusicAlbum> getAlbumsByName() {
        return albumsByName;
    }

    public Map<String, MusicTrack> getTracksByRemoteIdentifier() {
        return tracksByRemoteIdentifier;
    }

    public Map<String, MusicTrack> getTracksByLocalIdentifier() {
        return tracksByLocalIdentifier;
    }

    public Integer getAlbumCount() {
        return albumCount;
    }

    public Integer getTrackCount() {
        return trackCount;
    }

    public Integer getTotalDuration() {
        return totalDuration;
    }
}
