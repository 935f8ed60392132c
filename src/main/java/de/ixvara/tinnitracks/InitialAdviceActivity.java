/*
 * Shows two advice pages as fragments in one container. onCreate runs initUI, which creates the
 * FragmentUtil and the action bar, and then shows page one. Page one's next action shows page two;
 * page two's next action records that the advice has been shown and finishes. Each page is added
 * under a tag that is also its back-stack name, and onBackPressed reads that name to decide
 * whether to pop. The action bar's prev button opens the imprint screen instead of going back.
 */
package de.ixvara.tinnitracks;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.DeviceUtils;
import com.lorrirel.utils.FragmentUtil;

import de.ixvara.tinnitracks.fragments.account.AccountAdvice1MyFragment;
import de.ixvara.tinnitracks.fragments.account.AccountAdvice1MyFragmentNoPrev;
import de.ixvara.tinnitracks.fragments.account.AccountAdvice2MyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class InitialAdviceActivity extends MyActivity {
    public static final String TAG = "InitialAdviceActivity";

    private FragmentUtil mFragmentUtil;
    private ActionbarView mActionbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Saved state is ignored, so restored fragments never duplicate the page added by
        // showAdvice1.
        super.onCreate(null);
        setContentView(R.layout.activity_initial_advice);
        initUI();
        // This must follow initUI, because mFragmentUtil is created there.
        showAdvice1();
    }

    @Override
    protected void initUI() {
        super.initUI();
        FragmentManager fragmentManager = getFragmentManager();
        mFragmentUtil = new FragmentUtil(fragmentManager);

        mActionbar = (ActionbarView)findViewById(R.id.actionbar);
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler(){
            @Override
            public void onPrevClicked(View paramView)
            {
                // The prev button carries an info icon and opens the imprint screen; it does not
                // navigate back.
                getUIActions().presentImprintActivity();
            }
        });
        mActionbar.setLabelIcon(R.drawable.tinnitracks_logo_small);
        mActionbar.setPrevIcon(R.drawable.icon_info_grey);


    }

    @Override
    public void onBackPressed() {
        // The top entry may be null when the back stack is empty; in that case the pop is still
        // attempted.
        final FragmentManager.BackStackEntry backStackEntry = mFragmentUtil.getPeek();

        // The first advice page cannot be left with the back button
        if (backStackEntry == null || !backStackEntry.getName().equals("Advice1"))
            mFragmentUtil.popBackStack();

    }

    private void showAdvice1() {
        DeviceUtils.hideKeyboard(this);
        mFragmentUtil.withFragment("Advice1", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment fragment, FragmentTransaction transaction) {
                // If the tag already has a fragment, popBackStack returns to it instead of adding
                // a second copy.
                if (fragment != null)
                    mFragmentUtil.popBackStack(tag, 0);
                else {
                    // Page one uses the NoPrev variant, since there is no earlier page to go back
                    // to.
                    AccountAdvice1MyFragment advice1Fragment = new AccountAdvice1MyFragmentNoPrev();
                    advice1Fragment.setDelegate(new AccountAdvice1MyFragment.Delegate() {
                        @Override
                        public void cancelAction() {
                            // Cancel goes through onBackPressed, which leaves the activity
                            // unchanged while page one is on top.
                            onBackPressed();
                        }

                        @Override
                        public void nextAction() {
                            showAdvice2();
                        }
                    });
                    transaction.add(R.id.register_fragment_container, advice1Fragment, tag);
                    // The back-stack name must be "Advice1", the exact string onBackPressed
                    // compares against.
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }

    private void showAdvice2() {
        DeviceUtils.hideKeyboard(this);
        mFragmentUtil.withFragment("Advice2", new FragmentUtil.Transaction() {
            @Override
            public void perform(String tag, Fragment fragment, FragmentTransaction transaction) {
                if (fragment != null)
                    mFragmentUtil.popBackStack(tag, 0);
                else {
                    AccountAdvice2MyFragment advice2Fragment = new AccountAdvice2MyFragment();
                    advice2Fragment.setDelegate(new AccountAdvice2MyFragment.Delegate() {
                        @Override
                        public void cancelAction() {
                            // On page two, cancel pops back to page one.
                            onBackPressed();
                        }

                        @Override
                        public void nextAction() {
                            // The advice is marked as shown before finish, so the flag is recorded
                            // even though the activity closes right after.
                            setShownAdviceActivity(true);
                            finish();
                        }
                    });
                    transaction.add(R.id.register_fragment_container, advice2Fragment, tag);
                    transaction.addToBackStack(tag);
                }
            }
        }, true);
    }



}
