package de.ixvara.tinnitracks.models;

import android.content.ContentUris;
import android.net.Uri;

import de.ixvara.tinnitracks.utils.MusicTrackUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MusicAlbum {

    // Album name, human readable
    private final String name;

    // Url of optional album artwork image
    private final URL artworkURL;
    private final List<Uri> deviceSongArtworkUri;

    // All unique artist names of tracks in this album
    private final Set<String> artistNames;

    // Total number of of tracks in this album
    private final Integer trackCount;

    // Total duration of all tracks in this album
    private final int totalDuration;

    // List/Array of album track classes, sorted by index.
    private final List<MusicTrack> tracks;

    // Tracks by server tracking identifier
    private final Map<String, MusicTrack> tracksByRemoteIdentifier;

    // Tracks by local track identifier
    private final Map<String, MusicTrack> tracksByLocalIdentifier;


    private static URL defaultArtworkURL;

    public static void setDefaultArtworkURL(URL url) {
        defaultArtworkURL = url;
    }

    public static URL getDefaultArtworkURL() {
        return defaultArtworkURL;
    }


    public MusicAlbum(String name, List<MusicTrack> tracks) {
        // Sort tracks for album order
        List<MusicTrack> sortedTracks = MusicTrackUtils.sortMusicTracks(tracks, MusicTrackUtils.MusicTrackSortMode.ALBUM, true);

        Set<String> artistNames = new HashSet<>();

        // A dictionary to hold all album tracks by their remote identifier
        Map<String, MusicTrack> albumTracksBy = new HashMap<>();

        // A dictionary to hold all album tracks by their local identifier
        Map<String, MusicTrack> tracksByLocalIdentifier = new HashMap<>();

        URL artworkURL = null;

        // Collect total album duration and artist names
        int totalAlbumDuration = 0;

        List<Uri> albumArtwork = new ArrayList<>();
        Uri sArtworkUri = Uri
                .parse("content://media/external/audio/albumart");


        for (MusicTrack track : sortedTracks) {
            totalAlbumDuration = (int) (totalAlbumDuration + track.getDuration());
            artistNames.add(track.getArtist());

            if (track.getRemoteIdentifier() != null) {
                albumTracksBy.put(track.getRemoteIdentifier(), track);
            }

            if (track.getLocalIdentifier() != null) {
                tracksByLocalIdentifier.put(track.getLocalIdentifier(), track);
            }

            if (artworkURL == null && track.getArtworkURL() != null) {
                artworkURL = track.getArtworkURL();
            }

            Long localAlbumIdentifier = track.getLocalAlbumIdentifier();

            if (localAlbumIdentifier != null) {
                albumArtwork.add(ContentUris.withAppendedId(sArtworkUri, localAlbumIdentifier));
            }
        }

        this.name = name;
        this.artworkURL = artworkURL;
        this.deviceSongArtworkUri = albumArtwork.isEmpty() ? null : albumArtwork;
        this.artistNames = artistNames;
        this.trackCount = sortedTracks.size();
        this.totalDuration = totalAlbumDuration;
        this.tracks = sortedTracks;
        this.tracksByLocalIdentifier = tracksByLocalIdentifier;
        this.tracksByRemoteIdentifier = albumTracksBy;
    }

    public static List<MusicAlbum> getAlbumWithTracks(List<MusicTrack> tracks) {
        return getAlbumWithTracks(tracks, false);
    }

    public static List<MusicAlbum> getAlbumWithTracks(List<MusicTrack> tracks, boolean removeEmptyAlbumName) {
        // Album names in order of first appearance
        List<String> albumNames = new ArrayList<>();
        Map<String, List<MusicTrack>> albumsByName = new HashMap<>();

        // Group tracks by album name
        if (tracks != null) {
            for (MusicTrack track : tracks) {
                String albumName = track.getAlbum();

                // Skip if album name is empty.
                if (removeEmptyAlbumName && (albumName == null || albumName.length() <= 0)) {
                    continue;
                }

                List<MusicTrack> albumTracks = albumsByName.get(albumName);

                // Create
                if (albumTracks == null) {
                    albumTracks = new ArrayList<>();

                    // Store in dictionary
                    albumsByName.put(albumName, albumTracks);

                    // Mark album name as seen
                    albumNames.add(albumName);
                }

                // Append track
                albumTracks.add(track);
            }
        }

        // convert to list of albums
        List<MusicAlbum> albums = new ArrayList<>();
        for (String albumName : albumNames) {
            List<MusicTrack> albumTracks = albumsByName.get(albumName);

            // Generate album
            MusicAlbum album = new MusicAlbum(albumName, albumTracks);
            albums.add(album);
        }

        // sort albums
        return MusicTrackUtils.sortMusicAlbums(albums, true);
    }


    public URL getArtworkURLOrDefault() {
        if (artworkURL != null) {
            return artworkURL;
        }

        return defaultArtworkURL;
    }

    public boolean allTracksDownloaded() {
        for (MusicTrack track : tracks) {
            if (!track.hasBeenDownloaded()) {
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

    public Set<String> getArtistNames() {
        return artistNames;
    }

    public Integer getTrackCount() {
        return trackCount;
    }

    public int getTotalDuration() {
        return totalDuration;
    }

    public List<MusicTrack> getTracks() {
        return tracks;
    }

    public Map<String, MusicTrack> getTracksByRemoteIdentifier() {
        return tracksByRemoteIdentifier;
    }

    public Map<String, MusicTrack> getTracksByLocalIdentifier() {
        return tracksByLocalIdentifier;
    }
}
