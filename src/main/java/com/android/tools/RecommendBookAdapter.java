/*
 * Shows advertised books in the same row layout as the book list and passes a tapped row's
 * Advertisement to AdDispatcher. setBooks has to be called before the list asks for rows, because
 * books is null until then. Each row's holder keeps its current position, and onClick uses it to
 * find the advertisement.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class RecommendBookAdapter extends BaseAdapter implements
		OnClickListener {
	private Context context;
	private List<Advertisement> books;

	public RecommendBookAdapter(Context context) {
		this.context = context;
	}

	public void setBooks(List<Advertisement> books) {
		if (books == null) {
			this.books = new ArrayList<Advertisement>();
		} else {
			this.books = books;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.books.size();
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
		RecommendViewHolder tag;

		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_book, null);
			tag = new RecommendViewHolder();
			tag.author = (TextView) convertView.findViewById(R.id.author);
			tag.title = (TextView) convertView.findViewById(R.id.title);
			// Because views are recycled, the position is refreshed on each bind so a tap resolves
			// to the right advertisement.
			tag.shortIntro = (TextView) convertView
					.findViewById(R.id.shortIntro);
			tag.cover = (ImageView) convertView.findViewById(R.id.cover);
			tag.gdtIcon = (ImageView) convertView.findViewById(R.id.gdt_icon);
			convertView.setTag(tag);
			convertView.setOnClickListener(this);
		} else {
			tag = (RecommendViewHolder) convertView.getTag();
		}
		tag.position = position;

		Advertisement advertisement = books.get(position);
		tag.title.setText(advertisement.getName());
		// Advertisements have no author, so the field is blanked instead of keeping a recycled
		// row's text.
		tag.author.setText("");
		tag.shortIntro.setText(advertisement.getExtInfo1());
		// Unlike the book list, this calls equals on the cover directly, so getCover() has to be
		// non-null. The tag holds the last loaded URL so an unchanged cover is not reloaded.
		if (!advertisement.getCover().equals(tag.cover.getTag())) {
			ImageLoader2.displayImage2(tag.cover, advertisement.getCover());
			tag.cover.setTag(advertisement.getCover());
		}
		// The gdt_icon view is hidden on every row this adapter binds.
		tag.gdtIcon.setVisibility(View.GONE);
		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
		RecommendViewHolder tag = (RecommendViewHolder) clickedView.getTag();
		Advertisement advertisement = books.get(tag.position);
		// The context is cast to Activity, so this adapter has to be created with an Activity.
		AdDispatcher.getInstance((Activity) context).handleAdClick(advertisement);
	}

	static class RecommendViewHolder {
		private TextView title;
		private TextView shortIntro;
		private TextView author;
		private ImageView cover;
		private ImageView gdtIcon;
		private int position;
	}
}
