/*
 * Starts, binds and stops the media player service for the application, and once the binder
 * arrives it gives the service local settings, an image provider and a player built with or
 * without decryption. Callers call start with a listener and receive the connected service once;
 * stop unbinds and stops the service.
 */
package de.ixvara.tinnitracks.media;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorrirel.managers.file.ImageProvider;

import de.ixvara.tinnitracks.MediaPlayerService;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.player.MediaPlayer;
import de.ixvara.tinnitracks.media.player.MediaPlayerFactory;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.LocalSettings;

public class MediaServiceConnector implements ServiceConnection {

    final private MyApplication mApplication;

    public interface MediaServiceConnectorListener {
        void onConnected(MediaPlayerService<MusicTrack> mPlayer);
    }

    private MediaPlayerService<MusicTrack> mMediaPlayerService;
    private Intent mMediaPlayerServiceIntent;
    /**
     * Set to true when the bind is requested, not when onServiceConnected runs, so getService can
     * still return null while this is true.
     */
    private boolean mIsMediaPlayerBounded;

    public MediaPlayerService<MusicTrack> getService() { return mMediaPlayerService; }

    private MediaServiceConnectorListener onServiceConnectedHandler;

    public MediaServiceConnector(MyApplication application) {
        mApplication = application;
        mMediaPlayerServiceIntent = new Intent(application, MediaPlayerService.class);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // Assumes the binder is the local binder of MediaPlayerService; any other binder type
        // fails at this cast.
        mMediaPlayerService = ((MediaPlayerService.LocalMediaPlayerNewBinder) binder).getService();
        final DebugManager debugManager = mApplication.getDebugManager();
        final LocalSettings settings = mApplication.getLocalSettings();
        final ImageProvider imageProvider = mApplication.getImageProvider();

        boolean needDecrypt = MediaUtils.isEncrypted(mApplication);
        MediaPlayer player = MediaPlayerFactory.create(mMediaPlayerService, debugManager, needDecrypt);

        // initialize the player settings, images and so on
        mMediaPlayerService.setLocalSettings(settings);
        mMediaPlayerService.setImageProvider(imageProvider);
        mMediaPlayerService.setMusicPlayer(player);

        // The listener fires once per start and is then cleared, so a later reconnect does not
        // call it again.
        if (onServiceConnectedHandler != null) {
            onServiceConnectedHandler.onConnected(mMediaPlayerService);
            onServiceConnectedHandler = null;
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // When the connection is lost, both the binding and the started service are torn down.
        stop();
    }

    public void start(MediaServiceConnectorListener callback) {
        onServiceConnectedHandler = callback;

        // The service is started before binding because bindService gets flags 0, which does not
        // auto-create it, so the bind alone would not create the service.
        mApplication.startService(mMediaPlayerServiceIntent);
        if (mIsMediaPlayerBounded == false) {
            mApplication.bindService(mMediaPlayerServiceIntent, this, 0);
            mIsMediaPlayerBounded = true;
        } else if (mMediaPlayerService != null && callback != null) {
            onServiceConnectedHandler = null;
            callback.onConnected(mMediaPlayerService);
        }
    }

    public void stop() {
        if (mIsMediaPlayerBounded) {
            // Cleared before unbinding so that getService returns null right away.
            mMediaPlayerService = null;
            mApplication.unbindService(this); // finally unbinds the music-player
            mIsMediaPlayerBounded = false;
        }
        mApplication.stopService(mMediaPlayerServiceIntent);
    }
}
