/*
 * Main screen of the player: a ViewFlipper holds one list view per PlaylistSource, and the tab bar
 * switches between them, with an action bar and a burger menu around them. onCreate builds and
 * wires the views through initUI before deciding whether another activity must be presented first.
 * Taps on tracks, albums and artists come back through the handler interfaces this class
 * implements and are forwarded to TrackActions or opened as fragments in the media container. Bus
 * events arrive through the onEvent overloads, and each one acts only when the expected object
 * sent it. initUI, onResume and updateUI all assume each flipper child sits at the index of its
 * PlaylistSource ordinal.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ViewFlipper;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.MyFragmentManager;
import de.ixvara.tinnitracks.application.actions.TrackActions;
import de.ixvara.tinnitracks.listener.CommonActionHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.music.MusicDownloader;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.media.MediaServiceConnector;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.services.VideoFeedback;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.BurgerMenuView;
import de.ixvara.tinnitracks.views.bars.actionbars.MediaActionbarView;
import de.ixvara.tinnitracks.views.bars.tabbars.MediaTabbarView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;
import de.ixvara.tinnitracks.views.lists.player.PlayerAlbumListView;
import de.ixvara.tinnitracks.views.lists.player.PlayerArtistListView;
import de.ixvara.tinnitracks.views.lists.player.PlayerFavoriteListView;
import de.ixvara.tinnitracks.views.lists.player.PlayerTitleListView;

import java.util.List;

public class MainActivity extends MyActivity implements CommonActionHandler, MusicTrackActionHandler {
    public static final String TAG = "MediaActivity";
    
    /**
     * The ordinal of each constant is used as the index of the matching ViewFlipper child and tab
     * bar entry, so the constant order must match the child order in the layout, or the casts in
     * initUI fail.
     */
    public enum PlaylistSource {
        FAVORITE, ALBUM, INTERPRET, TITLE
    }
    
    private MediaActionbarView mActionbarView;
    private BurgerMenuView mBurgerMenuView;
    private MediaTabbarView mTabbarView;
    private ViewFlipper mMediaFlipper;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState means the superclass is created as on a fresh
        // launch, whatever state was saved.
        super.onCreate(null);
        // The layout must be set before initUI runs, because initUI looks up every view by id.
        setContentView(R.layout.activity_main);
        initUI();
        
        // Only one activity is presented, checked in this order: counseling, setup on first use of
        // this version, initial advice, then setup again when the user is logged in but has no
        // therapy frequency.
        if (hasToStartWithCounseling()) {
            getUIActions().presentCounselingActivity();
        } else if (isFirstUseOfVersion()) {
            getUIActions().presentSetupActivity();
        } else if (false == hasShownAdviceActivity()) {
            getUIActions().presentInitialAdviceActivity();
        } else {
            APIUser user = getRemoteAPI().getUser();
            // Both a cached user and a logged-in state are required; a missing frequency sends the
            // user back to setup.
            if (user != null && getRemoteAPI().isLoggedIn() && user.getTherapy().getFrequency() == null) {
                getUIActions().presentSetupActivity();
            }
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The view references are dropped after super.onDestroy; updateUI, onResume and openMenu
        // check for null, so calls that arrive after this point skip the views.
        mTabbarView = null;
        mActionbarView = null;
        mMediaFlipper = null;
        mBurgerMenuView = null;
    }
    
    @Override
    protected void initUI() {
        super.initUI();
        // The burger menu gets the activity, the application and the drawer it opens.
        mBurgerMenuView = (BurgerMenuView) findViewById(R.id.burgermenu);
        mBurgerMenuView.setActivity(this);
        mBurgerMenuView.setMyApplication(getMyApplication());
        mBurgerMenuView.setDrawerLayout((DrawerLayout) findViewById(R.id.drawer_layout));
        
        mActionbarView = (MediaActionbarView) findViewById(R.id.headbar);
        // Back does nothing here: this screen is the root of the player views.
        mActionbarView.setListener(new MediaActionbarView.MyActionBarInterface() {
            
            @Override
            public void musicPlayerAction(View v) {
                getUIActions().presentPlayerActivity();
            }
            
            @Override
            public void menuAction(View v) {
                mBurgerMenuView.open();
            }
            
            @Override
            public void backAction(View v) {
                // nothing todo in this view
            }
        });
        
        mTabbarView = (MediaTabbarView) findViewById(R.id.filterbar);
        // Every tab click goes through switchTab, which also clears the fragment stack.
        mTabbarView.setListener(new MediaTabbarView.OnTabClickListener() {
            
            @Override
            public void onTabClick(View target, PlaylistSource source) {
                switchTab(source);
            }
        });
        
        mMediaFlipper = (ViewFlipper) findViewById(R.id.browser_switcher);
        
        // The child at the FAVORITE ordinal must be a PlayerFavoriteListView; the same rule holds
        // for the other three casts below.
        PlayerFavoriteListView favView = (PlayerFavoriteListView) mMediaFlipper.getChildAt(PlaylistSource.FAVORITE.ordinal());
        favView.setLibrary(getDataManager().getMusicLibrary());
        favView.setMusicTrackActionHandler(this);
        favView.setCommonActionHandler(this);
        
        PlayerAlbumListView albumsView = (PlayerAlbumListView) mMediaFlipper.getChildAt(PlaylistSource.ALBUM.ordinal());
        albumsView.setLibrary(getDataManager().getMusicLibrary());
        // Selecting an album opens a group fragment in the media container, in ALBUM_TITLES mode
        // and filtered by the album name, with this activity as both action handlers.
        albumsView.setListener(new PlayerAlbumListView.MusicAlbumHandler() {
            
            @Override
            public void onAlbumAction(MusicAlbum album) {
                String title = LanguageUtils.getLocalizedString(MainActivity.this, R.string.TAB_ALBUMS);
                MyFragmentManager mFragmentManager = getMyFragmentManager();
                mFragmentManager.showGroupMediaFragment("AlbumGroupFragment", R.id.media_fragment_container, true, title, PlaylistSource.ALBUM, MusicLibaryUtils.MODE.ALBUM_TITLES, album.getName(), MainActivity.this, MainActivity.this);
            }
        });
        albumsView.setCommonActionHandler(this);
        
        PlayerArtistListView interpretsView = (PlayerArtistListView) mMediaFlipper.getChildAt(PlaylistSource.INTERPRET.ordinal());
        interpretsView.setLibrary(getDataManager().getMusicLibrary());
        // Selecting an artist follows the same path as an album, in ARTIST_TITLES mode and
        // filtered by the artist name.
        interpretsView.setListener(new PlayerArtistListView.MusicArtistHandler() {
            
            @Override
            public void onArtistAction(MusicArtist artist) {
                String title = LanguageUtils.getLocalizedString(MainActivity.this, R.string.TAB_ARTISTS);
                MyFragmentManager mFragmentManager = getMyFragmentManager();
                mFragmentManager.showGroupMediaFragment("InterpretGroupFragment", R.id.media_fragment_container, true, title, PlaylistSource.INTERPRET, MusicLibaryUtils.MODE.ARTIST_TITLES, artist.getName(), MainActivity.this, MainActivity.this);
            }
        });
        interpretsView.setCommonActionHandler(this);
        
        PlayerTitleListView titleView = (PlayerTitleListView) mMediaFlipper.getChildAt(PlaylistSource.TITLE.ordinal());
        titleView.setLibrary(getDataManager().getMusicLibrary());
        titleView.setMusicTrackActionHandler(this);
        titleView.setCommonActionHandler(this);
        
        EventUtils.EventController eventController = getEventController();
        // Only the first values().length children are registered, so each of them must also be an
        // EventSubscriber. The action bar is added after them.
        for (int i = 0; i < PlaylistSource.values().length; ++i) {
            eventController.addChildSubscriber((EventUtils.EventSubscriber) mMediaFlipper.getChildAt(i));
        }
        eventController.addChildSubscriber(mActionbarView);
        // Titles is the default tab; switchTab also runs updateUI.
        switchTab(PlaylistSource.TITLE);
        
        // With no cached user, or a user without inner user data, counseling counts as
        // unavailable.
        boolean hasCounseling = false;
        APIUser user = getRemoteAPI().getUser();
        if (user != null && user.getUser() != null) {
            hasCounseling = user.getUser().hasCounseling();
        }
        View view = findViewById(R.id.headbar_counseling_icon);
        // If the layout has no counseling icon, the burger menu entry is left as it is; otherwise
        // the icon and the burger entry are shown or hidden together.
        if (view != null) {
            if (hasCounseling) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        getUIActions().presentCounselingActivity();
                    }
                });
            } else {
                view.setVisibility(View.GONE);
                mBurgerMenuView.hideCounseling();
            }
        }
    }
    
    @Override
    protected void onResume() {
        // The Runnable is handed to the state actions, which may use it to present the register
        // activity.
        getStateActions().onActivityResumed(new Runnable() {
            
            @Override
            public void run() {
                getUIActions().presentRegisterActivity();
            };
        });
        // Each child is reset before super.onResume. This loop runs over getChildCount rather than
        // the enum size, so every child must be a BasePlayerView.
        if (mMediaFlipper != null) {
            for (int i = 0; i < mMediaFlipper.getChildCount(); i++) {
                ((BasePlayerView) mMediaFlipper.getChildAt(i)).reInitState();
            }
        }
        super.onResume();
    }
    
    @Override
    public boolean maybePresentDialog() {
        // Stops at the first check that returns true, so at most one dialog is started per call:
        // superclass dialogs first, then storage, rating and feedback.
        if (isFinishing()) {return false;}
        if (super.maybePresentDialog()) {return true;}
        if (getUIActions().maybePresentStorageDialog()) {return true;}
        if (getUIActions().maybePresentRatingDialog()) {return true;}
        if (getUIActions().maybePresentFeedbackDialog()) {return true;}
        return false;
    }
    
    @Override
    public void updateUI() {
        super.updateUI();
        if (mActionbarView != null) {
            mActionbarView.updateUI();
        }
        // Refreshes every flipper child, not only the visible one.
        if (mMediaFlipper != null) {
            for (int i = 0; i < mMediaFlipper.getChildCount(); i++) {
                ((BasePlayerView) mMediaFlipper.getChildAt(i)).updateUI();
            }
        }
        // The warning flag is true when the music downloader reports invalid storage.
        boolean hasStorageAvailable = getMyApplication().getDataManager().getMusicDownloader().isValid();
        getUIActions().presentStorageNotFoundWarningDialog(!hasStorageAvailable);
    }
    
    /**
     * Method switches the tabs by setting dependent value of index.<br>
     * The child views of ViewFlipper represent values of {@link PlaylistSource};<br>
     * it updates the state of the new tab view.
     */
    private void switchTab(final PlaylistSource source) {
        // clear the fragment stack
        this.getMyFragmentManager().clearStackImmediate();
        
        // The same ordinal selects the flipper child and the tab bar entry. For example, TITLE
        // gives index 3, the fourth child.
        final int index = source.ordinal();
        ((BasePlayerView) mMediaFlipper.getChildAt(index)).updateState();
        // updateState runs before the child is displayed, so the tab shows its refreshed state at
        // once.
        mMediaFlipper.setDisplayedChild(index);
        mTabbarView.enableEntry(index);
        
        updateUI();
    }
    
    @Override
    public void onStatisticClicked(View v) {
        getUIActions().presentStatisticActivity();
    }
    
    @Override
    public void onSennheiserClicked(View v) {
        getUIActions().presentSennheiserActivity();
    }
    
    @Override
    public void onVideoButtonClicked(View view) {
        getUIActions().presentFeedbackVideoActivity();
    }
    
    @Override
    public void dayQuotaViewPlaybackAction(View v) {
        // Playback is toggled only when the service is already running; this path never starts it.
        BaseMediaPlayerService<MusicTrack> service = getMyApplication().getMediaPlayerService();
        if (service != null) {
            service.togglePlayPause(false);
        }
    }
    
    @Override
    public void onAddClicked(View v) {
        MyFragmentManager mFragmentManager = getMyFragmentManager();
        mFragmentManager.showLocalUploadFragment("LocalUploadFragment", R.id.media_fragment_container, true, this);
    }
    
    @Override
    public void onPlayerClicked(View v) {
        getUIActions().presentPlayerActivity();
    }
    
    @Override
    public void onTariffReminderClicked(View v) {
        getUIActions().presentPaymentActivity();
    }
    
    @Override
    public void musicTrackAction(final MusicTrack track, final PlaylistSource source, final String title, final List<MusicTrack> favoritePlaylist) {
        // Without TrackActions, the tap is ignored.
        final TrackActions trackAction = getTrackActions();
        if (trackAction == null) {
            return;
        }
        // Routing: a dead track goes to deadTrack, a playable one is played, and any other track
        // is downloaded. For example, a track that is neither dead nor playable reaches
        // downloadTrack.
        if (track.isDead()) {
            trackAction.deadTrack(track);
        } else if (track.isPlayable()) {
            final MyApplication myApp = getMyApplication();
            BaseMediaPlayerService<MusicTrack> service = myApp.getMediaPlayerService();
            // With no running service, the service is started and playback waits for onConnected,
            // so the track starts asynchronously. With a running service, it plays at once.
            if (service == null) {
                myApp.startMediaPlayerService(new MediaServiceConnector.MediaServiceConnectorListener() {
                    
                    @Override
                    public void onConnected(MediaPlayerService<MusicTrack> service) {
                        trackAction.playTrackWithMediaService(service, track, source, title, favoritePlaylist);
                    }
                });
            } else {
                trackAction.playTrackWithMediaService(service, track, source, title, favoritePlaylist);
            }
            
        } else {
            trackAction.downloadTrack(track);
        }
    }
    
    @Override
    public void musicTrackLongPressAction(MusicTrack track) {
        // A null track is ignored; otherwise the context menu opens in its own container, above
        // the media fragments.
        if (track != null) {
            final MyFragmentManager myFragmentManager = getMyFragmentManager();
            myFragmentManager.showTrackContextFragment("TrackContextFragment", R.id.contextmenu_fragment_container, true, track);
        }
    }
    
    @Override
    public void startUploadOf(MusicTrack track) {
        getTrackActions().uploadTrack(track);
    }
    
    @Override
    public void onStartUploadAction(MusicTrack track, boolean isPublic, String comment) {
        getTrackActions().uploadTrack(track, isPublic, comment);
    }
    
    @Override
    public void startDownloadOf(MusicTrack track) {
        getTrackActions().downloadTrack(track);
    }
    
    @Override
    public void cancelDownloadOf(MusicTrack track) {
        getTrackActions().cancelDownloadingTrack(track);
    }
    
    @Override
    public void deadTrackAction(MusicTrack track) {
        getTrackActions().deadTrack(track);
    }
    
    @Override
    public void toggleFavorite(MusicTrack track) {
        getTrackActions().toggleFavorite(track);
    }
    
    @Override
    public void trash(MusicTrack track) {
        // Only the track is passed; the second argument is left null.
        getTrackActions().deleteRemoteTrack(track, null);
    }
    
    @Override
    public void cancelUploadOf(MusicTrack track) {
        getTrackActions().cancelUploadingTrack(track);
    }
    
    // MARK: - Events
    
    public void onEvent(final VideoFeedback.events.DidTriggerFeedbackAlarm event) {
        // Like the other handlers, this acts only when the expected object sent the event, so
        // events from other instances are ignored.
        if (event == null) {return;}
        boolean isSender = event.isSender(getMyApplication().getVideoFeedback());
        if (isSender) {
            getUIActions().presentFeedbackDialog(new Runnable() {
                
                @Override
                public void run() {
                    getUIActions().presentFeedbackVideoActivity();
                }
            });
        }
    }
    
    public void onEvent(final MusicDownloader.events.MusicDownloaderDiskSpaceExceeded event) {
        final DataManager dataManager = getDataManager();
        // Nothing happens while the data manager is missing.
        if (event == null || dataManager == null) {return;}
        boolean isSender = event.isSender(dataManager.getMusicDownloader());
        if (isSender) {
            // The free and needed amounts reported by the downloader are passed on to the dialog.
            getUIActions().presentDiskspaceDialog(event.free, event.needed);
        }
    }
    
    public void onEvent(final MyApplication.events.MyApplicationMediaChangedEvent event) {
        if (event.isSender(getMyApplication())) {
            // The UI is refreshed before the advice decision, so storage state is current first.
            updateUI();
            AndroidDataStorage userStorage = getMyApplication().getUserStorage();
            // The alert is raised only when media is mounted, user storage is private and its
            // prefix differs from the event path. For example, mounted and private with a
            // different path gives true.
            boolean shouldAlert = event.mMounted && (userStorage.isPrivate() && !userStorage.equalsPrefix(event.mPath));
            if (shouldAlert) {
                // The advice is recorded as shown before the dialog appears. The dialog gets the
                // flag in both cases.
                getLocalSettings().setHasNotifiedStorageAdvice(true);
            }
            getUIActions().presentStorageAdviceDialog(shouldAlert);
        }
    }
    
    public void onEvent(final MyApplication.events.MyApplicationMusicLocationChangedEvent event) {
        if (event.isSender(getMyApplication())) {
            updateUI();
        }
    }
    
    public void onEvent(final MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }
    
    public void onEvent(final RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI())) {
            // The state actions receive the Runnable and may use it to present the register
            // activity after logout.
            getStateActions().onUserDidLogout(event, new Runnable() {
                
                @Override
                public void run() {
                    getUIActions().presentRegisterActivity();
                }
            });
        }
    }
    
    public void onEvent(final RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI())) {
            // Only the event itself is forwarded; login needs no further screen action here.
            getStateActions().onUserDidLogin(event);
        }
    }
    
    public void onEvent(final RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event == null) {return;}
        if (event.isSender(getRemoteAPI())) {
            // The burger menu is refreshed after the state actions, so it shows the updated user.
            getStateActions().onUserDidUpdate(event);
            mBurgerMenuView.updateUI();
        }
    }
    
    public void onEvent(final RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event == null) {return;}
        if (event.isSender(getRemoteAPI())) {
            // Only the error code is forwarded to the state actions.
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
        }
    }
    
    /**
     * Does nothing once onDestroy has cleared the burger menu reference.
     */
    public void openMenu(){
        if (mBurgerMenuView != null) {
            mBurgerMenuView.open();
        }
    }
}
