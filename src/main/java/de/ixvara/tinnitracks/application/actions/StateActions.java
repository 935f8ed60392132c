/*
 * Reacts to an activity resuming and to the remote API's login, logout and user-update events for
 * one activity, turning them into dialogs, guard checks, media library reloads or an exit. Each
 * handler reaches shared state only through the activity's accessors: the remote API, data
 * manager, UI actions and guard actions. Exits are passed in as Runnables, and the overloads
 * without one default to finishing the activity. User updates are handled by comparing the old and
 * new user objects, and a papers version change is broadcast as a NewPapersAvailableEvent through
 * EventUtils.
 */
package de.ixvara.tinnitracks.application.actions;

import android.util.Log;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserApp;
import de.ixvara.tinnitracks.models.remote.APIUserTherapy;
import de.ixvara.tinnitracks.models.remote.APIUserUrls;

public class StateActions {

    private static final String TAG = "StateActions";

    private final MyActivity mActivity;

    public StateActions(MyActivity activity) {
        mActivity = activity;
    }

    public void onActivityResumed() {
        onActivityResumed(new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    /**
     * Checks run in a fixed order: with no RemoteAPI the activity finishes and exitBlock is
     * ignored. A locked API only shows the password dialog and never exits. A missing or
     * logged-out user runs exitBlock. Otherwise exitBlock runs only for a user who came from
     * external registration or has no therapy frequency.
     */
    public void onActivityResumed(Runnable exitBlock) {
        RemoteAPI remoteAPI = mActivity.getRemoteAPI();

        // without a RemoteAPI there is nothing to show -> finish the activity
        if (remoteAPI == null) {
            mActivity.finish();
            return;
        }

        if (remoteAPI.isLockedUntilSuccessfulLogin()) {
            onRemoteAPILockUntilSuccessfulLoginWithErrorCode(null);
            return;
        }

        APIUser user = remoteAPI.getUser();
        boolean isLoggedIn = remoteAPI.isLoggedIn();

        if (user == null || ! isLoggedIn) {
            exitBlock.run();
            return;
        }

        String storageKey = user.registerCouponCodeSessionStorageKey();
        // Any non-null string stored under the user's coupon-code key counts as external
        // registration, even an empty one.
        boolean fromExternalRegistration = mActivity.getMyApplication().getSessionStorage().readString(storageKey) != null;
        // This relies on getTherapy returning a non-null therapy for a logged-in user.
        boolean invalidTherapy = (user.getTherapy().getFrequency() == null);
        // The activity stays only when both checks are false. For example, no stored coupon string
        // and frequency "x" means no exit, while a null frequency alone is enough to exit.
        if (! fromExternalRegistration && ! invalidTherapy) return;

        exitBlock.run();
    }

    /**
     * errorCode may be null, as it is when called from onActivityResumed.
     */
    public void onRemoteAPILockUntilSuccessfulLoginWithErrorCode(String errorCode) {
        mActivity.getUIActions().presentPasswordAlertForLockedRemoteAPIDialog(errorCode);
    }

    public void onUserDidLogin(RemoteAPI.events.RemoteAPIDidLoginUser ev) {
        // A fresh login reloads the remote media library without a completion callback.
        mActivity.getDataManager().updateRemoteMediaCompletion(null);
    }

    public void onUserDidLogout(RemoteAPI.events.RemoteAPIDidLogoutUser ev) {
        onUserDidLogout(ev, new Runnable() {
            @Override
            public void run() {
                mActivity.finish();
            }
        });
    }

    /**
     * With an error code, exitBlock is handed to guardAutologout wrapped in a Runnable, so whether
     * and when the exit runs depends on that guard. A logout without an error code exits at once.
     */
    public void onUserDidLogout(RemoteAPI.events.RemoteAPIDidLogoutUser ev, final Runnable exitBlock) {

        // A logout with an error code gets the auto-logout guard before exiting.

        if (ev.errorCode != null) {
            mActivity.getGuardActions().guardAutologout(new Runnable() {
                @Override
                public void run() {
                    exitBlock.run();
                }
            });
        } else {
            exitBlock.run();
        }
    }

    /**
     * ev.user and ev.oldUser may each be null, and every comparison below runs only when both are
     * present. The app-update check needs only the new user.
     */
    public void onUserDidUpdate(RemoteAPI.events.RemoteAPIDidUpdateUser ev) {

        APIUser newUser = ev.user;
        APIUser oldUser = ev.oldUser;
        DataManager dm = mActivity.getDataManager();

        APIUserApp app = newUser != null ? newUser.getApp() : null;
        APIUserUrls remoteUrls = newUser != null ? newUser.getUrls() : null;

        // Listen to changes of the APIUserUrls#papersVersion
        // (this was extracted from the remote user before in the
        // remoteUrls variable)

        if (newUser != null && oldUser != null) {
            APIUserUrls localUrls = oldUser.getUrls();
            if (localUrls != null && remoteUrls != null) {
                // Check papers version
                int localPapersVersion = localUrls.getPapersVersion();
                int remotePapersVersion = remoteUrls.getPapersVersion();
                // Any difference, whether higher or lower, posts the event; equal versions post
                // nothing.
                if (remotePapersVersion != localPapersVersion) {
                    EventUtils.post(new events.NewPapersAvailableEvent(this));
                }
            }

            // Listen to changes of the APIUserTherapy#frequency and APIUserTherapy#headphoneIdentifier

            APIUserTherapy oldTherapy = oldUser.getTherapy();
            String oldFrequency = oldTherapy.getFrequency();
            String oldHeadphoneIdentifier = oldTherapy.getHeadphoneIdentifier();

            APIUserTherapy newTherapy = newUser.getTherapy();
            String newFrequency = newTherapy.getFrequency();
            String newHeadphoneIdentifier = newTherapy.getHeadphoneIdentifier();

            // Nulls become "" so that null and "" compare equal, and a change from null to "" is
            // not reported as a frequency change.
            if (newFrequency == null) {
                newFrequency = "";
            }
            if (oldFrequency == null) {
                oldFrequency = "";
            }
            boolean userFrequencyChanged = !newFrequency.equals(oldFrequency);
            if (newHeadphoneIdentifier == null) {
                newHeadphoneIdentifier = "";
            }
            if (oldHeadphoneIdentifier == null) {
                oldHeadphoneIdentifier = "";
            }
            boolean headphoneIdentifierChanged = !newHeadphoneIdentifier.equals(oldHeadphoneIdentifier);

            if (userFrequencyChanged) {
                Log.d(TAG, "user has changed frequency!!! (" + oldFrequency + " -> " + newFrequency + ")");
            }

            if (headphoneIdentifierChanged) {
                Log.d(TAG, "user has changed headphones!!! (" + oldHeadphoneIdentifier + " -> " + newHeadphoneIdentifier + ")");
            }

            // Running conversions, downloads and the download cache all belong to the old
            // settings. They are cancelled and cleared first, and only then is the remote library
            // reloaded.
            if (userFrequencyChanged || headphoneIdentifierChanged) {

                Log.d(TAG, "-> cancelling (non local) conversion actions");
                dm.getMusicConverter().cancelAllRemote();

                Log.d(TAG, "-> cancel all pending/running downloads");
                dm.getMusicConverter().cancelAllDownloads();

                Log.d(TAG, "-> abandon download cache");
                dm.getMusicDownloader().clearAll();

                Log.d(TAG, "-> try to reload the remote music library");
                dm.updateRemoteMediaCompletion(null);
            }
        }

        // Check for an app update whenever the user carries app info

        if (app != null) {
            // This runs on every update whose new user carries app info, not only when that info
            // changes.
            mActivity.getGuardActions().guardAppUpdateAndMaybePresentDialog();
        }

        // Listen to changes of the APIUser#Abilities#isPayingCustomer

        if (oldUser != null && newUser != null) {

            // Both users must return non-null abilities here, or this line throws.
            boolean wasPayingCustomer = oldUser.getAbilities().isPayingCustomer();
            boolean isPayingCustomer = newUser.getAbilities().isPayingCustomer();

            // Only a change from paying to not paying shows the expiry dialog. A change in either
            // direction reloads the library below.
            if (wasPayingCustomer && !isPayingCustomer) {
                mActivity.getUIActions().presentTinnitracksSubscriptionExpiredDialog();
            }

            if (wasPayingCustomer != isPayingCustomer) {
                dm.updateRemoteMediaCompletion(null);
            }
        }
    }

    /**
     * Holds the events this class posts through EventUtils, each carrying its StateActions sender.
     */
    public static final class events {

        public static abstract class StateActionsEvent extends EventUtils.SenderEvent<StateActions> {

            public StateActionsEvent(StateActions sender) {
                super(sender);
            }
        }


        /**
         * Posted from onUserDidUpdate when the papers version of the remote URLs differs from the
         * one the old user had.
         */
        public static final class NewPapersAvailableEvent extends StateActionsEvent {
            public NewPapersAvailableEvent(StateActions sender) {
                super(sender);
            }
        }
    }
}
