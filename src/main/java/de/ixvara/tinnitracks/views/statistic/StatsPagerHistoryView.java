/*
 * Hosts a StatsHistoryView and a no-data label, fills them from the application's statistics
 * manager, and refreshes when that manager posts DidUpdateRecentStats. init runs after inflation:
 * it finds both children, draws once and then creates the event controller. Events whose sender is
 * not the current statistics manager are ignored.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIStatsRecent;
import de.ixvara.tinnitracks.services.playtimestats.PlaytimeStatistics;

public class StatsPagerHistoryView extends RelativeLayout implements EventUtils.EventSubscriber {

    private MyApplication myApplication;
    private TextView mInfoLabelView;
    private StatsHistoryView mHistoryView;

    private EventUtils.EventController mEventController = null;

    public StatsPagerHistoryView(Context context) {
        super(context);
    }

    public StatsPagerHistoryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init(getContext());
    }

    private void init(Context context) {
        // The cached application is used by onEvent to check the sender; updateUI looks up the
        // application again on each call.
        myApplication = (MyApplication) context.getApplicationContext();
        mInfoLabelView = (TextView) findViewById(R.id.no_data_label);
        mHistoryView = (StatsHistoryView) findViewById(R.id.history);

        updateUI();

        initEventController();
    }

    public void setTextColor(int color) {
        mInfoLabelView.setTextColor(color);
        mHistoryView.setTextColor(color);
    }

    public void updateUI() {
        final MyApplication app = (MyApplication) getContext().getApplicationContext();
        PlaytimeStatistics statisticsManager = app.getStatisticsManager();
        // Without a manager the views are left exactly as they were.
        if (statisticsManager==null) {
            return;
        }
        APIStatsRecent stats = statisticsManager.getRecentStats();

        // The label shows only when stats exist but cover at most one day. With a size of 1 the
        // label is visible while that single bar is still drawn. With null stats the label is
        // hidden.
        boolean showEmptyHistory = (stats != null) && stats.getRecent().size() <= 1;

        mHistoryView.setStats(stats);
        mInfoLabelView.setVisibility(showEmptyHistory ? VISIBLE : GONE);
    }

    private void initEventController() {
        // getEventController returns null until this runs during onFinishInflate.
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return this.mEventController;
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber eventSubscriber) {

    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber eventSubscriber) {

    }

    public void onEvent(PlaytimeStatistics.events.DidUpdateRecentStats event) {
        // Only updates from the application's current statistics manager trigger a redraw.
        if (event.isSender(myApplication.getStatisticsManager())) {
            updateUI();
        }
    }
}
