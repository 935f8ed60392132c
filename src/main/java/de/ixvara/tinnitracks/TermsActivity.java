/*
 * Hosts the terms screen in one activity. onCreate sets the layout and the action bar, then asks
 * for a TermsGeneralProcessMyFragment to be added to the fragment container. The request first
 * passes the internet guard and then the fragment manager's withFragment callback, which either
 * finishes the activity when it is given an existing fragment or adds a new one. The action bar
 * close icon, the fragment's close delegate, the back key and an already present fragment all
 * finish the activity.
 */
package de.ixvara.tinnitracks;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.FragmentUtil;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.application.MyFragmentManager;
import de.ixvara.tinnitracks.fragments.TermsGeneralProcessMyFragment;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class TermsActivity extends MyActivity {

    private static final String TAG = "TermsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Null is passed instead of savedInstanceState, so the superclass never receives saved
        // state and each creation starts from a fresh layout.
        super.onCreate(null);
        setContentView(R.layout.activity_terms);

        this.initUI();

        // Null works here because the View argument is never read; this overload supplies the real
        // tag and container.
        showTermsGeneralFragment(null);
    }

    @Override
    protected void initUI() {
        super.initUI();
        String title = LanguageUtils.getLocalizedString(this, R.string.HELP_TITLE);

        ActionbarView actionbar = (ActionbarView) findViewById(R.id.actionbar);
        actionbar.setLabel(title);
        actionbar.setPrevIcon(R.drawable.icon_close_cyan);
        actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View view) {
                finish();
            }
        });
    }

    public void showTermsGeneralFragment(String tag, final int container, boolean reuse){
        MyFragmentManager fm = getMyFragmentManager();
        // When the manager does not allow a commit, nothing is shown and no callback runs.
        if(fm.allowCommit()) {
            fm.withFragment(tag, new FragmentUtil.Transaction() {
                @Override
                public void perform(String tag, Fragment fragment, FragmentTransaction transaction) {
                    // A fragment already present under the tag closes the activity rather than
                    // stacking a second copy.
                    if (fragment != null) {
                        finish();
                    } else {
                        TermsGeneralProcessMyFragment newFragment = new TermsGeneralProcessMyFragment();
                        newFragment.setDelegate(new TermsGeneralProcessMyFragment.Delegate() {
                            @Override
                            public void closeAction() {
                                finish();
                            }
                        });
                        transaction.add(container, newFragment, tag);
                        // The fragment is put on the back stack under the same tag, but
                        // onBackPressed below finishes the whole activity rather than popping this
                        // entry.
                        transaction.addToBackStack(tag);
                    }
                }
            }, reuse);
        }
    }

    public void showTermsGeneralFragment(View v) {
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                showTermsGeneralFragment("TermsGeneralFragment", R.id.informations_fragment_container, true);
            }
        });

    }


    @Override
    public void onBackPressed(){
        finish();
    }
}
