/*
 * Shows the help menu. onCreate inflates the layout and runs initUI, which sets a localized title
 * and a close button that finishes the activity. initUI shows the current-video entry only when
 * the statistics manager has a recent rating with a rated video. Each show method takes a View,
 * the signature that layout onClick attributes require, and opens a screen through the shared UI
 * actions or the fragment manager. The two terms screens are wrapped in a Runnable and handed to
 * guardInternetAction, so they appear only if the guard runs it. The event handlers forward events
 * from this app's own application or remote API, as on the imprint screen.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatisticsRecentRating;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class InformationsActivity extends MyActivity {
    private static final String TAG = "InformationsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state stops the framework from restoring earlier
        // fragments, so the screen always starts fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_informations);

        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();

        final String title = LanguageUtils.getLocalizedString(this, R.string.HELP_TITLE);

        final ActionbarView actionbar = (ActionbarView) findViewById(R.id.actionbar);
        actionbar.setLabel(title);

        actionbar.setPrevIcon(R.drawable.icon_close_cyan);
        actionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View paramView) {

                finish();

            }
        });

        PlaytimeStatisticsRecentRating ratingItem = getMyApplication().getStatisticsManager().getRecentRating();

        // Both checks are needed: there may be no recent rating, or a rating with no rated video.
        // Without them, the entry stays hidden as set in the layout.
        if (ratingItem != null && ratingItem.getRatedVideo() != null) {
            View currentVideo = findViewById(R.id.current_video);
            currentVideo.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        // The state actions are told about the resume before the base class's onResume runs.
        getStateActions().onActivityResumed();
        super.onResume();
    }

    public void showAdviceFragment(View view) {
        getUIActions().presentAdviceActivity();
    }

    public void showContactDialog(View view) {
        getUIActions().presentSupportDialog();
    }

    /**
     * This is reachable from the UI only when initUI has made the current-video entry visible.
     */
    public void showCurrentVideo(View view) {
        getUIActions().presentFeedbackVideoActivity();
    }

    public void showTermsPrivacyFragment(View view) {
        // The fragment is shown only if the guard runs the Runnable. Otherwise the tap has no
        // visible effect here.
        getGuardActions().guardInternetAction(new Runnable() {
            @Override
            public void run() {
                // Both terms fragments share the same container, with the fragment name as the
                // tag.
                getMyFragmentManager().showTermsPrivacyFragment("TermsPrivacyFragment", R.id.informations_fragment_container, true);
            }
        });
    }

    public void showTermsGeneralFragment(View view) {
        getGuardActions().guardInternetAction(new Runnable() {
           @Override
            public void run() {
                getMyFragmentManager().showTermsGeneralFragment("TermsGeneralFragment", R.id.informations_fragment_container, true);
            }
        });
    }

    public void showImprintActivity(View view) {
        getUIActions().presentImprintActivity();
    }

    //
    //  Handle Events
    //
    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        if (event.isSender(getMyApplication()))
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI()))
            getStateActions().onUserDidLogout(event);
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI()))
            getStateActions().onUserDidLogin(event);
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event != null && event.isSender(getRemoteAPI()))
            getStateActions().onUserDidUpdate(event);
    }

    public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event != null && event.isSender(getRemoteAPI()))
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
    }
}
