/*
 * Lists cached books through BookCacheAdapter and refreshes it when
 * "chapter.cache.download.action" broadcasts arrive. While the screen exists, DownloadChaptersTask
 * and ChapterCacheManager run with their skip-delay flag on; onDestroy turns it off again and
 * unregisters the receiver.
 */
package com.mellevia.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.BookCacheAdapter;
import com.android.tools.ChapterCacheManager;
import com.android.tools.DownloadChaptersTask;
import com.android.tools.PageTracker;
import com.xunkanxiaoshuo.mfxssc.R;

public class BookCacheActivity extends BaseActivity {

	private final String TAG = BookCacheActivity.class.getName();

	private Context context;

	private TextView titleView;
	private ListView listView;

	private BookCacheAdapter adapter;
	
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.silider_cache);
		
		listView = (ListView) findViewById(R.id.listview);
		// The empty view is shown whenever the adapter has no items.
		listView.setEmptyView(findViewById(R.id.empty));
		
		adapter = new BookCacheAdapter(context);
		listView.setAdapter(adapter);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_cache);
		
		context = this;
		
		DownloadChaptersTask.setSkipDelay(true);
		ChapterCacheManager.setSkipDelay(true);
		
		hideBackButton();
		
		initViews();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("chapter.cache.download.action");
		registerReceiver(downloadReceiver, filter);
		
		PageTracker.onEvent(context, "bookDownload");
	}
	
	private final int refreshWhat = 1000;
	
	/**
	 * Created on the main thread with the activity, so adapter.refresh runs on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case refreshWhat:
				adapter.refresh();
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	// refreshes the list at most every 50 ms while chapters are being cached
	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("chapter.cache.download.action")) {
				// Each broadcast cancels the pending refresh and schedules a new one, so
				// broadcasts at 0, 30 and 60 ms give one refresh at 110 ms.
				handler.removeMessages(refreshWhat);
				handler.sendEmptyMessageDelayed(refreshWhat, 50);
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		DownloadChaptersTask.setSkipDelay(false);
		ChapterCacheManager.setSkipDelay(false);
		// Registered in onCreate, so it must be removed here; BaseActivity's onDestroy removes the
		// network receiver.
		unregisterReceiver(downloadReceiver);
		super.onDestroy();
	}

}
