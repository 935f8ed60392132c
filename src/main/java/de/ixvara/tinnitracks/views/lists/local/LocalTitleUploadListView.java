/*
 * Shows local music tracks in labelled sections and forwards each track's favourite, trash, upload
 * and download actions to the listener that the base upload list provides. Data comes from an
 * IndexPathModel passed to setModel: the section adapter reads section names, row counts and
 * tracks from it. Each track row is bound to a fresh view model that pairs the track with its
 * current conversion info. The adapter is attached in onFinishInflate, and the application object
 * is captured at the same moment, so the view has to be inflated from XML before rows are drawn.
 */
package de.ixvara.tinnitracks.views.lists.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.views.list.BaseSectionAdapter;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.local.LocalTrackItemView;
import de.ixvara.tinnitracks.views.lists.base.BaseUploadListView;

public class LocalTitleUploadListView extends BaseUploadListView {

    /**
     * Stays null until setModel is called. Only getSectionCount checks for null, returning 0; the
     * other adapter lookups use the model directly and rely on being asked only about sections
     * that count reports.
     */
    private IndexPathModel model;
    /**
     * Captured in init and used by getItemView to reach the music converter, so rows must not be
     * bound before onFinishInflate has run.
     */
    private MyApplication myApplication;

    /**
     * Shared by every row view. Each callback passes the tapped track straight to getListener(),
     * so the listener must be set before a row action can fire.
     */
    private final MediaHandler mHandler = new MediaHandler() {

        @Override
        public void favoriteAction(final MusicTrack track) {
            getListener().onFavoriteClick(track);
        }

        @Override
        public void trashAction(final MusicTrack track) {
            getListener().onTrashAction(track);
        }

        @Override
        public void startUploadAction(final MusicTrack track) {
            // canUpload() and getCanUploadMessage() are read when the tap happens, not when the
            // row was bound, so the listener sees the current upload permission and message.
            getListener().onStartUploadAction(track, canUpload(), getCanUploadMessage());
        }

        @Override
        public void cancelUploadAction(final MusicTrack track) {
            getListener().onCancelUploadAction(track);
        }

        @Override
        public void cancelDownloadAction(final MusicTrack track) {
            getListener().onCancelDownloadAction(track);
        }

        @Override
        public void startDownloadAction(final MusicTrack track) {
            getListener().onStartDownloadAction(track);
        }
    };

    /**
     * Each section has one header row labelled with the model's section name and no footer. Rows
     * come from the model by section and row index.
     */
    private final BaseSectionAdapter mAdapter = new BaseSectionAdapter() {
        @Override
        public View getHeaderView(final int section, final View convertView) {

            View v = convertView;
            // A new header view is inflated only when no recycled view is offered. A recycled view
            // just gets its label replaced.
            if (v == null) {
                v = (HeadRubricView) InflateUtils.inflateLayout(R.layout.head_rubric, getContext());

            }

            final String name = (String) getHeaderItem(section);

            // Set data
            final HeadRubricView tv = (HeadRubricView) v;
            tv.setLabel(name);

            return v;

        }

        @Override
        public View getItemView(final int section, final int row, final View convertView) {

            View v = convertView;

            if (v == null) {
                // The row view is subscribed to the event controller only when it is first
                // created. A recycled convertView is already subscribed, so it is not added again.
                v = (LocalTrackItemView) InflateUtils.inflateLayout(R.layout.item_upload_titel, getContext());

                // Add as subscriber to the event controller
                getEventController().addChildSubscriber((LocalTrackItemView) v);
            }

            final MusicTrack track = (MusicTrack) getItem(section, row);
            // Set data
            final LocalTrackItemView tv = (LocalTrackItemView) v;
            // Conversion info is looked up again on every bind, so a recycled row shows the state
            // of the track it now holds rather than a stale one.
            final MusicConversionInfo conversionInfoForMusicTrack = myApplication.getDataManager().getMusicConverter().getConversionInfoForMusicTrack(track);
            final MusicLibraryBaseItemViewModel musicItemViewModel = new MusicLibraryBaseItemViewModel();
            musicItemViewModel.setLocalTrack(track);
            musicItemViewModel.setConversionInfo(conversionInfoForMusicTrack);
            // The playlist source is set to the TITLE ordinal with no extra argument, the same for
            // every row of this list.
            tv.setPlaylistSource(MainActivity.PlaylistSource.TITLE.ordinal(), null);
            tv.setModel(musicItemViewModel);
            tv.setListener(mHandler);
            // Runs after the model and listener are in place, so the row draws from the data just
            // set.
            tv.updateUI(false);

            return v;

        }

        @Override
        public Object getHeaderItem(final int section) {

            return model.getSectionNameByPosition(section);

        }

        @Override
        public Object getItem(final int section, final int row) {

            return model.userItemAtRow(row, section);

        }

        @Override
        public int getHeaderViewType(final int section) {
            // Headers use type 1 and items use type 2. Type 3 belongs to footers, which hasFooter
            // never enables.
            return 1;
        }

        @Override
        public int getItemViewType(final int section, final int row) {

            return 2;

        }

        @Override
        public int getItemCount(final int section) {

            return model.getNumberOfRowsInSection(section);

        }

        @Override
        public int getSectionCount() {

            return model != null ? model.getNumberOfSections() : 0;

        }

        @Override
        public int getViewTypeCount() {

            return 1 + 2;

        }

        @Override
        public boolean isEnabled(final int section, final int row) {

            // No row is enabled as a list item, so taps are not handled at list level. User
            // actions reach the code only through the row views' callbacks into mHandler.
            return false;

        }

        @Override
        public Object getFooterItem(final int section) {

            return null;

        }

        @Override
        public View getFooterView(final int section, final View convertView) {

            return null;

        }

        @Override
        public boolean hasFooter(final int section) {

            return false;

        }

        @Override
        public boolean hasHeader(final int section) {

            return true;

        }

        @Override
        public int getFooterViewType(final int section) {

            return 3;

        }
    };

    public LocalTitleUploadListView(final Context context) {
        super(context);
    }

    public LocalTitleUploadListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalTitleUploadListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs init only after the view hierarchy is inflated, so the adapter is attached from
        // here.
        init(getContext());
    }

    private void init(final Context context) {
        myApplication = (MyApplication) context.getApplicationContext();
        setAdapter(mAdapter);
    }

    public void setModel(IndexPathModel model) {
        this.model = model;
        // Tells the adapter to redraw. Passing null empties the list, because getSectionCount then
        // returns 0.
        mAdapter.notifyDataSetChanged();
    }
}
