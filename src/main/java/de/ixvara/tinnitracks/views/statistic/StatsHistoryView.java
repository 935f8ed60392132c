/*
 * Shows a seven-bar chart of daily listening minutes taken from an APIStatsRecent. Each bar has a
 * weekday label and a "+N" info label for minutes beyond 90. The bars view is looked up and the
 * adapter attached in onFinishInflate, so setStats and setTextColor must not run before inflation
 * finishes. Each update only asks BarsView to redraw, and BarsView pulls every value back through
 * the anonymous adapter. getRotatedIndex maps position p to list index 6 - p, so the last position
 * shows index 0, which the weekday calculation treats as today.
 */
package de.ixvara.tinnitracks.views.statistic;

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
import de.ixvara.tinnitracks.models.remote.APIStatsRecent;
import de.ixvara.tinnitracks.views.statistic.bars.BarProgressView;
import de.ixvara.tinnitracks.views.statistic.bars.BarsView;

import java.util.List;

public class StatsHistoryView extends RelativeLayout {
    private final static String TAG = "StatsHistoryView";

    private final static int SMILIE_IMAGE = R.drawable.icon_statistic_smiley;
    private final static int SMILIE_SIZE = 50;
    private final static int LINE_WEIGHT = 1;

    private int mMetaColor = 0xFF000000;
    private int mColorProgressEmpty;
    private int mColorProgressFill;
    private int mColorProgressOverflow;

    private BarsView mBarsView;

    /**
     * Minutes above this value show up as the "+N" overshoot text, for example 105 minutes gives
     * "+15".
     */
    private static final int MAX_MINUTES_OF_DAY_PER_BAR = 90;
    /**
     * 120 minutes fills a bar completely (progress 1.0). Because 90 / 120 = 0.75 equals
     * getSmilieProgress, the smilie and goal line mark 90 minutes.
     */
    private static final float MAX_BAR_VALUE = 120f;

    private Context mContext;
    /**
     * Passed to TextView.setTextSize(float), which reads it as sp.
     */
    private static final float FONT_SCALE = 10f;

    private APIStatsRecent mStats;

    private List<Double> mWeekDayMinutesList;

    // Internationalization
    private final String i18nSunday = LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_SUNDAY);
    private final String i18nMonday= LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_MONDAY);
    private final String i18nTuesday= LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_TUESDAY);
    private final String i18nWednesday= LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_WEDNESDAY);
    private final String i18nThursday= LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_THURSDAY);
    private final String i18nFriday= LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_FRIDAY);
    private final String i18nSatuarday = LanguageUtils.getLocalizedString(getContext(), R.string.DAYOFWEEK_SHORT_SATURDAY);


    public StatsHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatsHistoryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context context) {
        int topLineColor = ContextCompat.getColor(context, R.color.colorBarsGoalLine);
        int bottomLineColor = ContextCompat.getColor(context, R.color.colorBarsMinLine);
        // Converts 1 dp into pixels for the current screen density.
        float lineWeightPixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                LINE_WEIGHT, getResources().getDisplayMetrics());

        mContext = context;
        // findViewById can find the child only after inflation, which is why init runs from
        // onFinishInflate.
        mBarsView = (BarsView) findViewById(R.id.bars_container);
        mBarsView.setTopLine(lineWeightPixels,topLineColor);
        mBarsView.setBottomLine(lineWeightPixels,bottomLineColor);
        mBarsView.setSmilie(SMILIE_SIZE, SMILIE_IMAGE);
        // mAdapter is a field initializer, so it is already set by the time onFinishInflate calls
        // init.
        mBarsView.setAdapter(mAdapter);

        mColorProgressEmpty = ContextCompat.getColor(context, R.color.colorProgressEmpty);
        mColorProgressFill = ContextCompat.getColor(context, R.color.colorProgressFill);
        mColorProgressOverflow = ContextCompat.getColor(context, R.color.colorProgressOverflow);
    }


    public void setTextColor(int color) {
        mMetaColor = color;
        updateUI();
    }

    /**
     * The cached minutes list is replaced only when a different stats object is passed; the redraw
     * happens on every call.
     */
    public void setStats(APIStatsRecent stats) {
        if (mStats != stats) {
            mStats = stats;
            mWeekDayMinutesList = stats.getRecent();
        }
        updateUI();
    }

    private void updateUI() {
        mBarsView.notifyDataSetChanged();
    }

    private final BarsView.BarsAdapter mAdapter = new BarsView.BarsAdapter() {
        @Override
        public int getBarsCount() {
            // Always seven bars, one per day.
            return 7;
        }

        @Override
        public boolean hasData(int position) {
            final int index = getRotatedIndex(position);
            // True only when stats exist and the list reaches the rotated index. With 3 entries,
            // positions 4 to 6 have data and positions 0 to 3 do not.
            return mStats != null && index < mStats.getRecent().size();
        }

        public int getRotatedIndex(int position) {
            // Position 0 maps to index 6, and position 6 maps to index 0.
            return getBarsCount()-1 - position;
        }

        @Override
        public View getInfoView(View convertView, int position) {
            final int index = getRotatedIndex(position);
            TextView label = (TextView) convertView;
            // A recycled label keeps its gravity and size, so these are set only on a freshly
            // created label.
            if (convertView == null) {
                label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setTextSize(FONT_SCALE);
            }
            int overShoot = 0;
            if (mWeekDayMinutesList!=null && mWeekDayMinutesList.size() > index) {
                Double minutesDouble = mWeekDayMinutesList.get(index);
                if (minutesDouble != null) {
                    // The cast truncates: 105.7 minutes gives 15.7, which becomes 15 and is shown
                    // as "+15".
                    overShoot = (int) (minutesDouble - MAX_MINUTES_OF_DAY_PER_BAR);
                }
            }
            // A value of 90 minutes or less gives null, which clears any text left on a recycled
            // label.
            String infoText = (overShoot > 0) ? "+"+ overShoot : null;
            label.setText(infoText);
            label.setTextColor(mMetaColor);

            return label;
        }

        @Override
        public View getAxisView(View convertView, int position) {
            TextView label = (TextView) convertView;
            if (convertView == null) {
                label = new TextView(getContext());
                label.setGravity(Gravity.CENTER);
                label.setTextSize(FONT_SCALE);
            }
            String infoText = null;
            if (hasData(position)) {
                if (mStats != null) {
                    int currentDay = mStats.getTodayWeekday();
                    int index = getRotatedIndex(position);
                    // Counts back index days from today, adding 14 so the sum cannot go negative.
                    // Example: today 3 (Wednesday) and index 5 give (3 + 14 - 5) % 7 = 5, which is
                    // Friday. Index 0 is today.
                    int prevDay = (currentDay + 14 - index) % 7;
                    switch (prevDay) {
                        case 0: infoText = i18nSunday; break;
                        case 1: infoText = i18nMonday; break;
                        case 2: infoText = i18nTuesday; break;
                        case 3: infoText = i18nWednesday; break;
                        case 4: infoText = i18nThursday; break;
                        case 5: infoText = i18nFriday; break;
                        case 6: infoText = i18nSatuarday; break;
                    }
                }
                label.setText(infoText);
            } else {
                // Clears a recycled label for days without data.
                label.setText(null);
            }
            label.setTextColor(mMetaColor);
            return label;
        }

        @Override
        public View getProgressView(View convertView, int position) {
            BarProgressView progressView = (BarProgressView)convertView;
            if (progressView == null) {
                progressView = new BarProgressView(getContext());
            }

            // Colors are set on every bind because the view may be a reused one.
            progressView.setBarBackgroundColor(mColorProgressEmpty);
            progressView.setBarMiddleColor(mColorProgressOverflow);
            progressView.setBarForegroundColor(mColorProgressFill);

            // There are three layers: front is the minutes capped at 0.75, middle is the minutes
            // capped at 1.0, and back is 0.75 on days with data. For 105 minutes (0.875), front is
            // 0.75, middle is 0.875 and back is 0.75, so the overflow color shows the span between
            // 0.75 and 0.875.
            progressView.setFrontProgress(getProgress(position));
            progressView.setBackProgress(getBackProgress(position));
            progressView.setMiddleProgress(getMiddleProgress(position));
            progressView.updateUI();
            return progressView;
        }

        @Override
        public float getBottomLineProgress(int position) {
            return 0f;
        }

        @Override
        public View getTopLegendView(View convertView) {
            return null;
        }

        @Override
        public float getToplineProgress(int position) {
            // The goal line is drawn at the same height as the smilie.
            return getSmilieProgress();
        }

        @Override
        public float getSmilieProgress() {
            // 0.75 of MAX_BAR_VALUE is 90 minutes.
            return 0.75f;
        }

        public float getProgress(int position) {
            final int index = getRotatedIndex(position);
            float progressValue = 0.0f;
            final float smilieProgress = getSmilieProgress();
            if (mWeekDayMinutesList!=null && mWeekDayMinutesList.size() > index
                    && mWeekDayMinutesList.get(index) != null) {
                // Converts minutes to a fraction of the bar, for example 60 / 120 = 0.5.
                progressValue = (float) (mWeekDayMinutesList.get(index) / MAX_BAR_VALUE);
            }

            // Smilie value is not visible when the bars value exceeds the smillie value
            return Math.min(progressValue,smilieProgress);
        }

        public float getMiddleProgress(int position) {
            final int index = getRotatedIndex(position);
            float progressValue = 0.0f;
            if (mWeekDayMinutesList!=null && mWeekDayMinutesList.size() > index
                    && mWeekDayMinutesList.get(index) != null) {
                progressValue = (float) (mWeekDayMinutesList.get(index) / MAX_BAR_VALUE);
            }

            // Caps the value at a full bar, so any amount over 120 minutes still draws at 1.0.
            return Math.min(progressValue,1.0f);
        }

        public float getBackProgress(int position) {
            // Days without data get no background segment at all.
            return hasData(position) ? getSmilieProgress() : 0f;
        }

        @Override
        public View getBottomLegendView(View convertView) {
            return null;
        }
    };
}
