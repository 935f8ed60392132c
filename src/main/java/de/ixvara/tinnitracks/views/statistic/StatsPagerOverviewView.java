/*
 * Displays the recent playtime rating as three labels: the rounded average minutes per day, the
 * count of significant days out of total days, and a rating text. After inflation the view binds
 * its labels, routes clicks on the rating text to a listener, creates its event controller and
 * fills the labels at once. It fills them again whenever the application's statistics manager
 * posts DidUpdateRecentRating. The feedback label is optional and null-checked; the other four
 * labels are assumed to exist in the layout.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatisticsRecentRating;

import java.util.HashMap;
import java.util.Map;

public class StatsPagerOverviewView extends RelativeLayout implements EventUtils.EventSubscriber {
    public static final String TAG = "StatsPagerOverviewView";

    /**
     * Stays null until onFinishInflate runs init, which is why updateUI returns early before that
     * point.
     */
    private MyApplication myApplication;

    private TextView feedbackLabel;
    private TextView averageDayQuotaTitleLabel;
    private TextView averageDayQuotaLabel;
    private TextView activeDaysTitleLabel;
    private TextView activeDaysLabel;

    /**
     * May be null; rating-text clicks are then dropped.
     */
    private StatsPagerOverviewListener mListener;

    public interface StatsPagerOverviewListener {
        void onRatingTextClicked(View view);
    }

    public StatsPagerOverviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StatsPagerOverviewView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        averageDayQuotaTitleLabel = (TextView) findViewById(R.id.average_day_quoata_title);
        averageDayQuotaLabel = (TextView) findViewById(R.id.average_days_quota);

        activeDaysTitleLabel = (TextView) findViewById(R.id.active_days_title);
        activeDaysLabel = (TextView) findViewById(R.id.active_days);

        feedbackLabel = (TextView) findViewById(R.id.feedback);

        // Runs only after the labels are bound, because init reads feedbackLabel and its updateUI
        // call writes to every label.
        init(getContext());
    }

    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();

        if (feedbackLabel != null) {
            feedbackLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.onRatingTextClicked(v);
                    }
                }
            });
        }

        initEventController();
        updateUI();
    }

    public void setTextColor(int color) {
        averageDayQuotaTitleLabel.setTextColor(color);
        averageDayQuotaLabel.setTextColor(color);
        activeDaysTitleLabel.setTextColor(color);
        activeDaysLabel.setTextColor(color);
        if (feedbackLabel != null) {
            feedbackLabel.setTextColor(color);
        }
    }

    public void updateUI() {
        // Guards calls made before inflation has finished, when there is no application to read
        // statistics from.
        if (myApplication == null) {
            return;
        }

        PlaytimeStatisticsRecentRating recentRating = myApplication.getStatisticsManager().getRecentRating();
        if (recentRating != null) {
            // Adding 0.5 before flooring rounds half up, so 2.5 gives 3 and 1.4 gives 1. Only an
            // exact result of 1 picks the singular string; 0 and every other value go through the
            // plural string with NUM filled in.
            int averageDayQuoata = (int) Math.floor(recentRating.getDailyDurationAverageMinutes() + 0.5);
            if (averageDayQuoata == 1) {
                String averageDaysQuotaText = LanguageUtils.getLocalizedString(getContext(), R.string.STATS_PAGER_OVERVIEW_VIEW_AVERAGE_MINUTES_ONE);
                averageDayQuotaLabel.setText(averageDaysQuotaText);
            } else {
                Map<String, String> replaceVariables = new HashMap<String, String>();
                replaceVariables.put("NUM", "" + averageDayQuoata);
                String averageDaysQuotaText = LanguageUtils.getLocalizedString(getContext(), R.string.STATS_PAGER_OVERVIEW_VIEW_AVERAGE_MINUTES_MULTIPLE, replaceVariables);
                averageDayQuotaLabel.setText(averageDaysQuotaText);
            }

            int daysSignificant = recentRating.getDaysSignificant();
            int daysTotal = recentRating.getDaysTotal();
            // The string takes two placeholders, so 4 significant days out of 7 fill NUM with 4
            // and TOTAL with 7.
            Map<String, String> replaceVariablesX = new HashMap<String, String>();
            replaceVariablesX.put("NUM", "" + daysSignificant);
            replaceVariablesX.put("TOTAL", "" + daysTotal);
            String activeDaysText = LanguageUtils.getLocalizedString(getContext(), R.string.STATS_PAGER_OVERVIEW_VIEW_X_OF_Y_POINTS, replaceVariablesX);
            activeDaysLabel.setText(activeDaysText);

            String feedbackString = recentRating.getRatingText();
            if (feedbackLabel != null) {
                feedbackLabel.setText(feedbackString);
            }
        } else {
            // With no rating yet, both numeric labels show the no-data text and the feedback label
            // shows the default text instead of a rating.
            String feedbackDefault = LanguageUtils.getLocalizedString(getContext(), R.string.STATS_PAGER_OVERVIEW_VIEW_DEFAULT_FEEDBACK);
            String feedbackNoData = LanguageUtils.getLocalizedString(getContext(), R.string.STATS_PAGER_OVERVIEW_VIEW_NO_DATA);

            if (feedbackLabel != null) {
                feedbackLabel.setText(feedbackDefault);
            }
            averageDayQuotaLabel.setText(feedbackNoData);
            activeDaysLabel.setText(feedbackNoData);
        }
    }

    public void setListener(StatsPagerOverviewListener listener) {
        mListener = listener;
    }

    /* Event Handling */

    private EventUtils.EventController mEventController = null;

    /**
     * Created during init, so getEventController returns null until inflation has finished.
     */
    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    public void onEvent(PlaytimeStatistics.events.DidUpdateRecentRating aEvent) {
        // Events of this type that come from any other sender are ignored.
        if (!aEvent.isSender(myApplication.getStatisticsManager())) {
            return;
        }
        updateUI();
    }

    /**
     * Both registration hooks are left empty because this view has nothing to set up or tear down.
     */
    @Override
    public void onRegister(EventUtils.EventSubscriber aSubscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber aSubscriber) {
    }
}
