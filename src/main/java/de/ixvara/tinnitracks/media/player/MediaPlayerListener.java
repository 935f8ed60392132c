/*
 * Callbacks a player uses to report preparation, completion and errors.
 */
package de.ixvara.tinnitracks.media.player;

public interface MediaPlayerListener {
    void onPrepared(MediaPlayer mediaPlayer);
    void onCompleted(MediaPlayer mediaPlayer);
    void onError(MediaPlayer mediaPlayer, Exception e);
}
