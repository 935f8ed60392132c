/*
 * Drives a media-style notification and a media session for a BaseMediaPlayerService. On API 21
 * and above, init creates a MediaSessionCompat wired to mCallback, plus a controller on it;
 * abandon releases the session. Notification buttons send ACTION_* intents to MediaPlayerService.
 * handleIntent maps those actions onto the controller's transport controls, and the session's
 * callback maps them onto service calls. Headset-hook presses are counted and resolved after a
 * short delay into play/pause or next. Artwork loading and caching follow the same path as the
 * plain variant: post immediately, then repost when the ImageProvider delivers a new bitmap.
 */
package de.ixvara.tinnitracks.media.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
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

public class BaseMediaPlayerRemoteInfoWithControl implements BaseMediaPlayerRemote {

    // ------------------------------------------------------------------------
    // Constants and other stuff
    // ------------------------------------------------------------------------

    private final long DOUBLE_CLICK_DELAY_IN_MILLIS = (long) (0.400 * 1000);
    /**
     * Channel id used by both createChannel and the notification builder, so posts land in the
     * channel created here.
     */
    private static final String CHANNEL_ID = "media_playback_channel";

    private final BaseMediaPlayerService mService;
    /**
     * notifyId keys notify and cancel; identId is the request code for the launch and action
     * PendingIntents.
     */
    private final int notifyId, identId;

    /**
     * Session callback registered in init; transport-control calls from handleIntent and system
     * media buttons both arrive here.
     */
    final MediaSessionCompat.Callback mCallback =
            new MediaSessionCompat.Callback(){
                // Headset presses seen since the last scheduled action ran; reset to 0 when that
                // action fires.
                private int keyEventCounter = 0;

                // The one pending gesture action; replaced on each press.
                private ScheduledAction mDelayedAction;

                /*
                 * Cancels any pending key action and schedules the new one
                 * after the double-click delay.
                 */
                private void setDelayedKeyAction(ScheduledAction action) {
                    if (mDelayedAction != null) {
                        mDelayedAction.cancel();
                    }

                    // Only the latest action ever fires, so it reads the counter after every press
                    // in the window.
                    mDelayedAction = action;
                    mDelayedAction.runDelayed(DOUBLE_CLICK_DELAY_IN_MILLIS);
                }

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    // Once abandon has cleared the session, button events fall through to the
                    // default handling.
                    if(mMediaSession != null){
                        final String action = mediaButtonEvent
                                .getAction();

                        // Are we a media button event?
                        if (!Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }

                        KeyEvent keyEvent = mediaButtonEvent
                                .getParcelableExtra(Intent.EXTRA_KEY_EVENT);

                        // Only a key-down of the headset hook is counted; key-ups and other keys
                        // go to the default handler, which handles play, pause and similar keys
                        // itself.
                        if ((keyEvent == null)
                                || (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                                || (((KeyEvent) mediaButtonEvent.getParcelableExtra(Intent.EXTRA_KEY_EVENT)).getKeyCode() != KeyEvent.KEYCODE_HEADSETHOOK)) {
                            return super.onMediaButtonEvent(mediaButtonEvent);
                        }

                        // Example: two presses 200 ms apart make the counter 2, and the action
                        // scheduled by the second press runs 400 ms later.
                        keyEventCounter++;

                        setDelayedKeyAction(new ScheduledAction(new Runnable() {
                            @Override
                            public void run() {
                                // One press toggles play/pause and two skip to the next track;
                                // three or more do nothing but reset the counter.
                                if (keyEventCounter == 1) {
                                    mService.togglePlayPause(true);
                                }
                                else if (keyEventCounter == 2) {
                                    mService.next();
                                }

                                keyEventCounter = 0;
                            }
                        }));
                        // Returning true consumes the event, so the default handler does not also
                        // act on the headset hook.
                        return true;
                    }
                    return super.onMediaButtonEvent(mediaButtonEvent);
                }

                @Override
                public void onPlay() {
                    mService.resumePlayback(true);
                }

                @Override
                public void onPause() {
                    mService.pausePlayback(true);
                }


                @Override
                public void onSkipToNext() {
                    // Ignored when the service reports no next track, so the notification button
                    // cannot skip past the end.
                    if(mService.canNext())
                        mService.next();
                }

                @Override
                public void onSkipToPrevious() {
                    // Same guard for the previous track, through canPrev.
                    if(mService.canPrev())
                        mService.playPrevSong();
                }

            };

    /**
     * Edge length in pixels of the square box the artwork is fitted into.
     */
    private final int imageSize = 300;
    private ImageProvider mImageProvider = null;
    private Notification mNotification;
    /**
     * Null before init, after abandon, and always below API 21.
     */
    private MediaSessionCompat mMediaSession = null;
    /**
     * Stays null below API 21, which makes handleIntent ignore every intent there.
     */
    private MediaControllerCompat mMediaController = null;

    private ImageProvider.ImageRequest mImageRequest;
    /**
     * Cover currently shown; reused by updateMediaNotification(song) and compared by reference.
     */
    private Bitmap mLatestCoverImage = null;


    // Constant Actions
    public static final String ACTION_PLAY = "action_play";
    /**
     * These strings become intent actions on the notification buttons and are matched by
     * handleIntent, ignoring case.
     */
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final String ACTION_STOP = "action_stop";
    public static final String ACTION_NEXT = "action_next";
    public static final String ACTION_PREVIOUS = "action_previous";



    // ------------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------------

    public BaseMediaPlayerRemoteInfoWithControl(BaseMediaPlayerService service, int notifyId, int identId) {
        this.mService = service;
        this.notifyId = notifyId;
        this.identId = identId;
    }

    private void createChannel() {
        // The application context's manager is used; on API 26+ it is called before each build.
        NotificationManager mNotificationManager =
                (NotificationManager) mService.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        String name = "Player";
        String description = "Player-Controls";
        // Low importance lets the channel show without sound.
        int importance = NotificationManager.IMPORTANCE_LOW;
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
        mChannel.setDescription(description);
        mChannel.setShowBadge(false);
        // Public lockscreen visibility shows the full player on a locked screen.
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        // Registering an id that already exists is allowed by the platform, so calling this on
        // every rebuild is harmless.
        mNotificationManager.createNotificationChannel(mChannel);
    }


    // ------------------------------------------------------------------------
    // BaseMediaPlayerRemote Contract
    // ------------------------------------------------------------------------


    @Override
    public void init() {
        if (Build.VERSION.SDK_INT >= 21) {
            Context context = mService.getApplicationContext();
            mMediaSession = new MediaSessionCompat(
                    context,
                    context.getPackageName());
            // Flags ask the session to receive both hardware media buttons and transport controls,
            // which reach mCallback.
            mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setCallback(mCallback);
            // The session must be active to receive media button events.
            mMediaSession.setActive(true);
            try{
                // If building from the token throws, the controller is built directly from the
                // session instead.
                mMediaController = new MediaControllerCompat(mService, mMediaSession.getSessionToken());
            }catch (Exception e){
                e.printStackTrace();
                mMediaController = new MediaControllerCompat(mService, mMediaSession);
            }

        }
    }

    @Override
    public void abandon() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Expects init to have run on the same API level, since the session is used without a
            // null check.
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    @Override
    public void setImageProvider(ImageProvider imageProvider) {
        this.mImageProvider = imageProvider;
    }

    @Override
    public void handleIntent(Intent intent) {
        // Dispatch notification button actions to the transport controls
        if(intent != null && intent.getAction() != null && mMediaController != null) {
            String action = intent.getAction();
            if (action.equalsIgnoreCase(ACTION_PLAY)) {
                mMediaController.getTransportControls().play();
            } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                mMediaController.getTransportControls().pause();
            } else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD)) {
                mMediaController.getTransportControls().fastForward();
            } else if (action.equalsIgnoreCase(ACTION_REWIND)) {
                mMediaController.getTransportControls().rewind();
            } else if (action.equalsIgnoreCase(ACTION_PREVIOUS)) {
                mMediaController.getTransportControls().skipToPrevious();
            } else if (action.equalsIgnoreCase(ACTION_NEXT)) {
                mMediaController.getTransportControls().skipToNext();
            } else if (action.equalsIgnoreCase(ACTION_STOP)) {
                mMediaController.getTransportControls().stop();
            }
        }
    }

    // ------------------------------------------------------------------------
    // BaseMediaPlayerRemote Contract - Media notification
    // ------------------------------------------------------------------------

    @Override
    public Notification getNotification() {
        return mNotification;
    }

    public <Item extends MusicPlayerItem> void setTrackForMediaNotification(final Item song) {
        // Posts at once with the cached cover so title and buttons update before any artwork
        // loads.
        updateMediaNotification(song);

        // The previous track's load is cancelled first, so at most one request is held.
        if (mImageRequest != null) {
            mImageRequest.cancel();
            mImageRequest = null;
        }

        // Without a provider the cached cover, possibly from an earlier track, stays in place.
        if (mImageProvider != null) {
            // Square 300 × 300 box, aspect-fit and centred.
            SizeSpec size = new SizeSpec(new Size(imageSize, imageSize), ScaleMode.ASPECT_FIT, Alignment.CENTER);
            ImageProvider.ImageSpec spec = new ImageProvider.ImageSpec(size, null);
            // song is dereferenced here, so this path needs a non-null song.
            Resource resource = new Resource(song.getArtworkURLOrDefault());
            mImageRequest = mImageProvider.loadImage(resource, spec,
                    new ImageProvider.ImageProviderCompletion() {
                        @Override
                        public void onComplete(ImageProvider.ImageInfo info, ResourceResponse response) {
                            updateMediaNotification(song, info);
                        }
                    });

            // Uses what the request already holds; null info leaves the notification untouched
            // until the completion callback.
            updateMediaNotification(song, mImageRequest.getImageInfo());
        }
    }

    public <Item extends MusicPlayerItem> void updateMediaNotification(Item song) {
        // The cached Bitmap selects the Bitmap overload, so this always rebuilds, also refreshing
        // the play/pause button.
        updateMediaNotification(song, mLatestCoverImage);
    }

    private <Item extends MusicPlayerItem> void updateMediaNotification(final Item song, ImageProvider.ImageInfo imageInfo) {
        // A null info causes no repost.
        if (imageInfo != null) {
            Bitmap bitmap = imageInfo.getImage();

            // Reference comparison: the same bitmap object delivered twice reposts once.
            if (mLatestCoverImage == null || mLatestCoverImage != bitmap) {
                updateMediaNotification(song, bitmap);
                // Cached after posting so later text-only updates keep this cover.
                mLatestCoverImage = bitmap;
            }
        }
    }

    private <Item extends MusicPlayerItem> void updateMediaNotification(final Item song, Bitmap uncroppedAlbumArt) {
        mNotification = buildMediaNotification(song, uncroppedAlbumArt);
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reusing notifyId replaces the earlier entry instead of stacking notifications.
        notificationManager.notify(notifyId, mNotification);
    }

    public void removeMediaNotification() {
        NotificationManager notificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the shown entry is removed; mNotification and the session stay as they are.
        notificationManager.cancel(notifyId);
    }

    private NotificationCompat.Action generateAction(BaseMediaPlayerService service, int icon, String title, String intentAction) {
        Intent intent = new Intent(service, MediaPlayerService.class);
        intent.setAction(intentAction);
        // Every action uses the same request code, but the Intents differ by action, so each
        // yields its own PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(service, identId, intent, PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    private Notification buildMediaNotification(MusicPlayerItem song, Bitmap uncroppedAlbumArt) {
        // The channel id is set on every version; on API 26+ the channel is created below before
        // build.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mService.getApplicationContext(), CHANNEL_ID);
        Intent intent = new Intent(mService, MainActivity.class);

        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // Tapping opens MainActivity as the launcher would.
        PendingIntent pendingIntent = PendingIntent.getActivity(mService, identId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Linking the session token lets the system treat this as the session's player; the cancel
        // button sends a stop media-button event.
        android.support.v4.media.app.NotificationCompat.MediaStyle style = new android.support.v4.media.app.NotificationCompat.MediaStyle()
                .setMediaSession(mMediaSession != null ? mMediaSession.getSessionToken() : null)
                .setShowCancelButton(true)
                .setCancelButtonIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(mService.getApplicationContext(),
                        PlaybackStateCompat.ACTION_STOP));


        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        // Reposts for artwork or state changes alert only the first time.
        builder.setOnlyAlertOnce(true);
        builder.setWhen(0);
        builder.setSmallIcon(R.drawable.statusbar_icon_white);
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        builder.setStyle(style);


        if (Build.VERSION.SDK_INT >= 26) {
            createChannel();
        }

        if (song != null) {
            builder.setContentTitle(song.getTitleOrFilename());
            builder.setContentText(song.getSubtitleDisplayString());
            if (uncroppedAlbumArt != null) {
                builder.setLargeIcon(uncroppedAlbumArt);
            }


            // All four actions are built, but only three are added below.
            NotificationCompat.Action prevAction = generateAction(mService, R.drawable.ic_skip_previous_white_24dp, null, ACTION_PREVIOUS);
            // Shown while playing; it sends ACTION_PAUSE and uses the pause icon.
            NotificationCompat.Action playPauseAction = generateAction(mService, R.drawable.ic_pause_white_24dp, null, ACTION_PAUSE);
            NotificationCompat.Action playAction = generateAction(mService, R.drawable.ic_play_arrow_white_24dp, null, ACTION_PLAY);
            NotificationCompat.Action nextAction = generateAction(mService, R.drawable.ic_skip_next_white_24dp, null, ACTION_NEXT);

            // Indices 0, 1 and 2 are previous, play/pause and next, in the order they are added
            // below.
            style.setShowActionsInCompactView(0, 1, 2);

            builder.addAction(prevAction);
            // isPlaying is read at build time, so the button reflects state only as of the latest
            // rebuild.
            if (mService.isPlaying()) {
                builder.addAction(playPauseAction);
            } else {
                builder.addAction(playAction);
            }
            builder.addAction(nextAction);
        }
        // Set even for a null song, which then shows only the icon, style and tap intent.
        builder.setContentIntent(pendingIntent);

        return builder.build();
    }

}
