/*
 * Displays one quarter of statistics: a title, the rounded average daily minutes, the therapy days
 * and the total days, plus a bar chart with one bar per week. After inflation, onFinishInflate
 * looks up the child views and styles the shadow box, then init configures the bars view and
 * attaches the inner adapter. Callers store data with setData and must then call updateUI. setData
 * alone only stores the data, and updateUI writes the texts and calls notifyDataSetChanged on the
 * bars view. The adapter reads the shared mQuarter field each time it is asked for a value, so
 * bars always reflect the most recently set quarter.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.views.ShadowRectView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIStatsQuarter;
import de.ixvara.tinnitracks.models.remote.APIStatsWeek;
import de.ixvara.tinnitracks.models.statistic.StatisticsQuarter;
import de.ixvara.tinnitracks.views.statistic.bars.BarProgressView;
import de.ixvara.tinnitracks.views.statistic.bars.BarsView;

import java.util.HashMap;
import java.util.Map;

public class StatisticQuartalView extends RelativeLayout {
    private static final String TAG = StatisticQuartalView.class.getSimpleName();

    private static final int MAX_NUMBER_OF_DAYS_PER_BAR = 7;
    /**
     * Divisor that turns weekly minutes into a bar fraction: 420 minutes give 420 / 840 = 0.5 of
     * the bar height.
     */
    private static final float MAX_BAR_VALUE = 840f;

    private static final int LINE_WEIGHT = 1;

    /**
     * TextView.setTextSize(float) takes scaled pixels, so labels follow the user's font size
     * setting.
     */
    private static final float FONT_SCALE = 10;

    private static final int SMILIE_IMAGE = R.drawable.icon_statistic_smiley;
    private static final int SMILIE_SIZE = 50;

    /**
     * Shared by updateUI and the adapter; while it is null the adapter reports zero bars and the
     * axis labels show 0.
     */
    private StatisticsQuarter mQuarter;

    private TextView mLabelView;
    private TextView mThearpyHeadringTimeLabelView;
    private TextView mThearpyHeadringTimeView;
    private TextView mThearpyTimeLabelView;
    private TextView mThearpyTimeView;
    private TextView mThearpyDaysSinceStartLabelView;
    private TextView mThearpyDaysSinceStartView;
    private BarsView mBarsView;

    /**
     * Resolved once in init and applied to every progress view the adapter hands out.
     */
    private int mColorProgressEmpty;
    private int mColorProgressFill;
    private int mColorProgressOverflow;

    public StatisticQuartalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StatisticQuartalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();

        mLabelView = (TextView) findViewById(R.id.label_hearing_summary);
        mThearpyHeadringTimeLabelView = (TextView) findViewById(R.id.label_hearing_time);
        mThearpyHeadringTimeView = (TextView) findViewById(R.id.value_hearing_time);
        mThearpyTimeLabelView = (TextView) findViewById(R.id.label_thearpy_time);
        mThearpyTimeView = (TextView) findViewById(R.id.value_thearpy_time);
        mThearpyDaysSinceStartLabelView = (TextView) findViewById(R.id.label_days_since_start);
        mThearpyDaysSinceStartView = (TextView) findViewById(R.id.value_days_since_start);
        mBarsView = (BarsView) findViewById(R.id.bars_container);

        ShadowRectView shadowBox = (ShadowRectView) findViewById(R.id.shadow_box);
        shadowBox.setFillColor(0xffffffff);
        shadowBox.setShadow(8f, 0, 4f, ContextCompat.getColor(context, R.color.colorShadow));

        init(context);
    }

    private void init(Context context) {
        int colorLineTop = ContextCompat.getColor(context, R.color.colorBarsGoalLine);
        int colorLineBottom = ContextCompat.getColor(context, R.color.colorBarsMinLine);
        mColorProgressEmpty = ContextCompat.getColor(context, R.color.colorProgressEmpty);
        mColorProgressFill = ContextCompat.getColor(context, R.color.colorProgressFill);
        mColorProgressOverflow = ContextCompat.getColor(context, R.color.colorProgressOverflow);

        // Converts one density-independent pixel to device pixels, e.g. 2.0 px on a screen with
        // density 2, for both guide lines.
        float lineWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WEIGHT, getResources().getDisplayMetrics());

        mBarsView.setTopLine(lineWeight, colorLineTop);
        mBarsView.setBottomLine(lineWeight, colorLineBottom);
        mBarsView.setSmilie(SMILIE_SIZE, SMILIE_IMAGE);
        // mAdapter is a field initializer, so it is already built by the time onFinishInflate
        // reaches this point.
        mBarsView.setAdapter(mAdapter);
    }

    public void updateUI() {
        if (mQuarter != null) {
            // Adding 0.5 before flooring rounds half up: 12.5 becomes 13, 12.49 becomes 12.
            int hearingTime = (int) Math.floor((mQuarter.getDailyDurationMinutesAvg() + 0.5));
            // Only exactly 1 takes the singular unit; 0 and every other value use the plural form.
            if (hearingTime == 1) {
                mThearpyHeadringTimeView.setText(hearingTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_MINUTES_ONE));
            } else {
                mThearpyHeadringTimeView.setText(hearingTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_MINUTES_MULTIPLE));
            }

            int thearpyTime = mQuarter.getDaysTherapy();
            if (thearpyTime == 1) {
                mThearpyTimeView.setText(thearpyTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_ONE));
            } else {
                mThearpyTimeView.setText(thearpyTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_MULTIPLE));
            }

            int daysSinceStart = mQuarter.getDaysTotal();
            if (daysSinceStart == 1) {
                mThearpyDaysSinceStartView.setText(daysSinceStart + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_ONE));
            } else {
                mThearpyDaysSinceStartView.setText(daysSinceStart + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_MULTIPLE));
            }

            APIStatsQuarter stats = mQuarter.getStats();
            if (stats != null) {
                // Q and Y fill the placeholders of the localized quarter title template.
                Map<String, String> variables = new HashMap<>();
                variables.put("Q", "" + stats.getQuarterNumber());
                variables.put("Y", "" + stats.getYear());
                mLabelView.setText(LanguageUtils.getLocalizedString(getContext(), R.string.STATISTICS_CELL_QUARTER_TITLE, variables));
            } else {
                // Clearing keeps a title from earlier data from staying visible when the new
                // quarter has no stats.
                mLabelView.setText(null);
            }
        }

        // Runs even when no quarter is set, so the chart is told to refresh either way.
        mBarsView.notifyDataSetChanged();
    }

    public void setData(StatisticsQuarter quarter) {
        mQuarter = quarter;
    }

    private final BarsView.BarsAdapter mAdapter = new BarsView.BarsAdapter() {

        @Override
        public int getBarsCount() {
            return mQuarter != null ? mQuarter.getNumberOfWeeks() : 0;
        }

        @Override
        public View getInfoView(View view, int position) {
            TextView infoView;
            // A recycled view is returned as is; new info views get centered small text but no
            // content.
            if (view == null) {
                infoView = new TextView(getContext());
                infoView.setGravity(Gravity.CENTER);
                infoView.setTextSize(FONT_SCALE);
            } else {
                infoView = (TextView) view;
            }

            return infoView;
        }

        @Override
        public boolean hasData(int position) {
            return true;
        }

        @Override
        public View getTopLegendView(View view) {
            return null;
        }

        @Override
        public View getBottomLegendView(View view) {
            // The axis caption is set only when the view is first created; a passed-in view comes
            // back unchanged.
            if (view == null) {
                String text = LanguageUtils.getLocalizedString(getContext(), R.string.STATISTICS_CELL_QUARTER_WEEK_AXIS);
                TextView infoView = new TextView(getContext());
                infoView.setGravity(Gravity.CENTER);
                infoView.setTextSize(FONT_SCALE);
                infoView.setSingleLine();
                infoView.setEllipsize(TextUtils.TruncateAt.END);
                infoView.setText(text);
                view = infoView;
            }

            return view;
        }

        @Override
        public View getAxisView(View view, int position) {
            TextView infoView;
            if (view == null) {
                infoView = new TextView(getContext());
                infoView.setGravity(Gravity.CENTER);
                infoView.setTextSize(FONT_SCALE);
            } else {
                infoView = (TextView) view;
            }

            // Axis labels show the week number for each position, or 0 without a quarter.
            infoView.setText("" + (mQuarter != null ? mQuarter.weekNumberAtIndex(position) : 0));

            return infoView;
        }

        @Override
        public float getBottomLineProgress(int position) {
            return 0;
        }

        @Override
        public float getToplineProgress(int position) {
            float toplineProgress;

            // A bar with any front or back fill gets the larger of the two as its top line. The -1
            // then loses the max below. An empty bar puts the line at the smiley level: front 0.3
            // and back 0.5 give 0.5, and both 0 give 0.75.
            float progress = Math.max(getProgress(position), getBackProgress(position));
            if (Float.compare(progress, 0) > 0) {
                toplineProgress = -1;
            } else {
                toplineProgress = getSmilieProgress();
            }

            return Math.max(progress, toplineProgress);
        }

        @Override
        public float getSmilieProgress() {
            // This level also caps the front and back fills, so neither ever rises above 0.75.
            return 0.75f;
        }

        @Override
        public View getProgressView(View view, int position) {
            BarProgressView progressView;
            if (view == null) {
                progressView = new BarProgressView(getContext());
            } else {
                progressView = (BarProgressView) view;
            }

            // Colors are applied on every call because a recycled view may be passed back in.
            progressView.setBarBackgroundColor(mColorProgressEmpty);
            progressView.setBarMiddleColor(mColorProgressOverflow);
            progressView.setBarForegroundColor(mColorProgressFill);

            progressView.setFrontProgress(getProgress(position));
            progressView.setBackProgress(getBackProgress(position));
            progressView.setMiddleProgress(getMiddleProgress(position));
            progressView.updateUI();
            return progressView;
        }

        // Minutes over 840, capped at the smiley level: 420 minutes give 0.5, and 700 minutes
        // (0.83) are cut to 0.75.
        public float getProgress(int position) {
            APIStatsWeek weekAt = mQuarter != null ? mQuarter.weekAtIndex(position) : null;

            float value = (float) (weekAt != null ? weekAt.getDurationMinutes() : 0);
            return Math.min((float)value / MAX_BAR_VALUE, getSmilieProgress());
        }

        // Same ratio but capped at 1: 700 minutes stay 0.83, so this layer shows the part above
        // the front layer's 0.75 cap.
        public float getMiddleProgress(int position) {
            APIStatsWeek weekAt = mQuarter != null ? mQuarter.weekAtIndex(position) : null;

            float value = (float) (weekAt != null ? weekAt.getDurationMinutes() : 0);
            return Math.min((float)value / MAX_BAR_VALUE, 1);
        }

        public float getBackProgress(int position) {
            APIStatsWeek weekAt = mQuarter !=  null ? mQuarter.weekAtIndex(position) : null;

            // Each day counts as 90 minutes. 5 days give 450 / 840 ≈ 0.54, and 7 days give 630 /
            // 840 = 0.75, exactly the cap.
            double value = ((double) (weekAt != null ? weekAt.getDaysTotal() : 0)) * 90;
            return Math.min((float)value / MAX_BAR_VALUE, getSmilieProgress());
        }
    };
}
