/*
 * Lists the reading sources for a book already stored locally. onCreate looks up the book in
 * BookDao by the long id extra, passes it to BookSiteAdapter, and requests the sources using the
 * book's mapping id. The response body goes through StringDecoder.decode before being parsed into
 * BookInfo3, whose site list fills the adapter. Any parse or network failure sets the adapter's
 * sites to null.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.BookDao;
import com.android.tools.BookInfo3;
import com.android.tools.BookInfo;
import com.android.tools.BookSiteAdapter;
import com.android.tools.CommonParams;
import com.android.tools.GzipStringRequest;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.RequestHelper;
import com.android.tools.StringDecoder;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.Map;

public class BookSitesActivity extends BaseActivity {
	private final String requestTag = BookSitesActivity.class.getName();
	private Context context;
	private TextView titleView;
	private ListView listView;
	private BookSiteAdapter adapter;
	/**
	 * Local shelf entry for bookId; it is given to the adapter and supplies the mapping id for the
	 * request.
	 */
	private BookInfo book;
	/**
	 * Local database id from the intent, defaulting to 0.
	 */
	private long bookId;

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.book_read_source);
		listView = (ListView) findViewById(R.id.listview);
		listView.setEmptyView(findViewById(R.id.empty));
		adapter = new BookSiteAdapter(context, book);
		adapter.setSites(new ArrayList<>());
		listView.setAdapter(adapter);
		findViewById(R.id.empty).setVisibility(View.GONE);
	}

	/**
	 * Requests the site list for the given id, appended to the site endpoint, with the shared
	 * params plus format=json.
	 */
	private void loadSites(int siteId) {
		LoadingDialogUtils.showLoadingDialog(context);
		Map<String, String> params = CommonParams.buildCommonParams();
		params.put("format", "json");
		GzipStringRequest request = new GzipStringRequest(Method.GET, ApiUrls.bookSiteUrl + siteId, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						LoadingDialogUtils.dismissLoadingDialogDelayed();
						try {
							// The body is decoded with StringDecoder before parsing; a decode or
							// parse exception ends in the same null sites as a network error.
							BookInfo3 info = new JsonParser().parse(StringDecoder.decode(response), BookInfo3.class);
							adapter.setSites(info.getBookSites());
						} catch (Exception e) {
							adapter.setSites(null);
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						adapter.setSites(null);
					}

				}, true);
		RequestHelper.addRequest(request, requestTag);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booksites_by_bookid);
		context = this;
		bookId = getIntent().getLongExtra("com.xunkanxiaoshuo.mfxssc.bookid", 0L);
		// The book must already exist in the local database; its mapping id, not the local row id,
		// keys the server request.
		book = BookDao.getInstance(context).findById(bookId);
		hideBackButton();
		initViews();
		loadSites(book.getMappingId().intValue());
	}

}
