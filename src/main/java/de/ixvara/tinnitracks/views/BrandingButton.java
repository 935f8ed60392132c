/*
 * A layout that shows a branding image, a background panel and a numeric badge. The setters only
 * store values, and nothing reaches the child views until updateUI applies the badge, the
 * background color and the image load in one pass. The children are looked up in onFinishInflate,
 * and updateUI skips any child that is still null, so calling it earlier changes nothing on
 * screen. init runs in the constructor and again after inflation, and each run builds a new
 * EventController, so getEventController returns the one built last.
 */
package de.ixvara.tinnitracks.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.managers.file.io.Resource;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.math.Alignment;
import com.lorrirel.utils.math.ScaleMode;
import com.lorrirel.views.ImageView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.views.statistic.StatsPagerQuotaView;

import java.net.URL;

public class BrandingButton extends RelativeLayout
        implements EventUtils.EventSubscriber {
    private static String TAG = "BrandingButton";

    private ImageView mButton;
    private RelativeLayout mBackgroundView;
    private TextView mBadgeView;

    /**
     * Badge count: null hides the badge in updateUI, while any non-null value, including 0, shows
     * it.
     */
    private Integer mIndicatorLength;
    private StatsPagerQuotaView.StatsViewTheme mTheme;
    private StatsPagerQuotaView.StatsViewLocation mColorMode;
    private URL mImageURL;
    /**
     * Kept as an Integer so that null means "leave the inner background as it is" when updateUI
     * runs.
     */
    private Integer mBackgroundColor;

    private EventUtils.EventController mEventController = null;

    public BrandingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BrandingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The id lookups need the inflated children, so they happen here and not in the constructors.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mButton = (ImageView) findViewById(R.id.branding_image);
        mButton.setImageScaleMode(ScaleMode.ASPECT_FIT);
        mButton.setImageAlignment(Alignment.TOP_LEFT);
        mBackgroundView = (RelativeLayout) findViewById(R.id.branding_background);
        mBadgeView = (TextView) findViewById(R.id.badge);

        // Second init call; it replaces the EventController created by the constructor.
        init(getContext());
    }

    private void init(Context context) {
        initEventController();
    }

    @Deprecated // not yet implemented
    public void setTheme(StatsPagerQuotaView.StatsViewTheme newTheme) {
        // Restyling runs only when the value really changes; passing the same theme again does
        // nothing.
        if (mTheme != newTheme) {
            mTheme = newTheme;
            updateThemeStyling();
        }
    }

    @Deprecated // not yet implemented
    public void setLocation(StatsPagerQuotaView.StatsViewLocation newLocation) {
        if (mColorMode != newLocation) {
            mColorMode = newLocation;
            updateThemeStyling();
        }
    }

    public void setImage(URL newImage) {
        mImageURL = newImage;
    }

    /**
     * The color is only stored for the inner background view; super is not called, so this
     * layout's own background is left unchanged.
     */
    @Override
    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void setBadgeIndicator(Integer indicator) {
        mIndicatorLength = indicator;
    }


    /**
     * Applies the stored state in a fixed order: badge, background color, theme hook, then image.
     */
    public void updateUI() {

            if (mBadgeView != null) {
                if (mIndicatorLength != null) {
                        mBadgeView.setBackgroundResource(R.drawable.rounded_indicator_blue);
                    mBadgeView.setTextColor(Color.WHITE);
                    // For example, an indicator of 3 gives the text "3" on a blue rounded
                    // background.
                    mBadgeView.setText("" + mIndicatorLength);
                    mBadgeView.setVisibility(View.VISIBLE);
                } else {
                    mBadgeView.setVisibility(View.GONE);
                }
            }
            if (mBackgroundView != null) {
                if (mBackgroundColor != null) {
                    mBackgroundView.setBackgroundColor(mBackgroundColor);
                }
            }

            updateThemeStyling();

            if (mButton != null && mImageURL != null) {
                // The image is loaded again on every call while a URL is set, not only when the
                // URL changes.
                mButton.loadImage(new Resource(mImageURL));
            }

    }

    @Deprecated // not yet implemented
    private void updateThemeStyling() {

    }

    private void initEventController() {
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
