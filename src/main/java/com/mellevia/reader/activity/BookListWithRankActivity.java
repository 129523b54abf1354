/*
 * Shows one ranking list. The id and display name arrive as intent extras, and the name becomes
 * the title. A GET on the ranking endpoint, with the id appended, fills BookListAdapter3. On
 * success, native list ads are requested when RemoteConfig.nativeListAds is 1. A receiver for the
 * ad-load broadcast is registered in onCreate and removed in onDestroy.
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

import com.android.tools.ApiUrls;
import com.android.tools.BookListAdapter3;
import com.android.tools.CommonParams;
import com.android.tools.DetailResponse;
import com.android.tools.GzipStringRequest;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.NativeAdManager;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.Map;

public class BookListWithRankActivity extends BaseActivity {

	private final String requestTag = BookListWithRankActivity.class.getName();
	private Context context;
	private TextView titleView;
	private BookListAdapter3 adapter;
	private ListView listView;

	private void initViews(String title) {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new BookListAdapter3(context);
		adapter.setBooks(new ArrayList<>());
		listView.setAdapter(adapter);
		findViewById(R.id.empty).setVisibility(View.GONE);
	}

	/**
	 * Shows the loading dialog, then queues the ranking request under requestTag with only the
	 * shared params.
	 */
	private void loadRank(String rankId) {
		LoadingDialogUtils.showLoadingDialog(context);
		Map<String, String> params = CommonParams.buildCommonParams();

		GzipStringRequest request = new GzipStringRequest(Method.GET, ApiUrls.rankingV3Url + rankId, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LoadingDialogUtils.dismissLoadingDialogDelayed();
						// The parsed data's book list replaces the adapter contents. Ads are
						// requested only after the list is set, and only when the remote flag
						// equals 1.
						DetailResponse detail = new JsonParser().parse(response, DetailResponse.class);
						adapter.setBooks(detail.getData().getBooks());
						if (RemoteConfig.nativeListAds == 1) {
							NativeAdManager.requestAd(BookListWithRankActivity.this);
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// On a transport error, the adapter is handed null in place of a list.
						adapter.setBooks(null);
					}

				}, true);
		RequestHelper.addRequest(request, requestTag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist_with_rank);
		context = this;
		// Both extras come from the launching screen; a missing rank id is appended to the URL as
		// the text "null" by string concatenation.
		String rankId = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.rankId");
		String rankName = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.rankName");
		initViews(rankName);
		loadRank(rankId);
		IntentFilter adFilter = new IntentFilter();
		adFilter.addAction("com.xunkanxiaoshuo.mfxssc.native_adload_finish");// 广告加载完毕
		registerReceiver(adLoadReceiver, adFilter);
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, which uses the same receiver instance.
		unregisterReceiver(adLoadReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver adLoadReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish") && adapter != null) {
			}
		}
	};

}
