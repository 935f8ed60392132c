/*
 * Base view for queue list screens. It connects item clicks on the inflated list to the
 * overridable onItemClicked, and keeps an adapter that update() notifies. The list is found only
 * in onFinishInflate, so calling setAdapter before inflation just stores the adapter. init creates
 * an event controller with no children; it runs from each constructor and again from
 * onFinishInflate.
 */
package de.ixvara.tinnitracks.views.lists.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.views.list.SectionListView;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;

public abstract class BaseQueueListView extends RelativeLayout implements EventUtils.EventSubscriber {
    protected static final String TAG = "BaseUploadListView";

    private ListView mListView;
    private BaseAdapter myAdapter;
    private MyApplication myApplication;

    private EventUtils.EventController mEventController = null;

    public BaseQueueListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaseQueueListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseQueueListView(final Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The list must have the id list and be a SectionListView, or the cast throws.
        mListView = (SectionListView)findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                onItemClicked(index);
            }
        });

        init(getContext());
    }

    private void init(final Context context) {
        // Each call replaces mEventController with a new one. Once inflation is done,
        // getEventController returns the one made in onFinishInflate.
        initEventController();
    }

    protected void onItemClicked(int index) { }

    protected void setAdapter(BaseAdapter adapter) {
        if (mListView != null) {
            mListView.setAdapter(adapter);
        }

        // The adapter is kept even when the list is not yet found, but it must not be null,
        // because update() notifies it at once.
        myAdapter = adapter;
        update();
    }

    public void setMyApplication(MyApplication application) {
        myApplication = application;
        // update dereferences myAdapter without a check, so setAdapter must run before
        // setMyApplication or update.
        update();
    }

    protected MyApplication getMyApplication() {
        return myApplication;
    }

    public void update() {
        myAdapter.notifyDataSetChanged();
    }

    private void initEventController() {
        mEventController = new EventUtils.EventController(this, null);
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
