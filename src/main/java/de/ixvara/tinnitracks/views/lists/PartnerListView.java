/*
 * List of partners that installs its own adapter in every constructor. Callers pass a list with
 * setData and call update to redraw after editing that list. Each row is inflated from the search
 * partner item layout and bound through SearchPartnerView.
 */
package de.ixvara.tinnitracks.views.lists;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.lorrirel.utils.InflateUtils;

import de.ixvara.tinnitracks.R;
import de.ixvara.tinnitracks.models.remote.APIPartner;
import de.ixvara.tinnitracks.views.items.common.SearchPartnerView;

import java.util.List;

public class PartnerListView extends ListView
{
	protected static final String TAG = "PartnerListView";

	private final MyAdapter mAdapter = new MyAdapter();

	public PartnerListView(Context context)
	{
		super(context);
		init(context);
	}

	public PartnerListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PartnerListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context pContext)
	{
		setAdapter(mAdapter);
	}

	public void update()
	{
		// The adapter keeps the caller's list by reference, so in-place edits appear only after
		// this call.
		mAdapter.notifyDataSetChanged();
	}

	public void setData(List<APIPartner> pData)
	{
		mAdapter.setData(pData);
	}

	private class MyAdapter extends BaseAdapter
	{
		private List<APIPartner> mData = null;

		public void setData(List<APIPartner> pData)
		{
			mData = pData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			// A null list counts as empty, so no rows show until data arrives.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public APIPartner getItem(int position)
		{
			// Positions at or past the end give null instead of throwing. For example, with 3
			// partners, position 3 returns null.
			return mData.size() > position ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Recycled rows are reused as they are. The cast needs the inflated layout's root to
			// be a SearchPartnerView.
			if (convertView == null)
				convertView = InflateUtils.inflateLayout(R.layout.item_search_partner, getContext());
			SearchPartnerView view = (SearchPartnerView) convertView;
			view.setPartner(getItem(position));
			return convertView;
		}
	}

}
