/*
 * Album row for local content that keeps the base album view's behaviour and adds only the
 * inflation constructors.
 */
package de.ixvara.tinnitracks.views.items.local;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.views.items.base.BaseAlbumView;

public class LocalAlbumItemView extends BaseAlbumView
{
	public LocalAlbumItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LocalAlbumItemView(Context context, AttributeSet attrs, int defstyle)
	{
		super(context, attrs, defstyle);
	}
}
