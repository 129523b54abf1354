/*
 * Works in two phases. doInBackground reads the shelf from BookDao off the main thread and keeps
 * the online books that have a remote id; onPostExecute, back on the main thread, sends all their
 * ids in one request. The response callback then compares chapter counts per book, saves the books
 * it marks and broadcasts at most once.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The shelf update check run on every shelf resume: asks the server for the chapter counts of the
 * shelf's online books (ShelfListResponse), marks a book as updated when the server has more
 * chapters than the reader last fetched, and then sends "book.update.status.changed".
 */
public class StartupTask extends AsyncTask<Void, Void, List<BookInfo>> {
    /**
     * Keeps the application context, so the task holds no reference to the activity while the
     * request is pending.
     */
    private final Context context;

    public StartupTask(Activity activity) {
        this.context = activity.getApplicationContext();
    }

    @Override
    protected List<BookInfo> doInBackground(Void... params) {
        List<BookInfo> books = new ArrayList<>();
        for (BookInfo book : BookDao.getInstance(context).getAllBooks()) {
            if (book.isOnline() && book.getRemoteId() != null) {
                books.add(book);
            }
        }
        return books;
    }

    @Override
    protected void onPostExecute(final List<BookInfo> books) {
        // With no online books, no request and no broadcast follow.
        if (books.isEmpty()) {
            return;
        }
        List<String> ids = new ArrayList<>();
        for (BookInfo book : books) {
            ids.add(book.getRemoteId().toString());
        }
        Map<String, String> params = CommonParams.buildCommonParams();
        // Ids are joined with commas, so remote ids 12 and 57 give "12,57".
        params.put("book_ids", TextUtils.join(",", ids));
        // The request is queued with this class's name as its tag.
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.checkSiteUpdateUrl, params,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ShelfListResponse shelf = new JsonParser().fromJson(response, ShelfListResponse.class);
                        if (shelf == null || shelf.getData() == null) {
                            return;
                        }
                        boolean changed = false;
                        for (BookBrief brief : shelf.getData()) {
                            // Every brief is matched against every book by remote id. A book saved
                            // with 120 chapters and a brief reporting 125 is marked and saved,
                            // while a book already marked is skipped, so it is not saved twice.
                            for (BookInfo book : books) {
                                // A book never opened has no chapter count to compare with.
                                if (book.getRemoteId().equals(brief.getBookId()) && !book.isUpdate()
                                        && book.getChapterCount() > 0 && brief.getChapterCount() != null
                                        && brief.getChapterCount() > book.getChapterCount()) {
                                    book.setHasUpdate(true);
                                    book.save();
                                    changed = true;
                                }
                            }
                        }
                        // One broadcast per response, however many books changed.
                        if (changed) {
                            context.sendBroadcast(new Intent("book.update.status.changed"));
                        }
                    }
                }, new Response.ErrorListener() {
                    // Failures are dropped: no book changes and no broadcast is sent.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }, true), StartupTask.class.getName());
    }
}
