/*
 * Persists reader state in app-private files and one table. loadConfig parses the JSON config into
 * the static ReaderSettings fields, or falls back to applyDefaults. Both then pick the current
 * theme from loadThemes, which reads themestyle.json, a density asset or the built-in list.
 * saveConfig writes the fields back and saves the theme list. Per-book caches with the suffixes
 * _cache.json, _blocks.json and _txt_contents.json are saved and loaded as JSON in the same
 * storage. Remark rows go through Database.open. readFileText and writeFileSafely are the shared
 * reader and writer.
 */
package com.android.tools;

import android.content.ContentValues;
import android.content.Context;
import android.text.format.Time;

import com.android.tools.ReadRecord.Remark;
import com.android.tools.ReaderPrefKeys.ReaderPrefKey;
import com.android.tools.ReaderPrefKeys.SrdPrefKey;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.lang3.StringUtils;

/**
 * Static helpers for the reader config file, the theme file, per-book cache files in app storage
 * and the BookRemarks table. Errors are printed and swallowed, so callers see null, -1 or false
 * instead.
 */
public class ReaderDataStore {
    /**
     * Resolved in app-private storage by readFileText and writeFileSafely. As a public non-final
     * field it can be changed before loadConfig or saveConfig runs.
     */
    public static String configFileName = "ibookconfig.json";
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Five slot values, kept as a JSON array under srdpref_readinfoconfig; the default puts 0 to 4
     * in slot order.
     */
    public static class ReadInfoLayout {
        public int headerLeft;
        public int headerRight;
        public int footerLeft;
        public int footerCenter;
        public int footerRight;

        public static ReadInfoLayout createDefault() {
            ReadInfoLayout layout = new ReadInfoLayout();
            layout.headerLeft = 0;
            layout.headerRight = 1;
            layout.footerLeft = 2;
            layout.footerCenter = 3;
            layout.footerRight = 4;
            return layout;
        }

        public String toJsonString() {
            // Always five numbers; the default gives "[0,1,2,3,4]".
            return "[" + this.headerLeft + "," + this.headerRight + "," + this.footerLeft + "," + this.footerCenter + "," + this.footerRight + "]";
        }

        /**
         * Any failure resets all five slots, including those already read: "[4,3]" throws at index
         * 2 and ends as 0,1,2,3,4. Entries past the fifth are ignored, and numbers that parse are
         * kept without any range check.
         */
        public void parseJson(String value) {
            try {
                JsonArray values = new JsonArray(value);
                this.headerLeft = values.getInt(0);
                this.headerRight = values.getInt(1);
                this.footerLeft = values.getInt(2);
                this.footerCenter = values.getInt(3);
                this.footerRight = values.getInt(4);
            } catch (Exception e) {
                this.headerLeft = 0;
                this.headerRight = 1;
                this.footerLeft = 2;
                this.footerCenter = 3;
                this.footerRight = 4;
            }
        }
    }

    /**
     * One entry of themestyle.json, whose lowercase keys loadThemes and saveThemes map to these
     * fields. The loaders copy both the day and night colors into ReaderSettings, but pick the
     * shadow set by nightMode.
     */
    public static class ThemeStyle {
        public int bgColor;
        /**
         * The loaders copy fontPath into ReaderSettings.fontName.
         */
        public String fontPath;
        public int fontScaleX;
        public boolean fontShadow;
        public int fontShadowColor;
        public int fontShadowR;
        public int fontShadowX;
        public int fontShadowY;
        public int lineSpace;
        /**
         * name, readBg, nightReadBg and readFont are round-tripped through themestyle.json, but
         * neither loader copies them into ReaderSettings.
         */
        public String name;
        public int nightBgColor;
        public boolean nightFontShadow;
        public int nightFontShadowColor;
        public int nightFontShadowR;
        public int nightFontShadowX;
        public int nightFontShadowY;
        public int nightTextColor;
        public int nightTitleTextColor;
        public int paraSpaceRate;
        public int readInfoTextSize;
        public String readFont;
        public int textColor;
        public int textSize;
        /**
         * The loaders match this against ReaderSettings.themeStyleType and take the first equal
         * entry. The built-in list holds types 0 to 3.
         */
        public int themeType;
        public int titleTextColor;
        public int underline;
        public int wordSpace;
        /**
         * topPadding, bottomPadding and leftPadding feed pageTopMargin, pageBottomMargin and
         * horizontalMargin when the theme is applied.
         */
        public int topPadding;
        public int bottomPadding;
        public int leftPadding;
        public int rightPadding;
        public boolean useImgBg;
        public String readBg;
        /**
         * imgBgPath becomes readBgImage and nightImgBgPath becomes nightReadBgImage when the theme
         * is applied.
         */
        public String imgBgPath;
        public boolean nightUseImgBg;
        public String nightReadBg;
        public String nightImgBgPath;
        public boolean fontBold;
        public boolean fontSmooth;
    }

    /**
     * Process-wide reader state that loadConfig and applyDefaults fill and saveConfig writes;
     * nothing here is synchronized.
     */
    public static class ReaderSettings {
        /**
         * Replaced on every version-2 loadConfig and every bit-2 applyDefaults. saveConfig passes
         * it to saveThemes, which writes nothing while it is null or empty.
         */
        public static List<ThemeStyle> themes;
        /**
         * Points into themes and may be null; only the theme loops in loadConfig and applyDefaults
         * assign a theme here.
         */
        public static ThemeStyle currentTheme;
        /**
         * loadConfig copies the file's version here before checking it. Bit 1 of applyDefaults
         * sets 2, the only version loadConfig reads key by key.
         */
        public static int configVersion;
        public static boolean nightMode;
        public static boolean remarkable;
        /** Long-press text selection; no screen turns it off. */
        public static boolean longPressSelect = true;
        public static int fontUnderline;
        public static boolean fontItalic;
        public static boolean fontAntiAlias;
        public static boolean fontShadow;
        public static int fontShadowXOffset;
        public static int fontShadowYOffset;
        public static int fontShadowRadius;
        public static boolean fontBold;
        /**
         * Holds -1 when a version-2 file lacks the key and no theme matches. Otherwise it is a
         * theme textSize or the density value from applyDefaults.
         */
        public static int fontHeight;
        public static boolean fontCustom;
        public static int charDistance;
        public static int readInfoFontHeight;
        public static int lineHeight;
        public static int paraSpaceRate;
        public static int pageAnim;
        public static boolean pageEdgeOn;
        public static boolean useImgBg;
        public static boolean fullScreen;
        public static int textColor;
        /**
         * titleTextColor and nightTitleTextColor are never read from the config file. They are set
         * only from a matching theme, so they keep earlier values when none matches.
         */
        public static int titleTextColor;
        public static int bgColor;
        public static int brightness;
        public static boolean autoBrightness;
        public static boolean gravity;
        public static int layoutOrientation;
        public static int layoutRotation;
        public static int rotationOrientation;
        public static int layoutPanelLastIndex;
        /**
         * PresetAdapter compares this by name to mark the chosen background, and saveConfig writes
         * it only while useImgBg is set.
         */
        public static String readBgImage;
        public static int nightTextColor;
        public static int nightTitleTextColor;
        public static int nightBgColor;
        public static int nightBrightness;
        public static boolean nightUseImgBg;
        public static String nightReadBgImage;
        public static String fontName;
        public static int fontShadowColor;
        /**
         * Selects the theme by themeType. loadConfig turns a stored 3 into 0, and applyDefaults
         * sets 2.
         */
        public static int themeStyleType;
        public static boolean filterSpline;
        public static boolean topReadInfo;
        public static boolean bottomReadInfo;
        public static boolean chapterTitleCenter;
        public static boolean chapterTitleUnderline;
        public static boolean perfectCover;
        public static int readMode;
        public static int gestureType;
        public static int pageTopMargin;
        public static int pageBottomMargin;
        public static int horizontalMargin;
        public static int movePageAction;
        public static int volumePageAction;
        public static int bookNameStyle;
        public static boolean bookNameScope;
        public static int bookPercentStyle;
        public static int bookDefaultCoverStyle;
        public static int pageAnimTime;
        public static boolean reserveLine;
        public static boolean chapterNewBegin;
        public static int newProgIndent;
        public static boolean infoBarClickable;
        public static int defaultRemarkColor;
        public static int restTime;
        /**
         * Set only by applyDefaults; saveConfig does not write it and loadConfig does not read it.
         */
        public static int reservedB;
        public static int fontScaleX;
        public static boolean keepScreenOn;
        public static boolean directToRead;
        public static boolean keyboardLightOn;
        public static int autoReadType;
        /**
         * Three entries whose indices match the key suffixes "0" to "2". The array is updated in
         * place and never replaced.
         */
        public static int[] autoReadDelays = new int[]{30, 10, 10};
        /**
         * applyDefaults replaces this object, while loadConfig parses into the existing one.
         */
        public static ReadInfoLayout readInfoLayout = ReadInfoLayout.createDefault();
    }

    /**
     * Returns the new row id, or -1 when the insert throws. id, create_time and update_time are
     * not set here.
     */
    public static long insertRemark(Remark remark) {
        // Every field written here is read back by queryRemarks under the same column name. The
        // layout-only offsets of Remark have no column.
        long newRowId = -1;
        try {
            ContentValues values = new ContentValues();
            values.put("book_id", Long.valueOf(remark.iBookId));
            values.put("percent", Double.valueOf(remark.iPercent));
            values.put("begin_pos", Integer.valueOf(remark.iBeginPos));
            values.put("begin_offset", Integer.valueOf(remark.iBeginOffset));
            values.put("end_pos", Integer.valueOf(remark.iEndPos));
            values.put("end_offset", Integer.valueOf(remark.iEndOffset));
            values.put("content", remark.iContent);
            values.put("comment", remark.iComment);
            values.put("chapter", remark.iChapterName);
            values.put("color", Integer.valueOf(remark.iColor));
            values.put("layout_param", Long.valueOf(remark.iLayoutParam));
            values.put("page_begin_pos", Integer.valueOf(remark.iPageBeginPos));
            values.put("page_begin_offset", Integer.valueOf(remark.iPageBeginOffset));
            // Any exception, from building the values, opening the database or the insert itself,
            // leaves newRowId at -1. The caller cannot tell which step failed.
            newRowId = Database.open(AppContext.getContext()).insert("BookRemarks", values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newRowId;
    }

    // Remarks of the book whose range overlaps [posBegin, posEnd]; null when there are none.
    public static List<Remark> queryRemarks(long bookId, int posBegin, int posEnd) {
        List<Remark> result = null;
        // An id of 0 or below skips the query and returns null.
        if (bookId > 0) {
            // The cursor is closed on every path: after the loop, in the Exception handler, and
            // before any other Throwable is rethrown.
            Database.DatabaseQuery cursor = null;
            try {
                // The overlap test is inclusive and compares positions only, never offsets. A
                // remark over 10..20 matches a query of 20..30 but not one of 21..30.
                cursor = Database.open(AppContext.getContext()).rawQuery("SELECT * FROM BookRemarks WHERE book_id = ? AND NOT (begin_pos > ? OR end_pos < ?)", new String[]{String.valueOf(bookId), String.valueOf(posEnd), String.valueOf(posBegin)});
                // The query has no ORDER BY, so rows come in the order the database returns them,
                // not sorted by position.
                while (cursor.moveToNext()) {
                    Remark remark = new Remark();
                    remark.iId = cursor.getLong(cursor.getColumnIndex("id"));
                    remark.iBookId = cursor.getLong(cursor.getColumnIndex("book_id"));
                    remark.iBeginPos = cursor.getInt(cursor.getColumnIndex("begin_pos"));
                    remark.iBeginOffset = cursor.getInt(cursor.getColumnIndex("begin_offset"));
                    remark.iEndPos = cursor.getInt(cursor.getColumnIndex("end_pos"));
                    remark.iEndOffset = cursor.getInt(cursor.getColumnIndex("end_offset"));
                    // insertRemark does not set create_time or update_time. updateRemarkComment is
                    // the only method here that writes update_time.
                    remark.iCreateTime = cursor.getString(cursor.getColumnIndex("create_time"), "");
                    remark.iUpdateTime = cursor.getString(cursor.getColumnIndex("update_time"), "");
                    remark.iPercent = cursor.getDouble(cursor.getColumnIndex("percent"), 0.0d);
                    remark.iContent = cursor.getString(cursor.getColumnIndex("content"), "");
                    remark.iComment = cursor.getString(cursor.getColumnIndex("comment"), "");
                    remark.iChapterName = cursor.getString(cursor.getColumnIndex("chapter"), "");
                    remark.iColor = cursor.getInt(cursor.getColumnIndex("color"));
                    remark.iLayoutParam = cursor.getLong(cursor.getColumnIndex("layout_param"), 0L);
                    // The page start falls back to the remark's own begin position and offset,
                    // which are passed as the second argument.
                    remark.iPageBeginPos = cursor.getInt(cursor.getColumnIndex("page_begin_pos"), remark.iBeginPos);
                    remark.iPageBeginOffset = cursor.getInt(cursor.getColumnIndex("page_begin_offset"), remark.iBeginOffset);
                    // The list is created on the first row, so a book without matching remarks
                    // yields null rather than an empty list. Any read error yields null as well.
                    if (result == null) {
                        result = new ArrayList();
                    }
                    result.add(remark);
                }
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        }
        return result;
    }

    /**
     * true means the statement ran without throwing, not that a row was removed.
     */
    public static boolean deleteRemark(long id) {
        // The long id is concatenated into the SQL text, unlike deleteRemarks, which binds its ids
        // as arguments.
        boolean deleted = false;
        try {
            Database.open(AppContext.getContext()).execSQL("DELETE FROM BookRemarks WHERE id = " + id);
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Builds one placeholder per id: {3, 8} gives "id IN(?,?)" with the args "3" and "8". An empty
     * set gives "id IN()" with no arguments.
     */
    public static boolean deleteRemarks(HashSet<Long> ids) {
        // A null set throws at ids.size() inside the try, so the result is false. The ids come
        // from a HashSet, so no placeholder is repeated for the same id.
        boolean deleted = false;
        try {
            StringBuilder stringBuilder = new StringBuilder("id IN(");
            String[] whereArgs = new String[ids.size()];
            int index = 0;
            Iterator it = ids.iterator();
            while (it.hasNext()) {
                Long lid = (Long) it.next();
                if (index != 0) {
                    stringBuilder.append(',');
                }
                stringBuilder.append('?');
                // Each argument is filled in iteration order and matches the n-th "?", so
                // whereArgs has exactly as many entries as there are placeholders.
                whereArgs[index] = String.valueOf(lid);
                index++;
            }
            stringBuilder.append(")");
            // delete receives the clause without the WHERE keyword, unlike the execSQL strings in
            // deleteRemark and deleteRemarksOfBook.
            Database.open(AppContext.getContext()).delete("BookRemarks", stringBuilder.toString(), whereArgs);
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * true means the statement ran without throwing, even when the book had no remarks.
     */
    public static boolean deleteRemarksOfBook(long bookId) {
        boolean deleted = false;
        try {
            // Matching on book_id removes every remark of the book in one statement. As in
            // deleteRemark, the id is concatenated into the SQL text.
            Database.open(AppContext.getContext()).execSQL("DELETE FROM BookRemarks WHERE book_id = " + bookId);
            deleted = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Nothing is returned and errors are only printed, so a caller cannot tell whether a row
     * changed. An unknown remarkId updates no row and raises no error.
     */
    public static void updateRemarkComment(long remarkId, String comment) {
        try {
            ContentValues values = new ContentValues();
            values.put("comment", comment);
            Time now = new Time();
            now.setToNow();
            // Zero-padded fields in local time keep this text in chronological order when sorted
            // as strings.
            values.put("update_time", now.format("%Y-%m-%d %H:%M:%S"));
            // Only comment and update_time are in the values, so every other column keeps its
            // stored value.
            Database.open(AppContext.getContext()).update("BookRemarks", values, "id=?", new String[]{String.valueOf(remarkId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike updateRemarkComment, this leaves update_time unchanged.
     */
    public static void updateRemarkColor(long remarkId, int color) {
        try {
            ContentValues values = new ContentValues();
            values.put("color", Integer.valueOf(color));
            // An unknown id updates no row and raises no error; failures are only printed.
            Database.open(AppContext.getContext()).update("BookRemarks", values, "id=?", new String[]{String.valueOf(remarkId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * type is a ReaderPrefKey ordinal. Only rd_fontheight, rd_lineheight and rd_readinfofontheight
     * give a value; any other type returns null, and callers that unbox the result throw
     * NullPointerException. Only 120, 160 and 240 dpi match exactly, and every other density,
     * including 213, 320 and 480, takes the default values.
     */
    public static Object getDensityDimen(int type) {
        Object t = null;
        // Each inner break ends the whole switch once a type has matched. Example: at 240 dpi
        // rd_lineheight gives 12, while at 213 dpi the same type falls to default and gives 15.
        switch (DisplayUtils.getDisplayMetrics().densityDpi) {
            case 120:
                if (type == ReaderPrefKey.rd_fontheight.ordinal()) {
                    t = Integer.valueOf(17);
                    break;
                } else if (type == ReaderPrefKey.rd_lineheight.ordinal()) {
                    t = Integer.valueOf(8);
                    break;
                } else if (type == ReaderPrefKey.rd_readinfofontheight.ordinal()) {
                    t = Integer.valueOf(13);
                    break;
                }
                break;
            case 160:
                if (type == ReaderPrefKey.rd_fontheight.ordinal()) {
                    t = Integer.valueOf(20);
                    break;
                } else if (type == ReaderPrefKey.rd_lineheight.ordinal()) {
                    t = Integer.valueOf(10);
                    break;
                } else if (type == ReaderPrefKey.rd_readinfofontheight.ordinal()) {
                    t = Integer.valueOf(15);
                    break;
                }
                break;
            case 240:
                if (type == ReaderPrefKey.rd_fontheight.ordinal()) {
                    t = Integer.valueOf(30);
                    break;
                } else if (type == ReaderPrefKey.rd_lineheight.ordinal()) {
                    t = Integer.valueOf(12);
                    break;
                } else if (type == ReaderPrefKey.rd_readinfofontheight.ordinal()) {
                    t = Integer.valueOf(20);
                    break;
                }
                break;
            default:
                if (type == ReaderPrefKey.rd_fontheight.ordinal()) {
                    t = Integer.valueOf(40);
                    break;
                } else if (type == ReaderPrefKey.rd_lineheight.ordinal()) {
                    t = Integer.valueOf(15);
                    break;
                } else if (type == ReaderPrefKey.rd_readinfofontheight.ordinal()) {
                    t = Integer.valueOf(27);
                    break;
                }
                break;
        }
        return t;
    }

    /**
     * Has three outcomes. No usable file resets everything through applyDefaults(15). A version-2
     * section is read key by key and then overridden by the first matching theme. Any other
     * version resets through applyDefaults(7). Each path reloads ReaderSettings.themes, except a
     * parse failure, which only prints the error.
     */
    public static void loadConfig() {
        // readFileText swallows its own errors, so an unreadable file arrives here as null and is
        // handled like a missing one.
        String json = readFileText(AppContext.getContext(), configFileName);
        // A missing or empty file, or one that does not contain the version key name anywhere in
        // its text, resets everything. 15 sets bits 1, 2, 4 and 8, but only bits 1 and 2 are acted
        // on, so this resets the same as 3.
        if (json == null || json.length() <= 0 || !json.contains(ReaderPrefKey.rd_version.name())) {
            applyDefaults(15);
            return;
        }
        try {
            // If the text fails to parse, JsonException is thrown before any setting is touched,
            // and every field keeps its value from before the call.
            JsonObject root = new JsonObject(json);
            // The section and the version are read with get, unlike the opt reads below that fall
            // back to defaults. A parse error ends in the catch, and settings keep whatever was
            // assigned up to that point.
            JsonObject section = root.getJsonObject(ReaderPrefKey.readerSec.name());
            ReaderSettings.configVersion = section.getInt(ReaderPrefKey.rd_version.name());
            // Only version 2 files are read; any other version resets all settings through
            // applyDefaults(7).
            if (ReaderSettings.configVersion == 2) {
                // The fallbacks in this branch cover keys absent from a version-2 file. They are
                // not all the same as in applyDefaults: bgColor, gestureType on phones,
                // topReadInfo, infoBarClickable, chapterTitleUnderline and pageEdgeOn differ.
                ReaderSettings.nightMode = section.optBoolean(ReaderPrefKey.rd_nightmode.name(), false);
                // Keys are the enum constant names. Renaming a ReaderPrefKey or SrdPrefKey
                // constant orphans the stored value, and its read falls back to the default given
                // here.
                ReaderSettings.remarkable = section.optBoolean(ReaderPrefKey.rd_remarkable.name(), false);
                ReaderSettings.fontUnderline = section.optInt(ReaderPrefKey.rd_fontunderline.name(), 0);
                ReaderSettings.fontItalic = section.optBoolean(ReaderPrefKey.rd_fontitalic.name(), false);
                ReaderSettings.fontAntiAlias = section.optBoolean(ReaderPrefKey.rd_fontantialias.name(), true);
                ReaderSettings.fontShadow = section.optBoolean(ReaderPrefKey.rd_fontshadow.name(), false);
                ReaderSettings.fontShadowXOffset = section.optInt(ReaderPrefKey.rd_fontshadowxoffset.name(), 3);
                ReaderSettings.fontShadowYOffset = section.optInt(ReaderPrefKey.rd_fontshadowyoffset.name(), 1);
                ReaderSettings.fontShadowRadius = section.optInt(ReaderPrefKey.rd_fontshadowradius.name(), 1);
                ReaderSettings.fontBold = section.optBoolean(ReaderPrefKey.rd_fontbold.name(), false);
                // A missing key leaves fontHeight and readInfoFontHeight at -1 unless a theme
                // matches below; a match replaces both.
                ReaderSettings.fontHeight = section.optInt(ReaderPrefKey.rd_fontheight.name(), -1);
                ReaderSettings.fontCustom = section.optBoolean(ReaderPrefKey.rd_fontcustom.name(), true);
                ReaderSettings.readInfoFontHeight = section.optInt(ReaderPrefKey.rd_readinfofontheight.name(), -1);
                ReaderSettings.paraSpaceRate = section.optInt(ReaderPrefKey.rd_paraspacerate.name(), 18);
                ReaderSettings.charDistance = section.optInt(ReaderPrefKey.rd_chardistance.name(), 0);
                ReaderSettings.pageTopMargin = section.optInt(ReaderPrefKey.rd_pagetopmargin.name(), 6);
                ReaderSettings.pageBottomMargin = section.optInt(ReaderPrefKey.rd_pagebottommargin.name(), 10);
                // The animation default depends on the device class, 0 on tablets and 1 otherwise.
                // A stored value wins on both.
                if (AppConfig.isTablet()) {
                    ReaderSettings.pageAnim = section.optInt(ReaderPrefKey.rd_pageanim.name(), 0);
                } else {
                    ReaderSettings.pageAnim = section.optInt(ReaderPrefKey.rd_pageanim.name(), 1);
                }
                ReaderSettings.fontShadowColor = section.optInt(ReaderPrefKey.rd_fontshadowcolor.name(), -1644826);
                ReaderSettings.textColor = section.optInt(ReaderPrefKey.rd_textcolor.name(), -12435134);
                ReaderSettings.bgColor = section.optInt(ReaderPrefKey.rd_bgcolor.name(), -1049);
                ReaderSettings.nightTextColor = section.optInt(ReaderPrefKey.rd_nighttextcolor.name(), -12697537);
                ReaderSettings.nightBgColor = section.optInt(ReaderPrefKey.rd_nightbgcolor.name(), -16053232);
                ReaderSettings.brightness = section.optInt(ReaderPrefKey.rd_brightness2.name(), 70);
                ReaderSettings.autoBrightness = section.optBoolean(ReaderPrefKey.rd_autobrightness.name(), true);
                ReaderSettings.defaultRemarkColor = section.optInt(ReaderPrefKey.rd_defaultremarkcolor.name(), 0);
                ReaderSettings.nightBrightness = section.optInt(ReaderPrefKey.rd_nightbrightness2.name(), 30);
                ReaderSettings.fontScaleX = section.optInt(ReaderPrefKey.rd_fontscalex.name(), 100);
                ReaderSettings.horizontalMargin = section.optInt(ReaderPrefKey.rd_horizontalmargin.name(), 12);
                ReaderSettings.useImgBg = section.optBoolean(ReaderPrefKey.rd_useimgbg.name(), true);
                ReaderSettings.fullScreen = section.optBoolean(ReaderPrefKey.rd_fullscreen.name(), true);
                ReaderSettings.readBgImage = section.optString(ReaderPrefKey.rd_readbgimg.name(), "read_bg1");
                ReaderSettings.nightUseImgBg = section.optBoolean(ReaderPrefKey.rd_nightuseimgbg.name(), false);
                // nightReadBgImage may be null here. A matching theme replaces it with
                // nightImgBgPath, which loadThemes defaults to "".
                ReaderSettings.nightReadBgImage = section.optString(ReaderPrefKey.rd_nightreadbgimg.name(), null);
                ReaderSettings.fontName = section.optString(ReaderPrefKey.rd_fontname.name(), "");
                ReaderSettings.themeStyleType = section.optInt(ReaderPrefKey.rd_themestyletype.name(), 0);
                // A stored themeStyleType of 3 is read as 0, so the theme of type 3 is never
                // selected here.
                if (ReaderSettings.themeStyleType == 3) {
                    ReaderSettings.themeStyleType = 0;
                }
                // SrdPrefKey names share the same section object as the ReaderPrefKey names. A
                // name present in both enums would make saveConfig's second put replace the first.
                ReaderSettings.filterSpline = section.optBoolean(SrdPrefKey.srdpref_filterspline.name(), true);
                ReaderSettings.topReadInfo = section.optBoolean(SrdPrefKey.srdpref_topreadinfo.name(), false);
                ReaderSettings.chapterTitleCenter = section.optBoolean(SrdPrefKey.srdpref_chaptertitlecenter.name(), false);
                ReaderSettings.chapterTitleUnderline = section.optBoolean(SrdPrefKey.srdpref_chaptertitleunderline.name(), false);
                ReaderSettings.perfectCover = section.optBoolean(SrdPrefKey.srdpref_perfectcover.name(), false);
                ReaderSettings.bottomReadInfo = section.optBoolean(SrdPrefKey.srdpref_bottomreadinfo.name(), true);
                ReaderSettings.reserveLine = section.optBoolean(SrdPrefKey.srdpref_reserveline.name(), false);
                ReaderSettings.chapterNewBegin = section.optBoolean(SrdPrefKey.srdpref_charpternewbegin.name(), true);
                ReaderSettings.newProgIndent = section.optInt(SrdPrefKey.srdpref_newprginded.name(), 2);
                ReaderSettings.infoBarClickable = section.optBoolean(SrdPrefKey.srdpref_infobarclickable.name(), false);
                ReaderSettings.keepScreenOn = section.optBoolean(SrdPrefKey.srdpref_keepscreenon.name(), true);
                ReaderSettings.directToRead = section.optBoolean(SrdPrefKey.srdpref_directtoread.name(), false);
                ReaderSettings.keyboardLightOn = section.optBoolean(SrdPrefKey.srdpref_keyboardlighton.name(), true);
                ReaderSettings.gravity = section.optBoolean(SrdPrefKey.srdpref_gravity.name(), false);
                ReaderSettings.layoutOrientation = section.optInt(SrdPrefKey.srdpref_layoutorientation.name(), 0);
                ReaderSettings.layoutRotation = section.optInt(SrdPrefKey.srdpref_layoutrotation.name(), 0);
                ReaderSettings.rotationOrientation = section.optInt(SrdPrefKey.srdpref_rotationorientation.name(), 0);
                ReaderSettings.readMode = section.optInt(SrdPrefKey.srdpref_readmode2.name(), 0);
                ReaderSettings.gestureType = section.optInt(SrdPrefKey.srdpref_gesturetype.name(), AppConfig.isTablet() ? 0 : 1);
                ReaderSettings.pageEdgeOn = section.optBoolean(SrdPrefKey.srdpref_pageedgeon.name(), true);
                ReaderSettings.movePageAction = section.optInt(SrdPrefKey.srdpref_movepageaction.name(), 1);
                ReaderSettings.volumePageAction = section.optInt(SrdPrefKey.srdpref_volumepageaction.name(), 2);
                // bookNameStyle is always 1 after loading, whatever the file holds; saveConfig
                // still writes it.
                ReaderSettings.bookNameStyle = 1;
                ReaderSettings.bookNameScope = section.optBoolean(SrdPrefKey.srdpref_booknamescope.name(), false);
                ReaderSettings.bookPercentStyle = section.optInt(SrdPrefKey.srdpref_bookpercentstyle.name(), 0);
                ReaderSettings.bookDefaultCoverStyle = section.optInt(SrdPrefKey.srdpref_bookdefaultcoverstyle.name(), 1);
                ReaderSettings.pageAnimTime = section.optInt(SrdPrefKey.srdpref_pageanimtime.name(), 800);
                ReaderSettings.autoReadType = section.optInt(SrdPrefKey.srdpref_autoreadtype.name(), 0);
                ReaderSettings.restTime = section.optInt(SrdPrefKey.srdpref_resttime.name(), 60);
                ReaderSettings.layoutPanelLastIndex = section.optInt(SrdPrefKey.srdpref_layoutpanelastindex.name(), 0);
                // The three delays are stored under the key name with the suffix "0", "1" or "2",
                // matching the array indices.
                ReaderSettings.autoReadDelays[0] = section.optInt(SrdPrefKey.srdpref_autoreaddelay.name() + "0", 30);
                ReaderSettings.autoReadDelays[1] = section.optInt(SrdPrefKey.srdpref_autoreaddelay.name() + "1", 10);
                ReaderSettings.autoReadDelays[2] = section.optInt(SrdPrefKey.srdpref_autoreaddelay.name() + "2", 10);
                // An absent key gives "", which fails to parse and leaves the five default slots.
                ReaderSettings.readInfoLayout.parseJson(section.optString(SrdPrefKey.srdpref_readinfoconfig.name(), ""));
                // The first theme whose type equals themeStyleType overrides the colors, fonts,
                // spacing and margins read above. For those fields the stored values survive only
                // when no theme matches. lineHeight is not read from the file at all and is set
                // only here.
                ReaderSettings.themes = loadThemes();
                // Only the first theme with the type counts, because the method returns inside the
                // loop.
                Iterator it = ReaderSettings.themes.iterator();
                while (it.hasNext()) {
                    ThemeStyle theme = (ThemeStyle) it.next();
                    if (theme.themeType == ReaderSettings.themeStyleType) {
                        ReaderSettings.currentTheme = theme;
                        ReaderSettings.textColor = theme.textColor;
                        ReaderSettings.titleTextColor = theme.titleTextColor;
                        ReaderSettings.useImgBg = theme.useImgBg;
                        ReaderSettings.readBgImage = theme.imgBgPath;
                        ReaderSettings.bgColor = theme.bgColor;
                        ReaderSettings.nightTextColor = theme.nightTextColor;
                        ReaderSettings.nightTitleTextColor = theme.nightTitleTextColor;
                        ReaderSettings.nightUseImgBg = theme.nightUseImgBg;
                        ReaderSettings.nightReadBgImage = theme.nightImgBgPath;
                        ReaderSettings.nightBgColor = theme.nightBgColor;
                        // When a theme matches, the stored rd_fontname is discarded in favour of
                        // the theme's fontPath.
                        ReaderSettings.fontName = theme.fontPath;
                        ReaderSettings.fontHeight = theme.textSize;
                        ReaderSettings.readInfoFontHeight = theme.readInfoTextSize;
                        ReaderSettings.charDistance = theme.wordSpace;
                        ReaderSettings.lineHeight = theme.lineSpace;
                        ReaderSettings.paraSpaceRate = theme.paraSpaceRate;
                        // Only the left padding feeds horizontalMargin; rightPadding is not used.
                        ReaderSettings.horizontalMargin = theme.leftPadding;
                        ReaderSettings.pageTopMargin = theme.topPadding;
                        ReaderSettings.pageBottomMargin = theme.bottomPadding;
                        ReaderSettings.fontUnderline = theme.underline;
                        ReaderSettings.fontScaleX = theme.fontScaleX;
                        // The shadow set is chosen once from nightMode as read above, so nightMode
                        // must be assigned before this loop.
                        if (ReaderSettings.nightMode) {
                            ReaderSettings.fontShadow = theme.nightFontShadow;
                            ReaderSettings.fontShadowColor = theme.nightFontShadowColor;
                            ReaderSettings.fontShadowXOffset = theme.nightFontShadowX;
                            ReaderSettings.fontShadowYOffset = theme.nightFontShadowY;
                            ReaderSettings.fontShadowRadius = theme.nightFontShadowR;
                        } else {
                            ReaderSettings.fontShadow = theme.fontShadow;
                            ReaderSettings.fontShadowColor = theme.fontShadowColor;
                            ReaderSettings.fontShadowXOffset = theme.fontShadowX;
                            ReaderSettings.fontShadowYOffset = theme.fontShadowY;
                            ReaderSettings.fontShadowRadius = theme.fontShadowR;
                        }
                        // fontBold and fontAntiAlias come from the theme rather than rd_fontbold
                        // and rd_fontantialias. fontCustom, fontItalic and the non-theme settings
                        // keep the values read from the file.
                        ReaderSettings.fontBold = theme.fontBold;
                        ReaderSettings.fontAntiAlias = theme.fontSmooth;
                        return;
                    }
                }
                // With no matching theme, currentTheme keeps whatever it held before this call.
                return;
            }
            // configVersion still holds the file's version here. Bit 1 of applyDefaults sets it
            // back to 2, so the next saveConfig writes a version that loadConfig reads key by key.
            applyDefaults(7);
        } catch (JsonException e) {
            // Unlike a version mismatch, a JsonException applies no defaults. On a first load,
            // fields never assigned keep their Java defaults of 0, false or null, apart from the
            // initialised ones.
            e.printStackTrace();
        }
    }

    // Bit 1 resets font and page metrics, bit 2 resets the remaining settings and the theme.
    public static void applyDefaults(int which) {
        // Bit 1 runs before bit 2. When both are set, the theme applied at the end of bit 2
        // overrides fontHeight, lineHeight, charDistance, the margins and paraSpaceRate set here.
        if ((which & 1) > 0) {
            // Bit 1 alone leaves colours, themes and currentTheme untouched. readInfoFontHeight,
            // titleTextColor and the shadow fields are reset by neither bit directly and change
            // only when a theme matches in bit 2.
            ReaderSettings.configVersion = 2;
            ReaderSettings.fontItalic = false;
            ReaderSettings.fontUnderline = 0;
            ReaderSettings.fontAntiAlias = true;
            ReaderSettings.fontCustom = true;
            ReaderSettings.fontBold = false;
            if (AppConfig.isTablet()) {
                ReaderSettings.pageAnim = 0;
            } else {
                ReaderSettings.pageAnim = 1;
            }
            ReaderSettings.charDistance = 0;
            ReaderSettings.pageTopMargin = 6;
            ReaderSettings.pageBottomMargin = 10;
            Object fontHeight;
            Object lineHeight;
            // These pairs equal the rd_fontheight and rd_lineheight values of getDensityDimen.
            // Only 120, 160 and 240 dpi match exactly; anything else gets 40 and 15. Example: 160
            // dpi gives 20 and 10.
            switch (DisplayUtils.getDisplayMetrics().densityDpi) {
                case 120:
                    fontHeight = Integer.valueOf(17);
                    lineHeight = Integer.valueOf(8);
                    break;
                case 160:
                    fontHeight = Integer.valueOf(20);
                    lineHeight = Integer.valueOf(10);
                    break;
                case 240:
                    fontHeight = Integer.valueOf(30);
                    lineHeight = Integer.valueOf(12);
                    break;
                default:
                    fontHeight = Integer.valueOf(40);
                    lineHeight = Integer.valueOf(15);
                    break;
            }
            ReaderSettings.fontHeight = ((Integer) fontHeight).intValue();
            ReaderSettings.lineHeight = ((Integer) lineHeight).intValue();
            ReaderSettings.paraSpaceRate = 18;
        }
        if ((which & 2) > 0) {
            // nightMode is cleared before the theme is applied, so the day shadow values are
            // always picked below.
            ReaderSettings.nightMode = false;
            ReaderSettings.remarkable = false;
            // These four colours equal the textcolor, bgcolor, nighttextcolor and nightbgcolor
            // fallbacks in loadThemes.
            ReaderSettings.textColor = -12435134;
            ReaderSettings.bgColor = -2169865;
            ReaderSettings.nightTextColor = -12697537;
            ReaderSettings.nightBgColor = -16053232;
            ReaderSettings.brightness = 70;
            ReaderSettings.autoBrightness = true;
            ReaderSettings.defaultRemarkColor = 0;
            ReaderSettings.nightBrightness = 30;
            ReaderSettings.fontScaleX = 100;
            ReaderSettings.horizontalMargin = 12;
            ReaderSettings.reserveLine = false;
            ReaderSettings.chapterNewBegin = true;
            ReaderSettings.newProgIndent = 2;
            ReaderSettings.infoBarClickable = true;
            ReaderSettings.filterSpline = true;
            ReaderSettings.topReadInfo = true;
            ReaderSettings.chapterTitleCenter = false;
            ReaderSettings.chapterTitleUnderline = true;
            ReaderSettings.perfectCover = false;
            ReaderSettings.bottomReadInfo = true;
            ReaderSettings.readMode = 0;
            if (AppConfig.isTablet()) {
                ReaderSettings.gestureType = 0;
            } else {
                ReaderSettings.gestureType = 2;
            }
            ReaderSettings.pageEdgeOn = false;
            ReaderSettings.movePageAction = 1;
            ReaderSettings.volumePageAction = 2;
            ReaderSettings.bookNameStyle = 1;
            ReaderSettings.bookNameScope = false;
            ReaderSettings.bookPercentStyle = 0;
            ReaderSettings.bookDefaultCoverStyle = 1;
            ReaderSettings.pageAnimTime = 800;
            ReaderSettings.restTime = 60;
            ReaderSettings.reservedB = 0;
            ReaderSettings.layoutPanelLastIndex = 0;
            ReaderSettings.autoReadDelays[0] = 30;
            ReaderSettings.autoReadDelays[1] = 10;
            ReaderSettings.autoReadDelays[2] = 10;
            ReaderSettings.autoReadType = 0;
            ReaderSettings.keepScreenOn = true;
            ReaderSettings.directToRead = false;
            ReaderSettings.keyboardLightOn = true;
            ReaderSettings.gravity = false;
            ReaderSettings.layoutOrientation = 0;
            ReaderSettings.layoutRotation = 0;
            ReaderSettings.rotationOrientation = 0;
            ReaderSettings.useImgBg = true;
            ReaderSettings.fullScreen = true;
            ReaderSettings.readBgImage = "read_bg1";
            ReaderSettings.nightUseImgBg = false;
            ReaderSettings.nightReadBgImage = null;
            ReaderSettings.fontName = "";
            // A new object replaces the old one, so a reference taken before this call still sees
            // the old slots.
            ReaderSettings.readInfoLayout = ReadInfoLayout.createDefault();
            // currentTheme is cleared first, so it stays null when the loaded list has no theme of
            // type 2.
            ReaderSettings.themeStyleType = 2;
            ReaderSettings.currentTheme = null;
            // Themes are reloaded from the saved themestyle.json, so theme edits made only in
            // memory are dropped here.
            ReaderSettings.themes = loadThemes();
            Iterator it = ReaderSettings.themes.iterator();
            while (it.hasNext()) {
                ThemeStyle theme = (ThemeStyle) it.next();
                if (theme.themeType == ReaderSettings.themeStyleType) {
                    ReaderSettings.currentTheme = theme;
                    ReaderSettings.textColor = theme.textColor;
                    ReaderSettings.titleTextColor = theme.titleTextColor;
                    ReaderSettings.useImgBg = theme.useImgBg;
                    ReaderSettings.readBgImage = theme.imgBgPath;
                    ReaderSettings.bgColor = theme.bgColor;
                    ReaderSettings.nightTextColor = theme.nightTextColor;
                    ReaderSettings.nightTitleTextColor = theme.nightTitleTextColor;
                    ReaderSettings.nightUseImgBg = theme.nightUseImgBg;
                    ReaderSettings.nightReadBgImage = theme.nightImgBgPath;
                    ReaderSettings.nightBgColor = theme.nightBgColor;
                    ReaderSettings.fontName = theme.fontPath;
                    ReaderSettings.fontHeight = theme.textSize;
                    ReaderSettings.readInfoFontHeight = theme.readInfoTextSize;
                    ReaderSettings.charDistance = theme.wordSpace;
                    ReaderSettings.lineHeight = theme.lineSpace;
                    ReaderSettings.paraSpaceRate = theme.paraSpaceRate;
                    ReaderSettings.horizontalMargin = theme.leftPadding;
                    ReaderSettings.pageTopMargin = theme.topPadding;
                    ReaderSettings.pageBottomMargin = theme.bottomPadding;
                    ReaderSettings.fontUnderline = theme.underline;
                    ReaderSettings.fontScaleX = theme.fontScaleX;
                    if (ReaderSettings.nightMode) {
                        ReaderSettings.fontShadow = theme.nightFontShadow;
                        ReaderSettings.fontShadowColor = theme.nightFontShadowColor;
                        ReaderSettings.fontShadowXOffset = theme.nightFontShadowX;
                        ReaderSettings.fontShadowYOffset = theme.nightFontShadowY;
                        ReaderSettings.fontShadowRadius = theme.nightFontShadowR;
                    } else {
                        ReaderSettings.fontShadow = theme.fontShadow;
                        ReaderSettings.fontShadowColor = theme.fontShadowColor;
                        ReaderSettings.fontShadowXOffset = theme.fontShadowX;
                        ReaderSettings.fontShadowYOffset = theme.fontShadowY;
                        ReaderSettings.fontShadowRadius = theme.fontShadowR;
                    }
                    ReaderSettings.fontBold = theme.fontBold;
                    ReaderSettings.fontAntiAlias = theme.fontSmooth;
                    // When nothing matched, only the fixed values above apply. currentTheme stays
                    // null, and titleTextColor, readInfoFontHeight and the shadow fields keep
                    // their previous values.
                    return;
                }
            }
        }
    }

    /**
     * Returns the file text, or null when the file is missing or unreadable. The size comes from
     * available(), and the bytes are decoded in the platform default charset.
     */
    public static String readFileText(Context context, String fileName) {
        FileInputStream fileInput = null;
        String txt = null;
        try {
            // openFileInput opens a file in the app's private files directory. A missing file
            // throws FileNotFoundException, which the Exception handler turns into null.
            fileInput = context.openFileInput(fileName);
            int length = fileInput.available();
            // A zero-length file returns null, the same as a missing one.
            if (length > 0) {
                byte[] buffer = new byte[length];
                while (fileInput.read(buffer) != -1) {
                }
                txt = new String(buffer);
            }
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (fileInput != null) {
                try {
                    fileInput.close();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
        return txt;
    }

    /**
     * Returns the maps of "pos" (Long) and "len" (Integer) from "<path>_blocks.json". Returns null
     * when the file is missing, the array is absent or empty, or any entry fails to parse.
     */
    public static List<Map<String, Object>> loadBookBlocks(String bookFilePath) {
        List<Map<String, Object>> contents = null;
        String fullPath = bookFilePath + "_blocks.json";
        JsonObject root = null;
        String json = readFileText(AppContext.getContext(), fullPath);
        // readFileText returns null or non-empty text, so this only filters a missing or
        // unreadable file.
        if (!StringUtils.isEmpty(json)) {
            try {
                root = new JsonObject(json);
                JsonArray contentsJson = root.optJsonArray("blocks");
                if (contentsJson != null && contentsJson.length() > 0) {
                    List<Map<String, Object>> blocks = new ArrayList();
                    for (int i = 0; i < contentsJson.length(); i++) {
                        JsonObject cJson = contentsJson.getJsonObject(i);
                        Map<String, Object> block = new HashMap();
                        block.put("pos", Long.valueOf(cJson.getLong("pos")));
                        block.put("len", Integer.valueOf(cJson.getInt("len")));
                        blocks.add(block);
                    }
                    // Assigned only after every entry has parsed, so a bad entry never yields a
                    // partial list.
                    contents = blocks;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return contents;
    }

    // argsFoucsedIndex holds {pos, offset} on entry and receives the index of the entry containing that position.
    public static List<Map<String, Object>> loadTextContents(String bookFilePath, int[] argsFoucsedIndex) {
        // lastIndexOf takes a char code, and 46 is '.', so the extension is dropped: "book.txt"
        // reads "book_txt_contents.json". A path with no '.' is used whole. saveTextContents
        // appends to the path as given, so it must receive the extension-less path for this lookup
        // to find its file.
        int endInd = bookFilePath.lastIndexOf(46);
        List<Map<String, Object>> list = null;
        String fullPath = (endInd != -1 ? bookFilePath.substring(0, endInd) : bookFilePath) + "_txt_contents.json";
        String json = readFileText(AppContext.getContext(), fullPath);
        // A missing file returns before argsFoucsedIndex is touched, so the caller's {pos, offset}
        // is still there.
        if (json == null) {
            return null;
        }
        try {
            JsonObject array = new JsonObject(json);
            JsonArray contentsJson = array.optJsonArray("contents");
            // Without a "contents" array the result is null and argsFoucsedIndex stays as given.
            if (contentsJson != null) {
                list = new ArrayList();
                int len = contentsJson.length();
                int foucsedIndex = -1;
                int i = 0;
                while (i < len) {
                    JsonObject cJson = contentsJson.optJsonObject(i);
                    if (cJson != null) {
                        Map<String, Object> content = new HashMap();
                        // If getDouble, getString or getInt throws JsonException, the catch
                        // discards the whole list. argsFoucsedIndex keeps its input values in that
                        // case.
                        double percent = cJson.getDouble("percent");
                        // setScale rounds half up to two places on the exact binary value of
                        // the double, so 12.3456 becomes "[12.35%]". The value is kept as a
                        // bracketed string, not a number.
                        content.put("percent", "[" + new BigDecimal(percent).setScale(2, BigDecimal.ROUND_HALF_UP).toString() + "%]");
                        content.put("name", cJson.getString("name"));
                        int pos = cJson.getInt("pos");
                        int offset = cJson.getInt("offset");
                        // Picks the first entry that lies strictly after the reader's {pos,
                        // offset} and focuses the entry before it. pos is compared first, and
                        // offset only when pos is equal. Example: entries at pos 0, 100 and 250
                        // with the reader at {120, 5} stop at index 2, so the focus is 1. A reader
                        // at {100, 0} also gives 1, because an equal pos needs a larger offset.
                        if (argsFoucsedIndex != null && foucsedIndex == -1 && ((pos == argsFoucsedIndex[0] && offset > argsFoucsedIndex[1]) || pos > argsFoucsedIndex[0])) {
                            // i counts array slots, including slots skipped above for not being
                            // objects, so the index matches the list only when no slot was
                            // skipped. When the very first entry is already past the reader, this
                            // yields -1.
                            foucsedIndex = i - 1;
                        }
                        // Every entry starts unfocused; the focus is reported only through
                        // argsFoucsedIndex.
                        content.put("focus", Boolean.valueOf(false));
                        content.put("pos", Integer.valueOf(pos));
                        content.put("offset", Integer.valueOf(offset));
                        list.add(content);
                    }
                    i++;
                }
                if (argsFoucsedIndex != null) {
                    // No entry lies past the reader, so the last slot is focused; with an empty
                    // array the result stays -1. Only argsFoucsedIndex[0] is overwritten, and [1]
                    // keeps the caller's offset.
                    if (foucsedIndex == -1) {
                        // Example: three entries all before the reader leave i at 3, so the focus
                        // is 2.
                        foucsedIndex = i - 1;
                    }
                    argsFoucsedIndex[0] = foucsedIndex;
                }
            }
        } catch (JsonException e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * Returns null when the "_cache.json" file is missing or any required field fails to parse.
     */
    public static BookCache loadBookCache(String bookFilePath) {
        BookCache bookCache = null;
        String fullPath = bookFilePath + "_cache.json";
        JsonObject root = null;
        String json = readFileText(AppContext.getContext(), fullPath);
        if (json != null) {
            try {
                // The BookCache is created before parsing, but any exception below replaces it
                // with null, so callers never receive a half-filled cache.
                bookCache = new BookCache();
                root = new JsonObject(json);
                bookCache.iBookName = root.optString("bookname", null);
                bookCache.iAuthor = root.optString("author", null);
                bookCache.iType = root.optString("type", null);
                bookCache.iDesc = root.optString("desc", null);
                bookCache.iMetaCover = root.optString("metacover", null);
                bookCache.iHtmlCover = root.optString("htmlcover", null);
                // spinenum and tocnum are required and size the slot arrays. A spineids or tocids
                // value outside them throws, and the whole cache is dropped as null.
                int spineNum = root.getInt("spinenum");
                int tocNum = root.getInt("tocnum");
                BookResource[] spineArray = new BookResource[spineNum];
                BookResource[] tocArray = new BookResource[tocNum];
                // Without a "resource" array the cache gets an empty resource list, and both slot
                // arrays stay empty.
                JsonArray resource = root.optJsonArray("resource");
                int i = 0;
                BookResourceList resources = new BookResourceList();
                if (resource != null) {
                    while (i < resource.length()) {
                        JsonObject resJson = resource.getJsonObject(i);
                        // pos, href and encoding are read with get. title falls back to "" and
                        // level to 0.
                        BookResource res = new BookResource(resJson.getLong("pos"), resJson.getString("href"));
                        res.setEncoding(resJson.getString("encoding"));
                        res.setTitle(resJson.optString("title", ""));
                        res.iParentTitle = resJson.optBoolean("isparent");
                        // Parent titles lose a leading "▽" on load.
                        if (res.iParentTitle && res.getTitle().startsWith("▽")) {
                            res.setTitle(res.getTitle().substring(1));
                        }
                        res.iTocLevel = resJson.optInt("level", 0);
                        JsonArray arr = resJson.optJsonArray("spineids");
                        if (arr != null) {
                            for (int j = 0; j < arr.length(); j++) {
                                int ind = arr.getInt(j);
                                // The raw ids are kept on the resource in file order, and
                                // saveBookCache writes them back from there.
                                res.iSpineArray.add(ind);
                                // A resource may fill several slots, and a slot filled twice keeps
                                // the later resource.
                                spineArray[ind] = res;
                            }
                        }
                        arr = resJson.optJsonArray("tocids");
                        if (arr != null) {
                            for (int k = 0; k < arr.length(); k++) {
                                int ind = arr.getInt(k);
                                res.iTocArray.add(ind);
                                tocArray[ind] = res;
                            }
                        }
                        // Every resource is kept in the list, even one that fills no spine or toc
                        // slot.
                        resources.add(res);
                        i++;
                    }
                }
                bookCache.setResources(resources);
                // The three loops walk both slot arrays in index order and skip empty slots, so
                // iSpineArray and iTocArray may be shorter than spinenum and tocnum. Example:
                // spinenum 3 with only slots 0 and 2 filled gives two spine entries.
                i = spineNum > tocNum ? tocNum : spineNum;
                for (int ii = 0; ii < i; ii++) {
                    if (spineArray[ii] != null) {
                        bookCache.iSpineArray.add(spineArray[ii]);
                    }
                    if (tocArray[ii] != null) {
                        bookCache.iTocArray.add(tocArray[ii]);
                    }
                }
                for (int s = i; s < spineNum; s++) {
                    if (spineArray[s] != null) {
                        bookCache.iSpineArray.add(spineArray[s]);
                    }
                }
                // Example: spinenum 2 and tocnum 4 walk both arrays for indices 0 and 1. The spine
                // tail loop has nothing to do, and this loop adds toc slots 2 and 3.
                for (; i < tocNum; i++) {
                    if (tocArray[i] != null) {
                        bookCache.iTocArray.add(tocArray[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                bookCache = null;
            }
        }
        return bookCache;
    }

    /**
     * The boolean from deleteFile is dropped, so a missing file goes unreported. saveBookCache
     * writes only when its file is absent, so this is how a cache gets replaced.
     */
    public static void deleteAppFile(String name) {
        AppContext.getContext().deleteFile(name);
    }

    // Writes to a ".bak" file first and then renames it over the target file.
    public static void writeFileSafely(Context context, String name, String txt) {
        FileOutputStream fileOutput = null;
        // The work file is the target name with ".bak" appended, so "ibookconfig.json" is staged
        // as "ibookconfig.json.bak".
        String workName = name + ".bak";
        try {
            // Mode 0 is Context.MODE_PRIVATE, so the work file is truncated and rewritten.
            // txt.getBytes() uses the platform default charset, UTF-8 on Android, the same charset
            // readFileText decodes with.
            fileOutput = context.openFileOutput(workName, Context.MODE_PRIVATE);
            fileOutput.write(txt.getBytes());
            fileOutput.flush();
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                    File workFile = context.getFileStreamPath(workName);
                    File realFile = context.getFileStreamPath(name);
                    // The target is created when missing, before renameTo replaces it with the
                    // work file.
                    if (!realFile.exists()) {
                        realFile.createNewFile();
                    }
                    // If renameTo fails, the .bak file remains, and the target keeps its earlier
                    // content or is empty when it was just created above.
                    if (workFile.renameTo(realFile)) {
                        workFile.delete();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e2) {
            // A failed write closes and deletes the work file. The target is left as it was, or
            // created empty when it did not exist, and nothing is reported to the caller.
            e2.printStackTrace();
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                    File workFile = context.getFileStreamPath(workName);
                    File realFile = context.getFileStreamPath(name);
                    if (!realFile.exists()) {
                        realFile.createNewFile();
                    }
                    workFile.delete();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
        } catch (Throwable th) {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                    File workFile = context.getFileStreamPath(workName);
                    File realFile = context.getFileStreamPath(name);
                    if (!realFile.exists()) {
                        realFile.createNewFile();
                    }
                    workFile.delete();
                } catch (IOException e4) {
                    e4.printStackTrace();
                }
            }
            throw th;
        }
    }

    public static void saveBookCache(String bookFile, BookCache bookCache) {
        if (bookCache != null) {
            String fullName = bookFile + "_cache.json";
            // An existing cache file is never overwritten; deleteAppFile has to remove it first
            // for new data to be written.
            if (!AppContext.getContext().getFileStreamPath(fullName).exists()) {
                try {
                    JsonObject root = new JsonObject();
                    JsonArray resource = null;
                    root.putOpt("bookname", bookCache.iBookName);
                    root.putOpt("author", bookCache.iAuthor);
                    root.putOpt("type", bookCache.iType);
                    root.putOpt("desc", bookCache.iDesc);
                    root.putOpt("metacover", bookCache.iMetaCover);
                    root.putOpt("htmlcover", bookCache.iHtmlCover);
                    // The counts written are list sizes, while the ids below come from each
                    // resource. loadBookCache needs every id to be below these counts.
                    root.put("spinenum", bookCache.iSpineArray.size());
                    root.put("tocnum", bookCache.iTocArray.size());
                    resource = new JsonArray();
                    Iterator it = bookCache.getResources().getList().iterator();
                    while (it.hasNext()) {
                        BookResource res = (BookResource) it.next();
                        JsonObject resJson = new JsonObject();
                        // href, pos and encoding are always written, as loadBookCache reads them
                        // with get. title goes through putOpt and reads back with a "" fallback.
                        resJson.put("href", res.getHref());
                        resJson.put("pos", res.getPos());
                        resJson.put("encoding", res.getEncoding());
                        resJson.putOpt("title", res.getTitle());
                        resJson.put("isparent", res.iParentTitle);
                        resJson.put("level", res.iTocLevel);
                        // A resource with no ids gets no spineids or tocids key, and loadBookCache
                        // then fills no slot for it.
                        if (res.iSpineArray.size() > 0) {
                            JsonArray arr = new JsonArray();
                            for (int i = 0; i < res.iSpineArray.size(); i++) {
                                arr.put(res.iSpineArray.get(i));
                            }
                            resJson.put("spineids", arr);
                        }
                        if (res.iTocArray.size() > 0) {
                            JsonArray toc = new JsonArray();
                            for (int j = 0; j < res.iTocArray.size(); j++) {
                                toc.put(res.iTocArray.get(j));
                            }
                            resJson.put("tocids", toc);
                        }
                        resource.put(resJson);
                    }
                    root.putOpt("resource", resource);
                    writeFileSafely(AppContext.getContext(), fullName, root.toString());
                } catch (JsonException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes {"blocks":[...]} one object at a time with commas between, the layout loadBookBlocks
     * reads. A null list writes nothing, and an empty list writes an empty array.
     */
    public static void saveBookBlocks(String bookFilePath, List<Map<String, Object>> blocks) {
        FileOutputStream fileOutput = null;
        if (blocks != null) {
            String fullPath = bookFilePath + "_blocks.json";
            try {
                // Mode 0 (MODE_PRIVATE) replaces any existing file.
                fileOutput = AppContext.getContext().openFileOutput(fullPath, Context.MODE_PRIVATE);
                // Each block object is serialised on its own, with a comma after every entry but
                // the last, so the whole document is never built in memory.
                fileOutput.write(new String("{\"blocks\":[").getBytes());
                for (int b = 0; b < blocks.size(); b++) {
                    Map<String, Object> bk = (Map) blocks.get(b);
                    JsonObject book = new JsonObject();
                    book.put("pos", bk.get("pos"));
                    book.put("len", bk.get("len"));
                    if (b < blocks.size() - 1) {
                        fileOutput.write((book.toString() + ",").getBytes());
                    } else {
                        fileOutput.write(book.toString().getBytes());
                    }
                }
                fileOutput.write("]}".getBytes());
                fileOutput.flush();
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                // The target is written directly rather than through writeFileSafely. An exception
                // midway leaves a truncated file, which loadBookBlocks fails to parse and reads as
                // null.
                e2.printStackTrace();
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (Exception e4) {
                        e4.printStackTrace();
                    }
                }
                throw th;
            }
        }
    }

    public static void saveTextContents(String bookFilePath, List<Map<String, Object>> contents) {
        String fullPath = bookFilePath + "_txt_contents.json";
        // The old file is removed first, so a failed write leaves no contents file rather than the
        // previous one.
        AppContext.getContext().deleteFile(fullPath);
        String fullName = bookFilePath + "_txt_contents.json";
        // contents must not be null.
        int len = contents.size();
        FileOutputStream fileOutput = null;
        // Above 300 entries the array is written piece by piece. The closing "]}" goes out with
        // the last entry, which always exists here because len is at least 301.
        if (len > 300) {
            // Large lists are streamed entry by entry instead of building one JSON tree.
            try {
                fileOutput = AppContext.getContext().openFileOutput(fullName, Context.MODE_PRIVATE);
                fileOutput.write(new String("{\"contents\":[").getBytes());
                // Each map needs pos, offset, percent and name. loadTextContents requires all four
                // when it reads the file back.
                for (int i = 0; i < len; i++) {
                    Map<String, Object> content = (Map) contents.get(i);
                    JsonObject contentJson = new JsonObject();
                    contentJson.put("pos", content.get("pos"));
                    contentJson.put("offset", content.get("offset"));
                    contentJson.put("percent", content.get("percent"));
                    contentJson.put("name", content.get("name"));
                    if (i < len - 1) {
                        fileOutput.write((contentJson.toString() + ",").getBytes());
                    } else {
                        fileOutput.write((contentJson.toString() + "]}").getBytes());
                    }
                }
                fileOutput.flush();
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException e3) {
                        e3.printStackTrace();
                    }
                }
            } catch (Throwable th) {
                if (fileOutput != null) {
                    try {
                        fileOutput.close();
                    } catch (IOException e4) {
                        e4.printStackTrace();
                    }
                }
                throw th;
            }
        } else if (len <= 0) {
            try {
                fileOutput = AppContext.getContext().openFileOutput(fullName, Context.MODE_PRIVATE);
                // An empty list writes an empty array directly. loadTextContents then returns an
                // empty list and sets the focus to -1. Errors on this path are ignored without
                // printing.
                fileOutput.write(new String("{\"contents\":[]}").getBytes());
                fileOutput.flush();
                fileOutput.close();
            } catch (Exception e5) {
            }
        } else {
            // 1 to 300 entries build one tree and go through writeFileSafely.
            try {
                JsonObject contentsJson = new JsonObject();
                JsonArray contentsArr = new JsonArray();
                for (int j = 0; j < len; j++) {
                    Map<String, Object> content = (Map) contents.get(j);
                    JsonObject contentJson = new JsonObject();
                    contentJson.put("pos", content.get("pos"));
                    contentJson.put("offset", content.get("offset"));
                    contentJson.put("percent", content.get("percent"));
                    contentJson.put("name", content.get("name"));
                    contentsArr.put(contentJson);
                }
                contentsJson.put("contents", contentsArr);
                // Only this path replaces the file through writeFileSafely; the streamed path and
                // the empty path write the target name directly.
                writeFileSafely(AppContext.getContext(), fullName, contentsJson.toString());
            } catch (JsonException e6) {
                e6.printStackTrace();
            }
        }
    }

    /**
     * Writes the settings section first and then the themes file. fontItalic is not written, so
     * loadConfig reads it back as false.
     */
    public static void saveConfig() {
        try {
            // All settings go into one readerSec object, the section loadConfig fetches with get,
            // so the root holds nothing else.
            JsonObject root = new JsonObject();
            JsonObject section = new JsonObject();
            // The in-memory version is saved as is; loadConfig reads the keys only when it is 2.
            section.put(ReaderPrefKey.rd_version.name(), ReaderSettings.configVersion);
            section.put(ReaderPrefKey.rd_nightmode.name(), ReaderSettings.nightMode);
            section.put(ReaderPrefKey.rd_remarkable.name(), ReaderSettings.remarkable);
            section.put(ReaderPrefKey.rd_fontunderline.name(), ReaderSettings.fontUnderline);
            section.put(ReaderPrefKey.rd_fontantialias.name(), ReaderSettings.fontAntiAlias);
            section.put(ReaderPrefKey.rd_fontshadow.name(), ReaderSettings.fontShadow);
            section.put(ReaderPrefKey.rd_fontshadowxoffset.name(), ReaderSettings.fontShadowXOffset);
            section.put(ReaderPrefKey.rd_fontshadowyoffset.name(), ReaderSettings.fontShadowYOffset);
            section.put(ReaderPrefKey.rd_fontshadowradius.name(), ReaderSettings.fontShadowRadius);
            section.put(ReaderPrefKey.rd_fontbold.name(), ReaderSettings.fontBold);
            section.put(ReaderPrefKey.rd_fontheight.name(), ReaderSettings.fontHeight);
            section.put(ReaderPrefKey.rd_fontcustom.name(), ReaderSettings.fontCustom);
            // readInfoFontHeight and most font, colour and margin values are written here, but on
            // load a theme matching themeStyleType replaces them.
            section.put(ReaderPrefKey.rd_readinfofontheight.name(), ReaderSettings.readInfoFontHeight);
            // lineHeight is written, but loadConfig takes it only from the matching theme.
            section.put(ReaderPrefKey.rd_lineheight.name(), ReaderSettings.lineHeight);
            section.put(ReaderPrefKey.rd_paraspacerate.name(), ReaderSettings.paraSpaceRate);
            section.put(ReaderPrefKey.rd_chardistance.name(), ReaderSettings.charDistance);
            section.put(ReaderPrefKey.rd_pagetopmargin.name(), ReaderSettings.pageTopMargin);
            section.put(ReaderPrefKey.rd_pagebottommargin.name(), ReaderSettings.pageBottomMargin);
            section.put(ReaderPrefKey.rd_pageanim.name(), ReaderSettings.pageAnim);
            section.put(ReaderPrefKey.rd_fontshadowcolor.name(), ReaderSettings.fontShadowColor);
            section.put(ReaderPrefKey.rd_textcolor.name(), ReaderSettings.textColor);
            section.put(ReaderPrefKey.rd_bgcolor.name(), ReaderSettings.bgColor);
            section.put(ReaderPrefKey.rd_nighttextcolor.name(), ReaderSettings.nightTextColor);
            section.put(ReaderPrefKey.rd_nightbgcolor.name(), ReaderSettings.nightBgColor);
            section.put(ReaderPrefKey.rd_brightness2.name(), ReaderSettings.brightness);
            section.put(ReaderPrefKey.rd_autobrightness.name(), ReaderSettings.autoBrightness);
            section.put(ReaderPrefKey.rd_defaultremarkcolor.name(), ReaderSettings.defaultRemarkColor);
            section.put(ReaderPrefKey.rd_nightbrightness2.name(), ReaderSettings.nightBrightness);
            section.put(ReaderPrefKey.rd_fontscalex.name(), ReaderSettings.fontScaleX);
            section.put(ReaderPrefKey.rd_horizontalmargin.name(), ReaderSettings.horizontalMargin);
            section.put(ReaderPrefKey.rd_fullscreen.name(), ReaderSettings.fullScreen);
            section.put(ReaderPrefKey.rd_useimgbg.name(), ReaderSettings.useImgBg);
            // The background image names are written only while the matching image flag is set.
            // Without them, loadConfig falls back to "read_bg1" and null before any theme
            // override.
            if (ReaderSettings.useImgBg) {
                section.put(ReaderPrefKey.rd_readbgimg.name(), (Object) ReaderSettings.readBgImage);
            }
            section.put(ReaderPrefKey.rd_nightuseimgbg.name(), ReaderSettings.nightUseImgBg);
            if (ReaderSettings.nightUseImgBg) {
                section.put(ReaderPrefKey.rd_nightreadbgimg.name(), (Object) ReaderSettings.nightReadBgImage);
            }
            section.put(ReaderPrefKey.rd_fontname.name(), (Object) ReaderSettings.fontName);
            section.put(ReaderPrefKey.rd_themestyletype.name(), ReaderSettings.themeStyleType);
            section.put(SrdPrefKey.srdpref_filterspline.name(), ReaderSettings.filterSpline);
            section.put(SrdPrefKey.srdpref_topreadinfo.name(), ReaderSettings.topReadInfo);
            section.put(SrdPrefKey.srdpref_chaptertitlecenter.name(), ReaderSettings.chapterTitleCenter);
            section.put(SrdPrefKey.srdpref_chaptertitleunderline.name(), ReaderSettings.chapterTitleUnderline);
            section.put(SrdPrefKey.srdpref_perfectcover.name(), ReaderSettings.perfectCover);
            section.put(SrdPrefKey.srdpref_bottomreadinfo.name(), ReaderSettings.bottomReadInfo);
            section.put(SrdPrefKey.srdpref_gravity.name(), ReaderSettings.gravity);
            section.put(SrdPrefKey.srdpref_layoutorientation.name(), ReaderSettings.layoutOrientation);
            section.put(SrdPrefKey.srdpref_layoutrotation.name(), ReaderSettings.layoutRotation);
            section.put(SrdPrefKey.srdpref_rotationorientation.name(), ReaderSettings.rotationOrientation);
            section.put(SrdPrefKey.srdpref_keepscreenon.name(), ReaderSettings.keepScreenOn);
            section.put(SrdPrefKey.srdpref_directtoread.name(), ReaderSettings.directToRead);
            section.put(SrdPrefKey.srdpref_keyboardlighton.name(), ReaderSettings.keyboardLightOn);
            section.put(SrdPrefKey.srdpref_readmode2.name(), ReaderSettings.readMode);
            section.put(SrdPrefKey.srdpref_gesturetype.name(), ReaderSettings.gestureType);
            section.put(SrdPrefKey.srdpref_pageedgeon.name(), ReaderSettings.pageEdgeOn);
            section.put(SrdPrefKey.srdpref_movepageaction.name(), ReaderSettings.movePageAction);
            section.put(SrdPrefKey.srdpref_volumepageaction.name(), ReaderSettings.volumePageAction);
            section.put(SrdPrefKey.srdpref_booknamestyle.name(), ReaderSettings.bookNameStyle);
            section.put(SrdPrefKey.srdpref_booknamescope.name(), ReaderSettings.bookNameScope);
            section.put(SrdPrefKey.srdpref_bookpercentstyle.name(), ReaderSettings.bookPercentStyle);
            section.put(SrdPrefKey.srdpref_bookdefaultcoverstyle.name(), ReaderSettings.bookDefaultCoverStyle);
            section.put(SrdPrefKey.srdpref_pageanimtime.name(), ReaderSettings.pageAnimTime);
            section.put(SrdPrefKey.srdpref_reserveline.name(), ReaderSettings.reserveLine);
            section.put(SrdPrefKey.srdpref_charpternewbegin.name(), ReaderSettings.chapterNewBegin);
            section.put(SrdPrefKey.srdpref_newprginded.name(), ReaderSettings.newProgIndent);
            section.put(SrdPrefKey.srdpref_infobarclickable.name(), ReaderSettings.infoBarClickable);
            section.put(SrdPrefKey.srdpref_resttime.name(), ReaderSettings.restTime);
            section.put(SrdPrefKey.srdpref_layoutpanelastindex.name(), ReaderSettings.layoutPanelLastIndex);
            section.put(SrdPrefKey.srdpref_autoreaddelay.name() + "0", ReaderSettings.autoReadDelays[0]);
            section.put(SrdPrefKey.srdpref_autoreaddelay.name() + "1", ReaderSettings.autoReadDelays[1]);
            section.put(SrdPrefKey.srdpref_autoreaddelay.name() + "2", ReaderSettings.autoReadDelays[2]);
            section.put(SrdPrefKey.srdpref_autoreadtype.name(), ReaderSettings.autoReadType);
            // The layout is saved as a string that holds a JSON array, not as a nested array,
            // which is why loadConfig reads it with optString.
            section.put(SrdPrefKey.srdpref_readinfoconfig.name(), (Object) ReaderSettings.readInfoLayout.toJsonString());
            root.put(ReaderPrefKey.readerSec.name(), section);
            // The config file is replaced before the themes are saved, and saveThemes catches its
            // own errors. A failed theme write therefore leaves the new config next to the
            // previous theme file.
            writeFileSafely(AppContext.getContext(), configFileName, root.toString());
            saveThemes(ReaderSettings.themes);
        } catch (JsonException e) {
            // A JsonException from any put ends the method before writeFileSafely, so the existing
            // config file stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Reads themestyle.json from app storage. When that is absent or blank, a density-specific
     * asset is copied there first, so later calls read the copy. Falls back to defaultThemes()
     * when neither yields a non-empty "themes" array.
     */
    public static List<ThemeStyle> loadThemes() {
        FileOutputStream fileOutput = null;
        String json = null;
        String savedJson = readFileText(AppContext.getContext(), "themestyle.json");
        if (savedJson != null && savedJson.trim().length() > 0) {
            json = savedJson;
        } else {
            // No saved themes yet: copy the density-specific asset into app storage.
            InputStream assetInput = null;
            try {
                String fileName;
                // 120 and 160 dpi share the mdpi file, and 213 and 240 share the hdpi file;
                // unlisted densities take xhdpi.
                switch (DisplayUtils.getDisplayMetrics().densityDpi) {
                    case 120:
                    case 160:
                        fileName = "themestyle_mdpi.json";
                        break;
                    case 213:
                        fileName = "themestyle_hdpi.json";
                        break;
                    case 240:
                        fileName = "themestyle_hdpi.json";
                        break;
                    case 320:
                        fileName = "themestyle_xhdpi.json";
                        break;
                    case 480:
                        fileName = "themestyle_xxhdpi.json";
                        break;
                    case 640:
                        fileName = "themestyle_xxxhdpi.json";
                        break;
                    default:
                        fileName = "themestyle_xhdpi.json";
                        break;
                }
                assetInput = AppContext.getContext().getAssets().open(fileName);
                // Opening the target truncates it before the asset is read. An empty asset or a
                // read error leaves an empty themestyle.json, which the next call treats as blank
                // and copies again.
                fileOutput = AppContext.getContext().openFileOutput("themestyle.json", Context.MODE_PRIVATE);
                int buf_len = assetInput.available();
                if (buf_len > 0) {
                    byte[] buffer = new byte[buf_len];
                    int len = 0;
                    int count = 0;
                    do {
                        // Each read asks only for the bytes still missing. A 1000-byte asset read
                        // as 600 and then 400 stops when the next read, with no room left, returns
                        // 0.
                        len += count;
                        count = assetInput.read(buffer, len, buf_len - len);
                    } while (count > 0);
                    fileOutput.write(buffer);
                    fileOutput.flush();
                    json = new String(buffer);
                } else {
                    // An empty asset leaves json as the saved text, which is null or blank here,
                    // so the built-in themes are used.
                    json = savedJson;
                }
            } catch (Exception e) {
                // json stays unset and the built-in themes are used below
            } finally {
                try {
                    if (assetInput != null) {
                        assetInput.close();
                    }
                    if (fileOutput != null) {
                        fileOutput.close();
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        List<ThemeStyle> themes;
        try {
            if (json != null && json.trim().length() > 0) {
                // json is either the saved file or the copied asset text. A parse error in either
                // falls back to defaultThemes(), and the file in storage is left as it is.
                JsonObject jsonObj = new JsonObject(json);
                JsonArray array = jsonObj.optJsonArray("themes");
                if (array != null && array.length() > 0) {
                    themes = new ArrayList();
                    for (int i = 0; i < array.length(); i++) {
                        ThemeStyle theme = new ThemeStyle();
                        // optJsonObject gives null for a non-object entry. Dereferencing it
                        // throws, and the whole list falls back to defaultThemes().
                        JsonObject tobj = array.optJsonObject(i);
                        theme.name = tobj.optString("name", "默认");
                        // A missing type gives 0, so several untyped entries all match
                        // themeStyleType 0, and loadConfig takes the first of them.
                        theme.themeType = tobj.optInt("type", 0);
                        theme.readBg = tobj.optString("readbg", "羊皮纸");
                        theme.textColor = tobj.optInt("textcolor", -12435134);
                        // The title color defaults to this theme's text color, so textcolor must
                        // be read before it; the same holds for the night pair.
                        theme.titleTextColor = tobj.optInt("titletextcolor", theme.textColor);
                        theme.useImgBg = tobj.optBoolean("useimgbg", false);
                        theme.imgBgPath = tobj.optString("imgbgpath", "read_bg1");
                        theme.bgColor = tobj.optInt("bgcolor", -2169865);
                        theme.nightReadBg = tobj.optString("nightreadbg", "默认");
                        theme.nightTextColor = tobj.optInt("nighttextcolor", -12697537);
                        theme.nightTitleTextColor = tobj.optInt("nighttitletextcolor", theme.nightTextColor);
                        theme.nightUseImgBg = tobj.optBoolean("nightuseimgbg", false);
                        theme.nightImgBgPath = tobj.optString("nightimgbgpath", "");
                        theme.nightBgColor = tobj.optInt("nightbgcolor", -16053232);
                        theme.readFont = tobj.optString("readfont", "默认字体");
                        theme.fontPath = tobj.optString("fontpath", "");
                        // The per-key fallbacks here differ from the built-in themes, e.g.
                        // wordspace 5 and paddings 26/30/24/24.
                        theme.textSize = tobj.optInt("textsize", ((Integer) getDensityDimen(ReaderPrefKey.rd_fontheight.ordinal())).intValue());
                        theme.readInfoTextSize = tobj.optInt("readinfotextsize", ((Integer) getDensityDimen(ReaderPrefKey.rd_readinfofontheight.ordinal())).intValue());
                        theme.wordSpace = tobj.optInt("wordspace", 5);
                        theme.lineSpace = tobj.optInt("linespace", ((Integer) getDensityDimen(ReaderPrefKey.rd_lineheight.ordinal())).intValue());
                        theme.paraSpaceRate = tobj.optInt("paraspacerate", 18);
                        theme.topPadding = tobj.optInt("toppadding", 26);
                        theme.bottomPadding = tobj.optInt("bottompadding", 30);
                        theme.leftPadding = tobj.optInt("leftpadding", 24);
                        theme.rightPadding = tobj.optInt("rightpadding", 24);
                        theme.underline = tobj.optInt("underline", 0);
                        theme.fontScaleX = tobj.optInt("fontscalex", 100);
                        theme.fontShadow = tobj.optBoolean("fontshadow", false);
                        theme.fontShadowColor = tobj.optInt("fontshadowcolor", -1644826);
                        theme.fontShadowX = tobj.optInt("fontshadowx", 3);
                        theme.fontShadowY = tobj.optInt("fontshadowy", 1);
                        theme.fontShadowR = tobj.optInt("fontshadowr", 1);
                        theme.nightFontShadow = tobj.optBoolean("nightfontshadow", false);
                        theme.nightFontShadowColor = tobj.optInt("nightfontshadowcolor", -16777216);
                        theme.nightFontShadowX = tobj.optInt("nightfontshadowx", 3);
                        theme.nightFontShadowY = tobj.optInt("nightfontshadowy", 1);
                        theme.nightFontShadowR = tobj.optInt("nightfontshadowr", 1);
                        theme.fontBold = tobj.optBoolean("fontbold", false);
                        theme.fontSmooth = tobj.optBoolean("fontsmooth", true);
                        themes.add(theme);
                    }
                    return themes;
                }
            }
        } catch (Exception e5) {
            e5.printStackTrace();
        }
        // Reached when the text is missing or blank, has no non-empty "themes" array, or fails to
        // parse.
        themes = defaultThemes();
        return themes;
    }

    /**
     * Builds four themes, types 0 to 3, that share every colour, shadow and background value and
     * differ in name, word space, sizes and paddings. Sizes derive from getDensityDimen. At 160
     * dpi, text, info and line sizes are 20, 15 and 10 for type 0; 18, 13 and 6 for type 1; 20, 15
     * and 16 for type 2; and 25, 20 and 14 for type 3.
     */
    public static List<ThemeStyle> defaultThemes() {
        List<ThemeStyle> themes = new ArrayList();
        ThemeStyle theme = new ThemeStyle();
        theme.name = "默认";
        theme.themeType = 0;
        theme.readBg = "羊皮纸";
        theme.textColor = -15066598;
        theme.titleTextColor = -5349057;
        theme.useImgBg = true;
        theme.imgBgPath = "read_bg1";
        theme.bgColor = -2169865;
        theme.nightReadBg = "默认";
        theme.nightTextColor = -12697537;
        theme.nightTitleTextColor = -11718369;
        theme.nightUseImgBg = false;
        theme.nightImgBgPath = "";
        theme.nightBgColor = -16053232;
        theme.readFont = "默认字体";
        theme.fontPath = "";
        // getDensityDimen returns an Integer for these three types, so the unboxing here never
        // meets null.
        theme.textSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_fontheight.ordinal())).intValue();
        theme.readInfoTextSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_readinfofontheight.ordinal())).intValue();
        theme.wordSpace = 0;
        theme.lineSpace = ((Integer) getDensityDimen(ReaderPrefKey.rd_lineheight.ordinal())).intValue();
        theme.paraSpaceRate = 18;
        theme.topPadding = 18;
        theme.bottomPadding = 18;
        theme.leftPadding = 30;
        theme.rightPadding = 30;
        theme.underline = 0;
        theme.fontScaleX = 100;
        theme.fontShadow = false;
        theme.fontShadowColor = -1644826;
        theme.fontShadowX = 3;
        theme.fontShadowY = 1;
        theme.fontShadowR = 1;
        theme.nightFontShadow = false;
        theme.nightFontShadowColor = -16777216;
        theme.nightFontShadowX = 3;
        theme.nightFontShadowY = 1;
        theme.nightFontShadowR = 1;
        theme.fontBold = false;
        theme.fontSmooth = true;
        themes.add(theme);
        theme = new ThemeStyle();
        theme.name = "紧凑";
        theme.themeType = 1;
        theme.readBg = "羊皮纸";
        theme.textColor = -15066598;
        theme.titleTextColor = -5349057;
        theme.useImgBg = true;
        theme.imgBgPath = "read_bg1";
        theme.bgColor = -2169865;
        theme.nightReadBg = "默认";
        theme.nightTextColor = -12697537;
        theme.nightTitleTextColor = -11718369;
        theme.nightUseImgBg = false;
        theme.nightImgBgPath = "";
        theme.nightBgColor = -16053232;
        theme.readFont = "默认字体";
        theme.fontPath = "";
        // This theme subtracts from the density values: at 120 dpi its line height is 8 − 4 = 4.
        theme.textSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_fontheight.ordinal())).intValue() - 2;
        theme.readInfoTextSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_readinfofontheight.ordinal())).intValue() - 2;
        theme.wordSpace = -2;
        theme.lineSpace = ((Integer) getDensityDimen(ReaderPrefKey.rd_lineheight.ordinal())).intValue() - 4;
        theme.paraSpaceRate = 18;
        theme.topPadding = 16;
        theme.bottomPadding = 20;
        theme.leftPadding = 12;
        theme.rightPadding = 12;
        theme.underline = 0;
        theme.fontScaleX = 100;
        theme.fontShadow = false;
        theme.fontShadowColor = -1644826;
        theme.fontShadowX = 3;
        theme.fontShadowY = 1;
        theme.fontShadowR = 1;
        theme.nightFontShadow = false;
        theme.nightFontShadowColor = -16777216;
        theme.nightFontShadowX = 3;
        theme.nightFontShadowY = 1;
        theme.nightFontShadowR = 1;
        theme.fontBold = false;
        theme.fontSmooth = true;
        themes.add(theme);
        theme = new ThemeStyle();
        theme.name = "简约";
        theme.themeType = 2;
        theme.readBg = "羊皮纸";
        theme.textColor = -15066598;
        theme.titleTextColor = -5349057;
        theme.useImgBg = true;
        theme.imgBgPath = "read_bg1";
        theme.bgColor = -2169865;
        theme.nightReadBg = "默认";
        theme.nightTextColor = -12697537;
        theme.nightTitleTextColor = -11718369;
        theme.nightUseImgBg = false;
        theme.nightImgBgPath = "";
        theme.nightBgColor = -16053232;
        theme.readFont = "默认字体";
        theme.fontPath = "";
        theme.textSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_fontheight.ordinal())).intValue();
        theme.readInfoTextSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_readinfofontheight.ordinal())).intValue();
        theme.wordSpace = 5;
        // applyDefaults selects type 2. At densities other than 120, 160 and 240 its line height
        // is 15 + 6 = 21.
        theme.lineSpace = ((Integer) getDensityDimen(ReaderPrefKey.rd_lineheight.ordinal())).intValue() + 6;
        theme.paraSpaceRate = 18;
        theme.topPadding = 26;
        theme.bottomPadding = 30;
        theme.leftPadding = 30;
        theme.rightPadding = 30;
        theme.underline = 0;
        theme.fontScaleX = 100;
        theme.fontShadow = false;
        theme.fontShadowColor = -1644826;
        theme.fontShadowX = 3;
        theme.fontShadowY = 1;
        theme.fontShadowR = 1;
        theme.nightFontShadow = false;
        theme.nightFontShadowColor = -16777216;
        theme.nightFontShadowX = 3;
        theme.nightFontShadowY = 1;
        theme.nightFontShadowR = 1;
        theme.fontBold = false;
        theme.fontSmooth = true;
        themes.add(theme);
        theme = new ThemeStyle();
        theme.name = "清爽";
        // Neither loader selects type 3: applyDefaults picks 2 and loadConfig maps a stored 3 to
        // 0.
        theme.themeType = 3;
        theme.readBg = "羊皮纸";
        theme.textColor = -15066598;
        theme.titleTextColor = -5349057;
        theme.useImgBg = true;
        theme.imgBgPath = "read_bg1";
        theme.bgColor = -2169865;
        theme.nightReadBg = "默认";
        theme.nightTextColor = -12697537;
        theme.nightTitleTextColor = -11718369;
        theme.nightUseImgBg = false;
        theme.nightImgBgPath = "";
        theme.nightBgColor = -16053232;
        theme.readFont = "默认字体";
        theme.fontPath = "";
        // At the default density this gives a text size of 45 and an info size of 32.
        theme.textSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_fontheight.ordinal())).intValue() + 5;
        theme.readInfoTextSize = ((Integer) getDensityDimen(ReaderPrefKey.rd_readinfofontheight.ordinal())).intValue() + 5;
        theme.wordSpace = 5;
        theme.lineSpace = ((Integer) getDensityDimen(ReaderPrefKey.rd_lineheight.ordinal())).intValue() + 4;
        theme.paraSpaceRate = 18;
        theme.topPadding = 24;
        theme.bottomPadding = 26;
        theme.leftPadding = 26;
        theme.rightPadding = 26;
        theme.underline = 0;
        theme.fontScaleX = 100;
        theme.fontShadow = false;
        theme.fontShadowColor = -1644826;
        theme.fontShadowX = 3;
        theme.fontShadowY = 1;
        theme.fontShadowR = 1;
        theme.nightFontShadow = false;
        theme.nightFontShadowColor = -16777216;
        theme.nightFontShadowX = 3;
        theme.nightFontShadowY = 1;
        theme.nightFontShadowR = 1;
        theme.fontBold = false;
        theme.fontSmooth = true;
        themes.add(theme);
        return themes;
    }

    /**
     * Writes every field under the keys loadThemes reads, so a key renamed here must be renamed
     * there too. A null or empty list writes nothing, and the existing file stays.
     */
    public static void saveThemes(List<ThemeStyle> themes) {
        if (themes != null && themes.size() > 0) {
            try {
                JsonObject root = new JsonObject();
                // The version value is written, but loadThemes does not read it.
                root.put("version", 1);
                JsonArray array = new JsonArray();
                Iterator it = themes.iterator();
                while (it.hasNext()) {
                    JsonObject to = new JsonObject();
                    ThemeStyle theme = (ThemeStyle) it.next();
                    to.put("name", (Object) theme.name);
                    to.put("type", theme.themeType);
                    to.put("readbg", (Object) theme.readBg);
                    to.put("textcolor", theme.textColor);
                    to.put("titletextcolor", theme.titleTextColor);
                    to.put("useimgbg", theme.useImgBg);
                    to.put("imgbgpath", (Object) theme.imgBgPath);
                    to.put("bgcolor", theme.bgColor);
                    to.put("nightreadbg", (Object) theme.nightReadBg);
                    to.put("nighttextcolor", theme.nightTextColor);
                    to.put("nighttitletextcolor", theme.nightTitleTextColor);
                    to.put("nightuseimgbg", theme.nightUseImgBg);
                    to.put("nightimgbgpath", (Object) theme.nightImgBgPath);
                    to.put("nightbgcolor", theme.nightBgColor);
                    to.put("readfont", (Object) theme.readFont);
                    to.put("fontpath", (Object) theme.fontPath);
                    to.put("textsize", theme.textSize);
                    to.put("readinfotextsize", theme.readInfoTextSize);
                    to.put("wordspace", theme.wordSpace);
                    to.put("linespace", theme.lineSpace);
                    to.put("paraspacerate", theme.paraSpaceRate);
                    to.put("toppadding", theme.topPadding);
                    to.put("bottompadding", theme.bottomPadding);
                    to.put("leftpadding", theme.leftPadding);
                    to.put("rightpadding", theme.rightPadding);
                    to.put("underline", theme.underline);
                    to.put("fontscalex", theme.fontScaleX);
                    to.put("fontshadow", theme.fontShadow);
                    to.put("fontshadowcolor", theme.fontShadowColor);
                    to.put("fontshadowx", theme.fontShadowX);
                    to.put("fontshadowy", theme.fontShadowY);
                    to.put("fontshadowr", theme.fontShadowR);
                    to.put("nightfontshadow", theme.nightFontShadow);
                    to.put("nightfontshadowcolor", theme.nightFontShadowColor);
                    to.put("nightfontshadowx", theme.nightFontShadowX);
                    to.put("nightfontshadowy", theme.nightFontShadowY);
                    to.put("nightfontshadowr", theme.nightFontShadowR);
                    to.put("fontbold", theme.fontBold);
                    to.put("fontsmooth", theme.fontSmooth);
                    array.put(to);
                }
                root.put("themes", array);
                // Once written, this file takes precedence over the density asset in loadThemes,
                // so a later density change no longer picks a different asset.
                writeFileSafely(AppContext.getContext(), "themestyle.json", root.toString());
            } catch (Exception e) {
                // Any exception while building the JSON stops before writeFileSafely, so the
                // previous themestyle.json stays.
                e.printStackTrace();
            }
        }
    }
}
