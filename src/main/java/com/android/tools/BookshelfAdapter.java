/*
 * Backs the bookshelf grid: each BookInfo becomes a fixed-width cell with a cover, title, reading
 * progress and an update badge. Cell and cover sizes come from the width passed at construction
 * and are applied once per inflated cell. Books are set in bulk through setBooks or pushed to the
 * front through addBook, and both redraw the grid; refresh redraws after outside changes to the
 * stored books. Cover loading is skipped when the ImageView's tag shows the same cover was already
 * requested.
 */
package com.android.tools;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class BookshelfAdapter extends BaseAdapter {
	private Context context;
	private List<BookInfo> books;
	private int itemWidth;
	private int coverHeight;

	public BookshelfAdapter(Context context, int itemWidth) {
		this.context = context;
		this.itemWidth = itemWidth;
		// Integer 4:5 ratio: an item width of 240 gives a cover height of 300.
		this.coverHeight = itemWidth * 5 / 4;
	}

	public int getItemWidth() {
		return itemWidth;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public void addBook(BookInfo book) {
		if (books == null) {
			// Creates the empty list when no books were set yet, so the insert below has a list to
			// work on. Because setBooks keeps the caller's list, additions here change that list
			// too.
			setBooks(null);
		}

		if (books.size() == 0) {
			books.add(book);
		} else {
            // a first entry with id -20 is replaced instead of being pushed down
			if (books.get(0).getLocalBookId() == -20L) {
				books.remove(0);
				books.add(0, book);
			}else{
				books.add(0, book);
			}
		}
		notifyDataSetChanged();
	}

	public void setBooks(List<BookInfo> books) {
		if (books == null) {
			this.books = new ArrayList<BookInfo>();
		} else {
			this.books = books;
		}
		notifyDataSetChanged();
	}

	public int getCoverHeight() {
		return coverHeight;
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int arg0) {
		return books.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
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
			vh.cover.setLayoutParams(new RelativeLayout.LayoutParams(itemWidth, coverHeight));
			
			vh.onlineUpdate = (ImageView) convertView.findViewById(R.id.online_update);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.position = position;
		BookInfo book = books.get(position);
		vh.title.setText(book.getTitle());
		// A progress of -1 shows the last chapter name instead of a percentage. Other non-zero
		// values are rounded half up to two places, so 37.5 becomes 37.50%.
		if(book.getProgress() == -1){
			vh.positionText.setText(book.getLastChapter());
		}else if(book.getProgress()!=0){
			BigDecimal bd = new BigDecimal(book.getProgress());
			BigDecimal bd2 = bd.setScale(2, BigDecimal.ROUND_HALF_UP);
			vh.positionText.setText(bd2.toString()+"%");
		}else{
			vh.positionText.setText("0.00%");
		}
		
		if (!TextUtils.isEmpty(book.getFileType())) {
			
			// Local txt or epub files that have no cover URL show a built-in image for their
			// format.
			if (book.getFileType().contains("txt") && TextUtils.isEmpty(book.getCover())) {
				vh.cover.setImageResource(R.mipmap.default_cover_txt);
			} else if (book.getFileType().contains("epub") && TextUtils.isEmpty(book.getCover())) {
				vh.cover.setImageResource(R.mipmap.default_cover_epub);
			} else {
				// The ImageView tag holds the last cover requested for it, so the image is
				// reloaded only when the cover changes. A book with no cover gets the default cover.
				if (!(String.valueOf(book.getCover()).equals(vh.cover.getTag()))) {
					ImageLoader2.displayImage2(vh.cover, book.getCover());
					vh.cover.setTag(book.getCover());
				}
			}
		}else{
			// Books without a file type always go through the image loader, with the same tag
			// check.
			if (!(String.valueOf(book.getCover()).equals(vh.cover.getTag()))) {
				ImageLoader2.displayImage2(vh.cover, book.getCover());
				vh.cover.setTag(book.getCover());
			}
		}
		
		
		// The badge shows only for online books flagged as updated; both branches run so recycled
		// cells reset it.
		if (book.isUpdate() && book.isOnline()) {
			vh.onlineUpdate.setVisibility(View.VISIBLE);
		} else {
			vh.onlineUpdate.setVisibility(View.GONE);
		}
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
