/*
 * A caller builds a manager for one task and calls start, which runs cacheRunnable on a new
 * thread. The static stop sets a shared cancelled flag, and the loop checks it before each
 * chapter. The loop reads the task's chapters from ChapterDao and reuses any file already on disk.
 * For other chapters it sends a GzipReaderRequest through its own RequestTickle, pausing 150 ms
 * between requests unless setSkipDelay(true) was called. Each settled chapter is saved through
 * ChapterDao, broadcast, and counted into the task's downloaded total, which CacheDbManager
 * persists.
 */
package com.android.tools;

import android.content.Context;
import android.content.Intent;

import com.android.volley.Request;
import com.android.volley.RequestTickle;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.android.volley.toolbox.VolleyTickle;

import java.io.File;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches the chapters of one task, from its start chapter up to its end, on a background thread. A chapter whose file already exists is
 * not downloaded again. Every chapter, whether it succeeds or fails, broadcasts
 * "chapter.cache.download.action".
 */
public class ChapterCacheManager {
	/**
	 * Chapter files live here at <mappingId>/<chapterPos>_<chapterId>, the same layout the
	 * single-chapter downloaders build.
	 */
	public static final String cacheDir = AppConfig.storageRoot + "/.Reader_Books"
			+ File.separator + "online_books" + File.separator;
	/**
	 * Set to the newest manager by the constructor and cleared by stop; nothing in this class
	 * reads it.
	 */
	private static ChapterCacheManager instance;
	private static final String tag = ChapterCacheManager.class.getName();
	/**
	 * Static, so stop() halts whichever manager is looping, and start() on any manager clears it
	 * again.
	 */
	private static boolean cancelled = false;
	private static boolean skipDelay = false;
	/**
	 * Chapter ids already counted toward task progress by this manager; the network callbacks
	 * don't count an id found here a second time.
	 */
	private Set<String> finishedIds = new HashSet<>();
	private BookInfo2 task;
	private Context context;
	private Thread thread;
	private Runnable cacheRunnable = new Runnable() {

		@Override
		public void run() {
			CacheDbManager.getInstance(context).updateStatus(0);
			// Normalizes the task before the loop: 12 downloaded of 10 becomes 10 of 10 with
			// status 2, and anything below the total gets status 1. The change stays in memory
			// until the next CacheDbManager.update.
			if(task.getDownloaded()>=task.getTotal()){
				task.setDownloaded(task.getTotal());
				task.setStatus(2);
			} else
				task.setStatus(1);
			List<ChapterInfo> chapters = ChapterDao.getInstance(context)
					.queryChapters(task.getBookId(), task.getMappingId(),task.getTotal());
			for (final ChapterInfo chapter : chapters) {
				// Checked once per chapter, so stop() takes effect before the next chapter;
				// requests already started are not cancelled.
				if (cancelled)
					break;
				// Chapters before the task's start chapter are skipped and not counted.
				if (chapter.getIndex() < task.getStartChapter())
					continue;
				// For mappingId m1, position 3 and id c7 this gives cacheDir + "m1/3_c7".
				final String filePath = cacheDir + chapter.getMappingId()
						+ File.separator + chapter.getChapterPos() + "_"
						+ chapter.getChapterId();
				File target = new File(filePath);
				// An existing file counts as downloaded with no request. Unlike the callbacks,
				// this branch adds to progress without checking finishedIds, and continue skips
				// the pause below.
				if (target.exists()) {
					chapter.setStatus(1);
					chapter.setFilePath(filePath);
					chapter.setUpdateTime(DateUtils.currentTimeSeconds());
					ChapterDao.getInstance(context).saveChapter(chapter);
					// send broadcast and notify.
					Intent intent = new Intent("chapter.cache.download.action");
					intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid",
							chapter.getBookId());
					intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId",
							chapter.getMappingId());
					intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_pos",
							chapter.getChapterPos());
					context.sendBroadcast(intent);
					// increase progress.
					if (task != null) {
						task.setDownloaded(task.getDownloaded() + 1);
						task.setUpdateTime(DateUtils.currentTimeSeconds());
						// Example: total 10, downloaded 9 becomes 10, which reaches the total, so
						// status becomes 2.
						if (task.getDownloaded() >= task.getTotal()) {
							task.setDownloaded(task.getTotal());
							task.setStatus(2);
						}
						CacheDbManager.getInstance(context).update(task);
					}
					finishedIds.add(chapter.getChapterId());
					continue;
				}
				Map<String, String> params = CommonParams
						.buildCommonParams();
				// gzip is requested, and reportFinished is task != null, so on success the request
				// does not dismiss the loading dialog when a task exists.
				Request<?> request = new GzipReaderRequest(
						Request.Method.GET, ApiUrls.chapterDetailUrl
								+ chapter.getChapterId(), params,
						new Response.Listener<InputStreamReader>() {
							@SuppressWarnings("unused")
							public void deliverReader(InputStreamReader reader) {
								// Only a successful write saves, broadcasts and counts the
								// chapter. If writeLines returns false, nothing is recorded for
								// this chapter.
								if (FileUtils2.writeLines(filePath,
										chapter.getTitle(), reader)) {
									chapter.setStatus(1);
									chapter.setFilePath(filePath);
									chapter.setUpdateTime(DateUtils
											.currentTimeSeconds());
									ChapterDao.getInstance(context)
											.saveChapter(chapter);

									// send broadcast and notify.
									Intent intent = new Intent(
											"chapter.cache.download.action");
									intent.putExtra(
											"com.xunkanxiaoshuo.mfxssc.bookid",
											chapter.getBookId());
									intent.putExtra(
											"com.xunkanxiaoshuo.mfxssc.mappingId",
											chapter.getMappingId());
									intent.putExtra(
											"com.xunkanxiaoshuo.mfxssc.chapter_pos",
											chapter.getChapterPos());
									context.sendBroadcast(intent);

									if (task != null&&!finishedIds.contains(chapter.getChapterId())) {
										task.setDownloaded(task.getDownloaded() + 1);
										task.setUpdateTime(DateUtils
												.currentTimeSeconds());
										if (task.getDownloaded() >= task.getTotal()) {
											task.setDownloaded(task.getTotal());
											task.setStatus(2);
										}
										CacheDbManager.getInstance(context)
												.update(task);
									}
									finishedIds.add(chapter.getChapterId());
								}
							}

							@Override
							public void onResponse(InputStreamReader reader) {
								deliverReader(reader);
							}

						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								// deliver download failed.
								Intent intent = new Intent(
										"chapter.cache.download.action");
								intent.putExtra(
										"com.xunkanxiaoshuo.mfxssc.bookid",
										chapter.getBookId());
								intent.putExtra(
										"com.xunkanxiaoshuo.mfxssc.mappingId",
										chapter.getMappingId());
								intent.putExtra(
										"com.xunkanxiaoshuo.mfxssc.chapter_pos",
										chapter.getChapterPos());
								// A failure is broadcast with the same action and extras as a
								// success. It still counts toward downloaded, so the task can
								// reach status 2 while holding failed chapters.
								context.sendBroadcast(intent);

								// http error, or internet disconnected.
								if (task != null&&!finishedIds.contains(chapter.getChapterId())) {
									task.setDownloaded(task.getDownloaded() + 1);
									task.setUpdateTime(DateUtils
											.currentTimeSeconds());
									if (task.getDownloaded() >= task.getTotal()) {
										task.setDownloaded(task.getTotal());
										task.setStatus(2);
									}
									CacheDbManager.getInstance(context)
											.update(task);
								}
								finishedIds.add(chapter.getChapterId());

								// The chapter is saved with status 2 and ChapterDao.errorFilePath,
								// and any preloaded page for it is dropped.
								chapter.setStatus(2);
								chapter.setFilePath(ChapterDao.errorFilePath);
								chapter.setUpdateTime(DateUtils
										.currentTimeSeconds());
								ChapterDao.getInstance(context)
										.saveChapter(chapter);

								ReaderPageManager.getInstance()
										.removePreloaded(
												chapter.getChapterId());
							}
						}, true, task != null);
				// Each chapter gets its own RequestTickle rather than the shared application queue
				// used by RequestHelper.
				RequestTickle requestTickle = VolleyTickle.newRequestTickle(context);
				requestTickle.add(request);
				requestTickle.start();
				// The 150 ms pause runs only after a network request; an interrupt is printed and
				// the loop goes on.
				if (!skipDelay)
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
			}
		}
	};

	public ChapterCacheManager(Context context, BookInfo2 task) {
		this.context = context;
		this.task = task;
		instance = this;
	}

	/**
	 * Only sets the flag and drops the static reference; the running thread sees the flag at its
	 * next chapter.
	 */
	public static void stop() {
		cancelled = true;
		instance = null;
	}

	public static void setSkipDelay(boolean skip) {
		skipDelay = skip;
	}

	/**
	 * Clears the shared cancelled flag first, so an earlier stop() doesn't end the new run at
	 * once. Each call starts another thread over the same runnable.
	 */
	public void start() {
		// load chapter urls.
		cancelled = false;
		thread = new Thread(cacheRunnable);
		thread.start();
	}
}
