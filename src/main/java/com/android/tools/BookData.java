package com.android.tools;

/**
 * Holder of the current book's summary that the page view shows on its cover page and info bars.
 */
public class BookData {

    public static class BookInfo {
        public Long bookId;
        public String title;
        public String author;
        public String intro;
        public String subtitle;
        public String coverPath;
        public String lastChapter;
        public String publisher;
        public String fileType;
        public String version;
        public String status;
        public String imageUrl;
        public String category;
        public String wordCount;
        public String updateTime;
        public Integer chapterCount;
    }
}
