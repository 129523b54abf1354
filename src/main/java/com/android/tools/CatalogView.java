/*
 * Builds the chapter list page: it loads the book's chapters from ChapterDao, online books by
 * mapping id and local ones by book id, and hands them to a ChapterListAdapter that marks the
 * current chapter. It then scrolls the list to that chapter. addList builds the full-size list
 * together with its empty-state text.
 */
package com.android.tools;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Table-of-contents page of the chapter list screen: the book's chapters, with the chapter being
 * read selected. A tap returns the chapter to the reader (ChapterListAdapter).
 */
public class CatalogView extends FrameLayout {

	public CatalogView(Context context, BookInfo book) {
		super(context);
		ListView listView = addList(this, "暂无目录");

		List<ChapterInfo> chapters = null;
		int currentIndex = -1;
		if (book != null) {
			// A book without a saved chapter index starts at chapter 0; with no book the index
			// stays -1 and no row is selected.
			currentIndex = book.getChapterIndex() == null ? 0 : book.getChapterIndex();
			if (book.isOnline()) {
				chapters = ChapterDao.getInstance(context).queryChapters(book.getMappingId());
			} else {
				chapters = ChapterDao.getInstance(context).queryChapters(book.getBookId());
			}
		}
		ChapterListAdapter adapter = new ChapterListAdapter(context, currentIndex);
		adapter.setChapters(chapters);
		listView.setAdapter(adapter);
		if (chapters != null) {
			// The row to select is found by matching each chapter's stored index against
			// currentIndex, not by using currentIndex as a row position.
			for (int i = 0; i < chapters.size(); i++) {
				if (chapters.get(i).getIndex() == currentIndex) {
					listView.setSelection(i);
					break;
				}
			}
		}
	}

	/** Fills the page with a list that shows the given text while it is empty. */
	static ListView addList(FrameLayout page, String emptyText) {
		ListView listView = new ListView(page.getContext());
		TextView emptyView = new TextView(page.getContext());
		emptyView.setText(emptyText);
		emptyView.setGravity(Gravity.CENTER);
		page.addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		page.addView(emptyView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Both views fill the page; setEmptyView makes the list show the text in its place while
		// the adapter is empty.
		listView.setEmptyView(emptyView);
		return listView;
	}
}
