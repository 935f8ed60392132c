/*
 * Full-screen player screen for the track the media player service is currently playing: a blurred
 * cover, a header with a "track X of Y" label, a statistics pager and the big control view. initUI
 * looks up and wires the views once and registers the statistics and control views as child
 * subscribers of the activity's event controller. onResume and updateUI both check the service and
 * close the screen when there is no playlist or no playable current track. The onEvent methods act
 * only on events whose sender is this activity's own service, playlist manager, application or
 * remote API; they then refresh the UI or hand off to the shared state actions.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.listener.CommonActionHandler;
import de.ixvara.tinnitracks.managers.PlaylistManager;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUploadedTrack;
import de.ixvara.tinnitracks.views.BlurImage;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;
import de.ixvara.tinnitracks.views.player.PlayerControlView;
import de.ixvara.tinnitracks.views.player.PlayerSpectrumView;
import de.ixvara.tinnitracks.views.statistic.StatsPagerQuotaView;
import de.ixvara.tinnitracks.views.statistic.StatsPagerView;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class MediaPlayerActivity extends MyActivity implements CommonActionHandler {

	public final static String TAG = "MediaPlayerActivity";

	private PlayerControlView mPlayerView;
	private ActionbarView mHeadbarView;
	private PlayerSpectrumView mPlayerSpectrumView;
	private StatsPagerView mStatisticView;

	private BlurImage mCoverView;
	private View mTransparentLayerView;

	/*
	 * Localized playlist source labels
	 */
	private String i18nFavs, i18nAlbums, i18nArtists, i18nTracks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null instead of savedInstanceState, so the superclass is given no saved state.
		super.onCreate(null);
		setContentView(R.layout.activity_player);

		// Must follow setContentView, because initUI looks up views from that layout.
		initUI();
	}

	@Override
	protected void initUI() {
		super.initUI();

		// The four source labels are resolved once here and reused by updatePlaylistMetaUI on
		// every refresh.
		i18nFavs = LanguageUtils.getLocalizedString(this, R.string.TAB_FAVORITES);
		i18nAlbums = LanguageUtils.getLocalizedString(this, R.string.TAB_ALBUMS);
		i18nArtists = LanguageUtils.getLocalizedString(this, R.string.TAB_ARTISTS);
		i18nTracks = LanguageUtils.getLocalizedString(this, R.string.TAB_TRACKS);

		mCoverView = (BlurImage) findViewById(R.id.blurred_cover);
		mTransparentLayerView = findViewById(R.id.transparent_layer);

		mHeadbarView = (ActionbarView) findViewById(R.id.headbar);
		mHeadbarView.setPrevIcon(R.drawable.icon_close_cyan);
		// The header's back button is shown as a close icon and simply finishes the activity.
		mHeadbarView.setListener(new ActionbarView.MyActionBarRegisterHandler() {
			@Override
			public void onPrevClicked(View view) {
				finish();
			}
		});

		mStatisticView = (StatsPagerView) findViewById(R.id.statistic_view);
		mStatisticView.setColorMode(1);
		// Statistics actions come back to the CommonActionHandler methods of this activity further
		// below.
		mStatisticView.setHandler(this);

		mPlayerView = (PlayerControlView) findViewById(R.id.player_control_big);
		mPlayerView.setMyApplication(getMyApplication());
		mPlayerView.setListener(new PlayerControlView.Listener() {
			@Override
			public void onContextButtonAction(View view) {
				BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMediaPlayerService();
				// The context menu opens only while the service exists, showing its current song.
				if (mediaPlayerService != null) {
					MusicTrack currentSong = mediaPlayerService.getCurrentSong();
					getMyFragmentManager().showTrackContextFragment("ContextMenu", R.id.contextmenu_fragment_container, true, currentSong);
				}
			}
		});

		// add childsubscriber
		EventUtils.EventController eventController = getEventController();
		eventController.addChildSubscriber(mStatisticView);
		eventController.addChildSubscriber(mPlayerView);
		// The spectrum view is registered only when it has been set.
		if ( mPlayerSpectrumView != null ) {
			eventController.addChildSubscriber(mPlayerSpectrumView);
		}
	}

	@Override
	protected void onResume() {
		// State actions hear about the resume before the player check and before the superclass
		// resume runs.
		getStateActions().onActivityResumed();

		checkMediaPlayer();

		super.onResume();
		// The statistics view is re-initialised after the superclass has resumed.
		mStatisticView.reInitState();
	}

	@Override
	public void updateUI() {
		super.updateUI();

		// Refresh order: statistics state, the check that there is still something to play, cover
		// image, colour theme, then the header and player labels.
		mStatisticView.updateState();

		checkMediaPlayer();

		updateCover();
		updateColorSchema();

		updatePlaylistMetaUI();
		updatePlayerMetaUI();
	}

	/* Member Methods */
	/* ************************************************************ */
	private void checkMediaPlayer() {
		// finish is requested when the service is missing, has no playlist, or its current song is
		// null or not playable; both checks run, so it can be requested twice.
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMediaPlayerService();
		if (mediaPlayerService == null || !mediaPlayerService.hasPlaylist()) {
			finish();
		}

		if (mediaPlayerService != null) {
			MusicTrack currentSong = mediaPlayerService.getCurrentSong();
			if (currentSong == null || !currentSong.isPlayable()) {
				finish();
			}
		}
	}

	/**
	 * Updates the title, interpret etc of the player view
	 */
	private void updatePlayerMetaUI() {
		// Delegates the title and artist text to the control view itself.
		if (mPlayerView != null) {
			mPlayerView.updateUI();
		}
	}

	private void updateColorSchema() {
		// Any missing piece (service, cover view, current song or its remote data) returns early
		// and leaves the previous theme in place.
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMediaPlayerService();
		if (mediaPlayerService == null || mCoverView == null) {
			return;
		}

		MusicTrack currentSong = mediaPlayerService.getCurrentSong();
		if (currentSong == null) {
			return;
		}

		APIUploadedTrack remoteSong = currentSong.getRemoteSong();
		if (remoteSong == null) {
			return;
		}
		StatsPagerQuotaView.StatsViewTheme uiTheme = null;

		// Brightness is compared strictly with 0.5: 0.7 gives LIGHT, while exactly 0.5 or 0.3
		// gives DARK.
		if (java.lang.Double.compare((float) remoteSong.getCoverartBrightness(), 0.5) > 0) {
			uiTheme = StatsPagerQuotaView.StatsViewTheme.LIGHT;
		} else {
			uiTheme = StatsPagerQuotaView.StatsViewTheme.DARK;
		}

		// handle light/dark/etc mode
		if (uiTheme == StatsPagerQuotaView.StatsViewTheme.LIGHT) {
			// The overlay above the blurred cover switches to the layer colour that matches the
			// theme.
			mTransparentLayerView.setBackgroundResource(R.color.colorLayerLight);
		} else {
			mTransparentLayerView.setBackgroundResource(R.color.colorLayerDark);
		}

		// Header and statistics get the same theme, and the statistics are redrawn so it shows at
		// once.
		mHeadbarView.setTheme(uiTheme);
		mStatisticView.setTheme(uiTheme);
		mStatisticView.updateUI();
	}

	private void updateCover() {
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMediaPlayerService();
		if (mediaPlayerService == null || mCoverView == null) {
			return;
		}

		MusicTrack song = mediaPlayerService.getCurrentSong();
		if (song == null) {
			return;
		}

		// Uses the track's artwork URL or its default, and does nothing if even that is null.
		URL coverUrl = song != null ? song.getArtworkURLOrDefault() : null;
		if (coverUrl == null) {
			return;
		}

		Log.d(TAG, "BIGPLAYER: LOAD COVER " + coverUrl);
		Resource coverResource = new Resource(coverUrl);
		// The URL is wrapped in a Resource and the BlurImage view loads it.
		mCoverView.loadImage(coverResource);
	}

	private void updatePlaylistMetaUI() {
		// Builds the header text from the service's playlist source, position and count.
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMediaPlayerService();
		if (mediaPlayerService == null || mHeadbarView == null) {
			return;
		}

		int playlistCount = mediaPlayerService.getPlaylistCount();
		int playlistPosition = mediaPlayerService.getPlaylistPosition();
		int playlistSource = mediaPlayerService.getPlaylistSource();

		// build labels
		String label = null;
		// The stored source is an int used as an ordinal index into PlaylistSource.values().
		MainActivity.PlaylistSource source = MainActivity.PlaylistSource.values()[playlistSource];

		switch (source) {
			case FAVORITE:
				label = i18nFavs;
				break;

			case ALBUM:
				label = i18nAlbums;
				break;

			case INTERPRET:
				label = i18nArtists;
				break;

			case TITLE:
				label = i18nTracks;
				break;

			// For any other source the label stays null and null is put into the map as PLAYLIST.
			default:
				break;
		}

		// set label
		Map<String, String> variables = new HashMap<String, String>();
		variables.put("PLAYLIST", label);
		// Position and count are inserted as returned, with no offset: position 3 of 12 from
		// favourites fills NUM "3", TOTAL "12" and the favourites label into TRACK_X_OF_Y.
		variables.put("NUM", "" + playlistPosition);
		variables.put("TOTAL", "" + playlistCount);
		label = LanguageUtils.getLocalizedString(this, R.string.TRACK_X_OF_Y, variables);

		mHeadbarView.setLabel(label);
	}

	/* Handler */
	/* ************************************************************ */
	@Override
	public void onStatisticClicked(View view) {
		// The handler methods below are called from the statistics view, which was given this
		// activity as its handler.
		getUIActions().presentStatisticActivity();
	}

	@Override
	public void onSennheiserClicked(View view) {
		getUIActions().presentSennheiserActivity();
	}

	@Override
	public void onVideoButtonClicked(View view) {
		getUIActions().presentFeedbackVideoActivity();
	}

	/**
	 * Adding and opening the player are ignored here because this screen already is the player.
	 */
	@Override
	public void onAddClicked(View view) {
		// do nothing
	}

	@Override
	public void onPlayerClicked(View view) {
		// do nothing
	}

	@Override
	public void dayQuotaViewPlaybackAction(View view) {
		// Gets the service through the application rather than the activity helper and toggles
		// play/pause, passing false.
		BaseMediaPlayerService<MusicTrack> mediaPlayerService = getMyApplication().getMediaPlayerService();
		if (mediaPlayerService != null) {
			mediaPlayerService.togglePlayPause(false);
		}
	}

	@Override
	public void onTariffReminderClicked(View view) {
		getUIActions().presentPaymentActivity();
	}

	/* Event Handler */
	/* ************************************************************ */

	/**
	 * Event called if the playlist mode changed; updates the playlist label.
	 */
	public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaylistMode event) {
		// A playlist mode change refreshes only the header label, not the whole screen.
		if (event.isSender(getMediaPlayerService())) {
			updatePlaylistMetaUI();
		}
	}

	/**
	 * Event called if an event caused a reload of the view.
	 */
	public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
		// A state change from the service triggers the full updateUI sequence.
		if (event.isSender(getMediaPlayerService())) {
			updateUI();
		}
	}

	public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceClear event) {
		if (event.isSender(getMediaPlayerService())) {
			// When the service is cleared, the check usually finds nothing playable and closes the
			// screen.
			checkMediaPlayer();
		}
	}

	public void onEvent(PlaylistManager.events.PlaylistManagerDidUpdatePlaylistEvent event) {
		// Playlist changes from the manager also refresh the whole screen, including the player
		// check.
		if (event.isSender(getPlaylistManager())) {
			updateUI();
		}
	}

	public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
		if (event.isSender(getMyApplication())) {
			// The dialog is shown only for the cancellation event sent by this activity's
			// application.
			getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
		}
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
		if (event.isSender(getRemoteAPI())) {
			// Login and logout are forwarded to the shared state actions with the event itself.
			getStateActions().onUserDidLogout(event);
		}
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
		if (event.isSender(getRemoteAPI())) {
			getStateActions().onUserDidLogin(event);
		}
	}

	public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
		// Unlike the handlers above, these two also accept a null event and ignore it.
		if (event != null && event.isSender(getRemoteAPI())) {
			getStateActions().onUserDidUpdate(event);
		}
	}

	public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
		if (event != null && event.isSender(getRemoteAPI())) {
			// Only the error code is passed on, not the event.
			getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
		}
	}
}
