/*
 * Shows one book's detail page. onCreate reads the title and id extras and builds the views, then
 * sends a GET; bindDetail parses the response and fills the views. bindDetail also stores the
 * parsed Book in bookInfo, and the shelf-add handler reads that field, so the handler depends on
 * bindDetail having run first. Adding a book inserts a local BookInfo row and then posts a follow
 * request for it. A remotely configured edition button either opens a link or downloads and
 * installs an APK, chosen by RemoteConfig.comicUrlType.
 */
package com.mellevia.reader.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.Book;
import com.android.tools.BookInfo;
import com.android.tools.BookDao;
import com.android.tools.BookResponse;
import com.android.tools.CommonParams;
import com.android.tools.DateUtils;
import com.android.tools.FileNameUtil;
import com.android.tools.GzipStringRequest;
import com.android.tools.ImageLoader2;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.tools.StorageUtil;
import com.android.tools.ToastUtil;
import com.android.tools.UpdateChecker;
import com.android.tools.UpdateResponse;
import com.android.tools.UpdateManager;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class BookDetailActivity extends BaseActivity {

	/**
	 * Tag under which this screen's requests are queued with RequestHelper.
	 */
	private final String requestTag = BookDetailActivity.class.getName();
	private Context context;
	private TextView titleView;
	private TextView publishStatusView;
	private TextView authorView;
	private TextView lastChapterView;
	private TextView updateTimeView;
	private TextView summaryView;
	private ImageView coverImage;
	private TextView addBookButton;
	/**
	 * Parsed detail from the last successful response; null until bindDetail runs, and read by
	 * onAddToShelfClick to build the shelf entry.
	 */
	private Book bookInfo;
	private TextView comicButton;

	/**
	 * Requests the detail for bookId. It shows the loading dialog, appends the id to the detail
	 * endpoint path, sends the shared params plus format=json, and queues the request under
	 * requestTag.
	 */
	private void loadDetail(int bookId) {
		LoadingDialogUtils.showLoadingDialog(context);
		Map<String, String> params = CommonParams.buildCommonParams();
		params.put("format", "json");
		GzipStringRequest request = new GzipStringRequest(Method.GET, ApiUrls.bookV3Url + bookId, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						// Dismissed before parsing, so the dialog closes even when parsing or
						// binding throws.
						LoadingDialogUtils.dismissLoadingDialogDelayed();
						// Parse and bind failures end in the same toast the error listener shows,
						// so a malformed body looks like a network fault to the user.
						try {
							BookResponse res = new JsonParser().parse(response, BookResponse.class);
							bindDetail(res);
						} catch (Exception e) {
							ToastUtil.showToast(context, "网络状态异常，请稍后重试。");
						}
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						ToastUtil.showToast(context, "网络状态异常，请稍后重试。");
					}

				}, true);
		RequestHelper.addRequest(request, requestTag);
	}

	/**
	 * Copies the parsed book into the header views, formatting each value into its string resource
	 * template, and loads the cover. The add button shows the added state when the local database
	 * already holds this mapping id. The edition button is hidden when RemoteConfig.editionCode is
	 * empty or "0", and is otherwise labelled with editionName; onOpenComicClick tests the same
	 * condition.
	 */
	private void bindDetail(BookResponse bookResp) {
		bookInfo = bookResp.getData();
		publishStatusView.setText(String.format(getString(R.string.book_detail_publish_status), bookInfo.getStateText()));
		authorView.setText(String.format(getString(R.string.book_detail_author), bookInfo.getAuthor()));
		lastChapterView.setText(String.format(getString(R.string.book_detail_last_chapter), bookInfo.getLatestChapterName()));
		updateTimeView.setText(String.format(getString(R.string.book_detail_update_time), DateUtils.formatDate(bookInfo.getLatestChapterTime())));
		summaryView.setText(bookInfo.getIntro());
		ImageLoader2.displayImage2(coverImage, bookInfo.getCover());

		setAddButtonState(BookDao.getInstance(context).exists(bookInfo.getMappingId()), addBookButton);
		
		if (TextUtils.isEmpty(RemoteConfig.editionCode) || RemoteConfig.editionCode.equals("0")) {
			comicButton.setVisibility(View.GONE);
		} else {
			comicButton.setVisibility(View.VISIBLE);
			comicButton.setText(RemoteConfig.editionName);
		}
	}

	private void initViews(String title) {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(title);
		publishStatusView = (TextView) findViewById(R.id.publishStatus);
		authorView = (TextView) findViewById(R.id.author);
		lastChapterView = (TextView) findViewById(R.id.last_chapter);
		updateTimeView = (TextView) findViewById(R.id.update_time);
		summaryView = (TextView) findViewById(R.id.summary);
		coverImage = (ImageView) findViewById(R.id.cover);
		addBookButton = (TextView) findViewById(R.id.add_book_btn);
		comicButton = (TextView) findViewById(R.id.comic_btn);
	}

	/**
	 * Makes the add button visible. When isAdded, the button is disabled and shows the added
	 * label; otherwise it is enabled and shows the add label. A book already on the shelf
	 * therefore cannot be added twice from here.
	 */
	private void setAddButtonState(boolean isAdded, TextView bt) {
		addBookButton.setVisibility(View.VISIBLE);
		if (isAdded) {
			bt.setEnabled(!isAdded);
			bt.setText(R.string.book_detail_added);
		} else {
			bt.setEnabled(!isAdded);
			bt.setText(R.string.book_detail_add_btn);
		}
	}

	/**
	 * Posts a follow record for bookId with the shared params. Both listeners ignore the outcome,
	 * so a failure leaves the local shelf entry in place and is not reported.
	 */
	private void sendAddRecord(int bookId) {
		Map<String, String> params = CommonParams.buildCommonParams();
		GzipStringRequest request = new GzipStringRequest(Method.POST, ApiUrls.followBookV3Url + bookId, params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
					}
				},
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}

				}, true);
		RequestHelper.addRequest(request, requestTag);
	}

	/**
	 * Builds a local shelf entry from bookInfo, using fixed defaults for the remaining fields and
	 * the current time in seconds, then inserts it and reports it to the server.
	 */
	public void onAddToShelfClick(View view) {
		// The serialization flag is 0 when the status text equals either of the two ongoing-status
		// labels, and 1 for any other text, including null.
		BookInfo item = new BookInfo(null,
				bookInfo.getId(),
				bookInfo.getMappingId(),
				bookInfo.getName(),
				bookInfo.getAuthor(),
				bookInfo.getIntro(),
				bookInfo.getCategory(),
				"在线",
				null,
				null,
				null,
				bookInfo.getCover(),
				true,
				("连载中".equals(bookInfo.getStateText()) || "连载".equals(bookInfo.getStateText())) ? 0 : 1,
				0,
				0,
				1,
				0,
				0.0d,
				0,
				0,
				0,
				false,
				1,
				0L,
				0,
				DateUtils.currentTimeSeconds());// 当前时间
		// The button is switched to added before the insert, so it stays disabled even if the
		// insert or the follow request throws; any exception is swallowed.
		try {
			setAddButtonState(true, (TextView) view);
			BookDao.getInstance(context).insert(item).longValue();
			// The follow request runs only after the insert returns, and takes the entry's remote
			// id as an int.
			sendAddRecord(item.getRemoteId().intValue());
		} catch (Exception e) {
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_detail);
		context = this;
		// The id extra defaults to 0 when absent, and that 0 is still sent to the detail endpoint.
		String title = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.booktitle");
		int bookId = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0);
		initViews(title);
		loadDetail(bookId);
		downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	}

	/**
	 * Does nothing if editionCode is unset or "0". With comicUrlType 0, the code is a URL: it
	 * opens in WebViewActivity, or in the stock browser activity when useWebView is false. If
	 * starting that activity throws, for example because it is not installed, it falls back to
	 * WebViewActivity. Any other type treats the code as an APK download URL.
	 */
	public void onOpenComicClick(View v) {
		if (TextUtils.isEmpty(RemoteConfig.editionCode) || RemoteConfig.editionCode.equals("0")) {
			return;
		}

		if (RemoteConfig.comicUrlType == 0) {
			try {
				if (RemoteConfig.useWebView) {
					Intent intent = new Intent(context, WebViewActivity.class);
					intent.putExtra("link", RemoteConfig.editionCode);
					intent.putExtra("title", RemoteConfig.editionName);
					startActivity(intent);
				} else {
					// 使用自带浏览器打开
					final Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
					Uri content_url = Uri.parse(RemoteConfig.editionCode);
					intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
					intent.setData(content_url);
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("link", RemoteConfig.editionCode);
				intent.putExtra("title", RemoteConfig.editionName);
				startActivity(intent);
			}
		} else {
			String url = RemoteConfig.editionCode;

			// The file name is derived from the URL, so the same URL always maps to the same file
			// and an earlier finished download is reused.
			String apkName = FileNameUtil.encode(url) + ".apk";
			try {
				// Get download dir
				File dir = StorageUtil.getDir("/apk", context, new boolean[1]);
				// Install if already exists
				File apkFile = new File(dir, apkName);
				// When the file exists, the installer starts and the download is skipped. If the
				// directory cannot be obtained, the IOException is logged and control falls
				// through to downloading.
				if (apkFile != null && apkFile.exists()) {
					// try to install
					UpdateManager.installApk(context, apkFile);
					return;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// download apk
			UpdateManager.setPromptEnabled(true);
			UpdateManager.setUpdateEnabled(false);
			UpdateResponse updateInfo = new UpdateResponse(new JSONObject());
			updateInfo.hasUpdate = true;
			updateInfo.path = url;
			UpdateChecker.download(updateInfo, this);
			ToastUtil.showToast(this, "开始下载……");
		}
	}
	
	private DownloadManager downloadManager;
}
