/*
 * Adapts a BaseListAdapter to Android's BaseAdapter: the row count and the items come from the
 * source, and getView reuses recycled row views. A new row is inflated from itemLayoutRes, gets a
 * holder from source.createHolder, and stores that holder as its tag. A recycled row gets the
 * holder back from its tag. On every call the holder is rebound with the current position's item.
 */
package com.android.tools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter over a BaseListAdapter: rows are inflated from one layout, each row view keeps its
 * holder as tag, and binding is left to the holder.
 */
public class ItemListAdapter extends BaseAdapter {
	private BaseListAdapter source;
	private int itemLayoutRes;

	public ItemListAdapter(BaseListAdapter source, int itemLayoutRes) {
		this.source = source;
		this.itemLayoutRes = itemLayoutRes;
	}

	@Override
	public int getCount() {
		return source.getCount();
	}

	@Override
	public Object getItem(int position) {
		return source.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids change whenever rows are inserted or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		BaseListAdapter holder;
		// convertView is null when the list has no recycled row to offer; otherwise it is a row
		// this adapter built earlier, so its tag holds a holder.
		if (convertView == null) {
			convertView = View.inflate(source.getContext(), itemLayoutRes, null);
			// The holder is created with the position of the first row it shows, but the binding
			// below always passes the current position.
			holder = source.createHolder(convertView, position);
			convertView.setTag(holder);
		} else {
			holder = (BaseListAdapter) convertView.getTag();
		}
		holder.bindItem(position, source.getItem(position));
		return convertView;
	}
}
