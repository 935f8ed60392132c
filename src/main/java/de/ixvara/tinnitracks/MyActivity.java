/*
 * Base activity that gives its subclasses shared access to application-wide managers and
 * per-activity action helpers, and ties them into the activity lifecycle. initUI builds the four
 * action helpers and adds the user status bar as an event child; onResume reaches those helpers
 * through maybePresentDialog, so initUI has to have run by then. Events are listened to only
 * between onResume and onPause, and fragment commits are blocked from onSaveInstanceState until
 * onResumeFragments. Flags in a private SharedPreferences file record the last started version,
 * whether advice was shown and whether counseling should start. Clearing data runs behind guard
 * dialogs that decide which music storages to delete before logging out.
 */
package de.ixvara.tinnitracks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.counseling.bridge.ModuleManager;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.application.MyFragmentManager;
import de.ixvara.tinnitracks.application.actions.GuardActions;
import de.ixvara.tinnitracks.application.actions.StateActions;
import de.ixvara.tinnitracks.application.actions.TrackActions;
import de.ixvara.tinnitracks.application.actions.UIActions;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.PlaylistManager;
import de.ixvara.tinnitracks.managers.RatingManager;
import de.ixvara.tinnitracks.managers.RemoteControlRollbackTester;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUrls;
import de.ixvara.tinnitracks.utils.LocalSettings;
import de.ixvara.tinnitracks.views.bars.statusbars.UserStatusBarView;

import java.util.List;

public abstract class MyActivity extends FragmentActivity implements EventUtils.EventSubscriber {

    /**
     * Created with this activity as owner; children registered through onRegister or initUI are
     * added to this same controller.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);
    private final MyFragmentManager mMyFragmentManager = new MyFragmentManager(this);
    private UIActions mUIActions;
    private TrackActions mTrackActions;
    private GuardActions mGuardActions;
    private StateActions mStateActions;
    private UserStatusBarView mUserStatusBarView;

    /**
     * Must run after the subclass has set its content view, because it looks up the status bar by
     * id; until it runs, the four action getters return null.
     */
    protected void initUI() {

        mUIActions = new UIActions(this);
        mTrackActions = new TrackActions(this);
        mGuardActions = new GuardActions(this);
        mStateActions = new StateActions(this);

        // A layout without the userbar id gives null here, and updateUI then skips the status bar
        // entirely.
        mUserStatusBarView = (UserStatusBarView) findViewById(R.id.userbar);
        if (mUserStatusBarView != null){
            mEventController.addChildSubscriber(mUserStatusBarView);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called only for its side effect with the application context; the returned instance is
        // not kept.
        ModuleManager.getInstance(this.getApplicationContext());
        mMyFragmentManager.setAllowCommit(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Commits are blocked before the state is saved, the span in which the support
        // FragmentManager rejects commits, and re-enabled in onResumeFragments.
        mMyFragmentManager.setAllowCommit(false);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResumeFragments() {
        mMyFragmentManager.setAllowCommit(true);
        super.onResumeFragments();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Listening starts before the UI refresh and dialog check, so events they trigger are not
        // missed while resumed.
        getEventController().startListeningToEvents();

        updateUI();
        maybePresentDialog();

    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause so no events reach this activity once it is no longer in
        // the foreground.
        getEventController().stopListeningToEvents();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops the view reference so later updateUI calls do nothing.
        mUserStatusBarView = null;
    }

    @Override
    public void onBackPressed() {
        // popBackStack reports false when there was nothing to pop, and only then does the default
        // back handling run.
        if (!getMyFragmentManager().popBackStack()) {
            super.onBackPressed();
        }
    }

    /**
     * The bar is refreshed and shown only for a logged-in user; otherwise it is hidden with GONE
     * so it takes no space.
     */
    public void updateUI(){
        if (mUserStatusBarView != null){
            if (getRemoteAPI().isLoggedIn()){
                mUserStatusBarView.updateUI();
                mUserStatusBarView.setVisibility(View.VISIBLE);
            }else{
                mUserStatusBarView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in a fixed priority order and stop at the first that presents something, so at
     * most one dialog comes from one call; returns true when one was presented.
     */
    public boolean maybePresentDialog(){
        if (isFinishing()){
            return false;
        }

        // A true result here presents the doze cancellation dialog and skips the update and
        // rollback checks.
        if (getDataManager().retryFailedTransfersBecauseAppWasInactive()){
            getUIActions().presentUploadDownloadCancelledByDozeDialog();
            return true;
        }

        if (getGuardActions().guardAppUpdateAndMaybePresentDialog()){
            return true;
        }

        if (getUIActions().maybePresentRollbackDialog()){
            return true;
        }

        return false;
    }



    public MyApplication getMyApplication() {
        return (MyApplication) getApplication();
    }

    public RemoteAPI getRemoteAPI() {
        return getMyApplication().getRemoteAPI();
    }

    public DataManager getDataManager() {
        return getMyApplication().getDataManager();
    }

    public PlaylistManager getPlaylistManager() {
        return getMyApplication().getPlaylistManager();
    }

    public LocalSettings getLocalSettings() {
        return getMyApplication().getLocalSettings();
    }

    public MusicLibrary getMusicLibrary() {
        return getDataManager().getMusicLibrary();
    }

    public BaseMediaPlayerService<MusicTrack> getMediaPlayerService() {
        return getMyApplication().getMediaPlayerService();
    }

    public MyFragmentManager getMyFragmentManager() {
        return mMyFragmentManager;
    }

    public RatingManager getRatingManager() {
        return getMyApplication().getRatingManager();
    }

    public UIActions getUIActions() {
        return mUIActions;
    }

    public TrackActions getTrackActions() {
        return mTrackActions;
    }

    public GuardActions getGuardActions() {
        return mGuardActions;
    }

    public StateActions getStateActions() {
        return mStateActions;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber childSubscriber) {
        mEventController.addChildSubscriber(childSubscriber);
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber childSubscriber) {
        mEventController.removeChildSubscriber(childSubscriber);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }


    // Events

    public void onEvent(final RemoteControlRollbackTester.events.RemoteControlRollbackTesterOnRollbackEvent remoteControlRollbackTesterOnRollbackEvent) {
        // Only rollback events whose sender is the application's own tester instance open the
        // dialog; events from other senders are ignored.
        if (remoteControlRollbackTesterOnRollbackEvent.isSender(getMyApplication().getRemoteControlRollbackTester())){
            getUIActions().maybePresentRollbackDialog();
        }
    }


    //
    // Preferences
    ////
    private static final String KEY_SHARED_PREF_USER_DETAILS = "SetupActivity";
    /**
     * All four flags live in the one private preference file named by
     * KEY_SHARED_PREF_USER_DETAILS.
     */
    private static final String START_COUNSELING = "StartCounseling";
    private static final String SHOWN_ADVICE_KEY = "AdviceActivityShown";
    private static final String USED_VERSION_KEY = "LastVersionStarted";

    /**
     * The comparison ignores case; for example, a stored "1.2" with current "1.2" gives false,
     * while no stored value or a stored "1.1" gives true.
     */
    protected boolean isFirstUseOfVersion(){
        SharedPreferences preferences = getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE);
        String currentVersion = AppUtils.getAppInfo(this);
        String lastVersion = preferences.getString(USED_VERSION_KEY, null);
        return lastVersion == null || !(lastVersion.equalsIgnoreCase(currentVersion));
    }

    /**
     * commit writes synchronously and blocks the calling thread until the value is stored.
     */
    protected void setUsedVersion(String version){
        getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE)
                .edit()
                .putString(USED_VERSION_KEY, version)
                .commit();
    }

    protected boolean hasShownAdviceActivity(){
        SharedPreferences preferences = getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE);
        return preferences.getBoolean(SHOWN_ADVICE_KEY, false);
    }

    protected void setShownAdviceActivity(boolean newValue){
        getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(SHOWN_ADVICE_KEY, newValue)
                .commit();
    }

    /**
     * Requires a user with a nested user record; the counseling flag defaults to true when never
     * written, so a counseling user starts there until setStartWithCounseling(false) is called.
     */
    protected boolean hasToStartWithCounseling(){
        SharedPreferences preferences = getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE);
        APIUser apiUser = getRemoteAPI().getUser();
        return apiUser != null
                && apiUser.getUser() != null
                && preferences.getBoolean(START_COUNSELING, true)
                && apiUser.getUser().hasCounseling();
    }

    protected void setStartWithCounseling(boolean newValue){
        getSharedPreferences(KEY_SHARED_PREF_USER_DETAILS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(START_COUNSELING, newValue)
                .commit();
    }

    //
    // UI input methods
    ////

    public void showManualActivity(View view) {
        // The lookup runs inside the guard's Runnable, so the user and URLs are read when it runs;
        // a missing user or URLs object opens nothing.
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                APIUser apiUser = getRemoteAPI().getUser();
                if (apiUser != null) {
                    APIUserUrls urls = apiUser.getUrls();
                    if (urls != null) {
                        getUIActions().openUrlInBrowser(urls.getPapersURL());
                    }
                }
            }
        });
    }

    /**
     * Logs out through the application first, then presents the register screen.
     */
    private void onLogoutAction(){
        getMyApplication().logout();
        getUIActions().presentRegisterActivity();
    }

    public void clearDataAndLogout(View view) {


        // Once the reset guard runs this block, the choice depends on the music storages: none
        // leads straight to logout, otherwise a second guard is offered up to three options.
        getGuardActions().guardResetDataAction(new Runnable() {
            @Override
            public void run() {

                final MyApplication app = getMyApplication();
                final List<AndroidDataStorage> allMusicStores = app.getPublicStorageWithMusic();
                if (!allMusicStores.isEmpty()){

                    final AndroidDataStorage userMusicStorage = app.getPublicUserStorageWithMusic();
                    // Without a user music storage this option is null. For example, a single
                    // store that is the user storage yields delete-user and logout only; two
                    // stores yield all three options.
                    final Runnable deleteUserMusicAndLogoutAction = userMusicStorage != null ? new Runnable() {
                        @Override
                        public void run() {
                            userMusicStorage.delete();
                            onLogoutAction();
                        }
                    } : null;

                    // no separate "delete all" option when the user storage is the only music store
                    final Runnable deleteAllMusicAndLogoutAction =  userMusicStorage != null && allMusicStores.size() == 1 ? null : new Runnable() {
                        @Override
                        public void run() {
                            // Every listed store is deleted before logout, whether or not it is
                            // the user storage.
                            for (AndroidDataStorage dataStorage : allMusicStores){
                                dataStorage.delete();
                            }
                            onLogoutAction();
                        }
                    };

                    // Logout without deleting any stored music, offered alongside the delete
                    // options.
                    final Runnable logoutAction = new Runnable() {
                        @Override
                        public void run() {
                            onLogoutAction();
                        }
                    };

                    // Either delete action may be null here; only logoutAction is never null.
                    getGuardActions().guardResetExternalDataAction(
                            deleteUserMusicAndLogoutAction,
                            deleteAllMusicAndLogoutAction,
                            logoutAction
                    );

                }else{

                    // No public storage holds music, so there is nothing to offer and the user is
                    // logged out directly.
                    onLogoutAction();

                }


            }
        });

    }

    public void cancelToCounseling(View view){
        // Ignores the clicked view and simply presents the counseling screen.
        getUIActions().presentCounselingActivity();
    }
}
