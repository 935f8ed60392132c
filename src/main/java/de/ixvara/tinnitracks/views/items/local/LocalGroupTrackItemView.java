/*
 * Grouped track row for local content that keeps the base track view's behaviour and adds only the
 * constructors used for layout inflation.
 */
package de.ixvara.tinnitracks.views.items.local;

import android.content.Context;
import android.util.AttributeSet;

import de.ixvara.tinnitracks.views.items.base.BaseTrackView;

public class LocalGroupTrackItemView extends BaseTrackView
{
	public LocalGroupTrackItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LocalGroupTrackItemView(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
	}
}
