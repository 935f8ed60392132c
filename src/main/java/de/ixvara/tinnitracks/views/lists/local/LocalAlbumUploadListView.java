/*
 * Shows local music albums as a sectioned list for uploading, with a text label heading each
 * section and album rows beneath it. The IndexPathModel handed to setModel is the only data
 * source: the inner adapter reads section counts, section names and row items from it, and the
 * list refreshes whenever a new model arrives. Item views are inflated once, subscribed to the
 * inherited event controller and rebound when reused. A tap on an enabled row is turned into its
 * MusicAlbum and passed to the registered Listener, if there is one.
 */
package de.ixvara.tinnitracks.views.lists.local;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lorrirel.utils.InflateUtils;
import com.lorrirel.utils.indexpathmodel.IndexPathModel;
import com.lorrirel.views.list.BaseSectionAdapter;

import de.ixvara.tinnitracks.MyApplication;
import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.MusicAlbum;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.local.LocalAlbumItemView;
import de.ixvara.tinnitracks.views.lists.base.BaseUploadListView;

public class LocalAlbumUploadListView extends BaseUploadListView {
    private MyApplication myApplication;
    /**
     * Source of sections and rows; it is null until setModel runs, and while it is null the
     * adapter reports zero sections.
     */
    private IndexPathModel model;
    /**
     * Optional receiver of album taps; onItemClicked checks it for null before doing any work.
     */
    private Listener mListener;

    /**
     * Only getSectionCount guards against a missing model; the other callbacks call it directly,
     * so they rely on model being set whenever a section exists.
     */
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
            // The section name doubles as the header label, which is why getHeaderView casts this
            // result to String.
            return model.getSectionNameByPosition(section);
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
            // Three types are declared: 1 for headers, 2 for album rows and 3 for footers, though
            // hasFooter returning false means no footers are produced.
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
        public View getHeaderView(int section, View convertView) {
            HeadRubricView headRubricView;

            // Recycled headers are reused as they are; header views are never registered with the
            // event controller, unlike item views.
            if (convertView == null) {
                headRubricView = (HeadRubricView) InflateUtils.inflateLayout(R.layout.head_rubric, getContext());
            } else {
                headRubricView = (HeadRubricView) convertView;
            }

            String headerTitle = (String) getHeaderItem(section);
            headRubricView.setLabel(headerTitle);

            return headRubricView;
        }

        @Override
        public View getFooterView(int section, View convertView) {
            return null;
        }

        @Override
        public View getItemView(int section, int row, View convertView) {
            LocalAlbumItemView localAlbumItemView;
            // Inflation and subscription happen only for a fresh view, so each item view joins the
            // event controller once and a recycled one is just rebound below.
            if (convertView == null) {
                localAlbumItemView = (LocalAlbumItemView) InflateUtils.inflateLayout(R.layout.item_upload_album, getContext());
                getEventController().addChildSubscriber(localAlbumItemView);
                convertView = localAlbumItemView;
            }
            MusicAlbum item = (MusicAlbum) getItem(section, row);
            localAlbumItemView = (LocalAlbumItemView) convertView;
            localAlbumItemView.setItem(item);
            localAlbumItemView.updateUI();
            return localAlbumItemView;
        }

        @Override
        public Object getItem(int section, int position) {
            // userItemAtRow takes the row first and the section second, the reverse of this
            // method's parameter order.
            return model.userItemAtRow(position, section);
        }

        @Override
        public boolean isEnabled(int section, int row) {
            // Only row -1 is disabled, so isEnabled(0, -1) is false while isEnabled(0, 0) is true.
            if (row == -1) {
                return false;
            }
            return true;
        }
    };

    // ---// LIFE CYCLE //-----------------------------------------------------------------------//

    public LocalAlbumUploadListView(Context context) {
        super(context);
    }

    public LocalAlbumUploadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalAlbumUploadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // ---// CALLBACKS //------------------------------------------------------------------------//

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The adapter is attached only here, after inflation; the constructors do not attach it.
        init(getContext());
    }

    private void init(Context context) {
        myApplication = (MyApplication) context.getApplicationContext();
        setAdapter(mAdapter);
    }

    // ---// EVENTS //----------------------------------------------------------------------------//

    @Override
    protected void onItemClicked(int position) {
        if (mListener != null) {
            MusicAlbum musicAlbum = getMusicAlbum(position);
            mListener.onMusicAlbumClick(musicAlbum);
        }
    }

    public interface Listener {
        public void onMusicAlbumClick(MusicAlbum item);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
    // ---// UI CONFIGURATION //------------------------------------------------------------------//

    protected MusicAlbum getMusicAlbum(int position) {
        // Goes through the base adapter's single-index getItem, so position is the list position
        // given to onItemClicked, not a section and row pair.
        return (MusicAlbum) mAdapter.getItem(position);
    }

    // ---// UPDATE //----------------------------------------------------------------------------//

    public void setModel(IndexPathModel model) {
        // Notifying after the swap makes the list requery counts and rows; passing null leaves
        // zero sections and an empty list.
        this.model = model;
        mAdapter.notifyDataSetChanged();
    }

}
