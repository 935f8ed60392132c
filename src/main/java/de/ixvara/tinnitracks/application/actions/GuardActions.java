/*
 * Puts checks and confirmation dialogs in front of user actions, all tied to one activity that
 * supplies strings, settings, managers and the dialog context. A guard either runs the caller's
 * Runnable at once, shows an AlertDialog whose button runs it, or shows a notice and runs nothing.
 * Several guards chain: storage selection goes through the remote-media check, remote deletion and
 * large transfers go through the internet check, and the headphone and payment guards reuse the
 * internet check with their own texts. The only state kept between calls is the last app version
 * announced, so the optional-update dialog is not shown twice for one version.
 */
package de.ixvara.tinnitracks.application.actions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.StringUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.storage.DiskStorageUtils;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIMedia;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserApp;
import de.ixvara.tinnitracks.models.remote.APIUserTherapy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GuardActions {

    private static final String TAG = "GuardActions";

    /**
     * Supplies strings, the application, the data manager, settings and the dialog context. Most
     * guards check it for null and for isFinishing() before building a dialog, because a dialog
     * must not be shown on a finishing activity.
     */
    private final MyActivity mActivity;

    /**
     * Last version for which the optional-update dialog was presented. It is null until the first
     * announcement, so the first valid version seen always counts as new.
     */
    private String mLatestKnownAppVersion;

    /**
     * Lets a caller learn the outcome of the remote-delete dialogs. dialogConfirmed() fires before
     * the delete request is issued; dialogCancelled() fires only on the No button.
     */
    public interface GuardDialogListener {
        public void dialogConfirmed();

        public void dialogCancelled();
    }

    public GuardActions(MyActivity activity) {
        this.mActivity = activity;
    }

    /**
     * Walks activity, application, remote API, user and app info, and returns false as soon as any
     * link is null. It returns the result of the required-update dialog only in the forced case.
     * Every other path, including showing the optional-update dialog, returns false.
     */
    public boolean guardAppUpdateAndMaybePresentDialog() {
        if (mActivity != null) {
            MyApplication app = mActivity.getMyApplication();
            if (app == null)
                return false;

            RemoteAPI api = app.getRemoteAPI();
            if (api == null)
                return false;

            APIUser user = api.getUser();
            if (user == null)
                return false;

            APIUserApp appInfo = user.getApp();
            if (appInfo == null)
                return false;

            String latestAvailableVersion = appInfo.getLatestAvailableVersion();
            // Update info counts only when a version string is present and differs from the fixed
            // literal "2.0.9". When the server reports that literal, neither dialog is shown.
            boolean updateInfoIsValid = (latestAvailableVersion != null && !latestAvailableVersion.equals("2.0.9"));
            if (updateInfoIsValid) {
                boolean forceUpdate = appInfo.shouldForceUpdate();
                // Compares with the last announced version. Example: the first call with "2.1.0"
                // gives true, because the field is still null. The dialog is shown and "2.1.0" is
                // stored, so a later call with "2.1.0" gives false. If "2.1.1" arrives afterwards,
                // it gives true again.
                boolean shouldShowDialogForVersion = !latestAvailableVersion.equals(mLatestKnownAppVersion);
                boolean shouldShowDialog = appInfo.hasUpdateAvailable() && shouldShowDialogForVersion;

                // A forced update wins over the optional dialog and does not consult or update the
                // remembered version. It is therefore presented on every call while the server
                // demands it.
                if (forceUpdate)
                    return mActivity.getUIActions().presentAppUpdateRequiredDialog();

                if (shouldShowDialog && mLatestKnownAppVersion != latestAvailableVersion) {
                    mActivity.getUIActions().presentAppUpdateAvailableDialog();
                    // The version is recorded only after the dialog has been presented, so a call
                    // that exits early never marks a version as announced.
                    mLatestKnownAppVersion = latestAvailableVersion;
                }
            }
        }

        return false;
    }

    /**
     * Asks a yes/no question about a storage change. Both runnables are run without a null check,
     * so callers pass non-null ones. The dialog cannot be dismissed with back, which forces one of
     * the two branches to run.
     */
    public void guardStorageChangeAction(final Runnable trueAction, final Runnable falseAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_CHANGE_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_CHANGE_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            // Non-cancelable, so the user has to press Yes or No and exactly one runnable runs.
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            trueAction.run();
                        }
                    });
            builder.setNegativeButton(tButtonRight,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            falseAction.run();
                        }
                    });
            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Confirms turning off the WIFI-only restriction. OK runs trueAction, which must be non-null.
     * Cancel has a null listener, so it only closes the dialog and nothing else runs.
     */
    public void guardWIFISyncAction(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_ONLY_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_ONLY_DISABLE_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            trueAction.run();
                        }
                    });
            builder.setMessage(tText);
            builder.setNegativeButton(tButtonRight, null);
            builder.show();
        }
    }

    /**
     * Tells the user an automatic logout happened. There is one non-cancelable OK button, so
     * trueAction runs once the user acknowledges, and it must be non-null.
     */
    public void guardAutologout(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_DID_AUTO_LOGOUT_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_DID_AUTO_LOGOUT_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setMessage(tText);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            trueAction.run();
                        }
                    });
            builder.show();

        }
    }

    /**
     * Shows a notice only and runs nothing. The title is fixed, but the message depends on the
     * user's tariff.
     */
    public void guardMusicTrackUpload() {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UNABLE_TO_UPLOAD_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UNABLE_TO_UPLOAD_TITLE);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            String text = tText;

            // When no user is known, the generic unable-to-upload text stays. A user who is not a
            // paying customer gets the lite upload-limit text instead.
            APIUser user = mActivity.getMyApplication().getRemoteAPI().getUser();
            if (user != null && !user.getAbilities().isPayingCustomer()) {
                text = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_LITE_MAX_UPLOADS_REACHED_TEXT);
            }

            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft, null);
            builder.setMessage(text);
            builder.show();
        }
    }

    /**
     * Confirms a local track delete. A null trueAction is allowed, in which case Yes simply closes
     * the dialog.
     */
    public void guardMusicTrackDeleteLocally(MusicTrack track, final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_TITLE);
            String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);

            // The alternate title and text are used only when the track can be neither downloaded
            // nor converted. If either is possible, the standard delete wording is kept.
            if (!track.isDownloadable() && !track.isConvertable()) {
                tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_NONCONVERTABLE_TITLE);
                tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_NONCONVERTABLE_TEXT);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (trueAction != null)
                                trueAction.run();
                        }
                    });
            builder.setNegativeButton(tButtonRight, null);
            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Yes/no confirmation about dead tracks. The texts are fixed and do not depend on the track.
     * Yes runs trueAction when it is non-null.
     */
    public void guardMusicTrackDead(MusicTrack track, final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACKS_DEAD_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACKS_DEAD_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (trueAction != null)
                                trueAction.run();
                        }
                    });
            builder.setNegativeButton(tButtonRight, null);
            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Beta notice without a title. This dialog is cancelable, so closing it with back or by
     * touching outside skips trueAction; only OK runs it, and it must be non-null.
     */
    public void guardStorageBeta(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_BETANOTICE_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(true);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            trueAction.run();
                        }
                    });
            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Runs trueAction synchronously only when the data manager already holds remote media.
     * Otherwise it shows a missing-server-data notice and runs nothing. When the activity is
     * finishing, neither happens.
     */
    public void guardRemoteMediaAvailable(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mActivity.getDataManager().getRemoteMedia() == null) {
                final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_MISSING_SERVER_DATA_TITLE);
                final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_MISSING_SERVER_DATA_TEXT);
                final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(true);
                builder.setTitle(tTitle);
                builder.setPositiveButton(tButtonLeft, null);
                builder.setMessage(tText);
                builder.show();
            } else
                trueAction.run();
        }
    }

    /**
     * Callback for guardStorageSelection. It receives the dialog together with the chosen storage,
     * so the receiver can act on the dialog itself.
     */
    public interface IGuardStorageSelection {
        void storageSelected(DialogInterface dialog, AndroidDataStorage storage);
    }

    /**
     * Lists the given storages in a picker, but only once remote media is available. Storages that
     * are not writeable are left out. Each row shows the name and, on a second line, free and
     * total space as readable sizes.
     */
    public void guardStorageSelection(final List<AndroidDataStorage> androidDataStorageList, final IGuardStorageSelection selector) {
        if (mActivity != null && !mActivity.isFinishing()) {
            guardRemoteMediaAvailable(new Runnable() {
                @Override
                public void run() {
                    String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.SETTINGS_OPTION_STORAGE);
                    String tCancel = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);
                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);

                    final ArrayAdapter<String> slots = new ArrayAdapter<String>(mActivity, android.R.layout.select_dialog_item);
                    // the storages shown in the dialog, in adapter order
                    final List<AndroidDataStorage> shownStorages = new ArrayList<AndroidDataStorage>();
                    // shownStorages grows in step with the adapter, so a row index always maps to
                    // the storage displayed there. Example: for [A not writeable, B], row 0 is B.
                    // Indexing androidDataStorageList with row 0 would have picked A.
                    for (AndroidDataStorage storage : androidDataStorageList) {
                        if (!storage.writeable())
                            continue;

                        long free = storage.getFreeMemory();
                        long total = storage.getTotalMemory();
                        String freeHuman = DiskStorageUtils.bytesToHuman(free);
                        String totalHuman = DiskStorageUtils.bytesToHuman(total);

                        String name = storage.getName();
                        // Row text is built as name, a newline, then "free/total", with both
                        // values taken from bytesToHuman.
                        name += "\n" + freeHuman + "/" + totalHuman;
                        slots.add(name);
                        shownStorages.add(storage);
                    }

                    builder.setTitle(tTitle);
                    builder.setNegativeButton(tCancel, null);
                    // When every storage is skipped, the list is empty and only the title and
                    // Cancel remain. A null selector makes a row tap do nothing more.
                    builder.setAdapter(slots, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (selector != null) {
                                AndroidDataStorage target = shownStorages.get(which);
                                selector.storageSelected(dialog, target);
                            }
                        }
                    });
                    builder.show();
                }
            });
        }
    }

    /**
     * Deletion needs the network, so the whole dialog choice runs inside guardInternetAction;
     * offline, only the internet notice appears. Exactly one of three dialogs is built, based on
     * the user's tariff, the track's rating and the server's set of errored tracks.
     */
    public void guardMusicTrackDeleteRemote(final MusicTrack track, final GuardDialogListener listener) {
        guardInternetAction(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null && !mActivity.isFinishing()) {
                    final DataManager dataManager = mActivity.getDataManager();
                    boolean userIsLITE = !mActivity.getRemoteAPI().getUser().getAbilities().isPayingCustomer();
                    boolean mayBeDeletedLocally = track.isPlayableWithCurrentTariff();
                    boolean trackIsFavorite = track.getRating() == MusicTrack.MusicTrackRating.POSITIVE;

                    // For a lite user deleting a favourite track that the current tariff still
                    // plays, a dialog with lite-specific wording is used. Its Yes deletes only
                    // this track.
                    if (userIsLITE && mayBeDeletedLocally && trackIsFavorite) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                        builder.setCancelable(false);
                        builder.setTitle(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_LITE_TITLE));
                        builder.setMessage(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_LITE_TEXT));
                        builder.setPositiveButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null)
                                    listener.dialogConfirmed();

                                dataManager.deleteRemoteMediaWithIdentifier(track.getRemoteIdentifier(), null);
                            }
                        });
                        builder.setNegativeButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (listener != null)
                                    listener.dialogCancelled();
                            }
                        });
                        builder.show();
                    } else {
                        // The error set is null when no remote media is loaded, and both flags
                        // below are then false.
                        Set<String> errorSet = dataManager.getRemoteMedia() != null ? dataManager.getRemoteMedia().getStatusErrorIdentifiers() : null;
                        boolean isCurrentTrackErrored = errorSet != null && errorSet.contains(track.getRemoteIdentifier());
                        // With the current track in the set, a size above 1 means at least one
                        // other track is also errored. Example: set {a, b} and track a gives true
                        // and true, so the three-button dialog appears. Set {a} and track a gives
                        // true and false, so the plain dialog appears.
                        boolean areAdditionalTracksErrored = errorSet != null && errorSet.size() > 1;

                        if (isCurrentTrackErrored && areAdditionalTracksErrored) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setCancelable(false);
                            builder.setTitle(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_TITLE));
                            builder.setMessage(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_TEXT));
                            builder.setPositiveButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.dialogConfirmed();

                                    dataManager.deleteRemoteMediaWithIdentifier(track.getRemoteIdentifier(), null);
                                }
                            });
                            // Extra button that deletes every errored track on the server, not
                            // just this one.
                            builder.setNeutralButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES_ALL_ERRORED), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.dialogConfirmed();

                                    // The media is read again at click time, so the set deleted is
                                    // the one current when the button is pressed, not the one seen
                                    // when the dialog was built.
                                    APIMedia mediaInfo = dataManager.getRemoteMedia();
                                    // The HashSet constructor copies the identifiers, so the
                                    // request gets its own snapshot apart from the media object's
                                    // set.
                                    HashSet<String> toDelete = new HashSet<String>(mediaInfo.getStatusErrorIdentifiers());
                                    Log.d("UIActions", "deleting all errored tracks on remote: " + StringUtils.implode(",", toDelete));
                                    dataManager.deleteRemoteMediaWithIdentifiers(toDelete, null);
                                }
                            });
                            builder.setNegativeButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.dialogCancelled();
                                }
                            });
                            builder.show();
                        } else {
                            // Fallback dialog with the same wording as above but no all-errored
                            // option. Yes deletes only this track.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                            builder.setCancelable(false);
                            builder.setTitle(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_TITLE));
                            builder.setMessage(LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRACK_DELETE_REMOTE_TEXT));
                            builder.setPositiveButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.dialogConfirmed();

                                    dataManager.deleteRemoteMediaWithIdentifier(track.getRemoteIdentifier(), null);
                                }
                            });
                            builder.setNegativeButton(LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener != null)
                                        listener.dialogCancelled();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        });
    }

    /**
     * Confirms clearing data and logging out, with Delete and Cancel buttons. Cancel only closes
     * the dialog; Delete runs trueAction when it is non-null.
     */
    public void guardResetDataAction(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CLEAR_AND_LOGOUT_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CLEAR_AND_LOGOUT_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_DELETE);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (trueAction != null)
                                trueAction.run();
                        }
                    });
            builder.setNegativeButton(tButtonRight, null);
            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Three-way cleanup choice. trueAction1 goes on the neutral "for my user" button, trueAction2
     * on the positive "for all users" button, and falseAction on the negative No button.
     */
    public void guardResetExternalDataAction(final Runnable trueAction1, final Runnable trueAction2, final Runnable falseAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_CLEANUP_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_CLEANUP_TEXT);
            final String tButton1 = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_FOR_MY_USER);
            final String tButton2 = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_FOR_ALL_USERS);
            final String tButton3 = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            // Each button is added only when its runnable is non-null, so callers can leave out
            // choices they do not offer.
            if (trueAction1 != null) {
                builder.setNeutralButton(tButton1,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trueAction1.run();
                            }
                        });
            }
            if (trueAction2 != null) {
                builder.setPositiveButton(tButton2,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                trueAction2.run();
                            }
                        });
            }

            if (falseAction != null) {
                builder.setNegativeButton(tButton3,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                falseAction.run();
                            }
                        });
            }
            builder.setMessage(tText);
            builder.show();
        }
    }


    /**
     * Asks for confirmation only when the chosen headphone differs from the one stored in the
     * user's therapy. When it does not differ, falseAction runs right away with no dialog.
     */
    public void guardChangeHeadphoneAndResetDataAction(String identifier, final Runnable trueAction, final Runnable falseAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            APIUser user = mActivity.getMyApplication().getRemoteAPI().getUser();
            APIUserTherapy therapy = user != null ? user.getTherapy() : null;
            String previousIdentifier = therapy != null ? therapy.getHeadphoneIdentifier() : null;

            // Objects.equals handles nulls. Previous "X" and new "X" count as unchanged; a missing
            // therapy and a null identifier also count as unchanged. Previous null and new "Y"
            // count as changed and show the dialog.
            if (!java.util.Objects.equals(previousIdentifier, identifier)) {
                final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CONFIRM_HEADPHONE_CHANGE_TITLE);
                final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CONFIRM_HEADPHONE_CHANGE_TEXT);
                final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
                final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(tTitle);
                builder.setPositiveButton(tButtonLeft,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (trueAction != null)
                                    trueAction.run();
                            }
                        }
                );

                // Cancel on the change dialog runs nothing, not even falseAction. falseAction is
                // reserved for the unchanged case.
                builder.setNegativeButton(tButtonRight, null);

                builder.setMessage(tText);
                builder.show();
            } else {
                if (falseAction != null)
                    falseAction.run();
            }
        }
    }

    /**
     * Confirms a change that also resets data. OK runs trueAction when it is non-null, and Cancel
     * only closes the dialog.
     */
    public void guardChangeFrequenceAndResetDataAction(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CONFIRM_FREQ_CHANGE_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_CONFIRM_FREQ_CHANGE_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (trueAction != null)
                                trueAction.run();
                        }
                    }
            );

            builder.setNegativeButton(tButtonRight, null);

            builder.setMessage(tText);
            builder.show();
        }
    }

    /**
     * Accepts values from 200 to 20000 inclusive and runs trueAction synchronously. Any other
     * value shows an invalid-value notice and runs nothing. Example: 199 and 20001 are rejected,
     * while 200 and 20000 pass.
     */
    public void guardChangeFrequenceAction(int value, final Runnable trueAction) {
        if (value < 200 || value > 20000) {
            if (mActivity != null && !mActivity.isFinishing()) {
                final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FREQUENCY_INVALID_TEXT);
                final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FREQUENCY_NOT_IN_RANGE_TEXT);
                final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(tTitle);
                builder.setPositiveButton(tButtonLeft, null);
                builder.setMessage(tText);
                builder.show();
            }
        } else {
            if (trueAction != null)
                trueAction.run();
        }
    }

    /**
     * Same as the two-argument form with no falseAction.
     */
    public void guardRestrictedOfflineUsageAction(final Runnable trueAction) {
        guardRestrictedOfflineUsageAction(trueAction, null);
    }

    /**
     * Lets the action run only while the user is logged in and has not been offline for too long.
     * Otherwise it runs falseAction and shows an expiry notice.
     */
    public void guardRestrictedOfflineUsageAction(final Runnable trueAction, final Runnable falseAction) {
        MyApplication application = mActivity.getMyApplication();
        RemoteAPI api = application.getRemoteAPI();
        // offline usage is limited to 21 days
        boolean tLimitExceeded = !api.isLoggedIn() || api.userIsOfflineForAtLeast(1814400000L);

        if (!tLimitExceeded) {
            if (trueAction != null)
                trueAction.run();
        } else {
            // falseAction runs before the notice and does not depend on whether the activity can
            // still show a dialog.
            if (falseAction != null)
                falseAction.run();

            if (mActivity != null && !mActivity.isFinishing()) {
                final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EXPIRED_OFFLINE_USAGE_TITLE);
                final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EXPIRED_OFFLINE_USAGE_TEXT);
                final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(tTitle);
                builder.setNegativeButton(tButtonRight, null);
                builder.setMessage(tText);
                builder.show();
            }
        }
    }

    /**
     * Before playback, the EQ notice must have been confirmed once. When it has not, the notice is
     * presented, and the action waits for its confirm callback.
     */
    public void guardPlayback(final Runnable trueAction) {
        boolean tNeedsNotice = !mActivity.getLocalSettings().isEQNoticeConfirmed();

        if (tNeedsNotice) {
            if (mActivity != null && !mActivity.isFinishing()) {

                mActivity.getUIActions().presentEQNoticeDialog(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is saved before trueAction runs, so later calls skip the notice
                        // and run the action directly.
                        mActivity.getLocalSettings().setEQNoticeConfirmed(true);

                        if (trueAction != null)
                            trueAction.run();
                    }
                });
            }
        } else {
            if (trueAction != null)
                trueAction.run();
        }
    }

    /**
     * Uses the internet check with a message about the headphone model. When no user is known,
     * nothing is shown and trueAction does not run.
     */
    public void guardInternetHeadphoneAction(final Runnable trueAction) {
        APIUser user = mActivity.getMyApplication().getRemoteAPI().getUser();

        if (user != null) {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_INTERNET_REQUIRED_TITLE);
            String modelString = user.getTherapy() != null ? user.getTherapy().getHeadphoneIdentifier() : null;

            // Without a therapy or identifier, the localized "other" headphone label fills the
            // model.
            if (modelString == null)
                modelString = LanguageUtils.getLocalizedString(mActivity, R.string.HEADPHONE_OTHER);

            Map<String, String> tokens = new HashMap<String, String>();
            // The MODEL token is substituted into the localized text by getLocalizedString.
            tokens.put("MODEL", modelString);

            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FAILED_TO_CHANGE_HEADPHONE_MODEL_TEXT, tokens);

            guardInternetAction(tTitle, tText, trueAction);
        }
    }

    /**
     * Internet check that uses payment wording in place of the generic title and text.
     */
    public void guardPaymentInternetAction(final Runnable trueAction) {
        final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.PAYMENT_TITLE);
        final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.PAYMENT_INTERNET_REQUIRED);

        guardInternetAction(tTitle, tText, trueAction);
    }

    /**
     * On WIFI the action runs at once. On any other connection, the user must accept possible
     * mobile fees first. Network reachability is not checked here.
     */
    public void guardMobileFeesAction(final Runnable trueAction) {
        MyApplication application = mActivity.getMyApplication();

        if (application.hasWIFI()) {
            if (trueAction != null)
                trueAction.run();
        } else {
            final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_INTERNET_MOBILE_FEES_TITLE);
            final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_INTERNET_MOBILE_FEES_TEXT);
            final String tButtonLeft = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);

            AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setCancelable(false);
            builder.setTitle(tTitle);
            builder.setPositiveButton(tButtonLeft,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (trueAction != null)
                                trueAction.run();
                        }
                    }
            );
            builder.setMessage(tText);
            builder.setNegativeButton(tButtonRight, null);
            builder.show();
        }
    }

    /**
     * Internet check with the generic internet-required title and text.
     */
    public void guardInternetAction(final Runnable trueAction) {
        final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_INTERNET_REQUIRED_TITLE);
        final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_INTERNET_REQUIRED_TEXT);

        guardInternetAction(tTitle, tText, trueAction);
    }

    /**
     * Runs trueAction synchronously when the application reports internet. Otherwise it shows a
     * single-button notice, and the action is dropped rather than retried.
     */
    private void guardInternetAction(final String title, final String text, final Runnable trueAction) {
        MyApplication application = mActivity.getMyApplication();

        if (application.hasInternet()) {
            if (trueAction != null)
                trueAction.run();
        } else {
            if (mActivity != null && !mActivity.isFinishing()) {
                String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
                String tTitle = title;
                String tText = text;

                // A null title or text falls back to the generic error strings, so the notice
                // never shows an empty field.
                if (tTitle == null)
                    tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_ERROR_TITLE);

                if (tText == null)
                    tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_ERROR_TEXT);

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setTitle(tTitle);
                builder.setPositiveButton(tButtonRight, null);
                builder.setMessage(tText);
                builder.show();
            }
        }
    }

    /**
     * Blocks only when the large-transfers-only-on-WLAN setting is on and there is no WIFI.
     * Example: with the setting off, or on with WIFI, the call falls through to the internet
     * check. With the setting on and no WIFI, the WIFI-required notice is shown and nothing runs.
     */
    public void guardLargeInternetTransfer(final Runnable trueAction) {
        if (mActivity != null && !mActivity.isFinishing()) {
            MyApplication application = mActivity.getMyApplication();
            boolean tForceWIFI = application.getLocalSettings().isAllowLargeTransfersOnlyInWLAN();
            boolean tHasWIFI = application.hasWIFI();

            if (!tHasWIFI && tForceWIFI) {
                if (mActivity != null && !mActivity.isFinishing()) {
                    final String tTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_REQUIRED_TITLE);
                    final String tText = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_REQUIRED_TEXT);
                    final String tButtonRight = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);

                    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                    builder.setCancelable(false);
                    builder.setTitle(tTitle);
                    builder.setPositiveButton(tButtonRight, null);
                    builder.setMessage(tText);
                    builder.show();
                }
            } else {
                // Even on a permitted connection type, the transfer still has to pass the general
                // internet check.
                guardInternetAction(trueAction);
            }
        }
    }
}
