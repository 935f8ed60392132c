// Stand-in for the DragSortListView library (com.dslv): no registry we can reach serves it. It is a
// plain ListView that reports a finished drag to its DropListener; there is no floating row.
package com.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView whose rows can be dragged to another place. A DragSortController set as its touch
 * listener watches the drags.
 */
public class DragSortListView extends ListView {

    /**
     * from and to are positions among the adapter's rows, header views not counted.
     */
    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener dropListener;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    /**
     * Called by the controller with list positions (headers counted). Drops outside the adapter's
     * rows, or onto the same row, are ignored.
     */
    void drop(int fromPosition, int toPosition) {
        int headers = getHeaderViewsCount();
        int rows = getCount() - headers - getFooterViewsCount();
        int from = fromPosition - headers;
        int to = toPosition - headers;
        if (dropListener != null && from != to && from >= 0 && from < rows && to >= 0 && to < rows) {
            dropListener.drop(from, to);
        }
    }
}
