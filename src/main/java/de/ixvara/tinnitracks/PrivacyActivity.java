/*
 * Shows the terms and privacy content as a fragment inside this activity, once internet access is
 * allowed. The action bar close icon, the back button and the fragment's own close callback each
 * finish the activity. showTermsPrivacyFragment(View) adds the guard and fixes the tag and
 * container. The three-argument overload does the fragment transaction.
 */
package de.ixvara.tinnitracks;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.FragmentUtil;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.application.MyFragmentManager;
import de.ixvara.tinnitracks.fragments.TermsPrivacyProcessMyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

/**
 * Activity which displays the privacy policy or terms of use
 */
public class PrivacyActivity extends MyActivity {
    private static final String TAG = "PrivacyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved bundle is not passed on, so the superclass gets no saved state to restore
        // from. The fragment is added fresh by the call below.
        super.onCreate(null);

        setContentView(R.layout.activity_privacy);
        initUI();
        showTermsPrivacyFragment(null);
    }

    @Override
    protected void initUI() {
        super.initUI();

        String titleString = LanguageUtils.getLocalizedString(this,
                R.string.HELP_TITLE);

        ActionbarView actionbar = findViewById(R.id.actionbar);
        actionbar.setLabel(titleString);
        actionbar.setPrevIcon(R.drawable.icon_close_cyan);
        actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View view) {
                finish();
            }

        });

    }

    /**
     * Adds the terms and privacy fragment, or closes the activity if it is already shown.
     */
    public void showTermsPrivacyFragment(final String tag, final int containerId,
            final boolean allowBack) {
        final MyFragmentManager fm = getMyFragmentManager();

        // When commits are not allowed, nothing is added and the activity stays open without the
        // fragment.
        if (fm.allowCommit()) {
            fm.withFragment(tag, new FragmentUtil.Transaction() {
                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction transaction) {
                    // If a fragment already exists under the tag, the call closes the activity
                    // instead of adding a second copy.
                    if (fragment != null) {
                        finish();
                    } else {
                        TermsPrivacyProcessMyFragment f = new TermsPrivacyProcessMyFragment();
                        f.setDelegate(new TermsPrivacyProcessMyFragment.Delegate() {
                            @Override
                            public void closeAction() {
                                finish();
                            }
                        });
                        // The same tag is used for the add and the back stack entry, so a later
                        // lookup through withFragment finds this fragment.
                        transaction.add(containerId, f, tag);
                        transaction.addToBackStack(tag);
                    }
                }
            }, allowBack);
        }
    }

    /**
     * Shows the terms and privacy fragment once internet access is available.
     *
     * @param view
     */
    public void showTermsPrivacyFragment(View view) {
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                // Fixed tag and container. Repeated calls therefore look up the same fragment and
                // close the activity.
                showTermsPrivacyFragment("TermsPrivacyFragment",
                        R.id.informations_fragment_container, true);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the whole activity instead of popping the fragment back stack entry.
        finish();
    }
}
