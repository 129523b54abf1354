/*
 * Uploads reading statistics. reportChapterRead posts per-chapter data and then adds its time to a
 * daily total saved under "read_time_statistics". When that total belongs to an earlier day, it is
 * posted before a new day starts. Every upload is a gzip POST queued through RequestHelper with
 * common parameters, and responses and errors are ignored.
 */
package com.android.tools;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ReadStatsReporter {

	private static final String tag = ReadStatsReporter.class.getName();

	public static ReadStatsReporter instance;

	/**
	 * Shared by the day comparison and the date_str field. It uses the device's default time zone,
	 * and because SimpleDateFormat keeps state, calls must not overlap across threads.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);

	public static ReadStatsReporter getInstance() {
		if (instance == null) {
			instance = new ReadStatsReporter();
		}

		return instance;
	}

	// 累计当天阅读时长，跨天时先上报之前累计的记录
	private void recordReadTime(long end, int len) {

		try {
			// For example, a stored record for day D with 120 becomes 150 after a call on D with
			// len 30. A call on D+1 instead reports the 120 and stores 30. Saving does not wait
			// for the upload's outcome.
			String json = DisplayUtils.getPrefString(AppApplication.getInstance(), "read_time_statistics");
			StayRecord record = null;

			if (TextUtils.isEmpty(json)) {
				record = new StayRecord();
				record.setDate(end);
				record.setStayTime(len);
			} else {
				JsonParser gson = new JsonParser();
				record = gson.fromJson(json, StayRecord.class);
				boolean sameDay = isSameDay(record.getDate(), end);
				if (sameDay) {
					record.setStayTime(record.getStayTime() + len);
				} else {
					reportReadTime(record);

					record.setDate(end);
					record.setStayTime(len);
				}
			}

			if (record != null) {
				JsonParser gson = new JsonParser();
				DisplayUtils.setPrefString(AppApplication.getInstance(), "read_time_statistics", gson.toJson(record));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void reportReadTime(StayRecord caughtRecord) {
		Map<String, String> paramsMap = CommonParams.buildCommonParams();
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		// The date is sent in seconds (milliseconds divided by 1000), together with its yyyyMMdd
		// text.
		jsonMap.put("date", caughtRecord.getDate() / 1000);
		jsonMap.put("reading_time", caughtRecord.getStayTime());
		jsonMap.put("date_str", dateFormat.format(caughtRecord.getDate()));
		JsonParser gson = new JsonParser();

		String bodyText = gson.toJson(jsonMap);
		String url = ApiUrls.readingTimeStatisticsV3Url;
		RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, url, bodyText, paramsMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, true), tag);
	}

	private boolean isSameDay(long prev, long next) {
		// Two times count as the same day when their yyyyMMdd text matches in the default time
		// zone.
		String dt1 = dateFormat.format(prev);
		String dt2 = dateFormat.format(next);

		return dt1.equals(dt2);
	}

	/**
	 * 上报章节阅读记录数据
	 * 
	 * @param bookInfo             阅读的书籍
	 * @param readTimes            阅读时长
	 * @param word_count           字数
	 * @param chapterName          章节名称
	 * @param lastChapter          章节信息
	 */
	public void reportChapterRead(BookInfo bookInfo, int readTimes, int word_count, String chapterName, ChapterInfo lastChapter) {

		// bookInfo and lastChapter must be non-null. chapter_index is sent one lower than the
		// stored index. read_speed uses integer division and is 0 when readTimes is 0, so 900
		// words over 60 gives 15.
		Map<String, String> paramsMap = CommonParams.buildCommonParams();
		Map<String, Object> jsonMap = new HashMap<String, Object>();
		jsonMap.put("book_id", bookInfo.getBookId());
		jsonMap.put("mapping_id", bookInfo.getMappingId());
		jsonMap.put("book_name", bookInfo.getBookName());
		jsonMap.put("author", bookInfo.getAuthor());
		jsonMap.put("chapter_id", "" + lastChapter.getChapterId());
		jsonMap.put("chapter_name", chapterName);
		jsonMap.put("chapter_index", bookInfo.getChapterIndex() - 1);
		jsonMap.put("stay_time", readTimes);
		jsonMap.put("word_count", word_count);
		jsonMap.put("read_speed", readTimes == 0 ? 0 : word_count / readTimes);
		JsonParser gson = new JsonParser();

		String bodyText = gson.toJson(jsonMap);

		String url = ApiUrls.chapterStatisticsV3Url;
		RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, url, bodyText, paramsMap, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {

			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
			}
		}, true), tag);

		// Runs after the chapter request is only queued, adding readTimes to the total for the
		// current day.
		recordReadTime(System.currentTimeMillis(), readTimes);
	}

}
