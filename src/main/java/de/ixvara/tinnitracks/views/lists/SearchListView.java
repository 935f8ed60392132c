/*
 * List of city search results that owns its adapter and reports a tapped row to one optional
 * listener, passing the row view and its city. setData swaps the backing list and redraws the
 * rows. Rows come from the search city item layout and are bound through SearchCityView.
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
import de.ixvara.tinnitracks.models.remote.APICity;
import de.ixvara.tinnitracks.views.items.common.SearchCityView;

import java.util.List;

public class SearchListView extends ListView
{
	protected static final String TAG = "SearchListView";

	/**
	 * Receives the clicked row view and the city at that row's position, looked up at click time.
	 */
	public interface SearchListListener
	{
         void onItem(View view, APICity pItem);
	}

    private final MyAdapter mAdapter = new MyAdapter();
	private SearchListListener mListener;

	public SearchListView(Context context)
	{
		super(context);
		init(context);
	}

	public SearchListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public SearchListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context pContext)
	{
		setAdapter(mAdapter);
		// No data is set yet, so this first refresh shows an empty list.
		update();
	}

	private void update()
	{
		mAdapter.notifyDataSetChanged();
	}

	public void setData(List<APICity> pData)
	{
		mAdapter.setData(pData);
		update();
	}

	public void setListener(SearchListListener pListener)
	{
		// Only one listener is kept. A later call replaces it, and null stops clicks from being
		// reported.
		mListener = pListener;
	}

	private class MyAdapter extends BaseAdapter
	{
		private List<APICity> mData = null;

		public void setData(List<APICity> pData)
		{
			mData = pData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return mData == null ? 0 : mData.size();
		}

		@Override
		public APICity getItem(int position)
		{
			// Positions past the end give null. For example, with 2 cities, position 2 returns
			// null.
			return mData.size() > position ? mData.get(position) : null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
				convertView = InflateUtils.inflateLayout(R.layout.item_search_city, getContext());
			SearchCityView view = (SearchCityView) convertView;
			view.setItem(getItem(position));
			// A fresh listener is set on every bind. It replaces the one a recycled row carried
			// for its old position, so a tap always reports the current position.
			view.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The listener field is read at click time, so a listener set after binding
					// still receives taps.
					if (mListener != null)
						mListener.onItem(v, getItem(position));
				}
			});
			return convertView;
		}
	}

}
