/*
 * Drives a reading screen that opens local TXT, EPUB and UMD files or online books and feeds their
 * pages into a scrolling PageFlipView. OpenBookTask picks a reader by file type (readType 2 TXT, 3
 * EPUB, 0 UMD, 4 online), then jumpToPosition lays out a first page and fills its neighbours. As
 * the user scrolls, onPageChanged and prefetchPages add pages at one end and trim the other,
 * keeping pageSizes, pageOffsets, scrollOffset and the active reader singleton in step. locatePage
 * and computePercent turn view offsets into saved progress, remarks and chapter names, while ads,
 * reading-time reports and a broadcast receiver run alongside.
 */
package com.mellevia.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tools.ActivityUtils;
import com.android.tools.AdController;
import com.android.tools.AdDispatcher;
import com.android.tools.AdRandomUtil;
import com.android.tools.Advertisement;
import com.android.tools.ApiUrls;
import com.android.tools.AppPaths;
import com.android.tools.AppPrefs;
import com.android.tools.BookDao;
import com.android.tools.BookData;
import com.android.tools.BookInfo;
import com.android.tools.ChapterDao;
import com.android.tools.ChapterInfo;
import com.android.tools.ChapterInfo2;
import com.android.tools.ChapterLoadTask;
import com.android.tools.ChartDrawer;
import com.android.tools.ChartModel;
import com.android.tools.CommonParams;
import com.android.tools.DateUtils;
import com.android.tools.DisplayUtils;
import com.android.tools.EpubReader;
import com.android.tools.FileNameParser;
import com.android.tools.FileNameUtil;
import com.android.tools.FileUtils;
import com.android.tools.GzipStringRequest;
import com.android.tools.HelpDialog;
import com.android.tools.ImageLoader2;
import com.android.tools.ItemListResponse;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.NativeAdManager;
import com.android.tools.PageFlipView;
import com.android.tools.PageIndex;
import com.android.tools.PageTracker;
import com.android.tools.ReadRecord;
import com.android.tools.ReadStatsReporter;
import com.android.tools.ReadToolsPopup;
import com.android.tools.ReaderDataStore;
import com.android.tools.ReaderDataStore.ReaderSettings;
import com.android.tools.ReaderPageManager;
import com.android.tools.ReaderSettingsHelper;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.tools.StringDecoder;
import com.android.tools.SuggestBooksDialog;
import com.android.tools.TextFormatter;
import com.android.tools.ToastUtil;
import com.android.tools.TxtReader;
import com.android.tools.UmdReader;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements ChartDrawer and PageFlipView.TouchHandler so that readView can report page changes
 * and taps back here; initViews registers this activity for both.
 */
public class ReadTextActivity extends BaseActivity implements ChartDrawer, PageFlipView.TouchHandler {

	private static final String TAG = ReadTextActivity.class.getName();

	/**
	 * Created in initViews and added to frameLayout. Every reader type lays out its text through
	 * it, so initViews must run before OpenBookTask touches it.
	 */
	private PageFlipView readView;

	private Context context;
	/**
	 * Chapter rows of an online book. They are reloaded from ChapterDao when a chapter download
	 * broadcast arrives, and reportReadingTime indexes them with the saved chapter index.
	 */
	private List<ChapterInfo> chapters;
	private BookInfo bookInfo;
	private long bookId;
	private ReadToolsPopup popupMenu;

	private boolean adTriggered = false;
	private String appId = RemoteConfig.gdtAppId;
	/**
	 * True once a banner ad has loaded and has not yet been shown; refreshAdView consumes it.
	 */
	private boolean adReady = false;
	private ImageView adIconView;
	private TextView adNameText;
	private TextView adDescText;
	private View adBanner;

	/**
	 * Selects the branch every reader-specific method takes: 2 TXT, 3 EPUB, 0 UMD, 4 online.
	 * OpenBookTask.doInBackground sets it, so 2 is only the value before a book opens.
	 */
	private int readType = 2;
	/**
	 * Seconds since the epoch at which the current reading stretch began; onResume and
	 * reportReadingTime reset it.
	 */
	private int readStartTime = 0;
	private int readEndTime = 0;

	private Advertisement myAdData;

	private NativeADDataRef nativeAdData;

	/**
	 * Chapter name returned by the previous getChapterName call. A different name marks a chapter
	 * switch, which drives ad counting and reading-time reports.
	 */
	private String lastContent = null;
	private NativeAD nativeAd;
	/**
	 * Counts chapter switches; every adPageInterval-th switch posts message 1000.
	 */
	private int adShowCount = 0;
	private int readIndex;
	private String bookName;
	private int savedPos = -1;
	/**
	 * A value of 1 makes the chapter list be fetched again before opening, even when chapters are
	 * already stored.
	 */
	private Integer updateMode = 0;
	private Integer fromNative = 0;

	/**
	 * Shows the bottom banner when the page has room below its last line, and otherwise starts
	 * fetching the next banner ad so one is ready later.
	 */
	private void refreshAdView() {
		if (!RemoteConfig.showLastPageBanner)
			return;

		// With no visible line nothing is laid out yet, so the banner state is left as it is.
		ChartModel.Line item = readView.getLastVisibleLine();
		if (item == null)
			return;

		// Room test, with the 80 scaled by density so it is in dp. Content height 1000, last line
		// top 800, line height 50 and density 2 give 1000 - 850 - 160 = -10, so the banner is
		// hidden.
		boolean isEnough = readView.getContentHeight() - (item.top + item.height) - 80.0F * DisplayUtils.getDensity(context) > 0.0F;
		if (isEnough) {
			if (adReady) {
				adBanner.startAnimation(AnimationUtils.loadAnimation(context, R.anim.ad_alpha_in));
				adBanner.setVisibility(View.VISIBLE);
				authorView.setText(RemoteConfig.adLabel);
				if (nativeAdData != null) {
					// 显示广点通广告
					gdtIcon.setVisibility(View.VISIBLE);
					// Exposure is reported both to the ad object and to NativeAdManager.
					nativeAdData.onExposured(adBanner);
					NativeAdManager.getInstance(this).reportAdShown(nativeAdData);
				} else {
					// 显示自制广告
					gdtIcon.setVisibility(View.GONE);
					AdDispatcher.recordBannerShown(myAdData);
				}

				// Cleared so that each loaded ad is shown and reported only once; the next call
				// with room starts a new request.
				adReady = false;
			} else {
				if (AdRandomUtil.shouldShowFirstAd()) {
					AdDispatcher.showWebAds(this);
				} else {
					NativeAdManager.scheduleRequest(this);
				}
				// adPending blocks repeat requests from the no-room branch. Message 1001 clears it
				// after 10 s even if no ad arrives, which allows a retry.
				adPending = true;
				handler.sendEmptyMessageDelayed(1001, 10000L);
			}
		} else {
			adBanner.setVisibility(View.GONE);
			// Without room the banner is hidden, but a request still starts so that an ad is ready
			// for a later page with space.
			if (!adReady && !adPending) {
				if (AdRandomUtil.shouldShowFirstAd()) {
					AdDispatcher.showWebAds(this);
				} else {
					NativeAdManager.scheduleRequest(this);
				}
				adPending = true;
				handler.sendEmptyMessageDelayed(1001, 10000L);
			}
		}
	}

	private TextView authorView;
	private ImageView gdtIcon;

	/**
	 * Returns how far offset lies into the span from page pos to the last loaded page, as a
	 * fraction. Sizes of earlier pages are subtracted from offset and the rest are summed. With
	 * pageSizes [100,200,300], offset 250 and pos 1, offset becomes 150 and prefix 500, giving
	 * 0.3. Callers spread this fraction across the progress range of the loaded window.
	 */
	public float computePercent(int offset, int pos) {
		int prefix = 0;
		int count = pageSizes.size();
		for (int j = 0; j < count; ++j) {
			if (j < pos) {
				offset -= this.pageSizes.get(j);
			} else {
				prefix += this.pageSizes.get(j);
			}
		}
		return (1.0f * offset) / prefix;
	}

	/**
	 * Total laid-out length of all loaded pages. loadPreviousPage uses it to measure how much text
	 * lies after the last visible line.
	 */
	private int getTotalSize() {
		int sum = 0;
		for (int i = 0; i < this.pageSizes.size(); ++i) {
			sum += this.pageSizes.get(i);
		}
		return sum;
	}

	/**
	 * A single progress object that every buildPageInfo call overwrites and returns. eventReceiver
	 * reads its iPos as the current chapter position.
	 */
	private ReadRecord.ReadProgress currentPageInfo = new ReadRecord.ReadProgress();

	/**
	 * Builds the reading progress of the current screen: the reader position of the page start,
	 * the offset within that page, the chapter index and the overall percent. With two or more
	 * extras, extra[0] is an Integer offset and extra[1] a name to store; otherwise the visible
	 * lines supply the positions. Returns null when no pages are loaded or no line is visible.
	 */
	private ReadRecord.ReadProgress buildPageInfo(boolean isNoteInfo, Object... extra) {
		if (this.pageSizes == null || this.pageSizes.size() <= 0) {
			return null;
		}
		// offset is the end position used for the percentage, lineOffset the position used to locate the page
		int offset;
		int lineOffset;
		ChartModel.Line line;
		if (extra.length > 1) {
			offset = ((Integer) extra[0]).intValue();
			currentPageInfo.iName = (String) extra[1];
			currentPageInfo.iChapterName = this.readView.getCurrentText();
			lineOffset = offset;
		} else {
			line = this.readView.getCurrentLine();
			if (line == null)
				return null;
			currentPageInfo.iTimeStr = null;
			currentPageInfo.iName = line.name;
			lineOffset = line.offset;
			// Clamped so that locatePage receives a non-negative offset.
			if (lineOffset < 0)
				lineOffset = 0;
			if (isNoteInfo) {
				currentPageInfo.iName = this.readView.getNearbyText();
				currentPageInfo.iChapterName = this.readView.getCurrentText();
				offset = lineOffset;
			} else {
				// Ordinary progress measures to the end of the last visible line, so a fully shown
				// page counts as read.
				line = this.readView.getLastVisibleLine();
				offset = line.offset + line.length;
			}
		}

		// mapResult is {offset within the page, index of the page in the loaded window}; see
		// locatePage.
		int[] mapResult = this.locatePage(lineOffset);

		// For TXT, the indexer gives the chunk number of the page and getOffset gives its file
		// position, which becomes iPos. The chapter index comes from looking up the chapter name
		// in ChapterDao, and is 0 when no name matches.
		if (this.readType == 2) {
			int pageStart = TxtReader.getInstance().getIndexer().get(mapResult[1]);
			currentPageInfo.iPos = (int) TxtReader.getInstance().getOffset(pageStart);
			currentPageInfo.iOffset = mapResult[0];

			int[] coord = new int[] { currentPageInfo.iPos, currentPageInfo.iOffset };
			Map<String, Object> match = TxtReader.getInstance().getPageInfo(coord);
			String chapterName = null;
			if (match != null) {
				chapterName = (String) match.get("name");
			}
			ChapterInfo chapter = null;
			if (!TextUtils.isEmpty(chapterName)) {
				chapter = ChapterDao.getInstance(context).findChapter(this.bookInfo.getBookId().longValue(), chapterName);
			}
			currentPageInfo.iIndex = (chapter != null) ? chapter.getIndex().intValue() : 0;

			// start is this chunk's file position and end is the position after the last loaded
			// chunk, both as a percent of file size; the computePercent fraction is spread between
			// them. For example, start 10, end 20 and fraction 0.3 give 13.
			double start = TxtReader.getInstance().getOffset(pageStart) * 100.0D / TxtReader.getInstance().getFileSize();
			double end = TxtReader.getInstance().getOffset(TxtReader.getInstance().getLastIndex() + 1) * 100.0D / TxtReader.getInstance().getFileSize();
			double step = computePercent(offset, mapResult[1]) * (end - start);
			currentPageInfo.iPercent = step + start;
			currentPageInfo.iFileSize = TxtReader.getInstance().getFileSize();
		} else if (this.readType == 4) {
			// For online books, iPos and iIndex both hold the chapter of the page. The percent
			// interpolates between that page's progress and the end value the reader reports for
			// the loaded window; EPUB below works the same way.
			currentPageInfo.iPos = ReaderPageManager.getInstance().getChapterAt(mapResult[1]);
			currentPageInfo.iOffset = mapResult[0];
			currentPageInfo.iIndex = currentPageInfo.iPos;

			double start = ReaderPageManager.getInstance().getPageProgress(mapResult[1]) * 100.0D;
			double end = ReaderPageManager.getInstance().getReadProgress() * 100.0D;
			double step = computePercent(offset, mapResult[1]) * (end - start);
			currentPageInfo.iPercent = step + start;
		} else if (readType == 3) {
			currentPageInfo.iPos = EpubReader.getInstance().getChapterStart(mapResult[1]);
			currentPageInfo.iOffset = mapResult[0];
			currentPageInfo.iIndex = currentPageInfo.iPos;

			double start = EpubReader.getInstance().getProgress(mapResult[1]) * 100.0D;
			double end = EpubReader.getInstance().getTotalProgress() * 100.0D;
			double step = computePercent(offset, mapResult[1]) * (end - start);
			currentPageInfo.iPercent = step + start;
		} else {
			// For UMD, realStart is the absolute position of the line: block start plus offset
			// within the page. iOffset stays 0, and the percent comes straight from positions
			// scaled by 200 over getTotalLength.
			int startOffset = (int) UmdReader.getInstance().getBlockStart(mapResult[1]);
			final int realStart = mapResult[0] + startOffset;

			double percent = (offset + realStart - lineOffset) * 200.0D / UmdReader.getInstance().getTotalLength();
			currentPageInfo.iPos = realStart;
			currentPageInfo.iOffset = 0;
			currentPageInfo.iPercent = percent;
			int[] coord = new int[] { currentPageInfo.iPos, currentPageInfo.iOffset };
			Map<String, Object> match = UmdReader.getInstance().getChapterInfo(coord);
			String chapterName = null;
			if (match != null) {
				chapterName = (String) match.get("name");
			}
			ChapterInfo chapter = null;
			if (!TextUtils.isEmpty(chapterName)) {
				chapter = ChapterDao.getInstance(context).findChapter(this.bookInfo.getBookId().longValue(), chapterName);
			}
			currentPageInfo.iIndex = (chapter != null) ? chapter.getIndex().intValue() : 0;

		}
		return currentPageInfo;
	}

	/**
	 * Metadata handed to readView and filled from bookInfo in OpenBookTask. The EPUB and UMD
	 * readers write title, publisher, version, cover and chapter count back into it.
	 */
	private BookData.BookInfo curBookInfo = new BookData.BookInfo();

	/**
	 * Turns the current text selection into a Remark. It keeps the layout offsets used for
	 * redrawing, plus reader positions for the page start, the selection start and the selection
	 * end. Each position is mapped through locatePage into reader coordinates in the same way as
	 * buildPageInfo. Returns null when either selection bound is negative.
	 */
	private ReadRecord.Remark buildNoteInfo() {
		int contentStart = this.readView.getPageStartOffset();
		int pos = this.readView.getSelectionStart();
		int offset = this.readView.getSelectionEnd();
		if (pos < 0 || offset < 0) {
			return null;
		}
		ReadRecord.Remark remark = new ReadRecord.Remark();
		remark.iColor = ReaderSettings.defaultRemarkColor;
		remark.iContent = this.readView.getSelectedText();
		remark.iChapterName = this.readView.getCurrentText();
		remark.iLayoutBeginOffset = pos;
		remark.iLayoutEndOffset = offset;
		remark.iLayoutParam = this.readView.getLayoutParam();
		int[] contentStartMapping = locatePage(contentStart);
		int[] contentStartMappingBegin = locatePage(pos);
		int[] contentStartMappingEnd = locatePage(offset);
		if (this.readType == 2) {
			int pageStart = TxtReader.getInstance().getIndexer().get(contentStartMappingBegin[1]);
			remark.iBeginPos = (int) TxtReader.getInstance().getOffset(pageStart);
			remark.iBeginOffset = contentStartMappingBegin[0];
			int pageEnd = TxtReader.getInstance().getIndexer().get(contentStartMappingEnd[1]);
			remark.iEndPos = (int) TxtReader.getInstance().getOffset(pageEnd);
			remark.iEndOffset = contentStartMappingEnd[0];
			int pageStartEx = TxtReader.getInstance().getIndexer().get(contentStartMapping[1]);
			remark.iPageBeginPos = (int) TxtReader.getInstance().getOffset(pageStartEx);
			remark.iPageBeginOffset = contentStartMapping[0];

			// The remark's percent is taken at the selection start, not at the page end.
			double start = remark.iBeginPos * 100.0D / TxtReader.getInstance().getFileSize();
			double end = TxtReader.getInstance().getOffset(TxtReader.getInstance().getLastIndex() + 1) * 100.0D / TxtReader.getInstance().getFileSize();
			double step = computePercent(pos, contentStartMappingBegin[1])
					* (end - start);
			remark.iPercent = step + start;
		} else if (this.readType == 4) {
			remark.iBeginPos = ReaderPageManager.getInstance().getChapterAt(contentStartMappingBegin[1]);
			remark.iBeginOffset = contentStartMappingBegin[0];
			remark.iEndPos = ReaderPageManager.getInstance().getChapterAt(contentStartMappingEnd[1]);
			remark.iEndOffset = contentStartMappingEnd[0];
			remark.iPageBeginPos = ReaderPageManager.getInstance().getChapterAt(contentStartMapping[1]);
			remark.iPageBeginOffset = contentStartMapping[0];

			double start = ReaderPageManager.getInstance().getPageProgress(contentStartMappingBegin[1]) * 100.0D;
			double end = ReaderPageManager.getInstance().getReadProgress() * 100.0D;
			double step = computePercent(pos, contentStartMappingBegin[1]) * (end - start);
			remark.iPercent = step + start;
		} else if (this.readType == 3) {
			remark.iBeginPos = EpubReader.getInstance().getChapterStart(contentStartMappingBegin[1]);
			remark.iBeginOffset = contentStartMappingBegin[0];
			remark.iEndPos = EpubReader.getInstance().getChapterStart(contentStartMappingEnd[1]);
			remark.iEndOffset = contentStartMappingEnd[0];
			remark.iPageBeginPos = EpubReader.getInstance().getChapterStart(contentStartMapping[1]);
			remark.iPageBeginOffset = contentStartMapping[0];

			double start = EpubReader.getInstance().getProgress(contentStartMappingBegin[1]) * 100.0D;
			double end = EpubReader.getInstance().getTotalProgress() * 100.0D;
			double step = computePercent(pos, contentStartMappingBegin[1]) * (end - start);
			remark.iPercent = step + start;
		} else {
			remark.iBeginPos = (int) UmdReader.getInstance().getBlockStart(contentStartMappingBegin[1]) + contentStartMappingBegin[0];
			remark.iBeginOffset = contentStartMappingBegin[0];
			remark.iEndPos = (int) UmdReader.getInstance().getBlockStart(contentStartMappingEnd[1]) + contentStartMappingEnd[0];
			remark.iEndOffset = contentStartMappingEnd[0];
			remark.iPageBeginPos = (int) UmdReader.getInstance().getBlockStart(contentStartMapping[1]) + contentStartMapping[0];
			remark.iPageBeginOffset = contentStartMapping[0];
			// UMD remarks store absolute positions, so the percent is derived from iBeginPos
			// directly.
			remark.iPercent = remark.iBeginPos * 200.0D / UmdReader.getInstance().getTotalLength();
		}
		return remark;
	}

	/**
	 * Formats page content before layout. A String is formatted whole; a list of ChartModel.Item
	 * has each non-null text replaced in place, and the same list is returned. stage comes from
	 * pageMode: mode 0 passes 0 and every other mode passes 1.
	 */
	private Object convertContent(Object result, int stage) {
		if (result == null)
			return null;
		if (!(result instanceof String)) {
			for (ChartModel.Item item : (List<ChartModel.Item>) result) {
				if (item.text != null)
					item.text = TextFormatter.formatText(item.text, stage);
			}
			return result;
		}
		return TextFormatter.formatText((String) result, stage);
	}

	/**
	 * Persists reading progress into bookInfo. A non-negative percent from readView is stored as
	 * given and leaves the chapter fields alone. A negative one makes the method recompute
	 * position and percent from the layout through buildPageInfo, falling back to 0 when nothing
	 * is laid out. The update time is refreshed on every save.
	 */
	private void savePosition(double newPercent) {
		double value;
		if (newPercent >= 0) {
			readView.setPercent(newPercent);
			value = newPercent;
		} else {
			ReadRecord.ReadProgress progress = buildPageInfo(false);
			if (progress != null) {
				value = progress.iPercent;
				this.bookInfo.setChapterIndex(Integer.valueOf(progress.iIndex));
				this.bookInfo.setChapterPos(Integer.valueOf(progress.iPos));
				this.bookInfo.setChapterOffset(Integer.valueOf(progress.iOffset));
				this.readView.setPercent(progress.iPercent);
			} else {
				value = 0;
			}
		}
		this.bookInfo.setPercent(Double.valueOf(value));
		this.bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
		bookInfo.save();
	}

	public void setPageMode(int mode) {
		pageMode = mode;
	}

	/**
	 * 当前位置之后是否已缓存足够内容
	 */
	private boolean hasEnoughForward() {
		// Finds the page that holds scrollOffset and takes what remains of it, then adds the
		// pageOffsets value of every later page; returns true once the total passes 800. With
		// pageSizes [300,500] and scrollOffset 350, the second page holds the position and rest
		// starts at 450.
		int sum = 0;
		int rest = 0;
		int j = 0;
		for (; j < pageSizes.size(); ++j) {
			sum += pageSizes.get(j);
			if (sum > this.scrollOffset) {
				rest = sum - scrollOffset;
				break;
			}
		}
		// If scrollOffset lies beyond every page, j already equals the size and rest stays 0.
		for (j = j + 1; j < pageOffsets.size(); ++j)
			rest += pageOffsets.get(j);

		return (rest > 800);
	}

	/**
	 * Reused by isTouchInside, so a touch test does not allocate a new Rect each time.
	 */
	private Rect drawingRect = null;
	private NativeADDataRef adData;
	private ImageView posterView;
	private ImageView adLogo;
	private TextView adTitle;
	private TextView adDescView;
	private TextView statusView;
	private RelativeLayout frameLayout;
	private Button downloadButton;
	private RelativeLayout adView;
	/**
	 * Becomes true 4 s after onCreate through exitTask; until then onKeyDown swallows the back
	 * key.
	 */
	private boolean canExit = false;
	private String nativePosId = RemoteConfig.gdtNativePosId;

	/**
	 * Hit test in screen coordinates for views drawn over readView. getDrawingRect supplies the
	 * width and height in right and bottom, and getLocationOnScreen shifts them onto the screen.
	 * padding moves left and right inward but top and bottom outward; onAdTouch passes 30 dp for
	 * the poster and 0 for the other views.
	 */
	private boolean isTouchInside(View v, int touchX, int touchY, int padding) {
		if (drawingRect == null) {
			drawingRect = new Rect();
		}
		v.getDrawingRect(drawingRect);
		int[] locationArray = new int[2];
		v.getLocationOnScreen(locationArray);
		drawingRect.left = locationArray[0] + padding;
		drawingRect.top = locationArray[1] - padding;
		drawingRect.right = drawingRect.right + locationArray[0] - padding;
		drawingRect.bottom = locationArray[1] + drawingRect.bottom + padding;
		return drawingRect.contains(touchX, touchY);
	}

	@Override
	public void onPageSettled() {
	}

	/**
	 * 返回 {页内偏移, 页序号}
	 */
	private int[] locatePage(int offset) {
		// Walks the cumulative page sizes until offset falls before the running end. With
		// pageSizes [100,200,300] and offset 250, page 0 ends at 100 and page 1 at 300, so the
		// result is {150,1}. An offset at or past the total leaves {0,0}, the start of the first
		// page.
		int[] result = new int[2];
		int base = 0;
		int skipped = 0;
		int count = this.pageSizes.size();
		for (int j = 0; j < count; ++j) {
			int size = this.pageSizes.get(j);
			skipped += size;
			if (offset < skipped) {
				result[0] = (offset - base);
				result[1] = j;
				break;
			}
			base = skipped;
		}
		return result;
	}

	/**
	 * Fetches the online chapter list with Volley and handles the answer in the response callback.
	 * A non-empty list updates the stored chapter count. In updateMode 1, new chapters are saved,
	 * the book is opened by mappingId and the view jumps to the saved chapter. Otherwise
	 * prepareChapters opens the book once ChapterLoadTask finishes. A failed parse or a network
	 * error ends in a toast.
	 */
	private void fetchChapterList(int remoteId) {
		GzipStringRequest request = new GzipStringRequest(Request.Method.GET, ApiUrls.chapterListUrl + remoteId, CommonParams.buildCommonParams(), new Response.Listener() {

			@Override
			public void onResponse(Object result) {
				handleResponse((String) result);
			}

			private void handleResponse(String string) {
				// The body is passed through StringDecoder before JSON parsing.
				String json = StringDecoder.decode(string);
				JsonParser parser = new JsonParser();
				ItemListResponse response = parser.fromJson(json, ItemListResponse.class);
				if (response != null && response.getData().size() > 0) {
					bookInfo.setChapterCount(Integer.valueOf(response.getData().size()));
					bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
					bookInfo.save();
				}
				// The book is opened here because OpenBookTask returned false in update mode
				// without opening it.
				if (updateMode.intValue() == 1) {
					if (response != null) {
						saveChapters(response.getData());
					}
					ReaderPageManager.getInstance().openBook(mappingId);
					readView.prepare();
					jumpToPosition(bookInfo.getChapterIndex().intValue(), bookInfo.getReadOffset(), new boolean[0]);
				} else if (response != null) {
					prepareChapters(response.getData());
				} else {
					// This is the only place a failed response dismisses the loading dialog, which
					// OpenBookTask leaves up for online books.
					LoadingDialogUtils.dismissLoadingDialog();
					ToastUtil.showToast(context, "网络状态异常，请稍后重试。");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(context, "网络状态异常，请稍后重试。");
				// The help dialog appears 500 ms later, and only when AppPrefs.markReadHelpShown
				// returns false.
				if (!AppPrefs.markReadHelpShown(context)) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							HelpDialog dialog = new HelpDialog(context, 10);
							dialog.show();
						}
					}, 500L);
				}
			}
		}, true);
		RequestHelper.addRequest(request, TAG);
	}

	/**
	 * Runs ChapterLoadTask over the fetched list. Its callback opens the online book only on state
	 * DONE and only while no chapters are loaded, so a repeated DONE does not reopen it. It then
	 * reloads the chapters, records their count, opens the book by mapping id and jumps to the
	 * saved chapter at offset 0. Finally it rebuilds the view from scroll offset 0.
	 */
	private void prepareChapters(List<ChapterInfo2> chapterList) {
		new ChapterLoadTask(context, chapterList, bookInfo, new ChapterLoadTask.Callback() {

			@Override
			public void onStateChanged(int state) {
				if (state == ChapterLoadTask.DONE && readType == 4 && (chapters == null || chapters.size() == 0)) {
					chapters = ChapterDao.getInstance(context).queryChapters(bookInfo.getMappingId());
					bookInfo.setChapterCount(Integer.valueOf(chapters.size()));
					bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
					bookInfo.save();
					curBookInfo.lastChapter = bookInfo.getLastChapter();
					ReaderPageManager.getInstance().openBook(bookInfo.getMappingId());
					jumpToPosition(bookInfo.getChapterIndex().intValue(), Integer.valueOf(0), new boolean[0]);
					readView.setScrollOffset(0);
					readView.resetLayout();
					readView.refresh();
					if (!AppPrefs.markReadHelpShown(context)) {
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								HelpDialog dialog = new HelpDialog(context, 10);
								dialog.show();
							}
						}, 500L);
					}
				}
			}
		}).execute(new Integer[0]);
	}

	/**
	 * Size of the first loaded page, captured by loadNextPage before it may drop that page.
	 */
	private int lastPageSize;
	/**
	 * Set when a reader returns no further page in that direction; onPageChanged stops prefetching
	 * that way until a load in the other direction or a jump clears the flag.
	 */
	private boolean reachedEnd;
	private boolean reachedStart;
	/**
	 * Reading position as an offset into the loaded pages laid end to end. It must shift whenever
	 * a page is added to or removed from the front.
	 */
	private int scrollOffset = 0;
	/**
	 * Characters shown since the last reading-time report, summed page by page in
	 * onProgressChanged.
	 */
	private int charsRead = 0;

	/**
	 * 加载上一页
	 */
	private boolean loadPreviousPage() {
		// Fetches the page before the window from the active reader, formats it and prepends it.
		// For online books a null page returns false early, without touching reachedStart.
		Object result;
		if (this.readType == 2) {
			result = TxtReader.getInstance().loadPage(false);
		} else if (this.readType == 4) {
			int[] next = new int[] { -1 };
			String content = ReaderPageManager.getInstance().loadAdjacentPage(false, next);
			if (content == null)
				return false;
			result = content;
		} else if (readType == 3) {
			result = EpubReader.getInstance().loadPage(false);
		} else {
			result = UmdReader.getInstance().loadPage(false);
		}
		this.reachedStart = result == null;
		if (!this.reachedStart) {
			this.reachedEnd = false;

			if (pageMode == 1) {
				result = convertContent(result, 1);
			} else if (pageMode == 0) {
				result = convertContent(result, 0);
			} else {
				result = convertContent(result, 1);
			}
			int total = getTotalSize();
			int count = this.pageSizes.size();
			// Keeps the window small. With at least three pages, the last page is dropped when
			// more than its size plus 800 lies after the last visible line.
			if (count >= 3) {
				int pageSize = this.pageSizes.get(count - 1);
				ChartModel.Line line = this.readView.getLastVisibleLine();
				if (line != null) {
					int span = total - line.offset - line.length;
					if (span > pageSize + 800) {
						removeLastPage();
					}
				}
			}
			// 低 32 位为页长度，高 32 位为附加偏移
			long pair3 = this.readView.layoutPrevious(result, this.readType, "");

			// Prepending pushes the current text later, so scrollOffset grows by the new page's
			// size; for example, 2000 becomes 2600 after a page of 600.
			int pageSize2 = (int) pair3;
			this.scrollOffset += pageSize2;
			this.pageSizes.addFirst(pageSize2);
			this.pageOffsets.addFirst((int) (pair3 >> 32));
			// Runs after the lists are updated because updateHeadRange reads pageSizes[0].
			this.updateHeadRange();
			return true;
		}
		return false;
	}

	/**
	 * 加载下一页
	 */
	private boolean loadNextPage() {
		// Mirror of loadPreviousPage at the tail: fetch, format, possibly drop the first page,
		// then append.
		Object result;
		if (this.readType == 2) {
			result = TxtReader.getInstance().loadPage(true);
		} else if (this.readType == 4) {
			int[] next = new int[] { -1 };
			String content = ReaderPageManager.getInstance().loadAdjacentPage(true, next);
			if (content == null)
				return false;
			result = content;
		} else if (readType == 3) {
			result = EpubReader.getInstance().loadPage(true);
		} else {
			result = UmdReader.getInstance().loadPage(true);
		}
		this.reachedEnd = result == null;
		if (!this.reachedEnd) {
			this.reachedStart = false;

			if (pageMode == 1) {
				result = convertContent(result, 1);
			} else if (pageMode == 0) {
				result = convertContent(result, 0);
			} else {
				result = convertContent(result, 1);
			}
			this.lastPageSize = 0;
			int count = this.pageSizes.size();
			if (count >= 3) {
				this.lastPageSize = this.pageSizes.get(0);
				// The first page is dropped once scrollOffset is past it by more than 800, and
				// scrollOffset then shrinks by its size. For example, 1500 with a first page of
				// 600 becomes 900.
				if (this.scrollOffset > this.lastPageSize + 800) {
					dropFirstPage();
					this.scrollOffset -= this.lastPageSize;
				}
			}
			long pair3 = this.readView.layoutNext(result, this.readType, "");

			this.pageSizes.addLast((int) pair3);
			this.pageOffsets.addLast((int) (pair3 >> 32));
			// updateTailRange reads the size that was just appended.
			this.updateTailRange();
			return true;
		}
		return false;
	}

	/**
	 * 当前位置之前是否已缓存足够内容
	 */
	private boolean hasEnoughBackward() {
		// Finds the page that holds scrollOffset and takes the distance into it, then adds the
		// pageOffsets value of each earlier page; returns true once the total passes 800. With
		// pageSizes [300,500] and scrollOffset 350, rest starts at 50 and then adds
		// pageOffsets[0].
		int sum = 0;
		int prefix = 0;
		int rest = 0;
		int j = 0;
		for (; j < pageSizes.size(); ++j) {
			sum += pageSizes.get(j);
			if (sum > scrollOffset) {
				rest = scrollOffset - prefix;
				break;
			}
			prefix = sum;
		}
		for (j = j - 1; j >= 0; --j)
			rest += pageOffsets.get(j);

		return (rest > 800);
	}

	/**
	 * Finds the banner views and creates readView at full display size. Its PageListener ties page
	 * events to ads, progress saving and chapter names. The view is added at index 0 of
	 * frameLayout, then settings are applied and the tools popup is built. Must run after bookInfo
	 * is set, because the listener and the popup read it.
	 */
	private void initViews() {

		adBanner = findViewById(R.id.ad_banner);
		adIconView = (ImageView) findViewById(R.id.ad_icon);
		adNameText = (TextView) findViewById(R.id.ad_name);
		adDescText = (TextView) findViewById(R.id.ad_desc);
		authorView = (TextView) findViewById(R.id.author);
		gdtIcon = (ImageView) findViewById(R.id.gdt_icon);
		int dispW = getResources().getDisplayMetrics().widthPixels;
		int dispH = getResources().getDisplayMetrics().heightPixels;
		readView = new PageFlipView(context, dispW, dispH, new PageFlipView.PageListener() {

			@Override
			public int getTotalPages() {
				return ReaderPageManager.getInstance().getStartPage();
			}

			@Override
			public Bitmap loadCoverBitmap() {
				return ImageLoader.getInstance().loadImageSync(ImageLoader2.resolveImageUrl(bookInfo.getImageUrl()));
			}

			@Override
			public String getChapterName(int[] argument) {
				// readView calls this with a position array. Besides returning the chapter name,
				// it counts chapter switches for the page ad. With adPageInterval 5, switch counts
				// 0, 5 and 10 post message 1000; values of 100 or more turn this off. skipRecord
				// makes one call skip the count.
				String chapterName = getTextAt(argument);
				if (!skipRecord && !RemoteConfig.shouldShowAd() && !TextUtils.isEmpty(chapterName) && readView.getCurrentLine() != null && readView.getCurrentLine().isTextLine()) {
					if (!TextUtils.isEmpty(lastContent) && !lastContent.equals(chapterName)) {
						if ((adShowCount % RemoteConfig.adPageInterval == 0) && RemoteConfig.adPageInterval < 100) {
							handler.sendEmptyMessage(1000);
							adTriggered = true;
						}
						adShowCount++;
					}
				}
				// Reading time is reported on every chapter change, whatever the ad conditions.
				if (!TextUtils.isEmpty(lastContent) && !lastContent.equals(chapterName)) {
					reportReadingTime();
				}
				skipRecord = false;
				lastContent = chapterName;
				return chapterName;
			}

			@Override
			public void onPageReady() {
			}

			@Override
			public void onProgressChanged(double percent) {
				// Each progress report saves the position, adds this page's text to charsRead and
				// re-checks the banner.
				savePosition(percent);
				charsRead = charsRead + readView.getPageText().length();
				refreshAdView();
			}

			@Override
			public void onBookEnd(boolean reachedLast, boolean switchNow) {
				// At the end of an online book, suggestions are set up from its remote id.
				if (reachedLast && bookInfo.isOnlineBook()) {
					SuggestBooksDialog.setupSuggest(bookInfo.getRemoteId().intValue(), context);
				}
			}

			@Override
			public boolean onAdTouch(MotionEvent event) {
				// A touch on the download button, the logo or the poster (tested with 30 dp
				// padding) counts as an ad click; returning true consumes the touch.
				if (downloadButton != null) {
					boolean hit = isTouchInside(downloadButton, (int) event.getX(), (int) event.getY(), 0);
					hit = hit || isTouchInside(adLogo, (int) event.getX(), (int) event.getY(), 0);
					hit = hit || isTouchInside(posterView, (int) event.getX(), (int) event.getY(), (int) (30.0F * DisplayUtils.getDensity(context)));
					if (hit) {
						if (adData != null && adView != null) {
							adData.onClicked(adView);
							PageTracker.onEvent(context, "nativeAdClicked");
						}
						return hit;
					}
				}
				return false;
			}

			@Override
			public void onAdPageShown() {
				// bindNativeAd sets adExposed, so exposure is reported once per bound ad, the
				// first time its page is shown.
				if (adExposed) {
					adData.onExposured(adView);
					PageTracker.onEvent(context, "nativeAdShowd");
					adExposed = false;
				}
			}
		});

		frameLayout = (RelativeLayout) findViewById(R.id.frame_layout);
		frameLayout.addView(readView, 0);

		// The three labels map by position to cases 41, 42 and 43 in panelItemListener.
		readView.setSelectPanelItems(new String[] { "复制", "备注", "划线" });
		readView.setOnSelectItemPanelListener(panelItemListener);
		readView.setOnTypesettingTouchListener(this);
		readView.setEventListener(this);

		applySettings();

		readView.setHardwareLayer(ReaderSettings.fullScreen);

		// Built with the current bookInfo; onNewIntent replaces it when a new book opens.
		this.popupMenu = new ReadToolsPopup(context, bookInfo, readView);

	}

	/**
	 * For online books only, sends the seconds since readStartTime, the characters read, the last
	 * chapter name and the chapter at the saved index. It then restarts the timer and the counter.
	 * A stretch begun at 1000 s and reported at 1300 s sends 300.
	 */
	private void reportReadingTime() {
		if (bookInfo.isOnlineBook()) {
			readEndTime = (int) (System.currentTimeMillis() / 1000L);
			ChapterInfo info = chapters.get(bookInfo.getChapterIndex());
			ReadStatsReporter.getInstance().reportChapterRead(bookInfo, readEndTime - readStartTime, charsRead, lastContent, info);
			readStartTime = (int) (System.currentTimeMillis() / 1000L);
			readEndTime = 0;
			charsRead = 0;
		}
	}

	/**
	 * The switch adds 41 to the position, so positions 0, 1 and 2 reach cases 41, 42 and 43. The
	 * selection is cleared after any item, except when building a remark fails: that returns early
	 * and keeps the selection.
	 */
	private AdapterView.OnItemClickListener panelItemListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (41 + position) {
			case 41:
				ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
				cmb.setText(readView.getSelectedText());

				Toast.makeText(context, "已复制到剪贴板", Toast.LENGTH_SHORT).show();
				break;
			case 42:
				ReadRecord.Remark notice = buildNoteInfo();
				if (notice == null) {
					return;
				}
				notice.iBookId = bookId;
				notice.iComment = "";

				// A positive id means the remark was stored; its comment is then set through the
				// remark dialog.
				long noteId = readView.addRemark(notice);
				if (noteId > 0)
					readView.getRemarkDialog().updateRemarkComment(noteId, notice.iComment);

				break;
			// The same remark is added without the comment-dialog step.
			case 43:
				notice = buildNoteInfo();
				if (notice == null) {
					return;
				}
				notice.iBookId = bookId;
				notice.iComment = "";
				readView.addRemark(notice);
				break;
			default:
				break;
			}
			readView.clearSelection();
		}
	};

	/**
	 * Both touch-down and touch-up events passed on by readView open the tools popup and consume
	 * the event.
	 */
	@Override
	public boolean handleDown(MotionEvent e) {
		if (this.popupMenu != null)
			this.popupMenu.showAtLocation(this.readView, Gravity.NO_GRAVITY, 0, 0);
		return true;
	}

	@Override
	public boolean handleTouchUp(MotionEvent e) {
		if (this.popupMenu != null) {
			this.popupMenu.showAtLocation(this.readView, Gravity.NO_GRAVITY, 0, 0);
		}
		return true;
	}

	/**
	 * 移除最后一页
	 */
	public void removeLastPage() {

		// Drops the tail page from both PageIndex lists, from the active reader's window and from
		// readView in one step. They index pages in parallel, so trimming only one would misalign
		// locatePage and the offsets.
		int index = pageSizes.size();
		int size = pageSizes.get(index - 1);
		pageSizes.removeAt(index - 1);
		pageOffsets.removeAt(index - 1);
		if (readType == 2) {
			TxtReader.getInstance().dropLastPage();
		} else if (readType == 4) {
			ReaderPageManager.getInstance().dropLastPage();
		} else if (readType == 3) {
			EpubReader.getInstance().dropLastPage();
		} else {
			UmdReader.getInstance().dropLastPage();
		}

		readView.onLastPageRemoved(size);
	}

	/**
	 * Computes the content range of a freshly laid-out first page and attaches its stored remarks.
	 * TXT uses the file span of the reader's current chunk, from its offset to one before the next
	 * chunk. Online and EPUB books use one chapter number as both ends, and UMD uses one block of
	 * BLOCK_CHARS. It differs from updateHeadRange only in calling setFirstSegment.
	 */
	private void updateFirstRange() {

		int start;
		int end;
		if (readType == 2) {
			int startIndex = TxtReader.getInstance().getCurrentIndex();

			start = (int) TxtReader.getInstance().getOffset(startIndex);
			end = (int) TxtReader.getInstance().getOffset(startIndex + 1) - 1;
		} else if (readType == 4) {
			end = ReaderPageManager.getInstance().getStartPage();
			start = end;
		} else if (readType == 3) {
			end = EpubReader.getInstance().getFirstChapter();
			start = end;
		} else {
			start = UmdReader.getInstance().getStartOffset();
			end = start + UmdReader.BLOCK_CHARS - 1;
		}
		ChartModel.Style newStyle = new ChartModel.Style();
		newStyle.start = start;
		newStyle.end = end;
		newStyle.pageSize = this.pageSizes.get(0);
		newStyle.remarks = ReaderDataStore.queryRemarks(bookId, start, end);

		readView.setFirstSegment(newStyle);
	}

	/**
	 * Same range computation for a page that loadPreviousPage prepended, attached to readView as a
	 * new head segment.
	 */
	private void updateHeadRange() {

		int start;
		int end;
		if (readType == 2) {
			int startIndex = TxtReader.getInstance().getCurrentIndex();

			start = (int) TxtReader.getInstance().getOffset(startIndex);
			end = (int) TxtReader.getInstance().getOffset(startIndex + 1) - 1;
		} else if (readType == 4) {
			end = ReaderPageManager.getInstance().getStartPage();
			start = end;
		} else if (readType == 3) {
			end = EpubReader.getInstance().getFirstChapter();
			start = end;
		} else {
			start = UmdReader.getInstance().getStartOffset();
			end = start + UmdReader.BLOCK_CHARS - 1;
		}

		int pageSize = this.pageSizes.get(0);
		ChartModel.Style newStyle = new ChartModel.Style();
		newStyle.start = start;
		newStyle.end = end;
		newStyle.pageSize = pageSize;
		newStyle.remarks = ReaderDataStore.queryRemarks(bookId, start, end);

		readView.addHeadSegment(newStyle);
	}

	/**
	 * Head counterpart of removeLastPage; loadNextPage adjusts scrollOffset itself after calling
	 * it.
	 */
	private void dropFirstPage() {
		int size = this.pageSizes.get(0);
		this.pageSizes.removeAt(0);
		this.pageOffsets.removeAt(0);

		if (readType == 2) {
			TxtReader.getInstance().dropFirstPage();
		} else if (this.readType == 4) {
			ReaderPageManager.getInstance().dropFirstPage();
		} else if (readType == 3) {
			EpubReader.getInstance().dropFirstPage();
		} else {
			UmdReader.getInstance().dropFirstPage();
		}

		this.readView.onFirstPageRemoved(size);
	}

	/**
	 * Range of the page that loadNextPage appended, taken from the reader's last chunk, end page,
	 * last chapter or end offset.
	 */
	private void updateTailRange() {

		int start;
		int end;
		if (readType == 2) {
			int lastIndex = TxtReader.getInstance().getLastIndex();

			start = (int) TxtReader.getInstance().getOffset(lastIndex);
			end = (int) TxtReader.getInstance().getOffset(lastIndex + 1) - 1;
		} else if (readType == 4) {
			end = ReaderPageManager.getInstance().getEndPage();
			start = end;
		} else if (readType == 3) {
			end = EpubReader.getInstance().getLastChapter();
			start = end;
		} else {
			start = UmdReader.getInstance().getEndOffset();
			end = start + UmdReader.BLOCK_CHARS - 1;
		}

		int pageSize = this.pageSizes.get(this.pageSizes.size() - 1);
		ChartModel.Style newStyle = new ChartModel.Style();
		newStyle.start = start;
		newStyle.end = end;
		newStyle.pageSize = pageSize;
		newStyle.remarks = ReaderDataStore.queryRemarks(bookId, start, end);

		readView.addTailSegment(newStyle);
	}

	/**
	 * Pushes the stored reader settings into readView and the window. A font that fails to load is
	 * reset to the default, and fontName and the theme's font path are cleared so it is not
	 * retried. Brightness is overridden only when automatic brightness is off, using the night or
	 * day value as a fraction, so 60 becomes 0.6. Paragraph spacing and horizontal scale are
	 * stored multiplied by 10 and 100.
	 */
	private void applySettings() {
		ReaderSettingsHelper.toggleNightMode(false, false, this, readView);
		if (ReaderSettings.fontName.length() > 0 && !readView.setFont(ReaderSettings.fontName, false)) {
			ReaderSettings.currentTheme.readFont = "默认字体";
			ReaderSettings.fontName = "";
			ReaderSettings.currentTheme.fontPath = "";
		}
		if (!ReaderSettings.autoBrightness) {
			WindowManager.LayoutParams attributes = getWindow().getAttributes();
			if (ReaderSettings.nightMode) {
				attributes.screenBrightness = ReaderSettings.nightBrightness / 100.0F;
			} else {
				attributes.screenBrightness = ReaderSettings.brightness / 100.0F;
			}
			getWindow().setAttributes(attributes);
		}
		readView.setLineSpacing(ReaderSettings.lineHeight);
		readView.setAntiAliasing(ReaderSettings.fontAntiAlias);
		readView.setItalic(ReaderSettings.fontItalic);
		readView.setParagraphSpacing(ReaderSettings.paraSpaceRate / 10.0F, false);
		readView.setTopPadding(ReaderSettings.pageTopMargin, false);
		readView.setBottomPadding(ReaderSettings.pageBottomMargin, false);
		readView.setBoldText(ReaderSettings.fontBold);
		readView.setReadMode(ReaderSettings.fontUnderline);
		readView.setTextSize(ReaderSettings.readInfoFontHeight, false);
		readView.setTextScale(ReaderSettings.fontScaleX / 100.0F, false);
		readView.setFontSize(ReaderSettings.fontHeight);
		ReaderSettingsHelper.adjustLineSpacing(0, true, false, readView);
	}

	/**
	 * Parallel lists with one entry per loaded page: pageSizes holds the low 32 bits of readView's
	 * layout result and pageOffsets the high 32 bits. Every add or remove must touch both.
	 */
	PageIndex pageSizes;
	PageIndex pageOffsets;
	/**
	 * Copied from the book in onCreate; it chooses the convertContent stage.
	 */
	private int pageMode = 1;

	/**
	 * Listens for chapter downloads, minute ticks, battery changes and the two ad-loaded
	 * broadcasts; onDestroy unregisters it.
	 */
	private void registerEventReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("chapter.download.finished");
		filter.addAction(Intent.ACTION_TIME_TICK);
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction("com.xunkanxiaoshuo.mfxssc.native_adload_finish");
		filter.addAction("com.xunkanxiaoshuo.mfxssc.my_native_adload_finish");
		registerReceiver(eventReceiver, filter);
	}

	/**
	 * Main-thread message hub. OpenBookTask also hands it to readView and ReaderPageManager, so
	 * messages can come from them as well as from this class.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1000:
				// Message 1000 loads or reloads the in-page native ad only when the remote mode is
				// 0, a native ad is active and readMode is not 1. Otherwise the ad view is removed
				// and the ad state is cleared.
				if (RemoteConfig.adShowMode == 0 && nativeAdShown && ReaderSettings.readMode != 1) {
					if (!RemoteConfig.shouldShowAd()) {
						if (adView == null) {
							loadNativeAd();
						} else {
							loadAd();
						}
					}
				} else {
					if (adView != null) {
						frameLayout.removeView(adView);
						adView = null;
					}
					clearAd();
				}
				break;
			// 1001 is the 10 s timeout posted with each banner request.
			case 1001:
				adPending = false;
				break;
			case 10000:
				// 10000 carries a chapter index in a ReaderPageManager.ValueHolder and jumps to
				// the start of that chapter.
				int index = (Integer) ((ReaderPageManager.ValueHolder) msg.obj).value;
				jumpToChapter(index, 0);
				break;
			case 10001:
				readView.turnPreviousPage(true);
				break;
			case 10002:
				readView.turnNextPage(true);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * One-shot timer started in onCreate; its task enables the back key and then cancels the
	 * timer.
	 */
	private Timer exitTimer = new Timer();
	private TimerTask exitTask = new TimerTask() {

		@Override
		public void run() {
			canExit = true;
			exitTimer.cancel();
		}
	};
	/**
	 * True while a banner request is outstanding; a loaded ad or message 1001 clears it.
	 */
	private boolean adPending = false;
	private boolean adExposed = false;
	/**
	 * Dispatches on the broadcast action. Chapter downloads re-sync the view, clock and battery
	 * updates go to readView, and the two ad actions fill the bottom banner.
	 */
	private BroadcastReceiver eventReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("chapter.download.finished")) {
				// Chapter rows are reloaded first so that later lookups see the downloaded state.
				chapters = ChapterDao.getInstance(ReadTextActivity.this.context).queryChapters(mappingId);
				int chapterIndex = intent.getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", -1);
				if (chapterIndex != -1) {
					// Re-jumps only when the finished chapter is the one on screen or the one a
					// chapter-list jump is waiting for. pendingChapterPos is then cleared so later
					// downloads of it do not jump again.
					if (chapterIndex == currentPageInfo.iPos || pendingChapterPos == chapterIndex) {
						jumpToPosition(chapterIndex, Integer.valueOf(0), new boolean[0]);
						// scrollOffset is synced from the line that readView now shows.
						scrollOffset = readView.getCurrentLine().offset;
						readView.setScrollOffset(scrollOffset);
						readView.refresh();
						pendingChapterPos = -1;
						LoadingDialogUtils.dismissLoadingDialog();
					}
				}
			} else if (action.equals("chapter.download.failed")) {
				chapters = ChapterDao.getInstance(ReadTextActivity.this.context).queryChapters(mappingId);
			} else if (action.equals(Intent.ACTION_TIME_TICK)) {
				readView.updateTime();
			} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Battery level as a percent of scale: level 45 with scale 50 gives 90.
				readView.setBattery(level * 100 / scale);
			} else if (action.equals("com.xunkanxiaoshuo.mfxssc.native_adload_finish")) {
				// The banner takes the ad that NativeAdManager selected. Marking it ready and
				// calling refreshAdView shows it at once if the page has room.
				nativeAdData = NativeAdManager.getInstance(ReadTextActivity.this).getSelectedAd();

				ImageLoader2.displayImageWithListener(adIconView, nativeAdData.getIconUrl(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
						if (loadedBitmap != null && view != null) {
							try {
								((ImageView) view).setImageBitmap(loadedBitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});

				adNameText.setText(nativeAdData.getTitle());
				adDescText.setText(nativeAdData.getDesc());
				adBanner.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						NativeAdManager.getInstance(ReadTextActivity.this).reportAdClicked(nativeAdData);
						nativeAdData.onClicked(adBanner);
					}
				});
				adReady = true;
				adPending = false;
				refreshAdView();

			} else if (action.equals("com.xunkanxiaoshuo.mfxssc.my_native_adload_finish")) {
				// Own ads arrive as a Parcelable in the data extra and are shown through the same
				// banner views.
				myAdData = (Advertisement) intent.getParcelableExtra("data");
				ImageLoader2.displayImageWithListener(adIconView, myAdData.getCover(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
						if (loadedBitmap != null && view != null) {
							try {
								((ImageView) view).setImageBitmap(loadedBitmap);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
				adNameText.setText(myAdData.getName());
				adDescText.setText(myAdData.getExtInfo1());
				adBanner.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						AdDispatcher.getInstance(ReadTextActivity.this).handleAdClick(myAdData);
					}
				});
				adReady = true;
				adPending = false;
				refreshAdView();
			}
		}

	};

	/**
	 * Boxes offset as an Integer, so jumpToPosition treats it as a character offset rather than a
	 * fraction.
	 */
	private void jumpToChapter(int index, int offset) {
		jumpToPosition(index, Integer.valueOf(offset), new boolean[0]);
	}

	/**
	 * Saves only chapters not yet stored. Each chapter's name is FileNameUtil.encode of the
	 * mapping id followed by the chapter id, and names already stored for this mapping are
	 * skipped. The list position i fills both index fields, so stored order follows the server
	 * list.
	 */
	private void saveChapters(List<ChapterInfo2> chapters) {
		List<ChapterInfo> newChapters = new ArrayList<ChapterInfo>();
		int chapterCount = chapters.size();
		Set<String> nameSet = ChapterDao.getInstance(context).queryNames(bookInfo.getMappingId());
		for (int i = 0; i < chapterCount; i++) {
			ChapterInfo2 chapter = chapters.get(i);
			String chapterName = FileNameUtil.encode(bookInfo.getMappingId().toString() + chapter.getId().toString());
			if (!nameSet.contains(chapterName)) {
				newChapters.add(new ChapterInfo(bookInfo.getBookId(), bookInfo.getSourceId(), bookInfo.getBookName(), chapter.getName(), null, null, chapterName, i, i, 0, true, 0, DateUtils.currentTimeSeconds(), bookInfo.getMappingId(), chapter.getId()));
			}
		}
		ChapterDao.getInstance(context).saveChapters(newChapters);
	}

	/**
	 * When preOffset is greater than endOffset, pages are fetched at the tail if readView is near
	 * the end and the book end has not been reached. Otherwise the head is filled when readView is
	 * near the start.
	 */
	@Override
	public void onPageChanged(int curOffset, int preOffset, int startOffset, int endOffset) {
		if (preOffset > endOffset) {
			if (!reachedEnd && readView.isNearEnd()) {
				prefetchPages(true);
			}
		} else if (!reachedStart && readView.isNearStart()) {
			prefetchPages(false);
		}
	}

	/**
	 * Anchors scrollOffset at the current line, then loads pages in one direction until the
	 * hasEnough check passes or the reader runs out. readView receives the new offset only when
	 * something loaded, because prepending shifts positions and appending may drop the head.
	 */
	private void prefetchPages(boolean forward) {
		ChartModel.Line item = readView.getCurrentLine();
		if (item == null)
			return;
		this.scrollOffset = item.offset;
		boolean flag = false;
		if (forward) {
			while (loadNextPage()) {
				flag = true;
				if (hasEnoughForward())
					break;
			}
		} else {
			while (loadPreviousPage()) {
				flag = true;
				if (hasEnoughBackward())
					break;
			}
		}
		if (flag) {
			readView.updateOffset(scrollOffset);
		}
	}

	/**
	 * Rebuilds the loaded window around a target and scrolls readView to it. pageIdx goes to the
	 * reader: TxtReader.seekTo for TXT, a chapter for online and EPUB books, and an absolute
	 * position split into block and offset for UMD. offset is an Integer character offset, a
	 * Double fraction of the target page, or for EPUB a String to search for. Passing true in
	 * selectNearByText skips the final scroll.
	 */
	public void jumpToPosition(int pageIdx, Object offset, boolean... selectNearByText) {
		boolean searchText = false;
		reachedStart = false;
		reachedEnd = false;
		boolean searchFlag = (selectNearByText.length > 0) ? selectNearByText[0] : false;
		boolean atBookStart;
		if (this.readType == 2) {
			// seekTo takes {pageIdx, int offset} and rewrites next[0] with the chunk to load. A
			// false return leaves the current window untouched, because the lists are cleared only
			// afterwards.
			Object[] next = new Object[] { pageIdx, (offset instanceof Integer) ? ((Integer) offset).intValue() : 0 };
			if (!TxtReader.getInstance().seekTo(next))
				return;
			int index = (Integer) next[0];
			atBookStart = (index == 0);
			this.pageSizes.clear();
			this.pageOffsets.clear();
			Object result = TxtReader.getInstance().getPage(index, true);
			if (result == null) {
				return;
			}
			if (pageMode == 1) {
				result = convertContent(result, 1);
			} else if (pageMode == 0) {
				result = convertContent(result, 0);
			} else {
				result = convertContent(result, 1);
			}
			long pair2 = this.readView.layoutFirst(result, this.readType, "");

			int pageSize2 = (int) pair2;
			this.pageSizes.addLast(pageSize2);
			this.pageOffsets.addLast((int) (pair2 >> 32));
			if (offset instanceof Double) {
				// A Double is a fraction of the page: 0.98 of a 1000-long page gives 980. With the
				// limit enabled, the position is kept 50 from the end, here 950, or set to 0 for
				// pages of 50 or less.
				this.scrollOffset = (int) (pageSize2 * ((Double) offset).doubleValue());
				if (TxtReader.getInstance().isLimitEnabled() && pageSize2 - scrollOffset < 50) {
					this.scrollOffset = (pageSize2 > 50) ? pageSize2 - 50 : 0;
				}
			} else {
				this.scrollOffset = ((Integer) offset).intValue();
			}
			// Then one page is loaded on each side, so scrolling either way has content.
			this.updateFirstRange();
			this.loadPreviousPage();
			this.loadNextPage();
		} else if (this.readType == 4) {
			atBookStart = (pageIdx <= 0);
			this.pageOffsets.clear();
			this.pageSizes.clear();
			int[] next = new int[] { -1 };
			Object object;
			scrollOffset = (Integer) offset;
			// If an online target lies within 800 of a chapter start, the previous chapter is laid
			// out first and scrollOffset moves past it; offset 100 after a 3000-long chapter
			// becomes 3100. If that chapter cannot load, the target chapter alone is laid out.
			if (scrollOffset < 800 && pageIdx > 0) {
				object = ReaderPageManager.getInstance().seekPage(pageIdx - 1, next);
				if (object != null) {
					if (pageMode == 1) {
						object = convertContent(object, 1);
					} else if (pageMode == 0) {
						object = convertContent(object, 0);
					} else {
						object = convertContent(object, 1);
					}
					long pair2 = this.readView.layoutFirst(object, this.readType, "");
					int pageSize2 = (int) pair2;
					this.pageSizes.addLast(pageSize2);
					this.pageOffsets.addLast((int) (pair2 >> 32));
					this.scrollOffset = pageSize2 + this.scrollOffset;
					this.updateFirstRange();
				}
			} else {
				object = null;
			}
			if (object == null) {
				Object result = ReaderPageManager.getInstance().seekPage(pageIdx, next);
				if (result == null)
					return;
				if (pageMode == 1) {
					result = convertContent(result, 1);
				} else if (pageMode == 0) {
					result = convertContent(result, 0);
				} else {
					result = convertContent(result, 1);
				}
				long pair2 = this.readView.layoutFirst(result, this.readType, "");
				this.pageSizes.addLast((int) pair2);
				this.pageOffsets.addLast((int) (pair2 >> 32));
				this.updateFirstRange();
			}
			// Pages are then appended until hasEnoughForward holds or the reader has no more.
			while (!hasEnoughForward() && loadNextPage()) {
			}
		} else if (this.readType == 3) {
			atBookStart = (pageIdx <= 0);
			// A non-negative part means the chapter is already loaded at that page index, so only
			// scrollOffset is recomputed. Offset 40 in part 2 of [300,500,400] gives 840. A page
			// is then added only on a side that falls short.
			int part = EpubReader.getInstance().getChapterIndex(pageIdx);
			if (!searchFlag && part >= 0 && !(offset instanceof String)) {
				// 目标章节已在缓存中，只需重新计算偏移
				if (offset instanceof Double) {
					this.scrollOffset = (int) (this.pageSizes.get(part) * ((Double) offset).doubleValue());
				} else {
					this.scrollOffset = (Integer) offset;
				}
				for (int i = 0; i < part; i++) {
					this.scrollOffset += this.pageSizes.get(i);
				}
				if (!hasEnoughBackward()) {
					loadPreviousPage();
				}
				if (!hasEnoughForward()) {
					loadNextPage();
				}
			} else {
				this.pageOffsets.clear();
				this.pageSizes.clear();
				// For a String target, layout starts one chapter earlier (or at 0) and two more
				// pages are appended. After the reset, readView searches for the text.
				if (offset instanceof String) {
					int chapterIndex = pageIdx > 0 ? (pageIdx - 1) : pageIdx;
					Object result = EpubReader.getInstance().getPage(chapterIndex, true);
					if (result == null) {
						return;
					}
					if (pageMode == 1) {
						result = convertContent(result, 1);
					} else if (pageMode == 0) {
						result = convertContent(result, 0);
					} else {
						result = convertContent(result, 1);
					}
					long pair2 = this.readView.layoutFirst(result, this.readType, "");
					int pageSize2 = (int) pair2;
					this.pageSizes.addLast(pageSize2);
					this.pageOffsets.addLast((int) (pair2 >> 32));
					this.scrollOffset += pageSize2;
					this.updateFirstRange();

					this.loadNextPage();
					this.loadNextPage();
					searchText = true;
				} else {
					if (offset instanceof Double) {
						int chapterIndex = pageIdx;
						Object result = EpubReader.getInstance().getPage(chapterIndex, true);

						//判断是否是epub文件最后一页
						if (pageIdx == (EpubReader.getInstance().getChapterCount() - 1)) {
							// When jumping to the last chapter, empty or missing chapters are
							// skipped backwards until one has content, stopping at chapter 0.
							while (chapterIndex > 0 && (result == null || ((List) result).isEmpty())) {
								chapterIndex--;
								result = EpubReader.getInstance().getPage(chapterIndex, true);
							}
						}

						if (result == null) {
							return;
						}
						if (pageMode == 1) {
							result = convertContent(result, 1);
						} else if (pageMode == 0) {
							result = convertContent(result, 0);
						} else {
							result = convertContent(result, 1);
						}
						long pair2 = this.readView.layoutFirst(result, this.readType, "");
						int pageSize2 = (int) pair2;
						this.pageSizes.addLast(pageSize2);
						this.pageOffsets.addLast((int) (pair2 >> 32));
						this.scrollOffset = (int) (((Double) offset).doubleValue() * pageSize2);
						this.updateFirstRange();
					} else {
						this.scrollOffset = (Integer) offset;
						// Integer offsets near a chapter start get the previous chapter laid out
						// first, as in the online branch; here a missing previous chapter aborts
						// the jump.
						if (scrollOffset < 800 && pageIdx > 0) {
							Object result = EpubReader.getInstance().getPage(pageIdx - 1, true);
							if (result == null) {
								return;
							}
							if (pageMode == 1) {
								result = convertContent(result, 1);
							} else if (pageMode == 0) {
								result = convertContent(result, 0);
							} else {
								result = convertContent(result, 1);
							}
							long pair2 = this.readView.layoutFirst(result, this.readType, "");
							int pageSize2 = (int) pair2;
							this.pageSizes.addLast(pageSize2);
							this.pageOffsets.addLast((int) (pair2 >> 32));
							this.scrollOffset += pageSize2;
							this.updateFirstRange();
						} else {
							Object result = EpubReader.getInstance().getPage(pageIdx, true);
							if (result == null) {
								return;
							}
							if (pageMode == 1) {
								result = convertContent(result, 1);
							} else if (pageMode == 0) {
								result = convertContent(result, 0);
							} else {
								result = convertContent(result, 1);
							}
							long pair2 = this.readView.layoutFirst(result, this.readType, "");
							this.pageSizes.addLast((int) pair2);
							this.pageOffsets.addLast((int) (pair2 >> 32));
							this.updateFirstRange();
						}
					}
					while (!hasEnoughForward() && loadNextPage()) {
					}
				}
			}
		} else {
			// UMD position pageIdx = 2*BLOCK_CHARS + 5 gives pos 5 in block 3. Blocks are numbered
			// from 1, and block 1 counts as the book start.
			int pos = pageIdx % UmdReader.BLOCK_CHARS;
			int chapterIdx = pageIdx / UmdReader.BLOCK_CHARS + 1;
			atBookStart = (chapterIdx <= 1);
			String chapterStart = UmdReader.getInstance().getBlock(chapterIdx, searchFlag);
			if (chapterStart != null) {
				// 单字符结果表示该块已在缓存中，值为其页序号
				if (chapterStart.length() == 1) {
					// scrollOffset becomes pos plus the sizes of the pages before that page, with
					// no relayout.
					int targetChapterIdx = Integer.valueOf(chapterStart);
					this.scrollOffset = pos;
					for (int i = 0; i < targetChapterIdx; ++i) {
						this.scrollOffset += this.pageSizes.get(i);
					}
				} else {
					Object result;
					if (pageMode == 1) {
						result = convertContent(chapterStart, 1);
					} else if (pageMode == 0) {
						result = convertContent(chapterStart, 0);
					} else {
						result = convertContent(chapterStart, 1);
					}
					// Otherwise the block text is laid out as a fresh window.
					this.pageSizes.clear();
					this.pageOffsets.clear();
					long pair2 = this.readView.layoutFirst(result, this.readType, "");
					this.pageSizes.addLast((int) pair2);
					this.pageOffsets.addLast((int) (pair2 >> 32));
					this.scrollOffset = pos;
					this.updateFirstRange();
					while (!hasEnoughForward() && loadNextPage()) {
					}
				}
			}
		}
		// Once the surface is ready, the layout is reset and either the search runs or readView
		// seeks to scrollOffset; before that, the target is stored until the surface appears. The
		// book head is shown only at the first chapter or block with scrollOffset at most 16.
		if (!searchFlag) {
			if (readView.isSurfaceReady()) {
				readView.resetLayout();
				if (searchText) {
					readView.searchFor((String) offset);
				} else {
					if (atBookStart && scrollOffset <= 16) {
						readView.showBookHead();
					} else {
						readView.hideBookHead();
					}
					readView.seekToCharPosition(scrollOffset);
				}
			} else {
				if (atBookStart && scrollOffset <= 16) {
					readView.showBookHead();
				} else {
					readView.hideBookHead();
				}
				readView.setPendingScrollTarget(scrollOffset);
			}
		}
	}

	/**
	 * Any OK result dismisses the popup. Code 100 also carries a chapter position and offset, and
	 * skipRecord suppresses one ad count. For online books the position is remembered, so the
	 * download broadcast can repeat the jump once that chapter arrives.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (popupMenu.isShowing()) {
				popupMenu.dismissWithAnimation();
			}
			if (requestCode == 100) {
				skipRecord = true;
				int chapterIndex = data.getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", 0);
				int offset = data.getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_offset", 0);
				if (this.readType == 4) {
					pendingChapterPos = chapterIndex;
				}
				jumpToChapter(chapterIndex, offset);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Back closes the tools popup first; only a later back press leaves the screen.
	 */
	@Override
	public void onBackPressed() {
		if (popupMenu.isShowing()) {
			popupMenu.dismissWithAnimation();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Sets up the window and state, then resolves bookInfo from either a viewed file or book-id
	 * extras. It builds the views, starts OpenBookTask and then starts the ad requests. initViews
	 * must come after bookInfo is resolved and before OpenBookTask, whose onPreExecute uses
	 * readView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (AppPrefs.isKeepScreenOn(this)) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		setContentView(R.layout.activity_reader_text);
		context = this;
		// The back key stays disabled for 4 s; see canExit.
		exitTimer.schedule(exitTask, 4 * 1000L);
		startAnimFlag = getIntent().getBooleanExtra("startAnimFlag", false);
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();
		params.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		window.setAttributes(params);
		// Created before the receiver is registered, since a download broadcast can lead into
		// jumpToPosition, which clears these lists.
		pageSizes = new PageIndex(3);
		pageOffsets = new PageIndex(3);
		reachedEnd = false;
		reachedStart = false;
		registerEventReceiver();
		RemoteConfig.fetchOnlineParams(this);

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			String filePath = "";
			// A file URI is read in place. A content URI is copied into the cache directory under
			// its display name, and an empty name or a failed copy leaves filePath empty, which
			// ends the activity.
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				filePath = uri.getPath();
			} else if ("content".equalsIgnoreCase(uri.getScheme())) {
				try {
					Cursor cursor = getContentResolver().query(uri, new String[] { "_display_name" }, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						String value = cacheFileName(cursor.getString(0));
						filePath = TextUtils.isEmpty(value) ? "" : AppPaths.cacheDir + value;
						if (!TextUtils.isEmpty(filePath) && !FileUtils.saveStream(getContentResolver().openInputStream(uri), filePath)) {
							filePath = "";
						}
						cursor.close();
					}
				} catch (Exception e) {
					ToastUtil.showToast(context, "文件不存在或类型不支持！");
					finish();
					return;
				}
			}
			if (TextUtils.isEmpty(filePath)) {
				ToastUtil.showToast(context, "文件不存在或类型不支持！");
				finish();
				return;
			}
			// A book opened from a file is found by path, or else registered as a new local book
			// whose file type is its lowercased extension.
			bookInfo = BookDao.getInstance(context).findByPath(filePath);
			if (bookInfo == null) {
				FileNameParser fileNameParser = new FileNameParser(filePath);
				String name = fileNameParser.getName();
				String fileType = fileNameParser.getExtension();
				bookInfo = new BookInfo(null, null, null, name, "", "", "", fileType.toLowerCase(), null, null, filePath, null, false, 1, 0, 0, 0, 0, 0.0D, 0, 0, 0, false, 1, 0L, 0, DateUtils.currentTimeSeconds());
				BookDao.getInstance(context).save(bookInfo);
			}
			bookId = bookInfo.getBookId();
			readIndex = 0;
			bookName = bookInfo.getBookName();

		} else {
			// Launches from the library pass the book id, mapping id, update flag and native flag
			// as extras.
			bookId = getIntent().getLongExtra("com.xunkanxiaoshuo.mfxssc.bid", 0L);
			mappingId = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0);
			bookInfo = BookDao.getInstance(context).findById(Long.valueOf(bookId));
			updateMode = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.bUpdateMode", 0);
			fromNative = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.bFromNative", 0);
		}
		pageMode = bookInfo.getPageMode();
		LoadingDialogUtils.showLoadingDialog(context);
		initViews();

		new OpenBookTask().execute(new String[0]);

		// Page ads run only when adPageInterval is below 100: native in-page ads in mode 0 outside
		// readMode 1, and web ads otherwise. A true RemoteConfig.shouldShowAd() returns from
		// onCreate here, which also skips the banner request and the reading event below.
		if (RemoteConfig.adPageInterval < 100) {
			if (RemoteConfig.adShowMode == 0 && ReaderSettings.readMode != 1) {
				if (RemoteConfig.shouldShowAd()) {
					return;
				}
				loadNativeAd();
			} else {
				showWebAdsFallback();
			}
		}

		// The banner request goes either to web ads or to the native manager, as AdRandomUtil
		// decides, and gets the 10 s pending timeout.
		if (RemoteConfig.showLastPageBanner) {
			if (AdRandomUtil.shouldShowFirstAd()) {
				AdDispatcher.showWebAds(this);
			} else {
				NativeAdManager.scheduleRequest(this);
			}
			adPending = true;
			handler.sendEmptyMessageDelayed(1001, 10000L);
		}
		PageTracker.onEvent(context, "reading");
	}

	/**
	 * Unregisters the receiver, releases readView, saves the reader config and releases ads before
	 * the superclass call.
	 */
	@Override
	protected void onDestroy() {
		unregisterReceiver(eventReceiver);
		if (readView != null)
			readView.release();
		ReaderDataStore.saveConfig();
		AdController.releaseAll();
		super.onDestroy();
		System.gc();
	}

	/**
	 * Online book id used for chapter queries and ReaderPageManager.openBook. It is set only from
	 * extras, so it stays null for books opened from a file.
	 */
	private Integer mappingId;
	/**
	 * Set after a chapter-list jump so the next getChapterName call skips ad counting; that call
	 * clears it again.
	 */
	private boolean skipRecord;
	/**
	 * Online chapter that a chapter-list jump is waiting for, or -1 when none is pending.
	 */
	private int pendingChapterPos = -1;
	private boolean nativeAdShown = false;

	/**
	 * Opens the book off the main thread. onPreExecute resets all four reader singletons so
	 * nothing from a previous book remains, fills curBookInfo and hands the handler to readView.
	 * doInBackground chooses and opens the reader, and onPostExecute loads the chapter list and
	 * jumps to the saved position.
	 */
	class OpenBookTask extends AsyncTask<String, String, Boolean> {

		@Override
		protected void onPreExecute() {

			ReaderPageManager.releaseInstance();
			TxtReader.releaseInstance();
			EpubReader.releaseInstance();
			UmdReader.releaseInstance();

			curBookInfo.bookId = bookInfo.getBookId();
			curBookInfo.title = bookInfo.getTitle();
			curBookInfo.coverPath = bookInfo.getImageUrl();
			curBookInfo.lastChapter = bookInfo.getLastChapter();
			curBookInfo.publisher = bookInfo.getPublisher();
			curBookInfo.chapterCount = bookInfo.getChapterCount();
			curBookInfo.fileType = TextUtils.isEmpty(bookInfo.getFileType()) ? "在线" : bookInfo.getFileType();
			curBookInfo.version = bookInfo.getVersion();
			curBookInfo.status = bookInfo.getStatus().intValue() == 0 ? "连载中" : "完本";
			curBookInfo.imageUrl = bookInfo.getImageUrl();
			curBookInfo.category = "未知";
			readView.setvCurBookInfo(curBookInfo);
			readView.setHandler(handler);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// An online book with stored chapters opens now, unless updateMode 1 asks for a fresh
			// list. Without stored chapters, the list is fetched and false is returned;
			// fetchChapterList or prepareChapters opens the book later.
			if (bookInfo.isOnlineBook()) {
				readType = 4;
				readView.setvReadType(readType);
				bookInfo.setHasUpdate(Boolean.valueOf(false));
				bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
				bookInfo.save();
				ReaderPageManager.getInstance().setContext(context);
				ReaderPageManager.getInstance().setHandler(handler);
				chapters = ChapterDao.getInstance(context).queryChapters(bookInfo.getMappingId());
				if (chapters != null && chapters.size() > 0) {
					if (updateMode.intValue() == 1) {
						fetchChapterList(bookInfo.getRemoteId().intValue());
						return false;
					}
					return ReaderPageManager.getInstance().openBook(mappingId);
				}
				fetchChapterList(bookInfo.getRemoteId().intValue());
			} else {
				if (bookInfo.getFileType().equalsIgnoreCase("txt")) {
					readType = 2;
					readView.setvReadType(readType);

					boolean opened = TxtReader.getInstance().loadBook(bookInfo.getFilePath());
					TxtReader.getInstance().buildIndex();
					return opened;
				} else if (bookInfo.getFileType().equalsIgnoreCase("epub")) {
					readType = 3;
					readView.setvReadType(readType);

					boolean opened = EpubReader.getInstance().loadBook(bookInfo.getFilePath(), null);
					EpubReader.getInstance().finishLoad();
					return opened;
				} else if (bookInfo.getFileType().equalsIgnoreCase("umd")) {
					readType = 0;
					readView.setvReadType(readType);

					// When comicFlag is 0, checkComic runs and must return 0. In every case only
					// comicFlag 1 lets the book open; anything else shows the unsupported-format
					// toast.
					boolean opened = UmdReader.getInstance().comicFlag != 0;
					if (!opened) {
						opened = UmdReader.getInstance().checkComic(bookInfo.getFilePath()) == 0;
					}
					opened = opened && UmdReader.getInstance().comicFlag == 1;
					if (!opened) {
						ToastUtil.showToast(context, "抱歉，漫画格式UMD暂不支持！");
					}
					return opened;
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean opened) {
			super.onPostExecute(opened);
			// On success, a ChapterLoadTask builds the chapter list, metadata from EPUB and UMD
			// fills only empty bookInfo fields, and the view jumps to the saved offset. On failure
			// local books show a load error, while online books keep the loading dialog for the
			// network path.
			if (opened) {
				if (readType == 2) {
					new ChapterLoadTask(context, TxtReader.getInstance().getChapterList((int[]) null), bookInfo, true).execute(new Integer[0]);
				} else if (readType == 3) {
					EpubReader.getInstance().loadInfo(curBookInfo);
					if (TextUtils.isEmpty(bookInfo.getTitle())) {
						bookInfo.setTitle(curBookInfo.title);
					}
					if (TextUtils.isEmpty(bookInfo.getPublisher())) {
						bookInfo.setPublisher(curBookInfo.publisher);
					}
					if (TextUtils.isEmpty(bookInfo.getVersion())) {
						bookInfo.setVersion(curBookInfo.version);
					}
					if (TextUtils.isEmpty(bookInfo.getImageUrl())) {
						bookInfo.setImageUrl(curBookInfo.imageUrl);
					}

					bookInfo.setChapterCount(curBookInfo.chapterCount);
					bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
					bookInfo.save();

					new ChapterLoadTask(context, EpubReader.getInstance().getChapterList(new int[] { 0 }), bookInfo, true).execute(new Integer[0]);

				} else if (readType == 0) {
					UmdReader.getInstance().loadInfo(curBookInfo);
					if (TextUtils.isEmpty(bookInfo.getTitle())) {
						bookInfo.setTitle(curBookInfo.title);
					}
					if (TextUtils.isEmpty(bookInfo.getPublisher())) {
						bookInfo.setPublisher(curBookInfo.publisher);
					}
					if (TextUtils.isEmpty(bookInfo.getVersion())) {
						bookInfo.setVersion(curBookInfo.version);
					}
					if (TextUtils.isEmpty(bookInfo.getImageUrl())) {
						bookInfo.setImageUrl(curBookInfo.imageUrl);
					}

					bookInfo.setChapterCount(curBookInfo.chapterCount);
					bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
					bookInfo.save();

					new ChapterLoadTask(context, UmdReader.getInstance().getChapterList(new int[] { 0 }), bookInfo, true).execute(new Integer[0]);

				} else if (readType == 4) {

				}
				readView.prepare();
				// The saved offset and read offset are passed as pageIdx and offset.
				jumpToPosition(bookInfo.getOffset(), bookInfo.getReadOffset(), new boolean[0]);
				LoadingDialogUtils.dismissLoadingDialog();
			} else {
				if (readType != 4) {
					readView.showLoadError();
					LoadingDialogUtils.dismissLoadingDialog();
				}
			}
			// Local books show the help dialog here; online books show it from the network
			// callbacks.
			if (readType != 4 && !AppPrefs.markReadHelpShown(context)) {
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						HelpDialog dialog = new HelpDialog(context, 10);
						dialog.show();
					}
				}, 500L);
			}
		}

	}

	private boolean startAnimFlag;

	/**
	 * Volume keys turn pages when volumePageAction is 2, with down going forward and up going
	 * back. Back is ignored until canExit is set.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (ReaderSettings.volumePageAction == 2) {
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					readView.turnNextPage(false);
				} else {
					readView.turnPreviousPage(false);
				}
				return true;
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			return canExit ? super.onKeyDown(keyCode, event) : false;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Volume key releases are always consumed, even when the keys do not turn pages.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * When opened with startAnimFlag, the current page bitmap is handed to MainActivity.bookView
	 * and the exit animation is turned off; otherwise a close animation plays. MainActivity is
	 * started when ActivityUtils.activityMap has no entry for it.
	 */
	@Override
	public void finish() {
		if (startAnimFlag && MainActivity.bookView != null) {
			try {
				Bitmap bitmap = readView.getCurrentBitmap();
				if (bitmap != null && !bitmap.isRecycled()) {
					MainActivity.bookView.setContentBitmap(bitmap);
				}
			} catch (Exception e) {
				// 截图失败时不影响退出
			}
		}
		super.finish();
		if (startAnimFlag) {
			overridePendingTransition(0, 0);
		} else {
			overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_scale_alpha_out);
		}
		if (!ActivityUtils.activityMap.containsKey(MainActivity.class.getName())) {
			Intent intent = new Intent(AppApplication.getInstance(), MainActivity.class);
			startActivity(intent);
		}

	}

	/**
	 * Reopens the screen on a new book. It clears the page window and end flags, resolves bookInfo
	 * as onCreate does, and replaces the tools popup so it refers to the new book. Then
	 * OpenBookTask runs again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		pageSizes.clear();
		pageOffsets.clear();
		reachedEnd = false;
		reachedStart = false;

		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			String filePath = "";
			if ("file".equalsIgnoreCase(uri.getScheme())) {
				filePath = uri.getPath();
			} else if ("content".equalsIgnoreCase(uri.getScheme())) {
				try {
					Cursor cursor = getContentResolver().query(uri, new String[] { "_display_name" }, null, null, null);
					if (cursor != null) {
						cursor.moveToFirst();
						String value = cacheFileName(cursor.getString(0));
						filePath = TextUtils.isEmpty(value) ? "" : AppPaths.cacheDir + value;
						if (!TextUtils.isEmpty(filePath) && !FileUtils.saveStream(getContentResolver().openInputStream(uri), filePath)) {
							filePath = "";
						}
						cursor.close();
					}
				} catch (Exception e) {
					ToastUtil.showToast(context, "文件不存在或类型不支持！");
					finish();
					return;
				}
			}
			if (TextUtils.isEmpty(filePath)) {
				ToastUtil.showToast(context, "文件不存在或类型不支持！");
				finish();
				return;
			}
			bookInfo = BookDao.getInstance(context).findByPath(filePath);
			if (bookInfo == null) {
				FileNameParser fileNameParser = new FileNameParser(filePath);
				String name = fileNameParser.getName();
				String fileType = fileNameParser.getExtension();
				bookInfo = new BookInfo(null, null, null, name, "", "", "", fileType.toLowerCase(), null, null, filePath, null, false, 1, 0, 0, 0, 0, 0.0D, 0, 0, 0, false, 1, 0L, 0, DateUtils.currentTimeSeconds());
				BookDao.getInstance(context).save(bookInfo);
			}
			bookId = bookInfo.getBookId();
			readIndex = 0;
			bookName = bookInfo.getBookName();

		} else {
			bookId = intent.getLongExtra("com.xunkanxiaoshuo.mfxssc.bid", 0L);
			mappingId = intent.getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0);
			bookInfo = BookDao.getInstance(context).findById(bookId);
		}
		LoadingDialogUtils.showLoadingDialog(context);
		if (popupMenu != null) {
			try {
				popupMenu.dismiss();
				popupMenu = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		this.popupMenu = new ReadToolsPopup(context, bookInfo, readView);
		new OpenBookTask().execute(new String[0]);
	}

	/**
	 * Keeps only the last path segment of a provider's display name, so directory parts never
	 * reach the cache path. '.' and '..' return an empty string, which callers treat as an
	 * unusable file. A null name becomes the text null through String.valueOf.
	 */
	private static String cacheFileName(String displayName) {
		String name = new File(String.valueOf(displayName)).getName();
		if (".".equals(name) || "..".equals(name)) {
			return "";
		}
		return name;
	}

	/**
	 * Fills the caller's position array for the active reader from buildPageInfo and returns the
	 * name from the reader's info map. TXT gets {iPos, iOffset}, online and EPUB books iPos, and
	 * UMD iOffset*2 + iPos. Returns an empty string when nothing is laid out and null when no info
	 * is found.
	 */
	public String getTextAt(int[] argument) {
		ReadRecord.ReadProgress page = buildPageInfo(false);
		String chapterName = null;
		if (page == null)
			chapterName = "";
		else {
			Map<String, Object> info;
			if (readType == 2) {
				argument[0] = page.iPos;
				argument[1] = page.iOffset;
				info = TxtReader.getInstance().getPageInfo(argument);
			} else if (readType == 4) {
				argument[0] = page.iPos;
				info = readView.getOnlineChapterInfo(argument);
			} else if (readType == 3) {
				argument[0] = page.iPos;
				info = readView.getEpubChapterInfo(argument);
			} else {
				argument[0] = page.iOffset * 2 + page.iPos;
				info = UmdReader.getInstance().getChapterInfo(argument);
			}
			if (info != null) {
				chapterName = (String) info.get("name");
			}
		}
		return chapterName;
	}

	/**
	 * Marks the ad page as not loaded and then requests one ad; bindNativeAd marks it loaded again
	 * when the ad arrives.
	 */
	protected void loadAd() {
		try {
			if (readView.adPage != null) {
				readView.adPage.setAdLoaded(false);
			}
			nativeAd.loadAD(1);
			PageTracker.onEvent(this, "nativeAdReqeust");
		} catch (Exception e) {
			// 广告请求失败时忽略
		}
	}

	private void showWebAdsFallback() {
		AdDispatcher.showWebAds(this);
	}

	/**
	 * Drops the native ad objects. With nativeAdShown false, message 1000 keeps taking its
	 * clearing branch.
	 */
	private void clearAd() {
		nativeAd = null;
		adData = null;
		nativeAdShown = false;
		if (readView.adPage != null) {
			readView.adPage.setAdLoaded(false);
		}
	}

	/**
	 * Inflates the native ad layout, adds it at index 0 of frameLayout, enables readView's ad page
	 * and creates the ad loader. The first ad of a loaded list is bound and handed to the ad page.
	 * Status changes update the button and redraw when readView is showing an overlay.
	 */
	private void loadNativeAd() {
		nativeAdShown = true;
		adView = (RelativeLayout) View.inflate(context, R.layout.nativelistitem, null);
		adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		adTitle = (TextView) adView.findViewById(R.id.text_name);
		adDescView = (TextView) adView.findViewById(R.id.text_desc);
		statusView = (TextView) adView.findViewById(R.id.text_status);
		adLogo = (ImageView) adView.findViewById(R.id.img_logo);
		posterView = (ImageView) adView.findViewById(R.id.img_poster);
		frameLayout.addView(adView, 0);
		downloadButton = (Button) adView.findViewById(R.id.btn_download);
		readView.enableAdPage();
		nativeAd = new NativeAD(getApplicationContext(), appId, nativePosId, new NativeAD.NativeAdListener() {

			@Override
			public void onADLoaded(List<NativeADDataRef> list) {
				if (list != null && list.size() > 0) {
					PageTracker.onEvent(context, "nativeAdLoadSuccess");
					adData = list.get(0);
					bindNativeAd();
					if (readView.adPage != null) {
						readView.adPage.setAdView(adView);
					}
				}
			}

			@Override
			public void onNoAD(int errorCode) {
			}

			@Override
			public void onADStatusChanged(NativeADDataRef ref) {
				if (ref != null && adData.equals(ref)) {
					updateDownloadButton();
					if (readView.isInOverlay()) {
						readView.refresh();
					}
				}
			}
		});
		loadAd();
	}

	/**
	 * Fills the ad view from adData. Each finished image load hands adView to the ad page again
	 * and redraws, so the image appears. Text uses the night divider colour or readView's text
	 * colour. The download line appears only when score and count are both non-negative. Finally
	 * the ad is marked loaded and adExposed is set, so its first showing reports exposure.
	 */
	private void bindNativeAd() {
		if (TextUtils.isEmpty(adData.getIconUrl())) {
			adLogo.setVisibility(View.GONE);
		} else {
			adLogo.setVisibility(View.VISIBLE);
			ImageLoader2.displayImageWithListener(adLogo, adData.getIconUrl(), new ImageLoadingListener() {

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
					if (bitmap != null) {
						if (view != null) {
							((ImageView) view).setImageBitmap(bitmap);
						}
						if (readView.adPage != null) {
							readView.adPage.setAdView(adView);
						}
						if (readView.isInOverlay()) {
							readView.refresh();
						}
					}
				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason reason) {

				}

				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}
			});
		}

		ImageLoader2.displayImageWithListener(posterView, adData.getImgUrl(), new ImageLoadingListener() {

			@Override
			public void onLoadingCancelled(String imageUri, View view) {

			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
				if (bitmap != null) {
					if (view != null) {
						((ImageView) view).setImageBitmap(bitmap);
					}
					if (readView.adPage != null) {
						readView.adPage.setAdView(adView);
					}
					if (readView.isInOverlay()) {
						readView.refresh();
					}
				}
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason reason) {

			}

			@Override
			public void onLoadingStarted(String imageUri, View view) {

			}

		});

		int color;
		if (ReaderSettings.nightMode) {
			color = getResources().getColor(R.color.read_toolbar_divider_night);
		} else {
			color = readView.getiTextColor();
		}
		if (TextUtils.isEmpty(adData.getTitle())) {
			adTitle.setVisibility(View.GONE);
		} else {
			adTitle.setVisibility(View.VISIBLE);
			adTitle.setTextColor(color);
			adTitle.setText(adData.getTitle());
		}
		if (TextUtils.isEmpty(adData.getDesc())) {
			adDescView.setVisibility(View.GONE);
		} else {
			adDescView.setVisibility(View.VISIBLE);
			adDescView.setTextColor(color);
			adDescView.setText(adData.getDesc());
		}
		if (adData.getAPPScore() >= 0 && adData.getDownloadCount() >= 0L) {
			statusView.setVisibility(View.VISIBLE);
			statusView.setTextColor(color);
			statusView.setText("[ " + adData.getDownloadCount() + "次下载，评分：" + adData.getAPPScore() + " ]");
		} else {
			statusView.setVisibility(View.INVISIBLE);
		}
		updateDownloadButton();
		downloadButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				adData.onClicked(v);
			}

		});
		if (readView.adPage != null) {
			readView.adPage.setAdLoaded(true);
		}
		adExposed = true;
	}

	/**
	 * Non-app ads get the same label as the default case. App ads map the SDK status code to a
	 * label, where code 4 shows download progress as a percent such as 37%. Unknown codes fall
	 * back to the default label.
	 */
	private void updateDownloadButton() {
		if (!adData.isAPP()) {
			downloadButton.setText("浏览");
			return;
		}
		switch (adData.getAPPStatus()) {
		case 1:
			downloadButton.setText("启动");
			break;
		case 8:
			downloadButton.setText("安装");
			break;
		case 4:
			downloadButton.setText(adData.getProgress() + "%");
			break;
		case 0:
			downloadButton.setText("下载");
			break;
		case 2:
			downloadButton.setText("更新");
			break;
		case 16:
			downloadButton.setText("下载失败，重新下载");
			break;
		default:
			downloadButton.setText("浏览");
			break;
		}
	}

	/**
	 * Restarts the reading-time window on every resume, so each report measures from the latest
	 * resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		readStartTime = (int) (System.currentTimeMillis() / 1000L);
		readEndTime = 0;
		charsRead = 0;
	}
}
