/*
 * Decides the first screen a signed-in user sees and walks them through a fragment-based setup.
 * initState checks the login state held by RemoteAPI, then does one of four things: it hands off
 * to the register activity, shows the walkthrough for a new app version, starts the headphone and
 * frequency steps when the stored therapy has no frequency, or moves on to the main activity. Each
 * step is pushed by name into one container through mFragmentUtil, and each passes a shared
 * RegisterTherapy forward through its delegate. The last frequency step sends the collected values
 * in a user update request, and a non-null answer reruns initState.
 */
package de.ixvara.tinnitracks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.AppUtils;
import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.FragmentUtil;
import com.lorrirel.utils.io.request.Operation;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.views.formular.InputField;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.fragments.WalkthroughMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountAdvice1MyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountAdvice2MyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountHeadphoneMyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountWebMyFragment;
import de.ixvara.tinnitracks.fragments.setting.BaseChangeFrequencyMyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingFrequency1MyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingFrequency2MyFragment;
import de.ixvara.tinnitracks.fragments.setting.SettingHeadphoneMyFragment;
import de.ixvara.tinnitracks.models.register.RegisterTherapy;
import de.ixvara.tinnitracks.models.remote.APIResult;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupActivity extends MyActivity {

    public static final String TAG = "SetupActivity";

    private ActionbarView mActionbar;

    /**
     * Wraps the activity's FragmentManager; every step is added, found and popped through it by
     * its string tag, and onBackPressed reads its top entry.
     */
    private FragmentUtil mFragmentUtil;

    /**
     * The user update in flight, if any; setTherapyChangesRequest cancels the previous one before
     * replacing it, so at most one is held here.
     */
    private Operation mTherapyChangeRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null means the platform restores no fragments from saved state; initState then
        // clears the stack and rebuilds the flow from the login state.
        super.onCreate(null);
        setContentView(R.layout.activity_setup);
        // initUI must run first, because initState needs mFragmentUtil and mActionbar, which
        // initUI creates.
        initUI();
        initState();
    }

    @Override
    protected void initUI() {
        super.initUI();
        FragmentManager fm = getFragmentManager();
        mFragmentUtil = new FragmentUtil(fm);

        mActionbar = (ActionbarView) findViewById(R.id.actionbar);
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {

            @Override
            public void onPrevClicked(View v) {
                // The bar's previous button serves as an info button here and opens the imprint
                // activity instead of going back.
                getUIActions().presentImprintActivity();
            }
        });
        mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
        mActionbar.setPrevIcon(R.drawable.icon_info_grey);
    }

    private void initState() {
        // Clearing first means a rerun after the walkthrough or after a therapy update starts from
        // an empty stack instead of stacking new steps over old ones.
        mFragmentUtil.clearStack();
        // The action bar is hidden while the next screen is chosen; on the not-logged-in branch
        // below the method returns before showSplash(false), so it stays hidden.
        showSplash(true);

        RemoteAPI remoteAPI = getRemoteAPI();
        APIUser user = remoteAPI.getUser();
        boolean loggedIn = remoteAPI.isLoggedIn();
        // Both a stored user and a logged-in state are needed; if either is missing, the user is
        // sent to registration.
        if (user == null || !loggedIn) {
            getUIActions().presentRegisterActivity();
            return;
        }

        // The walkthrough is checked before the therapy; its close action records the app info and
        // reruns this method.
        if (isFirstUseOfVersion()) {
            showWalktrough();
        } else {
            // A null frequency in the stored therapy is taken as setup not done, so the headphone
            // step starts with an empty RegisterTherapy that the later steps fill in.
            final boolean headphoneOnce = user.getTherapy().getFrequency() == null;
            if (headphoneOnce) {
                showRegisterHeadphone(new RegisterTherapy());
            } else {
                getUIActions().presentMainActivity();
            }
        }
        showSplash(false);
    }

    @Override
    public void onBackPressed() {
        // While the walkthrough is the top entry, back is swallowed, so the only way out is its
        // close action.
        FragmentManager.BackStackEntry peek = mFragmentUtil.getPeek();
        if (peek != null && peek.getName().equals("Walktrough")) {
            return;
        }
        // A logged-in user leaves the activity directly instead of stepping back through the setup
        // fragments; otherwise one entry is popped, and only an empty stack falls through to the
        // default behaviour.
        boolean loggedIn = getRemoteAPI().isLoggedIn();
        if (loggedIn) {
            finish();
        } else if (mFragmentUtil.popBackStack() == false) {
            super.onBackPressed();
        }
    }

    private void showWalktrough() {
        DeviceUtils.hideKeyboard(this);
        // The Transaction callback gets the tag and the fragment already registered under it, if
        // any; an existing one is returned to by popping the back stack to its tag, so no second
        // copy is made.
        mFragmentUtil.withFragment("Walktrough", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    WalkthroughMyFragment fragment = new WalkthroughMyFragment();
                    fragment.setData(null);
                    fragment.setDelegate(new WalkthroughMyFragment.Delegate() {
                        @Override
                        public void closeAction() {
                            // setUsedVersion runs before initState so that the version check in
                            // initState sees the recorded app info.
                            setUsedVersion(AppUtils.getAppInfo(SetupActivity.this));
                            initState();
                        }
                    });
                    // Unlike the later steps, which add on top of what is in the container, the
                    // walkthrough replaces the container's contents.
                    transaction.replace(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    /**
     * First setup step; therapyData is the one object every later step writes into, so the same
     * instance is passed along the whole chain.
     */
    private void showRegisterHeadphone(final RegisterTherapy therapyData) {
        DeviceUtils.hideKeyboard(this);
        mFragmentUtil.withFragment("Headphone", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountHeadphoneMyFragment fragment = new AccountHeadphoneMyFragment();

                    APIUser user = getRemoteAPI().getUser();
                    // The cancel-to-counseling option is offered only when a stored user has
                    // counseling; both frequency steps repeat the same check.
                    if (user != null && user.getUser().hasCounseling()) {
                        fragment.showCancelToCounseling();
                    }
                    fragment.setDelegate(new SettingHeadphoneMyFragment.RegisterHeadphoneDelegate() {
                        @Override
                        public void nextAction(String headphone) {
                            therapyData.setHeadphone(headphone);
                            // The chosen headphone is stored before moving on, so
                            // performTherapyChanges can read it at the end.
                            showFrequence1(therapyData);
                        }

                        @Override
                        public void closeAction() {
                            // Closing this first step clears data and logs out rather than popping
                            // the stack.
                            clearDataAndLogout(null);
                        }
                    });
                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showFrequence1(final RegisterTherapy therapyData) {
        mFragmentUtil.withFragment("Frequence1", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    SettingFrequency1MyFragment fragment = new SettingFrequency1MyFragment();
                    fragment.setDelegate(new BaseChangeFrequencyMyFragment.Delegate() {
                        @Override
                        public void prevAction() {
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void nextAction(final String frequence) {
                            // The entered text is parsed to an int for the guard, and the
                            // Runnable, which stores the text value and opens the second step, is
                            // handed to the guard to run.
                            getGuardActions().guardChangeFrequenceAction(Integer.valueOf(frequence), new Runnable() {
                                @Override
                                public void run() {
                                    therapyData.setFrequence1(frequence);
                                    showFrequence2(therapyData);
                                }
                            });

                        }
                    });
                    fragment.setFrequence(therapyData.getFrequence1());
                    fragment.setValidation(new InputField.InputFieldValidator() {
                        @Override
                        public boolean isValid(String value) {
                            // Null or empty input maps to -1 so it fails the range check; valid
                            // values lie in 200 to 20000 inclusive, e.g. "440" passes while "150"
                            // and "25000" fail.
                            final int value1 = value != null && value.length() > 0 ? Integer.valueOf(value) : -1;
                            return value1 >= 200 && value1 <= 20000;
                        }
                    });

                    APIUser user = getRemoteAPI().getUser();
                    if (user != null && user.getUser().hasCounseling()) {
                        fragment.showCancelToCounseling();
                    }

                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    /**
     * Second frequency step: its validator accepts only a value equal to the first, and only then
     * is the update request sent.
     */
    private void showFrequence2(final RegisterTherapy therapyData) {
        mFragmentUtil.withFragment("Frequence2", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    SettingFrequency2MyFragment fragment = new SettingFrequency2MyFragment();
                    fragment.setDelegate(new BaseChangeFrequencyMyFragment.Delegate() {
                        @Override
                        public void prevAction() {
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void nextAction(final String frequence) {
                            getGuardActions().guardChangeFrequenceAction(Integer.valueOf(frequence), new Runnable() {
                                @Override
                                public void run() {
                                    therapyData.setFrequence2(frequence);
                                    // With both frequencies stored, the collected therapy is sent
                                    // to the server.
                                    performTherapyChanges(therapyData);
                                }
                            });

                        }
                    });
                    fragment.setFrequence(therapyData.getFrequence2());

                    APIUser user = getRemoteAPI().getUser();
                    if (user != null && user.getUser().hasCounseling()) {
                        fragment.showCancelToCounseling();
                    }

                    fragment.setValidation(new InputField.InputFieldValidator() {
                        @Override
                        public boolean isValid(String value) {
                            final String frequence = therapyData.getFrequence1();
                            final int value1 = frequence != null && frequence.length() > 0 ? Integer.valueOf(frequence) : -1;
                            final int value2 = value != null && value.length() > 0 ? Integer.valueOf(value) : -1;
                            // Both entries must be in 200 to 20000 and equal: a first entry of
                            // "4000" accepts "4000" but not "4010", and an empty first entry (-1)
                            // rejects every value.
                            return (value1 >= 200 && value1 <= 20000) && (value2 >= 200 && value2 <= 20000) && value1 == value2;
                        }
                    });
                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    /**
     * The advice steps chain Advice1 to Advice2 with the same therapy data; cancel in either one
     * pops a single entry off the stack.
     */
    private void showAdvice1(final RegisterTherapy therapyData) {
        DeviceUtils.hideKeyboard(this);
        mFragmentUtil.withFragment("Advice1", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountAdvice1MyFragment fragment = new AccountAdvice1MyFragment();
                    fragment.setDelegate(new AccountAdvice1MyFragment.Delegate() {
                        @Override
                        public void cancelAction() {
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void nextAction() {
                            showAdvice2(therapyData);
                        }
                    });

                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showAdvice2(RegisterTherapy therapy) {
        DeviceUtils.hideKeyboard(this);
        mFragmentUtil.withFragment("Advice2", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountAdvice2MyFragment fragment = new AccountAdvice2MyFragment();
                    fragment.setDelegate(new AccountAdvice2MyFragment.Delegate() {
                        @Override
                        public void cancelAction() {
                            mFragmentUtil.popBackStack();
                        }

                        @Override
                        public void nextAction() {
                            // The final advice step records that the advice was shown and does not
                            // navigate anywhere itself.
                            setShownAdviceActivity(true);
                        }
                    });

                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    /**
     * Shows the given HTML in a web step on top of the stack; closing it pops that entry.
     */
    private void showHTML(final String html) {
        mFragmentUtil.withFragment("HTML", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment f, FragmentTransaction transaction) {
                if (f != null) {
                    mFragmentUtil.popBackStack(tag, 0);
                } else {
                    AccountWebMyFragment fragment = new AccountWebMyFragment();
                    fragment.setHTML(html);
                    fragment.setDelegate(new AccountWebMyFragment.Delegate() {
                        @Override
                        public void closeAction() {
                            mFragmentUtil.popBackStack();
                        }
                    });

                    transaction.add(R.id.register_fragment_container, fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    /**
     * The splash state only hides or shows the action bar.
     */
    private void showSplash(boolean show) {
        if (show) {
            mActionbar.setVisibility(View.GONE);
        } else {
            mActionbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancelling the old request before storing the new one keeps at most one user update held, so
     * an earlier submit is dropped when a new one starts.
     */
    private void setTherapyChangesRequest(Operation request) {
        Operation temp = mTherapyChangeRequest;
        if (temp != null) {
            temp.cancel();
        }
        mTherapyChangeRequest = request;
    }

    /**
     * Builds a body of the form {"user": {"headphones": ..., "frequency": ...}}; only the second
     * frequency is sent, and the second step's validator requires it to equal the first.
     */
    private void performTherapyChanges(final RegisterTherapy data) {
        if (data != null) {
            JSONObject userJSON = new JSONObject();
            try {
                JSONObject therapyJSON = new JSONObject();
                therapyJSON.put("headphones", data.getHeadphone());
                therapyJSON.put("frequency", data.getFrequence2());
                userJSON.put("user", therapyJSON);
            } catch (JSONException e) {
                // A failed put is only logged, and the request is still sent with whatever the
                // object holds.
                e.printStackTrace();
            }
            Operation request = getRemoteAPI().requestPutUserUpdate(userJSON, new RemoteAPI.RemoteAPIUserUpdateCompletion() {
                @Override
                public void onResponse(APIUser response, APIResult result, String rawResponseJSON, URLResponse rawResponse) {
                    // Only a non-null user answer reruns initState, which clears the stack and
                    // chooses the next screen again; otherwise the user stays on the second
                    // frequency step.
                    if (response != null) {
                        initState();
                    }
                }
            });
            setTherapyChangesRequest(request);
        }
    }
}
