/*
 * Lists downloadable fonts from the local download-record table and refreshes that table from the
 * server. setupViews fills the adapter from DownloadRecordDao. loadFonts fetches the first page of
 * records, stores each with status -1 and reloads the list from the table. While the activity
 * lives, a broadcast receiver reloads the list when a DownloadManager download completes, and a
 * content observer on the downloads provider redraws the list on each change. Both are registered
 * in onCreate and removed in onDestroy.
 */
package com.mellevia.reader.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.CommonParams;
import com.android.tools.DownloadRecord;
import com.android.tools.DownloadRecordDao;
import com.android.tools.FontListAdapter;
import com.android.tools.GzipStringRequest;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.PagedResult;
import com.android.tools.RequestHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Map;

/**
 * 字体列表界面
 */
public class FontListActivity extends BaseActivity {
	/**
	 * Observed with notifyForDescendants set to true in onCreate, so changes to any row under this
	 * URI reach DownloadObserver.
	 */
	public final static Uri downloadsUri = Uri
			.parse("content://downloads/my_downloads");
	private final String tag = FontListActivity.class.getName();
	private Context context;
	private ListView listView;
	private FontListAdapter fontAdapter;
	/**
	 * Created on the main thread, so the observer's onChange runs there and may touch the adapter.
	 */
	private Handler handler = new Handler();
	private TextView titleView;

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Shadowed parameter: the outer field is used so the DAO gets the activity context. A
			// completed download triggers a reload of the list.
			if (intent.getAction().equals(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				fontAdapter
						.setFonts(DownloadRecordDao.getInstance(
								FontListActivity.this.context)
								.queryByStatus(0));
			}
		}
	};
	private DownloadObserver downloadObserver;

	private void setupViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.silider_font);
		listView = (ListView) findViewById(R.id.listview);
		fontAdapter = new FontListAdapter(context);
		fontAdapter.setFonts(DownloadRecordDao.getInstance(context)
				.queryByStatus(0));
		listView.setAdapter(fontAdapter);
	}

	/**
	 * 加载字体
	 */
	private void loadFonts() {
		// The dialog appears only when the table holds no records. When records are stored, the
		// list stays visible while the refresh runs.
		if (fontAdapter.getCount() == 0) {
			LoadingDialogUtils.showLoadingDialog(context);
		}
		Map<String, String> params = CommonParams.buildCommonParams();
		params.put("format", "json");
		// Only page 1 is requested, with a page size of 10.
		params.put("page", "1");
		params.put("psize", "10");
		RequestHelper
				.addRequest(
						new GzipStringRequest(Request.Method.GET, ApiUrls.resUrl, params,
								new Response.Listener<String>() {
									@Override
									public void onResponse(String response) {
										LoadingDialogUtils
												.dismissLoadingDialogDelayed();
										PagedResult records = new JsonParser()
												.fromJson(
														response,
														PagedResult.class);
										// A status of 0 means success. Any other status passes
										// null to setFonts.
										if (records.getStatus() == 0) {
											for (DownloadRecord record : records
													.getResults()) {
												// Fetched records are stored with status -1 (not
												// downloaded); queryByStatus(0) lists them all.
												record.setStatus(-1);
												DownloadRecordDao
														.getInstance(context)
														.save(record);
											}
											fontAdapter
													.setFonts(DownloadRecordDao
															.getInstance(
																	context)
															.queryByStatus(0));
										} else {
											fontAdapter.setFonts(null);
										}

									}
								}, new Response.ErrorListener() {

									@Override
									public void onErrorResponse(VolleyError error) {
									}
								}, true), tag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_font_list);
		context = this;
		hideBackButton();
		setupViews();
		loadFonts();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered after setupViews, so fontAdapter exists before the first broadcast can
		// arrive.
		registerReceiver(downloadReceiver, filter);

		downloadObserver = new DownloadObserver(handler);
		context.getContentResolver().registerContentObserver(downloadsUri,
				true, downloadObserver);
	}

	@Override
	protected void onDestroy() {
		// Both registrations from onCreate are undone before super.onDestroy, so the receiver and
		// observer stop calling into this activity.
		unregisterReceiver(downloadReceiver);
		getContentResolver().unregisterContentObserver(downloadObserver);
		super.onDestroy();
	}

	class DownloadObserver extends ContentObserver {
		public DownloadObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Only redraws the rows with the adapter's current data. The list is reloaded from the
			// table only by the receiver and by loadFonts.
			fontAdapter.notifyDataSetChanged();
		}
	}
}
