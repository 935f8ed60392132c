/*
 * Drives the signed-out part of the app, where one fragment container hosts sign-in, two product
 * registration paths, coupon entry, the registration form, a web viewer for terms and policy, and
 * follow-up steps after login. On start, and whenever a flow resets, initState clears the fragment
 * stack and forwards the user onward if the remote API already holds a login token. Registration
 * posts a JSON body, stores the entered coupon code in session storage under a key built from the
 * e-mail, then logs in with the same credentials. After a successful login, a stored coupon code
 * leads to the send-code step; otherwise the user goes to setup or counseling. One login operation
 * and one registration request are tracked, and replacing one or destroying the activity cancels
 * the pending one.
 */
package de.ixvara.tinnitracks;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.lorrirel.utils.DebugUtils;
import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.FragmentUtil;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.SignInMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountCouponMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountEMailApprovalMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountFormMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountLiteMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountProMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountSendCodeMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountWebMyFragment;
import de.ixvara.tinnitracks.models.register.ProcessData;
import de.ixvara.tinnitracks.models.register.RegisterDataBase;
import de.ixvara.tinnitracks.models.remote.APIRegisterUser;
import de.ixvara.tinnitracks.models.remote.APITerms;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserRegistration;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends MyActivity {

    public static final String TAG = "RegisterActivity";

    private static final String KEY_SHARED_PREF_USER_DETAILS = "RegisterActivity";

    @SuppressWarnings("unused")
    private static final int MEDIA_ACTIVITY_RESULT_CODE = 32452;

    /**
     * Hidden together with the action bar by showSplash(true) and shown again by
     * showSplash(false).
     */
    private View mMenuContainer;
    /**
     * Overlay made visible when a login starts and hidden again in the login callback after the
     * result is handled.
     */
    private View mModalProgress;

    private FragmentUtil mFragmentUtil;
    private ActionbarView mActionbar;

    private Operation mTherapyChangeRequest;
    /**
     * Pending login, kept so that a newer login or onDestroy can cancel it through
     * setLoginProcess.
     */
    private Operation mLoginProcess;

    /**
     * Non-null while a registration POST is in flight. performRegistration ignores new attempts
     * until the response callback or setUserRegistrationRequest clears it.
     */
    private URLRequest mUserRegistrationRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not passed on, so the superclass gets no saved state to restore, and
        // the screen is rebuilt through initState each time.
        super.onCreate(null);

        setContentView(R.layout.activity_register);

        // initUI must run before initState, because initState uses mFragmentUtil, mActionbar and
        // mMenuContainer, which are assigned there.
        initUI();
        initState();
    }

    // ######################## Lifecycle
    @Override
    protected void initUI() {
        super.initUI();

        mMenuContainer = findViewById(R.id.account_menu);

        FragmentManager fm = getFragmentManager();
        // All fragment navigation in this activity goes through this helper around the activity's
        // FragmentManager.
        mFragmentUtil = new FragmentUtil(fm);

        mModalProgress = findViewById(R.id.modal_progress);

        mActionbar = (ActionbarView) findViewById(R.id.actionbar);
        // The previous button here opens the imprint screen instead of navigating back, and the
        // info icon set below matches that.
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View v) {
                getUIActions().presentImprintActivity();
            }

        });

        mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
        mActionbar.setPrevIcon(R.drawable.icon_info_grey);

    }

    private void initState() {
        // Clearing the stack first means every reset lands on the empty start state before the
        // token check decides whether to move on. This includes the cancel and next actions of
        // later steps.
        mFragmentUtil.clearStack();

        // The action bar and menu are hidden while the token check and any redirect run, and shown
        // again once redirectUserOnValidToken returns.
        showSplash(true);

        redirectUserOnValidToken();

        showSplash(false);
    }

    @Override
    protected void onDestroy() {
        // Passing null cancels any pending login and registration before the activity goes away.
        setLoginProcess(null);
        setUserRegistrationRequest(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back handling has three cases, checked in order. A top entry named "Walktrough" swallows
        // the press, and a logged-in user closes the activity. Otherwise the fragment stack is
        // popped, and only an empty stack falls through to the default behaviour.
        FragmentManager.BackStackEntry peek = mFragmentUtil.getPeek();

        if (peek != null && peek.getName().equals("Walktrough")) {
            // DONT go back in Walktrough mode
        } else if (getRemoteAPI().isLoggedIn()) {
            finish();
        } else {
            if (!mFragmentUtil.popBackStack()) {
                // no fragment available
                // do default behaviour
                super.onBackPressed();
            }
        }
    }

    private void login(final String email, final String password) {
        // The overlay stays visible until the response listener hides it, which happens after the
        // result has been handled.
        mModalProgress.setVisibility(View.VISIBLE);

        // The credentials go straight to the remote API. The listener turns the Boolean result and
        // error string into either a redirect or an alert.
        Operation loginProcess = getRemoteAPI().loginWithUsername(email, password,

        new RemoteAPI.APIResponseListener<Boolean>() {
            @Override
            public void onResponse(Boolean result, String errorMessage, URLResponse response) {
                handleLoginResultSuccess(result, errorMessage);
                mModalProgress.setVisibility(View.GONE);
            }
        });

        // Storing the operation cancels any earlier login still tracked, so two logins are never
        // held at once.
        setLoginProcess(loginProcess);
    }

    private void setLoginProcess(Operation loginProcess) {
        // The previous operation is cancelled before the reference is replaced. With null this
        // only cancels and clears, which onDestroy relies on.
        if (mLoginProcess != null) {
            mLoginProcess.cancel();
        }

        mLoginProcess = loginProcess;
    }

    /**
     * Called with a key from APIUser.registerCouponCodeSessionStorageKeyForEmail, so the code is
     * tied to the registering e-mail until it is read after login or removed by the send-code
     * step.
     */
    private void persistCouponCode(String sessionStorageUserIdenfifier, String couponCode) {
        MyApplication application = getMyApplication();
        application.getSessionStorage().storeString(sessionStorageUserIdenfifier, couponCode);
    }

    private String loadCouponCode(String sessionStorageUserIdenfifier) {
        // Returns whatever session storage holds under the key. redirectUserAfterLoginAnimated
        // treats a non-null result as a pending coupon.
        return getMyApplication().getSessionStorage().readString(sessionStorageUserIdenfifier);

    }

    private void removeCouponCode(String key) {
        MyApplication application = getMyApplication();
        application.getSessionStorage().removeObjectForKey(key);
    }

    // ########## User related
    private void redirectUserOnValidToken() {
        // check if a previous valid token is available -> use this user
        MyApplication app = getMyApplication();

        RemoteAPI server = app.getRemoteAPI();

        // Only the presence of a token is checked here. Without one nothing happens, and the empty
        // start screen stays.
        boolean hasLoginToken = server.hasLoginToken();
        if (hasLoginToken) {
            Log.d(TAG, "using previous login token -> presenting player (behind splash)");
            boolean showCounselingOption = false;
            // Passes false because no login was just performed; otherwise this follows the same
            // redirect as a fresh login.
            redirectUserAfterLoginAnimated(showCounselingOption);
        } else {
            Log.d(TAG, "there is no login token with user available -> start with preLogin");
        }

    }

    // ################### Network related

    private void handleLoginResultSuccess(boolean result, String errorMessage) {
        // true means the login succeeded, and the redirect then reads the user from the remote
        // API.
        if (result) {
            boolean showCounselingOption = true;
            redirectUserAfterLoginAnimated(showCounselingOption);
        } else if (!isFinishing()) {
            String title = LanguageUtils.getLocalizedString(this, R.string.ALERT_LOGIN_FAILED_TITLE);
            String message = LanguageUtils.getLocalizedString(this, R.string.ALERT_LOGIN_FAILED_TEXT);
            String button = LanguageUtils.getLocalizedString(this, R.string.BUTTON_OK);

            // A null error string gives the generic error text, and the two known codes get their
            // own texts. Any other string keeps the login-failed text; for example,
            // "error_no_connection" shows ERROR_NO_CONNECTION.
            if (errorMessage == null) {
                message = LanguageUtils.getLocalizedString(this, R.string.ALERT_ERROR_TEXT);
            } /* Is there no internet connection? */
            else if ("error_no_connection".equals(errorMessage)) {
                message = LanguageUtils.getLocalizedString(this, R.string.ERROR_NO_CONNECTION);
            } /* Is there a problem with the SSL certifcate? */
            else if ("error_with_ssl_certificate".equals(errorMessage)) {
                message = LanguageUtils.getLocalizedString(this, R.string.ERROR_CONNECTION_PROBLEM);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so the user must press OK. The button has no listener
            // and only closes the dialog.
            builder.setCancelable(false).setTitle(title).setPositiveButton(button, null)
                    .setMessage(message).show();
        }
    }

    private void redirectUserAfterLoginAnimated(boolean userDidLogin) {
        RemoteAPI remoteAPI = getRemoteAPI();
        APIUser user = remoteAPI.getUser();
        boolean isLoggedIn = remoteAPI.isLoggedIn();

        // The if below repeats these checks, so nothing happens when they fail, whatever the
        // asserts do.
        DebugUtils.assertTrue(user != null, "the user object has to exist here");
        DebugUtils.assertTrue(isLoggedIn, "the user has to be logged in here");

        if (user != null && isLoggedIn) {
            // The key comes from the user object, while performRegistration writes the code under
            // a key built from the registering e-mail.
            String couponCode = loadCouponCode(user.registerCouponCodeSessionStorageKey());
            boolean showRegisterSendCodeFragment = couponCode != null;
            user.getTherapy().getFrequency();

            // The order of priority is a pending coupon first, then setup when the account has no
            // counseling yet, and counseling otherwise.
            if (showRegisterSendCodeFragment) {
                // A fresh ProcessData carries only the coupon code into the send-code step.
                ProcessData processData = new ProcessData();
                processData.setCouponCode(couponCode);
                showRegisterSendCodeFragment(processData);
            } else if (!user.getUser().hasCounseling()) {
                getUIActions().presentSetupActivity();
            } else {
                getUIActions().presentCounselingActivity();
            }

        }
    }

    // ################## Logic related

    public void showRegisterLite(View sender) {
        // Every show method below follows one pattern. If a fragment with the tag already exists,
        // it pops back to it instead of stacking a duplicate. Otherwise it builds the fragment,
        // wires its delegate, replaces the container content and records the step on the back
        // stack under the same tag.
        mFragmentUtil.withFragment("RegisterLite", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountLiteMyFragment frag = new AccountLiteMyFragment();
                    // The lite path starts with empty process data and goes straight to the form,
                    // skipping the coupon step.
                    frag.setData(new ProcessData());
                    frag.setDelegate(new AccountLiteMyFragment.Delegate() {
                        @Override
                        public void cancelAction(ProcessData data) {
                            // Hides the keyboard before popping so it does not stay open over the
                            // previous step.
                            DeviceUtils.hideKeyboard(RegisterActivity.this);
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void registerProductAction(ProcessData data) {
                            RegisterActivity.this.showRegisterFormular(data);
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    public void showSignIn(View sender) {
        mFragmentUtil.withFragment("SignIn", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    SignInMyFragment frag = new SignInMyFragment();
                    frag.setDelegate(new SignInMyFragment.Delegate() {
                        @Override
                        public void loginAction(final String email, final String password) {
                            // The login only runs through the internet guard, and what happens
                            // offline is left to the guard.
                            getGuardActions().guardInternetAction(new Runnable() {
                                @Override
                                public void run() {
                                    login(email, password);
                                }
                            });
                        }

                        @Override
                        public void cancelAction() {
                            // Cancel resets to the start state through initState, which clears the
                            // stack and runs the token check again.
                            initState();
                            mFragmentUtil.popBackStack();
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    public void showRegisterPro(View sender) {
        mFragmentUtil.withFragment("RegisterPro", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountProMyFragment frag = new AccountProMyFragment();
                    // The pro path collects process data here and hands it to the coupon step,
                    // which passes it on to the form.
                    frag.setData(new ProcessData());
                    frag.setDelegate(new AccountProMyFragment.Delegate() {
                        @Override
                        public void cancelAction(ProcessData data) {
                            DeviceUtils.hideKeyboard(RegisterActivity.this);
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void registerProductAction(ProcessData data) {
                            showCoupon(null, data);
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showCoupon(View sender, final ProcessData processData) {
        mFragmentUtil.withFragment("RegisterCoupon", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountCouponMyFragment frag = new AccountCouponMyFragment();
                    frag.setData(processData);
                    frag.setDelegate(new AccountCouponMyFragment.Delegate() {
                        @Override
                        public void therapyAction() {
                            // Opens the therapy website in a browser while the coupon step stays
                            // on the stack.
                            getUIActions().openTherapyWebsiteInBrowser();
                        }

                        @Override
                        public void cancelAction(ProcessData data) {
                            DeviceUtils.hideKeyboard(RegisterActivity.this);
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void nextAction(ProcessData data) {
                            // The data the coupon step returns goes on to the form, and the
                            // registration later reads the coupon code from it.
                            showRegisterFormular(data);
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showRegisterFormular(final ProcessData processData) {
        mFragmentUtil.withFragment("RegisterForm", new FragmentUtil.Transaction() {

            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountFormMyFragment frag = new AccountFormMyFragment();
                    frag.setData(processData);

                    frag.setDelegate(new AccountFormMyFragment.Delegate() {


                        @Override
                        public void cancelAction(ProcessData data) {
                            DeviceUtils.hideKeyboard(RegisterActivity.this);
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void showTerms(String url) {
                            // Terms and policy share one viewer. Because of the "HTML" tag, a
                            // second request while it is open pops back to it instead of opening
                            // another.
                            showHTML(url);
                        }

                        @Override
                        public void showPolicy(String url) {
                            showHTML(url);
                        }

                        @Override
                        public void registerAction(ProcessData data) {
                            // Submitting hands the collected data to performRegistration, which
                            // sends the request and logs in on success.
                            performRegistration(data);
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showRegisterApproveFragment() {
        DeviceUtils.hideKeyboard(this);

        mFragmentUtil.withFragment("Approval", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountEMailApprovalMyFragment frag = new AccountEMailApprovalMyFragment();
                    frag.setDelegate(new AccountEMailApprovalMyFragment.Delegate() {
                        @Override
                        public void nextAction() {
                            // Next resets through initState, which forwards the user only if a
                            // login token exists by then.
                            initState();
                        }

                        @Override
                        public void cancelAction() {
                            // Logging out comes first, so the token check in initState sees the
                            // state after logout.
                            getMyApplication().logout();
                            initState();
                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    // called in login process
    private void showRegisterSendCodeFragment(final ProcessData processData) {
        // Reached from redirectUserAfterLoginAnimated when a coupon code is stored for the
        // logged-in user.
        mFragmentUtil.withFragment("RegisterSendCodeFragment", new FragmentUtil.Transaction() {

            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountSendCodeMyFragment frag = new AccountSendCodeMyFragment();
                    frag.setData(processData);
                    frag.setDelegate(new AccountSendCodeMyFragment.Delegate() {
                        @Override
                        public void deleteCouponAction() {
                            // Rebuilds the storage key from the current user's e-mail with the
                            // same function performRegistration used to store the code. For the
                            // same e-mail, this removes that entry, so later redirects find no
                            // coupon.
                            String email = getRemoteAPI().getUser().getUser().geteMail();
                            String key = APIUser.registerCouponCodeSessionStorageKeyForEmail(email);
                            removeCouponCode(key);
                        }

                        @Override
                        public void nextAction(ProcessData data) {
                            // Next and cancel both return to the start state, and cancel logs out
                            // first.
                            initState();

                        }

                        @Override
                        public void cancelAction(ProcessData data) {
                            getMyApplication().logout();
                            initState();

                        }

                    });

                    transaction.replace(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    // ############ Common
    private void showHTML(final String url) {

        mFragmentUtil.withFragment("HTML", new FragmentUtil.Transaction() {

            @Override
            public void perform(String tag, Fragment current, FragmentTransaction transaction) {
                if (current != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountWebMyFragment frag = new AccountWebMyFragment();
                    frag.setHTML(url);
                    frag.setDelegate(new AccountWebMyFragment.Delegate() {

                        @Override
                        public void closeAction() {
                            mFragmentUtil.popBackStack();
                        }

                    });

                    // Using add rather than replace keeps the form fragment in the container
                    // underneath, so closing the page pops back to the form as it was left.
                    transaction.add(R.id.register_fragment_container, frag, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    // ########### Drawing related
    private void showSplash(boolean showPlayer) {

        // true hides the action bar and menu, and false shows both. No other view changes.
        if (showPlayer) {
            mActionbar.setVisibility(View.GONE);
            mMenuContainer.setVisibility(View.GONE);
        } else {
            mActionbar.setVisibility(View.VISIBLE);
            mMenuContainer.setVisibility(View.VISIBLE);
        }
    }

    private void setUserRegistrationRequest(URLRequest request) {
        // Any existing request is cancelled and cleared before a new one is stored. The new one is
        // started here rather than by the caller.
        if (mUserRegistrationRequest != null) {
            mUserRegistrationRequest.cancel();
            mUserRegistrationRequest = null;
        }

        // Passing null only cancels, which onDestroy uses.
        if (request != null) {
            mUserRegistrationRequest = request;

            mUserRegistrationRequest.start();
        }
    }

    // ##################### Regsitration related
    private void performRegistration(final ProcessData processData) {
        // Nothing is sent unless the process data, its base data and its user registration all
        // exist.
        if (processData != null) {
            RegisterDataBase base = processData.getBaseData();
            APIUserRegistration userRegistration = processData.getUserRegistration();

            if (userRegistration != null && base != null) {
                APITerms terms = base.getTerms();
                // Stays null when no terms are present. org.json's put with a null value removes
                // the key, so terms_version is then left out of the body.
                String termsVersion = null;

                if (terms != null) {
                    termsVersion = terms.getVersion();
                }

                final String couponCode = processData.getCouponCode();
                final String email = userRegistration.getEmail();
                final String password = userRegistration.getPassword();
                final String countryCode = userRegistration.getCountryCode();
                final boolean healthPrivacyChecked = userRegistration.isHealthPrivacy();

                // The body has the shape {"user": {"email", "password", "terms_version",
                // "country_code"}, "health_privacy_checked": true|false}, with the privacy flag
                // beside the user object rather than inside it.
                JSONObject user = new JSONObject();

                JSONObject json = new JSONObject();

                try {
                    user.put("email", email);
                    user.put("password", password);
                    user.put("terms_version", termsVersion);
                    user.put("country_code", countryCode);

                    json.put("user", user);
                    json.put("health_privacy_checked", healthPrivacyChecked);

                } catch (JSONException e) {
                    // A JSONException is only printed, and the request still goes out with
                    // whatever fields were already added.
                    e.printStackTrace();
                }

                // Guards against a second registration while one is in flight. Repeated submits
                // are dropped, not queued.
                if (mUserRegistrationRequest == null) {

                    URLRequest request = getRemoteAPI().requestPostUserRegistration(json,

                    new RemoteAPI.APIResponseListener<APIRegisterUser>() {
                        @Override
                        public void onResponse(APIRegisterUser result, String errorMessage, URLResponse httpResponse) {
                            // A null result skips both branches, and only the request reference is
                            // cleared.
                            if (result != null) {

                                boolean hasError = result.hasError();

                                if (hasError) {
                                    JSONObject error = result.getErrorJSON();
                                    // An error inside the result is shown with its JSON in the
                                    // register-failed dialog, and no login follows.
                                    getUIActions().presentRegisterFailedDialog(error);
                                } else {
                                    Log.i(TAG, "USER-REGISTER: \n" + result);

                                    // The coupon is stored under the e-mail-based key before
                                    // login, so the post-login redirect can look it up in session
                                    // storage.
                                    String key = APIUser.registerCouponCodeSessionStorageKeyForEmail(email);
                                    persistCouponCode(key, couponCode);

                                    // Reuses the registration credentials to log in at once, and
                                    // the normal login handling then routes the user.
                                    login(email, password);
                                }

                            }

                            // Cleared on every response so the next submit is accepted again. The
                            // login started above is a separate operation and is not affected.
                            mUserRegistrationRequest = null;
                        }
                    });

                    // Stores and starts the request. Any earlier request would be cancelled first,
                    // though the guard above means none is pending here.
                    setUserRegistrationRequest(request);
                }
            }
        }
    }

}
