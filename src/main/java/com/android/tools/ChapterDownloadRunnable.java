/*
 * Downloads or registers one chapter when run. If its file already exists, the chapter is saved as
 * done through ChapterDao. Otherwise a GzipReaderRequest is added to the shared queue through
 * RequestHelper, tagged with the chapter id so RequestHelper.cancelRequests can drop it. The
 * callbacks save the chapter with status 1 after a good write, or with status 2 and the error path
 * after a failure, and broadcast the outcome.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

public class ChapterDownloadRunnable implements Runnable{
	public static final String cacheDir = AppConfig.storageRoot + "/.Reader_Books"
			+ File.separator + "online_books" + File.separator;
	private static final String tag = ChapterDownloadRunnable.class.getName();
	private ChapterInfo chapter;
	private Context context;
	/**
	 * Set once the chapter is settled: the file existed, a response arrived, or the request
	 * failed.
	 */
	private boolean done;
	private String filePath;
	private boolean notifyOnFinish=false;

	public ChapterDownloadRunnable(Context context, ChapterInfo chapter,boolean notifyOnFinish) {
		this.context = context;
		this.chapter = chapter;
		this.notifyOnFinish=notifyOnFinish;
		// Same layout as ChapterCacheManager.cacheDir, so a chapter cached by either class is
		// found by the other.
		filePath = cacheDir + chapter.getMappingId()
				+ File.separator + chapter.getChapterPos() + "_"
				+ chapter.getChapterId();
	}
	
	@Override
	public void run() {
		File target = new File(filePath);
		if (target.exists()) {
			chapter.setStatus(1);
			chapter.setFilePath(filePath);
			chapter.setUpdateTime(DateUtils.currentTimeSeconds());
			ChapterDao.getInstance(context).saveChapter(chapter);
			// The finished broadcast is sent only when the constructor asked for it.
			if(notifyOnFinish){
				Intent intent=new Intent("chapter.download.finished");
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
				context.sendBroadcast(intent);
			}
			done=true;
			return;
		}
		Map<String, String> params = CommonParams.buildCommonParams();
		// reportFinished is false, so GzipReaderRequest dismisses the loading dialog after a
		// successful response.
		Request<?> request = new GzipReaderRequest(Request.Method.GET,
				ApiUrls.chapterDetailUrl + chapter.getChapterId(), params,
				new Response.Listener<InputStreamReader>() {
					@SuppressWarnings("unused")
					public void deliverReader(InputStreamReader reader) {
						// done becomes true on any response, even when the write below fails.
						done=true;
						if (FileUtils2.writeLines(filePath, chapter.getTitle(), reader)){
							chapter.setStatus(1);
							chapter.setFilePath(filePath);
							chapter.setUpdateTime(DateUtils.currentTimeSeconds());
							ChapterDao.getInstance(context).saveChapter(chapter);
							//notify chapter content loaded
							if(notifyOnFinish){
								Intent intent=new Intent("chapter.download.finished");
								intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
								intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
								intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
								context.sendBroadcast(intent);
							}
						}
					}
					
					@Override
					public void onResponse(InputStreamReader reader) {
						deliverReader(reader);
					}
					
				}, new Response.ErrorListener() {
					
					@Override
					public void onErrorResponse(VolleyError error) {
						chapter.setStatus(2);
						chapter.setFilePath(ChapterDao.errorFilePath);
						chapter.setUpdateTime(DateUtils.currentTimeSeconds());
						ChapterDao.getInstance(context).saveChapter(chapter);
						done=true;
						ReaderPageManager.getInstance().removePreloaded(chapter.getChapterId());
						// The failed broadcast goes out whether or not notifyOnFinish is set.
						Intent intent=new Intent("chapter.download.failed");
						intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
						intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
						intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
						context.sendBroadcast(intent);
					}
				}, true, false);
		// run returns as soon as the request is queued; the outcome arrives later in the
		// callbacks.
		RequestHelper.addRequest(request,chapter.getChapterId());
	}

}
