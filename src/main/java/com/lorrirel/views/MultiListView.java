/*
 * A ListView whose adapter base builds rows by view type. Subclasses report the type count and
 * each position's type, create a row in createView and fill it in dispatchData. getView calls
 * createView only when the list offers no recycled row, and calls dispatchData for every row, new
 * or reused.
 */
package com.lorrirel.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MultiListView extends ListView {

    /**
     * Stored as the row's tag so that a recycled row gives back the view createView made for it.
     */
    static class ViewHolder {
        public View view;
    }

    public static abstract class MultiListAdapter extends BaseAdapter {

        public abstract int getViewTypeCount();

        public abstract int getItemViewType(int position);

        public abstract Object getType(int position);

        public abstract View createView(int position, int type);

        public abstract void dispatchData(View view, int type, int position);

        @Override
        public abstract int getCount();

        /**
         * The position doubles as the id, so an item's id changes when rows before it are inserted
         * or removed.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            View view;

            if (convertView == null) { // if it's not recycled, create new
                ViewHolder viewHolder = new ViewHolder();
                view = createView(position, type);
                viewHolder.view = view;
                view.setTag(viewHolder);
            } else { // if it is recycled, use holder to recover views
                ViewHolder viewHolder = (ViewHolder) convertView.getTag();
                view = viewHolder.view;
            }
            dispatchData(view, type, position);
            return view;
        }
    }

    public MultiListView(Context context) {
        super(context);
        init(context);
    }

    public MultiListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MultiListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
    }

    public void setAdapter(MultiListAdapter adapter) {
        super.setAdapter(adapter);
    }

    private void init(Context context) {

    }
}
