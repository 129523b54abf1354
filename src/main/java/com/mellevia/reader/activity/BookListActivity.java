/*
 * Displays a book list passed in as serialized BookByIdModel items under the "data" extra, titled
 * from the intent. onCreate converts each model into a Book through a field map, hands the list to
 * BookListAdapter, then requests native ads. A receiver registered in onCreate and unregistered in
 * onDestroy clears the adapter when the ad-load broadcast arrives.
 */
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
import com.android.tools.JsonParser;
import com.android.tools.NativeAdManager;
import com.mellevia.reader.data.model.BookByIdModel;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class BookListActivity extends BaseActivity {

	@SuppressWarnings("unused")
	private final String requestTag = BookListActivity.class.getName();
	private Context context;
	private TextView titleView;
	private ListView listView;
	private BookListAdapter adapter;
	private ArrayList<Book> books;

	/**
	 * Only the ad-load action triggers adapter.clear(); other actions are ignored.
	 */
	private BroadcastReceiver adLoadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish") && adapter != null) {
				adapter.clear();
			}
		}
	};

	/**
	 * Sets the adapter's list again, then asks NativeAdManager for ads with this activity.
	 */
	private void refreshList() {
		adapter.setBooks(books);
		NativeAdManager.requestAd(BookListActivity.this);
	}

	private void initViews(String title) {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		listView = (ListView) findViewById(R.id.listview);
		// The empty view is hidden right after registration; ListView shows it again on its own
		// when the adapter reports no items.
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
		String title = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.booktitle");
		books = new ArrayList<Book>();
		// A missing extra leaves books empty instead of failing.
		ArrayList<BookByIdModel> models = (ArrayList<BookByIdModel>) getIntent().getSerializableExtra("data");
		if (models != null) {
			for (BookByIdModel model : models) {
				// Each model becomes a map keyed by mapping_id, name and cover, which JsonParser
				// turns into a Book; Book fields not set here keep their defaults.
				Map<String, Object> fields = new HashMap<String, Object>();
				fields.put("mapping_id", model.getId());
				fields.put("name", model.getTitle());
				fields.put("cover", model.getCover());
				books.add(new JsonParser().fromJson(fields, Book.class));
			}
		}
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
