/*
 * Connects a media player service to the notification shade and, from API 21, to a
 * MediaSessionCompat. setTrackForMediaNotification posts a notification at once with the last
 * known cover, then asks the ImageProvider for artwork and reposts when a different bitmap
 * arrives. Notification buttons send service intents whose actions come back through handleIntent,
 * which routes them to the session's transport controls or, without a session, straight to the
 * shared callback. That callback also counts headset hook presses within a short window to tell a
 * single press from a double one. On API 21 and above, init must run before abandon, because
 * abandon uses the session that init creates.
 */
package de.ixvara.tinnitracks.media.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;

import com.lorrirel.managers.file.ImageProvider;
import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.managers.file.io.ResourceResponse;
import com.lorrirel.music.MusicPlayerItem;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.utils.math.Size;
import com.lorrirel.utils.math.SizeSpec;
import com.lorrirel.utils.timer.ScheduledAction;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MediaPlayerService;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;

public class BaseMediaPlayerRemoteInfoWithControlCompat implements BaseMediaPlayerRemote
{

	public static final String ACTION_PLAY = "action_play";
	public static final String ACTION_PAUSE = "action_pause";
	public static final String ACTION_REWIND = "action_rewind";
	public static final String ACTION_FAST_FORWARD = "action_fast_foward";
	public static final String ACTION_NEXT = "action_next";
	public static final String ACTION_PREVIOUS = "action_previous";
	public static final String ACTION_STOP = "action_stop";

	/**
	 * Window in which further headset hook presses are counted; each new press restarts it.
	 */
	private final long DOUBLE_CLICK_DELAY_IN_MILLIS = 400;

	private final BaseMediaPlayerService mService;
	private final int notifyId;
	private final int identId;

	/**
	 * Edge in pixels of the square box the artwork is fitted into.
	 */
	private final int imageSize = 300;

	public BaseMediaPlayerRemoteInfoWithControlCompat(BaseMediaPlayerService service, int notifyId, int
			identId)
	{
		this.mService = service;
		this.notifyId = notifyId;
		this.identId = identId;
	}

	private ImageProvider mImageProvider = null;
	/**
	 * Pending artwork load, kept so the next track can cancel it before starting its own.
	 */
	private ImageProvider.ImageRequest mImageRequest;

	private MediaSessionCompat mMediaSession = null;
	private MediaControllerCompat mMediaController = null;
	/**
	 * Last bitmap shown; it is reused when the notification is rebuilt without a new image, and
	 * compared by reference to skip reposting the same image.
	 */
	private Bitmap mLatestCoverImage = null;

	@Override
	public void init()
	{
		// Below API 21 no session or controller exists, so handleIntent falls back to calling the
		// callback directly.
		if ( Build.VERSION.SDK_INT < 21 ) {
			return;
		}
		Context applicationContext = mService.getApplicationContext();
		mMediaSession = new MediaSessionCompat(applicationContext, applicationContext.getPackageName());
		mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat
				.FLAG_HANDLES_TRANSPORT_CONTROLS);
		// Transport controls and media button events reach mCallback through this session.
		mMediaSession.setCallback(mCallback);
		mMediaSession.setActive(true);

		// The controller drives this same session, so its transport calls end in mCallback.
		mMediaController = new MediaControllerCompat(mService, mMediaSession);
	}

	@Override
	public void abandon()
	{
		if ( Build.VERSION.SDK_INT < 21 ) {
			return;
		}
		// Relies on init having run on this API level, since mMediaSession is only set there.
		mMediaSession.setActive(false);
		mMediaSession.release();
		mMediaSession = null;
	}

	@Override
	public void setImageProvider(ImageProvider provider)
	{
		mImageProvider = provider;
	}

	@Override
	public void handleIntent(Intent intent)
	{
		if ( intent == null || intent.getAction() == null ) {
			return;
		}
		String action = intent.getAction();
		// A null controller means init was skipped below API 21 or never called.
		if ( mMediaController == null ) {
			handleActionWithoutController(action);
			return;
		}
		// Matching ignores case; an unknown action falls through and does nothing.
		if ( action.equalsIgnoreCase(ACTION_PLAY) ) {
			mMediaController.getTransportControls().play();
		}
		else {
			if ( action.equalsIgnoreCase(ACTION_PAUSE) ) {
				mMediaController.getTransportControls().pause();
			}
			else {
				if ( action.equalsIgnoreCase(ACTION_FAST_FORWARD) ) {
					mMediaController.getTransportControls().fastForward();
				}
				else {
					if ( action.equalsIgnoreCase(ACTION_REWIND) ) {
						mMediaController.getTransportControls().rewind();
					}
					else {
						if ( action.equalsIgnoreCase(ACTION_PREVIOUS) ) {
							mMediaController.getTransportControls().skipToPrevious();
						}
						else {
							if ( action.equalsIgnoreCase(ACTION_NEXT) ) {
								mMediaController.getTransportControls().skipToNext();
							}
							else {
								if ( action.equalsIgnoreCase(ACTION_STOP) ) {
									mMediaController.getTransportControls().stop();
								}
							}
						}
					}
				}
			}
		}
	}

	private void handleActionWithoutController(String action)
	{
		// Only play, pause, previous and next are handled here; rewind, fast forward and stop are
		// ignored when there is no session.
		if ( action.equalsIgnoreCase(ACTION_PLAY) ) {
			mCallback.onPlay();
		}
		else if ( action.equalsIgnoreCase(ACTION_PAUSE) ) {
			mCallback.onPause();
		}
		else if ( action.equalsIgnoreCase(ACTION_PREVIOUS) ) {
			mCallback.onSkipToPrevious();
		}
		else if ( action.equalsIgnoreCase(ACTION_NEXT) ) {
			mCallback.onSkipToNext();
		}
	}

	private Notification mNotification;

	@Override
	public Notification getNotification()
	{
		return mNotification;
	}

	@Override
	public <Item extends MusicPlayerItem> void setTrackForMediaNotification(final Item song)
	{
		// Posts at once with the previous cover, so the title and buttons update before the new
		// artwork loads.
		updateMediaNotification(song);

		// Drops the previous track's load before this one starts.
		if ( mImageRequest != null ) {
			mImageRequest.cancel();
			mImageRequest = null;
		}

		if ( mImageProvider != null ) {
			// Artwork is fitted into a 300 by 300 box, keeping its aspect ratio and centred.
			SizeSpec spec = new SizeSpec(new Size(imageSize, imageSize), ScaleMode.ASPECT_FIT, Alignment.CENTER);
			ImageProvider.ImageSpec imageSpec = new ImageProvider.ImageSpec(spec, null);
			Resource resource = new Resource(song.getArtworkURLOrDefault());
			mImageRequest = mImageProvider.loadImage(resource, imageSpec, new ImageProvider
					.ImageProviderCompletion()
			{
				@Override
				public void onComplete(ImageProvider.ImageInfo imageInfo, ResourceResponse resource)
				{
					// On completion the notification is reposted only if the bitmap differs from
					// the last one shown.
					updateMediaNotification(song, imageInfo);
				}
			});
			// Uses whatever image the request already holds; a null info leaves the notification
			// as posted above.
			updateMediaNotification(song, mImageRequest.getImageInfo());
		}
	}

	@Override
	public <Item extends MusicPlayerItem> void updateMediaNotification(Item songItem)
	{
		updateMediaNotification(songItem, mLatestCoverImage);
	}

	private <Item extends MusicPlayerItem> void updateMediaNotification(Item songItem, ImageProvider.ImageInfo
			imageInfo)
	{
		// A null info changes nothing, so the earlier notification and cover stay.
		if ( imageInfo != null ) {
			Bitmap image = imageInfo.getImage();
			// The comparison is by reference: the same bitmap object is skipped, while a new
			// bitmap with identical pixels still reposts; the cover is recorded only after
			// posting.
			if ( (mLatestCoverImage == null) || (mLatestCoverImage != image) ) {
				updateMediaNotification(songItem, image);
				mLatestCoverImage = image;
			}
		}
	}

	/**
	 * Builds the media notification and shows it via the notification manager.
	 *
	 * @param song        The MusicPlayerItem for song to update the media notification with.
	 * @param coverBitmap The cover image of the album to update the media notification with.
	 */
	public <Item extends MusicPlayerItem> void updateMediaNotification(Item song, Bitmap coverBitmap)
	{
		mNotification = buildMediaNotification(song, coverBitmap);
		// show our notification via notification manager
		NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		// Reposting with the same notifyId replaces the shown notification instead of adding a
		// second one.
		nm.notify(notifyId, mNotification);
	}

	@Override
	public void removeMediaNotification()
	{
		NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notifyId);
	}

	private NotificationCompat.Action generateAction(BaseMediaPlayerService service, int icon, String title,
			String action)
	{
		// Each button targets MediaPlayerService with its action string, which handleIntent reads
		// when the service passes the intent back.
		Intent intent = new Intent(service, MediaPlayerService.class);
		intent.setAction(action);
		// All buttons share request code identId and stay separate PendingIntents because their
		// actions differ.
		PendingIntent pendingIntent = PendingIntent.getService(service, identId, intent, PendingIntent
				.FLAG_IMMUTABLE);
		// Below API 20 no Action is built and null is returned.
		if ( Build.VERSION.SDK_INT >= 20 ) {
			return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
		}
		else {
			return null;
		}
	}

	private Notification buildMediaNotification(MusicPlayerItem song, Bitmap cover)
	{
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(mService);

		final Intent startMainIntent = new Intent(mService, MainActivity.class);
		// Bring user to the main UI
		startMainIntent.setAction(Intent.ACTION_MAIN);
		startMainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// Tapping the notification body opens MainActivity the same way the launcher would.
		final PendingIntent pi = PendingIntent.getActivity(mService, identId, startMainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		builder.setWhen(0);
		builder.setSmallIcon(R.drawable.statusbar_icon_white);
		builder.setPriority(NotificationCompat.PRIORITY_MAX);

		// Without a song only the icon, priority and tap target are set: no title, text or
		// buttons.
		if ( song != null ) {

			builder.setContentTitle(song.getTitleOrFilename());
			builder.setContentText(song.getSubtitleDisplayString());

			if ( cover != null ) {
				builder.setLargeIcon(cover);
			}

			builder.addAction(generateAction(mService, R.drawable.ic_skip_previous_white_24dp, null, ACTION_PREVIOUS));
			// The middle button reflects the playback state at build time, so the notification
			// must be rebuilt after play or pause for the button to switch.
			if ( mService.isPlaying() ) {
				builder.addAction(generateAction(mService, R.drawable.ic_pause_white_24dp, null, ACTION_PAUSE));
			}
			else {
				builder.addAction(generateAction(mService, R.drawable.ic_play_arrow_white_24dp, null, ACTION_PLAY));
			}
			builder.addAction(generateAction(mService, R.drawable.ic_skip_next_white_24dp, null, ACTION_NEXT));
		}

		builder.setContentIntent(pi);

		return builder.build();
	}

	/**
	 * Shared by the session and handleActionWithoutController; it maps playback requests onto
	 * service calls.
	 */
	final MediaSessionCompat.Callback mCallback = new MediaSessionCompat.Callback()
	{

		// Headset hook presses seen since the delayed action last ran.
		private int keyEventCounter = 0;
		private ScheduledAction mDelayedAction;

		private void setDelayedKeyAction(ScheduledAction action)
		{
			// Cancelling the pending action restarts the window, so the decision comes 400 ms
			// after the last press.
			if ( mDelayedAction != null ) {
				mDelayedAction.cancel();
			}
			mDelayedAction = action;
			mDelayedAction.runDelayed(DOUBLE_CLICK_DELAY_IN_MILLIS);
		}

		/**
		 * Handles the headset hook button: a single press toggles play/pause,
		 * a double press skips to the next track.
		 */
		@Override
		public boolean onMediaButtonEvent(Intent mediaButtonEvent)
		{
			// Other keys, key-up events and calls after abandon go to the default handling.
			if ( mMediaSession != null && Intent.ACTION_MEDIA_BUTTON.equals(mediaButtonEvent.getAction()) ) {
				KeyEvent ke = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if ( ke != null && ke.getAction() == KeyEvent.ACTION_DOWN ) {
					KeyEvent event = mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
					int keyCode = event.getKeyCode();

					if ( keyCode == KeyEvent.KEYCODE_HEADSETHOOK ) {
						keyEventCounter++;

						setDelayedKeyAction(new ScheduledAction(new Runnable()
						{
							@Override
							public void run()
							{
								// Example: two presses 200 ms apart run a single action 400 ms
								// after the second, with the counter at 2, so the next track
								// plays; three or more presses only reset the counter.
								if ( keyEventCounter == 1 ) {
									mService.togglePlayPause(true);
								}
								else {
									if ( keyEventCounter == 2 ) {
										mService.next();
									}
								}
								keyEventCounter = 0;
							}
						}));
						// Returning true marks the event as consumed, so the default handling does
						// not also act on it.
						return true;
					}
				}
			}

			return super.onMediaButtonEvent(mediaButtonEvent);
		}

		@Override
		public void onPlay()
		{
			mService.resumePlayback(true);
		}

		@Override
		public void onPause()
		{
			mService.pausePlayback(true);
		}

		@Override
		public void onSkipToNext()
		{
			// When canNext is false the request is ignored.
			if ( mService.canNext() ) {
				mService.next();
			}

		}

		@Override
		public void onSkipToPrevious()
		{
			if ( mService.canPrev() ) {
				mService.playPrevSong();
			}
		}

	};

}
