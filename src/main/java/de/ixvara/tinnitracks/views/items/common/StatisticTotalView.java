/*
 * Displays all statistics: the rounded average daily minutes, the therapy days and the total days,
 * plus a bar chart with one bar per quarter. onFinishInflate calls init, which looks up the child
 * views, configures the bars view and attaches the inner adapter. Callers store data with setData
 * and then call updateUI, which writes the texts and calls notifyDataSetChanged on the bars view.
 * The adapter reads the shared mTotal field on each query, so each bar is computed from the most
 * recently set total.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.statistic.StatisticsQuarter;
import de.ixvara.tinnitracks.models.statistic.StatisticsTotal;
import de.ixvara.tinnitracks.views.statistic.bars.BarProgressView;
import de.ixvara.tinnitracks.views.statistic.bars.BarsView;

import java.util.HashMap;
import java.util.Map;

public class StatisticTotalView extends RelativeLayout {
    private static final String TAG = StatisticTotalView.class.getSimpleName();

    private static final int MAX_NUMBER_OF_DAYS_PER_BAR = 92;
    /**
     * Divisor for a quarter's minutes: 5520 minutes give 5520 / 11040 = 0.5 of the bar height.
     */
    private static final float MAX_BAR_VALUE = 11040f;

    private static final int LINE_WEIGHT = 1;

    private static final float FONT_SCALE = 10;

    private static final int SMILIE_IMAGE = R.drawable.icon_statistic_smiley;
    private static final int SMILIE_SIZE = 50;

    /**
     * Read by updateUI and by the adapter; getBarsCount returns 0 while it is null.
     */
    private StatisticsTotal mTotal;

    private TextView mLabelView;
    private TextView mThearpyHeadringTimeLabelView;
    private TextView mThearpyHeadringTimeView;
    private TextView mThearpyTimeLabelView;
    private TextView mThearpyTimeView;
    private TextView mThearpyDaysSinceStartLabelView;
    private TextView mThearpyDaysSinceStartView;

    private BarsView mBarsView;

    /**
     * Text color applied to every quarter label on the axis.
     */
    private int mAxisColor;
    private int mColorProgressEmpty;
    private int mColorProgressFill;
    private int mColorProgressOverflow;

    public StatisticTotalView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public StatisticTotalView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        Context context = getContext();

        init(context);
    }

    /**
     * View lookups here depend on the children already being inflated, which is why init runs only
     * from onFinishInflate.
     */
    private void init(Context context) {
        int colorLineTop = ContextCompat.getColor(context, R.color.colorBarsGoalLine);
        int colorLineBottom = ContextCompat.getColor(context, R.color.colorBarsMinLine);
        mAxisColor = ContextCompat.getColor(context, R.color.colorAxis);
        mColorProgressEmpty = ContextCompat.getColor(context, R.color.colorProgressEmpty);
        mColorProgressFill = ContextCompat.getColor(context, R.color.colorProgressFill);
        mColorProgressOverflow = ContextCompat.getColor(context, R.color.colorProgressOverflow);

        mLabelView = (TextView) findViewById(R.id.label_hearing_summary);
        mThearpyHeadringTimeLabelView = (TextView) findViewById(R.id.label_hearing_time);
        mThearpyHeadringTimeView = (TextView) findViewById(R.id.value_hearing_time);
        mThearpyTimeLabelView = (TextView) findViewById(R.id.label_thearpy_time);
        mThearpyTimeView = (TextView) findViewById(R.id.value_thearpy_time);
        mThearpyDaysSinceStartLabelView = (TextView) findViewById(R.id.label_days_since_start);
        mThearpyDaysSinceStartView = (TextView) findViewById(R.id.value_days_since_start);
        // One density-independent pixel in device pixels, used as the thickness of both guide
        // lines.
        float lineWeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LINE_WEIGHT, getResources().getDisplayMetrics());

        mBarsView = (BarsView) findViewById(R.id.bars_container);
        // Bar width is set before the adapter is attached.
        mBarsView.setBarsWidth(200);
        mBarsView.setTopLine(lineWeight, colorLineTop);
        mBarsView.setBottomLine(lineWeight, colorLineBottom);
        mBarsView.setSmilie(SMILIE_SIZE, SMILIE_IMAGE);
        mBarsView.setAdapter(mAdapter);
    }

    public void updateUI() {
        if (mTotal != null) {
            // Rounds half up: an average of 30.5 minutes shows as 31, 30.4 as 30.
            int hearingTime = (int) Math.floor((mTotal.getDailyDurationMinutesAvg() + 0.5));
            // Singular unit only for exactly 1; 0 takes the plural.
            if (hearingTime == 1) {
                mThearpyHeadringTimeView.setText(hearingTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_MINUTES_ONE));
            } else {
                mThearpyHeadringTimeView.setText(hearingTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_MINUTES_MULTIPLE));
            }

            int thearpyTime = mTotal.getDaysTherapy();
            if (thearpyTime == 1) {
                mThearpyTimeView.setText(thearpyTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_ONE));
            } else {
                mThearpyTimeView.setText(thearpyTime + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_MULTIPLE));
            }

            int daysSinceStart = mTotal.getDaysTotal();
            if (daysSinceStart == 1) {
                mThearpyDaysSinceStartView.setText(daysSinceStart + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_ONE));
            } else {
                mThearpyDaysSinceStartView.setText(daysSinceStart + " " + LanguageUtils.getLocalizedString(getContext(), R.string.UNIT_DAYS_MULTIPLE));
            }
        }

        // Called whether or not a total is set, so the chart is refreshed in both cases.
        mBarsView.notifyDataSetChanged();
    }

    public void setData(StatisticsTotal total) {
        mTotal = total;
    }

    private final BarsView.BarsAdapter mAdapter = new BarsView.BarsAdapter() {

        @Override
        public int getBarsCount() {
            // One bar per quarter in the total.
            return mTotal != null ? mTotal.numberOfQuarters() : 0;
        }

        @Override
        public View getInfoView(View view, int position) {
            TextView infoView;
            // New info views get centered small text and no content; recycled ones are returned
            // unchanged.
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
            return null;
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

            // The label is filled from a localized template with the year and quarter number. When
            // the quarter or its stats are missing, the text is set to null and the label is
            // blank.
            StatisticsQuarter quarter = mTotal.quarterAtIndex(position);
            String displayString = null;
            if (quarter != null && quarter.getStats() != null) {
                Map<String, String> variables = new HashMap<>();
                variables.put("Y", "" + quarter.getStats().getYear());
                variables.put("Q", "" + quarter.getStats().getQuarterNumber());
                displayString = LanguageUtils.getLocalizedString(getContext(), R.string.STATISTICS_CELL_TOTAL_QUARTER_AXIS, variables);
            }
            infoView.setText(displayString);
            // Set on every call so recycled axis views also get the axis color.
            infoView.setTextColor(mAxisColor);

            return infoView;
        }

        @Override
        public float getBottomLineProgress(int position) {
            return 0;
        }

        @Override
        public float getToplineProgress(int position) {
            float toplineProgress;

            // A bar with any fill uses the larger of front and back as its top line, since -1
            // loses the max below. An empty bar places the line at the smiley level of 0.75.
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
            // Also caps the back fill, which in turn caps the front fill.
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

            // Colors are set each time because the view may be recycled.
            progressView.setBarBackgroundColor(mColorProgressEmpty);
            progressView.setBarMiddleColor(mColorProgressOverflow);
            progressView.setBarForegroundColor(mColorProgressFill);

            progressView.setFrontProgress(getProgress(position));
            progressView.setBackProgress(getBackProgress(position));
            progressView.setMiddleProgress(getMiddleProgress(position));
            progressView.updateUI();
            return progressView;
        }

        // The front fill is capped by the back fill, not by the smiley level. A quarter with 60
        // days has a back fill of 0.49, so 6000 minutes (0.54) are cut to 0.49.
        public float getProgress(int position) {
            StatisticsQuarter quarterAt = mTotal.quarterAtIndex(position);
            float value = (float) (quarterAt != null ? quarterAt.getDurationMinutes() : 0);
            return Math.min((float)value / MAX_BAR_VALUE, getBackProgress(position));
        }

        // Same ratio capped at 1: the 6000-minute example stays 0.54, showing the part the front
        // layer cut off.
        public float getMiddleProgress(int position) {
            StatisticsQuarter quarterAt = mTotal.quarterAtIndex(position);
            float value = (float) (quarterAt != null ? quarterAt.getDurationMinutes() : 0);
            return Math.min((float)value / MAX_BAR_VALUE, 1);
        }

        public float getBackProgress(int position) {
            StatisticsQuarter quarterAt = mTotal.quarterAtIndex(position);

            // Days count 90 minutes each. A 92-day quarter gives 8280 / 11040 = 0.75, exactly the
            // smiley cap, and 60 days give about 0.49.
            double value = ((double) (quarterAt != null ? quarterAt.getDaysTotal() : 0)) * 90;
            return Math.min((float) (value / (double) MAX_BAR_VALUE), getSmilieProgress());
        }
    };
}
