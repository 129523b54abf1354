/*
 * Background task that stores a book's remaining chapters as files under ONLINE_BOOK_DIR.
 * downloadChapters resets the book's progress from the chapters still listed as remaining, then
 * handles them one by one: a file already on disk is recorded at once, otherwise the chapter is
 * requested and written by the response listener. Each saved chapter is written through ChapterDao
 * and announced with a "chapter.cache.download.action" broadcast, and each finished or failed
 * chapter advances the book's count in CacheDbManager. The static cancelled and skipDelay flags
 * are shared by every instance.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.RequestTickle;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.VolleyTickle;

import java.io.File;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

public class DownloadChaptersTask extends AsyncTask<Integer, Void, Integer> {
  @SuppressWarnings("unused")
  private static final String TAG = DownloadChaptersTask.class.getName();
  private static DownloadChaptersTask instance;
  public static final String ONLINE_BOOK_DIR = AppConfig.storageRoot + "/.Reader_Books" + File.separator
    + "online_books" + File.separator;
  public static int defaultCode = -1, resultCode = 0;
  private Context context;
  private BookInfo2 bookInfo;

  /**
   * Static, so cancelDownload stops the loop of any running task, and skipDelay applies to all of
   * them.
   */
  private static boolean cancelled = false, skipDelay = false;

  public DownloadChaptersTask(Context context, BookInfo2 bookInfo) {
    this.context = context;
    this.bookInfo = bookInfo;
  }

  /**
   * Sets the shared flag, which each run checks before its next chapter, and cancels the stored
   * instance if there is one.
   */
  public static void cancelDownload() {
    cancelled = true;
    if (instance != null) {
      instance.cancel(true);
      instance = null;
    }
  }

  public static void setSkipDelay(boolean skipDelay) {
    DownloadChaptersTask.skipDelay = skipDelay;
  }

  protected Integer downloadChapters(Integer... index) {
    CacheDbManager.getInstance(context).updateStatus(0);
        /* initialize progress item */
    if (bookInfo.getDownloaded() >= bookInfo.getTotal()) {
      bookInfo.setDownloaded(bookInfo.getTotal());
      bookInfo.setStatus(2);
    } else {
      bookInfo.setStatus(1);
    }
    List<ChapterInfo> partialChapters = ChapterDao.getInstance(context)
      .queryChapters(bookInfo.getBookId(), 0);
    // Progress becomes total minus the chapters still listed; e.g. total 100 with 40 returned
    // gives 60.
    bookInfo.setDownloaded(bookInfo.getTotal() - partialChapters.size());
    CacheDbManager.getInstance(context).update(bookInfo);

    for (final ChapterInfo chapter : partialChapters) {
            /* stop if cancelled */
      if (cancelled) {
        break;
      }
      // Layout is ONLINE_BOOK_DIR/<mappingId>/<pos>_<chapterId>, e.g. mapping 12, pos 3, chapter 345
      // gives ".../online_books/12/3_345".
      final String path = ONLINE_BOOK_DIR + chapter.getMappingId() + File.separator
        + chapter.getChapterPos() + "_" + chapter.getChapterId();
      File file = new File(path);
      // A chapter already on disk is recorded and counted without a request, and continue skips
      // the 150 ms pause for it.
      if (file.exists()) {
        chapter.setStatus(1); //downloaded
        chapter.setFilePath(path);
        chapter.setUpdateTime(DateUtils.currentTimeSeconds());
        ChapterDao.getInstance(context).saveChapter(chapter);
        Intent intent = new Intent("chapter.cache.download.action");
        intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
        intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
        intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
        context.sendBroadcast(intent);
        if (bookInfo != null) {
          bookInfo.setDownloaded(bookInfo.getDownloaded() + 1);
          bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
          // getDownloaded() is compared with equals, so status becomes 2 only on exact equality
          // with total.
          if (bookInfo.getDownloaded().equals(bookInfo.getTotal())) {
            bookInfo.setDownloaded(bookInfo.getTotal());
            bookInfo.setStatus(2);
          }
          CacheDbManager.getInstance(context).update(bookInfo);
        }
        continue;
      }
      Map<String, String> params = CommonParams.buildCommonParams();
      GzipReaderRequest getChapterContentRequest = new GzipReaderRequest(Request.Method.GET,
        ApiUrls.chapterDetailUrl + chapter.getChapterId(),
        params,
        new Response.Listener<InputStreamReader>() {
          @Override
          public void onResponse(InputStreamReader input) {
            // The chapter is saved as downloaded only when writeLines reports success; a failed
            // write leaves its row and the book's count unchanged.
            boolean ok = FileUtils2.writeLines(path, chapter.getTitle(), input);
            if (ok) {
              chapter.setStatus(1); //downloaded
              chapter.setFilePath(path);
              chapter.setUpdateTime(DateUtils.currentTimeSeconds());
              ChapterDao.getInstance(context).saveChapter(chapter);
              Intent intent = new Intent("chapter.cache.download.action");
              intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
              intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
              intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
              context.sendBroadcast(intent);
              if (bookInfo != null) {
                bookInfo.setDownloaded(bookInfo.getDownloaded() + 1);
                bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
                if (bookInfo.getDownloaded().equals(bookInfo.getTotal())) {
                  bookInfo.setDownloaded(bookInfo.getTotal());
                  bookInfo.setStatus(2);
                }
                CacheDbManager.getInstance(context).update(bookInfo);
              }
            }
          }
        },
        new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            // A failed request still advances the book's count, so downloaded counts chapters
            // tried, not only chapters stored.
            if (bookInfo != null) {
              bookInfo.setDownloaded(bookInfo.getDownloaded() + 1);
              bookInfo.setUpdateTime(DateUtils.currentTimeSeconds());
              if (bookInfo.getDownloaded().equals(bookInfo.getTotal())) {
                bookInfo.setDownloaded(bookInfo.getTotal());
                bookInfo.setStatus(2);
              }
              CacheDbManager.getInstance(context).update(bookInfo);
            }
            // Errors mark the chapter failed (2) with errorFilePath and drop its preloaded page.
            chapter.setStatus(2); //failed
            chapter.setFilePath(ChapterDao.errorFilePath);
            chapter.setUpdateTime(DateUtils.currentTimeSeconds());
            ChapterDao.getInstance(context).saveChapter(chapter);
            ReaderPageManager.getInstance().removePreloaded(chapter.getChapterId());
          }
        },
        true,
        bookInfo != null
      );
      RequestTickle requestTickle = VolleyTickle.newRequestTickle(context);
      requestTickle.add(getChapterContentRequest);
      requestTickle.start();
      requestTickle.cancel();
      // Pauses 150 ms between chapter requests unless setSkipDelay(true) was called.
      if (!skipDelay) {
        try {
          Thread.sleep(150);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }

    // Returns the static resultCode, not a count of chapters.
    return resultCode;
  }

  /**
   * Subclasses can override this to act on the result; here it only forwards to
   * AsyncTask.onPostExecute.
   */
  protected void finishResult(Integer result) {
    super.onPostExecute(result);
  }

  @Override
  protected Integer doInBackground(Integer... params) {
    return downloadChapters(params);
  }

  @Override
  protected void onPostExecute(Integer result) {
    finishResult(result);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    // Clears a cancel left from an earlier run so the new task starts downloading.
    cancelled = false;
  }
}
