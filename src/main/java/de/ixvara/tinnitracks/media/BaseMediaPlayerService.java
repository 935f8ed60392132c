/*
 * Base Android service for music playback, generic over the item type. Subclasses supply the
 * player, playlist and transport methods, and this class owns the lifecycle plumbing. onCreate
 * starts event listening, requests audio focus, picks a notification remote by API level and
 * registers a headset receiver, and onDestroy undoes each of these. setPlaybackState is the single
 * switch between foreground mode with a 400 ms position ticker (PLAYING) and leaving the
 * foreground (STOPPED). On each switch it calls didUpdateState and refreshes the notification. The
 * ticker also skips a track once playback passes its playable length.
 */
package de.ixvara.tinnitracks.media;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.notification.BaseMediaPlayerRemote;
import de.ixvara.tinnitracks.media.notification.BaseMediaPlayerRemoteInfo;
import de.ixvara.tinnitracks.media.notification.BaseMediaPlayerRemoteInfoWithControl;
import de.ixvara.tinnitracks.media.notification.BaseMediaPlayerRemoteInfoWithControlCompat;
import de.ixvara.tinnitracks.media.player.MediaPlayer;
import de.ixvara.tinnitracks.media.player.MediaPlayerListener;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserApp;
import de.ixvara.tinnitracks.receivers.HeadsetPlugIntentReceiver;
import de.ixvara.tinnitracks.utils.LocalSettings;

import java.util.List;

public abstract class BaseMediaPlayerService<Item extends MusicPlayerItem> extends Service implements EventUtils.EventSubscriber, MediaPlayerListener {

    protected static final String TAG = "BaseMediaPlayerService";

    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);
    private final AudioFocusChangeListener mAudioFocusChangeListener = new AudioFocusChangeListener(this);
    /**
     * This is null until onCreate. onStartCommand, the notification helpers, startHandler and
     * onDestroy all dereference it, so they rely on onCreate having run first.
     */
    private BaseMediaPlayerRemote mMediaPlayerRemoteControl = null;
    private final HeadsetPlugIntentReceiver mHeadsetPlugReceiver = new HeadsetPlugIntentReceiver(new HeadsetPlugIntentReceiver.HeadsetChangeListener() {
        @Override
        public void onUnplugHeadset() {
            // headset just got plugged out, pause playback
            pausePlayback(true);
            // The pause is requested before the event is posted. Plugging the headset back in does
            // not resume playback.
            EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerHeadphonePlugEvent(BaseMediaPlayerService.this));
        }

        @Override
        public void onPlugHeadset() {
            // headset just got plugged in
            EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerHeadphonePlugEvent(BaseMediaPlayerService.this));
        }
    });

    /**
     * The same value serves as the remote's intent id and as the notification id passed to
     * startForeground.
     */
    private final static int PLAYER_INTENT_ID = 815;
    private final static int PLAYER_NOTIFY_ID = 815;

    public static final long UPDATE_TIME_INDEX_NOTIFICATION_DELAY_MILLIS = 400L;

    public static enum PlaybackState {
        PLAYING, STOPPED
    }

    public abstract boolean isPreparing();
    public abstract int getDurationMillis();

    public abstract int getPlaylistCount();
    public abstract int getProgressMillis();
    public abstract int getPlaylistPosition();
    public abstract String getPlaylistParams();
    public abstract int getPlaylistSource();
    public abstract Playlist.PLAYLIST_MODE getPlaylistMode();
    public abstract Playlist.REPEAT_MODE getRepeatMode();

    public abstract Item getCurrentSong();
    public abstract Playlist getPlaylist();
    public abstract boolean hasPlaylist();

    public abstract void setMusicPlayer(MediaPlayer mediaPlayer);
    public abstract void setLocalSettings(LocalSettings localSettings);
    public abstract void setPlaylist(List<Item> items, int skipSeconds, String _params, Item first);
    public abstract void setCurrentSong(Item song);
    public abstract void playPrevSong();
    public abstract void pausePlayback(boolean automatically);
    public abstract void resumePlayback(boolean automatically);
    public abstract void stop();
    public abstract void play(boolean withFading);
    public abstract void prev();
    public abstract void next();
    public abstract void seekTo(int positionMillis);
    public abstract void setPlaylistMode(Playlist.PLAYLIST_MODE mode);
    public abstract void setRepeatMode(Playlist.REPEAT_MODE mode);
    public abstract void togglePlaylistMode();
    public abstract void toggleRepeatMode();
    public abstract void togglePlayPause(boolean withFading);

    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {}

    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mMediaPlayerRemoteControl.handleIntent(intent);
        // START_NOT_STICKY lets the system leave the service dead after killing it, instead of
        // recreating it with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mEventController.startListeningToEvents();
        mAudioFocusChangeListener.init();

        // create platform specific remote
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // API 23 and later get the full-control remote, API 21 and 22 the compat variant, and
            // older devices the info-only one.
            mMediaPlayerRemoteControl = new BaseMediaPlayerRemoteInfoWithControl(this,PLAYER_INTENT_ID,PLAYER_NOTIFY_ID);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Api 21 +
                mMediaPlayerRemoteControl = new BaseMediaPlayerRemoteInfoWithControlCompat(this,PLAYER_INTENT_ID,PLAYER_NOTIFY_ID);
            } else {
                mMediaPlayerRemoteControl = new BaseMediaPlayerRemoteInfo(this,PLAYER_INTENT_ID,PLAYER_NOTIFY_ID);
            }
        }

        // init stuff for platform specific remote
        mMediaPlayerRemoteControl.init();

        // register headset plug events
        registerReceiver(mHeadsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each step releases something onCreate acquired: event listening, audio focus, the remote
        // and the headset receiver.
        mEventController.stopListeningToEvents();
        mAudioFocusChangeListener.abandon();
        mMediaPlayerRemoteControl.abandon();
        unregisterReceiver(mHeadsetPlugReceiver);
    }

    /**
     * This reflects only the state last passed to setPlaybackState, not a query of the player
     * itself.
     */
    public boolean isPlaying() {
        return playbackState == PlaybackState.PLAYING;
    }

    public boolean canPrev() {
        int playlistPosition = getPlaylistPosition();
        long progressMillis = getProgressMillis();
        Playlist.REPEAT_MODE repeatMode = getRepeatMode();
        // Prev is blocked only at the very start of the first track with no repeat. Position 1 at
        // 500 ms with REPEAT_MODE.NONE gives false, while 1,500 ms, position 2 or any repeat mode
        // gives true.
        return !(playlistPosition == 1 && progressMillis >= 0 && progressMillis <= 1 * 1000 && repeatMode == Playlist.REPEAT_MODE.NONE);
    }

    public boolean canNext() {
        int playlistCount = getPlaylistCount();
        int playlistPosition = getPlaylistPosition();
        Playlist.REPEAT_MODE repeatMode = getRepeatMode();
        // Next is blocked only on the last track without repeat, e.g. position 5 of 5 with NONE.
        // Position 4 of 5, or any repeat mode, gives true.
        return !(playlistCount == playlistPosition && repeatMode == Playlist.REPEAT_MODE.NONE);
    }

    public void play() {
        play(false);
    }

    public boolean isHeadsetPlugged() {
        return mHeadsetPlugReceiver.isHeadsetPlugged();
    }

    /*
        Base functions
     */

    protected boolean isValidAppVersion() {
        // Returns false only when a user is loaded, the server's latest version differs from the
        // hard-coded current version string, and the app demands a forced update. The check uses
        // plain inequality, so any differing version counts, newer or older. With no user loaded
        // it returns true.
        APIUser user = getRemoteAPI().getUser();
        if(user != null) {
            APIUserApp app = user.getApp();
            String version = app.getLatestAvailableVersion();
            String currentVersion = "2.0.9";
            boolean differentVersion = version != null && !version.equals(currentVersion);
            if(differentVersion && app.shouldForceUpdate()) {
                return false;
            }
        }

        return true;
    }

    protected MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    protected RemoteAPI getRemoteAPI() {
        return getMyApplication().getRemoteAPI();
    }

    public void setImageProvider(ImageProvider imageProvider) {
        mMediaPlayerRemoteControl.setImageProvider(imageProvider);
    }

    protected void setCurrentSongForNotification(Item song) {
        mMediaPlayerRemoteControl.setTrackForMediaNotification(song);
    }

    protected  void updateNotification() {
        Item song = getCurrentSong();
        mMediaPlayerRemoteControl.updateMediaNotification(song);
    }

    protected void removeNotification() {mMediaPlayerRemoteControl.removeMediaNotification();}

    /*
        scheduled updates of the playback position
     */

    private final ScheduledAction seekHandler = new ScheduledAction(new Runnable() {
        @Override
        public void run() {

            EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaybackPosition(BaseMediaPlayerService.this));

            // check if the song should be skipped
            if(isPlaying()) {
                Item song = getCurrentSong();
                if(song != null) {
                    long playableLength = song.getPlayableLength();
                    long progress = getProgressMillis();
                    // A track is capped only when its playable length is below its full duration.
                    // For example, with a duration of 180,000 ms and a playable length of 30,000
                    // ms, a tick at 30,200 ms calls next. Because checks run about every 400 ms,
                    // playback can pass the limit by up to one tick.
                    boolean limitingPlayableLength = playableLength < getDurationMillis();
                    if(limitingPlayableLength && progress > playableLength) {
                        Log.d(TAG,"max playable duration of current track exceeded, skipping to next track!");
                        next();
                    }
                }
            }
        }
    });

    /**
     * Runs on the switch to PLAYING. It promotes the service to the foreground with the remote's
     * notification, then rearms the position ticker with runDelayed at the 400 ms interval chained
     * with runNow.
     */
    private void startHandler() {
        // get notification
        Notification notification = mMediaPlayerRemoteControl.getNotification();
        // startForeground needs a notification, so the remote must be able to build one by the
        // time the state turns PLAYING.
        DebugUtils.assertTrue(notification != null, "Notification should not be null here!");

        // start notification handler
        startForeground(PLAYER_NOTIFY_ID, notification);

        // refresh updater
        seekHandler.runDelayed(UPDATE_TIME_INDEX_NOTIFICATION_DELAY_MILLIS,true).runNow();
    }
    private void stopHandler() {
        seekHandler.cancel();
        // Passing false keeps the notification visible after leaving the foreground;
        // removeNotification clears it separately.
        stopForeground(false);
    }

    /* playback state */

    private PlaybackState playbackState = PlaybackState.STOPPED;

    protected void setPlaybackState(PlaybackState state) {
        // Calls that repeat the current state are ignored, so the foreground switch, the ticker
        // restart and the callbacks happen once per real transition.
        if(playbackState != state) {
            // set state
            playbackState = state;

            // update time handler if necessary
            switch (state) {
                case PLAYING:
                    startHandler();
                    break;
                case STOPPED:
                    stopHandler();
                    break;
            }

            // send callbacks
            didUpdateState();
            updateNotification();
        }
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    /**
     * Subclass hook, called on each real state transition after the ticker and foreground mode
     * have been switched and before the notification is refreshed.
     */
    protected abstract void didUpdateState();
}
