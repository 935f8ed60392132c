/*
 * Shows the app's alert dialogs and starts its screens on behalf of one MyActivity, which supplies
 * the context, the RemoteAPI, the managers and the guard actions. The methods that build dialogs
 * return early when the activity is null or finishing, read their texts through LanguageUtils,
 * build an AlertDialog.Builder and wire its buttons to other methods here, such as Play Store,
 * settings, payment and e-mail launchers, or to manager calls. Four dialogs are built once, kept
 * in fields and reused, so repeated triggers never stack copies. The maybePresent methods first
 * ask settings or managers whether a dialog is due and report through their boolean whether one
 * was shown. The present...Activity helpers start activities, some behind guard actions and some
 * also finishing the current activity.
 */
package de.ixvara.tinnitracks.application.actions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLCredential;
import com.lorrirel.utils.io.request.URLCredentialManager;
import com.lorrirel.utils.storage.AndroidDataStorage;

import de.ixvara.tinnitracks.ActivationActivity;
import de.ixvara.tinnitracks.AdviceActivity;
import de.ixvara.tinnitracks.BuildConfig;
import de.ixvara.tinnitracks.CounselingActivity;
import de.ixvara.tinnitracks.HeadphoneActivity;
import de.ixvara.tinnitracks.ImprintActivity;
import de.ixvara.tinnitracks.InformationsActivity;
import de.ixvara.tinnitracks.InitialAdviceActivity;
import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MediaPlayerActivity;
import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.PaymentActivity;
import de.ixvara.tinnitracks.PrivacyActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.RegisterActivity;
import de.ixvara.tinnitracks.SettingsActivity;
import de.ixvara.tinnitracks.SetupActivity;
import de.ixvara.tinnitracks.StatisticActivity;
import de.ixvara.tinnitracks.TermsActivity;
import de.ixvara.tinnitracks.VideoActivity;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.managers.DataManager;
import de.ixvara.tinnitracks.managers.RatingManager;
import de.ixvara.tinnitracks.managers.RemoteControlRollbackTester;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUser;
import de.ixvara.tinnitracks.services.VideoFeedback;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatisticsRecentRating;
import de.ixvara.tinnitracks.utils.LocalSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to the single activity passed in, and every cached dialog is created
 * against that activity, so those dialogs appear in its window only.
 */
@SuppressWarnings("WeakerAccess")
public class UIActions {

    /**
     * Serves as the context for strings, dialogs and intents, and as the source of the RemoteAPI,
     * managers and guard actions. Dialog methods check it for null and finishing, but the
     * navigation helpers and openAppEntryInPlayStore use it directly, so they require it to be
     * set.
     */
    private final MyActivity mActivity;

    /**
     * Created on the first disk-space warning and reused afterwards; only its message is set again
     * before each show.
     */
    private AlertDialog mDiskSpaceDialog;
    /**
     * Created on the first call to presentFeedbackDialog; its button listeners keep the
     * successBlock of that first call, so a Runnable passed on any later call is never used.
     */
    private AlertDialog mFeedbackDialog;
    /**
     * Shown or dismissed through presentStorageNotFoundWarningDialog(show), so one instance tracks
     * whether the warning is currently on screen.
     */
    private AlertDialog mStorageNotFoundDialog;
    /**
     * Toggled by presentStorageNotWriteable(show) in the same way as the not-found dialog, but it
     * offers only an OK button.
     */
    private AlertDialog mStorageNotWriteableDialog;
    /**
     * Shown once from maybePresentStorageDialog, or directly through
     * presentStorageAdviceDialog(show).
     */
    private AlertDialog mStorageFoundDialog;

    /* [constructor] */
    public UIActions(MyActivity activity) {
        // Only stores the reference; no dialog or string is created until a method needs it.
        mActivity = activity;
    }
    /* [/constructor] */


    /* [UI helpers for remote api] */
    public void presentPasswordAlertForLockedRemoteAPIDialog(String hint) {
        // Showing a dialog on a finishing activity fails with a bad window token, so the method
        // stops here, as every dialog method in this class does.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_RELOGIN_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_RELOGIN_TEXT);
        String loginButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_LOGIN);
        String logoutButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_LOGOUT);
        String passwordHint = LanguageUtils.getLocalizedString(mActivity, R.string.LOGIN_PASSWORD);
        final RemoteAPI api = mActivity.getRemoteAPI();
        // The prompt only makes sense while the API refuses to work until a new login, so nothing
        // is shown otherwise.
        if (!api.isLockedUntilSuccessfulLogin()) {
            return;
        }
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        final EditText passwordEditText = new EditText(mActivity);
        passwordEditText.setHint(passwordHint);
        // Combining the text class with the password variation masks the typed characters.
        passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(passwordEditText);
        alert.setMessage(dialogMessage);
        // Not cancelable, so the user can leave the dialog only by logging in or by logging out.
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        // The null listener is only a placeholder so the button exists; its real handler is
        // attached after show().
        alert.setPositiveButton(loginButton, null);
        alert.setNegativeButton(logoutButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The negative button keeps the default behaviour, so the dialog closes and then
                // the logout runs.
                api.logout();
            }
        });
        final AlertDialog dialog = alert.create();
        dialog.show();
        // Listener set after show() so the dialog stays open until the login succeeds
        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordEditText.getText().toString();
                // The field is cleared as soon as the password is read, so after a failed attempt
                // the user types it again into an empty field.
                passwordEditText.setText(null);
                api.refreshLoginTokenWithPassword(password, new DataManager.CompleteListener() {
                    @Override
                    public void onComplete(boolean success, String errorMessage) {
                        // Only a successful refresh closes the dialog; a failure leaves it open
                        // for another try.
                        if (success) {
                            dialog.dismiss();
                        }
                    }
                });
            }
        });
    }
    /* [/UI helpers for remote api] */



    /* [UI helpers for download manager] */
    public void presentLargeTransferOnMobileConnectionInterruptDialog() {
        // Informational only: the OK button has no listener and just closes the dialog.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_ONLY_CANCELLED_TRANSFERS_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_WIFI_ONLY_CANCELLED_TRANSFERS_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(okButton, null);
        alert.setMessage(dialogMessage);
        alert.show();
    }

    /**
     * Informational only, with a single OK button that dismisses the dialog and starts nothing
     * else.
     */
    public void presentTinnitracksSubscriptionExpiredDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_SUBSCRIPTION_EXPIRED_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_SUBSCRIPTION_EXPIRED_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(okButton, null);
        alert.setMessage(dialogMessage);
        alert.show();
    }

    /**
     * Returns true once the dialog is on screen and false when there is no usable activity, so a
     * caller can tell whether the prompt appeared.
     */
    public boolean presentAppUpdateRequiredDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_APP_UPDATE_REQUIRED_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_APP_UPDATE_REQUIRED_TEXT);
        String updateButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_APP_UPDATE);
        String cancelButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_LATER);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        // Not cancelable, so the user must choose between updating and the Later button.
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                openAppEntryInPlayStore();
            }
        });
        alert.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Choosing Later logs out through the application object, so declining the
                // required update ends the session rather than just closing the dialog.
                mActivity.getMyApplication().logout();
            }
        });
        alert.setMessage(dialogMessage);
        alert.show();
        return true;
    }

    /**
     * Optional update prompt: unlike the required variant, Later has no listener and only closes
     * the dialog.
     */
    public void presentAppUpdateAvailableDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_APP_UPDATE_AVAILABLE_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_APP_UPDATE_AVAILABLE_TEXT);
        String updateButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_APP_UPDATE);
        String cancelButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_LATER);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(updateButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                openAppEntryInPlayStore();
            }
        });
        alert.setNegativeButton(cancelButton, null);
        alert.setMessage(dialogMessage);
        alert.show();
    }
    /* [/UI helpers for download manager] */



    /* [UI helpers for local storage] */
    public void presentDiskspaceDialog(long neededSpace, long availableSpace) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // The dialog is built only on the first call; later calls reuse the same instance.
        if (mDiskSpaceDialog == null) {
            String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UNABLE_TO_DOWNLOAD_FREE_SPACE_TITLE);
            String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setCancelable(false);
            alert.setTitle(dialogTitle);
            alert.setPositiveButton(okButton, null);
            mDiskSpaceDialog = alert.create();
        }
        // Skipping show() while the dialog is visible means a burst of failed downloads produces
        // one dialog, not a stack of them.
        if (!mDiskSpaceDialog.isShowing()) {
            String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UNABLE_TO_DOWNLOAD_FREE_SPACE_TEXT);
            mDiskSpaceDialog.setMessage(dialogMessage);
            mDiskSpaceDialog.show();
        }
    }
    /* [/UI helpers for local storage] */



    /* [UI helpers for video feedback] */
    public boolean presentFeedbackDialog(final Runnable successBlock) {
        // Returns true only when this call put the dialog on screen, and false when the activity
        // is gone or the dialog is already showing.
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        // Built only once, so the listeners below keep the successBlock of the call that created
        // the dialog.
        if (mFeedbackDialog == null) {
            String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FEEDBACK_VIDEO_TITLE);
            String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FEEDBACK_VIDEO_TEXT);
            String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            String cancelButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_CANCEL);
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setCancelable(false);
            alert.setTitle(dialogTitle);
            alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    MyApplication application = mActivity.getMyApplication();
                    VideoFeedback feedback = application.getVideoFeedback();
                    // Both buttons consume the pending notification, so the offer is cleared
                    // whatever the user picks; only OK goes on to run successBlock.
                    feedback.consumeVideoFeedbackNotification();
                    if (successBlock != null) {
                        // A null successBlock is allowed; then OK only consumes the notification.
                        successBlock.run();
                    }
                }
            });
            alert.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    MyApplication application = mActivity.getMyApplication();
                    VideoFeedback feedback = application.getVideoFeedback();
                    feedback.consumeVideoFeedbackNotification();
                }
            });
            alert.setMessage(dialogMessage);
            mFeedbackDialog = alert.create();
        }
        if (!mFeedbackDialog.isShowing()) {
            mFeedbackDialog.show();
            return true;
        }
        return false;
    }
    /* [/UI helpers for video feedback] */



    /* [Support queries] */
    public void presentSupportDialog() {
        // Gathers diagnostic values, fills them into the localized mail body and offers to open a
        // mail app with that body.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_TITLE);
        String dialogMsg = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_MSG);
        String positiveBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_BTN_POSITIVE);
        String negativeBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_BTN_NEGATIVE);
        final String eMailAddress = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_E_MAIL);
        final String eMailSubject = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_SUBJECT);
        Map<String, String> variables = new HashMap<>();
        // Question marks stand in for anything that cannot be read below, so the body never
        // receives a null value.
        String userIdentifier = "?";
        String lastServerContactDate = "?";
        RemoteAPI api = mActivity.getMyApplication().getRemoteAPI();
        // Each step of the chain from API to user identifier is checked for null; any missing link
        // leaves the default question mark.
        if (api != null) {
            DateTime lastActivityDate = api.getDateTimeSinceLastActivity();
            if (lastActivityDate != null) {
                // Joda's DateTime.toString() produces ISO 8601 text, which is what the mail body
                // will contain.
                lastServerContactDate = lastActivityDate.toString();
            }
            APIUser apiUser = api.getUser();
            if (apiUser != null) {
                APIUserUser user = apiUser.getUser();
                if (user != null) {
                    String identifier = user.getIdentifier();
                    if (identifier != null) {
                        userIdentifier = identifier;
                    }
                }
            }
        }
        // These keys are passed to getLocalizedString together with the APP_SUPPORT_BODY text at
        // the line below.
        variables.put("USER_ID", userIdentifier);
        variables.put("LAST_SERVER_CONTACT", lastServerContactDate);
        variables.put("APP_VERSION", "2.0.9");
        variables.put("APP_BUILD", "153");
        // Keeps the first five characters of the build hash, for example "abcdef12" gives "abcde";
        // the substring call throws if the hash is shorter than five characters.
        variables.put("APP_HASH", BuildConfig.GIT_HASH.substring(0, 5));
        variables.put("OS_TYPE", "ANDROID, " + DeviceUtils.getDevice());
        variables.put("OS_VERSION", DeviceUtils.getOSVersion());
        variables.put("UUID", AppUtils.getUUID(mActivity));
        // The body is composed when the dialog is built, so the mail reflects the state at that
        // moment, not at the moment the button is tapped.
        final String eMailBody = LanguageUtils.getLocalizedString(mActivity, R.string.APP_SUPPORT_BODY, variables);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setMessage(dialogMsg);
        alert.setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Opens a chooser of mail apps prefilled with address, subject and body.
                openUserEMail(eMailAddress, eMailSubject, eMailBody);
            }
        });
        alert.setNegativeButton(negativeBtnTitle, null);
        alert.show();
    }

    public boolean presentRatingDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        // The manager is reset before the dialog appears, so the dialog counts as handled even if
        // the user picks no button that changes the manager.
        final RatingManager manager = mActivity.getRatingManager();
        manager.reset();
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_RATING_TITLE);
        String dialogMsg = LanguageUtils.getLocalizedString(mActivity, R.string.APP_RATING_MSG);
        String positiveBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_RATING_BTN_POSITIVE);
        String negativeBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_RATING_BTN_NEGATIVE);
        String neutralBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.APP_RATING_BTN_POSTPONE);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setMessage(dialogMsg);
        alert.setPositiveButton(positiveBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive answer sends the user to the app's store entry.
                openAppEntryInPlayStore();
            }
        });
        alert.setNegativeButton(negativeBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The negative answer goes to the support mail dialog, reached through the
                // activity's own UIActions instance.
                mActivity.getUIActions().presentSupportDialog();
            }
        });
        alert.setNeutralButton(neutralBtnTitle, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The postpone button hands 14 to the manager; the other two buttons do not touch
                // it after the reset.
                manager.postpone(14);
            }
        });
        alert.show();
        return true;
    }
    /* [/Support queries] */



    /* [Conditional dialog launchers] */
    public boolean maybePresentFeedbackDialog() {
        // Returns false when the feedback service reports no video feedback; otherwise it returns
        // the result of presentFeedbackDialog, which is also false when the dialog is already
        // showing.
        MyApplication application = mActivity.getMyApplication();
        VideoFeedback feedback = application.getVideoFeedback();
        if (!feedback.isVideoFeedbackAvailable() || !feedback.isVideoFeedbackAvailable()) {
            return false;
        }
        return presentFeedbackDialog(new Runnable() {
            @Override
            public void run() {
                // presentFeedbackVideoActivity checks for a rated video itself, so OK may end
                // without any screen being opened.
                presentFeedbackVideoActivity();
            }
        });
    }

    public boolean maybePresentRatingDialog() {
        MyApplication application = mActivity.getMyApplication();
        RatingManager manager = application.getRatingManager();
        // The manager alone decides whether a rating request is due; this method only forwards to
        // presentRatingDialog.
        if (!manager.shouldShowRatingDialog()) {
            return false;
        }
        return presentRatingDialog();
    }

    public boolean maybePresentRollbackDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        MyApplication application = mActivity.getMyApplication();
        final RemoteControlRollbackTester tester = application.getRemoteControlRollbackTester();
        // A null tester, a disabled tester or a tester that reports no warning due all end the
        // method without a dialog.
        if (tester == null || !tester.isEnabled() || !tester.shouldShowRollbackWarningNow()) {
            return false;
        }
        // The tester is cleared before the dialog appears, so the warning counts as delivered even
        // if it is dismissed with back.
        tester.clear();
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_REMOTE_CONTROL_ROLLBACK_TITLE);
        String dialogMsg = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_REMOTE_CONTROL_ROLLBACK_TEXT);
        String okBtnTitle = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        String disable = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK_DONT_SHOW_AGAIN);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        // Cancelable, so back or a tap outside acts like OK: the warning closes and the tester
        // stays enabled.
        alert.setCancelable(true);
        alert.setTitle(dialogTitle);
        alert.setMessage(dialogMsg);
        alert.setPositiveButton(okBtnTitle, null);
        alert.setNegativeButton(disable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this button disables the tester, which makes the check above fail from then
                // on.
                tester.setEnabled(false);
            }
        });
        alert.show();
        return true;
    }
    /* [/Conditional dialog launchers] */



    /* [UI helpers for registration] */
    public void presentRegisterFailedDialog(JSONObject errors) {
        // Turns a JSON error object, whose keys map to arrays of messages, into a readable list
        // and shows it.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // A null object shows nothing; an empty object still shows the dialog, with an empty
        // message.
        if (errors == null) {
            return;
        }
        StringBuilder message = new StringBuilder();
        if (errors != null) {
            // Each key becomes a header line and each array entry a bullet, e.g. {"email":["is
            // invalid"]} gives "email:\n- is invalid.\n".
            for (Iterator<String> iter = errors.keys(); iter.hasNext();) {
                String key = iter.next();
                // optJSONArray returns null when the value is not an array, and then only the key
                // line is written.
                JSONArray subarray = errors.optJSONArray(key);
                message.append(key + ":\n");
                if (subarray != null) {
                    for (int i = 0; i < subarray.length(); i++) {
                        String messageString = subarray.optString(i);
                        if (messageString != null) {
                            message.append("- " + messageString + ".\n");
                        }
                    }
                }
            }
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_REGISTER_FAILED_TITLE);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(okButton, null);
        alert.setMessage(message.toString());
        alert.show();
    }
    /* [/UI helpers for registration] */



    /* [UI helpers for local storage] */
    public void presentStorageNotFoundWarningDialog(boolean show) {
        // Makes the not-found warning visible or hidden according to show; the cached dialog is
        // created even when the first call asks to hide it.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mStorageNotFoundDialog == null) {
            String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_NOT_FOUND_TITLE);
            String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_NOT_FOUND_TEXT);
            String settingsButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_SETTINGS);
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setCancelable(false);
            alert.setTitle(dialogTitle);
            alert.setPositiveButton(settingsButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    // The only way out of this non-cancelable dialog is the settings screen.
                    presentSettingsActivity();
                }
            });
            alert.setMessage(dialogMessage);
            mStorageNotFoundDialog = alert.create();
        }
        // Both branches check isShowing first, so repeated calls with the same flag change
        // nothing.
        if (show) {
            if (!mStorageNotFoundDialog.isShowing()) {
                mStorageNotFoundDialog.show();
            }
        }
        else {
            if (mStorageNotFoundDialog.isShowing()) {
                mStorageNotFoundDialog.dismiss();
            }
        }
    }

    /**
     * Same show-or-hide toggle as the not-found warning, but the only button is OK without any
     * action.
     */
    public void presentStorageNotWriteable(boolean show) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        if (mStorageNotWriteableDialog == null) {
            String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_NOT_FOUND_TITLE);
            String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_NOT_FOUND_TEXT);
            String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            alert.setCancelable(false);
            alert.setTitle(dialogTitle);
            alert.setPositiveButton(okButton, null);
            alert.setMessage(dialogMessage);
            mStorageNotWriteableDialog = alert.create();
        }
        // Calls with the same flag are idempotent, since show and dismiss only run when the
        // visible state differs.
        if (show) {
            if (!mStorageNotWriteableDialog.isShowing()) {
                mStorageNotWriteableDialog.show();
            }
        }
        else {
            if (mStorageNotWriteableDialog.isShowing()) {
                mStorageNotWriteableDialog.dismiss();
            }
        }
    }

    public boolean maybePresentStorageDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return false;
        }
        MyApplication application = mActivity.getMyApplication();
        LocalSettings settings = application.getLocalSettings();
        // The stored flag makes this advice a one-time message.
        boolean hasNotificedOnStorages = settings.hasNotifiedStorageAdvice();
        List<AndroidDataStorage> storages = application.getSelectableStorage();
        // The advice is due only when there is a choice of storage, i.e. more than one selectable
        // entry; a null list is treated as no choice.
        if (!hasNotificedOnStorages && storages != null && storages.size() > 1) {
            // The flag is saved before the dialog appears, so the advice counts as given even if
            // the user just dismisses it.
            settings.setHasNotifiedStorageAdvice(true);
            presentStorageAdviceDialog(true);
            return true;
        }
        return false;
    }

    public void presentStorageAdviceDialog(boolean show) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        // Built once; later calls with show toggle the same instance.
        if (mStorageFoundDialog == null) {
            String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_FOUND_TITLE);
            String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_STORAGE_FOUND_TEXT);
            String settingsButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_SETTINGS);
            String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);
            AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
            // Cancelable, so back closes it like the neutral button does.
            alert.setCancelable(true);
            alert.setTitle(dialogTitle);
            alert.setPositiveButton(settingsButton, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    presentSettingsActivity();
                }
            });
            // The neutral button, labelled with the BUTTON_NO text, just closes the dialog.
            alert.setNeutralButton(okButton, null);
            alert.setMessage(dialogMessage);
            mStorageFoundDialog = alert.create();
        }
        if (show) {
            if (!mStorageFoundDialog.isShowing()) {
                mStorageFoundDialog.show();
            }
        }
        else {
            if (mStorageFoundDialog.isShowing()) {
                mStorageFoundDialog.dismiss();
            }
        }
    }
    /* [/UI helpers for local storage] */



    /* [UI helpers for local audio settings] */
    public void presentAudioSettingsDialog() {
        // Shows the equalizer notice with one button leading to the system sound settings.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String title = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_TITLE);
        String message = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(true);
        alert.setTitle(title);
        alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Request code 0 sends any result back to the activity's onActivityResult.
                mActivity.startActivityForResult(new Intent(Settings.ACTION_SOUND_SETTINGS), 0);
            }
        });
        alert.setMessage(message);
        alert.show();
    }

    /**
     * Warns before an action; the action runs only if the user chooses to ignore the warning, and
     * not when going to settings.
     */
    public void presentEQNoticeDialog(final Runnable action) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String title = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_TITLE);
        String message = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_OK);
        String ignoreButton = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_EQ_NOTICE_IGNORE);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        // Not cancelable, so the user must choose settings or ignore, and the caller's action
        // cannot be skipped by pressing back.
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Direct to sound settings menu
                mActivity.startActivityForResult(new Intent(Settings.ACTION_SOUND_SETTINGS), 0);
            }
        });
        alert.setNegativeButton(ignoreButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (action != null) {
                    // A null action is allowed; ignore then only closes the dialog.
                    action.run();
                }
            }
        });
        alert.setMessage(message);
        alert.show();
    }
    /* [/UI helpers for local audio settings] */



    /* [Upload with payments dialog] */
    public void presentUploadMoreWithPaymentMusicDialog(String message) {
        // The message comes from the caller and is shown as given; only the title and buttons are
        // localized here.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UNABLE_TO_UPLOAD_TITLE);
        String dialogMessage = message;
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        String showPaymentsButon = LanguageUtils.getLocalizedString(mActivity, R.string.LITE_UPLOAD_INFO_EXCEEDED_TEASE);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setNegativeButton(okButton, null);
        alert.setPositiveButton(showPaymentsButon, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The positive button leads to the payment screen, while OK is the negative button
                // and only closes the dialog.
                presentPaymentActivity();
            }
        });
        alert.setMessage(dialogMessage);
        alert.show();
    }

    /**
     * Asks whether to retry a failed upload; block runs only on yes, while no just closes the
     * dialog.
     */
    public void presentRetryUploadDialog(final Runnable block) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UPLOAD_PERMAERR_TRACK_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_UPLOAD_PERMAERR_TRACK_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_YES);
        String nokButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_NO);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(dialogTitle);
        alert.setPositiveButton(okButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (block != null) {
                    block.run();
                }
            }
        });
        alert.setNegativeButton(nokButton, null);
        alert.setMessage(dialogMessage);
        alert.show();
    }
    /* [/Upload with payments dialog] */



    /* [Activity presentation helpers] */
    public void presentActivationActivity() {
        // This helper and most of those below start the screen with a plain intent, leaving the
        // current activity on the back stack.
        Intent intent = new Intent(mActivity, ActivationActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentImprintActivity() {
        Intent intent = new Intent(mActivity, ImprintActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentPlayerActivity() {
        Intent intent = new Intent(mActivity, MediaPlayerActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentStatisticActivity() {
        // The start is wrapped in a Runnable given to the guard, which decides whether and when it
        // runs.
        mActivity.getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, StatisticActivity.class);
                mActivity.startActivity(intent);
            }
        });
    }

    public void presentSennheiserActivity() {
        // The screen opens only through the guard that covers internet and headphone conditions.
        mActivity.getGuardActions().guardInternetHeadphoneAction(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, HeadphoneActivity.class);
                mActivity.startActivity(intent);
            }
        });
    }

    public void presentFeedbackVideoActivity() {
        MyApplication application = mActivity.getMyApplication();
        PlaytimeStatisticsRecentRating recentRating = application.getStatisticsManager().getRecentRating();
        // The video screen opens only when a recent rating exists and has a rated video; otherwise
        // the call does nothing.
        if (recentRating != null && recentRating.getRatedVideo() != null) {
            Intent intent = new Intent(mActivity, VideoActivity.class);
            mActivity.startActivity(intent);
        }
    }

    public void presentPaymentActivity() {
        Intent intent = new Intent(mActivity, PaymentActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentAdviceActivity() {
        Intent intent = new Intent(mActivity, AdviceActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentInitialAdviceActivity() {
        Intent intent = new Intent(mActivity, InitialAdviceActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentSettingsActivity() {
        Intent intent = new Intent(mActivity, SettingsActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentInformationsActivity() {
        Intent intent = new Intent(mActivity, InformationsActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentCounselingActivity() {
        mActivity.getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(mActivity, CounselingActivity.class);
                mActivity.startActivity(intent);
                // finish() sits inside the guarded Runnable, so the current activity closes only
                // when the guard lets the navigation happen.
                mActivity.finish();
            }
        });
    }

    public void presentTermsActivity() {
        Intent intent = new Intent(mActivity, TermsActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentPrivacyActivity() {
        Intent intent = new Intent(mActivity, PrivacyActivity.class);
        mActivity.startActivity(intent);
    }

    public void presentMainActivity() {
        Intent intent = new Intent(mActivity, MainActivity.class);
        mActivity.startActivity(intent);
        // The current activity is finished, so back does not return to it from the main screen.
        mActivity.finish();
    }

    public void presentSetupActivity() {
        Intent intent = new Intent(mActivity, SetupActivity.class);
        mActivity.startActivity(intent);
        // Finishing here removes the current activity, so setup replaces it on the back stack.
        mActivity.finish();
    }

    public void presentRegisterActivity() {
        Intent intent = new Intent(mActivity, RegisterActivity.class);
        mActivity.startActivity(intent);
        // Finishing here removes the current activity, so registration replaces it on the back
        // stack.
        mActivity.finish();
    }
    /* [/Activity presentation helpers] */



    /* [Core UI actions] */
    public void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        // Without a credential for this URL, email and password stay null and the URL opens
        // without an extra header.
        String email = null;
        String password = null;
        RemoteAPI api = null;
        if (mActivity != null) {
            api = mActivity.getRemoteAPI();
        }
        URLCredentialManager manager = null;
        if (api != null) {
            // Each step from activity to API to credential manager may be missing; any null leaves
            // the lookup empty.
            manager = api.getCredentialManager();
        }
        URLCredential credential = null;
        if (manager != null) {
            // The manager is asked for a credential stored for this URL.
            credential = manager.findCredential(url);
        }
        if (credential != null) {
            email = credential.getUsername();
            password = credential.getPassword();
        }
        // Pass stored credentials to the browser as a basic auth header
        if (email != null && password != null) {
            // For email "a" and password "b" the string "a:b" encodes to "YTpi", giving the header
            // "Basic YTpi".
            byte[] credentials = (email + ":" + password).getBytes();
            // NO_WRAP keeps the Base64 text on one line, since an HTTP header value cannot contain
            // line breaks.
            String base64String = Base64.encodeToString(credentials, Base64.NO_WRAP);
            Bundle headers = new Bundle();
            headers.putString("Authorization", "Basic " + base64String);
            // The headers Bundle travels as an intent extra under the browser headers key, to be
            // sent as request headers.
            intent.putExtra("com.android.browser.headers", headers);
        }
        mActivity.startActivity(intent);
    }

    public void openAppEntryInPlayStore() {
        String packageName = mActivity.getPackageName();
        try {
            // Opens the store app through the market scheme for this package.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // When no app handles the market scheme, the store page opens in a browser instead.
            mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public void openTherapyWebsiteInBrowser() {
        // The URL comes from a localized string, so each language can link its own page; it goes
        // through openUrlInBrowser and gets any stored credential for that URL.
        String url = LanguageUtils.getLocalizedString(mActivity, R.string.LINK_THERAPY_PROCESS);
        openUrlInBrowser(url);
    }

    /**
     * Builds a send intent with only the non-null parts and lets the user pick a mail app.
     */
    public void openUserEMail(String address, String subject, String body) {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the targets to apps that handle e-mail.
        intent.setType("message/rfc822");
        if (address != null) {
            // EXTRA_EMAIL expects an array of addresses, hence the one-element array.
            intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
        }
        if (subject != null) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }
        if (body != null) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        }
        // Wrapping in a chooser shows the app list on every call; the null title leaves the system
        // default.
        intent = Intent.createChooser(intent, null);
        mActivity.startActivity(intent);
    }
    /* [/Core UI actions] */



    /* [Info dialogs] */
    public void presentHeadphoneNotChangeableDialog() {
        // Informational: explains that the headphone cannot be changed now; OK only closes it.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String title = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_HEADPHONE_CHANGE_NOTALLOWED_TITLE);
        String message = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_HEADPHONE_CHANGE_NOTALLOWED_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setPositiveButton(okButton, null);
        alert.setMessage(message);
        alert.show();
    }

    /**
     * Informational: explains that the frequency cannot be changed now; OK only closes it.
     */
    public void presentFrequenceNotChangeableDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String title = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FREQ_CHANGE_NOTALLOWED_TITLE);
        String message = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_FREQ_CHANGE_NOTALLOWED_TEXT);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        alert.setCancelable(false);
        alert.setTitle(title);
        alert.setPositiveButton(okButton, null);
        alert.setMessage(message);
        alert.show();
    }

    /**
     * Tells the user that transfers were cancelled while the app was inactive; unlike the other
     * info dialogs it can be dismissed with back.
     */
    public void presentUploadDownloadCancelledByDozeDialog() {
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        String dialogTitle = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRANSFERS_INACTIVE_APP_TITLE);
        String dialogMessage = LanguageUtils.getLocalizedString(mActivity, R.string.ALERT_TRANSFERS_INACTIVE_APP_TEXT);
        AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
        String okButton = LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        LanguageUtils.getLocalizedString(mActivity, R.string.BUTTON_OK);
        alert.setCancelable(true);
        alert.setTitle(dialogTitle);
        alert.setMessage(dialogMessage);
        alert.setPositiveButton(okButton, null);
        alert.show();
    }
    /* [/Info dialogs] */
}
