/*
 * Shows the user's favorite tracks in a drag-sortable list under a header layout, and writes the
 * new order back to the music library when a row is dropped. updateListUI rebuilds the list data
 * from the library's favorite identifiers, and the adapter builds a fresh view model for each row
 * from the track and its conversion info. Row buttons and taps go to the MusicTrackActionHandler
 * set from outside. Touch positions are shifted by one because the header occupies list position
 * 0.
 */
package de.ixvara.tinnitracks.views.lists.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.dslv.DragSortController;
import com.dslv.DragSortListView;
import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.LanguageUtils;

import de.ixvara.tinnitracks.MainActivity;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.listener.MediaHandler;
import de.ixvara.tinnitracks.listener.MusicTrackActionHandler;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.managers.music.MusicConversionInfo;
import de.ixvara.tinnitracks.models.MusicLibraryBaseItemViewModel;
import de.ixvara.tinnitracks.models.MusicTrack;
import de.ixvara.tinnitracks.views.items.player.PlayerFavoriteItemView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;

import java.util.ArrayList;
import java.util.List;

public class PlayerFavoriteListView extends BasePlayerView {

	protected static final String TAG = "PlayerFavoriteListView";
	private final static MainActivity.PlaylistSource SOURCE = MainActivity.PlaylistSource.FAVORITE;
	private final static int REMOVE_MODE = 0;
	private MusicTrackActionHandler mMusicTrackActionHandler;
	private final static int DRAG_HANDLE_ID = R.id.drag;
	private final static int CLICK_REMOVE_ID = 0;
	private final static int FLING_HANDLE_ID = 0;
	private final static int DRAG_INIT_MODE = 1;
	private MusicLibrary mLibrary;
	private List<MusicTrack> mData;
	/**
	 * Forwards each row button action to mMusicTrackActionHandler, so that handler must be set
	 * before rows are used. Only the favorite toggle also refreshes this view, since removing a
	 * favorite changes which rows the list holds.
	 */
	private final MediaHandler mMediaHandler = new MediaHandler() {

		@Override
		public void favoriteAction(MusicTrack track) {

			mMusicTrackActionHandler.toggleFavorite(track);
			updateUI();

		}

		@Override
		public void trashAction(MusicTrack track) {

			mMusicTrackActionHandler.trash(track);
		}

		@Override
		public void startUploadAction(MusicTrack track) {

			mMusicTrackActionHandler.startUploadOf(track);
		}

		@Override
		public void cancelUploadAction(MusicTrack track) {

			mMusicTrackActionHandler.cancelUploadOf(track);
		}

		@Override
		public void cancelDownloadAction(MusicTrack track) {

			mMusicTrackActionHandler.cancelDownloadOf(track);
		}

		@Override
		public void startDownloadAction(MusicTrack track) {

			mMusicTrackActionHandler.startDownloadOf(track);
		}
	};
	private final BaseAdapter mAdapter = new BaseAdapter() {

		@Override
		public int getCount() {
			// The count is zero until updateListUI has loaded mData, so the list does not ask
			// getItem or getView for rows before then.
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a newly inflated row gets its playlist source, button listener and event
			// subscription. Recycled rows keep these and are only rebound to a new track below.
			if (convertView == null) {
				convertView = (PlayerFavoriteItemView) InflateUtils.inflateLayout(R.layout.item_player_favorite,
						getContext());
				final PlayerFavoriteItemView itemView = (PlayerFavoriteItemView) convertView;
				itemView.setPlaylistSource(SOURCE.ordinal(), null);
				itemView.setListener(mMediaHandler);
				getEventController().addChildSubscriber(itemView);
			}
			final PlayerFavoriteItemView itemView = (PlayerFavoriteItemView) convertView;
			final MusicConversionInfo conversionInfo = getMyApplication().getDataManager().getMusicConverter()
					.getConversionInfoForMusicTrack(getTrack(position));
			// A new model is built on every bind so the row shows the track's current conversion
			// info rather than what it had when the view was first created.
			final MusicLibraryBaseItemViewModel model = new MusicLibraryBaseItemViewModel();
			model.setLocalTrack(getTrack(position));
			model.setConversionInfo(conversionInfo);
			itemView.setModel(model);
			itemView.updateUI(false);
			return itemView;
		}
	};
	private DragSortListView mListView;

	public PlayerFavoriteListView(Context context) {
		super(context);
	}

	public PlayerFavoriteListView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public PlayerFavoriteListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mListView = (DragSortListView) findViewById(R.id.list);
		mListView.addHeaderView(getHeaderLayout());

		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A firstVisibleItem of 0 means the header layout is still on screen, and that
				// decides how the add button is positioned.
				final boolean isFirstVisible = firstVisibleItem == 0;
				updateAddButtonPosition(isFirstVisible, mListView.getScrollY());
			}
		});

		// Code for reordering
		final DragSortController controller = new DragSortController(mListView, DRAG_HANDLE_ID, DRAG_INIT_MODE,
				REMOVE_MODE, FLING_HANDLE_ID, CLICK_REMOVE_ID);
		// Routing touches through the controller lets a drag start from the view with id drag
		// inside a row.
		mListView.setOnTouchListener(controller);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Position 0 is the header layout, so it is ignored and row positions are shifted
				// down by one. For example, list position 3 becomes track index 2.
				if (position > 0) {
					onListItemClick(position - 1);
				}
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if (position > 0) {
					onListItemLongClick(position - 1);
				}
				// Returning true consumes the long press, even on the header, so no plain click
				// follows it.
				return true;
			}
		});
		mListView.setDropListener(new DragSortListView.DropListener() {

			@Override
			public void drop(int from, int to) {
				// Moves the track in place. For example, mData [A, B, C] with drop(0, 2) becomes
				// [B, C] and then [B, C, A]. The full identifier list in the new order then
				// replaces the library's favorites, and the playlist manager is told to update.
				final MusicTrack track = mData.get(from);
				mData.remove(from);
				mData.add(to, track);
				final List<String> newArray = new ArrayList<String>();
				for (MusicTrack item : mData) {
					newArray.add(item.getRemoteIdentifier());
				}
				mLibrary.setFavorites(newArray);
				mAdapter.notifyDataSetChanged();
				getMyApplication().getPlaylistManager().updatePlaylist();
			}

		});

		mListView.setAdapter(mAdapter);
		setHeadline(LanguageUtils.getLocalizedString(getContext(), R.string.LIST_SECTION_FAVORITES));
	}

	@Override
	public void setLibrary(MusicLibrary library) {
		super.setLibrary(library);
		mLibrary = library;

	}

	@Override
	public void updateListUI() {
		// The favorites notice is shown when there is no library, no remote media, or an empty
		// favorites list.
		final boolean showRemoteMediaNotReadyMessage = mLibrary == null || !mLibrary.hasRemoteMedia()
				|| mLibrary.getFavorites().size() <= 0;
		showFavoriteNotice(showRemoteMediaNotReadyMessage);
		// Tracks are looked up from the favorite identifiers, so the rows follow the order last
		// stored by setFavorites.
		mData = mLibrary.musicTracksForIdentifiers(mLibrary.getFavorites());
		mAdapter.notifyDataSetChanged();
	}

	public void setMusicTrackActionHandler(MusicTrackActionHandler musicTrackActionHandler) {
		mMusicTrackActionHandler = musicTrackActionHandler;
	}

	@Override
	public void onListItemClick(int position) {
		if (mMusicTrackActionHandler != null) {
			final MusicTrack track = mData.get(position);
			// The whole favorites list is passed along with the tapped track, so the handler
			// receives this list in its current order as context.
			mMusicTrackActionHandler.musicTrackAction(track, SOURCE, null, mData);
		}
	}

	@Override
	public void onListItemLongClick(int position) {
		if (mMusicTrackActionHandler != null) {
			// Positions here already exclude the header. This reads through the adapter, which
			// reads the same mData that onListItemClick uses.
			final MusicTrack track = getTrack(position);
			mMusicTrackActionHandler.musicTrackLongPressAction(track);
		}
	}

	public MusicTrack getTrack(int position) {
		final MusicTrack track = (MusicTrack) mAdapter.getItem(position);
		return track;
	}
}
