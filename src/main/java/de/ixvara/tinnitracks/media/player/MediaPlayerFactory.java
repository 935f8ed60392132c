/*
 * Chooses the player implementation from the lossy flag and the API level: non-lossy audio gets an
 * AndroidMediaPlayer without a server, while lossy audio gets a new media server and either an
 * AndroidMediaPlayer below API 16 or an ExoMediaPlayer from 16 on. The service is passed both as
 * the context and as the listener, and every branch attaches the same DebugManager before
 * returning.
 */
package de.ixvara.tinnitracks.media.player;

import android.os.Build;
import android.util.Log;

import de.ixvara.tinnitracks.managers.DebugManager;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.server.MediaServer;
import de.ixvara.tinnitracks.media.server.MediaServerFactory;

public class MediaPlayerFactory {

    static final String TAG = "MediaPlayerFactory";
    static final int api = Build.VERSION.SDK_INT;

    public static MediaPlayer create(BaseMediaPlayerService service, DebugManager debugManager, boolean isLossy) {
        if (!isLossy) {
            Log.i(TAG, "MediaPlayerFactory AndroidMediaPlayer (no Server)");
            AndroidMediaPlayer androidMediaPlayer = new AndroidMediaPlayer(service, null, service);
            androidMediaPlayer.setDebugManager(debugManager);
            return androidMediaPlayer;
        } else {
            MediaServer mediaServer = MediaServerFactory.create();

            if (api < 16) {
                Log.i(TAG, "MediaPlayerFactory AndroidMediaPlayer (with Server)");
                AndroidMediaPlayer androidMediaPlayer = new AndroidMediaPlayer(service, mediaServer, service);
                androidMediaPlayer.setDebugManager(debugManager);
                return androidMediaPlayer;
            } else {
                Log.i(TAG, "MediaPlayerFactory ExoMediaPlayer (with Server)");
                ExoMediaPlayer androidMediaPlayer = new ExoMediaPlayer(service, mediaServer, service);
                androidMediaPlayer.setDebugManager(debugManager);
                return androidMediaPlayer;
            }
        }
    }
}
