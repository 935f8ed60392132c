/*
 * Wraps a caller's object together with a section name and an optional identifier, so that
 * IndexPathModel can group it. Equality and hashing go by the identifier first and the user item
 * second. indexPathItemsWithUserItems builds these items from a list, asking a Delegate for each
 * element's section name and identifier. The static helpers map a string's first character to an
 * entry of a section-name list such as A–Z.
 */
package com.lorrirel.utils.indexpathmodel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IndexPathItem
{
    private final Object identifier;
    private final Object userItem;
    private final String sectionName;

    public IndexPathItem( Object userItem, String sectionName, Object identifier )
    {
        this.userItem = userItem;
        this.sectionName = sectionName;
        this.identifier = identifier;
    }

    public static List<IndexPathItem> indexPathItemsWithUserItems( List<Object> userItems, IndexPathItem.Delegate delegate )
    {
        List<IndexPathItem> newIndexPathItems = new ArrayList<>();
        // The delegate is asked once per element, in list order, for the section name and then the
        // identifier; the result keeps the input order.
        for (int i = 0 ; i < userItems.size(); i++)
        {
            Object userItem = userItems.get( i );
            String section  = delegate.sectionNameBlock( userItem, i );
            Object identifier = delegate.identifierBlock( userItem, i );

            IndexPathItem item = new IndexPathItem( userItem, section, identifier );
            newIndexPathItems.add( item );
        }
        return newIndexPathItems;
    }


//////////////////////////////////////////////////////////////////////////////////////////////////
// Identifiable Equality

    @Override
    public boolean equals(Object other)
    {
        return( other instanceof IndexPathItem && isEqualToIndexPathItem( (IndexPathItem) other ) );
    }

    /**
     * Identifiers decide equality when either item has one. Otherwise user items are compared when
     * both have one. Failing both, only the same instance is equal.
     */
    public boolean isEqualToIndexPathItem(IndexPathItem other)
    {
        if ( other == this )
        {
            return true;
        }

        if ( this.identifier != null || other.identifier != null )
        {
            return this.identifier != null && this.identifier.equals( other.identifier );
        }

        if ( this.userItem != null && other.userItem != null )
        {
            return this.userItem.equals( other.userItem );
        }

        return super.equals( other );
    }


    @Override
    public int hashCode()
    {
        // Follows the same precedence as isEqualToIndexPathItem, so items equal by identifier or
        // by user item produce the same hash.
        if ( this.identifier != null )
        {
            return this.identifier.hashCode();
        }

        if ( this.userItem != null )
        {
            return this.userItem.hashCode();
        }

        return super.hashCode();
    }


////////////////////////////////////////////////////////////////////////////////////////////////////
// Delegate and accessors

    public interface Delegate
    {
        String sectionNameBlock( Object userItem, Integer userItemIndex );
        Object identifierBlock( Object userItem, Integer userItemIndex );
    }

    public Object getIdentifier()
    {
        return identifier;
    }

    public Object getUserItem()
    {
        return userItem;
    }

    public String getSectionName()
    {
        return sectionName;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
// Helpers

    static public List<String> getIndexPathItemCharactersAZ()
    {
        // Returns a fixed-size list built on each call, so adding to or removing from it throws.
        return Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" );
    }

    private static int indexOf( String str, List<String> strs, Collator collator)
    {
        // Without a collator, List.indexOf gives an exact, case-sensitive match. With one,
        // collator.equals decides, so depending on its strength "a" may match "A".
        if ( collator == null )
        {
            return strs.indexOf(str);
        }

        for ( int i=0; i<strs.size(); i++ )
        {
            if ( collator.equals( str, strs.get( i )))
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Returns the matching list entry, not the input character: with a collator that ignores case,
     * "apple" against A–Z yields "A". A null or empty str, a null list, or a first character not
     * in the list, such as "7abc", yields the fallback other.
     */
    public static String getIndexPathItemSectionNameByFirstCharacter( String str, List<String> otherValues, String other, Collator collator )
    {
        if (str == null || str.length() <= 0 || otherValues == null)
        {
            return other;
        }

        // substring(0, 1) takes a single UTF-16 unit, so a character outside the Basic
        // Multilingual Plane is split.
        String strOne = str.substring(0, 1);
        int i = indexOf(strOne, otherValues, collator);
        if (i > -1)
        {
            return otherValues.get( i );
        }

        return other;
    }
}
