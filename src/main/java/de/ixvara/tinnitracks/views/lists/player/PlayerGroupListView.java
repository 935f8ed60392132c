/*
 * Shows tracks grouped into sections, each headed by an album view, with the layout taken from an
 * index-path model built from the music library. setMode chooses the playlist source, grouping
 * mode and parameter and rebuilds that model; until then the adapter reports no sections. Row
 * buttons go to the MusicTrackActionHandler set through setListener. Taps hand that handler the
 * tapped track plus all of the model's ordered tracks. A header layout sits at list position 0, so
 * tap positions are shifted by one before they reach the adapter.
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
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicLibraryModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.items.heads.HeadAlbumView;
import de.ixvara.tinnitracks.views.items.player.PlayerGroupTitleItemView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;

import java.util.ArrayList;

public class PlayerGroupListView extends BasePlayerView {

	protected static final String TAG = "PlayerGroupListView";
	private MusicTrackActionHandler mListener;
	private IndexPathModel mModel;
	private MainActivity.PlaylistSource mSource;
	private String mPlaylistParam;
	/**
	 * Each row button is forwarded to mListener unchanged, so setListener must be called before
	 * rows are used. Unlike the favorites list, toggling a favorite does not refresh this view.
	 */
	private final MediaHandler mHandler = new MediaHandler() {

		@Override
		public void favoriteAction(MusicTrack track) {

			mListener.toggleFavorite(track);

		}

		@Override
		public void trashAction(MusicTrack track) {

			mListener.trash(track);
		}

		@Override
		public void startUploadAction(MusicTrack track) {

			mListener.startUploadOf(track);
		}

		@Override
		public void cancelUploadAction(MusicTrack track) {

			mListener.cancelUploadOf(track);
		}

		@Override
		public void cancelDownloadAction(MusicTrack track) {

			mListener.cancelDownloadOf(track);
		}

		@Override
		public void startDownloadAction(MusicTrack track) {

			mListener.startDownloadOf(track);
		}
	};

	private final BaseSectionAdapter mAdapter = new BaseSectionAdapter() {


		@Override
		public View getHeaderView(int position, View convertView) {
			// Only a freshly inflated header is subscribed to events; a recycled one is just given
			// the next section's album.
			if (convertView == null) {
				convertView = (HeadAlbumView) InflateUtils.inflateLayout(R.layout.head_album, getContext());
				final HeadAlbumView headerView = (HeadAlbumView) convertView;
				// event helper
				getEventController().addChildSubscriber(headerView);
			}
			// The section item for each header is cast to MusicAlbum, so the model built in
			// setMode must supply albums as section items.
			final MusicAlbum album = (MusicAlbum) getHeaderItem(position);

			final HeadAlbumView headAlbumView = (HeadAlbumView) convertView;
			headAlbumView.setItem(album);
			headAlbumView.updateUI();
			return headAlbumView;
		}

		@Override
		public Object getItem(int section, int row) {
			// The model takes the row before the section, the reverse of this method's parameter
			// order.
			return mModel.userItemAtRow(row, section);
		}

		@Override
		public int getSectionCount() {
			// There are no sections until setMode has built mModel. The other callbacks read
			// mModel directly and rely on that.
			return mModel != null ? mModel.getNumberOfSections() : 0;
		}

		@Override
		public int getItemCount(int section) {
			return mModel.getNumberOfRowsInSection(section);
		}

		@Override
		public int getViewTypeCount() {

			// Headers report type 1 and rows type 2, which keeps the two kinds apart when views
			// are recycled.
			return 3;
		}

		@Override
		public int getItemViewType(int position, int row) {

			return 2;
		}

		@Override
		public Object getHeaderItem(int position) {

			return mModel.getSectionItemForPosition(position);
		}

		@Override
		public boolean hasHeader(int section) {

			return true;
		}

		@Override
		public int getHeaderViewType(int section) {

			return 1;
		}

		@Override
		public boolean hasFooter(int section) {

			return false;
		}

		@Override
		public int getFooterViewType(int section) {

			return 3;
		}

		@Override
		public Object getFooterItem(int section) {

			return null;
		}

		@Override
		public View getFooterView(int section, View convertView) {

			return null;
		}

		@Override
		public boolean isEnabled(int section, int row) {

			// Row -1 is reported as disabled; every real row index is enabled.
			final boolean isEnabled = row != -1;
			return isEnabled;
		}

		@Override
		public View getItemView(int section, int row, View convertView) {
			// Source and playlist parameter are applied only when a row is inflated. A recycled
			// row keeps the values it got then and is only rebound to a new track below.
			if (convertView == null) {
				convertView = (PlayerGroupTitleItemView) InflateUtils.inflateLayout(R.layout.item_player_title_group,
						getContext());
				PlayerGroupTitleItemView itemView = (PlayerGroupTitleItemView) convertView;
				itemView.setPlaylistSource(mSource.ordinal(), mPlaylistParam);
				itemView.setListener(mHandler);
				getEventController().addChildSubscriber(itemView);
			}
			final PlayerGroupTitleItemView itemView = (PlayerGroupTitleItemView) convertView;
			final MusicTrack track = (MusicTrack) getItem(section, row);
			final MusicConversionInfo conversionInfo = getMyApplication().getDataManager().getMusicConverter()
					.getConversionInfoForMusicTrack(track);
			// A new model is built on every bind so the row shows the track's current conversion
			// info.
			final MusicLibraryBaseItemViewModel model = new MusicLibraryBaseItemViewModel();
			model.setLocalTrack(track);
			model.setConversionInfo(conversionInfo);
			itemView.setModel(model);
			itemView.updateUI(false);

			return itemView;
		}
	};

	public PlayerGroupListView(Context context) {
		super(context);
		init(context);
	}

	public PlayerGroupListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PlayerGroupListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		final SectionListView listView = (SectionListView) findViewById(R.id.list);
		listView.addHeaderView(getHeaderLayout());

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				final boolean isFirstVisible = firstVisibleItem == 0;
				updateAddButtonPosition(isFirstVisible, listView.getScrollY());
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the header layout arrives as position 0 and is ignored.
				if (position == 0) {
					return;
				}
				onListItemClick(position - 1);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				// Long presses are consumed and shifted by one like taps, but position 0 is not
				// filtered out here.
				onListItemLongClick(position - 1);
				return true;
			}
		});

		listView.setAdapter(mAdapter);
		init(getContext());
	}

	private void init(Context context) {
	}

	@Override
	public void updateListUI() {
		// This only redraws the rows; the section model itself is rebuilt only by setMode.
		mAdapter.notifyDataSetChanged();
	}

	public void setListener(MusicTrackActionHandler listener) {
		mListener = listener;
	}

	@Override
	public void onListItemClick(int position) {
		if (mListener != null && mModel != null) {
			final MusicTrack track = (MusicTrack) mAdapter.getItem(position);
			// The handler gets a copy of all user items in model order, so changing that list does
			// not change mModel's own list.
			final ArrayList tracks = new ArrayList(mModel.getOrderedUserItems());
			mListener.musicTrackAction(track, mSource, mPlaylistParam, tracks);
		}
	}

	@Override
	public void onListItemLongClick(int position) {
		if (mListener != null && mModel != null) {
			final MusicTrack track = (MusicTrack) mAdapter.getItem(position);
			mListener.musicTrackLongPressAction(track);
		}
	}

	public void setMode(MainActivity.PlaylistSource source, MusicLibaryUtils.MODE mode, String param) {
		mSource = source;
		mPlaylistParam = param;
		// The grouping is computed from the library's current model, so later library changes
		// appear only after setMode runs again.
		final MusicLibraryModel lib = getMyApplication().getDataManager().getMusicLibrary().getModel();
		// param is used to build the model and is also kept in mPlaylistParam as the playlist
		// parameter for newly inflated rows and for musicTrackAction.
		mModel = MusicLibaryUtils.indexPathModelFromLibraryModel(getContext(), lib, mode, param, null);
		mAdapter.notifyDataSetChanged();
	}

}
