/*
 * Lets the user enter a coupon code, checks it with the server shortly after typing stops, and
 * redeems it. Each edit cancels any running request and resets the result to false. It then
 * schedules a check through setDeleyedAction, which replaces any earlier scheduled check. The
 * check's response sets mResult and the error text. mResult drives the input field's validation
 * icon and whether the consume button is shown. Only one request is tracked at a time, in
 * mRequest, and setRequest cancels whichever request it replaces. A successful redemption closes
 * the screen.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.utils.timer.ScheduledAction;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class ActivationActivity extends MyActivity {

    /**
     * Debounce delay for the coupon check. Typing "AB" and then "ABC" within 750 ms cancels the
     * scheduled check for "AB", so only "ABC" is sent.
     */
    private static final long DELAYTIME_IN_MILLIS = 750;


    /**
     * The one request currently in flight, either a check or a redemption. It is only replaced
     * through setRequest, so the previous request is cancelled first.
     */
    private URLRequest mRequest;

    private Button mConsumeButton;

    private InputField mCouponInput;
    private TextView mErrorView;

    /**
     * Outcome of the last finished check for the current text. It is reset to false on every edit,
     * so the button and valid icon never outlive an edit.
     */
    private boolean mResult = false;
    private String mErrorLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activation);

        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        ActionbarView actionbarView = findViewById(R.id.actionbar);
        actionbarView.setLabel(LanguageUtils.getLocalizedString(this, R.string.REGISTER_COUPON_TITLE));
        actionbarView.setPrevIcon(R.drawable.icon_close_cyan);
        actionbarView.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View sender) {
                ActivationActivity.this.finish();
            }
        });

        mCouponInput = (InputField) findViewById(R.id.coupon_input);
        mCouponInput.setLabel(LanguageUtils.getLocalizedString(this, R.string.REGISTER_COUPON_CODE_PLACEHOLDER));
        mCouponInput.setBackground(R.drawable.border_bottom_blue, R.drawable.border_bottom);
        // The validator ignores the text and returns mResult, so the icon shows the server's
        // verdict from the last check, not a local format rule.
        mCouponInput.setValidation(R.drawable.icon_input_valid, R.drawable.icon_input_invalid, false, new InputField.InputFieldValidator() {
            @Override
            public boolean isValid(String text) {
                return mResult;
            }
        });

        mCouponInput.setListener(new InputField.InputFieldListener() {
            @Override
            public void onInput(InputField sender, final CharSequence s, int start, int before, int count) {
                // The edited code is unchecked until its own check returns.
                setRequest(null);
                setResult(false);

                ScheduledAction action = new ScheduledAction(new Runnable() {
                    @Override
                    public void run() {
                        // A null text schedules nothing, so the reset above stays in force.
                        if (s != null) {
                            checkCouponCopde(s.toString());
                        }
                    }
                });

                setDeleyedAction(action);
            }

            @Override
            public void onFocus(InputField sender, boolean isFocused) {

            }
        });


        mErrorView = (TextView) findViewById(R.id.error);

        mConsumeButton = (Button) findViewById(R.id.btn_activation_code);

        mConsumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                consumeCode();
            }
        });
    }

    @Override
    protected void onResume() {
        getStateActions().onActivityResumed();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Stops a scheduled check that has not run yet and cancels any running request, so neither
        // reaches the UI of a destroyed activity.
        if (mDelayedAction != null) {
            mDelayedAction.cancel();
            mDelayedAction = null;
        }
        setRequest(null);
        super.onDestroy();
    }

    /**
     * A null label hides the view with INVISIBLE, which keeps its layout space, and clears the old
     * text.
     */
    private void updateErrorLabel() {
        if (mErrorView != null) {
            if (mErrorLabel != null) {
                mErrorView.setText(mErrorLabel);
                mErrorView.setVisibility(View.VISIBLE);
            }
            else {
                mErrorView.setVisibility(View.INVISIBLE);
                mErrorView.setText(null);
            }
        }
    }

    /**
     * A valid code shows the consume button and hides the keyboard. An invalid one removes the
     * button with GONE. validate() then reads mResult again through the validator to refresh the
     * icon.
     */
    private void updateResult() {
        if (mConsumeButton != null) {
            if (mResult) {
                mConsumeButton.setVisibility(View.VISIBLE);

                DeviceUtils.hideKeyboard(ActivationActivity.this);

            } else {
                mConsumeButton.setVisibility(View.GONE);
            }
        }

        if (mCouponInput != null) {
            mCouponInput.validate();
        }
    }

    private void consumeCode() {

        String coupon = mCouponInput.getText();
        // Redeems whatever text the field holds now. The button is only visible after a successful
        // check, but the text is read again at click time.
        URLRequest request = getRemoteAPI().requestPostCouponsWithCode(coupon, new RemoteAPI.APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult result, String errorLabel, URLResponse urlResponse) {
                // A non-null result means the code was redeemed and the screen closes. Otherwise
                // the error label is shown, and a null label just hides the error view.
                boolean completed = (result != null);
                if (completed) {
                    ActivationActivity.this.finish();
                } else {
                    setErrorText(errorLabel);
                }
            }
        }).start();

        // Cancels any check still running, so its late response cannot overwrite the state during
        // redemption.
        setRequest(request);
    }

    private ScheduledAction mDelayedAction;

    /**
     * Keeps a single pending action: the old one is cancelled before the new one starts its delay.
     */
    private void setDeleyedAction(ScheduledAction action) {
        if (mDelayedAction != null) {
            mDelayedAction.cancel();
        }

        mDelayedAction = action;
        mDelayedAction.runDelayed(DELAYTIME_IN_MILLIS);
    }

    /**
     * Runs only if guardInternetAction executes the runnable. Otherwise no progress bar is shown
     * and no request is made.
     */
    private void checkCouponCopde(final String couponCode) {
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {

                mCouponInput.showProgressBar(true);

                RemoteAPI api = getRemoteAPI();

                URLRequest request = api.requestGetCouponsCheckWithCode(couponCode, new RemoteAPI.APIResponseListener<APIResult>() {
                    @Override
                    public void onResponse(APIResult result, String errorLabel, URLResponse response) {

                        mCouponInput.showProgressBar(false);
                        // Only the last colon is removed. For example, "Invalid: code:" becomes
                        // "Invalid: code", and a label with one colon loses that one.
                        if (errorLabel != null && errorLabel.contains(":")) {
                            int index = errorLabel.lastIndexOf(":");
                            errorLabel = new StringBuilder(errorLabel).replace(index, index + 1, "").toString();
                        }

                        setErrorText(errorLabel);
                        // The result is set after the error text, so updateResult and validation
                        // see the final state of this response.
                        setResult(result != null);
                        setRequest(null);
                    }
                }).start();

                setRequest(request);
            }
        });


    }

    private void setRequest(URLRequest request) {
        if (mRequest != null) {
            mRequest.cancel();
        }

        mRequest = request;
    }

    private void setResult(boolean result) {
        mResult = result;
        updateResult();
    }

    private void setErrorText(String errorText) {
        mErrorLabel = errorText;
        updateErrorLabel();
    }


    /**
     * Reacts only to events sent by this activity's own application instance.
     */
    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }

// ------------------------------------------------------------------------------------------------------------------------
// -------------------------------------------------- API EVENTS --------------------------------------------------------
// ------------------------------------------------------------------------------------------------------------------------

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        // These handlers forward a user-state event to the state actions only when it comes from
        // this activity's RemoteAPI instance.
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
