/*
 * Lists the albums of a music library under section headers, below a header layout taken from the
 * base player view. The list view, scroll and click handlers are wired in onFinishInflate.
 * updateListUI rebuilds the sectioned model from the library given to setLibrary and tells the
 * adapter to redraw. A tap on an album row is translated from a list position into an album and
 * passed to the registered MusicAlbumHandler. Scrolling reports to the base view whether the list
 * is at its top, so it can place its add button.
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

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.managers.MusicLibrary;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.player.PlayerAlbumItemView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;

public class PlayerAlbumListView extends BasePlayerView {

    protected static final String TAG = "PlayerAlbumListView";

    private SectionListView mListView;
    /**
     * Optional. Taps are silently dropped while it is null.
     */
    private MusicAlbumHandler mListener;

    /**
     * Callback for a tapped album row. It is the only outward event this list sends.
     */
    public interface MusicAlbumHandler {
        public void onAlbumAction(final MusicAlbum album);
    }

    /**
     * Rebuilt on each updateListUI call. While it is null the adapter reports no sections.
     */
    private IndexPathModel mModel;
    /**
     * Kept alongside the base class's copy because updateListUI needs it. Calling updateListUI
     * before setLibrary dereferences null.
     */
    private MusicLibrary mLibrary;

    public PlayerAlbumListView(final Context context) {
        super(context);
    }

    public PlayerAlbumListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayerAlbumListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        mListView = (SectionListView) findViewById(R.id.list);
        // The header is added before the adapter is set. This extra row is what makes position 0
        // belong to the header and shifts every album by one in the click handlers.
        mListView.addHeaderView(getHeaderLayout());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // firstVisibleItem is 0 exactly when the header row is at least partly on screen.
                // That flag and the list's scroll offset decide where the base view puts its add
                // button.
                updateAddButtonPosition((firstVisibleItem == 0), mListView.getScrollY());
            }
        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // A tap on the header layout arrives as position 0 and is ignored.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With the single header added above, tapping position 3 reaches
                // onListItemClick(2), the third album in adapter order.
                if (position == 0) {
                    return;
                }
                // Correct position by one, because of head item in list
                PlayerAlbumListView.this.onListItemClick(position - 1);
            }
        });

        // Long presses are always consumed by returning true. The shifted position goes to
        // onListItemLongClick, which does nothing here.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Correct position by one, because of head item in list
                PlayerAlbumListView.this.onListItemLongClick(position - 1);
                return true;
            }
        });

        // mAdapter is an instance field initialised during construction, so it already exists here
        // even though it is declared further down.
        mListView.setAdapter(mAdapter);

        init(getContext());

    }

    @Override
    public void setLibrary(MusicLibrary library) {
        super.setLibrary(library);

        mLibrary = library;
    }

    @Override
    public void updateListUI() {

        // Builds a fresh model in ALBUMS mode from the library's current model, with no extra
        // filter arguments. The adapter then reads sections and rows from this new object.
        mModel = MusicLibaryUtils.indexPathModelFromLibraryModel(getContext(), mLibrary.getModel(), MusicLibaryUtils.MODE.ALBUMS, null, null);
        mAdapter.notifyDataSetChanged();

    }

    public void setListener(final MusicAlbumHandler listener) {
        mListener = listener;
    }

    /**
     * Shapes the model into one header per section followed by that section's album rows. It has
     * no footers.
     */
    private final BaseSectionAdapter mAdapter = new BaseSectionAdapter() {

        @Override
        public View getHeaderView(final int section, final View convertView) {

            View v = convertView;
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
                // As in the header path, a view is inflated and subscribed to the event controller
                // only when none is recycled, which avoids double subscriptions.
                v = (PlayerAlbumItemView) InflateUtils.inflateLayout(R.layout.item_player_album, getContext());

                // Add as subscriber to the event controller
                getEventController().addChildSubscriber((PlayerAlbumItemView) v);
            }

            final MusicAlbum item = (MusicAlbum) getItem(section, row);
            // Set data
            final PlayerAlbumItemView tv = (PlayerAlbumItemView) v;
            // setItem is followed by updateUI on every bind, so a recycled row redraws with the
            // album it now holds.
            tv.setItem(item);
            tv.updateUI();

            return v;

        }

        @Override
        public int getHeaderViewType(final int section) {
            return 1;
        }

        @Override
        public int getItemViewType(final int section, final int row) {

            return 2;

        }

        @Override
        public Object getHeaderItem(final int section) {

            // The cast in getHeaderView expects this section name to be a String.
            return mModel.getSectionNameByPosition(section);

        }

        @Override
        public Object getItem(final int section, final int row) {

            return mModel.userItemAtRow(row, section);

        }

        @Override
        public int getItemCount(final int section) {

            return mModel.getNumberOfRowsInSection(section);

        }

        @Override
        public int getSectionCount() {

            return mModel != null ? mModel.getNumberOfSections() : 0;

        }

        @Override
        public int getViewTypeCount() {

            return 1 + 2;

        }

        @Override
        public boolean isEnabled(final int section, final int row) {

            // Row index -1 is reported as disabled. Every real album row is enabled, so its taps
            // reach the list's item click listener.
            return row != -1;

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

    private void init(final Context context) {

    }

    @Override
    public void onListItemClick(final int position) {
        if (mListener != null) {
            // The position has already had the header subtracted. It is treated as a flat adapter
            // position and resolved through getMusicAlbumAt.
            mListener.onAlbumAction(getMusicAlbumAt(position));
        }
    }

    private MusicAlbum getMusicAlbumAt(final int position) {
        // Uses BaseSectionAdapter's single-argument getItem to turn the flat position into an
        // item, then casts it to MusicAlbum. In ALBUMS mode the model's rows are MusicAlbum
        // objects.
        return (MusicAlbum) mAdapter.getItem(position);
    }

    @Override
    public void onListItemLongClick(final int position) {

    }

}
