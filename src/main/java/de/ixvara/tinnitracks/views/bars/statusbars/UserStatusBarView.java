/*
 * Status bar that shows the logged-in user's name and therapy frequency, a dismissible alert when
 * a newer manual version exists, and a warning when audio plays without headphones. Child views
 * are looked up in onFinishInflate. updateUI refreshes all three sections from the application's
 * RemoteAPI, LocalSettings and media player service, and the onEvent handlers refresh the matching
 * section when those objects report changes. Each update method returns early when its sources or
 * views are missing, so calling updateUI before inflation or login leaves the views unchanged.
 */
package de.ixvara.tinnitracks.views.bars.statusbars;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.HTMLTextView;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserUrls;
import de.ixvara.tinnitracks.utils.LocalSettings;

/**
 * This view is used for
 * - The user header.
 * - The manual hint
 * - The headphone warning
 */
public class UserStatusBarView extends RelativeLayout implements EventUtils.EventSubscriber {

    private TextView mTitleView;
    private HTMLTextView mFrequenceView;
    private ViewGroup mManualAlertContainerView;
    private TextView mManualAlertView;
    private ImageView mManualAlertCloseView;
    private TextView mHeadphoneAlertView;
    private MyApplication myApplication;
    private EventUtils.EventController mEventController = null;

    public UserStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserStatusBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mTitleView = (TextView) findViewById(R.id.username);
        mFrequenceView = (HTMLTextView) findViewById(R.id.frequence);

        mManualAlertContainerView = (ViewGroup) findViewById(R.id.manual_alert_container);
        mManualAlertView = (TextView) findViewById(R.id.manual_alert);
        mManualAlertCloseView = (ImageView) findViewById(R.id.manual_close);

        mHeadphoneAlertView = (TextView) findViewById(R.id.headphone_alert);

        init(getContext());
    }

    private void init(Context context) {
        // The application object supplies the API, the settings and the player service that every
        // update method reads.
        myApplication = (MyApplication)context.getApplicationContext();
        initEventController();
    }

    public void updateUI() {
        updateUserUI();
        updateManuelUI();
        updateHeadsetUI();
    }

    private void updateUserUI() {
        RemoteAPI remoteAPI = myApplication.getRemoteAPI();
        // Unlike the manual alert, the user header is filled in only while logged in.
        if (remoteAPI == null || !remoteAPI.isLoggedIn())
            return;

        APIUser user = remoteAPI.getUser();
        if (user == null)
            return;

        // update title in UI
        String title = user.getUser().getDisplayName();
        if (mTitleView != null)
            mTitleView.setText(title);

        // update frequence in UI
        if (mFrequenceView != null) {
            String frequence = user.getTherapy().getFrequency();
            if (frequence != null) {
                String prefix = LanguageUtils.getLocalizedString(getContext(), R.string.PERSONALIZED_HEADER_VIEW_YOUR_FREQ);
                // For a frequency of 440 this yields the localized prefix followed by " <b>440
                // Hz</b>", with the number shown in bold.
                String freqHTMLText = prefix + " <b>" + frequence + " Hz</b>";
                mFrequenceView.setHTMLText(freqHTMLText);
            } else {
                // Clears any frequency shown for an earlier user when the current one has none.
                mFrequenceView.setText(null);
            }
        }
    }

    private void updateManuelUI() {
        RemoteAPI remoteAPI = myApplication.getRemoteAPI();
        if (remoteAPI == null || mManualAlertView == null)
            return;

        APIUser user = remoteAPI.getUser();
        if (user == null)
            return;

        APIUserUrls urls = user.getUrls();
        if (urls == null)
            return;

        final String papersUrl = urls.getPapersURL();

        LocalSettings localSettings = myApplication.getLocalSettings();
        int localPapersVersion = (localSettings != null) ? localSettings.getLocalPapersVersion() : -1;
        final int remotePapersVersion = urls.getPapersVersion();

        // The alert stays hidden on first usage, when settings are unavailable, or once the stored
        // version equals the remote one. For example, with local 3 and remote 4 after first usage
        // it is shown, and closing it stores 4, so the next pass hides it.
        boolean dismissAlert = ((localSettings == null) ? true : localSettings.isFirstUsage()) ||
                (remotePapersVersion == localPapersVersion);
        if (dismissAlert) {
            mManualAlertContainerView.setVisibility(GONE);
            // Listeners are removed so the hidden alert can no longer open the manual or store a
            // version.
            mManualAlertView.setOnClickListener(null);
            mManualAlertCloseView.setOnClickListener(null);
        } else {
            mManualAlertContainerView.setVisibility(VISIBLE);

            // open manual on click
            mManualAlertView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(papersUrl));
                    getContext().startActivity(browserIntent);
                }
            });

            // dismiss on click
            mManualAlertCloseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Stores the version captured when the alert was shown, not one read at click
                    // time.
                    dismissManualAlertWithVersion(remotePapersVersion);
                }
            });
        }

    }

    private void dismissManualAlertWithVersion(int version) {
        // remember the dismissed version and refresh the alert
        LocalSettings localSettings = myApplication.getLocalSettings();
        if (localSettings != null)
            localSettings.setLocalPapersVersion(version);
        // Running the check again applies the stored version at once and hides the alert.
        updateManuelUI();
    }

    private void updateHeadsetUI() {
        if (mHeadphoneAlertView == null)
            return;

        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();

        // The warning appears only while playback is active and no headset is reported; a missing
        // service means no warning.
        boolean notPlugged = (mediaPlayerService != null && mediaPlayerService.isPlaying() && !mediaPlayerService.isHeadsetPlugged());
        if (notPlugged) {
            mHeadphoneAlertView.setVisibility(VISIBLE);
        } else {
            mHeadphoneAlertView.setVisibility(GONE);
        }
    }

    /* Events */

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerHeadphonePlugEvent event) {
        // Plug events are not filtered by sender, so any of them re-checks the warning.
        updateHeadsetUI();
    }

    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState event) {
        // Only state changes from the application's current player service matter; events from any
        // other sender are ignored.
        if (event.isSender(myApplication.getMediaPlayerService())) {
            updateHeadsetUI();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        if (event.isSender(myApplication.getRemoteAPI())) {
            updateUI();
        }
    }

    /* Event Stuff */

    private void initEventController() {
        // The controller is bound to this view and returned by getEventController.
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }
    @Override
    public void onRegister(EventUtils.EventSubscriber subscriber) {
    }
    @Override
    public void onUnregister(EventUtils.EventSubscriber subscriber) {
    }
}
