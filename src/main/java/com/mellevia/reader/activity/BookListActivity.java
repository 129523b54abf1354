package com.mellevia.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.Book;
import com.android.tools.BookListAdapter;
import com.android.tools.NativeAdManager;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;

public class BookListActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private final String requestTag = BookListActivity.class.getName();
	private Context context;
	private TextView titleView;
	private ListView listView;
	private BookListAdapter adapter;
	private ArrayList<Book> books;

	private BroadcastReceiver adLoadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish") && adapter != null) {
				adapter.clear();
			}
		}
	};

	private void refreshList() {
		adapter.setBooks(books);
		NativeAdManager.requestAd(BookListActivity.this);
	}

	private void initViews(String title) {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new BookListAdapter(context);
		adapter.setBooks(books);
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
		refreshList();
		IntentFilter adFilter = new IntentFilter();
		adFilter.addAction("com.xunkanxiaoshuo.mfxssc.native_adload_finish");// 广告加载完毕
		registerReceiver(adLoadReceiver, adFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(adLoadReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
