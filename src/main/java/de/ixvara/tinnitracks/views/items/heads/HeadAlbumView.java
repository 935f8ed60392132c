/*
 * Reuses the album item view unchanged under its own type and exposes only the constructors
 * Android calls when it inflates the view from a layout with attributes.
 */
package de.ixvara.tinnitracks.views.items.heads;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.views.items.base.BaseAlbumView;

public class HeadAlbumView extends BaseAlbumView
{

    public HeadAlbumView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public HeadAlbumView(Context context, AttributeSet attrs, int defstyle)
    {
        super(context, attrs, defstyle);
    }

}
