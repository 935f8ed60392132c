/*
 * Shows local music artists as a sectioned list for uploading, each section headed by a text label
 * and filled with artist rows. An IndexPathModel set through setModel drives the inner adapter,
 * which takes section counts, labels and artists from it and is told to refresh on every model
 * change. New artist views are subscribed to the inherited event controller when inflated, then
 * rebound on reuse. Clicks are resolved to a MusicArtist and forwarded to the optional Listener.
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
import de.ixvara.tinnitracks.models.MusicArtist;
import de.ixvara.tinnitracks.views.items.heads.HeadRubricView;
import de.ixvara.tinnitracks.views.items.local.LocalArtistItemView;
import de.ixvara.tinnitracks.views.lists.base.BaseUploadListView;

public class LocalArtistUploadListView extends BaseUploadListView {
    private MyApplication myApplication;
    /**
     * Holds sections and rows; null until setModel is called, in which case getSectionCount
     * returns zero.
     */
    private IndexPathModel model;
    /**
     * Artist click receiver; may stay null, which onItemClicked tolerates.
     */
    private Listener mListener;

    /**
     * Apart from getSectionCount, the callbacks use model without a null check and depend on it
     * being set when sections exist.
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
            // The section name is both the header item and the label text, cast to String in
            // getHeaderView.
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
            // Headers use type 1, artist rows type 2 and footers type 3; footers never appear
            // because hasFooter is always false.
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
            // Row -1 is the only disabled row: isEnabled(2, -1) gives false and isEnabled(2, 5)
            // gives true.
            if (row == -1) {
                return false;
            }
            return true;
        }

        @Override
        public View getHeaderView(int section, View convertView) {
            HeadRubricView headRubricView;

            if (convertView == null) {
                // A new header is inflated only when nothing is offered for reuse; headers here
                // are not subscribed to the event controller.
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
            LocalArtistItemView localArtistItemView;
            if (convertView == null) {
                localArtistItemView = (LocalArtistItemView) InflateUtils.inflateLayout(R.layout.item_upload_artist, getContext());
                // Subscribing only on inflation keeps each artist view registered exactly once,
                // however often it is recycled.
                getEventController().addChildSubscriber(localArtistItemView);
                convertView = localArtistItemView;
            }
            MusicArtist item = (MusicArtist) getItem(section, row);
            localArtistItemView = (LocalArtistItemView) convertView;
            localArtistItemView.setItem(item);
            localArtistItemView.updateUI();
            return localArtistItemView;
        }

        @Override
        public Object getItem(int section, int position) {
            // The model call expects row before section, the opposite of this method's argument
            // order.
            return model.userItemAtRow(position, section);
        }
    };

    // ---// LIFE CYCLE //-----------------------------------------------------------------------//

    public LocalArtistUploadListView(Context context) {
        super(context);
        // Running init in each constructor attaches the adapter even when the view is built in
        // code; onFinishInflate runs init again for inflated views.
        init(context);
    }

    public LocalArtistUploadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LocalArtistUploadListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    // ---// CALLBACKS //------------------------------------------------------------------------//

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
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
            // Nothing is looked up unless a listener is registered.
            mListener.onMusicArtistClick(getMusicArtist(position));
        }
    }

    public interface Listener {
        public void onMusicArtistClick(MusicArtist item);
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
    // ---// UI CONFIGURATION //------------------------------------------------------------------//

    protected MusicArtist getMusicArtist(int position) {
        // Resolves the single list position through the base adapter's getItem and casts the
        // result to MusicArtist.
        return (MusicArtist) mAdapter.getItem(position);
    }

    // ---// UPDATE //----------------------------------------------------------------------------//

    public void setModel(IndexPathModel model) {
        this.model = model;
        // Triggers a full requery of the list; a null model shows zero sections.
        mAdapter.notifyDataSetChanged();
    }

}
