/*
 * A full-screen toolbar popup shown over the reading view. It holds a bottom bar of buttons for
 * back, text size, brightness, day/night, more settings and caching, plus side icons for the
 * chapter list and the bookmark. The constructor binds the views, and showAtLocation refreshes the
 * bookmark state, restyles for the current night flag, plays entry animations and may show a help
 * dialog. onClick routes button taps to other dialogs, activities or the bookmark store. onTouch
 * on the body area closes the popup on a tap or opens the chapter list on a rightward swipe. The
 * source and bookmarks fields hold the current chapter and the bookmarks on the visible page, and
 * are reloaded after every change.
 */
package com.android.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.mellevia.reader.activity.ChapterListActivity;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.List;

public class ReadToolsPopup extends PopupWindow implements View.OnClickListener, View.OnTouchListener {

    private final static String TAG = ReadToolsPopup.class.getName();

    private ImageView catalogIcon;

    private ImageView bookmarkIcon;
    private ImageView cacheIcon;

    private View topLine;
    private View rightLine;
    private View navBottom;
    private View toolBack;
    private ImageView backIcon;
    private View textSizeView;
    private ImageView textSizeIcon;
    private View bgColorView;
    private ImageView bgColorIcon;
    private View dayNightView;
    private ImageView dayNightIcon;
    private View moreView;
    private ImageView moreIcon;
    /**
     * Cache button; onClick only acts on it for online books.
     */
    private View cacheView;

    private Context context;
    private PageFlipView readContext;
    /**
     * The book given at construction. Bookmark and chapter lookups use its offset, position and
     * chapter index as they stand on this object.
     */
    private BookInfo bookItem;
    /**
     * Bookmarks overlapping the visible page, as found by the last refreshBookmarkState that
     * located a chapter; a bookmark tap on a selected icon deletes exactly this list.
     */
    private List<Bookmark> bookmarks;
    /**
     * The current chapter record; it may be null when no chapter is found, and bookmark handling
     * is skipped in that case.
     */
    private ChapterInfo source;

    /**
     * Used only to delay dismissal until the exit animations have played.
     */
    private Handler handler = new Handler();

    public ReadToolsPopup(Context context, BookInfo bookItem, PageFlipView readContext) {
        super(context);
        this.bookItem = bookItem;
        this.context = context;
        this.readContext = readContext;
        // The content fills the screen, and touches on the body area go to onTouch for the tap and
        // swipe handling.
        setContentView(View.inflate(context, R.layout.popwindow_read_tools, null));
        setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getContentView().findViewById(R.id.body_view).setOnTouchListener(this);
        setBackgroundDrawable(null);

        bindViews();

        // Replaces the style bindViews just applied with day resources; showAtLocation applies the
        // real night flag again each time the popup is shown.
        applyNightStyle(false);
    }

    /**
     * In night style the day/night icon shows the day image and in day style it shows the night
     * image.
     */
    private void applyNightStyle(boolean night) {
        if (night) {
            topLine.setBackgroundResource(R.color.night_bottom_line);
            rightLine.setBackgroundResource(R.color.night_bottom_line);
            navBottom.setBackgroundResource(R.color.night_bottom_bg);
            catalogIcon.setImageResource(R.mipmap.readpage_catalogou_night);
            bookmarkIcon.setImageResource(R.drawable.readpage_bookmark_selector_night);

            backIcon.setImageResource(R.mipmap.readpage_back_night);
            textSizeIcon.setImageResource(R.mipmap.readpage_font_size_night);
            bgColorIcon.setImageResource(R.mipmap.readpage_screen_light_night);
            dayNightIcon.setImageResource(R.mipmap.readpage_mode_day);
            moreIcon.setImageResource(R.mipmap.readpage_more_night);
            cacheIcon.setImageResource(R.mipmap.chapter_cache_neight);
        } else {
            topLine.setBackgroundResource(R.color.read_toolbar_divider);
            rightLine.setBackgroundResource(R.color.read_toolbar_divider);
            navBottom.setBackgroundResource(R.color.day_bottom_bg);
            bookmarkIcon.setImageResource(R.drawable.readpage_bookmark_selector);
            catalogIcon.setImageResource(R.mipmap.readpage_catalogou_day);

            backIcon.setImageResource(R.mipmap.readpage_back_day);
            textSizeIcon.setImageResource(R.mipmap.readpage_font_size_day);
            bgColorIcon.setImageResource(R.mipmap.readpage_screen_light_day);
            dayNightIcon.setImageResource(R.mipmap.readpage_mode_night);
            moreIcon.setImageResource(R.mipmap.readpage_more_day);
            cacheIcon.setImageResource(R.mipmap.chapter_cache_day);
        }
    }

    /**
     * Online books look the chapter up by book id, mapping id and chapter index, and local books
     * by book id and chapter index; the result may be null.
     */
    private void loadSource() {
        if (bookItem != null && bookItem.isOnline()) {
            source = ChapterDao.getInstance(context).findChapter(bookItem.getBookId(), bookItem.getMappingId(), bookItem.getChapterIndex());
        } else {
            source = ChapterDao.getInstance(context).findLocalChapter(bookItem.getBookId(), bookItem.getChapterIndex());
        }
    }

    /**
     * The layout must hold every id used here with the cast types; every clickable view reports to
     * this object's onClick.
     */
    private void bindViews() {
        View root = getContentView();

        topLine = root.findViewById(R.id.top_line);
        rightLine = root.findViewById(R.id.right_line);
        navBottom = root.findViewById(R.id.nav_bottom);

        catalogIcon = (ImageView) root.findViewById(R.id.catalogou);
        catalogIcon.setOnClickListener(this);

        bookmarkIcon = (ImageView) root.findViewById(R.id.bookmark);
        bookmarkIcon.setOnClickListener(this);

        toolBack = root.findViewById(R.id.read_tool_back);
        toolBack.setOnClickListener(this);
        backIcon = (ImageView) root.findViewById(R.id.read_tool_back_img);

        textSizeView = root.findViewById(R.id.change_text_size);
        textSizeView.setOnClickListener(this);
        textSizeIcon = (ImageView) root.findViewById(R.id.change_text_size_img);

        bgColorView = root.findViewById(R.id.change_bg_color);
        bgColorView.setOnClickListener(this);
        bgColorIcon = (ImageView) root.findViewById(R.id.change_bg_color_img);

        dayNightView = root.findViewById(R.id.change_day_night);
        dayNightView.setOnClickListener(this);
        dayNightIcon = (ImageView) root.findViewById(R.id.change_day_night_img);

        moreView = root.findViewById(R.id.read_tool_more);
        moreView.setOnClickListener(this);
        moreIcon = (ImageView) root.findViewById(R.id.read_tool_more_img);

        cacheView = root.findViewById(R.id.cache_chapter);
        cacheView.setOnClickListener(this);
        cacheIcon = (ImageView) root.findViewById(R.id.cache_chapter_img);
        
        applyNightStyle(ReaderDataStore.ReaderSettings.nightMode);
    }

    /**
     * 刷新书签显示状态
     */
    private void refreshBookmarkState() {
        loadSource();
        // 更新标签按钮
        if (source != null) {
            bookmarks = null;
            if (bookItem.isOnline()) {
                bookmarks = BookmarkManager.getInstance(context).queryBookmarks(bookItem.getMappingId(),
                                                                                bookItem.getOffset(),
                                                                                bookItem.getPosition(),
                                                                                bookItem.getPosition()
                                                                                        + readContext.getPageText().length());
            } else {
                bookmarks = BookmarkManager.getInstance(context).queryBookmarks(bookItem.getBookId(), bookItem.getOffset(),
                                                                                bookItem.getPosition(),
                                                                                bookItem.getPosition()
                                                                                        + readContext.getPageText().length());
            }
            if (bookmarks != null && bookmarks.size() > 0) {
                bookmarkIcon.setSelected(true);
            } else {
                bookmarkIcon.setSelected(false);
            }
        } else {
            bookmarkIcon.setSelected(false);
        }
    }

    /**
     * The bar and side icons animate out first, and dismiss is posted 200 ms later so that it does
     * not cut those animations short.
     */
    public void dismissWithAnimation() {
        navBottom.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_out_to_bottom));
        catalogIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_out_fromright_anim));
        bookmarkIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_out_fromleft_anim));

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismiss();
            }
        }, 200);
        System.gc();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.catalogou: {
            // Passes the book id, mapping id and current chapter index, with request code 100, the
            // same code the swipe in onTouch uses.
            Intent intent = new Intent(context, ChapterListActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", bookItem.getBookId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", bookItem.getMappingId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_index", bookItem.getChapterIndex());
            ((Activity) context).startActivityForResult(intent, 100);
            ((Activity) context).overridePendingTransition(R.anim.activity_translate_in_from_left,
                                                           R.anim.activity_open_exit_default);
        }
            break;

        case R.id.bookmark: {
            loadSource();
            // 更新标签按钮
            if (source != null) {
                // A selected icon means the last refresh found bookmarks on this page, and all of
                // them are deleted together. Otherwise a new bookmark is stored with the chapter
                // title, the visible page text and the current time in seconds.
                if (bookmarkIcon.isSelected()) {
                    BookmarkManager.getInstance(context).deleteBookmarks(bookmarks);
                } else {
                    Bookmark bookmark = new Bookmark(null, bookItem.getBookId(), bookItem.getBookCover(), bookItem.getOffset(),
                                                     bookItem.getPosition(), source.getTitle(), readContext.getPageText(),
                                                     DateUtils.currentTimeSeconds(), bookItem.getMappingId());
                    BookmarkManager.getInstance(context).insertBookmark(bookmark);
                }
                // The icon, and the list the next delete takes, are read back from the store.
                refreshBookmarkState();
            }
        }
            break;

        case R.id.read_tool_back: {
            // Closes the popup and then finishes the host, so the context must be an Activity.
            dismiss();
            ((Activity) context).finish();
        }
            break;

        case R.id.change_text_size: {
            // The font dialog is anchored at the tapped button.
            FontSettingsDialog.createDialog(context, readContext).showAtBottom(view);
        }
            break;

        case R.id.cache_chapter: {
            // For local books this tap does nothing. The range logic in the listener matches the
            // more-settings dialog, but this popup stays open once caching starts.
            if (bookItem.isOnline()) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Re-reads the book from BookDao by the reading view's id to get the
                        // current chapter count and index.
                        BookInfo bookItem = BookDao.getInstance(context).findById(readContext.getvCurBookInfo().bookId);
                        int chapterIndex;
                        int startChapter = 0;
                        int endChapter = 0;
                        switch (which) {
                        case 0:
                            // 缓存全本
                            chapterIndex = 0;
                            startChapter = 0;
                            endChapter = bookItem.getChapterCount();
                            break;

                        case 1:
                            // 缓存后面50章
                            chapterIndex = bookItem.getChapterIndex();
                            startChapter = bookItem.getChapterIndex();
                            // Caps the end at the chapter count: from index 120 of 150 the end is
                            // 150, and from index 10 it is 60.
                            if (startChapter + 50 <= bookItem.getChapterCount())
                                endChapter = startChapter + 50;
                            else
                                endChapter = bookItem.getChapterCount();
                            break;

                        case 2:
                            // 缓存剩余章节
                            chapterIndex = bookItem.getChapterIndex();
                            startChapter = bookItem.getChapterIndex();
                            endChapter = bookItem.getChapterCount();
                            break;
                        default:
                            // Other positions leave start and end at 0.
                            chapterIndex = 0;
                            break;
                        }

                        // 开始缓存
                        DownloadChaptersTask.cancelDownload();
                        ChapterCacheManager.stop();

                        // When a record for the mapping id exists, the first one gets the new
                        // range; otherwise one is inserted with the current time for both
                        // timestamps.
                        List<BookInfo2> books = CacheDbManager.getInstance(context).findByMappingId(bookItem.getMappingId());
                        if (books != null && books.size() > 0) {
                            BookInfo2 bookInfo = books.get(0);
                            bookInfo.setStartChapter(startChapter);
                            bookInfo.setEndChapter(endChapter);
                            bookInfo.setChapterIndex(chapterIndex);
                            CacheDbManager.getInstance(context).update(bookInfo);
                            ChapterCacheManager chapterCacheManager = new ChapterCacheManager(context, bookInfo);
                            chapterCacheManager.start();
                        } else {
                            BookInfo2 bookInfo = new BookInfo2(null, bookItem.getBookId(), bookItem.getBookName(),
                                                               bookItem.getBookCover(), startChapter, endChapter, chapterIndex, 1,
                                                               DateUtils.currentTimeSeconds(), DateUtils.currentTimeSeconds(),
                                                               bookItem.getMappingId());
                            CacheDbManager.getInstance(context).insert(bookInfo);
                            ChapterCacheManager chapterCacheManager = new ChapterCacheManager(context, bookInfo);
                            chapterCacheManager.start();
                        }
                    }
                };

                final String chapter[] = { "缓存全本", "缓存后面50章", "缓存剩余章节" };
                new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("缓存章节").setItems(chapter, dialogListener)
                                                                               .setNegativeButton("取消", null).show();
            }
        }
            break;

        case R.id.change_bg_color: {
            BrightnessDialog.createDialog(context, readContext).showAtBottom(view);
        }
            break;

        case R.id.change_day_night: {
            // After the toggle, the toolbar is restyled from the flag the helper left and the
            // bookmark icon is recomputed.
            ReaderSettingsHelper.toggleNightMode(true, true, (Activity) context, readContext);
            applyNightStyle(ReaderDataStore.ReaderSettings.nightMode);
            refreshBookmarkState();
        }
            break;

        case R.id.read_tool_more: {
            // The more dialog shares this popup's reading view and is positioned relative to the
            // tapped button.
            ReadToolsMoreDialog.create(context, readContext).showNearView(view);
        }
            break;
        }
    }

    /**
     * X coordinates in pixels, truncated, of the last down and up on the body area.
     */
    int touchDownX = 0;
    int touchUpX = 0;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) event.getX();
            // Consuming the down event is what lets the matching up event reach this listener.
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            touchUpX = (int) event.getX();

            // A leftward move of more than 30 px is ignored. A rightward move of more than 30 px
            // opens the chapter list, and anything smaller counts as a tap that closes the
            // toolbar. Down 100 and up 200 opens the list, down 100 and up 110 closes the toolbar,
            // and down 200 and up 100 does nothing.
            if (touchDownX - touchUpX <= 30) {
                // 往右显示侧边栏
                if (touchUpX - touchDownX > 30) {
                    Intent intent = new Intent(context, ChapterListActivity.class);
                    intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", bookItem.getBookId());
                    intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", bookItem.getMappingId());
                    intent.putExtra("com.xunkanxiaoshuo.mfxssc.chapter_index", bookItem.getChapterIndex());
                    ((Activity) context).startActivityForResult(intent, 100);
                    ((Activity) context).overridePendingTransition(R.anim.activity_translate_in_from_left,
                                                                   R.anim.activity_open_exit_default);
                    return true;
                }

                // 轻点关闭工具栏
                dismissWithAnimation();
            }
        }
        // Moves, cancels and ignored leftward swipes fall through unconsumed.
        return false;
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        super.showAtLocation(parent, gravity, x, y);

        // Loads the chapter and sets the bookmark icon for the visible page.
        refreshBookmarkState();

        try {
            // Loads the chapter again, with any exception only printed so that the show can
            // continue.
            loadSource();
        } catch (Exception e) {
            e.printStackTrace();
        }

        applyNightStyle(ReaderDataStore.ReaderSettings.nightMode);
        navBottom.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_in_from_bottom));
        catalogIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_in_fromleft_anim));
        bookmarkIcon.startAnimation(AnimationUtils.loadAnimation(context, R.anim.translate_in_fromright_anim));
        // When AppPrefs.markReadHelpTwoShown returns true, the method ends here; otherwise a help
        // dialog is created and shown over the toolbar.
        if (AppPrefs.markReadHelpTwoShown(context))
            return;
        HelpDialog helpDialog = new HelpDialog(context, 11);
        helpDialog.show();
    }
}
