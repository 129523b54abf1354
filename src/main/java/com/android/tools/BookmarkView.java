package com.android.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Bookmark page of the chapter list screen: the bookmarks of one book (by mapping id for online
 * books, by book id for local ones, as the reader stores them). A tap returns the place to the
 * reader (BookmarkAdapter).
 */
public class BookmarkView extends FrameLayout {

	public BookmarkView(Context context, BookInfo book) {
		super(context);
		ListView listView = new ListView(context);
		TextView emptyView = new TextView(context);
		emptyView.setText("暂无书签");
		emptyView.setGravity(Gravity.CENTER);
		addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setEmptyView(emptyView);

		BookmarkAdapter adapter = new BookmarkAdapter(context);
		if (book == null) {
			adapter.setChapters(null);
		} else if (book.isOnline()) {
			adapter.setChapters(BookmarkManager.getInstance(context).queryBookmarks(book.getMappingId()));
		} else {
			adapter.setChapters(BookmarkManager.getInstance(context).queryBookmarks(book.getBookId()));
		}
		listView.setAdapter(adapter);
	}
}
