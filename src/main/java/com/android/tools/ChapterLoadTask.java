/*
 * Runs off the UI thread to turn a chapter list into chapter rows, which it saves through
 * ChapterDao.saveChapters in one transaction. The constructor used decides the mode: a callback
 * marks an online list of ChapterInfo2, and no callback marks a local table of contents. After
 * doInBackground, the result goes to the callback on the UI thread; only online mode has a
 * callback.
 */
package com.android.tools;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores a book's chapter list as chapter rows: the API list of an online book (new chapters only,
 * then DONE goes to the callback), or the table of contents of a local file (maps of "name",
 * "pos" and "offset"), once per book. One chapter's download is ChapterDownloadTask.
 */
public class ChapterLoadTask extends AsyncTask<Integer, Void, Integer> {

    public static final int DONE = 1;

    public interface Callback {
        void onStateChanged(int state);
    }

    private final Context context;
    private final List<?> chapters;
    private final BookInfo bookInfo;
    /**
     * Set only by the online constructor; whether it is null selects the branch in doInBackground.
     */
    private Callback callback;

    public ChapterLoadTask(Context context, List<ChapterInfo2> chapters, BookInfo bookInfo, Callback callback) {
        this.context = context;
        this.chapters = chapters;
        this.bookInfo = bookInfo;
        this.callback = callback;
    }

    /** A local book's table of contents; the flag is passed by every caller and changes nothing. */
    public ChapterLoadTask(Context context, List<?> contents, BookInfo bookInfo, boolean flag) {
        this.context = context;
        this.chapters = contents;
        this.bookInfo = bookInfo;
    }

    @Override
    protected Integer doInBackground(Integer... params) {
        ChapterDao dao = ChapterDao.getInstance(context);
        List<ChapterInfo> rows = new ArrayList<ChapterInfo>();
        if (chapters == null) {
            // A null list writes nothing but still reports DONE.
            return DONE;
        }
        if (callback != null) {
            Set<String> names = dao.queryNames(bookInfo.getMappingId());
            for (int i = 0; i < chapters.size(); i++) {
                ChapterInfo2 chapter = (ChapterInfo2) chapters.get(i);
                // The hash is FileNameUtil.encode of the mapping id and the chapter id joined as
                // text; e.g. mapping 7 and chapter 42 encode "742".
                String name = FileNameUtil.encode(bookInfo.getMappingId().toString() + chapter.getId().toString());
                if (!names.contains(name)) {
                    // A new row gets list position i as both index and pos, status 0 (not
                    // fetched), offset 0 and the current time.
                    rows.add(new ChapterInfo(bookInfo.getBookId(), bookInfo.getSourceId(), bookInfo.getBookName(), chapter.getName(), null, null, name, i, i, 0, true, 0, DateUtils.currentTimeSeconds(), bookInfo.getMappingId(), chapter.getId()));
                }
            }
        } else if (dao.findLocalChapter(bookInfo.getBookId(), 0) == null) {
            // This branch runs only when the book has no chapter at index 0, so a local table of
            // contents is written once and later runs add nothing.
            for (int i = 0; i < chapters.size(); i++) {
                Map<?, ?> entry = (Map<?, ?>) chapters.get(i);
                rows.add(new ChapterInfo(bookInfo.getBookId(), bookInfo.getSourceId(), bookInfo.getBookName(), (String) entry.get("name"), null, null, null, i, (Integer) entry.get("pos"), 0, false, (Integer) entry.get("offset"), DateUtils.currentTimeSeconds(), null, null));
            }
        }
        if (!rows.isEmpty()) {
            dao.saveChapters(rows);
        }
        return DONE;
    }

    @Override
    protected void onPostExecute(Integer state) {
        if (callback != null) {
            callback.onStateChanged(state);
        }
    }
}
