/*
 * Artist row for local content that keeps the base artist view's behaviour and adds only the
 * constructors used for layout inflation.
 */
package de.ixvara.tinnitracks.views.items.local;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.views.items.base.BaseArtistView;

public class LocalArtistItemView extends BaseArtistView
{
	public LocalArtistItemView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public LocalArtistItemView(Context context, AttributeSet attrs, int defstyle)
	{
		super(context, attrs, defstyle);
	}
}
