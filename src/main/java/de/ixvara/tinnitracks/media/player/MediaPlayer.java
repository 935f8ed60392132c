/*
 * Base for the app's players: holds the state, the listener, an optional media server and a
 * single-thread executor on which state-change jobs run one after another. Subclasses queue each
 * data-source change through nextStateChangeJob, which cancels the previous job, and report its
 * result through onMediaPlayerPrepared, which reaches the listener only for the latest job.
 * startServer, buildUrl and stopServer manage the server that playback URLs point to, and destroy
 * stops it and makes the next queued job the executor's last.
 */
package de.ixvara.tinnitracks.media.player;

import android.content.Context;

import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.server.MediaServer;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class MediaPlayer {

    public enum State {
        NOT_PREPARED, PREPARING, PREPARED
    }

    /**
     * Host and port read from the server right after it starts, used to build the playback URL.
     */
    protected class ServerInfo {

        final String hostname;
        final int port;

        ServerInfo(String hostname, int port) {
            this.hostname = hostname;
            this.port = port;
        }
    }

    private final Context context;
    private MediaServer mediaServer = null;
    private final MediaPlayerListener listener;
    private State state = State.NOT_PREPARED;
    private DebugManager debugManager;
    /**
     * One thread, so jobs run strictly in the order they were queued and never overlap.
     */
    private final Executor jobExecutor = Executors.newSingleThreadExecutor();
    /**
     * The latest queued job; results from any other job are ignored.
     */
    private MediaPlayerStateChangeJob currentMediaPlayerStateChangeJob;
    /**
     * Once set, the next nextStateChangeJob call shuts the executor down after queuing its job.
     */
    private boolean destroyed;

    MediaPlayer(Context context, MediaServer mediaServer, MediaPlayerListener listener) {
        this.context = context;
        this.mediaServer = mediaServer;
        this.listener = listener;
    }

    public boolean isPrepared() {
        return state == State.PREPARED;
    }

    public State getState() {
        return state;
    }

    public abstract void setDataSource(File file, byte[] decryptKey);

    public abstract void seekTo(int time);

    public abstract void start();

    public abstract void pause();

    public abstract void resume();

    /**
     * Stopping is the null-file case of setDataSource, so it is queued behind and cancels pending
     * jobs.
     */
    public void stop() {
        setDataSource(null, null);
    }

    public abstract int getDuration();

    public abstract int getCurrentPosition();

    public void destroy() {
        stopServer();
        // With the server gone, startServer later throws for a key and returns null without one.
        mediaServer = null;
        destroyed = true;
    }

    public Context getContext() {
        return context;
    }

    protected ServerInfo startServer(byte[] decryptKey) throws IOException {
        // A key can only be applied by the server, so asking for decryption without one fails
        // before anything starts.
        if (mediaServer == null && decryptKey != null) {
            throw new IllegalArgumentException("Can not decrypt without server!");
        }

        if (mediaServer != null) {
            // A running server is stopped first so the new key takes effect on the fresh start.
            if (mediaServer.isAlive()) {
                stopServer();
            }
            mediaServer.setDecryptionKey(decryptKey);
            mediaServer.start();

            String hostname = mediaServer.getHostname();
            int port = mediaServer.getPort();
            return new ServerInfo(hostname, port);
        } else {
            return null;
        }
    }

    protected void stopServer() {
        if (mediaServer != null) {
            mediaServer.stop();
        }
    }

    protected void onMediaPlayerPrepared(MediaPlayer mediaPlayer, MediaPlayerStateChangeJob job, Exception e) {
        // A job replaced by a newer one may still finish; comparing identity drops its result.
        if (currentMediaPlayerStateChangeJob == job) {
            if (e == null) {
                if (listener != null) {
                    listener.onPrepared(mediaPlayer);
                }
            } else {
                if (listener != null) {
                    listener.onError(mediaPlayer, e);
                }
            }
        }
    }

    public void setDebugManager(DebugManager debugManager) {
        this.debugManager = debugManager;
    }

    public DebugManager getDebugManager() {
        return debugManager;
    }

    protected void setState(State state) {
        if (this.state != state) {
            this.state = state;
        }
    }

    protected void onMediaPlayerCompleted(MediaPlayer mediaPlayer) {
        if (this.listener != null) {
            this.listener.onCompleted(mediaPlayer);
        }
    }

    /**
     * Without a server the absolute path is played directly. With a server the path is URL-encoded
     * into the query, e.g. "/a b.flac" becomes "/?file=%2Fa+b.flac", and the server streams only
     * files from the file's directory.
     */
    protected String buildUrl(File file, ServerInfo serverInfo) {
        if (file != null) {
            if (mediaServer == null) {
                return file.getAbsolutePath();
            } else if (serverInfo != null) {
                mediaServer.setRootDirectory(file.getParentFile());
                try {
                    return "http://" + serverInfo.hostname + ":" + serverInfo.port + "/?file=" + URLEncoder.encode(file.getAbsolutePath(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when the file is null, a server exists but serverInfo is null, or UTF-8 encoding
        // fails.
        throw new IllegalArgumentException("Could not build url String!");
    }

    /**
     * You can choose a job that changes the state from the default NOT_PREPARED to PREPARING to PREPARED or call stop()
     * which triggers setDataSource(null, null) to end a job without a file and end up in a NOT_PREPARED state
     */
    protected void nextStateChangeJob(MediaPlayerStateChangeJob mediaPlayerStateChangeJob) {
        // Cancelling first means a still-queued old job skips its work and a finished one never
        // reports.
        if (currentMediaPlayerStateChangeJob != null) {
            currentMediaPlayerStateChangeJob.cancel();
        }
        currentMediaPlayerStateChangeJob = mediaPlayerStateChangeJob;
        jobExecutor.execute(mediaPlayerStateChangeJob);
        // The release job that a subclass queues after destroy is the last one: the thread ends
        // once it has run.
        if (destroyed) {
            ((ExecutorService) jobExecutor).shutdown();
        }
    }
}
