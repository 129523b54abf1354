/*
 * Drives the text reader end to end under Robolectric: each test writes a long UTF-8 book into the
 * app's files directory, opens it with a VIEW intent and creates the page surface by hand. It then
 * acts through touches on the page view, the selection panel grid and the toolbar popup. Results
 * are read from three places: the page view's text and bitmap, the remarks stored for the book,
 * and the static fields of ReaderSettings. ReaderSettings values are read before a change and
 * compared after it rather than assumed. open must run first in every test, since reader and page
 * are set only there and every helper uses them.
 */
package com.mellevia.reader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.BrightnessDialog;
import com.android.tools.FontSettingsDialog;
import com.android.tools.PageFlipView;
import com.android.tools.ReadRecord;
import com.android.tools.ReaderDataStore;
import com.android.tools.ReaderDataStore.ReaderSettings;
import com.mellevia.reader.Host;
import com.mellevia.reader.widget.SegmentButton;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader's selection panel, remarks and the toolbar's font, brightness, night and "more" settings. */
@RunWith(RobolectricTestRunner.class)
public class ReaderToolsTest {

    /**
     * Every call to open writes to this same path, so a second open in one test finds the same
     * BookDao record through findByPath.
     */
    private final File book = new File(RuntimeEnvironment.getApplication().getFilesDir(), "book.txt");
    private Activity reader;
    private PageFlipView page;

    /**
     * Hands a .txt (past the reader's first 32 KB block) to the reader as another app would, then creates the
     * page's surface as the system does.
     */
    private void open(String firstLine) throws Exception {
        // firstLine stays the book's first line. Each appended line is about 99 bytes (32 CJK
        // characters at 3 bytes each, up to three digits and a newline), so 400 lines come to
        // roughly 39 KB, past the 32 KB block the Javadoc names.
        StringBuilder text = new StringBuilder(firstLine);
        for (int i = 0; i < 400; i++) {
            text.append("这是第").append(i).append("段，一段足够长的正文，在页面上要折成两行或者更多行的文字。\n");
        }
        FileOutputStream out = new FileOutputStream(book);
        out.write(text.toString().getBytes("UTF-8"));
        out.close();
        // setClassName sends the intent straight to ReadTextActivity rather than leaving the
        // choice to intent resolution.
        reader = Host.start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(book))
                .setClassName(RuntimeEnvironment.getApplication(), ReadTextActivity.class.getName()));
        // The page view is found by type by walking the decor view, not by id.
        page = find(reader.getWindow().getDecorView());
        // Robolectric gives no real surface, so the callbacks the page registered on its fake
        // holder are called as the system would: created first, then changed with the view's own
        // width and height.
        for (SurfaceHolder.Callback c : shadowOf(page).getFakeSurfaceHolder().getCallbacks()) {
            c.surfaceCreated(page.getHolder());
            c.surfaceChanged(page.getHolder(), 0, page.getWidth(), page.getHeight());
        }
        Host.run(300);
    }

    /**
     * Depth-first search in child order that returns the first PageFlipView or null. Because the
     * instanceof check sits in the loop condition, a plain View ends the loop at once without a
     * cast.
     */
    static PageFlipView find(View v) {
        if (v instanceof PageFlipView) {
            return (PageFlipView) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PageFlipView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Down and up at the same point, with the main looper run for holdMillis in between. A hold of
     * 0 is a tap and 1000 is the long press that starts a selection. Both events carry the same
     * down time, and the up's event time is taken after the hold, so the gesture length the view
     * sees matches the hold.
     */
    private void touch(float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        Host.run(holdMillis);
        page.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Host.run(200);
    }

    /**
     * The selection panel is found as the first GridView child of frame_layout. It returns null
     * before a long press has added one.
     */
    private GridView selectPanel() {
        ViewGroup frame = (ViewGroup) reader.findViewById(R.id.frame_layout);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof GridView) {
                return (GridView) frame.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * The child at index serves as view, position and id. In these tests, item 0 copies, item 1
     * writes a note and item 2 underlines.
     */
    private void clickPanelItem(int index) {
        GridView panel = selectPanel();
        panel.performItemClick(panel.getChildAt(index), index, index);
        Host.run(200);
    }

    /** Taps the page centre for the toolbar (closing the first-time help) and clicks one of its buttons. */
    private Dialog clickToolbar(int id) {
        // (160, 235) is taken as the page centre. The first-time help is closed only when it is
        // the latest dialog and still showing. The toolbar is then the latest popup window, and
        // the button is looked up in its content view.
        touch(160, 235, 0);
        Dialog help = ShadowDialog.getLatestDialog();
        if (help != null && help.isShowing()) {
            help.findViewById(R.id.close).performClick();
        }
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
        Host.run(200);
        // This is the dialog the button opened. A button that opens none, such as day/night,
        // leaves whatever dialog came before.
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Looks up the book id by the file's path, then asks for remarks from offset 0 up to
     * Integer.MAX_VALUE, which means all of them. A null result becomes an empty list so that
     * callers can use size and isEmpty.
     */
    private List<ReadRecord.Remark> remarks() {
        long bookId = BookDao.getInstance(reader).findByPath(book.getPath()).getBookId();
        List<ReadRecord.Remark> found = ReaderDataStore.queryRemarks(bookId, 0, Integer.MAX_VALUE);
        return found == null ? new ArrayList<ReadRecord.Remark>() : found;
    }

    /**
     * One fixed point of the current page bitmap, at x 5 and y 100. It is compared across steps to
     * see background and night colours change.
     */
    private int pagePixel() {
        return page.getCurrentBitmap().getPixel(5, 100);
    }

    /**
     * Writes the current page bitmap as a PNG under target/screenshots for inspection. It asserts
     * nothing.
     */
    private void png(String name) throws Exception {
        new File("target/screenshots").mkdirs();
        FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png");
        page.getCurrentBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void longPressSelectsAWordAndCopyPutsItOnTheClipboard() throws Exception {
        open("第一章 开始\n");
        // A 1000 ms hold counts as a long press, which selects a word and shows the panel.
        touch(150, 180, 1000);
        assertEquals(View.VISIBLE, selectPanel().getVisibility());
        String selected = page.getSelectedText();
        assertFalse(selected.isEmpty());
        // The selection must be a piece of the text shown on the page, not empty and not from
        // elsewhere.
        assertTrue(page.getPageText().contains(selected));
        clickPanelItem(0);
        ClipboardManager clipboard = (ClipboardManager) reader.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(selected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪贴板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noteOpensTheCommentEditorAndStoresTheComment() throws Exception {
        open("第一章 开始\n");
        touch(150, 180, 1000);
        String selected = page.getSelectedText();
        // Item 1 opens the comment editor as the latest dialog.
        clickPanelItem(1);
        Dialog editor = ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.remark_content)).setText("好句子");
        editor.findViewById(R.id.save_tv).performClick();
        // Saving closes the editor and stores one remark holding both the selected text and the
        // typed comment.
        assertFalse(editor.isShowing());
        List<ReadRecord.Remark> stored = remarks();
        assertEquals(1, stored.size());
        assertEquals(selected, stored.get(0).iContent);
        assertEquals("好句子", stored.get(0).iComment);
    }

    @Test
    public void anUnderlineKeptAcrossReopeningIsRecolouredAndDeleted() throws Exception {
        open("第一章 开始\n");
        touch(150, 180, 1000);
        clickPanelItem(2);
        assertEquals(1, remarks().size());
        // The book is written again with the same content and a new reader starts, so the
        // underline seen next must come from storage.
        open("第一章 开始\n");
        // A tap at x 135 lands on the word underlined by the long press at x 150 and opens the
        // remark popup.
        touch(135, 180, 0);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.remark_color_three_ll).performClick();
        // The third colour button stores iColor 2, so colours are counted from zero here.
        assertEquals(2, remarks().get(0).iColor);
        popup.findViewById(R.id.remark_del_iv).performClick();
        assertFalse(popup.isShowing());
        assertTrue(remarks().isEmpty());
    }

    @Test
    public void underlineFurtherOnKeepsItsPlaceInTheBook() throws Exception {
        open("第一章 开始\n");
        // Finishing the reader and running the looper lets it save its book record before that
        // record is edited below.
        reader.finish();
        Host.run(300);
        BookInfo saved = BookDao.getInstance(reader).findByPath(book.getPath());
        // For example, a file of about 39,600 bytes gives a position near 38,600, inside the
        // second 32 KB block, so the reopened reader starts there.
        saved.setChapterPos((int) book.length() - 1000); // left off in the text's second block
        saved.save();
        open("第一章 开始\n");
        touch(150, 180, 1000);
        clickPanelItem(2);
        // iPercent measures the place across the whole book, so a page near the end must give more
        // than 50 and less than 100. The message shows the value on failure.
        double percent = remarks().get(0).iPercent;
        assertTrue(String.valueOf(percent), percent > 50 && percent < 100);
    }

    @Test
    public void noteOnAPanelWhoseSelectionIsGoneAddsNothing() throws Exception {
        open("第一章 开始\n");
        touch(150, 180, 1000);
        // The underline uses up the selection. A note tapped on the same panel afterwards must
        // neither add a remark nor open a dialog, which the unchanged latest dialog proves.
        clickPanelItem(2);
        Dialog before = ShadowDialog.getLatestDialog();
        clickPanelItem(1);
        assertEquals(1, remarks().size());
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void fontSizePlusEnlargesTheText() throws Exception {
        open("第一章 开始\n");
        Dialog font = clickToolbar(R.id.change_text_size);
        // The height is read after the dialog opens and before any click, so the check below is
        // relative to whatever the settings held.
        int height = ReaderSettings.fontHeight;
        String before = page.getPageText();
        png("reader-font-before");
        for (int i = 0; i < 4; i++) {
            font.findViewById(R.id.font_size_increase).performClick();
        }
        png("reader-font-after");
        // Four clicks raise fontHeight by exactly 4, one each.
        assertEquals(height + 4, ReaderSettings.fontHeight);
        // Larger text fits fewer characters on the page.
        assertTrue(page.getPageText().length() < before.length());
        // showAtBottom called again must keep the window's y, not stack it or move it.
        int y = font.getWindow().getAttributes().y;
        ((FontSettingsDialog) font).showAtBottom(null); // shown again, in the same place
        assertEquals(y, font.getWindow().getAttributes().y);
    }

    @Test
    public void brightnessSliderAndBackgroundPreset() throws Exception {
        open("第一章 开始\n");
        Dialog light = clickToolbar(R.id.change_bg_color);
        // The manual brightness row stays hidden until auto_brightness is clicked.
        assertEquals(View.GONE, light.findViewById(R.id.light_wrapper).getVisibility());
        light.findViewById(R.id.auto_brightness).performClick();
        assertEquals(View.VISIBLE, light.findViewById(R.id.light_wrapper).getVisibility());
        int y = light.getWindow().getAttributes().y;
        ((BrightnessDialog) light).showAtBottom(null); // shown again, in the same place
        assertEquals(y, light.getWindow().getAttributes().y);
        ((SeekBar) light.findViewById(R.id.light_seekbar)).setProgress(30);
        // A progress of 30 becomes a window screenBrightness of 0.3 (30 / 100), and the raw 30 is
        // kept in ReaderSettings.
        assertEquals(0.3f, reader.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(30, ReaderSettings.brightness);
        int pixel = pagePixel();
        ((RecyclerView) light.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        assertEquals("read_bg3", ReaderSettings.readBgImage);
        assertNotEquals(pixel, pagePixel());
    }

    @Test
    public void nightModeDarkensThePageAndDayRestoresIt() throws Exception {
        open("第一章 开始\n");
        int day = pagePixel();
        png("reader-day");
        clickToolbar(R.id.change_day_night);
        png("reader-night");
        assertTrue(ReaderSettings.nightMode);
        int night = pagePixel();
        // The night pixel's summed RGB must be more than 300 below the day pixel's. For example, a
        // day pixel of 255, 255, 255 sums to 765, so the night sum must be under 465.
        assertTrue(Color.red(night) + Color.green(night) + Color.blue(night) < Color.red(day) + Color.green(day) + Color.blue(day) - 300);
        // Clicked again on the latest popup window, without another tap on the page.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.change_day_night).performClick();
        assertFalse(ReaderSettings.nightMode);
        // Day mode must restore the exact pixel, not just a lighter one.
        assertEquals(day, pagePixel());
    }

    @Test
    public void moreSetsScrollTurningThemeAndPresetFontSizes() throws Exception {
        open("第一章 开始\n");
        Dialog more = clickToolbar(R.id.read_tool_more);
        // The row of content source, cache, simplified/traditional and source page is always hidden.
        assertEquals(View.GONE, more.findViewById(R.id.online_wrapper).getVisibility());
        ((SegmentButton) more.findViewById(R.id.typesetting_type)).getItem(1).performClick();
        assertEquals(1, ReaderSettings.themeStyleType);
        assertEquals(ReaderSettings.themes.get(1).lineSpace, ReaderSettings.lineHeight);
        ((SegmentButton) more.findViewById(R.id.font_size_type)).getItem(0).performClick();
        ((SegmentButton) more.findViewById(R.id.turn_page_type)).getItem(1).performClick();
        // The dialog and the toolbar popup are both dismissed so that the touches reach the page.
        more.dismiss();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().dismiss();
        Host.run(300);
        String before = page.getPageText();
        long t = SystemClock.uptimeMillis();
        // An upward drag from y 400 to y 200 in ten 20-pixel moves, 20 ms apart, with the up at
        // 400 ms. In scroll mode this must change the page text.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 400, 0));
        for (int i = 1; i <= 10; i++) {
            page.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 160, 400 - i * 20, 0));
        }
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 160, 200, 0));
        Host.run(1000);
        assertNotEquals(before, page.getPageText());
        // Because of the size segment picked earlier, the font dialog shows the preset row, and
        // text_classics_3 sets fontHeight to 24.
        Dialog font = clickToolbar(R.id.change_text_size);
        assertEquals(View.VISIBLE, font.findViewById(R.id.font_size_classics).getVisibility());
        font.findViewById(R.id.text_classics_3).performClick();
        assertEquals(24, ReaderSettings.fontHeight);
    }

    @Test
    public void traditionalTextIsShownSimplified() throws Exception {
        // The book opens with traditional characters, and the page must show them in simplified
        // form.
        open("第一章 開始\n這本書的繁體字。\n");
        assertTrue(page.getPageText().contains("这本书的繁体字。"));
    }
}
