/*
 * Hosts a headphone selection fragment and applies its choice to the user's account. The
 * fragment's delegate either closes the screen or passes the chosen headphone to
 * performHeadphoneChange. performHeadphoneChange hands two runnables to
 * guardChangeHeadphoneAndResetDataAction. The first sends a user update with the new headphone,
 * and the second only finishes the activity. The update request is tracked in one field, and
 * storing a new one cancels the previous request. The screen closes when the update returns a
 * user, and otherwise shows an alert.
 */
package de.ixvara.tinnitracks;

import android.app.AlertDialog;
import android.os.Bundle;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.setting.SettingHeadphoneMyFragment;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIUser;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadphoneActivity extends MyActivity {

    public static final String TAG = "SennheiserActivity";

    /**
     * Only one update request is tracked at a time. setHeadphoneChangesRequest cancels the
     * previous one before storing the next.
     */
    private Operation mHeadphoneChangesRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sennheiser);
        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        SettingHeadphoneMyFragment headphoneFragment = (SettingHeadphoneMyFragment) getMyFragmentManager().findFragmentById(R.id.sennheiser_headphone);
        // The delegate field is assigned at construction, before onCreate, so it is never null
        // here.
        headphoneFragment.setDelegate(mHeadphoneDelegate);

    }

    @Override
    protected void onResume() {
        getStateActions().onActivityResumed();
        super.onResume();
    }

    private final SettingHeadphoneMyFragment.RegisterHeadphoneDelegate mHeadphoneDelegate = new SettingHeadphoneMyFragment.RegisterHeadphoneDelegate() {
        @Override
        public void closeAction() {
            finish();
        }

        @Override
        public void nextAction(String headphone) {
            performHeadphoneChange(headphone);
        }
    };

    private void setHeadphoneChangesRequest(Operation request) {
        if (mHeadphoneChangesRequest != null) {
            mHeadphoneChangesRequest.cancel();
        }

        mHeadphoneChangesRequest = request;
    }

    private void performHeadphoneChange(final String newHeadphone) {
        // Which runnable runs is decided by the guard. The first sends the update, and the second
        // closes the screen without a request.
        getGuardActions().guardChangeHeadphoneAndResetDataAction(newHeadphone, new Runnable() {
            @Override
            public void run() {
                JSONObject data = new JSONObject();
                try {
                    JSONObject user = new JSONObject();
                    // A null choice is sent as an empty string, giving {"user":{"headphones":""}}.
                    user.put("headphones", newHeadphone == null ? "" : newHeadphone);

                    data.put("user", user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Operation request = getRemoteAPI().requestPutUserUpdate(data, new RemoteAPI.RemoteAPIUserUpdateCompletion() {
                    @Override
                    public void onResponse(APIUser user, APIResult result, String errorLabel, URLResponse response) {
                        // A returned user means the change was accepted, so the screen closes. Any
                        // other outcome shows an alert that the change is not allowed.
                        if (user != null) {
                            HeadphoneActivity.this.finish();
                        } else {
                            // No dialog is built for an activity that is already finishing.
                            if (!isFinishing()) {
                                String title = LanguageUtils.getLocalizedString(HeadphoneActivity.this, R.string.ALERT_HEADPHONE_CHANGE_NOTALLOWED_TITLE);
                                String msg = LanguageUtils.getLocalizedString(HeadphoneActivity.this, R.string.ALERT_HEADPHONE_CHANGE_NOTALLOWED_TEXT);
                                String buttonTitle = LanguageUtils.getLocalizedString(HeadphoneActivity.this, R.string.BUTTON_OK);
                                new AlertDialog.Builder(HeadphoneActivity.this)
                                        .setCancelable(false)
                                        .setTitle(title)
                                        .setPositiveButton(buttonTitle, null)
                                        .setMessage(msg)
                                        .show();
                            }
                        }
                    }
                });

                // Storing the request cancels any earlier update still in flight, so only the
                // latest choice can complete.
                HeadphoneActivity.this.setHeadphoneChangesRequest(request);
            }
        }, new Runnable() {
            @Override
            public void run() {
                HeadphoneActivity.this.finish();
            }
        });
    }

// ------------------------------------------------------------------------------------------------------------------------
// -------------------------------------------------- API EVENTS --------------------------------------------------------
// ------------------------------------------------------------------------------------------------------------------------

    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        // Shows the dialog only for events sent by this activity's application.
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        // These RemoteAPI handlers act only on events from this activity's RemoteAPI. The update
        // and lock handlers also ignore a null event.
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogout(event);
        }

    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogin(event);
        }

    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidUpdate(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
        }
    }

}
