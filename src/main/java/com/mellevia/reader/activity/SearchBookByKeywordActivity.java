/*
 * Shows paged book search results for a keyword taken from the launching Intent. It fetches fifty
 * results per page and appends each further page when the list is scrolled to its bottom. onCreate
 * may first record the keyword as a recent search, then builds the list, sends the first request
 * and registers a receiver for the native-ad broadcast; onDestroy unregisters that receiver. The
 * scroll listener and the response callbacks share page and loading: a non-empty page advances
 * page and clears loading, and only that lets the next scroll send a request.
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
import com.android.tools.AppPrefs;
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
import java.util.List;
import java.util.Map;

public class SearchBookByKeywordActivity extends BaseActivity {
    private Context context;
    private String keyword;
    private boolean bookSearch;

    private final String tag = SearchBookByKeywordActivity.class.getName();
    private ListView listView;
    private TextView titleView;
    private BookListAdapter adapter;
    /**
     * Page number sent as "p", starting at 1. It advances only after a page with results, so if
     * page 1 returns 50 books the next request sends p=2.
     */
    private int page = 1;
    /**
     * Starts true so scrolling cannot request a page before the first reply arrives. Only a
     * non-empty page, a parse failure or a network error clears it.
     */
    private boolean loading = true;
    private boolean reachedEnd = true;

    private void initViews(String keyword) {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(keyword);
        listView = (ListView) findViewById(R.id.listview);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!reachedEnd && firstVisibleItem + visibleItemCount == totalItemCount) {
                    reachedEnd = false;
                } else if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    if (!loading) {
                        loading = true;
                        searchBooks(SearchBookByKeywordActivity.this.keyword);
                    }
                }
            }
        });
        adapter = new BookListAdapter(context);
        adapter.setBooks(new ArrayList());
        listView.setAdapter(adapter);
    }

    private void searchBooks(String keyword){

        LoadingDialogUtils.showLoadingDialog(context); //放在刷新最新的一页，小说列表开始显示的时候，关闭搜索弹框
        Map<String, String> paramsMap = CommonParams.buildCommonParams();
        paramsMap.put("q", keyword);
        paramsMap.put("format", "json");
        paramsMap.put("type", "0");
        paramsMap.put("p", String.valueOf(page));
        paramsMap.put("psize", "50");
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.searchV3Url, paramsMap, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {

                LoadingDialogUtils.dismissLoadingDialogDelayed();;

                CategoryBookListResponse response = null;
                try {
                    JsonParser jsonParser = new JsonParser();
                    response = jsonParser.fromJson(result, CategoryBookListResponse.class);
                    if (response.getData().size() > 0) {
                        // Page 1 replaces whatever the adapter holds; later pages are appended
                        // after it.
                        if (page == 1) {
                            adapter.setBooks(response.getData());

                            // The native ad is requested only once, with the first page, and only
                            // when RemoteConfig.nativeListAds is 1.
                            if(RemoteConfig.nativeListAds == 1){
                                NativeAdManager.requestAd(SearchBookByKeywordActivity.this);
                            }
                        } else {
                            adapter.addBooks(response.getData());
                        }
                        page++;
                        loading = false;
                    }
                    else if (page == 1) {
                        listView.setEmptyView(findViewById(R.id.empty));
                        adapter.setBooks(new ArrayList());
                    }

                } catch (Exception e) {
                    listView.setEmptyView(findViewById(R.id.empty));
                    adapter.setBooks(new ArrayList());
                    loading = false;
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Network errors only reset loading, keeping the current rows and page number, so
                // the next bottom scroll retries that page.
                loading = false;

            }
        }, true), tag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_book_by_keyword);
        context = this;
        keyword = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.book_keyword");
        bookSearch = getIntent().getBooleanExtra("com.xunkanxiaoshuo.mfxssc.book_search",false);
        if (bookSearch) {
            // The search home lists these as recent searches, newest first.
            List<String> recent = AppPrefs.getRecentSearchList(context);
            // A missing stored list is treated as an empty one.
            if (recent == null) {
                recent = new ArrayList<String>();
            }
            // Removing an existing copy before inserting at index 0 keeps each keyword once. For
            // example, [a, b, c] searched for b becomes [b, a, c], which is then stored back as
            // JSON.
            recent.remove(keyword);
            recent.add(0, keyword);
            AppPrefs.setRecentSearchList(context, new JsonParser().toJson(recent));
        }
        // initViews must run before searchBooks because the response callbacks write into listView
        // and adapter.
        initViews(keyword);
        searchBooks(keyword);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.xunkanxiaoshuo.mfxssc.native_adload_finish");
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that was never registered throws.
        registerReceiver(adReceiver,filter);

    }

    private BroadcastReceiver adReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // On the broadcast named for a finished native-ad load, the receiver calls the list
            // adapter's clear().
            if(intent.getAction().equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish")){
                if(adapter != null){
                    adapter.clear();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(adReceiver);
        super.onDestroy();
    }
}
