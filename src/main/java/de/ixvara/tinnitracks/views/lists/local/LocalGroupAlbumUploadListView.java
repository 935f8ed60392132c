/*
 * Lists local tracks grouped by album for uploading, with an album header on each section and
 * track rows that report their own actions. The IndexPathModel given to setModel supplies sections
 * and tracks; each row is bound to a freshly built view model that pairs the track with its
 * conversion info from the application's music converter. Actions fired from a row go to mHandler,
 * which passes them to the inherited listener, while the rows themselves are never enabled for
 * list clicks. After inflation a filter bar is labelled with the localized albums tab title, and
 * its taps are delegated to the listener set through setOnFilterBarClick.
 */
package de.ixvara.tinnitracks.views.lists.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.LanguageUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.views.list.BaseSectionAdapter;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.bars.actionbars.Filterbar2View;
import de.ixvara.tinnitracks.views.items.heads.HeadAlbumView;
import de.ixvara.tinnitracks.views.items.local.LocalTrackItemView;
import de.ixvara.tinnitracks.views.lists.base.BaseUploadListView;

public class LocalGroupAlbumUploadListView extends BaseUploadListView {
    private MyApplication myApplication;
    /**
     * Holds sections and tracks; null until setModel, and only getSectionCount tolerates that.
     */
    private IndexPathModel model;
    private Filterbar2View mFilterbar;
    private OnClickListener mOnFilterbarClickListener;

    /**
     * Shared bridge from row-level track actions to the inherited listener; every callback passes
     * the track through unchanged.
     */
    private final MediaHandler mHandler = new MediaHandler() {

        @Override
        public void favoriteAction(MusicTrack item) {
            getListener().onFavoriteClick(item);
        }

        @Override
        public void trashAction(MusicTrack item) {
            getListener().onTrashAction(item);
        }

        @Override
        public void startUploadAction(MusicTrack item) {
            // Upload requests also carry the inherited canUpload() flag and its message, so the
            // receiver gets the permission and the text together.
            getListener().onStartUploadAction(item, canUpload(), getCanUploadMessage());
        }

        @Override
        public void cancelUploadAction(MusicTrack item) {
            getListener().onCancelUploadAction(item);
        }

        @Override
        public void cancelDownloadAction(MusicTrack item) {
            getListener().onCancelDownloadAction(item);
        }

        @Override
        public void startDownloadAction(MusicTrack item) {
            getListener().onStartDownloadAction(item);
        }

    };

    private final BaseSectionAdapter mAdapter = new BaseSectionAdapter() {

        @Override
        public int getSectionCount() {
            if (model != null) {
                return model.getNumberOfSections();
            } else {
                return 0;
            }
        }

        @Override
        public boolean hasHeader(int section) {
            return true;
        }

        @Override
        public boolean hasFooter(int section) {
            return false;
        }

        @Override
        public Object getHeaderItem(int section) {
            // Section items are the album objects themselves rather than names, and getHeaderView
            // casts them to MusicAlbum.
            return model.getSectionItemForPosition(section);
        }

        @Override
        public Object getFooterItem(int section) {
            return null;
        }

        @Override
        public int getItemCount(int section) {
            return model.getNumberOfRowsInSection(section);
        }

        @Override
        public int getViewTypeCount() {
            // Type 1 is the album header, 2 the track row and 3 the footer, which is never
            // produced since hasFooter is false.
            return 3;
        }

        @Override
        public int getHeaderViewType(int section) {
            return 1;
        }

        @Override
        public int getFooterViewType(int section) {
            return 3;
        }

        @Override
        public int getItemViewType(int section, int position) {
            return 2;
        }

        @Override
        public boolean isEnabled(int section, int row) {
            // No row is enabled for list clicks; interaction happens through each row's
            // MediaHandler callbacks instead.
            return false;
        }

        @Override
        public View getHeaderView(int section, View convertView) {
            HeadAlbumView headAlbumView;

            if (convertView == null) {
                headAlbumView = (HeadAlbumView) InflateUtils.inflateLayout(R.layout.head_album, getContext());
                // Album headers are subscribed to the event controller, but only when first
                // inflated, so recycling does not register them twice.
                getEventController().addChildSubscriber(headAlbumView);
            } else {
                headAlbumView = (HeadAlbumView) convertView;
            }


            MusicAlbum headerItem = (MusicAlbum)getHeaderItem(section);
            headAlbumView.setItem(headerItem);
            headAlbumView.updateUI();

            return headAlbumView;
        }

        @Override
        public View getFooterView(int section, View convertView) {
            return null;
        }

        @Override
        public View getItemView(int section, int row, View convertView) {
            LocalTrackItemView localTrackItemView;
            if (convertView == null) {
                localTrackItemView = (LocalTrackItemView) InflateUtils.inflateLayout(R.layout.item_upload_album_titel, getContext());
                // As with headers, subscription happens once per inflated track view.
                getEventController().addChildSubscriber(localTrackItemView);
                convertView = localTrackItemView;
            }

            MusicTrack item = (MusicTrack) getItem(section, row);
            localTrackItemView = (LocalTrackItemView) convertView;

            // Conversion info is fetched on every bind, so a recycled row shows the current
            // track's state and never the previous one's.
            MusicConversionInfo info = myApplication.getDataManager().getMusicConverter().getConversionInfoForMusicTrack(item);
            // This local is named model and shadows the IndexPathModel field for the rest of the
            // method; getItem above already used the field.
            MusicLibraryBaseItemViewModel model = new MusicLibraryBaseItemViewModel();

            model.setLocalTrack(item);
            model.setConversionInfo(info);
            // The playlist source is given as the ordinal of TITLE, with null as the second
            // argument.
            localTrackItemView.setPlaylistSource(MainActivity.PlaylistSource.TITLE.ordinal(), null);

            localTrackItemView.setModel(model);
            // Every row is wired to the same mHandler, so all track actions in this list go to one
            // place.
            localTrackItemView.setListener(mHandler);
            localTrackItemView.updateUI(false);

            return localTrackItemView;
        }

        @Override
        public Object getItem(int section, int position) {
            return model.userItemAtRow(position, section);
        }
    };

    // ---// LIFE CYCLE //-----------------------------------------------------------------------//

    public LocalGroupAlbumUploadListView(Context context) {
        super(context);
        // Each constructor attaches the adapter right away; onFinishInflate calls init again after
        // inflation.
        init(context);
    }

    public LocalGroupAlbumUploadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocalGroupAlbumUploadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ---// CALLBACKS //------------------------------------------------------------------------//

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must contain a Filterbar2View with id filterbar, otherwise the cast
        // or setLabel fails.
        mFilterbar = (Filterbar2View)findViewById(R.id.filterbar);
        mFilterbar.setLabel(LanguageUtils.getLocalizedString(getContext(), R.string.TAB_ALBUMS));
        mFilterbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored listener is read at click time without a null check, so
                // setOnFilterBarClick must be called before the bar can be tapped.
                mOnFilterbarClickListener.onClick(view);
            }
        });

        init(getContext());
    }

    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();
        setAdapter(mAdapter);
    }


    // ---// UPDATE //----------------------------------------------------------------------------//

    public void setModel(IndexPathModel model) {
        this.model = model;
        // Refreshes the whole list from the new model; null empties it to zero sections.
        mAdapter.notifyDataSetChanged();
    }

    public void setOnFilterBarClick(OnClickListener onFilterBarClick) {
        // Because the wrapper set up in onFinishInflate reads this field on each click, the target
        // can be set or replaced after inflation.
        mOnFilterbarClickListener = onFilterBarClick;
    }

}
