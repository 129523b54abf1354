/*
 * Lays out BookByIdModel entries as fixed-width bookshelf cells from item_bookshelf_child, each
 * with a title and a cover. The cell width is given at construction and the cover height is
 * derived from it. Both sizes are applied to the wrapper and cover views only when a cell is first
 * inflated, so recycled cells keep those sizes. The position text is cleared and the update badge
 * hidden on every bind, so these cells never show progress or an update marker.
 */
package com.android.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellevia.reader.data.model.BookByIdModel;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookModelAdapter extends BaseAdapter {
	private Context context;
	private List<BookByIdModel> books;
	private int itemWidth;
	private int coverHeight;

	public BookModelAdapter(Context context, int itemWidth) {
		this.context = context;
		this.itemWidth = itemWidth;
		// Covers use a 4:5 width-to-height ratio with integer division: a width of 200 gives 250,
		// and 201 gives 251 because 1005 / 4 truncates.
		this.coverHeight = itemWidth * 5 / 4;
	}

	/**
	 * Null becomes an empty list; otherwise the passed list is stored as is, and the view is
	 * redrawn either way.
	 */
	public void setBooks(List<BookByIdModel> books) {
		if (books == null) {
			this.books = new ArrayList<BookByIdModel>();
		} else {
			this.books = books;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = null;
		if (convertView == null) {
			convertView = View.inflate(context, R.layout.item_bookshelf_child, null);
			vh = new ViewHolder();
			vh.itemWrapper = (LinearLayout) convertView.findViewById(R.id.item_wrapper);
			vh.itemWrapper.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			
			vh.coverWrapper = (RelativeLayout) convertView.findViewById(R.id.cover_wrapper);
			vh.coverWrapper.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, coverHeight));
			
			vh.title = (TextView) convertView.findViewById(R.id.title);
			vh.positionText = (TextView) convertView.findViewById(R.id.position);
			vh.cover = (ImageView)convertView.findViewById(R.id.cover);
			// The cover gets the same size as its wrapper so the image fills the whole cover area.
			vh.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, coverHeight));
			
			vh.onlineUpdate = (ImageView) convertView.findViewById(R.id.online_update);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.position = position;
		BookByIdModel book = books.get(position);
		vh.title.setText(book.getTitle());
		vh.positionText.setText("");

        ImageLoader2.displayImage2(vh.cover, book.getCover());
		
		vh.onlineUpdate.setVisibility(View.GONE);
		return convertView;
	}

	public static class ViewHolder {
		public int position;
		public LinearLayout itemWrapper;
		public RelativeLayout coverWrapper;
		public TextView title;
		public TextView positionText;
		public ImageView onlineUpdate;
		public ImageView cover;
	}

}
