// Stand-in for the modified ExoPlayer 2.x that ExoMediaPlayer was built against: no registry we can
// reach serves that fork, and the served ExoPlayer versions have other APIs.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.mediacodec.MediaCodecTester;
import com.google.android.exoplayer2.mediacodec.PassThroughCodec;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A player without audio output. prepare reads the media from its Uri on a background thread: the
 * first bytes give the duration (FLAC STREAMINFO, WAV header, else the length at a nominal bitrate)
 * and go to the MediaCodecTester, the rest is read to the end. While playWhenReady and READY the
 * position advances with the clock; at the duration the player turns ENDED. Methods may be called
 * from any thread; listeners are called on the looper the player was created on.
 */
public class SimpleExoPlayer implements ExoPlayer {

    private static final int HEADER_SIZE = 4096;
    private static final int BUFFER_SIZE = 64 * 1024;
    /** Used when the header gives no duration: 128 kbit/s. */
    private static final long NOMINAL_BYTES_PER_SECOND = 128000 / 8;

    private final MediaCodecTester mediaCodecTester;
    private final Handler handler;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endCheck = new Runnable() {
        @Override
        public void run() {
            checkEnded();
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long positionTakenAt;
    /** Raised by prepare and stop; a loader of an older generation changes and reports nothing. */
    private int generation;

    SimpleExoPlayer(MediaCodecTester mediaCodecTester) {
        this.mediaCodecTester = mediaCodecTester;
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public synchronized void prepare(final ExtractorMediaSource mediaSource) {
        generation++;
        final int loadGeneration = generation;
        durationMs = C.TIME_UNSET;
        positionMs = 0;
        positionTakenAt = now();
        setPlaybackState(STATE_BUFFERING);
        new Thread(new Runnable() {
            @Override
            public void run() {
                load(mediaSource, loadGeneration);
            }
        }, "SimpleExoPlayer-loader").start();
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            syncPosition();
            this.playWhenReady = playWhenReady;
            notifyStateChanged();
            scheduleEndCheck();
        }
    }

    public synchronized void seekTo(long positionMs) {
        this.positionMs = clampToDuration(Math.max(0, positionMs));
        positionTakenAt = now();
        if (state == STATE_ENDED) {
            // A seek out of ENDED goes straight to READY in this stub, while ExoPlayer passes
            // through BUFFERING first and reports that state to its listeners.
            setPlaybackState(STATE_READY);
        }
        scheduleEndCheck();
    }

    public synchronized void stop() {
        generation++;
        handler.removeCallbacks(endCheck);
        setPlaybackState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public synchronized long getDuration() {
        return durationMs;
    }

    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) {
            position += now() - positionTakenAt;
        }
        return clampToDuration(position);
    }

    public synchronized int getPlaybackState() {
        return state;
    }

    // ---- loading (background thread)

    private void load(ExtractorMediaSource mediaSource, int loadGeneration) {
        DataSource dataSource = mediaSource.createDataSource();
        try {
            long length = dataSource.open(mediaSource.getUri());
            notifyLoadingChanged(loadGeneration, true);
            byte[] header = new byte[HEADER_SIZE];
            int headerLength = 0;
            int read;
            while (headerLength < header.length
                    && (read = dataSource.read(header, headerLength, header.length - headerLength)) != -1) {
                headerLength += read;
            }
            // The tester is called without holding the lock: its onChecked calls back into the app.
            if (mediaCodecTester != null && !mediaCodecTester.hasChecked() && headerLength > 0 && isCurrent(loadGeneration)) {
                PassThroughCodec.process(mediaCodecTester, header, headerLength);
            }
            if (!onHeaderLoaded(loadGeneration, durationFromHeader(header, headerLength, length))) {
                return;
            }
            long total = headerLength;
            byte[] buffer = new byte[BUFFER_SIZE];
            // This stub reads the whole stream at once, counting the bytes and dropping them.
            // ExoPlayer decodes what it reads and buffers only as far ahead as its LoadControl
            // allows.
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                if (!isCurrent(loadGeneration)) {
                    return;
                }
                total += read;
            }
            onLoadCompleted(loadGeneration, total);
        } catch (IOException e) {
            onLoadError(loadGeneration, e);
        } finally {
            try {
                dataSource.close();
            } catch (IOException e) {
                // Nothing left to read from it.
            }
        }
    }

    private synchronized boolean isCurrent(int loadGeneration) {
        return loadGeneration == generation;
    }

    private synchronized boolean onHeaderLoaded(int loadGeneration, long duration) {
        if (loadGeneration != generation) {
            return false;
        }
        durationMs = duration;
        setPlaybackState(STATE_READY);
        scheduleEndCheck();
        return true;
    }

    private synchronized void onLoadCompleted(int loadGeneration, long totalBytes) {
        if (loadGeneration != generation) {
            return;
        }
        if (durationMs == C.TIME_UNSET) {
            // If the header gave no duration, this stub guesses one from the byte count at 128
            // kbit/s: for example, 1,600,000 bytes × 1000 / 16,000 gives 100,000 ms. ExoPlayer's
            // extractors take the duration from the media's own data instead.
            durationMs = totalBytes * 1000 / NOMINAL_BYTES_PER_SECOND;
            scheduleEndCheck();
        }
        notifyLoadingChanged(loadGeneration, false);
    }

    private synchronized void onLoadError(int loadGeneration, IOException e) {
        if (loadGeneration != generation) {
            return;
        }
        stop();
        final ExoPlaybackException error = new ExoPlaybackException(ExoPlaybackException.TYPE_SOURCE, e);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    /**
     * FLAC: total samples / sample rate from STREAMINFO. WAV: data size / byte rate. Otherwise the
     * length at the nominal bitrate, or C.TIME_UNSET if the length is unknown.
     */
    private static long durationFromHeader(byte[] b, int n, long length) {
        if (n >= 26 && isAscii(b, 0, "fLaC") && (b[4] & 0x7F) == 0) {
            int sampleRate = ((b[18] & 0xFF) << 12) | ((b[19] & 0xFF) << 4) | ((b[20] & 0xF0) >> 4);
            long totalSamples = ((long) (b[21] & 0x0F) << 32) | ((b[22] & 0xFFL) << 24)
                    | ((b[23] & 0xFF) << 16) | ((b[24] & 0xFF) << 8) | (b[25] & 0xFF);
            if (sampleRate > 0 && totalSamples > 0) {
                return totalSamples * 1000 / sampleRate;
            }
        } else if (n >= 12 && isAscii(b, 0, "RIFF") && isAscii(b, 8, "WAVE")) {
            long byteRate = 0;
            long chunk = 12;
            while (chunk + 8 <= n) {
                int pos = (int) chunk;
                long size = littleEndian32(b, pos + 4);
                if (isAscii(b, pos, "fmt ") && pos + 20 <= n) {
                    byteRate = littleEndian32(b, pos + 16);
                } else if (isAscii(b, pos, "data") && byteRate > 0) {
                    return size * 1000 / byteRate;
                }
                chunk += 8 + size + (size & 1);
            }
            if (byteRate > 0 && length > 0) {
                return length * 1000 / byteRate;
            }
        }
        return length > 0 ? length * 1000 / NOMINAL_BYTES_PER_SECOND : C.TIME_UNSET;
    }

    private static boolean isAscii(byte[] b, int offset, String text) {
        for (int i = 0; i < text.length(); i++) {
            if (b[offset + i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private static long littleEndian32(byte[] b, int offset) {
        return (b[offset] & 0xFFL) | ((b[offset + 1] & 0xFFL) << 8) | ((b[offset + 2] & 0xFFL) << 16)
                | ((b[offset + 3] & 0xFFL) << 24);
    }

    // ---- state and position (callers hold the lock)

    private void setPlaybackState(int newState) {
        if (state != newState) {
            syncPosition();
            state = newState;
            if (newState == STATE_ENDED) {
                positionMs = durationMs;
            }
            notifyStateChanged();
        }
    }

    private void syncPosition() {
        positionMs = getCurrentPosition();
        positionTakenAt = now();
    }

    private long clampToDuration(long position) {
        return durationMs != C.TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    private void scheduleEndCheck() {
        handler.removeCallbacks(endCheck);
        if (playWhenReady && state == STATE_READY && durationMs != C.TIME_UNSET) {
            handler.postDelayed(endCheck, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private synchronized void checkEnded() {
        if (playWhenReady && state == STATE_READY && durationMs != C.TIME_UNSET
                && getCurrentPosition() >= durationMs) {
            setPlaybackState(STATE_ENDED);
        } else {
            scheduleEndCheck();
        }
    }

    private void notifyStateChanged() {
        final boolean reportedPlayWhenReady = playWhenReady;
        final int reportedState = state;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(reportedPlayWhenReady, reportedState);
                }
            }
        });
    }

    private void notifyLoadingChanged(final int loadGeneration, final boolean isLoading) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (isCurrent(loadGeneration)) {
                    for (EventListener listener : listeners) {
                        listener.onLoadingChanged(isLoading);
                    }
                }
            }
        });
    }

    private static long now() {
        return SystemClock.elapsedRealtime();
    }
}
