package de.ixvara.tinnitracks.fragments.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.ProcessMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

/**
 * The Fragment to control the SendCode Account.
 */
public class AccountSendCodeMyFragment extends ProcessMyFragment {

    public static final String TAG = "AccountSendCodeFragment";

    // views
    private ActionbarView mActionbar;

    private ProgressBar mProgressBar;
    private ImageView mConfirmedIcon;
    private TextView mCodeError;
    private TextView mCode;
    private TextView mEMail;

    // localized string
    private String i18nNextButton;

    // others
    private URLRequest mRequest;
    /**
     * Boxed so it can be null before the first result. isNextValid treats null as false.
     */
    private Boolean mCouponSuccess;

    // progress data
    private String mErrorString;

    // user stuff
    private String mCouponCode;

    // delegates
    private Delegate delegate;

    /**
     * the OnCreateView is called.
     *
     * @param inflater           the View Inflater
     * @param container          the Container
     * @param savedInstanceState the SavedInstanceState
     * @return the View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // inflate
        View view = inflater.inflate(R.layout.fragment_register_sendcode, container, false);

        // format actionbar
        mActionbar = (ActionbarView) view.findViewById(R.id.actionbar);
        mActionbar.setListener(mActionbarListener);

        // get references
        mProgressBar = (ProgressBar) view.findViewById(R.id.code_progress_bar);
        mConfirmedIcon = (ImageView) view.findViewById(R.id.code_confirmed);
        mEMail = (TextView) view.findViewById(R.id.email);
        mCode = (TextView) view.findViewById(R.id.code);
        mCodeError = (TextView) view.findViewById(R.id.code_error);

        return view;
    }

    /**
     * the activity is created.
     *
     * @param savedInstanceState the Activity State
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // localized strings
        i18nNextButton = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_NEXT);
        String i18nTitle = LanguageUtils.getLocalizedString(getActivity(), R.string.REGISTER_COUPON_TITLE);
        // The back action is labelled as logout and hands the process data to the delegate's
        // cancelAction.
        String i18nPrevButton = LanguageUtils.getLocalizedString(getActivity(), R.string.BUTTON_LOGOUT);

        mActionbar.setLabel(i18nTitle);
        mActionbar.setPrev(i18nPrevButton);
    }


    /**
     * the activity is resumed.
     */
    @Override
    public void onResume() {
        // Each resume re-reads the coupon code from the process data and posts it again, and the
        // new request resets the earlier error and success state. A user must be logged in by now.
        super.onResume();

        // a logged-in user is required
        DebugUtils.assertTrue(getMyApplication().getRemoteAPI().getUser() != null, "we need a user here");

        // set coupon stuff
        mCouponCode = getProcessData().getCouponCode();

        // update the ui
        this.updateUI();

        // fire request
        fireCouponRequest();
    }

    /**
     * the activity is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Cancels a running coupon request. onResume starts a fresh one.
        setCouponRequest(null);
    }

    /**
     * set the Coupon Request.
     *
     * @param request the Coupon request
     */
    private void setCouponRequest(URLRequest request) {
        URLRequest oldRequest = mRequest;

        if (oldRequest != null) {
            oldRequest.cancel();
        }

        mRequest = request;

        // A new request clears the previous error and success flag and shows the spinner. Clearing
        // with null only hides the spinner and keeps the outcome, so the result set in
        // handleCouponResult survives.
        if (request != null) {
            mErrorString = null;
            setCouponSuccess(false);
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * set the Coupon Success.
     *
     * @param couponSuccess the Coupon success
     */
    private void setCouponSuccess(boolean couponSuccess) {
        mCouponSuccess = couponSuccess;
        updateUI();
    }

    /**
     * fire the coupon request.
     */
    private void fireCouponRequest() {
        // fire new request
        RemoteAPI.APIResponseListener<APIResult> listener = new RemoteAPI.APIResponseListener<APIResult>() {
            @Override
            public void onResponse(APIResult result, String errorString, URLResponse response) {
                handleCouponResult(result, errorString, response);
            }
        };

        // set the request
        setCouponRequest(getMyApplication().getRemoteAPI().requestPostCouponsWithCode(mCouponCode, listener).start());
    }

    /**
     * handle coupon result.
     *
     * @param result      the coupon result
     * @param errorString the error string
     * @param response    the reponse
     */
    private void handleCouponResult(APIResult result, String errorString, URLResponse response) {
        // result data
        boolean success = (result != null);

        // set result
        if (success) {
            // On success the delegate is asked to delete the stored coupon. mCouponCode still
            // holds it, so the code stays on screen.
            deleteCouponCode();
        } else {
            // The error text is kept for updateUI. A null errorString shows no error.
            mErrorString = errorString;
        }

        // set success and remove request
        setCouponSuccess(success);
        setCouponRequest(null);
    }

    /**
     * delete the coupon code.
     */
    private void deleteCouponCode() {
        delegate.deleteCouponAction();
    }

    // delegate methods
    public interface Delegate {
        void nextAction(ProcessData processData);

        void cancelAction(ProcessData processData);

        void deleteCouponAction();
    }

    /**
     * sets the delegate.
     *
     * @param delegate the new delegate
     */
    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    // next clicked
    @Override
    public void next() {
        // The delegate is asked to delete the coupon again before the flow moves on, although a
        // successful result has already asked once.
        deleteCouponCode();
        delegate.nextAction(getProcessData());
    }

    // prev clicked
    @Override
    public void prev() {
        delegate.cancelAction(getProcessData());
    }

    @Override
    public boolean isNextValid() {
        // True only once a coupon result came back non-null. It is false before, during and after
        // a failed request.
        return Boolean.TRUE.equals(mCouponSuccess);
    }

    /**
     * the actionbar listener.
     */
    private final ActionbarView.MyActionBarRegisterHandler mActionbarListener = new ActionbarView.MyActionBarRegisterHandler() {
        @Override
        public void onPrevClicked(View v) {
            prev();
        }

        @Override
        public void onNextClicked(View v) {
            next();
        }
    };

    /**
     * update the ui.
     */
    @Override
    public void updateUI() {
        // Views are null until onCreateView has run, hence the checks below.
        RemoteAPI remoteAPI = getMyApplication().getRemoteAPI();

        // show confirmed icon
        if (mConfirmedIcon != null) {
            if (this.isNextValid()) {
                mConfirmedIcon.setVisibility(View.VISIBLE);
            } else {
                mConfirmedIcon.setVisibility(View.INVISIBLE);
            }
        }

        // set error
        if (mCodeError != null) {
            if (mErrorString != null) {
                mCodeError.setText(mErrorString);
                mCodeError.setVisibility(View.VISIBLE);
            } else {
                mCodeError.setVisibility(View.INVISIBLE);
                mCodeError.setText(null);
            }
        }

        // set coupon code
        if (mCode != null) {
            mCode.setText(mCouponCode);
        }

        // set email
        if (mEMail != null && remoteAPI != null) {
            APIUser apiUser = remoteAPI.getUser();

            if (apiUser != null) {
                mEMail.setText(apiUser.getUser().geteMail());
            } else {
                mEMail.setText(null);
            }
        }

        // show next button only when valid
        if (this.isNextValid()) {
            // Next gets a label only once the coupon is accepted. Otherwise a null label is
            // passed.
            mActionbar.setNext(i18nNextButton);
        } else {
            mActionbar.setNext(null);
        }
    }

    @Override
    public boolean isPrevValid() {
        return true;
    }
}
