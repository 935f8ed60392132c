/*
 * Stats pager page that holds the day-quota progress view and an optional branding button. After
 * inflation it reaches the application through the hosting MyActivity, binds both children and
 * builds the branding state. While attached it receives events; a user update from the remote API
 * or a feedback-alarm change rebuilds the branding, and a transient-warning event that this
 * instance sent is forwarded to the progress view. Location decides which branding icon is shown,
 * and theme is passed down to both children.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.models.remote.APIUserBranding;
import de.ixvara.tinnitracks.services.VideoFeedback;
import de.ixvara.tinnitracks.views.BrandingButton;

import java.net.URL;

public class StatsPagerQuotaView extends RelativeLayout {

    /**
     * PLAYER shows the large branding icon and PLAYLIST the small one.
     */
    public enum StatsViewLocation {
        PLAYLIST,
        PLAYER
    }
    public enum StatsViewTheme {
        DARK,
        LIGHT
    }

    private MyApplication myApplication;

    private StatsDayQuotaView mProgressView;
    /**
     * Both setters act only on a change, so setting the default value before any other value does
     * nothing.
     */
    private StatsViewLocation mLocation = StatsViewLocation.PLAYLIST;
    private StatsViewTheme mTheme = StatsViewTheme.DARK;

    private BrandingButton mBrandingImageView;

    /**
     * Read at click time, so it can be set before or after the branding button is wired up.
     */
    private View.OnClickListener mBrandingButtonListener;

    public StatsPagerQuotaView(Context aContext) {
        super(aContext);
    }

    public StatsPagerQuotaView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    private void init(Context aContext) {
        // The context must be a MyActivity; any other context throws ClassCastException here.
        myApplication = ((MyActivity) aContext).getMyApplication();

        mProgressView = (StatsDayQuotaView) findViewById(R.id.day_quota_view);
        mBrandingImageView = (BrandingButton) findViewById(R.id.branding_button);

        updateUI();
    }

    /**
     * Valid only after inflation, since mProgressView is bound in init.
     */
    public void setPlaybackActionListener(DayQuotaView.DayQuotaViewDelegate aListener) {
        mProgressView.setDelegate(aListener);
    }

    /* Event Handling */

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is tied to attachment, so a detached view stops receiving the onEvent
        // callbacks below.
        EventUtils.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventUtils.unregister(this);
    }

    /* State handling */

    public void updateUI() {
        updateBranding();
    }

    public void reInitState() {
        mProgressView.resetState(false);
    }

    public void updateState() {
        mProgressView.updateState(false);
    }

    /* Branding handling */

    private void updateBranding() {
        if (mBrandingImageView == null) {
            return;
        }

        // Starts hidden each time and is shown again only when the remote API, user and branding
        // are all present, so losing the branding hides the button.
        mBrandingImageView.setVisibility(GONE);
        mBrandingImageView.setLocation(mLocation);

        // badge handling
        VideoFeedback videoFeedbackService = myApplication.getVideoFeedback();
        if (videoFeedbackService == null || !videoFeedbackService.isVideoFeedbackAvailable()) {
            // The badge shows 1 when video feedback is available; null removes it.
            mBrandingImageView.setBadgeIndicator(null);
        } else {
            mBrandingImageView.setBadgeIndicator(1);
        }

        // branding image handling
        if (myApplication != null) {
            RemoteAPI remoteAPI = myApplication.getRemoteAPI();
            if (remoteAPI != null) {
                APIUser user = remoteAPI.getUser();
                if (user != null) {
                    APIUserBranding branding = user.getBranding();
                    if (branding != null) {
                        int bgColor = branding.getMenuImageBGColor();

                        // Note: fallback
                        URL bigImageUrl = branding.getPlayerIconBig();
                        URL imageUrl = bigImageUrl;

                        // For PLAYER the large icon is kept, while PLAYLIST replaces it with the
                        // small icon.
                        if (mLocation == StatsViewLocation.PLAYLIST) {
                            imageUrl = branding.getPlayerIcon();
                        }

                        mBrandingImageView.setImage(imageUrl);
                        mBrandingImageView.setBackgroundColor(bgColor);
                        mBrandingImageView.setVisibility(VISIBLE);

                        // The wrapper reads mBrandingButtonListener on each click, so a listener
                        // set later still takes effect.
                        mBrandingImageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mBrandingButtonListener != null) {
                                    mBrandingButtonListener.onClick(v);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Called even while the button is hidden, so the location and badge set above still reach
        // it.
        mBrandingImageView.updateUI();
    }

    public void setTheme(StatsViewTheme aTheme) {
        // A change is pushed to both the progress view and the branding button.
        if (mTheme != aTheme) {
            this.mTheme = aTheme;
            updateThemeStyling();
        }
    }

    public void setLocation(StatsViewLocation aLocation) {
        // Rebuilding the branding swaps the icon to match the new location.
        if (mLocation != aLocation) {
            this.mLocation = aLocation;
            updateBranding();
        }
    }

    private void updateThemeStyling() {
        mProgressView.setTheme(mTheme);
        mBrandingImageView.setTheme(mTheme);
    }

    public void setOnBadgeClickListener(OnClickListener aListener) {
        mBrandingButtonListener = aListener;
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser aEvent) {
        // Only updates from the application's own remote API rebuild the branding.
        if (aEvent.isSender(((MyActivity) getContext()).getMyApplication().getRemoteAPI())) {
            updateBranding();
        }
    }

    public void onEvent(VideoFeedback.events.DidTriggerFeedbackAlarm aEvent) {
        if (aEvent.isSender(((MyActivity) getContext()).getMyApplication().getVideoFeedback())) {
            updateBranding();
        }
    }

    public void onEvent(VideoFeedback.events.DidRemoveFeedbackAlarm aEvent) {
        if (aEvent.isSender(((MyActivity) getContext()).getMyApplication().getVideoFeedback())) {
            updateBranding();
        }
    }

    public void onEvent(events.StatsPagerQuotaViewDidDisableTransientWarningEvent aEvent) {
        // Reacts only to events this instance posted, so other quota views on the bus leave their
        // warnings alone.
        if (aEvent.isSender(this)) {
            mProgressView.maybeDisableTransientWarningAnimated(true);
        }
    }

    /**
     * The event types are package-private, so only code in this package can create them; the
     * abstract base fixes the sender type to StatsPagerQuotaView.
     */
    public static final class events {
        static final class StatsPagerQuotaViewDidDisableTransientWarningEvent
                extends StatsPagerQuotaViewEvent {
            public StatsPagerQuotaViewDidDisableTransientWarningEvent(StatsPagerQuotaView aSender) {
                super(aSender);
            }
        }

        abstract static class StatsPagerQuotaViewEvent extends EventUtils.SenderEvent<StatsPagerQuotaView> {
            StatsPagerQuotaViewEvent(StatsPagerQuotaView aSender) {
                super(aSender);
            }
        }
    }
}
