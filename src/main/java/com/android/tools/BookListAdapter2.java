/*
 * Binds a list of BookInfo entries to rows inflated from item_book. Each row shows the title, the
 * author and the last chapter, plus a cover requested through ImageLoader2. setBooks must run
 * before the list asks for a count, because the list field starts unset; each call replaces the
 * data and redraws. getView stores the row's current position in its ViewHolder tag, and onClick
 * reads it back to open BookDetailActivity for that book.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevia.reader.activity.BookDetailActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookListAdapter2 extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private List<BookInfo> books;
	public BookListAdapter2(Context context) {
		this.context = context;
	}
	/**
	 * A null argument becomes an empty list, so getCount and getView can use the field without
	 * null checks afterwards. The given list is stored as the reference passed in.
	 */
	public void setBooks(List<BookInfo> books){
		if(books==null){
			this.books = new ArrayList<BookInfo>();
		}else{
			this.books = books;
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return books.size();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		ViewHolder vh = null;
		if(convertView==null){
			convertView = View.inflate(context, R.layout.item_book, null);
			vh = new ViewHolder();
			vh.author = (TextView)convertView.findViewById(R.id.author);
			vh.title = (TextView)convertView.findViewById(R.id.title);
			vh.intro = (TextView)convertView.findViewById(R.id.shortIntro);
			vh.cover = (ImageView)convertView.findViewById(R.id.cover);
			convertView.setTag(vh);
			// The listener is attached once per inflated row and recycled rows keep it, which is
			// why the position must be refreshed on every bind below.
			convertView.setOnClickListener(this);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		vh.position = position;
		BookInfo book = books.get(position);
		
		vh.title.setText(book.getTitle());
		vh.author.setText(book.getAuthor());
		vh.intro.setText(book.getLastChapter());
		ImageLoader2.displayImage2(vh.cover, book.getCover());
		
		return convertView;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder vh = (ViewHolder)v.getTag();
		BookInfo book = books.get(vh.position);
		
		Intent intent = new Intent(context, BookDetailActivity.class);
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", vh.title.getText().toString());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", book.getMappingId());
        context.startActivity(intent);
	}

	static class ViewHolder {
		private TextView title;
		private TextView author;
		private TextView intro;
		private ImageView cover;
		private int position;
	}
	
}
