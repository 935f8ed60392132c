/*
 * Lists the artists of a music library under section headers, below a header layout taken from the
 * base player view. After inflation, the list view gets the header, a scroll handler, click
 * handlers and the section adapter. updateListUI builds an ARTISTS-mode model from the library
 * given to setLibrary and tells the adapter to redraw. Taps skip the header rows, are mapped back
 * to a flat adapter position and are delivered to the registered MusicArtistHandler as the
 * matching artist. Scroll events report whether the top of the list is visible, so the base view
 * can place its add button.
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
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.utils.MusicLibaryUtils;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.player.PlayerArtistItemView;
import de.ixvara.tinnitracks.views.lists.base.BasePlayerView;

public class PlayerArtistListView extends BasePlayerView {

    protected static final String TAG = "PlayerArtistListView";

    private SectionListView mListView;
    /**
     * Optional. While it is null, taps on artist rows have no effect.
     */
    private MusicArtistHandler mListener;

    public interface MusicArtistHandler {
        /**
         * Called with the artist whose row was tapped.
         */
        public void onArtistAction(final MusicArtist artist);
    }

    /**
     * Replaced on every updateListUI. The adapter treats null as zero sections.
     */
    private IndexPathModel mModel;
    /**
     * Needed by updateListUI, so setLibrary must be called first or the model lookup fails on
     * null.
     */
    private MusicLibrary mLibrary;

    public PlayerArtistListView(final Context context) {
        super(context);
        // init has an empty body, so calling it from each constructor and again from
        // onFinishInflate does no work.
        init(context);
    }

    public PlayerArtistListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlayerArtistListView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onFinishInflate() {

        super.onFinishInflate();

        mListView = (SectionListView) findViewById(R.id.list);
        // Adding this header before setAdapter puts it at list position 0, ahead of every section
        // header and artist row.
        mListView.addHeaderView(getHeaderLayout());
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A first visible item of 0 means the header row is still on screen. This flag and
                // the list's scroll offset go to the base view to position the add button.
                updateAddButtonPosition((firstVisibleItem == 0), mListView.getScrollY());
            }

        });

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tap on the header layout arrives as position 0 and is ignored.
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares against the real header count instead of a fixed 0. The subtraction
                // below is still fixed at 1, so adding another header would need both places
                // changed together. With one header, tapping position 4 gives onListItemClick(3).
                if (position < mListView.getHeaderViewsCount()) {
                    return;
                }
                // Correct position by one, because of head item in list
                PlayerArtistListView.this.onListItemClick(position - 1);
            }
        });

        // Unlike the tap handler, this has no header check: a long press on the header passes -1.
        // The press is always consumed, and onListItemLongClick here does nothing.
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Correct position by one, because of head item in list
                PlayerArtistListView.this.onListItemLongClick(position - 1);
                return true;
            }
        });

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

        // Builds the model in ARTISTS mode from the library's current data, with no extra filter
        // arguments, then asks the adapter to redraw from it.
        mModel = MusicLibaryUtils.indexPathModelFromLibraryModel(getContext(), mLibrary.getModel(), MusicLibaryUtils.MODE.ARTISTS, null, null);
        mAdapter.notifyDataSetChanged();

    }

    public void setListener(final MusicArtistHandler listener) {
        mListener = listener;
    }

    /**
     * Shows each model section as a header carrying the section name, followed by its artist rows.
     * No section has a footer.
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
                // Inflated and subscribed to the event controller only when no recycled view is
                // supplied, so each row view is subscribed once.
                v = (PlayerArtistItemView) InflateUtils.inflateLayout(R.layout.item_player_artist, getContext());

                // Add as subscriber to the event controller
                getEventController().addChildSubscriber((PlayerArtistItemView) v);
            }

            final MusicArtist item = (MusicArtist) getItem(section, row);
            // Set data
            final PlayerArtistItemView tv = (PlayerArtistItemView) v;
            // Binding sets the item and redraws every time, so a reused row never keeps the
            // previous artist's content.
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

            // Artist rows use type 2 and headers use type 1. Footer type 3 never appears, because
            // hasFooter is always false.
            return 2;

        }

        @Override
        public Object getHeaderItem(final int section) {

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

            // Only a row index of -1 is disabled. All artist rows stay enabled, so they reach the
            // list's click listeners.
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
            // The position arrives with the header already removed and is resolved to an artist
            // through the adapter before the listener is called.
            mListener.onArtistAction(getMusicArtistAt(position));
        }
    }

    private MusicArtist getMusicArtistAt(final int position) {
        // Relies on BaseSectionAdapter's flat-position getItem to find the item, then casts it to
        // MusicArtist. In ARTISTS mode the model's rows are MusicArtist objects.
        return (MusicArtist) mAdapter.getItem(position);
    }

    @Override
    public void onListItemLongClick(final int position) {

    }

}
