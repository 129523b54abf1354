/*
 * Builds a page that lists one book's bookmarks, using a list from CatalogView.addList with its
 * empty-list text and filling it through a BookmarkAdapter.
 */
package com.android.tools;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * Bookmark page of the chapter list screen: the bookmarks of one book (by mapping id for online
 * books, by book id for local ones, as the reader stores them). A tap returns the place to the
 * reader (BookmarkAdapter).
 */
public class BookmarkView extends FrameLayout {

	public BookmarkView(Context context, BookInfo book) {
		super(context);
		ListView listView = CatalogView.addList(this, "暂无书签");

		BookmarkAdapter adapter = new BookmarkAdapter(context);
		// With no book, the adapter gets null instead of a list; otherwise isOnline picks the
		// lookup key, either mapping id or book id.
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
