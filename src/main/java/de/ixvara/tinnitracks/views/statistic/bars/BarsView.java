/*
 * Draws a bar chart whose content comes entirely from a BarsAdapter: one progress, info and axis
 * view per bar, two legend views, a smilie position and the values for two dotted lines. init runs
 * from onFinishInflate and builds two children: a vertical column (info row, a frame layering the
 * bar row under both dotted lines, axis row) and a legend column (top bucket, smilie, bottom
 * bucket). setAdapter or notifyDataSetChanged leads to update, which refills the rows and
 * refreshes the lines. onMeasure then sizes the rows and gives each bar the same width.
 */
package de.ixvara.tinnitracks.views.statistic.bars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrirel.views.DottedPathView;

import java.util.ArrayList;
import java.util.List;

public class BarsView extends FrameLayout {
    @SuppressWarnings("unused")
    private static final String TAG = "BarsView";

    public interface BarsAdapter {
        int getBarsCount();

        View getProgressView(View convertView, int position);

        View getInfoView(View convertView, int position);

        View getAxisView(View convertView, int position);

        float getToplineProgress(int position);

        float getSmilieProgress();

        float getBottomLineProgress(int position);

        View getTopLegendView(View convertView);

        View getBottomLegendView(View convertView);

        boolean hasData(int position);
    }

    private LinearLayout mBarsContainer;
    private LinearLayout mInfoViewContainer;
    private LinearLayout mAxisViewContainer;
    private RelativeLayout mLegendTopBucket;
    private ImageProgressView mSmilieContainer;
    private RelativeLayout mLegendBottomBucket;
    private LinearLayout mLegendContainer;

    private final List<View> mBarViewHolder = new ArrayList<View>();
    private final List<View> mInfoViewHolder = new ArrayList<View>();
    private final List<View> mAxisViewHolder = new ArrayList<View>();

    private BarsAdapter mAdapter;
    private DottedPathView mTopLineView;
    private DottedPathView mBottomLineView;

    private FrameLayout dottedBarsContainer;

    public BarsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BarsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    int mBarsWidth = -1;

    /**
     * The containers exist only after onFinishInflate has run this, so setAdapter and update must
     * come after inflation.
     */
    private void init(final Context context) {
        // generate the toplineprogress view
        mTopLineView = new DottedPathView(context);
        mTopLineView.setAdapter(new DottedPathView.DottedPathAdapter() {
            @Override
            public int getStepCount() {
                // With no adapter, both dotted lines report zero steps.
                return mAdapter != null ? mAdapter.getBarsCount() : 0;
            }

            @Override
            public float getProgress(int step) {
                return mAdapter.getToplineProgress(step);
            }

            @Override
            public float getBaseHeight() {
                return mAdapter.getSmilieProgress();
            }

            @Override
            public boolean hasData(int step) {
                // The top line treats every bar as having data, whereas the bottom line asks the
                // adapter per bar.
                return true;
            }
        });

        // special progress for the bottom
        mBottomLineView = new DottedPathView(context);

        mBottomLineView.setAdapter(new DottedPathView.DottedPathAdapter() {
            @Override
            public int getStepCount() {
                return mAdapter != null ? mAdapter.getBarsCount() : 0;
            }

            @Override
            public boolean hasData(int position) {
                return mAdapter != null && mAdapter.hasData(position);
            }

            @Override
            public float getProgress(int step) {
                return mAdapter.getBottomLineProgress(step);
            }

            @Override
            public float getBaseHeight() {
                // The bottom line rests on 0, while the top line's base is the smilie progress.
                return 0f;
            }
        });

        mLegendTopBucket = new RelativeLayout(context);
        mSmilieContainer = new ImageProgressView(getContext());
        mLegendBottomBucket = new RelativeLayout(context);

        mLegendContainer = new LinearLayout(context);
        mLegendContainer.setOrientation(LinearLayout.VERTICAL);
        mLegendContainer.setClipChildren(false);
        mLegendContainer.addView(mLegendTopBucket);
        mLegendContainer.addView(mSmilieContainer);
        mLegendContainer.addView(mLegendBottomBucket);

        mBarsContainer = new LinearLayout(context);
        mBarsContainer.setOrientation(LinearLayout.HORIZONTAL);

        mInfoViewContainer = new LinearLayout(context);
        mInfoViewContainer.setOrientation(LinearLayout.HORIZONTAL);

        mAxisViewContainer = new LinearLayout(context);
        mAxisViewContainer.setOrientation(LinearLayout.HORIZONTAL);

        dottedBarsContainer = new FrameLayout(context);
        dottedBarsContainer.setClipChildren(false);

        dottedBarsContainer.addView(mBarsContainer);
        dottedBarsContainer.addView(mTopLineView);
        dottedBarsContainer.addView(mBottomLineView);

        LinearLayout graphContainer = new LinearLayout(getContext());
        graphContainer.setClipChildren(false);
        graphContainer.setOrientation(LinearLayout.VERTICAL);

        graphContainer.addView(mInfoViewContainer);
        graphContainer.addView(dottedBarsContainer);
        graphContainer.addView(mAxisViewContainer);

        addView(graphContainer);
        addView(mLegendContainer);

        setClipChildren(false);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int numPadding = getPaddingLeft() + getPaddingRight();

        int width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);

        // Height is split 15 % / 70 % / 15 % between the info row, the bars and the axis row, and
        // the same split is used for the legend column. For example, 400 px gives 60, 280 and 60;
        // the int cast truncates fractions.
        int axisHeight = (int) (height * 0.15f);
        int smilieHeight = (int) (height * 0.70f);
        int barHeight = smilieHeight;

        mInfoViewContainer.getLayoutParams().height = axisHeight;
        mAxisViewContainer.getLayoutParams().height = axisHeight;

        dottedBarsContainer.getLayoutParams().height = barHeight;

        LayoutParams params2 = (LayoutParams) mLegendContainer
                .getLayoutParams();
        params2.height = LayoutParams.MATCH_PARENT;
        params2.width = LayoutParams.WRAP_CONTENT;
        // The negative left margin moves the legend column mSmilieSize pixels left of this view's
        // padding edge, so the smilie sits beside the first bar rather than over it. setSmilie
        // must therefore be called before measuring.
        params2.setMargins(-mSmilieSize, 0, 0, 0);

        LinearLayout.LayoutParams topParams = (LinearLayout.LayoutParams) mLegendTopBucket
                .getLayoutParams();
        topParams.height = axisHeight;
        topParams.width = mSmilieSize;

        LinearLayout.LayoutParams middleParams = (LinearLayout.LayoutParams) mSmilieContainer
                .getLayoutParams();
        middleParams.height = smilieHeight;
        middleParams.width = mSmilieSize;

        LinearLayout.LayoutParams bottomParams = (LinearLayout.LayoutParams) mLegendBottomBucket
                .getLayoutParams();
        bottomParams.height = axisHeight;
        bottomParams.width = mSmilieSize;

        // This reads the adapter directly, so an adapter must already be set when the view is
        // measured.
        int barCount = mAdapter.getBarsCount();
        int barWidth = mBarsWidth;
        // A width from setBarsWidth above 0 wins; otherwise the inner width is shared equally. For
        // example, 720 px with 20 px padding per side and 4 bars gives 680 / 4 = 170 px each. With
        // no bars and no fixed width, barWidth keeps mBarsWidth and the loop below does nothing.
        if (barWidth <= 0 && barCount > 0)
            barWidth = (width - numPadding) / barCount;

        // The holders are indexed up to the adapter's current count. They match only if
        // updateContainerViews ran after the adapter's bar count last changed.
        for (int i = 0; i < barCount; i++) {
            mInfoViewHolder.get(i).getLayoutParams().width = barWidth;
            mBarViewHolder.get(i).getLayoutParams().width = barWidth;
            mAxisViewHolder.get(i).getLayoutParams().width = barWidth;
        }

        mTopLineView.setStepWidth(barWidth);
        mBottomLineView.setStepWidth(barWidth);

        // The measured width is the bars' total width, which leaves out the padding used above for
        // the equal split.
        setMeasuredDimension(barCount * barWidth, heightMeasureSpec);
    }

    private void updateContainerViews() {
        int barCount = mAdapter.getBarsCount();
        // With weightSum equal to the bar count, each bar gets one share if its layout params
        // carry weight 1.
        mBarsContainer.setWeightSum(barCount);

        mBarViewHolder.clear();
        mInfoViewContainer.setWeightSum(barCount);
        mInfoViewHolder.clear();
        mAxisViewContainer.setWeightSum(barCount);
        mAxisViewHolder.clear();

        for (int i = 0; i < barCount; i++) {
            // The existing child at position i is removed and handed to the adapter as
            // convertView, and whatever view the adapter returns is inserted at the same index.
            // Indices after i therefore stay aligned. Positions with no child pass null, which
            // creates new views.
            View oldProgressView = mBarsContainer.getChildAt(i);

            if (oldProgressView != null) {
                mBarsContainer.removeViewAt(i);
            }

            View progressView = mAdapter.getProgressView(oldProgressView, i);

            mBarViewHolder.add(progressView);
            mBarsContainer.addView(progressView, i);

            View infoView = mInfoViewContainer.getChildAt(i);

            if (infoView != null)
                mInfoViewContainer.removeViewAt(i);

            infoView = mAdapter.getInfoView(infoView, i);

            mInfoViewHolder.add(infoView);
            mInfoViewContainer.addView(infoView, i);

            View timeView = mAxisViewContainer.getChildAt(i);

            if (timeView != null)
                mAxisViewContainer.removeViewAt(i);

            timeView = mAdapter.getAxisView(timeView, i);

            mAxisViewHolder.add(timeView);
            mAxisViewContainer.addView(timeView, i);
        }

        // After the loop, positions up to barCount hold the new views, and only old surplus
        // children remain beyond them. For example, 7 old children and 5 bars remove 2 starting at
        // index 5, while 3 old children and 5 bars remove none.
        mBarsContainer.removeViews(barCount, mBarsContainer.getChildCount() - barCount);
        mInfoViewContainer.removeViews(barCount, mInfoViewContainer.getChildCount() - barCount);
        mAxisViewContainer.removeViews(barCount, mAxisViewContainer.getChildCount() - barCount);

        // Only the first child is offered for reuse, but all children are removed. A null return
        // from the adapter leaves the bucket empty.
        View topLegendView = mLegendTopBucket.getChildAt(0);

        if (topLegendView != null)
            mLegendTopBucket.removeAllViews();

        topLegendView = mAdapter.getTopLegendView(topLegendView);
        if (topLegendView != null)
            mLegendTopBucket.addView(topLegendView);

        // ImageProgressView.setProgress only stores the value; the smilie moves when its updateUI
        // runs, as it does on a size change.
        mSmilieContainer.setProgress(mAdapter.getSmilieProgress());

        View bottomLegendView = mLegendBottomBucket.getChildAt(0);

        if (bottomLegendView != null)
            mLegendBottomBucket.removeAllViews();

        bottomLegendView = mAdapter.getBottomLegendView(bottomLegendView);
        if (bottomLegendView != null)
            mLegendBottomBucket.addView(bottomLegendView);
    }

    /**
     * A value of 0 or below restores equal sharing in onMeasure. Setting this does not request a
     * new layout by itself.
     */
    public void setBarsWidth(final int barsWidth) {
        mBarsWidth = barsWidth;
    }

    public void setAdapter(final BarsAdapter adapter) {
        this.mAdapter = adapter;
        notifyDataSetChanged();
    }

    public void setTopLine(float progress, int color) {
        mTopLineView.setLine(progress, color);
    }

    public void setBottomLine(float progress, int color) {
        mBottomLineView.setLine(progress, color);
    }

    private int mSmilieSize;

    /**
     * The size sets the legend column's width and its negative margin in onMeasure.
     */
    public void setSmilie(int size, int resourceId) {
        mSmilieSize = size;
        mSmilieContainer.setImage(resourceId);
    }

    public void notifyDataSetChanged() {
        update();
    }

    /**
     * Does nothing without an adapter. The child views are rebuilt before the dotted lines are
     * told to refresh.
     */
    public void update() {
        if (mAdapter != null) {
            updateContainerViews();

            if (mTopLineView != null)
                mTopLineView.notifyDataSetChanged();

            if (mBottomLineView != null)
                mBottomLineView.notifyDataSetChanged();
        }
    }
}
