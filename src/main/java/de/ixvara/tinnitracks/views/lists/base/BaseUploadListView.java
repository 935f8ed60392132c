/*
 * Base view for upload list screens. After inflation it connects the section list's item clicks to
 * onItemClicked, and forwards clicks on the optional lite banner and tariff reminder banner to a
 * Listener. Subclasses set the section adapter, read the upload allowance and the banner text
 * through canUpload and getCanUploadMessage, and can reach the Listener through getListener.
 * update() refreshes the adapter and whichever banners exist, and setUser passes the user to those
 * banners.
 */
package de.ixvara.tinnitracks.views.lists.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.lorrirel.utils.EventUtils;
import com.lorrirel.views.list.SectionListView;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.models.remote.APIUser;
import de.ixvara.tinnitracks.views.banner.LiteBannerView;
import de.ixvara.tinnitracks.views.banner.PaymentReminderBannerView;

public abstract class BaseUploadListView extends RelativeLayout implements EventUtils.EventSubscriber {
    protected static final String TAG = "BaseUploadListView";

    private SectionListView mListView;
    private SectionListView.SectionListAdapter myAdapter;

    private LiteBannerView mLiteBannerView;
    private PaymentReminderBannerView mTariffReminderView;

    /**
     * Created with this view as owner. The lite banner, when present, is its only child
     * subscriber.
     */
    private final EventUtils.EventController mEventController = new EventUtils.EventController(this, null);

    private Listener mListener;

    public BaseUploadListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public BaseUploadListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseUploadListView(final Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mListView = (SectionListView)findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                onItemClicked(index);
            }
        });

        // Both banners are optional in the layout. Every use of them checks for absence.
        mLiteBannerView = (LiteBannerView)findViewById(R.id.lite_banner);
        if (mLiteBannerView != null) {
            mLiteBannerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Banner clicks are ignored until setListener has supplied a listener.
                    if (mListener != null) {
                        mListener.onTariffReminderClicked(view);
                    }
                }
            });
        }

        mTariffReminderView = (PaymentReminderBannerView)findViewById(R.id.tariff_reminder_banner);
        if (mTariffReminderView != null) {
            mTariffReminderView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.onTariffReminderClicked(view);
                    }
                }
            });
        }

        // Runs initEventController again now that the banners have been looked up. The constructor
        // calls ran while mLiteBannerView was still null, so they added nothing.
        init(getContext());
    }

    private void init(final Context context) {
        initEventController();
    }

    protected void onItemClicked(int index) { }

    protected boolean canUpload() {
        // Without a lite banner, uploads are always allowed. Otherwise the banner decides whether
        // one more track may be uploaded.
        return mLiteBannerView == null || mLiteBannerView.getCanUploadAdditionalTrack();
    }

    protected String getCanUploadMessage() {
        // Returns null when the layout has no lite banner.
        return mLiteBannerView != null ? mLiteBannerView.getText() : null;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    protected Listener getListener() {
        return mListener;
    }

    protected void setAdapter(SectionListView.SectionListAdapter adapter) {
        myAdapter = adapter;
        SectionListView listView = mListView;
        if (listView != null) {
            listView.setAdapter(myAdapter);
        }
        // The adapter must not be null, since it is notified here even when the list has not been
        // found yet.
        myAdapter.notifyDataSetChanged();
    }

    public void setUser(APIUser user) {
        // Either banner may be absent from the layout; absent banners are skipped here and in update().
        if (mLiteBannerView != null) mLiteBannerView.setUser(user);
        if (mTariffReminderView != null) mTariffReminderView.setUser(user);
    }

    public void update() {
        // Requires setAdapter to have run first, because myAdapter is used without a null check.
        myAdapter.notifyDataSetChanged();
        if (mLiteBannerView != null) mLiteBannerView.updateUI();
        if (mTariffReminderView != null) mTariffReminderView.updateUI();
    }

    private void initEventController() {
        if (mLiteBannerView != null) {
            mEventController.addChildSubscriber(mLiteBannerView);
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

    /**
     * Callbacks for list and banner actions. Within this class only onTariffReminderClicked is
     * called, from either banner. Subclasses reach the other callbacks through getListener.
     */
    public interface Listener {
        void onStartUploadAction(MusicTrack mediaTrack, boolean forceUpload, String originBannerText);
        void onCancelUploadAction(MusicTrack mediaTrack);

        void onStartDownloadAction(MusicTrack mediaTrack);
        void onCancelDownloadAction(MusicTrack mediaTrack);

        void onTrashAction(MusicTrack mediaTrack);
        void onFavoriteClick(MusicTrack mediaTrack);

        void onTariffReminderClicked(View view);
    }
}
