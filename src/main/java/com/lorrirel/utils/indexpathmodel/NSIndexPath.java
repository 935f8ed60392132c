package com.lorrirel.utils.indexpathmodel;

/**
 * A row within a section of an IndexPathModel.
 */
public class NSIndexPath
{
    private final int row;
    private final int section;

    public NSIndexPath( int row, int section )
    {
        this.row = row;
        this.section = section;
    }

    public int getRow()
    {
        return row;
    }

    public int getSection()
    {
        return section;
    }
}
