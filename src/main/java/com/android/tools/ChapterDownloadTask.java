/*
 * An AsyncTask version of the single-chapter download: doInBackground calls download. That method
 * either records an existing file through ChapterDao or adds a GzipReaderRequest, tagged with the
 * chapter id, to the shared queue through RequestHelper. Because the request is only queued, the
 * background step ends before the response arrives. The callbacks then save the chapter and, when
 * notifyOnFinish is set, send a finished broadcast.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.io.File;
import java.io.InputStreamReader;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ChapterDownloadTask extends AsyncTask {
	public static final String cacheDir = AppConfig.storageRoot + "/.Reader_Books"
			+ File.separator + "online_books" + File.separator;
	private static final String tag = ChapterDownloadTask.class.getName();
	private ChapterInfo chapter;
	private Context context;
	/**
	 * Set when the file already exists or a callback has run.
	 */
	private boolean done=false;
	@SuppressWarnings("unused")
	private int threshold=50;
	private String filePath;
	private boolean notifyOnFinish=false;

	public ChapterDownloadTask(Context context, ChapterInfo chapter,boolean notifyOnFinish) {
		this.context = context;
		this.chapter = chapter;
		this.notifyOnFinish=notifyOnFinish;
		// Path is cacheDir + mappingId/ + chapterPos_chapterId, matching the other downloaders.
		filePath = cacheDir + chapter.getMappingId()
				+ File.separator + chapter.getChapterPos() + "_"
				+ chapter.getChapterId();
	}

	/**
	 * Called with no arguments from doInBackground; always returns null.
	 */
	protected Void download(Void... params) {
		File target = new File(filePath);
		if (target.exists()) {
			chapter.setStatus(1);
			chapter.setFilePath(filePath);
			chapter.setUpdateTime(DateUtils.currentTimeSeconds());
			ChapterDao.getInstance(context).saveChapter(chapter);
			if(notifyOnFinish){
				Intent intent=new Intent("chapter.download.finished");
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
				intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
				context.sendBroadcast(intent);
			}
			done=true;
			return null;
		}
		Map<String, String> requestParams = CommonParams.buildCommonParams();
		Request<?> request = new GzipReaderRequest(Request.Method.GET,
				ApiUrls.chapterDetailUrl + chapter.getChapterId(), requestParams,
				new Response.Listener<InputStreamReader>() {
					@SuppressWarnings("unused")
					public void deliverReader(InputStreamReader reader) {
						// done is set before the write, so it is true even if writing fails.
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
								// Only this success broadcast adds the chapterId extra, and its
								// value is chapter.getUrl().
								intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapterId", chapter.getUrl());
								intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
								context.sendBroadcast(intent);
							}
						}
					}

					@SuppressWarnings("unused")
					@Override
					public void onResponse(InputStreamReader reader) {
						deliverReader(reader);
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// A failure saves status 2 with ChapterDao.errorFilePath and drops any
						// preloaded page.
						chapter.setStatus(2);
						chapter.setFilePath(ChapterDao.errorFilePath);
						chapter.setUpdateTime(DateUtils.currentTimeSeconds());
						ChapterDao.getInstance(context).saveChapter(chapter);
						ReaderPageManager.getInstance().removePreloaded(chapter.getChapterId());
						// On failure this sends the same finished action as a success, not a
						// failed action, and leaves out the chapterId extra.
						if(notifyOnFinish){
							Intent intent=new Intent("chapter.download.finished");
							intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", chapter.getBookId());
							intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", chapter.getMappingId());
							intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos", chapter.getChapterPos());
							context.sendBroadcast(intent);
						}
						done=true;
					}
				}, true,false);
		// Tagging with the chapter id lets RequestHelper.cancelRequests cancel this download.
		RequestHelper.addRequest(request,chapter.getChapterId());
		return null;
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// Returns right after the request is queued, so the AsyncTask finishes before the chapter
		// is saved.
		return 	download();
	}
}
