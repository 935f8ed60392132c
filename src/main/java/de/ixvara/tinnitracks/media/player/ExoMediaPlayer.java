/*
 * Plays audio through an ExoPlayer instance, wrapping every data-source change in a state-change
 * job that runs on the base class's single job thread. The real file is played from the URL the
 * base class builds after starting its server. While the codec tester has not checked, a sample
 * asset is prepared instead, and the requested file and key are parked until the tester's
 * onChecked queues setDataSource again with them. setState, the playback controls and the position
 * getters lock one mutex, so a state check and the ExoPlayer call after it are not split by a
 * state change. ExoPlayer's end-of-playback and error events are forwarded to the base class
 * listener, and an error also resets the player through the null-file path.
 */
package de.ixvara.tinnitracks.media.player;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.ext.flac.FlacExtractor;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecTester;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.server.MediaServer;

import java.io.File;

public class ExoMediaPlayer extends MediaPlayer {

    /**
     * Set to null by the destroy job; isPrepared checks it, so controls called after release do
     * nothing.
     */
    private SimpleExoPlayer mediaPlayer;
    /**
     * File and key parked while the codec tester has not checked; onChecked passes them back to
     * setDataSource.
     */
    private File tmpFile;
    private byte[] tmpDecryptKey;
    /**
     * Stores the tester's result in FlacExtractor.hack before queuing setDataSource again with the
     * parked file and key.
     */
    private final MediaCodecTester mediaCodecTester = new MediaCodecTester() {
        @Override
        public void onChecked(boolean isSupported) {
            FlacExtractor.hack = isSupported;
            setDataSource(tmpFile, tmpDecryptKey);
        }
    };
    /**
     * Lock shared by setState and the control and getter methods, so reading the state and acting
     * on ExoPlayer happen as one step.
     */
    private Object preparedMediaPlayerMutex = new Object();
    /**
     * Asset prepared in place of the real file while the codec tester has not checked.
     */
    private final static String SAMPLE_URL = "asset:///samples/Tinnitracks-20000Hz_200hz-snippet-short.WAV_nocover.flac";

    public ExoMediaPlayer(Context context, MediaServer mediaServer, MediaPlayerListener listener) {
        super(context, mediaServer, listener);

        TrackSelector trackSelector = new DefaultTrackSelector();
        LoadControl loadControl = new DefaultLoadControl();

        // The tester is handed over here; its onChecked result drives the sample-then-file
        // sequence in setDataSource.
        mediaPlayer = ExoPlayerFactory.newTestInstance(context, trackSelector, loadControl, mediaCodecTester);

        mediaPlayer.addListener(new ExoPlayer.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Only the end of playback is reported; ready, buffering and idle transitions are
                // ignored.
                if (playbackState == ExoPlayer.STATE_ENDED) {
                    onMediaPlayerCompleted(ExoMediaPlayer.this);
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // If playback fails, reset to NOT_PREPARED
                setDataSource(null, null);
                // Debug information is sent only when a DebugManager has been set.
                maybeSendErrorDebugInformation(error);
            }

            @Override
            public void onPositionDiscontinuity() {

            }
        });
    }

    @Override
    public boolean isPrepared() {
        // After destroy the player is null, so this stays false even if the state still reads
        // PREPARED.
        return mediaPlayer != null && super.isPrepared();
    }

    @Override
    public void destroy() {
        // super.destroy runs first, so destroyed is already true when the release job is queued;
        // that job becomes the executor's last, and the server is stopped.
        super.destroy();

        this.nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
            @Override
            public void onDoneJob(MediaPlayerStateChangeJob job, Exception e) {
            }
        }) {
            @Override
            public void run() {
                // Queuing this job cancelled any pending preparation, so nothing touches
                // mediaPlayer after it is nulled here.
                setState(State.NOT_PREPARED);
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        });
    }

    public void setDataSource(File file, byte[] decryptKey) {
        setDataSource(file, decryptKey, false);
    }

    public void setDataSource(final File file, final byte[] decryptKey, final boolean resetMediaCodecTester) {

        // Only the three-argument call can reset; the two-argument overload used by onChecked and
        // onPlayerError always passes false.
        if (mediaCodecTester != null) {
            if (resetMediaCodecTester) {
                mediaCodecTester.reset();
            }
        }

        // A null file means stop: this job reports nothing, and queuing it cancels any pending
        // preparation, so that job's result is dropped too.
        if (file == null) {
            this.nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
                @Override
                public void onDoneJob(MediaPlayerStateChangeJob job, Exception e) {
                }
            }) {
                @Override
                public void run() {
                    setState(State.NOT_PREPARED);
                    mediaPlayer.stop();
                    stopServer();
                }
            });
            return;
        }

        this.nextStateChangeJob(new MediaPlayerStateChangeJob(new MediaPlayerStateChangeJob.OnDoneCallback() {
            @Override
            public void onDoneJob(MediaPlayerStateChangeJob job, Exception e) {
                onMediaPlayerPrepared(ExoMediaPlayer.this, job, e);
            }
        }) {
            @Override
            public void run() {
                // A job replaced before the executor reached it does nothing and never reports.
                if (isCancelled()) return;

                try {
                    setState(State.PREPARING);
                    // Clears whatever ExoPlayer was preparing or playing before the new source is
                    // set.
                    mediaPlayer.stop();

                    String url;
                    // Example: a first call with song.flac while the tester has not checked parks
                    // song.flac and its key and prepares the sample; the call queued from
                    // onChecked then reaches this branch, starts the server with the key and plays
                    // the built URL.
                    if (mediaCodecTester == null || mediaCodecTester.hasChecked()) {
                        ServerInfo si = startServer(decryptKey);
                        url = buildUrl(file, si);
                        if (mediaCodecTester != null) {
                            mediaCodecTester.clear();
                        }
                    } else {
                        tmpFile = file;
                        tmpDecryptKey = decryptKey;
                        url = SAMPLE_URL;
                    }

                    if (url != null) {
                        Log.d("TAG", "EXO PLAYS " + url);

                        Context context = getContext();

                        Uri videoUri = Uri.parse(url);
                        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
                        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context,
                                Util.getUserAgent(context, "User-Agent"), bandwidthMeter);
                        ExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
                        ExtractorMediaSource videoSource = new ExtractorMediaSource(videoUri,
                                dataSourceFactory, extractorsFactory, null, null);

                        mediaPlayer.prepare(videoSource);

                        // PREPARED is set as soon as prepare() is called, before ExoPlayer reaches
                        // STATE_READY, which is why the getters also check isReadyOrBuffering.
                        setState(State.PREPARED);

                        // Goes through onDone to onMediaPlayerPrepared; the sample preparation
                        // also reaches the listener's onPrepared unless a newer job has replaced
                        // this one.
                        this.onDone(null);
                    }
                } catch (Exception e) {
                    // Any failure, including the IllegalArgumentException from startServer or
                    // buildUrl, undoes the preparation and is reported to the listener as onError.
                    setState(State.NOT_PREPARED);
                    mediaPlayer.stop();
                    stopServer();
                    e.printStackTrace();
                    this.onDone(e);
                }
            }
        });
    }

    @Override
    protected void setState(State state) {
        synchronized (preparedMediaPlayerMutex) {
            super.setState(state);
        }
    }

    /**
     * Example with a 120000 ms duration: -500 seeks to 0, 130000 sends onCompleted instead of
     * seeking; with an unknown duration only the lower bound 0 applies.
     */
    public void seekTo(int time) {
        boolean sendOnComplete = false;
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared()) {
                long duration = mediaPlayer.getDuration();
                if (duration == C.TIME_UNSET || time < duration) {
                    long position = duration == C.TIME_UNSET ? Math.max(0, time) : Math.min(Math.max(0, time), duration);
                    mediaPlayer.seekTo(position);
                } else {
                    sendOnComplete = true;
                }
            }
        }

        // Called outside the lock so the listener does not run while the mutex is held.
        if (sendOnComplete) {
            onMediaPlayerCompleted(ExoMediaPlayer.this);
        }
    }

    /**
     * start, pause and resume only toggle playWhenReady, and are ignored until the state is
     * PREPARED.
     */
    public void start() {
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared()) {
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }

    public void pause() {
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared()) {
                mediaPlayer.setPlayWhenReady(false);
            }
        }
    }

    @Override
    public void resume() {
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared()) {
                mediaPlayer.setPlayWhenReady(true);
            }
        }
    }

    /**
     * Returns milliseconds, or 0 when not prepared, not ready or buffering, or the duration is
     * still unknown.
     */
    public int getDuration() {
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared() && isReadyOrBuffering()) {
                long duration = mediaPlayer.getDuration();
                if (duration != C.TIME_UNSET) {
                    return (int) duration;
                }
            }
        }
        return 0;
    }

    /**
     * Also returns 0 until ExoPlayer is ready or buffering, even though the state already says
     * PREPARED.
     */
    public int getCurrentPosition() {
        synchronized (preparedMediaPlayerMutex) {
            if (isPrepared() && isReadyOrBuffering()) {
                return (int) mediaPlayer.getCurrentPosition();
            }
        }
        return 0;
    }

    private boolean isReadyOrBuffering() {
        synchronized (preparedMediaPlayerMutex) {
            // Reached only after isPrepared, so mediaPlayer is non-null; re-entering the same lock
            // is allowed.
            int playbackState = mediaPlayer.getPlaybackState();
            return playbackState == ExoPlayer.STATE_READY || playbackState == ExoPlayer.STATE_BUFFERING;
        }
    }

    private void maybeSendErrorDebugInformation(ExoPlaybackException error) {
        DebugManager debugManager = getDebugManager();

        if (debugManager != null && error != null) {

            if (error != null) {
                debugManager.sendPlayerErrorDebugInformation("EXO TYPE: " + error.type + " ERROR: " + DebugManager.getStringFromThrowable(error));
            } else {
                debugManager.sendPlayerErrorDebugInformation("EXO error is null");
            }
        }
    }
}
