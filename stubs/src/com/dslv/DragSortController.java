// Stand-in for the DragSortListView library (com.dslv): no registry we can reach serves it. It only
// recognises a drag from one row to another; there is no animation, fling or remove.
package com.dslv;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

/**
 * The touch listener of a DragSortListView. A drag starts with ACTION_DOWN on a row's drag handle
 * (the child with dragHandleId; the whole row if it has none) and ends with ACTION_UP on another
 * row, which calls the list's DropListener. Events of a drag are consumed, so they neither scroll
 * nor click the list. Only dragHandleId is used of the constructor's arguments.
 */
public class DragSortController implements View.OnTouchListener {

    private final DragSortListView listView;
    private final int dragHandleId;
    private int dragFrom = AdapterView.INVALID_POSITION;

    public DragSortController(DragSortListView listView, int dragHandleId, int dragInitMode, int removeMode,
                              int flingHandleId, int clickRemoveId) {
        this.listView = listView;
        this.dragHandleId = dragHandleId;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = listView.pointToPosition(x, y);
                dragFrom = position != AdapterView.INVALID_POSITION && isOnDragHandle(position, x, y)
                        ? position : AdapterView.INVALID_POSITION;
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_MOVE:
                return dragFrom != AdapterView.INVALID_POSITION;
            case MotionEvent.ACTION_UP:
                if (dragFrom == AdapterView.INVALID_POSITION) {
                    return false;
                }
                int to = listView.pointToPosition(x, y);
                int from = dragFrom;
                dragFrom = AdapterView.INVALID_POSITION;
                if (to != AdapterView.INVALID_POSITION) {
                    listView.drop(from, to);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragFrom != AdapterView.INVALID_POSITION;
                dragFrom = AdapterView.INVALID_POSITION;
                return wasDragging;
            default:
                return false;
        }
    }

    private boolean isOnDragHandle(int position, int x, int y) {
        View row = listView.getChildAt(position - listView.getFirstVisiblePosition());
        if (row == null) {
            return false;
        }
        View handle = dragHandleId != 0 ? row.findViewById(dragHandleId) : null;
        if (handle == null) {
            return true;
        }
        Rect bounds = new Rect();
        handle.getDrawingRect(bounds);
        listView.offsetDescendantRectToMyCoords(handle, bounds);
        return bounds.contains(x, y);
    }
}
