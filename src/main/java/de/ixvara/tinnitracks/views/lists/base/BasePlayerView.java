/*
 * Builds a shared header for player list screens: after inflation it stacks a statistics pager, a
 * lite-user banner, a tariff reminder banner, a hidden headline view and a library notice into one
 * vertical LinearLayout, and sets up the conversion queue button found in the inflated layout.
 * Subclasses reach the header through getHeaderLayout and addHeaderView, and supply list behavior
 * through the abstract methods. Each event handler ends in updateUI, which refreshes the children
 * and then calls the subclass's updateListUI. The child fields stay null until onFinishInflate
 * runs init, so members that use them without a check need inflation to have finished.
 */
package de.ixvara.tinnitracks.views.lists.base;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lorrirel.receivers.ConnectivityStateReceiver;
import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.InflateUtils;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.api.RemoteAPI;
import de.ixvara.tinnitracks.listener.CommonActionHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.views.ConversionQueueButton;
import de.ixvara.tinnitracks.views.LibraryNoticeView;
import de.ixvara.tinnitracks.views.banner.LiteBannerView;
import de.ixvara.tinnitracks.views.banner.PaymentReminderBannerView;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.statistic.StatsPagerQuotaView;
import de.ixvara.tinnitracks.views.statistic.StatsPagerView;

import java.util.Arrays;
import java.util.List;

/**
 * BasePlayerView:
 * <p/>
 * sets the shared player layout (statistics, banners, tariff reminder view, library notices)
 */

abstract public class BasePlayerView extends RelativeLayout implements EventUtils.EventSubscriber {
    public static final String TAG = "BasePlayerView";

    /**
     * Built when the field is initialized, with this view as owner. initEventController adds the
     * statistics view, the queue button and the lite banner to it as children.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this);

    private LinearLayout mHeaderLayout;
    private StatsPagerView mStatisticView;
    private ConversionQueueButton mConversionQueueButton;
    private LiteBannerView mLiteBannerView;
    private PaymentReminderBannerView mTariffReminderView;
    private HeadRubricView mHeadRubricView;
    private LibraryNoticeView mLibraryNoticeView;

    private MyApplication myApplication;

    private CommonActionHandler mCommonActionHandler;
    private MusicLibrary mLibrary;

    /**
     * No constructor builds any children. Setup waits for onFinishInflate, so that findViewById
     * can see the inflated conversion queue button.
     */
    public BasePlayerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public BasePlayerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePlayerView(final Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();

        // The user is read once here for both banners. Later, updateUI gives both banners the
        // current user from RemoteAPI.
        APIUser user = myApplication.getRemoteAPI().getUser();

        int colorId = ContextCompat.getColor(context, R.color.colorStatsBackground);
        mStatisticView = (StatsPagerView) InflateUtils.inflateLayout(R.layout.view_stats_pager, context);
        mStatisticView.setBackgroundColor(colorId);
        mStatisticView.setTheme(StatsPagerQuotaView.StatsViewTheme.LIGHT);

        // The button must exist in this view's inflated layout with this id. If it is absent, the
        // calls that follow throw a NullPointerException.
        mConversionQueueButton = (ConversionQueueButton) findViewById(R.id.conversion_queue_button);
        mConversionQueueButton.setSynchronizeVisibility(false);
        mConversionQueueButton.setActiveImageName(R.drawable.icon_upload_cyan);
        mConversionQueueButton.setInactiveImageName(R.drawable.icon_upload_cyan);
        mConversionQueueButton.setShadowEnabled(true);

        mConversionQueueButton.setLibrary(myApplication.getDataManager().getMusicLibrary());
        mConversionQueueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The handler may be unset, so clicks that come before setCommonActionHandler do
                // nothing.
                if (mCommonActionHandler != null) {
                    mCommonActionHandler.onAddClicked(v);
                }
            }
        });

        mHeaderLayout = new LinearLayout(context);
        mHeaderLayout.setOrientation(LinearLayout.VERTICAL);
        mHeaderLayout.addView(mStatisticView);

        mLiteBannerView = (LiteBannerView) InflateUtils.inflateLayout(R.layout.banner_lite_user, context);
        mLiteBannerView.setUser(user);
        // The lite banner and the tariff reminder banner both send their clicks to
        // onTariffReminderClicked on the same handler.
        mLiteBannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCommonActionHandler != null) {
                    mCommonActionHandler.onTariffReminderClicked(view);
                }
            }
        });
        mLiteBannerView.setUser(myApplication.getRemoteAPI().getUser());
        mHeaderLayout.addView(mLiteBannerView);

        mTariffReminderView = (PaymentReminderBannerView) InflateUtils.inflateLayout(R.layout.banner_tarifff_reminder, context);
        mTariffReminderView.setUser(user);
        mTariffReminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mCommonActionHandler != null) {
                    mCommonActionHandler.onTariffReminderClicked(view);
                }
            }
        });

        mHeaderLayout.addView(mTariffReminderView);

        // The headline starts hidden. setHeadline only changes its label, never its visibility.
        mHeadRubricView = (HeadRubricView) InflateUtils.inflateLayout(R.layout.head_rubric, getContext());
        mHeadRubricView.setVisibility(GONE);
        addHeaderView(mHeadRubricView);

        // LibraryNoticeView is attached as last view
        mLibraryNoticeView = (LibraryNoticeView) InflateUtils.inflateLayout(R.layout.view_library_notice, getContext());
        addHeaderView(mLibraryNoticeView);

        initEventController();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Repositions the queue button after every measure pass, because its position depends on
        // the heights just measured for the button and the statistics view. A y of 0 gives no
        // lower bound below the top.
        updateAddButtonPosition(true, 0);
    }

    protected MyApplication getMyApplication() {
        return myApplication;
    }

    protected RemoteAPI getRemoteAPI() {
        return myApplication.getRemoteAPI();
    }

    protected abstract void onListItemClick(final int index);

    protected abstract void onListItemLongClick(final int index);

    /**
     * Null views are ignored. Any other view is appended below what the header already holds,
     * which after init means below the library notice.
     */
    public void addHeaderView(final View view) {
        if (view != null) {
            mHeaderLayout.addView(view);
        }
    }

    public LinearLayout getHeaderLayout() {
        return mHeaderLayout;
    }

    protected void showFavoriteNotice(boolean show) {
        LibraryNoticeView libraryNoticeView = mLibraryNoticeView;
        if (libraryNoticeView != null) {
            libraryNoticeView.showFavoriteNotice(show);
        }
    }

    protected void setHeadline(String title) {
        HeadRubricView headRubricView = mHeadRubricView;
        if (headRubricView != null) {
            headRubricView.setLabel(title);
        }
    }

    //////////////////////////////////////////////////////////////////////////////
    /// Public Interface
    //////////////////////////////////////////////////////////////////////////////

    public void setCommonActionHandler(CommonActionHandler handler) {
        // Requires init to have run, because mStatisticView is used here without a null check. The
        // same handler also receives the clicks from the queue button and both banners.
        mCommonActionHandler = handler;
        mStatisticView.setHandler(handler);
    }

    public void setLibrary(MusicLibrary library) {
        mLibrary = library;
    }

    public void reInitState() {
        if (mStatisticView != null) {
            mStatisticView.reInitState();
        }
    }

    public void updateState() {
        if (mStatisticView != null) {
            mStatisticView.updateState();
        }
    }

    /**
     * Refreshes each child in turn, skipping null ones, and ends with the subclass's updateListUI.
     */
    public void updateUI() {
        if (mStatisticView != null) {
            mStatisticView.updateUI();
        }

        if (mConversionQueueButton != null) {
            mConversionQueueButton.updateBadgeContentAnimated(false);
        }

        if (mLiteBannerView != null) {
            mLiteBannerView.setUser(getRemoteAPI().getUser());
        }

        if (mTariffReminderView != null) {
            mTariffReminderView.setUser(getRemoteAPI().getUser());
        }

        if (mLibraryNoticeView != null) {
            // mLibrary is read without a null check, so setLibrary must be called before the first
            // updateUI. With no remote media, both notices show. With media but zero titles, only
            // the no-items notice shows. With media and, say, 3 titles, neither notice shows.
            boolean hasMedia = mLibrary.hasRemoteMedia();
            boolean hasItems = hasMedia && mLibrary.getModel().getTitles().size() > 0;
            mLibraryNoticeView.showNoLibraryNotice(!hasMedia);
            mLibraryNoticeView.showNoItemsInLibraryNotice(!hasItems);
        }

        updateListUI();
    }

    abstract protected void updateListUI();

    private void initEventController() {
        // Only the statistics view is in this list. The queue button and the lite banner are added
        // one by one below, which gives three child subscribers.
        List<EventUtils.EventSubscriber> subscribers = Arrays.<EventUtils.EventSubscriber>asList(mStatisticView);

        for (EventUtils.EventSubscriber subscriber : subscribers) {
            mEventController.addChildSubscriber(subscriber);
        }

        mEventController.addChildSubscriber(mConversionQueueButton);
        mEventController.addChildSubscriber(mLiteBannerView);
    }

    protected void updateAddButtonPosition(boolean showAddButton, float y) {

        if (showAddButton) {

            float btnHeight = mConversionQueueButton.getMeasuredHeight();

            // center the button vertically on the lower edge of the statistics view, but not above the given y
            float centeredY = mStatisticView.getMeasuredHeight() + mHeaderLayout.getY() + y - btnHeight / 2.0f;
            // Example: a statistics height of 200, a header Y of 0, y of 0 and a button height of
            // 60 give 200 + 0 + 0 - 30 = 170, and max(0, 170) keeps 170. With y of 300 the result
            // is 470. With showAddButton false, the button is placed at y unchanged.
            mConversionQueueButton.setY(Math.max(y, centeredY));
        } else {
            mConversionQueueButton.setY(y);
        }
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

    public void onEvent(final MusicLibrary.events.MusicLibraryDidUpdateModelEvent event) {
        // Only updates sent by the library passed to setLibrary trigger a refresh.
        if (event.isSender(mLibrary)) {
            updateUI();
        }
    }

    public void onEvent(final ConnectivityStateReceiver.ConnectivityChangeEvent event) {
        // Connectivity changes trigger a refresh without any check on who sent them.
        updateUI();
    }

    public void onEvent(final RemoteAPI.events.RemoteAPIDidUpdateUser event) {
        // User updates and logouts trigger a refresh only when sent by the application's
        // RemoteAPI, so that the banners pick up the new user.
        if (event.isSender(getRemoteAPI())) {
            updateUI();
        }
    }

    public void onEvent(final RemoteAPI.events.RemoteAPIDidLogoutUser event) {
        if (event.isSender(getRemoteAPI())) {
            updateUI();
        }
    }

    public void onEvent(final MyApplication.events.MyApplicationMediaChangedEvent event) {
        // Media and music location changes trigger a refresh only when sent by this view's
        // application.
        if (event.isSender(getMyApplication())) {
            updateUI();
        }
    }

    public void onEvent(final MyApplication.events.MyApplicationMusicLocationChangedEvent event) {
        if (event.isSender(getMyApplication())) {
            updateUI();
        }
    }
}
