/*
 * Stacks three pillar views in one RelativeLayout and passes progress and colour values through to
 * each. Children added later draw over earlier ones, so the front pillar covers the middle one,
 * which covers the back one. onSizeChanged narrows all three to the middle half of the width, and
 * updateUI refreshes them once new values are set.
 */
package de.ixvara.tinnitracks.views.statistic.bars;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.lorrirel.views.ProgressPillarDrawableView;

public class BarProgressView extends RelativeLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "BarProgressView";

    private ProgressPillarDrawableView mBackPillarDrawableView;
    private ProgressPillarDrawableView mMiddlePillarDrawableView;
    private ProgressPillarDrawableView mFrontPillarDrawableView;

    public BarProgressView(Context context) {
        super(context);
        init(context);
    }

    public BarProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarProgressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Adding back, then middle, then front fixes the drawing order, because a later child draws on
     * top of earlier ones.
     */
    private void init(Context context) {
        mBackPillarDrawableView = new ProgressPillarDrawableView(getContext());
        mMiddlePillarDrawableView = new ProgressPillarDrawableView(getContext());
        mFrontPillarDrawableView = new ProgressPillarDrawableView(getContext());

        addView(mBackPillarDrawableView);
        addView(mMiddlePillarDrawableView);
        addView(mFrontPillarDrawableView);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow, final int oh) {
        super.onSizeChanged(w, h, ow, oh);

        // A quarter of the width becomes padding on each side, so a 200 px wide view keeps its
        // pillars in the central 100 px; Math.round covers widths not divisible by four, e.g. 202
        // gives 50.5, rounded to 51.
        int padding = Math.round(0.25f * w);
        setPadding(padding, 0, padding, 0);
    }

    public void setBackProgress(final float progress) {
        mBackPillarDrawableView.setProgress(progress);
    }

    public void setMiddleProgress(final float progress) {
        mMiddlePillarDrawableView.setProgress(progress);
    }

    public void setFrontProgress(final float progress) {
        mFrontPillarDrawableView.setProgress(progress);
    }

    public void setBarBackgroundColor(final int color) {
        mBackPillarDrawableView.setColor(color);
    }

    public void setBarMiddleColor(final int color) {
        mMiddlePillarDrawableView.setColor(color);
    }

    public void setBarForegroundColor(final int color) {
        mFrontPillarDrawableView.setColor(color);
    }

    /**
     * Refreshes all three pillars after their progress or colour has been set.
     */
    public void updateUI() {
        mFrontPillarDrawableView.updateUI();
        mMiddlePillarDrawableView.updateUI();
        mBackPillarDrawableView.updateUI();
    }
}
