/*
 * Shows the advice screen behind an action bar whose back icon closes it. It marks through the
 * inherited setter that the advice screen has been shown, and forwards application and RemoteAPI
 * events to the shared UI and state actions.
 */
package de.ixvara.tinnitracks;

import android.os.Bundle;
import android.view.View;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;

public class AdviceActivity extends MyActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advice);

        initUI();
        // Set after initUI, so the flag is recorded once the screen content is built.
        setShownAdviceActivity(true);
    }

    @Override
    protected void initUI() {
        super.initUI();

        ActionbarView actionbarView = (ActionbarView) findViewById(R.id.actionbar);
        actionbarView.setLabel(LanguageUtils.getLocalizedString(this, R.string.ADVICE_TITLE));
        actionbarView.setPrevIcon(R.drawable.icon_close_cyan);
        actionbarView.setListener(new ActionbarView.MyActionBarRegisterHandler() {
            @Override
            public void onPrevClicked(View sender) {
                AdviceActivity.this.finish();
            }
        });
    }

    /**
     * The dialog appears only for events whose sender is this activity's application.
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
        // Each RemoteAPI handler checks that the event came from this activity's RemoteAPI before
        // handing it to the state actions. The update and lock handlers also skip a null event.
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
