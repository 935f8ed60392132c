package de.ixvara.tinnitracks.media;

import com.lorrirel.music.MusicPlayerItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A user definable and interchangeable playlist
 * - a list of music tracks which can be enumerated
 * - can use custom shuffle or custom repeat modes
 */
public class Playlist<Item extends MusicPlayerItem> {

    public enum PLAYLIST_MODE { NORMAL, SHUFFLE }
    public enum REPEAT_MODE { NONE, ITEM, ALL }

    private PLAYLIST_MODE mPlaybackMode = PLAYLIST_MODE.NORMAL;
    private REPEAT_MODE mRepeatMode = REPEAT_MODE.NONE;

    private final List<Item> mTracks;
    private final int mSource;
    private final String mParams;
    private List<Item> mPlaylist = null;

    public Playlist(final List<Item> musicTracks, int source, final String params) {
        mTracks = musicTracks;
        mSource = source;
        mParams = params;
    }

    public void setRepeatMode(REPEAT_MODE mode) { mRepeatMode = mode; }
    public void setPlaylistMode(PLAYLIST_MODE mode) { mPlaybackMode = mode; }
    public REPEAT_MODE getRepeatMode() { return mRepeatMode; }
    public PLAYLIST_MODE getPlaylistMode() { return mPlaybackMode; }
    public int getSource() { return mSource; }
    public String getParams() { return mParams; }

    @SuppressWarnings("unchecked")
    public Item getNextPlayableTrack(final Item current) {
        if (mPlaybackMode == PLAYLIST_MODE.SHUFFLE) {
            return getRandomTrack(mTracks, current);
        }
        Item track = null;
        Item first = null;
        boolean passed = false;
        for (int i=0; i<mTracks.size(); i++) {
            // returns the first playable track after the current one, else the first
            // playable track before it, or the last track if there is none
            track = mTracks.get(i);
            if (passed == false && track == current) {
                passed = true;
            } else if (track.isPlayable() && track != current) {
                if (passed) return track;
                if (first == null) first = track;
            }
        }

        return first != null ? first : track;
    }

    @SuppressWarnings("unchecked")
    public Item getPrevPlayableTrack(final Item current) {
        if (mPlaybackMode == PLAYLIST_MODE.SHUFFLE) {
            return getRandomTrack(mTracks, current);
        }
        Item track = null;
        Item last = null;
        boolean passed = false;
        for (int i = mTracks.size()-1; i >= 0; i--) {
            track = mTracks.get(i);
            if (passed == false && track == current) {
                passed = true;
            } else if (track.isPlayable() && track != current) {
                if (passed) return track;
                if (last == null) last = track;
            }
        }

        return last != null ? last : track;
    }

    /**
     * Builds the playlist from the playable tracks; in shuffle mode the
     * current track is put at the start or at the end of the shuffled list
     */
    public Item preparePlayList(Item current, boolean currentFirst) {
        if (mTracks != null && mTracks.size() > 0) {
            if (mPlaylist == null) {
                mPlaylist = new ArrayList<>();
            }

            if (mPlaybackMode == PLAYLIST_MODE.SHUFFLE) {
                mPlaylist.clear();
                for (int i=0; i<mTracks.size(); i++) {
                    final Item track = mTracks.get(i);
                    if (track != current && track.isPlayable()) {
                        mPlaylist.add(track);
                    }
                }
                Collections.shuffle(mPlaylist, new Random(System.nanoTime()));
                if (current != null && current.isPlayable()) {
                    mPlaylist.add(currentFirst ? 0 : mPlaylist.size(), current);
                }
            } else {
                mPlaylist = getPlayableTracks(mTracks);
            }

            if (current != null && current.isPlayable() && mPlaylist.size() > 0) {
                return current;
            }
        }

        return null;
    }

    /**
     * return the 1-based position of the given track
     */
    public int getTrackPositionInPlaylist(Item track) {
        if (mPlaylist != null && track != null) {
            return mPlaylist.indexOf(track) + 1;
        }

        return 0; // no playlist or no track
    }

    public List<Item> getPlaylist() {
        return mPlaylist;
    }

    /**
     * return the size of the playlist from the generated trackList
     */
    public int size() {
        return (mPlaylist != null ? mPlaylist.size() : 0);
    }

    /**
     * Compare the both lists from their trackIDs if they are same
     */
    public boolean isIdenticalTo(final List<Item> list) {
        if ((mTracks == null) ^ (list == null)) {
            // one is null and the other not
            return false;
        }

        if (mTracks == null) {
            return true;
        }

        if (mTracks.size() != list.size()) {
            return false;
        }

        for (int i=0; i<mTracks.size(); i++) {
            MusicPlayerItem thisTrack = mTracks.get(i);
            MusicPlayerItem compareTrack = list.get(i);
            if (!thisTrack.getIdent().equals(compareTrack.getIdent())) {
                return false;
            }
        }

        return true;
    }

    private static <Item extends MusicPlayerItem> List<Item> getPlayableTracks(List<Item> list) {
        List<Item> trackList = new ArrayList<>();
        for (int i=0; i<list.size(); i++) {
            Item track = list.get(i);
            if (track.isPlayable()) {
                trackList.add(track);
            }
        }
        return trackList;
    }

    private static <Item extends MusicPlayerItem> Item getRandomTrack(final List<Item> musicTracks, Item current) {
        List<Item> list = getPlayableTracks(musicTracks);
        if (current != null) {
            list.remove(current);
        }
        int size = list.size();
        if (size == 0) {
            return current;
        }

        return list.get(new Random().nextInt(size));
    }
}
