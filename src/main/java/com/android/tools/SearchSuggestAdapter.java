/*
 * Lists search keyword suggestions, one text row each, and a tap starts a keyword search for that
 * entry. setKeywords has to be called first, because keywords is null until then. Each row's
 * holder records its current position, and the click handler reads the keyword at that position.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mellevia.reader.activity.SearchBookByKeywordActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class SearchSuggestAdapter extends BaseAdapter implements OnClickListener {
	private Context context;
	private List<String> keywords;

	public SearchSuggestAdapter(Context context) {
		this.context = context;
	}

	/**
	 * A null list becomes an empty one, so getCount returns 0.
	 */
	public void setKeywords(List<String> keywords) {
		if (keywords == null) {
			this.keywords = new ArrayList<String>();
		} else {
			this.keywords = keywords;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.keywords.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SuggestViewHolder tag;

		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_search_suggest, null);
			tag = new SuggestViewHolder();
			tag.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(tag);
			// One listener serves every row; the holder in the tag identifies the row.
			convertView.setOnClickListener(this);
		} else {
			tag = (SuggestViewHolder) convertView.getTag();
		}
		// Updated on each bind, since a recycled view may now stand for another keyword.
		tag.position = position;

		tag.name.setText(this.keywords.get(position));

		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
		SuggestViewHolder tag = (SuggestViewHolder) clickedView.getTag();

		Intent intent = new Intent(context, SearchBookByKeywordActivity.class);
		// The keyword is read from the list at the row's position, and the boolean extra is always
		// true.
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_keyword", this.keywords.get(tag.position));
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_search", true);
		context.startActivity(intent);
	}

	static class SuggestViewHolder {
		private TextView name;
		private int position;
	}
}
