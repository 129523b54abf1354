/*
 * Plain holders with public fields and no behaviour. ReaderDataStore copies Remark fields to and
 * from BookRemarks columns.
 */
package com.android.tools;

/**
 * The reader's position records: where the current page is (ReadProgress) and a marked range
 * of text with its note (Remark, a row of the BookRemarks table).
 */
public class ReadRecord {

    /** The current page: chapter name, position and offset of its start and the book percent. */
    public static class ReadProgress {
        public String iName;
        public String iChapterName;
        public String iTimeStr;
        public int iPos;
        public int iOffset;
        public int iIndex;
        public double iPercent;
        public long iFileSize;
    }

    /**
     * A remark: a marked range from iBeginPos/iBeginOffset to iEndPos/iEndOffset, with its color
     * and comment. iLayoutBeginOffset and iLayoutEndOffset are layout state and are not stored.
     */
    public static class Remark {
        /**
         * iId, iCreateTime and iUpdateTime are filled by queryRemarks; insertRemark does not write
         * them.
         */
        public long iId;
        public long iBookId;
        /**
         * insertRemark stores this as layout_param, and queryRemarks reads it back with 0 as the
         * fallback.
         */
        public long iLayoutParam;
        public int iBeginPos;
        public int iBeginOffset;
        public int iEndPos;
        public int iEndOffset;
        /**
         * queryRemarks falls back to iBeginPos and iBeginOffset for these two.
         */
        public int iPageBeginPos;
        public int iPageBeginOffset;
        public int iColor;
        public int iLayoutBeginOffset;
        public int iLayoutEndOffset;
        public double iPercent;
        public String iContent;
        public String iComment;
        public String iChapterName;
        public String iCreateTime;
        public String iUpdateTime;
    }
}
