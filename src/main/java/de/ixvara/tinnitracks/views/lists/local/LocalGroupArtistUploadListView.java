/*
 * Lists local tracks grouped by artist for uploading, with each section topped by an album-style
 * header and filled with track rows. An IndexPathModel passed to setModel supplies both the
 * section items, cast to MusicAlbum, and the tracks; each bound row gets a new view model holding
 * the track and its conversion info from the music converter. Row actions travel through the
 * shared mHandler to the inherited listener, and list-level clicks are disabled for every row.
 * Once inflated, a filter bar is labelled with the localized artists tab title and sends its taps
 * to the listener set through setOnFilterBarClick.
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

public class LocalGroupArtistUploadListView extends BaseUploadListView {
    private MyApplication myApplication;
    /**
     * Sections and tracks come from here; it starts null, and only getSectionCount checks for
     * that.
     */
    private IndexPathModel model;
    private Filterbar2View mFilterbar;
    private OnClickListener mOnFilterbarClickListener;

    /**
     * Passes each track action from a row straight to the inherited listener with the same track.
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
            // Starting an upload also sends the inherited canUpload() result and
            // getCanUploadMessage(), giving the receiver both the flag and its message.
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
            // Headers take the section item itself, which getHeaderView expects to be a MusicAlbum
            // even in this artist grouping.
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
            // Types: 1 for the album header, 2 for track rows and 3 for footers, though hasFooter
            // returning false means none are shown.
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
            // Every row returns false, so list taps never reach a row; rows act only through their
            // MediaHandler.
            return false;
        }

        @Override
        public View getHeaderView(int section, View convertView) {
            HeadAlbumView headAlbumView;

            if (convertView == null) {
                headAlbumView = (HeadAlbumView) InflateUtils.inflateLayout(R.layout.head_album, getContext());
                // A fresh header is subscribed once to the event controller; a recycled one is
                // only rebound below.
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
                localTrackItemView = (LocalTrackItemView) InflateUtils.inflateLayout(R.layout.item_upload_artist_titel, getContext());
                // A track view is registered with the event controller when first inflated and
                // never again on reuse.
                getEventController().addChildSubscriber(localTrackItemView);
                convertView = localTrackItemView;
            }

            MusicTrack item = (MusicTrack) getItem(section, row);
            localTrackItemView = (LocalTrackItemView) convertView;

            // Looked up on every bind so that reused rows reflect the conversion state of the
            // track now shown.
            MusicConversionInfo info = myApplication.getDataManager().getMusicConverter().getConversionInfoForMusicTrack(item);
            // From here on, model means this per-row view model, shadowing the IndexPathModel
            // field.
            MusicLibraryBaseItemViewModel model = new MusicLibraryBaseItemViewModel();

            model.setLocalTrack(item);
            model.setConversionInfo(info);
            // Passes TITLE's ordinal as the playlist source, with null as the second argument.
            localTrackItemView.setPlaylistSource(MainActivity.PlaylistSource.TITLE.ordinal(), null);

            localTrackItemView.setModel(model);
            // One handler instance serves every row, so all track actions in this list funnel into
            // mHandler.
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

    public LocalGroupArtistUploadListView(Context context) {
        super(context);
        // The adapter is attached during construction; onFinishInflate calls init a second time
        // once inflation ends.
        init(context);
    }

    public LocalGroupArtistUploadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocalGroupArtistUploadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ---// CALLBACKS //------------------------------------------------------------------------//

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Requires a Filterbar2View with id filterbar in the inflated layout; if it is absent, the
        // next call fails.
        mFilterbar = (Filterbar2View) findViewById(R.id.filterbar);
        mFilterbar.setLabel(LanguageUtils.getLocalizedString(getContext(), R.string.TAB_ARTISTS));
        mFilterbar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dereferenced at tap time with no null check, so a listener must be set through
                // setOnFilterBarClick first.
                mOnFilterbarClickListener.onClick(view);
            }
        });

        init(getContext());
    }

    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();
        setAdapter(mAdapter);
    }



    public void setOnFilterBarClick(OnClickListener onFilterBarClick) {
        // The click wrapper reads this field at tap time, so setting it after inflation still
        // takes effect.
        mOnFilterbarClickListener = onFilterBarClick;
    }
    // ---// UPDATE //----------------------------------------------------------------------------//

    public void setModel(IndexPathModel model) {
        this.model = model;
        // The list requeries everything from the new model; a null model leaves zero sections.
        mAdapter.notifyDataSetChanged();
    }


}
