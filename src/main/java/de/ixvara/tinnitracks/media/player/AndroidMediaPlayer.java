/*
 * Wraps android.media.MediaPlayer behind the app's MediaPlayer base class. Reset, prepare and
 * release run inside MediaPlayerStateChangeJob objects handed to nextStateChangeJob, and each job
 * updates the state before it touches the player; prepare results reach the base class through
 * onMediaPlayerPrepared. With a key, the player reads from a URL built from the file and the info
 * returned by startServer(key); without one, it reads the file through a descriptor. Playback
 * calls do nothing, or return 0, unless the player is prepared.
 */
package de.ixvara.tinnitracks.media.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.server.MediaServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AndroidMediaPlayer extends MediaPlayer {

    private android.media.MediaPlayer mediaPlayer;

    public AndroidMediaPlayer(Context context, MediaServer mediaServer, MediaPlayerListener listener) {
        super(context, mediaServer, listener);

        mediaPlayer = new android.media.MediaPlayer();
        mediaPlayer.reset();

        mediaPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int code) {

                DebugManager debugManager = getDebugManager();

                // Errors are reported only when a debug manager exists.
                if (debugManager != null) {
                    String errorMessage = "MediaPlayer WHAT: " + what + ", CODE: " + code;
                    debugManager.sendPlayerErrorDebugInformation(errorMessage);
                }

                // Returning false makes the framework go on to call the completion listener, so an
                // error also reaches onMediaPlayerCompleted.
                return false;
            }
        });

        mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer player) {
                onMediaPlayerCompleted(AndroidMediaPlayer.this);
            }
        });
    }

    @Override
    public boolean isPrepared() {
        // The field is null after destroy, so this also reports false once the player is released.
        return (mediaPlayer != null) && super.isPrepared();
    }

    @Override
    protected synchronized void setState(State state) {
        // Holding the same lock as start, seekTo and the getters means they never use the player
        // after a job has left PREPARED to reset or release it.
        super.setState(state);
    }

    @Override
    public void destroy() {
        super.destroy();
        nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
            @Override
            public void onDoneJob(MediaPlayerStateChangeJob job, Exception exception) {
                // Ignore
            }
        }) {
            @Override
            public void run() {
                setState(State.NOT_PREPARED);
                mediaPlayer.reset();
                mediaPlayer.release();
                // Nulling the field keeps isPrepared false from here on, whatever the base state
                // says.
                mediaPlayer = null;
            }
        });
    }

    @Override
    public void setDataSource(final File file, final byte[] key) {

        // A null file only resets the player and stops the server; its callback ignores the
        // result, so no prepared event is sent.
        if (file == null) {
            nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
                @Override
                public void onDoneJob(MediaPlayerStateChangeJob job, Exception exception) {
                    // Ignore
                }
            }) {
                @Override
                public void run() {
                    setState(State.NOT_PREPARED);
                    mediaPlayer.reset();
                    stopServer();
                }
            });
            return;
        }
        nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
            @Override
            public void onDoneJob(MediaPlayerStateChangeJob job, Exception exception) {
                onMediaPlayerPrepared(AndroidMediaPlayer.this, job, exception);
            }
        }) {
            @Override
            public void run() {
                // A job cancelled before it starts leaves the player untouched and never calls
                // onDone.
                if (isCancelled())
                    return;

                FileInputStream fileInputStream = null;
                setState(State.PREPARING);
                // Reset returns the player to idle, which setDataSource requires even after an
                // earlier track.
                mediaPlayer.reset();
                try {
                    // From API 21 audio attributes replace the stream type setting.
                    if (Build.VERSION.SDK_INT >= 21) {
                        AudioAttributes attributes = new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build();

                        mediaPlayer.setAudioAttributes(attributes);
                    }
                    else {
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }

                    if (key != null) {
                        ServerInfo serverInfo = startServer(key);
                        mediaPlayer.setDataSource(buildUrl(file, serverInfo));
                    }
                    else {
                        fileInputStream = new FileInputStream(file);
                        // Offset 0 and the full file length make the whole file playable.
                        mediaPlayer.setDataSource(fileInputStream.getFD(), 0, file.length());
                    }
                    // prepare blocks until the source is ready, and only then is the state set to
                    // PREPARED and onDone(null) sent.
                    mediaPlayer.prepare();
                    setState(State.PREPARED);
                    onDone(null);
                }
                catch (Exception e) {
                    setState(State.NOT_PREPARED);
                    // Any failure, including one from the server or from prepare, stops the server
                    // and passes the exception on to onMediaPlayerPrepared.
                    stopServer();
                    e.printStackTrace();
                    onDone(e);
                }
                finally {
                    // The descriptor may be closed once setDataSource has returned, so the stream
                    // is closed whether prepare succeeded or not.
                    if (fileInputStream != null) {
                        try {
                            fileInputStream.close();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });
    }

    @Override
    public synchronized void seekTo(int msec) {
        if (isPrepared()) {
            final int duration = mediaPlayer.getDuration();
            // Positions at or past the end report completion instead of seeking: with a duration
            // of 180000, seekTo(180000) calls onMediaPlayerCompleted.
            if (msec < duration) {
                mediaPlayer.seekTo(Math.min(msec, duration));
            }
            else {
                onMediaPlayerCompleted(this);
            }
        }
    }

    @Override
    public synchronized void start() {
        if (isPrepared()) {
            mediaPlayer.start();
        }
    }

    @Override
    public synchronized void pause() {
        if (isPrepared()) {
            mediaPlayer.pause();
        }
    }

    @Override
    public synchronized void resume() {
        if (isPrepared()) {
            // Resuming goes through start, which continues from the paused position.
            mediaPlayer.start();
        }
    }

    @Override
    public synchronized int getDuration() {
        return isPrepared() ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public synchronized int getCurrentPosition() {
        return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
    }

}
