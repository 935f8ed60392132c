/*
 * Bound Android service that plays a playlist of music items one at a time through a MediaPlayer.
 * A client binds to get the instance, hands it a player and settings, and then calls setPlaylist,
 * which restores the stored shuffle and repeat modes and picks the starting song. play() checks
 * the offline limit, the app version and the track file before giving the player the file and an
 * optional decrypt key. The player calls back onPrepared, onCompleted (which advances through
 * next) and onError. Item, state and mode changes are posted as events on the UI thread, and user,
 * logout or storage events from the app stop playback.
 */
package de.ixvara.tinnitracks;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.ThreadUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.MediaUtils;
import de.ixvara.tinnitracks.media.Playlist;
import de.ixvara.tinnitracks.media.player.MediaPlayer;
import de.ixvara.tinnitracks.utils.LocalSettings;

import java.io.File;
import java.util.List;

/**
 * Service for playing playlists
 */
public class MediaPlayerService<Item extends MusicPlayerItem> extends BaseMediaPlayerService<Item> {

	/**
	 * playPrevSong restarts the current track once progress reaches this many milliseconds, and
	 * goes to the previous track below it.
	 */
	private static final long BLOCK_PREV_FOR_MILLIS = 1000;
	protected static final String TAG = "MediaPlayerService";

	/**
	 * Set through setMusicPlayer and dropped on unbind, so most methods check it for null first.
	 */
	private MediaPlayer mMusicPlayer;

	private LocalSettings mLocalSettings;
	private Playlist playlist = null;
	/**
	 * Compared by reference in setCurrentSong, so only a different instance resets the player and
	 * posts events.
	 */
	private Item mCurrentSong = null;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalMediaPlayerNewBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// stop() runs while playlist and player are still set, so the player's data source is
		// cleared before the references are dropped.
		stop();
		playlist = null;
		mMusicPlayer = null;
		didClear();
		return super.onUnbind(intent);
	}

	@Override
	public boolean isPreparing() {
		// Needs a player to have been set through setMusicPlayer, because mMusicPlayer is not
		// null-checked here.
		return mMusicPlayer.getState() == MediaPlayer.State.PREPARING;
	}

	@Override
	public void setLocalSettings(LocalSettings localSettings) {
		mLocalSettings = localSettings;
	}

	@Override
	public void setMusicPlayer(MediaPlayer musicPlayer) {
		if(mMusicPlayer != musicPlayer) {
			mMusicPlayer = musicPlayer;
		}
	}

	//Set may be null
	@Override
	public void setCurrentSong(Item item) {
		if(mCurrentSong != item) {
			mCurrentSong = item;
			if(item != null) {
				setCurrentSongForNotification(item);
			} else {
				removeNotification();
			}
			// Clearing the data source ends the old track. The new one is loaded only by a later
			// play().
			if(mMusicPlayer != null) mMusicPlayer.setDataSource(null, null);
			didUpdateItem();
			didUpdateState();
		}
	}

	@Override
	public Item getCurrentSong() {
		return mCurrentSong;
	}

	@Override
	public void setPlaylistMode(Playlist.PLAYLIST_MODE playlistMode) {
		DebugUtils.assertTrue(playlistMode != null, "Mode should not be null here!");
		// Without a playlist, getPlaylistMode() reports SHUFFLE and nothing is changed.
		if(playlist != null && getPlaylistMode() != playlistMode) {
			playlist.setPlaylistMode(playlistMode);
			if(mLocalSettings != null) {
				// The ordinal is stored, so setPlaylist can restore the mode by indexing
				// PLAYLIST_MODE.values().
				if(playlistMode != null) mLocalSettings.setMediaPlayerPlaylistMode(playlistMode.ordinal());
				else mLocalSettings.setMediaPlayerPlaylistMode(Playlist.PLAYLIST_MODE.NORMAL.ordinal());
			}
			// Rebuilds the order around the current song so that it stays the current item in the
			// new mode.
			playlist.preparePlayList(getCurrentSong(), true);
			didUpdatePlaylistMode();
		}
	}

	@Override
	public void setRepeatMode(Playlist.REPEAT_MODE repeatMode) {
		DebugUtils.assertTrue(repeatMode != null, "Mode should not be null here!");
		// Unlike setPlaylistMode, the playlist order is not rebuilt, because only wrap-around
		// behaviour changes.
		if(playlist != null && getRepeatMode() != repeatMode) {
			playlist.setRepeatMode(repeatMode);
			if(mLocalSettings != null) {
				if(repeatMode != null) mLocalSettings.setMediaPlayerRepeatMode(repeatMode.ordinal());
				else mLocalSettings.setMediaPlayerRepeatMode(Playlist.REPEAT_MODE.NONE.ordinal());
			}
			didUpdateRepeatMode();
		}
	}

	@Override
	public Playlist.PLAYLIST_MODE getPlaylistMode() {
		return hasPlaylist() ? playlist.getPlaylistMode() : Playlist.PLAYLIST_MODE.SHUFFLE;
	}

	@Override
	public Playlist getPlaylist() {
		return playlist;
	}

	@Override
	public Playlist.REPEAT_MODE getRepeatMode() {
		return hasPlaylist() ? playlist.getRepeatMode() : Playlist.REPEAT_MODE.NONE;
	}

	private boolean preventActionIfNotAllowed() {
		// user offline for 21 days or longer
		if(getRemoteAPI().userIsOfflineForAtLeast(1814400000L)) {
			stop();
			return true;
		}
		return false;
	}

	@Override
	public void setPlaylist(List<Item> items, int source, String params, Item startItem) {
		playlist = new Playlist<>(items, source, params);
		// Needs setLocalSettings to have been called first, and the stored ordinals must fall
		// inside each enum's range.
		playlist.setPlaylistMode(Playlist.PLAYLIST_MODE.values()[mLocalSettings.getMediaPlayerPlaylistMode()]);
		playlist.setRepeatMode(Playlist.REPEAT_MODE.values()[mLocalSettings.getMediaPlayerRepeatMode()]);
		// The current song is whatever preparePlayList returns for startItem. It is not always
		// startItem itself.
		setCurrentSong((Item)playlist.preparePlayList(startItem, true));
	}

	@Override
	public void seekTo(int position) {
		if(mMusicPlayer != null) {
			int duration = mMusicPlayer.getDuration();
			// Positions at or past the end are ignored. With a duration of 180000, seekTo(200000)
			// does nothing.
			if(position < duration) mMusicPlayer.seekTo(Math.min(position, duration));
		}
	}

	@Override public void play(boolean notify) {
		if(preventActionIfNotAllowed()) {
			stop();
			return;
		}
		if(!isValidAppVersion()) {
			Log.d(TAG, "PrepareMediaPlayer: App-Version is not valid -> cancel prepareMediaPlayer");
			stop();
			return;
		}
		if(!hasPlaylist() || mCurrentSong == null) {
			Log.w(TAG, "PrepareMediaPlayer: No current Song found!");
			return;
		}
		File playFile = mCurrentSong.getFile();
		// A decrypt key is built only when the app's media is encrypted. Otherwise the player gets
		// null.
		byte[] playKey = MediaUtils.isEncrypted(getMyApplication()) ?
				MediaUtils.buildDecryptKey(getMyApplication(), mCurrentSong.getKey()) : null;
		if(playFile == null || !playFile.exists()) {
			Log.w(TAG, "PrepareMediaPlayer: File for MusicTrack not found!");
			return;
		}
		if (mMusicPlayer != null) {
			// The state is set before the data source, and onPrepared starts the player only while
			// isPlaying() holds.
			setPlaybackState(PlaybackState.PLAYING);
			mMusicPlayer.setDataSource(playFile, playKey);
		}
	}

	@Override
	public void stop() {
		setPlaybackState(PlaybackState.STOPPED);
		// Goes through setCurrentSong, which removes the notification, clears the player and posts
		// events, but only when a song was set.
		setCurrentSong(null); //Required to reset all
	}


	/**
	 * Called to resume playback.
	 */
	@Override
	public void resumePlayback(boolean notifyRemote) {
		if(preventActionIfNotAllowed()) {
			stop();
			return;
		}
		// Resuming needs a prepared player. Otherwise only the offline check has any effect.
		if(mMusicPlayer == null || !mMusicPlayer.isPrepared()) return;
		setPlaybackState(PlaybackState.PLAYING);
		mMusicPlayer.resume();
		if(notifyRemote) didUpdateRemoteState();
		updateNotification();
	}

	@Override
	public void togglePlayPause(boolean notifyRemote) {
		if(isPlaying()) pausePlayback(notifyRemote);
		else resumePlayback(notifyRemote);
	}

	@Override
	public void pausePlayback(boolean notifyRemote) {
		// The state becomes STOPPED even when no prepared player exists to pause.
		setPlaybackState(PlaybackState.STOPPED);
		if(mMusicPlayer != null && mMusicPlayer.isPrepared()) {
			mMusicPlayer.pause();
			if(notifyRemote) didUpdateRemoteState();
			updateNotification();
		}
	}

	@Override
	public void next() {
		if(!hasPlaylist() || mCurrentSong == null) {
			stop();
			return;
		}
		@SuppressWarnings("unchecked")
		List<Item> playList = playlist.getPlaylist();
		int playListSize = playList.size();
		// If the current song is not in the list, indexOf gives -1, so NONE and ALL move on to
		// item 0.
		int currentPosInPlaylist = playList.indexOf(mCurrentSong);
		switch(getRepeatMode()) {
			case NONE:
				// NONE: with 3 items, index 1 moves to index 2. At index 2, 2 + 1 is not below 3,
				// so playback stops.
				if(currentPosInPlaylist + 1 < playListSize) {
					setCurrentSong(playList.get(currentPosInPlaylist + 1));
					play();
				} else {
					stop();
				}
				break;
			case ITEM:
				// ITEM replays the same song without changing it.
				play();
				break;
			case ALL:
				if(currentPosInPlaylist + 1 == playListSize) {
					// At the last item, ALL rebuilds the playlist from the next playable track
					// with reset true. If that gives no song, it falls back to prev().
					Item nextSong = (Item)playlist.preparePlayList(playlist.getNextPlayableTrack(mCurrentSong), true);
					if(nextSong == null) {
						prev();
					} else {
						setCurrentSong(nextSong);
					}
				} else {
					setCurrentSong(playList.get(currentPosInPlaylist + 1));
				}
				play();
				break;
			default:
				break;
		}
	}

	@Override
	public void playPrevSong() {
		// At 2500 ms the current track restarts. At 400 ms it goes back one track.
		int deltaMillis = getProgressMillis();
		if (deltaMillis >= BLOCK_PREV_FOR_MILLIS) {
			play();
		} else {
			prev();
		}
	}

	@Override
	public void prev() {
		if(!hasPlaylist() || mCurrentSong == null) {
			stop();
			return;
		}
		@SuppressWarnings("unchecked")
		List<Item> playList = playlist.getPlaylist();
		int currentPosInPlaylist = playList.indexOf(mCurrentSong);
		switch(getRepeatMode()) {
			case NONE:
				// At index 0, or when the song is not found, nothing changes and playback
				// continues.
				if(currentPosInPlaylist > 0) {
					setCurrentSong(playList.get(currentPosInPlaylist - 1));
					play();
				}
				//nothing happens here while playing the first track
				break;
			case ITEM:
				play();
				break;
			case ALL:
				int prevPosInPlaylist = currentPosInPlaylist - 1;
				if(prevPosInPlaylist == -1) {
					// At the first item, ALL rebuilds the playlist from the previous playable
					// track with reset false and plays the resulting song.
					setCurrentSong((Item)playlist.preparePlayList(playlist.getPrevPlayableTrack(getCurrentSong()), false));
				} else {
					setCurrentSong(playList.get(prevPosInPlaylist));
				}
				play();
				break;
			default:
				break;
		}
	}

	@Override
	public void togglePlaylistMode() {
		// With no playlist, getPlaylistMode reports SHUFFLE, so this asks for NORMAL, which
		// setPlaylistMode ignores.
		switch(getPlaylistMode()) {
			case NORMAL:
				setPlaylistMode(Playlist.PLAYLIST_MODE.SHUFFLE);
				break;
			case SHUFFLE:
				setPlaylistMode(Playlist.PLAYLIST_MODE.NORMAL);
				break;
		}
	}

	@Override
	public void toggleRepeatMode() {
		// Cycles NONE to ITEM to ALL and back to NONE.
		switch(getRepeatMode()) {
			case NONE:
				setRepeatMode(Playlist.REPEAT_MODE.ITEM);
				break;
			case ITEM:
				setRepeatMode(Playlist.REPEAT_MODE.ALL);
				break;
			case ALL:
				setRepeatMode(Playlist.REPEAT_MODE.NONE);
				break;
		}
	}

	@Override
	public int getDurationMillis() {
		return mMusicPlayer != null ? mMusicPlayer.getDuration() : 0;
	}

	@Override
	public int getProgressMillis() {
		// Clamped to the duration, so progress never reads past the track end.
		return mMusicPlayer != null ? Math.min(mMusicPlayer.getCurrentPosition(), getDurationMillis()) : 0;
	}

	@Override
	public int getPlaylistPosition() {
		// This method and the getters below return 0 or null for a missing or empty playlist.
		return hasPlaylist() ? playlist.getTrackPositionInPlaylist(mCurrentSong) : 0;
	}

	@Override
	public int getPlaylistCount() {
		return hasPlaylist() ? playlist.size() : 0;
	}

	@Override
	public boolean hasPlaylist() {
		// An empty playlist counts as no playlist, so next and prev stop instead of indexing into
		// it.
		return playlist != null && playlist.size() > 0;
	}

	@Override
	public int getPlaylistSource() {
		return hasPlaylist() ? playlist.getSource() : 0;
	}

	@Override
	public String getPlaylistParams() {
		return hasPlaylist() ? playlist.getParams() : null;
	}

	private void didUpdateRepeatMode() {
		// Events are posted from the UI thread, whatever thread changed the mode.
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateRepeatMode(MediaPlayerService.this));
			}
		});
	}

	private void didUpdatePlaylistMode() {
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaylistMode(MediaPlayerService.this));
			}
		});
	}

	private void didUpdateItem() {
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateCurrentItem(MediaPlayerService.this));
			}
		});
	}

	@Override
	protected void didUpdateState() {
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState(MediaPlayerService.this));
			}
		});
	}

	private void didUpdateRemoteState() {
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceDidRemoteUpdateState(MediaPlayerService.this));
			}
		});
	}

	private void didClear() {
		ThreadUtils.runOnUIThread(new Runnable() {
			@Override public void run() {
				EventUtils.post(new BaseMediaPlayerEvents.MediaPlayerServiceClear(MediaPlayerService.this));
			}
		});
	}

	@Override public void onPrepared(MediaPlayer mediaPlayer) {
		// Preparation finishes asynchronously. The player is started only if playback is still
		// wanted, so a pause or stop during preparation keeps it silent.
		if(isPlaying()) mediaPlayer.start();
	}

	@Override public void onError(MediaPlayer mediaPlayer, Exception e) {
		setPlaybackState(PlaybackState.STOPPED);
		if(e != null) Log.e(TAG, "ERROR: " + e);
	}

	@Override public void onCompleted(MediaPlayer mediaPlayer) {
		// A finished track advances through the same repeat-mode rules as a user skip.
		next();
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
		// Events from other RemoteAPI instances are ignored, and the same check applies in the
		// handlers below.
		if(!event.isSender(getRemoteAPI())) return;
		Item music = getCurrentSong();
		// Playback also stops when no song is current. stop() then posts nothing, because
		// setCurrentSong(null) is a no-op.
		boolean isUserValid = music != null && music.isPlayable();
		boolean isAppVersionValid = isValidAppVersion();
		if(!isUserValid || !isAppVersionValid) stop();
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
		if(!event.isSender(getRemoteAPI())) return;
		stop();
	}

	public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
		if(!event.isSender(getRemoteAPI())) return;
		stop();
	}

	public void onEvent(MyApplication.events.MyApplicationMediaChangedEvent event) {
		MyApplication myApplication = getMyApplication();
		if(!event.isSender(myApplication)) return;
		AndroidDataStorage mFileStorage = myApplication.getUserStorage();
		// Stops only when user storage is not private and the changed path matches its prefix.
		if(!mFileStorage.isPrivate() && mFileStorage.equalsPrefix(event.mPath)) stop();
	}

	/**
	 * Local binder returned by onBind, so clients in the same process get the service instance
	 * directly.
	 */
	public class LocalMediaPlayerNewBinder extends Binder {
		public MediaPlayerService<Item> getService() {
			return MediaPlayerService.this;
		}
	}

}
