/*
 * Provides the main media header. On the left it shows either a logo icon or a back area with
 * text. The center label shows the user's tariff short name or the app name, and a play/pause area
 * appears only while the app's media player is playing. Taps on the icon, the back area and the
 * play/pause area go to one listener interface. The view reads the media player service and the
 * remote API from the application object each time it needs them, and its event handlers refresh
 * the play/pause area or the label when those objects report changes.
 */
package de.ixvara.tinnitracks.views.bars.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.media.BaseMediaPlayerEvents;
import de.ixvara.tinnitracks.media.BaseMediaPlayerService;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserTariff;

public class MediaActionbarView extends RelativeLayout implements EventUtils.EventSubscriber {
    private static final String TAG = "MediaActionbarView";

    /**
     * Every update reads the current service and API through this object instead of storing them.
     */
    private MyApplication myApplication;

    private View mPlayPauseContainerView;
    private View mLeftContainerView;
    private TextView mLeftTextView;
    private TextView mCenterTextView;
    private ImageView mIconView;

    private MyActionBarInterface mListener;

    private EventUtils.EventController mEventController = null;

    public MediaActionbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public MediaActionbarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mLeftTextView = (TextView) findViewById(R.id.headbar_label_left);
        mCenterTextView = (TextView) findViewById(R.id.headbar_label_center);
        mIconView = (ImageView) findViewById(R.id.headbar_icon);
        mIconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap handler reads mListener when tapped, so a listener set later still
                // takes effect.
                if(mListener != null) mListener.menuAction(v);
            }
        });
        mLeftContainerView = findViewById(R.id.left);
        mLeftContainerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) mListener.backAction(v);
            }
        });
        mPlayPauseContainerView = findViewById(R.id.play_pause_container);
        mPlayPauseContainerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null) mListener.musicPlayerAction(v);
            }
        });

        // init runs a second time here, after the constructor's call, re-reading the application
        // and creating a new event controller that replaces the first one.
        this.init(getContext());
    }

    private void init(Context context) {
        // The cast requires the app's Application class to be MyApplication; otherwise it throws
        // ClassCastException.
        this.myApplication = (MyApplication) context.getApplicationContext();

        this.initEventController();
    }

    /**
     * Logo and back area are exclusive: one is VISIBLE and the other GONE, so the hidden one gives
     * up its space.
     */
    public void showLogo() {
        mIconView.setVisibility(VISIBLE);
        mLeftContainerView.setVisibility(GONE);
    }

    public void showPrev(String text) {
        mIconView.setVisibility(GONE);
        mLeftTextView.setText(text);
        mLeftContainerView.setVisibility(VISIBLE);
    }

    public void setListener(MyActionBarInterface listener) {
        mListener = listener;
    }

    private void updatePlayPauseButtonUI() {
        BaseMediaPlayerService<MusicTrack> mediaPlayerService = myApplication.getMediaPlayerService();
        // The area is hidden when no service exists yet, as well as whenever the service is not
        // playing.
        if (mediaPlayerService != null && mediaPlayerService.isPlaying()) {
            mPlayPauseContainerView.setVisibility(VISIBLE);
        } else {
            mPlayPauseContainerView.setVisibility(GONE);
        }
    }

    private void updateLabel() {
        final RemoteAPI remoteAPI = myApplication.getRemoteAPI();
        // The label changes only when both the API and a user exist; otherwise the text already
        // there stays. With a user but no tariff, the localized app name is shown.
        if (remoteAPI != null) {
            final APIUser user = remoteAPI.getUser();
            if (user != null) {
                final APIUserTariff tariff = user.getTariff();
                if (mCenterTextView != null) {
                    if (tariff != null)
                        mCenterTextView.setText(tariff.getShortName());
                    else
                        mCenterTextView.setText(LanguageUtils.getLocalizedString(getContext(), R.string.app_name));
                }
            }
        }
    }

    public void updateUI() {
        // This refreshes both parts, while each event handler below refreshes only the part its
        // event concerns.
        updatePlayPauseButtonUI();
        updateLabel();
    }

    // -=-=-
    // Events
    // -=-=-
    @SuppressWarnings("unused")
    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdatePlaybackPosition ev) {
        // isSender filters out events from any other player service, so only the application's
        // current service updates the button. Position updates and state changes both lead to the
        // same refresh.
        if (ev.isSender(myApplication.getMediaPlayerService())) {
            updatePlayPauseButtonUI();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(BaseMediaPlayerEvents.MediaPlayerServiceDidUpdateState ev){
        if (ev.isSender(myApplication.getMediaPlayerService())) {
            updatePlayPauseButtonUI();
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser ev) {
        // Only user updates from the application's own RemoteAPI instance refresh the label.
        if (ev.isSender(myApplication.getRemoteAPI())) {
            updateLabel();
        }
    }

    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber child) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber child) {
    }

    /**
     * Unlike the handler classes used by the other bars, this is an interface, so all three
     * methods must be implemented.
     */
    public interface MyActionBarInterface {
        void menuAction(View v);
        void backAction(View v);
        void musicPlayerAction(View v);
    }
}
