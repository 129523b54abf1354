/*
 * Lists recommended books from RemoteConfig.loadRecommendBooks in a BookListAdapter2, titled from
 * the "title" extra. The adapter starts on an empty list and is filled synchronously in onCreate
 * once the views exist. This screen makes no network request and registers no receiver.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.BookInfo;
import com.android.tools.BookListAdapter2;
import com.android.tools.RemoteConfig;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class BookListWithOnlineActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private final String requestTag = BookListWithOnlineActivity.class.getName();
	private Context context;
	private TextView titleView;
	private ListView listView;
	private BookListAdapter2 adapter;

	/**
	 * Runs on the UI thread and replaces the adapter's list with whatever RemoteConfig returns for
	 * this context.
	 */
	private void loadOnlineBooks() {
		List<BookInfo> books = RemoteConfig.loadRecommendBooks(context);
		adapter.setBooks(books);
	}

	private void initViews(String title) {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new BookListAdapter2(context);
		// Starts the adapter on an empty list so it holds data before loadOnlineBooks replaces it.
		adapter.setBooks(new ArrayList<BookInfo>());
		listView.setAdapter(adapter);
		findViewById(R.id.empty).setVisibility(View.GONE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist_with_rank);
		context = this;
		String title = getIntent().getStringExtra("title");
		initViews(title);
		loadOnlineBooks();
	}

}
