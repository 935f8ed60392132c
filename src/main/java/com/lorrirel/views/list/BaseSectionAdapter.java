/*
 * Gives default answers for the optional parts of SectionListAdapter: no section has a header or
 * footer, every item lookup returns null, and three view types are declared. Headers use type 0,
 * footers use type 1 and items use type 2. Subclasses still supply the section counts, item
 * counts, item views and enabled state.
 */
package com.lorrirel.views.list;

import android.view.View;

/**
 * Base section adapter which implements default behavior of a SectionListAdapter
 */

public abstract class BaseSectionAdapter extends SectionListView.SectionListAdapter {
    /**
     * A subclass that returns other item types must raise this count, so that every type it
     * returns stays below the count.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int section, int item) {
        return 2;
    }

    @Override
    public boolean hasHeader(int section) {
        return false;
    }

    @Override
    public View getHeaderView(int section, View convertView) {
        return null;
    }

    @Override
    public int getHeaderViewType(int section) {
        return 0;
    }

    @Override
    public Object getHeaderItem(int section) {
        return null;
    }

    @Override
    public boolean hasFooter(int section) {
        return false;
    }

    @Override
    public View getFooterView(int section, View convertView) {
        return null;
    }

    @Override
    public int getFooterViewType(int section) {
        return 1;
    }

    @Override
    public Object getFooterItem(int section) {
        return null;
    }

    @Override
    public Object getItem(int section, int item) {
        return null;
    }
}
