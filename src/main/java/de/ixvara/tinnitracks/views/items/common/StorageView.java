/*
 * Shows the name of the user storage. While the music downloader reports valid, it also shows free
 * and total memory; otherwise it shows an icon. update reads everything from the MyApplication
 * given to setMyApplication and does nothing before that is set. An EventController owned by the
 * view starts listening when the view is attached to a window and stops when it is detached.
 * Media-changed and music-location-changed events from that same application instance call update
 * again.
 */
package de.ixvara.tinnitracks.views.items.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.storage.AndroidDataStorage;
import com.lorrirel.utils.storage.DiskStorageUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;

public class StorageView extends RelativeLayout implements EventUtils.EventSubscriber {
    /**
     * Created by init; onFinishInflate calls init again, so the controller present at attach time
     * is the one started and stopped.
     */
    private EventUtils.EventController mEventController = null;

    private MyApplication myApplication;
    private TextView mPathView;
    private ImageView mIconView;
    private TextView mAvailableView;

    public StorageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public StorageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPathView = (TextView) findViewById(R.id.path);
        mIconView = (ImageView) findViewById(R.id.icon);
        mAvailableView = (TextView) findViewById(R.id.storage_available);

        init(getContext());
    }

    private void init(Context context) {
        initEventController();
    }

    /**
     * Setting the application refreshes the view at once instead of waiting for an event.
     */
    public void setMyApplication(MyApplication myApplication) {
        this.myApplication = myApplication;
        update();
    }

    public void update() {
        if (myApplication != null) {
            AndroidDataStorage userStorage = myApplication.getUserStorage();
            // Decides which of the two displays is shown: memory figures when valid, the icon
            // otherwise.
            boolean mountable = myApplication.getDataManager().getMusicDownloader().isValid();

            // Without a user storage nothing is changed, so the previous display stays.
            if (userStorage != null) {
                if (mPathView != null) {
                    mPathView.setText(userStorage.getName());
                }

                if (mountable) {
                    long available = userStorage.getFreeMemory();
                    long total = userStorage.getTotalMemory();
                    // Both sizes go through bytesToHuman and are joined as "available /total".
                    String availableInfo = DiskStorageUtils.bytesToHuman(available) + " /" + DiskStorageUtils.bytesToHuman(total);

                    mIconView.setVisibility(View.GONE);
                    mAvailableView.setText(availableInfo);
                    mAvailableView.setVisibility(View.VISIBLE);
                } else {
                    mIconView.setVisibility(View.VISIBLE);
                    mAvailableView.setVisibility(View.GONE);
                    // Clears the text so a hidden view keeps no stale memory figures.
                    mAvailableView.setText(null);
                }
            }
        }
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Listening is tied to window attachment and paired with the stop in onDetachedFromWindow.
        mEventController.startListeningToEvents();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mEventController.stopListeningToEvents();
    }

    public void onEvent(MyApplication.events.MyApplicationMediaChangedEvent event) {
        // Only events sent by this view's own application instance trigger a refresh.
        if (event.isSender(myApplication)) {
            update();
        }
    }

    public void onEvent(MyApplication.events.MyApplicationMusicLocationChangedEvent event) {
        if (event.isSender(myApplication)) {
            update();
        }
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber eventSubscriber) {

    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber eventSubscriber) {

    }

    private void initEventController() {
        mEventController = new EventUtils.EventController(this);
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }
}
