/*
 * Configures a DayQuotaView for the statistics pages. onCreate hands the base class a warning
 * overlay, a rollback overlay and a done image, and recolors the base's second text overlay. The
 * theme is kept in mTheme. setTheme stores a new theme and calls updateUI, which restyles only
 * once a theme exists. Theme styling sets just the color of the empty outer-circle track, chosen
 * for DARK or LIGHT.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;

public class StatsDayQuotaView extends DayQuotaView {

    /**
     * This icon is shown centered at its own size in the done overlay.
     */
    private static final int mDoneIcon = R.drawable.icon_smilie_dark;

    private StatsPagerQuotaView.StatsViewTheme mTheme;

    /**
     * The resources are deliberately crossed: DARK uses the light empty-progress color and LIGHT
     * uses the plain one, as updateThemeStyling picks them.
     */
    private final int mThemeDarkProgressEmptyColor = ContextCompat.getColor(getContext(),R.color.colorProgressEmptyLight);
    private final int mThemeLightProgressEmptyColor = ContextCompat.getColor(getContext(),R.color.colorProgressEmpty);

    private final int mBlackColor = ContextCompat.getColor(getContext(),R.color.black);
    /**
     * The warning and rollback overlays use the same color resource, so they differ only in their
     * three lines of text.
     */
    private final int mWarningOverlayTextColor = ContextCompat.getColor(getContext(),R.color.outerCircleColorUnderflow);
    private final int mRollbackOverlayTextColor = ContextCompat.getColor(getContext(),R.color.outerCircleColorUnderflow);
    private final int mInnerCircleBackgroundColor = ContextCompat.getColor(getContext(),R.color.colorProgressTextBackground);
    private final int mBlueColor = ContextCompat.getColor(getContext(),R.color.quotaTextBlue);

    public StatsDayQuotaView(Context context) {
        super(context);
    }

    public StatsDayQuotaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatsDayQuotaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);

        // One MATCH_PARENT params object is shared by all three overlays, so each fills the whole
        // view.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        // init warning overlay
        OverlayTextLayout warningOverlayTextLayout = new OverlayTextLayout(context);
        warningOverlayTextLayout.setLayoutParams(params);
        warningOverlayTextLayout.setTopText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_WARNING_TEXT1));
        warningOverlayTextLayout.setCenterText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_WARNING_TEXT2));
        warningOverlayTextLayout.setBottomText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_WARNING_TEXT3));
        warningOverlayTextLayout.setTopColor(mWarningOverlayTextColor);
        warningOverlayTextLayout.setCenterColor(mWarningOverlayTextColor);
        warningOverlayTextLayout.setBottomColor(mWarningOverlayTextColor);
        // Handed to the base class through its setter; nothing in this class shows or hides the
        // overlay itself.
        setTrackQualityWarningOverlayView(warningOverlayTextLayout);

        // init rollback overlay
        OverlayTextLayout rollbackOverlayTextLayout = new OverlayTextLayout(context);
        rollbackOverlayTextLayout.setLayoutParams(params);
        rollbackOverlayTextLayout.setTopText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_ROLLBACK_TEXT1));
        rollbackOverlayTextLayout.setCenterText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_ROLLBACK_TEXT2));
        rollbackOverlayTextLayout.setBottomText(LanguageUtils.getLocalizedString(getContext(), R.string.DAYQUOTA_VIEW_ROLLBACK_TEXT3));
        rollbackOverlayTextLayout.setTopColor(mRollbackOverlayTextColor);
        rollbackOverlayTextLayout.setCenterColor(mRollbackOverlayTextColor);
        rollbackOverlayTextLayout.setBottomColor(mRollbackOverlayTextColor);
        setTransientWarningOverlayView(rollbackOverlayTextLayout);

        // Reuses the base class's existing text overlay and only recolors it: black outer lines
        // and a blue center line.
        OverlayTextLayout text2OverlayView = this.getText2OverlayView();
        text2OverlayView.setTopColor(mBlackColor);
        text2OverlayView.setCenterColor(mBlueColor);
        text2OverlayView.setBottomColor(mBlackColor);

        // init done overlay
        ImageView doneOverlayView = new ImageView(context);
        doneOverlayView.setLayoutParams(params);
        doneOverlayView.setImageResource(mDoneIcon);
        // CENTER draws the icon unscaled in the middle of the view.
        doneOverlayView.setScaleType(ImageView.ScaleType.CENTER);
        doneOverlayView.setAdjustViewBounds(true);
        setDoneOverlayView(doneOverlayView);

        setInnerCircleColor(mInnerCircleBackgroundColor);
    }

    public void setTheme(StatsPagerQuotaView.StatsViewTheme theme) {
        // The identity check skips restyling when the same theme is set again. Passing null stores
        // it, and updateUI then does nothing.
        if (mTheme != theme) {
            mTheme = theme;
            updateUI();
        }
    }

    public void updateThemeStyling() {
        int progressEmpty = 0;
        // Callers must ensure mTheme is non-null, because switching on a null enum throws
        // NullPointerException; updateUI checks this before calling.
        switch (mTheme) {
            case DARK:
                progressEmpty = mThemeDarkProgressEmptyColor;
                break;
            case LIGHT:
                progressEmpty = mThemeLightProgressEmptyColor;
                break;
        }

        setOuterCircleColorEmpty(progressEmpty);
    }

    public void updateUI() {
        // Guards against the state before any setTheme call, when mTheme is still null.
        if (mTheme != null) {
            updateThemeStyling();
        }
    }
}
