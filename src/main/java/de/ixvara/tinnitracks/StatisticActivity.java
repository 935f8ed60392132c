/*
 * Shows the user's therapy statistics as a list of quarter rows with a totals header above it.
 * Each resume starts a full statistics request and shows a progress bar meanwhile; pause cancels
 * it through setStatsRequest, so mStatsRequest holds at most one request. The response goes into
 * setStats, which builds the StatisticsTotal model read by both the adapter and the header; when
 * there is no data, it shows built-in sample data under a no-data label. The onEvent handlers pass
 * login, logout, user update, lock and mobile transfer events on to the shared state and UI
 * actions.
 */
package de.ixvara.tinnitracks;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.io.request.URLRequest;
import com.lorrirel.utils.io.request.URLResponse;
import com.lorrirel.views.ShadowRectView;

import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.models.remote.APIStatsFull;
import de.ixvara.tinnitracks.models.statistic.StatisticsQuarter;
import de.ixvara.tinnitracks.models.statistic.StatisticsTotal;
import de.ixvara.tinnitracks.views.bars.actionbars.ActionbarView;
import de.ixvara.tinnitracks.views.items.common.StatisticQuartalView;
import de.ixvara.tinnitracks.views.items.common.StatisticTotalView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticActivity extends MyActivity {

    private static final String TAG = "StatisticActivity";

    private ListView mListView;
    private RelativeLayout mHeaderContainer;
    private MyAdapter myAdapter;
    private ProgressBar mProgressBar;
    private ViewGroup mNoDataView;
    /**
     * Model behind both the adapter and the header; it is null until the first setStats, and until
     * then the list reports zero rows.
     */
    private StatisticsTotal mStatsModel;
    private URLRequest mStatsRequest;
    private StatisticTotalView mStatisticTotalView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_statistic);
        initUI();
    }

    @Override
    protected void initUI() {
        super.initUI();
        String title = LanguageUtils.getLocalizedString(this, R.string.STATISTICS_TITLE);
        ActionbarView mActionbar = (ActionbarView) findViewById(R.id.actionbar);
        mActionbar.setLabel(title);
        mActionbar.setBackgroundResource(R.color.white);
        mActionbar.setPrevIcon(R.drawable.icon_close_cyan);
        mActionbar.setListener(new ActionbarView.MyActionBarRegisterHandler() {

            @Override
            public void onPrevClicked(View v) {
                StatisticActivity.this.finish();
            }

        });

        mProgressBar = (ProgressBar) findViewById(R.id.progress);
        mNoDataView = (ViewGroup) findViewById(R.id.no_data_label);
        ShadowRectView balloon = (ShadowRectView) findViewById(R.id.shadow_box);
        balloon.setFillColor(Color.WHITE);
        balloon.setShadow(8, 0, 4, ContextCompat.getColor(this, R.color.colorShadow));

        // Inflated once and reused; setStats attaches it to the header container only when there
        // is more than one quarter.
        mStatisticTotalView = (StatisticTotalView) InflateUtils.inflateLayout(R.layout.item_statistic_total, this);
        mListView = (ListView) findViewById(R.id.browser_statistic);
        mHeaderContainer = new RelativeLayout(this);
        // The header container is added once, before setAdapter, as older ListView versions
        // require; after that only its children change.
        mListView.addHeaderView(mHeaderContainer);
        myAdapter = new MyAdapter();
        mListView.setAdapter(myAdapter);
    }

    @Override
    protected void onResume() {
        // The state actions are told about the resume before the superclass runs and before the
        // new fetch starts.
        getStateActions().onActivityResumed();
        super.onResume();
        requestStats();
    }

    @Override
    protected void onPause() {
        // The open fetch is dropped here; onResume starts a new one.
        setStatsRequest(null);
        super.onPause();
    }

    private void requestStats() {
        // The list and the no-data label stay hidden until the response arrives; setStats shows
        // them again.
        mProgressBar.setVisibility(View.VISIBLE);
        mNoDataView.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        // start() returns the running request, which setStatsRequest stores after cancelling any
        // earlier one.
        setStatsRequest(getRemoteAPI().requestGetStatsFullCompletion(new RemoteAPI.APIResponseListener<APIStatsFull>() {

            @Override
            public void onResponse(APIStatsFull response, String rawResponseJSON, URLResponse rawResponse) {
                // Both branches end in setStats, so a failed or empty answer still hides the
                // progress bar and takes the no-data path; clearing the stored request calls
                // cancel on the finished one and drops it.
                if (response != null) {
                    setStats(response);
                    setStatsRequest(null);
                } else {
                    setStats(null);
                    setStatsRequest(null);
                }
            }
        }).start());
    }

    private void setStatsRequest(URLRequest statsRequest) {
        URLRequest req = mStatsRequest;
        if (req != null) {
            req.cancel();
        }
        mStatsRequest = statsRequest;
    }

    private void setStats(APIStatsFull stats) {
        mProgressBar.setVisibility(View.GONE);
        // Data counts as missing when there is no response or when the response has no start
        // value.
        boolean isEmpty = stats == null || stats.getStart() == null;

        if (isEmpty) {
            // Dummy data shown behind the no-data label
            JSONObject json = null;
            try {
                json = new JSONObject("{\"start\":\"20150527\",\"quarters\":[{\"n\":2,\"year\":2015,\"first_week\":14,\"last_week\":27,\"weeks\":[{\"n\":14,\"days_therapy\":2,\"duration\":133,\"days_total\":7},{\"n\":15,\"days_therapy\":0,\"duration\":0,\"days_total\":7},{\"n\":16,\"days_therapy\":0,\"duration\":0,\"days_total\":7},{\"n\":17,\"days_therapy\":5,\"duration\":714,\"days_total\":7},{\"n\":18,\"days_therapy\":7,\"duration\":870,\"days_total\":7},{\"n\":19,\"days_therapy\":6,\"duration\":560,\"days_total\":7},{\"n\":20,\"days_therapy\":2,\"duration\":256,\"days_total\":3}]},{\"n\":1,\"year\":2015,\"first_week\":1,\"last_week\":13,\"weeks\":[{\"n\":5,\"days_therapy\":3,\"duration\":250,\"days_total\":5},{\"n\":6,\"days_therapy\":7,\"duration\":870,\"days_total\":7},{\"n\":7,\"days_therapy\":6,\"duration\":560,\"days_total\":7},{\"n\":8,\"days_therapy\":5,\"duration\":857,\"days_total\":7},{\"n\":9,\"days_therapy\":5,\"duration\":496,\"days_total\":7},{\"n\":10,\"days_therapy\":2,\"duration\":256,\"days_total\":7},{\"n\":11,\"days_therapy\":5,\"duration\":857,\"days_total\":7},{\"n\":12,\"days_therapy\":7,\"duration\":2870,\"days_total\":7},{\"n\":13,\"days_therapy\":2,\"duration\":193,\"days_total\":7}]}]} ");
                // If parsing fails, stats keeps its null or start-less value and is still passed
                // to StatisticsTotal below.
                stats = APIStatsFull.create(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (isEmpty) {
            mNoDataView.setVisibility(View.VISIBLE);
        } else {
            mNoDataView.setVisibility(View.GONE);
        }
        // The list is shown in both cases, so with no data the sample rows sit under the no-data
        // label.
        mListView.setVisibility(View.VISIBLE);

        mStatsModel = new StatisticsTotal(stats);
        List<StatisticsQuarter> quarters = mStatsModel.getQuarters();
        // The header container is emptied, and the header is set again only for more than one
        // quarter.
        mHeaderContainer.removeAllViews();
        if (quarters != null && quarters.size() > 1) {
            // Removing first is needed because setStats runs on every resume, and adding a view
            // that already has a parent throws IllegalStateException.
            mHeaderContainer.addView(mStatisticTotalView);
            mStatisticTotalView.setData(mStatsModel);
        }
        updateUI();
    }

    @Override
    public void updateUI() {
        super.updateUI();
        // The null checks let updateUI run even when initUI has not yet created the adapter or the
        // header view.
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        }
        if (mStatisticTotalView != null) {
            mStatisticTotalView.updateUI();
        }
    }

    public void onEvent(MyApplication.events.LargeTransferOnMobileConnectionCancelledEvent event) {
        // isSender drops events from any other sender, so only a cancellation sent by this
        // activity's application opens the dialog.
        if (event.isSender(getMyApplication())) {
            getUIActions().presentLargeTransferOnMobileConnectionInterruptDialog();
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogout(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidLoginUser event) {
        if (event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidLogin(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        // Unlike the login and logout handlers, the update and lock handlers also accept a null
        // event without failing.
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onUserDidUpdate(event);
        }
    }

    public void onEvent(RemoteAPI.events.RemoteAPILockUntilSuccessfulLoginWithErrorCode event) {
        if (event != null && event.isSender(getRemoteAPI())) {
            getStateActions().onRemoteAPILockUntilSuccessfulLoginWithErrorCode(event.errorCode);
        }
    }

    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The list has zero rows until a model exists, so getItem and getView are never asked
            // for rows before setStats.
            return mStatsModel == null ? 0 : mStatsModel.numberOfQuarters();
        }

        @Override
        public StatisticsQuarter getItem(int position) {
            return mStatsModel.quarterAtIndex(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused by casting convertView, and a new one is inflated from the
            // quarter row layout; each row then gets its quarter and refreshes.
            StatisticQuartalView v = convertView == null ? (StatisticQuartalView) InflateUtils.inflateLayout(R.layout.item_statistic_quartal, StatisticActivity.this) : (StatisticQuartalView) convertView;
            v.setData(getItem(position));
            v.updateUI();
            return v;
        }
    }

}
