/*
 * Connects a player screen's controls to the application's media player service: taps and seek-bar
 * drags go to the service, and the views are redrawn from the service's state. The child views are
 * looked up once in onFinishInflate. setMyApplication must be called before any tap or event
 * handler runs, because each handler reads the service through myApplication; setMyApplication
 * then calls updateUI for a full redraw. After that, each onEvent overload redraws only the parts
 * its kind of event can change, and each first checks that the event came from the current
 * service. A flag set while the user drags the seek bar stops progress updates from moving the
 * thumb under their finger.
 */
package de.ixvara.tinnitracks.views.player;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.FormatUtils;
import com.lorrirel.utils.math.ScaleMode;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.Playlist;
import de.ixvara.tinnitracks.models.MusicTrack;

/**
 * Acts as an event subscriber; getEventController hands out the controller created by the
 * constructors.
 */
public class PlayerControlView extends RelativeLayout implements EventUtils.EventSubscriber {

    private static final String TAG = "PlayerControlView";

    /**
     * updateRepeatButtonUI picks one of these three icons from the repeat mode, and
     * updatePlaybackButtonUI picks one of the two shuffle icons from the playlist mode.
     */
    private static final int ICON_REPEAT_ITEM = R.drawable.icon_player_repeat_one;
    private static final int ICON_REPEAT_ALL = R.drawable.icon_player_repeat_all;
    private static final int ICON_REPEAT_NONE = R.drawable.icon_player_repeat_white;
    private static final int ICON_SHUFFLE_ACTIVE = R.drawable.icon_player_shuffle_green;
    private static final int ICON_SHUFFLE_INACTIVE = R.drawable.icon_player_shuffle_white;
    private static final int ICON_PLAY = R.drawable.icon_player_play_white;
    private static final int ICON_PAUSE = R.drawable.icon_player_pause_white;

    /**
     * Receives taps on the context button; while it is null those taps do nothing.
     */
    private Listener mListener;

    /* Views */
    private com.lorrirel.views.ImageView mCoverView;
    private TextView mTitleView;
    private TextView mSubtitleView;
    private SeekBar mSeekBar;
    private TextView mCurrentTimeIndexTextView;
    private TextView mDurationTextView;
    private ImageView mRepeatButton;
    private ImageView mShuffleButton;
    private ImageView mPlaybackButton;
    private ImageButton mContextButton;
    private ImageView mNextButton;
    private ImageView mPrevButton;

    /* status */
    private boolean mIsSeeking = false;

    /* internal variables */
    final private int white = 0xffffffff;
    /**
     * Field initializers run after the super constructor returns, so getContext() is already
     * usable here; this colour tints the next and previous buttons while they are disabled.
     */
    final private int alphaGray = ContextCompat.getColor(getContext(), R.color.alphaGray);

    /**
     * Stays null until setMyApplication runs; every click handler and onEvent overload
     * dereferences it.
     */
    private MyApplication myApplication;

    public interface Listener {
        void onContextButtonAction(View v);
    }

    /**
     * Every constructor calls init, so the event controller exists whether the view is built in
     * code or inflated from XML.
     */
    public PlayerControlView(Context context) {
        super(context);
        this.init(context);
    }

    public PlayerControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public PlayerControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    /**
     * Only the event controller is set up here, because the child views can be looked up only once
     * inflation has finished.
     */
    private void init(Context context) {
        this.initEventController();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The cover, title and subtitle are null-checked wherever they are used, so a layout may
        // leave them out; the seek bar, time labels and buttons are used without checks and must
        // exist.
        mCoverView = (com.lorrirel.views.ImageView) this.findViewById(R.id.player_cover);
        if (mCoverView != null) {
            mCoverView.setImageScaleMode(ScaleMode.ASPECT_FILL);
        }

        mTitleView = (TextView) this.findViewById(R.id.player_title);
        mSubtitleView = (TextView) this.findViewById(R.id.player_subtitle);
        mSeekBar = (SeekBar) this.findViewById(R.id.seekbar);
        mCurrentTimeIndexTextView = (TextView) this.findViewById(R.id.current_timeindex);
        mDurationTextView = (TextView) this.findViewById(R.id.duration);
        mRepeatButton = (ImageView) this.findViewById(R.id.control_repeat);
        mShuffleButton = (ImageView) this.findViewById(R.id.control_shuffle);
        mPlaybackButton = (ImageView) this.findViewById(R.id.player_playpause_button);
        mContextButton = (ImageButton) this.findViewById(R.id.player_context_menu);
        // Moving the thumb does nothing by itself; the service is asked to seek only once, when
        // the user lifts their finger.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While this is true, updateProgressBarUI returns at once, so position events
                // cannot move the thumb during a drag.
                mIsSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Cleared before the redraw below, otherwise updateProgressBarUI would return
                // early and skip it.
                mIsSeeking = false;

                // The progress is in milliseconds because updateProgressBarUI sets the bar's max
                // to the track's duration in milliseconds.
                int millis = seekBar.getProgress();

                BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
                if (mediaPlayerService != null) {
                    mediaPlayerService.seekTo(millis);
                }
                // Redraws the thumb from the service's own position after the seek; with no
                // service it returns without changing anything.
                updateProgressBarUI(mediaPlayerService);
            }
        });

        mNextButton = (ImageView) this.findViewById(R.id.controll_next);
        mNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playNextSong();
            }
        });

        mPrevButton = (ImageView) this.findViewById(R.id.controll_prev);
        mPrevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                playPrevSong();
            }
        });

        mContextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onContextButtonAction(v);
                }
            }
        });

        mRepeatButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRepeatMode();
            }
        });

        mShuffleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlaybackMode();
            }
        });

        mPlaybackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePlayback();
            }
        });
    }

    public void setListener(Listener newListener) {
        mListener = newListener;
    }

    /**
     * Only changes the service's mode; the icon is redrawn by updateRepeatButtonUI, which runs
     * from updateUI and from the repeat-mode event handler.
     */
    private void toggleRepeatMode() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (mediaPlayerService != null) {
            mediaPlayerService.toggleRepeatMode();
        }
    }

    /**
     * Switches the service's playlist mode, which updatePlaybackButtonUI shows through the shuffle
     * icon.
     */
    private void togglePlaybackMode() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (mediaPlayerService != null) {
            mediaPlayerService.togglePlaylistMode();
        }
    }

    private void playNextSong() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (mediaPlayerService != null) {
            int playlistCount = mediaPlayerService.getPlaylistCount();
            int playlistPosition = mediaPlayerService.getPlaylistPosition();
            Playlist.REPEAT_MODE currentRepeatMode = mediaPlayerService.getRepeatMode();
            // Example: with a count of 5 and a position of 5, next() is called only if the repeat
            // mode is ALL or ITEM; a position of 3 calls it in any mode.
            boolean isRepeatEnabled = currentRepeatMode != Playlist.REPEAT_MODE.NONE;

            // next is possible if the position is not equal count
            // or if the repeat is active
            if ((playlistCount != playlistPosition) || isRepeatEnabled) {
                mediaPlayerService.next();
            }
        }
    }

    private void playPrevSong() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (mediaPlayerService != null) {
            // Unlike playNextSong, this hands the request straight to the service without checking
            // the position.
            mediaPlayerService.playPrevSong();
        }
    }

    private void togglePlayback() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (mediaPlayerService != null) {
            mediaPlayerService.togglePlayPause(false);
        }
    }

    public void setMyApplication(MyApplication myApplication) {
        // The reference is stored first because updateUI reads the service through it.
        this.myApplication = myApplication;
        this.updateUI();
    }

    /*
     * UI Updates
     */

    public void updateUI() {
        // The service may be null; each helper then shows its defaults or leaves its view as it
        // is.
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        this.updateProgressBarUI(mediaPlayerService);
        this.updateMetaUI(mediaPlayerService);
        this.updatePlaybackProgressUI(mediaPlayerService);
        this.updateRepeatButtonUI(mediaPlayerService);
        this.updatePlaybackButtonUI(mediaPlayerService);
        this.updatePlayPauseButtonUI(mediaPlayerService);
        this.updatePrevButtonUI(mediaPlayerService);
        this.updateNextButtonUI(mediaPlayerService);
    }

    /**
     * Leaves the bar unchanged during a drag, or when there is no service or no current song.
     */
    private void updateProgressBarUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        if (mIsSeeking) {
            return;
        }
        if (mediaPlayerService == null) {
            return;
        }

        MusicTrack currentSong = mediaPlayerService.getCurrentSong();
        if (currentSong == null) {
            return;
        }

        int duration = mediaPlayerService.getDurationMillis();
        int progress = mediaPlayerService.getProgressMillis();

        // A duration of 1 ms or less, including 0 or a negative value, keeps the previous max and
        // progress and does not set a zero or negative max.
        if (duration > 1) {
            mSeekBar.setMax(duration);
            mSeekBar.setProgress(progress);
        }

        // Enabled or disabled from the track even when the duration check above skipped updating
        // the bar.
        boolean seekable = currentSong.isSeekable();
        mSeekBar.setEnabled(seekable);
    }

    private void updateMetaUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // With no service or no current song, the cover is cleared and the title and subtitle are
        // set to null text.
        MusicTrack song = null;
        if (mediaPlayerService != null) {
            song = mediaPlayerService.getCurrentSong();
        }

        if (mCoverView != null) {
            Resource resource = null;
            if (song != null) {
                java.net.URL coverName = song.getArtworkURLOrDefault();
                resource = new Resource(coverName);
            }
            if (resource != null) {
                mCoverView.loadImage(resource);
            } else {
                mCoverView.setImage(null);
            }
        }

        if (mTitleView != null) {
            String title = null;
            if (song != null) {
                title = song.getTitleOrFilename();
            }
            mTitleView.setText(title);
        }

        if (mSubtitleView != null) {
            String subtitle = null;
            if (song != null) {
                subtitle = song.getSubtitleDisplayString();
            }
            mSubtitleView.setText(subtitle);
        }
    }

    /**
     * Both labels show 0 when there is no service or song, and negative values from the service
     * are clamped, so a duration of -1 is formatted as 0.
     */
    private void updatePlaybackProgressUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        int millisDuration = 0;
        int millisCurrent = 0;

        MusicTrack currentEntry = null;
        if (mediaPlayerService != null) {
            currentEntry = mediaPlayerService.getCurrentSong();
        }

        if (currentEntry != null) {
            millisDuration = mediaPlayerService.getDurationMillis();
            millisCurrent = mediaPlayerService.getProgressMillis();
            millisDuration = Math.max(0, millisDuration);
            millisCurrent = Math.max(0, millisCurrent);
        }
        mCurrentTimeIndexTextView.setText(FormatUtils.formatMillisMS(millisCurrent));
        mDurationTextView.setText(FormatUtils.formatMillisMS(millisDuration));
    }

    private void updateRepeatButtonUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // With no service, the mode defaults to NONE; a null mode from the service also leaves the
        // NONE icon.
        Playlist.REPEAT_MODE repeatMode = Playlist.REPEAT_MODE.NONE;
        if (mediaPlayerService != null) {
            repeatMode = mediaPlayerService.getRepeatMode();
        }

        // Set to the NONE icon before the switch, so the NONE case and any unmatched mode keep it.
        mRepeatButton.setImageResource(ICON_REPEAT_NONE);
        if (repeatMode != null) {
            switch (repeatMode) {
                case NONE:
                    break;
                case ALL:
                    mRepeatButton.setImageResource(ICON_REPEAT_ALL);
                    break;
                case ITEM:
                    mRepeatButton.setImageResource(ICON_REPEAT_ITEM);
                    break;
            }
        }
    }

    private void updatePlaybackButtonUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // NORMAL is the default without a service; SHUFFLE is the only mode that shows the active
        // icon.
        Playlist.PLAYLIST_MODE playlistMode = Playlist.PLAYLIST_MODE.NORMAL;

        if (mediaPlayerService != null) {
            playlistMode = mediaPlayerService.getPlaylistMode();
        }

        mShuffleButton.setImageResource(ICON_SHUFFLE_INACTIVE);
        if (playlistMode != null) {
            switch (playlistMode) {
                case NORMAL:
                    mShuffleButton.setImageResource(ICON_SHUFFLE_INACTIVE);
                    break;
                case SHUFFLE:
                    mShuffleButton.setImageResource(ICON_SHUFFLE_ACTIVE);
                    break;
            }
        }
    }

    private void updatePlayPauseButtonUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // The && returns false before isPlaying is called when there is no service, so a missing
        // service shows the play icon.
        boolean isPlaying = mediaPlayerService != null && mediaPlayerService.isPlaying();

        if (isPlaying) {
            mPlaybackButton.setImageResource(ICON_PAUSE);
        } else {
            mPlaybackButton.setImageResource(ICON_PLAY);
        }
    }

    private void updateNextButtonUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // With no service the button stays enabled and white; disabling it also tints it
        // alphaGray, and SRC_ATOP changes only the icon's drawn pixels.
        if ((mediaPlayerService == null) || (mediaPlayerService.canNext())) {
            mNextButton.setEnabled(true);
            mNextButton.setColorFilter(white, android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            mNextButton.setEnabled(false);
            mNextButton.setColorFilter(alphaGray, android.graphics.PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void updatePrevButtonUI(BaseMediaPlayerService<MusicTrack> mediaPlayerService) {
        // Same rule as the next button, based on canPrev.
        if ((mediaPlayerService == null) || (mediaPlayerService.canPrev())) {
            mPrevButton.setColorFilter(white, android.graphics.PorterDuff.Mode.SRC_ATOP);
            mPrevButton.setEnabled(true);
        } else {
            mPrevButton.setColorFilter(alphaGray, android.graphics.PorterDuff.Mode.SRC_ATOP);
            mPrevButton.setEnabled(false);
        }
    }

    /*
     * EventSubscriber
     */

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaybackPosition event) {
        // Events whose sender is not the current service are ignored; a position change refreshes
        // the time labels, bar, prev/next state and play/pause icon.
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (event.isSender(mediaPlayerService)) {
            this.updatePlaybackProgressUI(mediaPlayerService);
            this.updateProgressBarUI(mediaPlayerService);
            this.updatePrevButtonUI(mediaPlayerService);
            this.updateNextButtonUI(mediaPlayerService);
            this.updatePlayPauseButtonUI(mediaPlayerService);
        }
    }

    /**
     * A state change can switch the track or playlist, so the metadata, bar, prev/next and shuffle
     * icon are refreshed; the time labels and play/pause icon are left to position events.
     */
    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (event.isSender(mediaPlayerService)) {
            this.updatePrevButtonUI(mediaPlayerService);
            this.updateNextButtonUI(mediaPlayerService);
            this.updatePlaybackButtonUI(mediaPlayerService);
            this.updateMetaUI(mediaPlayerService);
            this.updateProgressBarUI(mediaPlayerService);
        }
    }

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaylistMode event) {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (event.isSender(mediaPlayerService)) {
            this.updatePlaybackButtonUI(mediaPlayerService);
            this.updateMetaUI(mediaPlayerService);
            this.updateProgressBarUI(mediaPlayerService);
        }
    }

    /**
     * The repeat mode decides whether next or previous is possible, so both buttons are refreshed
     * along with the icon.
     */
    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateRepeatMode event) {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        if (event.isSender(mediaPlayerService)) {

            this.updateRepeatButtonUI(mediaPlayerService);
            this.updatePrevButtonUI(mediaPlayerService);
            this.updateNextButtonUI(mediaPlayerService);
        }
    }

    /*
     * EventSubscriber
     */

    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    /**
     * The null initializer runs before the constructor body, so it cannot overwrite the controller
     * that init assigns.
     */
    private EventUtils.EventController mEventController = null;

    /**
     * The register and unregister hooks are empty.
     */
    @Override
    public void onRegister(EventUtils.EventSubscriber toSubscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber fromSubscriber) {
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }
}
