/*
 * Shows the music library as a sectioned list of tracks under header rows, built from an
 * index-path model that updateListUI rebuilds from the library passed to setLibrary. A section
 * adapter reads the section count, header labels and rows from that model. Each row view is
 * inflated once per recycled view, wired to a MediaHandler that forwards favorite, trash, upload
 * and download actions to the MusicTrackActionHandler, and refilled with fresh conversion info on
 * every bind. Taps and long presses are shifted by one to skip the header layout at list position
 * 0, then resolved to a track and passed to the action handler. setLibrary must come before
 * updateListUI.
 */
package de.ixvara.tinnitracks.views.lists.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.views.list.BaseSectionAdapter;
import com.lorrirel.views.list.SectionListView;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.player.PlayerTitleItemView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;

import java.util.ArrayList;

public class PlayerTitleListView extends BasePlayerView {
    protected static final String TAG = "PlayerTitleListView";

    /**
     * Playlist source for this list; item views receive its ordinal, and musicTrackAction receives
     * the enum itself.
     */
    private static final MainActivity.PlaylistSource SOURCE = MainActivity.PlaylistSource.TITLE;

    private SectionListView mListView;

    private MusicLibrary mLibrary;
    /**
     * Null until the first updateListUI. getSectionCount returns 0 while it is null, so the list
     * stays empty and the other adapter callbacks, which use the model without a check, are not
     * reached for any section.
     */
    private IndexPathModel mModel;
    private MusicTrackActionHandler mMusicTrackActionHandler;

    /**
     * Shared by every row view and forwarding each action unchanged. It calls
     * mMusicTrackActionHandler without a null check, so setMusicTrackActionHandler has to run
     * before any row can fire an action.
     */
    private final MediaHandler mMediaHandler = new MediaHandler() {
        @Override
        public void favoriteAction(MusicTrack music) {
            mMusicTrackActionHandler.toggleFavorite(music);
        }

        @Override
        public void trashAction(MusicTrack music) {
            mMusicTrackActionHandler.trash(music);
        }

        @Override
        public void startUploadAction(MusicTrack music) {
            mMusicTrackActionHandler.startUploadOf(music);
        }

        @Override
        public void cancelUploadAction(MusicTrack music) {
            mMusicTrackActionHandler.cancelUploadOf(music);
        }

        @Override
        public void cancelDownloadAction(MusicTrack music) {
            mMusicTrackActionHandler.cancelDownloadOf(music);
        }

        @Override
        public void startDownloadAction(MusicTrack music) {
            mMusicTrackActionHandler.startDownloadOf(music);
        }
    };

    private final BaseSectionAdapter mAdapter = new BaseSectionAdapter() {
        @Override
        public int getSectionCount() {
            return mModel != null ? mModel.getNumberOfSections() : 0;
        }

        @Override
        public int getItemCount(int section) {
            // Only asked for sections below getSectionCount, which is positive only once mModel is
            // set.
            return mModel.getNumberOfRowsInSection(section);
        }

        @Override
        public boolean hasHeader(int section) {
            return true;
        }

        @Override
        public Object getHeaderItem(int section) {
            return mModel.getSectionNameByPosition(section);
        }

        @Override
        public boolean isEnabled(int section, int row) {
            // row -1 denotes the section header
            return (row != -1);
        }

        @Override
        public boolean hasFooter(int section) {
            return false;
        }

        @Override
        public Object getFooterItem(int section) {
            return null;
        }

        @Override
        public Object getItem(int section, int row) {
            // The model takes row first and section second, which is the reverse of this method's
            // parameters.
            return mModel.userItemAtRow(row, section);
        }

        @Override
        public View getFooterView(int section, View convertView) {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // Headers, items and footers each get their own view type, so a recycled view is only
            // handed back for the same kind of row and the casts in getHeaderView and getItemView
            // hold.
            return 3;
        }

        @Override
        public int getHeaderViewType(int section) {
            return 1;
        }

        @Override
        public int getItemViewType(int section, int position) {
            return 2;
        }

        @Override
        public int getFooterViewType(int section) {
            return 3;
        }

        @Override
        public View getHeaderView(int section, View convertView) {
            if (convertView == null) {
                // Inflated only when no recycled header exists; a recycled one keeps its view and
                // only gets a new label.
                convertView = (HeadRubricView) InflateUtils.inflateLayout(R.layout.head_rubric, PlayerTitleListView.this.getContext());
            }

            String label = (String)getHeaderItem(section);

            HeadRubricView rubricView = (HeadRubricView) convertView;
            rubricView.setLabel(label);

            return rubricView;
        }

        @Override
        public View getItemView(int section, int row, View convertView) {
            if (convertView == null) {
                // The setup in this block runs only when a view is first inflated. Each row view
                // is therefore subscribed to the event controller once, however often it is
                // rebound to another track.
                convertView = (PlayerTitleItemView) InflateUtils.inflateLayout(R.layout.item_player_title, PlayerTitleListView.this.getContext());
                PlayerTitleItemView itemView = (PlayerTitleItemView)convertView;
                itemView.setPlaylistSource(SOURCE.ordinal(),null);
                itemView.setListener(mMediaHandler);
                getEventController().addChildSubscriber(itemView);
            }

            PlayerTitleItemView titleItemView = (PlayerTitleItemView)convertView;

            MusicTrack musicTrack = (MusicTrack)getItem(section, row);
            // Looked up on every bind, not cached, so a rebound row shows the current conversion
            // state of its new track.
            MusicConversionInfo conversionInfo = getMyApplication().getDataManager().getMusicConverter().getConversionInfoForMusicTrack(musicTrack);
            MusicLibraryBaseItemViewModel model = new MusicLibraryBaseItemViewModel();
            model.setLocalTrack(musicTrack);
            model.setConversionInfo(conversionInfo);
            titleItemView.setModel(model);
            titleItemView.updateUI(false);
            return titleItemView;
        }
    };

    public PlayerTitleListView(Context context) {
        super(context);
    }

    public PlayerTitleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerTitleListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mListView = (SectionListView) this.findViewById(R.id.list);
        // The header layout takes list position 0. Because of this, the click listeners below
        // subtract one to reach adapter positions.
        mListView.addHeaderView(this.getHeaderLayout());

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Tells the base view whether the first visible item is the header layout, along
                // with the list's current scroll offset.
                updateAddButtonPosition(firstVisibleItem == 0, mListView.getScrollY());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, the first track row at list position 1 maps to adapter index 0. A
                // tap on the header layout arrives as position 0 and is ignored.
                if (position == 0) {
                    return;
                }
                onListItemClick(position - 1);
            }
        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // As with taps, one is subtracted to skip the header layout. Returning true
                // consumes the long press, so no normal click follows it.
                onListItemLongClick(position - 1);
                return true;
            }
        });

        // The header is added before the adapter is set, which older ListView versions require.
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void setLibrary(MusicLibrary library) {
        super.setLibrary(library);
        mLibrary = library;
    }

    @Override
    public void updateListUI() {
        // Needs mLibrary, so setLibrary must have been called. The model is rebuilt in TITLES
        // mode, then the adapter is told to redraw from it.
        mModel = MusicLibaryUtils.indexPathModelFromLibraryModel(getContext(), mLibrary.getModel(), MusicLibaryUtils.MODE.TITLES, null, null);
        mAdapter.notifyDataSetChanged();
    }

    public void setMusicTrackActionHandler(MusicTrackActionHandler mMusicTrackActionHandler) {
        this.mMusicTrackActionHandler = mMusicTrackActionHandler;
    }

    @Override
    public void onListItemClick(int position) {
        if (mMusicTrackActionHandler != null) {
            MusicTrack musicTrack = getMusicTrackAt(position);
            // Besides the tapped track, the handler receives a new list holding every track in the
            // model's order.
            ArrayList tracksList = new ArrayList<>(mModel.getOrderedUserItems());
            mMusicTrackActionHandler.musicTrackAction(musicTrack, SOURCE, null, tracksList);
        }
    }

    @Override
    public void onListItemLongClick(int position) {
        // Unlike onListItemClick, this also checks mModel, so a long press before the first
        // updateListUI does nothing.
        if (mMusicTrackActionHandler != null && mModel != null) {
            MusicTrack musicTrack = getMusicTrackAt(position);
            mMusicTrackActionHandler.musicTrackLongPressAction(musicTrack);
        }
    }

    /**
     * Uses the base adapter's single-index getItem with the already shifted position and casts the
     * result to MusicTrack.
     */
    private MusicTrack getMusicTrackAt(final int position) {
        final MusicTrack item = (MusicTrack) mAdapter.getItem(position);
        return item;
    }
}
