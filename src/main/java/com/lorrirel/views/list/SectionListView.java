/*
 * Shows several sections, each with an optional header and footer, as one flat list. An internal
 * BaseAdapter is handed to the ListView, and it turns each flat position into a section and item
 * index before calling the SectionListAdapter supplied by the caller. A table of position ranges,
 * one entry per section, is built lazily on first use. The table is rebuilt only when
 * notifyDataSetChanged runs. setAdapter links the caller's adapter back to this view and to the
 * internal adapter, so the caller's notify calls reach the table rebuild.
 */
package com.lorrirel.views.list;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A base class defining a ListView with multiple sections.
 */
public class SectionListView extends LockableListView {
    private static final String TAG = "SectionListView";

    private SectionListAdapter adapter = null;
    /**
     * One entry per section, in section order, each holding the inclusive range of flat positions
     * that section covers. It stays null until buildListData runs with an adapter present.
     */
    private List<SectionInfo> sections = null;
    /**
     * Total number of flat rows, counting every header, item and footer across all sections.
     */
    private int count = 0;

    /**
     * Adapter that the ListView actually talks to. Each method looks up the section for a flat
     * position, then sends the call to the header, footer or item method of the section adapter.
     */
    private final BaseAdapter internalAdapter = new BaseAdapter() {
        @Override
        public int getViewTypeCount() {
            if(adapter == null) {
                // With no section adapter attached, this reports the same three types as
                // BaseSectionAdapter.
                return 3;
            }
            return adapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Builds the table if it does not exist yet, so the lookup below has ranges to search.
            buildListData();

            int section = calculateSectionIndex(position);

            if(section != -1) {
                SectionInfo info = sections.get(section);

                // The header check comes first, so a section with a header and no items, where
                // minPosition equals maxPosition, reports that single row as its header.
                if(info.isHeader(position)) {
                    return adapter.getHeaderViewType(section);
                }

                if(info.isFooter(position)) {
                    return adapter.getFooterViewType(section);
                }

                // The flat position is turned into an index within the section, skipping the
                // header row when there is one.
                position = info.calculateItemIndex(position);

                return adapter.getItemViewType(section, position);
            }

            // Positions past the last section fall through to type 0.
            return 0;
        }

        @Override
        public int getCount() {
            buildListData();
            return count;
        }

        @Override
        public Object getItem(int position) {
            buildListData();

            int section = calculateSectionIndex(position);

            if(section != -1) {
                SectionInfo info = sections.get(section);

                if(info.isHeader(position)) {
                    return adapter.getHeaderItem(section);
                }

                if(info.isFooter(position)) {
                    return adapter.getFooterItem(section);
                }

                position = info.calculateItemIndex(position);

                return adapter.getItem(section, position);
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            // The id is just the flat position, so the same item gets a different id if rows are
            // added before it.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            buildListData();

            int section = calculateSectionIndex(position);

            if(section != -1) {
                SectionInfo info = sections.get(section);

                if(info.isHeader(position)) {
                    return adapter.getHeaderView(section, convertView);
                }

                if(info.isFooter(position)) {
                    return adapter.getFooterView(section, convertView);
                }

                position = info.calculateItemIndex(position);

                return adapter.getItemView(section, position, convertView);
            }

            return null;
        }

        @Override
        public boolean isEnabled(int position) {
            // These helpers return the section and the item index. A header row reaches isEnabled
            // with item -1, and a footer row arrives with an item equal to that section's item
            // count.
            int section = calculateSectionIndex(position);
            position = calculateItemIndex(position);

            return adapter.isEnabled(section, position);
        }

        @Override
        public void notifyDataSetChanged() {
            // The table is rebuilt before observers are notified, so the ListView reads the new
            // count.
            buildListData(true);
            super.notifyDataSetChanged();
        }
    };

    public SectionListView(Context context) {
        super(context);
        init(context);
    }

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Links the adapter to this view and to the internal adapter before installing it. The final
     * notify forces a table rebuild, so ranges left from a previous adapter are not reused.
     */
    public void setAdapter(final SectionListAdapter adapter) {
        this.adapter = adapter;
        adapter.setListView(this);
        adapter.setBaseAdapter(internalAdapter);
        super.setAdapter(internalAdapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the first section whose maxPosition is at least the position, which relies on the
     * ranges being in ascending order. Example: section 0 has a header, 2 items and a footer,
     * giving range 0..3. Section 1 has 3 items and no header, giving range 4..6. Position 5 then
     * maps to section 1. An empty section with no header or footer gets maxPosition = minPosition
     * - 1, so it is never matched. Positions beyond the last range return -1.
     */
    private int calculateSectionIndex(int position) {
        int count = sections.size();
        for(int i = 0; i < count; ++i) {
            SectionInfo info = sections.get(i);
            if(position <= info.maxPosition) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Uses the same scan as calculateSectionIndex but returns the index within the section. It
     * returns -1 past the end, and also -1 for a header row.
     */
    private int calculateItemIndex(int position) {
        int count = sections.size();
        for(int i = 0; i < count; ++i) {
            SectionInfo info = sections.get(i);
            if(position <= info.maxPosition) {
                return info.calculateItemIndex(position);
            }
        }

        return -1;
    }

    private void buildListData() {
        this.buildListData(false);
    }

    /**
     * Without an adapter the table is cleared. Otherwise it is built only when it is missing or a
     * rebuild is forced, so changes to the adapter's data stay unseen until notifyDataSetChanged
     * is called.
     */
    private void buildListData(boolean forceRebuild) {
        if(adapter == null) {
            sections = null;
            count = 0;
        }
        else {
            if(sections == null || forceRebuild) {
                int sectionCount = adapter.getSectionCount();

                List<SectionInfo> sections = new ArrayList<>();

                int position = 0;
                for(int section = 0; section < sectionCount; ++section) {
                    SectionInfo info = new SectionInfo();

                    info.minPosition = position;
                    // Starting one below the first position makes maxPosition inclusive after the
                    // rows are added. Example: position 4, 3 items, header and footer gives 3,
                    // then 6, 7 and 8, so the range is 4..8.
                    info.maxPosition = position-1;
                    info.hasHeader = adapter.hasHeader(section);
                    info.hasFooter = adapter.hasFooter(section);
                    info.itemCount = adapter.getItemCount(section);

                    position += info.itemCount;

                    info.maxPosition += info.itemCount;

                    if(info.hasHeader) {
                        ++position;
                        ++info.maxPosition;
                    }

                    if(info.hasFooter) {
                        ++position;
                        ++info.maxPosition;
                    }

                    sections.add(info);
                }

                // The local list replaces the field only after it is complete, and count becomes
                // the position just past the last row.
                this.sections = sections;
                this.count = position;
            }
        }
    }

    private void init(Context context) {

    }

    /**
     * Contract the caller implements in section and item terms. The list view and the internal
     * adapter are filled in by SectionListView.setAdapter.
     */
    public static abstract class SectionListAdapter {
        private BaseAdapter baseAdapter;
        private SectionListView listView;

        private void setBaseAdapter(final BaseAdapter adapter) {
            this.baseAdapter = adapter;
        }

        private void setListView(final SectionListView listView) {
            this.listView = listView;
        }

        /**
         * Does nothing until setAdapter has attached this adapter.
         */
        public void notifyDataSetChanged() {
            if(baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Only usable after setAdapter has linked a list view, because the lookup runs against
         * that view's table.
         */
        public int calculateSectionIndex(int position) {
            return listView.calculateSectionIndex(position);
        }

        public int calculateItemIndex(int position) {
            return listView.calculateItemIndex(position);
        }

        /**
         * Returns a value only for item rows. A header row yields item index -1 and a footer row
         * yields an index equal to the item count, so both fail the range check and give null.
         */
        public Object getItem(int position) {
            int sectionIndex = calculateSectionIndex(position);
            int itemIndex = calculateItemIndex(position);

            if(itemIndex > -1 && itemIndex < getItemCount(sectionIndex)) {
                return getItem(sectionIndex, itemIndex);
            }

            return null;
        }

        public abstract int getSectionCount();

        /**
         * Every type returned by the item, header and footer type methods must lie from 0 to this
         * count minus one, as ListView recycling requires.
         */
        public abstract int getViewTypeCount();


        public abstract int getItemViewType(int section, int item);
        public abstract int getItemCount(int section);
        public abstract View getItemView(int section, int item, View convertView);
        public abstract Object getItem(int section, int item);
        public abstract boolean isEnabled(int section, int item);

        public abstract boolean hasHeader(int section);
        public abstract int getHeaderViewType(int section);
        public abstract View getHeaderView(int section, View convertView);
        public abstract Object getHeaderItem(int section);

        public abstract boolean hasFooter(int section);
        public abstract int getFooterViewType(int section);
        public abstract View getFooterView(int section, View convertView);
        public abstract Object getFooterItem(int section);
    }

    /**
     * Inclusive flat range of one section. The header, if present, sits at minPosition and the
     * footer, if present, at maxPosition.
     */
    private static class SectionInfo {
        int minPosition;
        int maxPosition;
        int itemCount;
        boolean hasHeader;
        boolean hasFooter;

        public boolean isHeader(final int position) {
            return this.hasHeader && position == minPosition;
        }

        public boolean isFooter(final int position) {
            return this.hasFooter && position == maxPosition;
        }

        /**
         * Example: minPosition 4 with a header makes position 6 item 1. Without a header, position
         * 6 would be item 2.
         */
        public int calculateItemIndex(final int position) {
            if(hasHeader) {
                return position - minPosition - 1;
            }

            return position - minPosition;
        }
    }
}
