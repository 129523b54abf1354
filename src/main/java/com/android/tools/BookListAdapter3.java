/*
 * Shows books in a list, one row per book with title, author, intro and cover, and opens the
 * book's detail screen when a row is tapped. setBooks has to be called before the list asks for
 * rows, because books stays null until then. Each row's holder stores the row's current position,
 * and the shared click handler uses it to find the book.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevia.reader.activity.BookDetailActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter3 extends BaseAdapter implements OnClickListener {
	private Context context;
	private List<Book> books;

	public BookListAdapter3(Context context) {
		this.context = context;
	}

	/**
	 * A null list becomes an empty one, so getCount returns 0 instead of failing.
	 */
	public void setBooks(List<Book> books) {
		if (books == null) {
			this.books = new ArrayList<Book>();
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
		BookViewHolder tag;

		if (null == convertView) {
			convertView = View.inflate(context, R.layout.item_book, null);
			tag = new BookViewHolder();
			tag.author = (TextView) convertView.findViewById(R.id.author);
			tag.title = (TextView) convertView.findViewById(R.id.title);
			tag.shortIntro = (TextView) convertView.findViewById(R.id.shortIntro);
			tag.cover = (ImageView) convertView.findViewById(R.id.cover);
			convertView.findViewById(R.id.bottom_line).setVisibility(View.GONE);
			
			convertView.setTag(tag);
			// One listener serves every row; onClick finds the row through the holder in the
			// view's tag.
			convertView.setOnClickListener(this);
		} else {
			tag = (BookViewHolder) convertView.getTag();
		}
		// Set on every bind, because a recycled view may now show a different book.
		tag.position = position;

		Book book = books.get(position);
		tag.title.setText(book.getName());
		tag.author.setText(book.getAuthor());
		tag.shortIntro.setText(book.getIntro());
		// The cover view's tag keeps the last URL loaded, so a rebind with the same cover skips
		// reloading. String.valueOf turns a null cover into "null" so the comparison still works.
		if (!String.valueOf(book.getCover()).equals(tag.cover.getTag())) {
			ImageLoader2.displayImage2(tag.cover, book.getCover());
			tag.cover.setTag(book.getCover());
		}
		return convertView;
	}

	@Override
	public void onClick(View clickedView) {
		BookViewHolder tag = (BookViewHolder) clickedView.getTag();
		Book book = books.get(tag.position);
		Intent intent = new Intent(context, BookDetailActivity.class);
		// The title is read back from the row's text view, while the mapping id comes from the
		// book itself.
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", tag.title.getText().toString());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
		context.startActivity(intent);
	}

	static class BookViewHolder {
		private TextView title;
		private TextView shortIntro;
		private TextView author;
		private ImageView cover;
		private int position;
	}
}
