/*
 * Three-page stats pager with the quota, history and overview views as pages, a bullet indicator,
 * and two round icon buttons. All three page views are inflated once in init, and the adapter
 * hands the same instances to the ViewPager. The current page index is kept in a static field
 * shared by every instance: a page the user selects is stored there and announced with
 * SharedScrollOffsetDidChange, and every other instance jumps to that page without animation.
 * Theme and color mode decide the text color and button images when updateUI runs. Clicks from the
 * children and buttons are forwarded to the CommonActionHandler.
 */
package de.ixvara.tinnitracks.views.statistic;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.utils.InflateUtils;
import com.lorrirel.views.BulletIndicatorView;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.CommonActionHandler;

import java.util.Arrays;

public class StatsPagerView extends RelativeLayout implements EventUtils.EventSubscriber {
    public static final String TAG = "PlayerStatisticView";

    /**
     * Must match both the bullet count and the three positions the adapter maps to views.
     */
    private static final int PAGE_COUNT = 3;

    private static final int STATS_ICON_GREEN = R.drawable.icon_statistic_green;
    private static final int STATS_ICON_WHITE = R.drawable.icon_statistic_white;
    private static final int SENNHEISER_ICON_BLUE = R.drawable.icon_sennheiser;
    private static final int SENNHEISER_ICON_WHITE = R.drawable.icon_sennheiser_white;

    private static final int STATS_BG_DARK = R.drawable.circle_dark;
    private static final int STATS_BG_LIGHT = R.drawable.circle_light;
    private static final int STATS_BG_GREEN = R.drawable.circle_border_green;

    private static final int SENNHEISER_BG_DARK = R.drawable.circle_dark;
    private static final int SENNHEISER_BG_LIGHT = R.drawable.circle_light;
    private static final int SENNHEISER_BG_BLUE = R.drawable.circle_border_blue;

    /**
     * Value 1 selects white icons on plain circles; any other value selects colored icons on
     * bordered circles. It is applied only on the next updateUI.
     */
    private int mColorMode = 0;

    private ViewPager mViewPager;
    private CommonActionHandler mListener;
    private StatsPagerQuotaView mQuotaView;
    private StatsPagerHistoryView mHistoryView;
    private StatsPagerOverviewView mOverviewView;
    private BulletIndicatorView mBulletView;
    /**
     * Starts false, so page selections are not stored or announced until applyPageIndex has run
     * once.
     */
    private boolean mShouldFireDidScrollNotification;

    private ImageView mStatisticButton;
    private ImageView mSennheiserButton;

    /**
     * Starts null; the first setTheme with a non-null value therefore always runs updateUI.
     */
    private StatsPagerQuotaView.StatsViewTheme mTheme;

    public StatsPagerView(Context context) {
        super(context);
    }

    public StatsPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        init(getContext());
    }

    private Activity getActivity() {
        // Walks the ContextWrapper chain because the view's context may wrap the activity; returns
        // null when no Activity is found.
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    private void init(Context aContext) {

        int activeColor = ContextCompat.getColor(aContext, R.color.colorBullet1);
        int passiveColor = ContextCompat.getColor(aContext, R.color.colorBullet2);

        // quota view

        mQuotaView = (StatsPagerQuotaView) InflateUtils.inflateLayout(R.layout.view_stats_quota, getContext());
        // The badge opens the menu only when the host activity is a MainActivity; otherwise the
        // click does nothing.
        mQuotaView.setOnBadgeClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && (activity instanceof MainActivity)) {
                    ((MainActivity) activity).openMenu();
                }
            }
        });
        mQuotaView.setPlaybackActionListener(new DayQuotaView.DayQuotaViewDelegate() {
            @Override
            public void dayQuotaViewPlaybackAction(DayQuotaView aView) {
                if (mListener != null) {
                    mListener.dayQuotaViewPlaybackAction(aView);
                }
            }
        });

        // history view

        mHistoryView = (StatsPagerHistoryView) InflateUtils.inflateLayout(R.layout.view_stats_pager_history, getContext());

        // overview view

        mOverviewView = (StatsPagerOverviewView) InflateUtils.inflateLayout(R.layout.view_stats_overview, getContext());
        // A click on the rating text is reported to the handler as a video button click.
        mOverviewView.setListener(new StatsPagerOverviewView.StatsPagerOverviewListener() {
            @Override
            public void onRatingTextClicked(View v) {
                if (mListener != null) {
                    mListener.onVideoButtonClicked(v);
                }
            }
        });

        mBulletView = (BulletIndicatorView) findViewById(R.id.player_statistic_pager_bullets);
        mBulletView.setCount(PAGE_COUNT);
        mBulletView.setActiveColor(activeColor);
        mBulletView.setPassiveColor(passiveColor);

        // view pager

        mViewPager = (ViewPager) findViewById(R.id.player_statistic_pager);
        // The adapter serves the views inflated above, so they must exist before it is set.
        mViewPager.setAdapter(new MyPagerAdapter());

        mStatisticButton = (ImageView) findViewById(R.id.statistic_button);
        mStatisticButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onStatisticClicked(v);
                }
            }
        });

        mSennheiserButton = (ImageView) findViewById(R.id.sennheiser_button);
        mSennheiserButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onSennheiserClicked(v);
                }
            }
        });

        // setup event controller

        initEventController();
    }

    private final ViewPager.OnPageChangeListener mViewPagerListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            mViewPager.setCurrentItem(position);
            // The bullets follow the new page before the change is announced to other pagers.
            mBulletView.setPosition(position);
            fireDidScrollNotification();
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // setup view pager

        mViewPager.addOnPageChangeListener(mViewPagerListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        mViewPager.removeOnPageChangeListener(mViewPagerListener);

        super.onDetachedFromWindow();
    }

    /* Paging */

    private static int mStatsPagerViewSharedPageIndex = 0;

    private void applyPageIndex(int aIndex) {
        // ViewPager calls onPageSelected when setCurrentItem changes the page. Turning the flag
        // off stops that call from storing the index and posting again, so pagers don't keep
        // echoing the change back to each other.
        mShouldFireDidScrollNotification = false;
        mViewPager.setCurrentItem(aIndex, false);
        mBulletView.setPosition(aIndex);
        mShouldFireDidScrollNotification = true;
    }

    public void setHandler(CommonActionHandler aListener) {
        mListener = aListener;
    }

    /* State handling */

    public void reInitState() {
        mQuotaView.reInitState();
    }

    public void updateState() {
        mQuotaView.updateState();
    }

    public void updateUI() {
        int textColor = Color.WHITE;
        // LIGHT gives black text; DARK or an unset theme gives white.
        if (mTheme == StatsPagerQuotaView.StatsViewTheme.LIGHT) {
            textColor = Color.BLACK;
        }

        // quota

        mQuotaView.setTheme(mTheme);
        mQuotaView.updateUI();

        // overview

        mOverviewView.setTextColor(textColor);
        mOverviewView.updateUI();

        // history

        mHistoryView.setTextColor(textColor);
        mHistoryView.updateUI();

        // reapply current page

        applyPageIndex(mStatsPagerViewSharedPageIndex);

        // color

        if (mColorMode == 1) {
            if (mTheme == StatsPagerQuotaView.StatsViewTheme.LIGHT) {
                mSennheiserButton.setImageResource(SENNHEISER_ICON_WHITE);
                mSennheiserButton.setBackgroundResource(SENNHEISER_BG_DARK);
                mStatisticButton.setImageResource(STATS_ICON_WHITE);
                mStatisticButton.setBackgroundResource(STATS_BG_DARK);
            } else {
                mSennheiserButton.setImageResource(SENNHEISER_ICON_WHITE);
                mSennheiserButton.setBackgroundResource(SENNHEISER_BG_LIGHT);
                mStatisticButton.setImageResource(STATS_ICON_WHITE);
                mStatisticButton.setBackgroundResource(STATS_BG_LIGHT);
            }
        } else {
            mSennheiserButton.setImageResource(SENNHEISER_ICON_BLUE);
            mSennheiserButton.setBackgroundResource(SENNHEISER_BG_BLUE);
            mStatisticButton.setImageResource(STATS_ICON_GREEN);
            mStatisticButton.setBackgroundResource(STATS_BG_GREEN);
        }
    }

    public void setTheme(StatsPagerQuotaView.StatsViewTheme aTheme) {
        // Only a real change triggers the full refresh, so setting the same theme again redraws
        // nothing.
        if (mTheme != aTheme) {
            this.mTheme = aTheme;
            updateUI();
        }
    }

    public void setColorMode(int aColorMode) {
        // Doesn't redraw; callers need updateUI or a theme change to see the new icons.
        this.mColorMode = aColorMode;
    }

    /* Event Handling */

    private EventUtils.EventController mEventController = null;

    private void initEventController() {
        // Lists the overview and history views with this view, so it must run after they are
        // inflated in init. The quota view is not listed; it registers itself when attached.
        mEventController = new EventUtils.EventController(this, Arrays.asList(
                new EventUtils.EventSubscriber[]{mOverviewView, mHistoryView}));
    }

    @Override
    public EventUtils.EventController getEventController() {
        return mEventController;
    }

    private void fireDidScrollNotification() {
        if (!mShouldFireDidScrollNotification) {
            return;
        }

        // The index is stored before posting, so receivers read the new value in applyPageIndex.
        mStatsPagerViewSharedPageIndex = mViewPager.getCurrentItem();
        EventUtils.post(new SharedScrollOffsetDidChange(this));
    }

    public static final class SharedScrollOffsetDidChange extends EventUtils.SenderEvent<StatsPagerView> {
        public SharedScrollOffsetDidChange(StatsPagerView aSender) {
            super(aSender);
        }
    }

    public void onEvent(SharedScrollOffsetDidChange aEvent) {
        // The pager that sent the event ignores it; every other pager jumps to the shared index
        // without animating or posting again.
        if (aEvent.isSender(this)) {
            return;
        }
        applyPageIndex(mStatsPagerViewSharedPageIndex);
    }

    @Override
    public void onRegister(EventUtils.EventSubscriber aSubscriber) {
    }

    @Override
    public void onUnregister(EventUtils.EventSubscriber aSubscriber) {
    }

    /* Page Adapter */

    private class MyPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public Object instantiateItem(ViewGroup aContainer, int aPosition) {
            View layout;

            // Position 0 is quota, 1 history and 2 overview; any other position also falls back to
            // the quota view.
            switch (aPosition) {
                case 1:
                    layout = mHistoryView;
                    break;
                case 2:
                    layout = mOverviewView;
                    break;
                case 0:
                default:
                    layout = mQuotaView;
                    break;
            }

            // The same view instance is added every time its page is instantiated.
            aContainer.addView(layout, 0);

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup aContainer, int aPosition, Object aObject) {
            // The view stays held in its field, so a later instantiateItem adds the same instance
            // again.
            aContainer.removeView((View) aObject);
        }

        @Override
        public boolean isViewFromObject(View aView, Object aObject) {
            // Identity comparison works because each page object is the page view itself.
            return aView == aObject;
        }
    }
}
