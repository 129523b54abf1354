/*
 * Runs the storage classes against a Robolectric application context, checking what each query
 * returns after saves, updates and deletes. The books, chapters and bookmarks go through singleton
 * DAOs and managers; the remarks go through the static ReaderDataStore methods.
 */
package com.android.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The shelf, chapter, bookmark and remark rows the reading jobs keep in "reader-db". */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** An online shelf book as the default-books sync builds it. */
    private static BookInfo onlineBook(int remoteId, int mappingId, int updateTime) {
        // Only the remote id, the mapping id and the update time vary; the book name is derived
        // from the mapping id.
        return new BookInfo(null, remoteId, mappingId, "book" + mappingId, "author", "intro", "category", "在线",
                null, null, null, "http://covers/" + mappingId, true, 0, 0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0L, 0,
                updateTime);
    }

    @Test
    public void bookIsSavedFoundListedByRecencyAndRemoved() {
        BookDao dao = BookDao.getInstance(context);
        dao.saveBooks(Arrays.asList(onlineBook(7, 70, 100), onlineBook(8, 80, 300)));
        // Saving mapping 70 a second time does not add a row, so the count stays at 2.
        dao.saveBooks(Arrays.asList(onlineBook(7, 70, 500)));
        assertEquals(2, dao.getAllBooks().size());

        // A local file as the reader adds it: no id until it is saved.
        BookInfo local = new BookInfo(null, null, null, "novel", "", "", "", "txt", null, null, "/sdcard/novel.txt",
                null, false, 1, 0, 0, 0, 0, 0.0D, 0, 0, 0, false, 1, 0L, 0, 200);
        dao.save(local);
        assertNotNull(local.getBookId());
        assertEquals("novel", dao.findByPath("/sdcard/novel.txt").getBookName());

        List<BookInfo> shelf = dao.getAllBooks();
        // Books are listed newest update time first: 80 (300), the local book (200), then 70.
        // Mapping 70 sorts last, which shows that its stored time is still 100, not the 500 from
        // the second save.
        assertEquals(Arrays.asList(80, null, 70), Arrays.asList(shelf.get(0).getMappingId(),
                shelf.get(1).getMappingId(), shelf.get(2).getMappingId()));
        // The argument limits how many books come back; here only the newest one.
        assertEquals(Integer.valueOf(80), dao.getRecentBooks(1).get(0).getMappingId());

        // Reading progress goes through the entity's save and moves the book to the front.
        BookInfo book = dao.findByMappingId(70);
        book.setChapterIndex(3);
        book.setPercent(12.5);
        book.setUpdateTime(900);
        // The entity's own save writes the change, and its update time of 900 moves the book to
        // the front.
        book.save();
        BookInfo read = dao.findById(book.getBookId());
        assertEquals(Integer.valueOf(3), read.getChapterIndex());
        // The value set through setPercent is read back through getProgress.
        assertEquals(12.5, read.getProgress(), 0);
        assertEquals(Integer.valueOf(7), read.getRemoteId());
        assertEquals(Integer.valueOf(70), dao.getRecentBooks(1).get(0).getMappingId());

        // Removes the book's row, and exists then reports false for its mapping id.
        assertTrue(AppPrefs.clearBookData(context, read));
        assertNull(dao.findById(read.getBookId()));
        assertFalse(dao.exists(70));
        assertEquals(2, dao.getAllBooks().size());
    }

    @Test
    public void chaptersAreSavedAndFoundByBook() {
        ChapterDao dao = ChapterDao.getInstance(context);
        List<ChapterInfo> chapters = new ArrayList<>();
        // Chapters are inserted in reverse order, yet the query returns them by chapter index.
        for (int i = 2; i >= 0; i--) {
            // Each chapter's file name is the encoded book id followed by its chapter id.
            String hash = FileNameUtil.encode("70" + (100 + i));
            chapters.add(new ChapterInfo(5L, 1, "book70", "chapter " + i, null, null, hash, i, i, 0, true, 0, 100,
                    70, 100 + i));
        }
        dao.saveChapters(chapters);
        dao.saveChapters(Arrays.asList(new ChapterInfo(6L, 1, "book80", "other", null, null, "x", 0, 0, 0, true, 0,
                100, 80, 100)));

        List<ChapterInfo> found = dao.queryChapters(70);
        assertEquals(3, found.size());
        assertEquals("chapter 0", found.get(0).getTitle());
        // The chapter id is stored and returned as a String, here "101".
        assertEquals("101", found.get(1).getChapterId());
        assertTrue(dao.queryNames(70).contains(FileNameUtil.encode("70102")));
        assertEquals(2, dao.queryChapters(5L, 70, 2).size());

        // A downloaded chapter is stored again under the same row.
        ChapterInfo chapter = dao.findChapter(5L, 70, 1);
        chapter.setStatus(1);
        chapter.setFilePath("/cache/70/1_101");
        // Saving a chapter again replaces its existing row, so the count stays at 3 and the new
        // status shows up in getCached.
        dao.saveChapter(chapter);
        assertEquals(3, dao.queryChapters(70).size());
        assertEquals(1, dao.findChapter(5L, 70, 1).getCached());
        assertEquals("chapter 2", dao.findChapter(5L, "chapter 2").getTitle());

        // The online reader's page manager lists the chapters of the book it opened last.
        ReaderPageManager pages = ReaderPageManager.getInstance();
        // The context must be set before openBook. Opening book 80 replaces the chapter list
        // loaded for book 70.
        pages.setContext(context);
        pages.openBook(70);
        pages.openBook(80);
        assertEquals("other", pages.getChapters().get(0).getTitle());
        // Releases the singleton so the next test starts with a fresh page manager.
        ReaderPageManager.releaseInstance();

        // Only the chapters of mapping 70 are deleted; book 80 keeps its one chapter.
        dao.deleteByMappingId(70);
        assertTrue(dao.queryChapters(70).isEmpty());
        assertEquals(1, dao.queryChapters(80).size());
    }

    @Test
    public void bookmarkIsAddedAndRemoved() {
        BookmarkManager manager = BookmarkManager.getInstance(context);
        manager.insertBookmark(new Bookmark(null, 5L, "cover", 3, 1200, "chapter 3", "page text", 100, 70));

        // The bookmark is at offset 1200. A range ending at 1000 misses it, 1000 to 1680 contains
        // it, and 1200 to 1200 still finds it, which shows both bounds are inclusive.
        assertTrue(manager.queryBookmarks(70, 3, 0, 1000).isEmpty());
        List<Bookmark> marks = manager.queryBookmarks(70, 3, 1000, 1680);
        assertEquals(1, marks.size());
        assertEquals("chapter 3", marks.get(0).getChapterTitle());
        assertEquals(Integer.valueOf(1200), marks.get(0).getOffset());
        // This overload finds the bookmark by book id 5 instead of mapping id 70.
        assertEquals(1, manager.queryBookmarks(5L, 3, 1200, 1200).size());

        manager.deleteBookmarks(marks);
        assertTrue(manager.queryBookmarks(70).isEmpty());
    }

    @Test
    public void remarkIsStoredThroughTheGivenSql() {
        ReadRecord.Remark remark = new ReadRecord.Remark();
        remark.iBookId = 5;
        remark.iBeginPos = 10;
        remark.iEndPos = 20;
        remark.iContent = "marked text";
        remark.iColor = 2;
        // Returns the new row id, which is positive on success.
        long id = ReaderDataStore.insertRemark(remark);
        assertTrue(id > 0);

        // A query with no match returns null rather than an empty list. The range 21 to 30 misses
        // the remark at 10 to 20, while 20 to 30 touches its end and finds it.
        assertNull(ReaderDataStore.queryRemarks(5, 21, 30));
        List<ReadRecord.Remark> found = ReaderDataStore.queryRemarks(5, 20, 30);
        assertEquals(1, found.size());
        assertEquals("marked text", found.get(0).iContent);
        // The insert fills in the creation time, while the update time stays an empty string.
        assertFalse(found.get(0).iCreateTime.isEmpty());
        assertEquals("", found.get(0).iUpdateTime);

        ReaderDataStore.updateRemarkComment(id, "note");
        assertEquals("note", ReaderDataStore.queryRemarks(5, 0, 100).get(0).iComment);
        assertTrue(ReaderDataStore.deleteRemarksOfBook(5));
        assertNull(ReaderDataStore.queryRemarks(5, 0, 100));
    }
}
