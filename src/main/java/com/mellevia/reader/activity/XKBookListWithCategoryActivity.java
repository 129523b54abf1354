/*
 * Shows the books of one category as a paged list that grows as the user scrolls. onCreate reads
 * the category id and name from the intent, builds the list and requests page 1. Each non-empty
 * response fills or extends the adapter and advances page. The scroll listener asks for the next
 * page of 20 when the last row becomes visible, and the loading flag lets only one request run at
 * a time. A broadcast receiver, registered in onCreate and unregistered in onDestroy, clears the
 * adapter when the native-ad-finished action arrives.
 */
package com.mellevia.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.BookListAdapter;
import com.android.tools.CategoryBookListResponse;
import com.android.tools.CommonParams;
import com.android.tools.GzipStringRequest;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.NativeAdManager;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * 分类书籍列表页面
 */
public class  XKBookListWithCategoryActivity extends BaseActivity {
    private Context context;
    private final String requestTag = XKBookListWithCategoryActivity.class.getName();
    private ListView listView;
    private BookListAdapter adapter;
    /**
     * Next page to request, counted from 1. It advances only after a non-empty response, so after
     * page 1 arrives the next scroll asks for p=2, and after a failed request the same page is
     * asked for again.
     */
    private int page = 1;
    /**
     * Starts true because onCreate fires the first request itself, which keeps the scroll listener
     * from starting a second request before page 1 answers.
     */
    private boolean loading = true;
    private boolean initialScroll = true;

    private TextView titleView;
    
    private String categoryId;
    private String categoryName;
    
    /**
     * Reacts only to the native-ad-finished action, for which it is registered in onCreate, and
     * calls clear on the adapter.
     */
    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
			if (action.equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish")) {
				if (adapter!= null) {
					adapter.clear();
				}
			}			
		}
    }; 

    private void initViews(String name) {
        titleView = (TextView)findViewById(R.id.title);
        titleView.setText(name);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A bottom-of-list scroll starts a load only while no request is in flight
                // (loading is false).
                if (!initialScroll && firstVisibleItem + visibleItemCount == totalItemCount) {
                    initialScroll = false;
                } else {
                    // Setting loading before the call stops the repeated onScroll callbacks at the
                    // bottom from queueing the same page twice; the response and error handlers
                    // clear it again.
                    if (firstVisibleItem + visibleItemCount == totalItemCount && !loading) {
                        loading = true;
                        loadBooks(categoryId);
                    }
                }
            }
        });
        adapter = new BookListAdapter(context);
        // Starts with an empty list so the adapter has data before page 1 arrives.
        adapter.setBooks(new ArrayList());
        listView.setAdapter(adapter);
    }

    private void loadBooks(String cid) {
        LoadingDialogUtils.showLoadingDialog(context);
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("format", "json");
        params.put("p", String.valueOf(page));
        params.put("psize", "20");
        // The category id is appended to the URL path, the page number goes in p, and the page
        // size is fixed at 20 in psize.
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, ApiUrls.categoryV3Url + cid, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                LoadingDialogUtils.dismissLoadingDialogDelayed();
                try {
                    JsonParser parser = new JsonParser();                    
                    CategoryBookListResponse result = parser.fromJson(response, CategoryBookListResponse.class);
                    // A null data list or a parse error throws here and is handled by the catch
                    // below.
                    if (result.getData().size() > 0) {
                        if (1 == page) {
                            adapter.setBooks(result.getData());

                            // The ad is requested only after the first page fills, and only when
                            // nativeListAds is exactly 1.
                            if (RemoteConfig.nativeListAds == 1) {
							    NativeAdManager.requestAd(XKBookListWithCategoryActivity.this);
						    }                             

                        } else {
                            adapter.addBooks(result.getData());
                        }
                        page += 1;
                        loading = false;
                    } else {
                        // An empty page 1 shows the empty view. An empty later page leaves loading
                        // true, so scrolling stops requesting more pages.
                        if (1 == page) {
                            listView.setEmptyView(findViewById(R.id.empty));
                            adapter.setBooks(new ArrayList());
                        }
                    }
                } catch (Exception e) {
                    // Any exception, on any page, replaces the list with an empty one and shows
                    // the empty view. Unlike an empty later page, it clears loading, so scrolling
                    // can request again.
                    listView.setEmptyView(findViewById(R.id.empty));
                    adapter.setBooks(new ArrayList());
                    loading = false;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Only loading is reset and page is left unchanged, so the next bottom scroll
                // retries the same page.
                loading = false;
            }
        }, true);
        RequestHelper.addRequest(request, requestTag);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide the title, listview and empty views that initViews and the
        // response handler look up.
        setContentView(R.layout.activity_search_book_by_keyword);
        context = this;
        categoryId = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.categoryId");
        categoryName = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.categoryName");
        initViews(categoryName);
        loadBooks(categoryId);
        IntentFilter filter = new IntentFilter();
		filter.addAction("com.xunkanxiaoshuo.mfxssc.native_adload_finish");
		registerReceiver(adReceiver , filter);
    }
    
    @Override
	protected void onDestroy() {
		unregisterReceiver(adReceiver);
		super.onDestroy();
	}
}
