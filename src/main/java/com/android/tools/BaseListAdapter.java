/*
 * Abstract row source for a list. The instance holding the list reports the count and the items,
 * and the holder that createHolder returns for each row view receives bindItem. A holder built
 * with a null list reports a count of 0.
 */
package com.android.tools;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * Item source for ItemListAdapter. The instance holding the list creates one holder (an instance
 * of the same subclass, made with no list) per row view, and each row is bound on its holder.
 */
public abstract class BaseListAdapter {
	protected Context context;
	protected List<?> items;

	public BaseListAdapter(Context context, List<?> items) {
		this.context = context;
		this.items = items;
	}

	public abstract BaseListAdapter createHolder(View itemView, int position);

	public abstract void bindItem(int position, Object item);

	public Context getContext() {
		return context;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		// Indexes the list directly, so position must be below getCount.
		return items.get(position);
	}
}
