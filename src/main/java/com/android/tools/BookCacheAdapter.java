/*
 * Feeds a list view with the books stored by CacheDbManager, showing each book's chapter download
 * progress and a button that starts or pauses its download. refresh reloads the whole list from
 * the database. It runs on construction and after every button click, so rows reflect stored state
 * rather than in-memory edits. The button carries its row's holder as a tag, and onClick uses the
 * holder's position to pick the book.
 */
package com.android.tools;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.List;

public class BookCacheAdapter extends BaseAdapter implements View.OnClickListener {
    private Context context;
    private List<BookInfo2> books;

    public BookCacheAdapter(Context context) {
        this.context = context;
        refresh();
    }

    public void refresh() {
        this.books = CacheDbManager.getInstance(this.context).getAllBooks();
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
        CacheViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(this.context, R.layout.item_book_cache, null);
            holder = new CacheViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.progressTextView = (TextView) convertView.findViewById(R.id.progress_text);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            holder.buttonView = (TextView) convertView.findViewById(R.id.button);
            holder.buttonView.setOnClickListener(this);
            holder.buttonView.setTag(holder);
            convertView.setTag(holder);
        } else {
            holder = (CacheViewHolder) convertView.getTag();
        }
        // Set on every bind because recycled views keep their old holder; onClick relies on it
        // pointing at the row currently shown.
        holder.position = position;
        BookInfo2 book = this.books.get(position);
        if (book.getStatus().intValue() == 1) {
            holder.buttonView.setText("暂停");
            holder.buttonView.setEnabled(true);
        } else if (book.getStatus().intValue() == 2) {
            holder.buttonView.setText("已完成");
            holder.buttonView.setEnabled(false);
        } else if (book.getStatus().intValue() == 0) {
            holder.buttonView.setText("开始");
            holder.buttonView.setEnabled(true);
        } else if (book.getDownloaded().intValue() == book.getTotal().intValue()) {
            book.setStatus(2);
            holder.buttonView.setText("已完成");
            holder.buttonView.setEnabled(false);
            CacheDbManager.getInstance(this.context).update(book);
        }
        holder.titleView.setText(book.getTitle());
        // Counts are shown relative to the start chapter. For example, start 10, downloaded 25 and
        // total 110 give the text 15/100 and a bar with max 100 at progress 15.
        holder.progressTextView.setText((book.getDownloaded().intValue() - book.getStartChapter().intValue()) + "/" + (book.getTotal().intValue() - book.getStartChapter().intValue()));
        holder.progressBar.setMax(book.getTotal().intValue() - book.getStartChapter().intValue());
        holder.progressBar.setProgress(book.getDownloaded().intValue() - book.getStartChapter().intValue());
        return convertView;
    }

    public void onClick(View view) {
        CacheViewHolder holder = (CacheViewHolder) view.getTag();
        // A click on a row whose position lies past the current list only reloads the list.
        if (holder.position >= this.books.size()) {
            refresh();
            return;
        }
        BookInfo2 book = books.get(holder.position);
        if (book.getStatus().intValue() == 1) {
            // 停止
            DownloadChaptersTask.cancelDownload();
            ChapterCacheManager.stop();

            book.setStatus(0);
            CacheDbManager.getInstance(context).updateStatus(0);
        } else {
            // Any running download is cancelled and stopped before a new ChapterCacheManager
            // starts for this book.
            DownloadChaptersTask.cancelDownload();
            ChapterCacheManager.stop();
            new ChapterCacheManager(context, book).start();
        }
        refresh();
    }

    static class CacheViewHolder {
        private ProgressBar progressBar;
        private TextView progressTextView;
        private TextView buttonView;
        private TextView titleView;
        private int position;

        CacheViewHolder() {
        }
    }
}
