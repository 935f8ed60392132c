/*
 * Groups a list of IndexPathItems into named sections and answers section/row and flat-index
 * lookups over them. The constructor indexes items by identifier and by section name and creates
 * sections in order of first appearance. It optionally builds one section object per section
 * through a SectionItemBlock, then flattens the sections into ordered item lists.
 * setSectionNameOrder and moveItemAtIndexPath rearrange sections or rows and then call
 * updateOrderedItemArrays so the flattened lists match; any new code that changes mItemsBySection
 * must do the same. Items with a null section name count in mItems but belong to no section.
 */
package com.lorrirel.utils.indexpathmodel;

import com.lorrirel.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IndexPathModel
{
    ///// Private properties /////
    private final List<IndexPathItem> mItems;
    /**
     * A later item with the same identifier overwrites the earlier one here.
     */
    private final Map<Object, IndexPathItem> mItemsByIdentifier;
    /**
     * Holds the same list instances as mItemsBySection, so a row moved through one is seen through
     * the other.
     */
    private final Map<String, List<IndexPathItem>> mItemsBySectionName;

    /**
     * The sections' items concatenated in section order; rebuilt wholesale by
     * updateOrderedItemArrays, never edited in place.
     */
    private List<IndexPathItem> mOrderedItems;
    private List<Object> mOrderedUserItems;


    /**
     * Parallel by section position: mSectionNames, mSectionItems (null when no SectionItemBlock
     * was given) and mItemsBySection must stay in the same order.
     */
    private List<String> mSectionNames;
    private List<Object> mSectionItems;

    /**
     * The order last passed to setSectionNameOrder; sectionIndexForSectionName uses it to place
     * names that have no section.
     */
    private List<String> mSectionNameOrder;
    private List<List<IndexPathItem>> mItemsBySection;

    ///// Factory methods /////
    public static IndexPathModel indexPathModelWithItems( List<IndexPathItem> items )
    {

        // No section block is given, so getSectionItems returns null for models built here.
        IndexPathModel indexPathModel = new IndexPathModel( items, null );
        return indexPathModel;
    }

    public IndexPathModel( List<IndexPathItem> items, SectionItemBlock sectionItemBlock )
    {
        List<String> sectNames = new ArrayList<String>();
        List<Object> sectItems = null;
        if ( sectionItemBlock != null )
        {
            sectItems = new ArrayList<Object>();
        }

        List<List<IndexPathItem>> itemsBySection = new ArrayList<List<IndexPathItem>>();
        Map<Object, IndexPathItem> itemsByIdentifier = new HashMap<Object, IndexPathItem>();
        Map<String, List<IndexPathItem>> itemsBySectionName = new HashMap<String, List<IndexPathItem>>();

        for ( IndexPathItem item : items )
        {
            Object identifier = item.getIdentifier();
            String sectionName = item.getSectionName();

            if ( identifier != null )
            {
                itemsByIdentifier.put( identifier, item );
            }

            // The first occurrence of a name fixes its section position: items in sections B, A, B
            // give sections [B, A], with B holding two items.
            if ( sectionName != null )
            {
                List<IndexPathItem>sectionItems = itemsBySectionName.get( sectionName );
                if ( sectionItems == null )
                {
                    sectNames.add( sectionName );
                    sectionItems = new ArrayList<IndexPathItem>();
                    itemsBySectionName.put( sectionName, sectionItems );
                    itemsBySection.add( sectionItems );
                }

                sectionItems.add( item );
            }
        }

        if ( sectionItemBlock != null )
        {
            int i = 0;
            for ( String sectionName : sectNames )
            {
                // Called once per section in section order with that section's items; the result
                // is stored at the same index.
                Object sectionItem = sectionItemBlock.block( i, sectionName, itemsBySectionName.get( sectionName ) );
                sectItems.add( sectionItem );
                i++;
            }
        }

        // The caller's list is kept, not copied; getNumberOfItems and orderIndexForRow use its
        // size.
        this.mItems = items;

        this.mSectionNames = sectNames;
        this.mSectionItems = sectItems;

        this.mItemsBySection      = itemsBySection;
        this.mItemsByIdentifier   = itemsByIdentifier;
        this.mItemsBySectionName  = itemsBySectionName;

        // Must come last, once mItemsBySection is assigned.
        this.updateOrderedItemArrays();
    }

///////////////////////////////////////////////////////////////////////////////////////////////////
// Support

    public List<Object> getSectionItems()
    {
        return mSectionItems;
    }

    public int getNumberOfItems()
    {
        return ( mItems != null ) ? mItems.size() : 0;
    }

    public List<IndexPathItem> getItems()
    {
        return mItems;
    }

    public List<IndexPathItem> getOrderedItems()
    {
        return mOrderedItems;
    }

    public List<Object> getOrderedUserItems()
    {
        return mOrderedUserItems;
    }

    public String getSectionNameByPosition( int sectionIndex )
    {
        return mSectionNames.get( sectionIndex );
    }

    public int getNumberOfSections()
    {
        return mSectionNames != null ? mSectionNames.size() : 0;
    }

    public int getNumberOfRowsInSection( Integer sectionIndex )
    {
        // An out-of-range section index throws from List.get.
        List<IndexPathItem> sectionItems = mItemsBySection.get( sectionIndex );
        return ( sectionItems != null ) ? sectionItems.size() : 0;
    }

    public Object getSectionItemForPosition( int sectionIndex )
    {
        // Needs a model built with a SectionItemBlock, since otherwise mSectionItems is null.
        return mSectionItems.get( sectionIndex );
    }


    public NSIndexPath indexPathForOrderIndex( int index )
    {
        // Walks the sections, subtracting each size until the remaining index fits. With sizes [2,
        // 3], index 3 skips the first section (3 − 2 = 1) and gives index 1 in section 1. An index
        // past all sections returns null.
        int sectionIndex = 0;
        for ( List<IndexPathItem> sectionItems : mItemsBySection )
        {
            int sectionItemsCount = sectionItems.size();
            if (index < sectionItemsCount)
            {
                return new NSIndexPath( index, sectionIndex );
            }

            sectionIndex++;
            index -= sectionItemsCount;
        }

        return null;
    }


    public int orderIndexForIndexPath( NSIndexPath indexPath )
    {
        // The path must be in range, because a null from orderIndexForRow cannot be unboxed to
        // int.
        return orderIndexForRow(indexPath.getRow(), indexPath.getSection());
    }

    public Integer orderIndexForRow( int row, int section )
    {
        int orderIndex = 0;
        int sectionsCount = mItemsBySection.size();
        // Sums the sizes of the preceding sections and then adds the row: with sizes [2, 3],
        // section 1 row 1 gives 3. Sections beyond the last are ignored in the sum, and a total
        // not below mItems.size() returns null.
        for ( int sectionIndex = 0; sectionIndex < section && sectionIndex < sectionsCount; sectionIndex++ )
        {
            List<IndexPathItem> sectionItems = mItemsBySection.get( sectionIndex );
            orderIndex += sectionItems.size();
        }
        orderIndex += row;

        if ( orderIndex < mItems.size() )
        {
            return orderIndex;
        }

        return null;
    }

    public IndexPathItem itemAtRow( int row, int section )
    {
        List<IndexPathItem> sectionItems = mItemsBySection.get( section );
        // There are no bounds checks; an invalid section or row throws from List.get.
        IndexPathItem item = sectionItems.get( row );
        return item;
    }

    public IndexPathItem itemAtIndexPath( NSIndexPath indexPath )
    {
        return itemAtRow(indexPath.getRow(), indexPath.getSection());
    }

    public Object userItemAtRow( int row, int section )
    {
        IndexPathItem item = itemAtRow( row, section );
        return item.getUserItem();
    }

    public Object userItemAtIndexPath( NSIndexPath indexPath )
    {
        return userItemAtRow( indexPath.getRow(), indexPath.getSection() );
    }

    public List<IndexPathItem> userItemsInSection( int section )
    {
        List<IndexPathItem> sectionItems = mItemsBySection.get( section );
        // Keeps only the non-null IndexPathItems of the section.
        List<IndexPathItem> userItems = CollectionUtils.filter(sectionItems, new CollectionUtils.FilterFunc<IndexPathItem>() {
            @Override
            public boolean filter(IndexPathItem indexPathItem) {
                return indexPathItem != null;
            }
        });
        return userItems;
    }

    public void setSectionNameOrder( List<String> names )
    {
        // Copied, so later changes to the caller's list do not alter the stored order.
        this.mSectionNameOrder = new ArrayList<>( names );

        Set<String> orderSet = new HashSet<>();

        List<String> sectionNames = new ArrayList<String>();
        List<Object> sectionObjects = null;
        if ( mSectionItems != null )
        {
            sectionObjects = new ArrayList<Object>(mSectionItems.size());
        }
        List<List<IndexPathItem>> itemsBySection = new ArrayList<List<IndexPathItem>>();

        // Names in the given order that have a section come first, in that order; names without a
        // section are skipped.
        for ( String name : names )
        {
            if ( mItemsBySectionName.containsKey( name ) == false )
            {
                continue;
            }

            // The index is taken from the list before reordering, which is where the matching
            // section object sits in mSectionItems.
            int sectIndex = this.mSectionNames.indexOf( name );
            sectionNames.add( name );

            if ( sectionObjects != null )
            {
                sectionObjects.add( mSectionItems.get( sectIndex ) );
            }

            itemsBySection.add( mItemsBySectionName.get( name ));
            orderSet.add( name );
        }

        // Sections not named keep their previous relative order after the named ones: sections [A,
        // B, C] with order [C, X, A] become [C, A, B].
        for ( String name : this.mSectionNames )
        {
            if ( orderSet.contains( name ) == false )
            {
                int sectIndex = this.mSectionNames.indexOf( name );

                sectionNames.add( name );
                if ( sectionObjects != null )
                {
                    sectionObjects.add( mSectionItems.get( sectIndex ) );
                }
                itemsBySection.add( mItemsBySectionName.get( name ));
            }
        }

        // The three parallel lists are replaced together so they stay aligned; the flattened lists
        // are then rebuilt from the new section order.
        mItemsBySection = itemsBySection;
        mSectionNames = sectionNames;
        mSectionItems = sectionObjects;

        updateOrderedItemArrays();
    }

    public void updateOrderedItemArrays()
    {
        // itemsCount only presizes the lists; items without a section are not added, so the
        // ordered lists can be shorter than mItems.
        int itemsCount = mItems.size();
        List<IndexPathItem> orderedItems = new ArrayList<IndexPathItem>( itemsCount );
        List<Object> orderedUserItems = new ArrayList<Object>( itemsCount );

        for ( List<IndexPathItem> sectionItems : mItemsBySection )
        {
            orderedItems.addAll(sectionItems);
            for ( IndexPathItem item : sectionItems )
            {
                orderedUserItems.add( item.getUserItem() );
            }
        }

        mOrderedItems = orderedItems;
        mOrderedUserItems = orderedUserItems;
    }

    public Integer sectionIndexForSectionName( String sectionName )
    {
        // A name that has a section returns its position. For a name in mSectionNameOrder without
        // items, the nearest earlier ordered name that has items is used, else the nearest later
        // one. With order [A, B, C] and sections only for A and C, "B" gives A's index. A name in
        // neither list gives null.
        Integer sectIndex = this.mSectionNames.indexOf(sectionName);
        if ( sectIndex >= 0 )
        {
            return sectIndex;
        }

        Integer orderIndex = ( this.mSectionNameOrder != null ) ? this.mSectionNameOrder.indexOf(sectionName) : -1;
        if ( orderIndex >= 0 )
        {
            boolean done = false;

            String otherSectionName = null;
            // When done is set, the loop stops before reading another name, so otherSectionName
            // holds the match.
            for ( int otherOrderIndex = orderIndex - 1; done == false && otherOrderIndex >= 0; otherOrderIndex-- )
            {
                otherSectionName = mSectionNameOrder.get( otherOrderIndex );
                if ( mItemsBySectionName.get( otherSectionName ) != null )
                {
                    done = true;
                }
            }

            if ( done == false )
            {
                int numSectionNames = mSectionNameOrder.size();
                for ( int otherOrderIndex = orderIndex + 1; done == false && otherOrderIndex < numSectionNames; otherOrderIndex++ )
                {
                    otherSectionName = mSectionNameOrder.get( otherOrderIndex );
                    if ( mItemsBySectionName.get( otherSectionName ) != null )
                    {
                        done = true;
                    }
                }
            }

            if ( done )
            {
                Integer otherSectionIndex = mSectionNames.indexOf(otherSectionName);
                return otherSectionIndex;
            }
        }

        return null;
    }

    public void moveItemAtIndexPath( NSIndexPath indexPathFrom, NSIndexPath indexPathTo )
    {
        // Removing before inserting means that, within one section, the target row refers to the
        // list after the removal. Both maps share these lists and see the move, but mItems, the
        // identifier map and the item's section name are not changed.
        List<IndexPathItem> sectionItemsFrom = mItemsBySection.get( indexPathFrom.getSection() );
        List<IndexPathItem> sectionItemsTo = mItemsBySection.get( indexPathTo.getSection() );

        IndexPathItem itemFrom = sectionItemsFrom.get( indexPathFrom.getRow() );
        sectionItemsFrom.remove( indexPathFrom.getRow() );
        sectionItemsTo.add( indexPathTo.getRow(), itemFrom );

        updateOrderedItemArrays();
    }

    public interface SectionItemBlock
    {
        /**
         * The constructor calls this with a section's position, name and items; whatever it
         * returns, null included, is stored as that section's object.
         */
        Object block( int sectionIndex, String sectionName, List<IndexPathItem> indexPathItems );
    }
}
