/*
 * Shows a list of Book items with cover, title, author and intro, and opens BookDetailActivity for
 * the tapped row. setBooks replaces the list and addBooks appends to it, and both refresh the
 * view. The list is held by reference, so appending also changes the list the caller passed to
 * setBooks. Each row's holder records its position, and the row click handler reads it back to
 * find the book.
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

public class BookListAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<Book> books;

    /**
     * books stays null until setBooks runs, so setBooks must come before the adapter is asked for
     * its count.
     */
    public BookListAdapter(Context context) {
        this.context = context;
    }

    public void clear() {
    }

    public void setBooks(List<Book> items) {
        if (items == null) {
            this.books = new ArrayList();
        } else {
            this.books = items;
        }
        notifyDataSetChanged();
    }

    public void addBooks(List<Book> items) {
        if (items == null && items == null) {
            return;
        }
        this.books.addAll(items);
        notifyDataSetChanged();
    }

    public int getCount() {
        return this.books.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        BookViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_book, null);
            holder = new BookViewHolder();
            holder.authorView = (TextView) convertView.findViewById(R.id.author);
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.introView = (TextView) convertView.findViewById(R.id.shortIntro);
            holder.coverView = (ImageView) convertView.findViewById(R.id.cover);
            holder.gdtIconView = (ImageView) convertView.findViewById(R.id.gdt_icon);
            convertView.setTag(holder);
            convertView.setOnClickListener(this);
        } else {
            holder = (BookViewHolder) convertView.getTag();
        }
        holder.position = position;
        Book book = this.books.get(position);
        holder.titleView.setText(book.getName());
        holder.authorView.setText(book.getAuthor());
        holder.introView.setText(book.getIntro());
        // The cover URL is stored as the image view's tag, so a recycled row that already shows
        // the same cover does not load it again.
        if (!String.valueOf(book.getCover()).equals(holder.coverView.getTag())) {
            ImageLoader2.displayImage2(holder.coverView, book.getCover());
            holder.coverView.setTag(book.getCover());
        }
        // Always hidden; no row in this adapter shows that icon.
        holder.gdtIconView.setVisibility(View.GONE);
        return convertView;
    }

    public void onClick(View view) {
        BookViewHolder holder = (BookViewHolder) view.getTag();
        Book item = this.books.get(holder.position);
        Intent intent = new Intent(this.context, BookDetailActivity.class);
        // The title is read from the row's text view and the mapping id from the book. The detail
        // screen receives both under these package-prefixed keys.
        intent.putExtra("com.xunkanxiaoshuo.mfxssc.booktitle", holder.titleView.getText().toString());
		intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", item.getMappingId());
        this.context.startActivity(intent);
    }

    static class BookViewHolder {
        private ImageView coverView;
        private ImageView gdtIconView;
        private TextView authorView;
        private TextView titleView;
        private TextView introView;
        private int position;

        BookViewHolder() {
        }
    }
}
