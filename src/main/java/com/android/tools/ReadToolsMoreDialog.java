/*
 * A bottom-anchored dialog of extra reading settings. It has three segmented controls for
 * page-turn style, typesetting theme and font-size mode, and a row of icons for the book's sites,
 * chapter caching, a simplified toggle and opening the chapter's source address in a browser.
 * create stores the reading view in a static field, and showNearView then themes the dialog,
 * selects each segment from ReaderDataStore.ReaderSettings, positions the window and shows it.
 * Segment changes arrive in onCheckedChanged and are written through ReaderSettingsHelper against
 * that stored view. Icon taps arrive in onClick, so the static view must be set before any handler
 * that uses it runs.
 */
package com.android.tools;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellevia.reader.activity.BookSitesActivity;
import com.mellevia.reader.activity.ReadTextActivity;
import com.mellevia.reader.widget.SegmentButton;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.List;

public class ReadToolsMoreDialog extends Dialog implements View.OnClickListener, SegmentButton.OnCheckedChangeListener {

    /**
     * Its background is recolored by applyTheme on every show.
     */
    private View rootView;

    // 翻页类型
    private SegmentButton turnPageType;

    // 排版类型
    private SegmentButton typesettingType;

    // 字体类型
    private SegmentButton fontSizeType;

    // 在线阅读
    private View onlineWrapper;
    /**
     * These four icons make up the online row; each gets a day or night selector from applyTheme
     * and is handled in onClick.
     */
    private ImageView bookSiteIcon;
    private ImageView cacheIcon;
    private ImageView simplifiedIcon;
    private ImageView webIcon;

    /**
     * Recolored by applyTheme; dividerThree is also hidden by showNearView together with the
     * online row.
     */
    private View dividerOne;
    private View dividerTwo;
    private View dividerThree;

    private Context context;
    /**
     * Static, so it is shared by every instance; a later create or setReadContext replaces the
     * view that earlier dialogs act on as well.
     */
    private static PageFlipView readContext;

    /**
     * The layout is inflated and bound here, so every view field is non-null once construction
     * returns; back and outside touches both close the dialog.
     */
    public ReadToolsMoreDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        setContentView(R.layout.dlg_read_tools_more);
        bindViews();

        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Records the event, builds the dialog with the reading theme and stores the reading view, but
     * does not show it; the caller must follow with showNearView.
     */
    public static ReadToolsMoreDialog create(Context context, PageFlipView readTextView) {
        PageTracker.onEvent(context, "themeMode");

        ReadToolsMoreDialog dialog = new ReadToolsMoreDialog(context, R.style.AppReadTheme);
        ReadToolsMoreDialog.setReadContext(readTextView);

        return dialog;
    }

    public static void setReadContext(PageFlipView readContext) {
        ReadToolsMoreDialog.readContext = readContext;
    }

    /**
     * The layout must hold every id used here with the cast types. All three segments share this
     * object as listener, and onCheckedChanged tells them apart by parent id.
     */
    private void bindViews() {
        rootView = findViewById(R.id.root_view);

        dividerOne = findViewById(R.id.divider_one);
        dividerTwo = findViewById(R.id.divider_two);
        dividerThree = findViewById(R.id.divider_three);

        turnPageType = (SegmentButton) findViewById(R.id.turn_page_type);
        turnPageType.setOnCheckedChangeListener(this);

        typesettingType = (SegmentButton) findViewById(R.id.typesetting_type);
        typesettingType.setOnCheckedChangeListener(this);

        fontSizeType = (SegmentButton) findViewById(R.id.font_size_type);
        fontSizeType.setOnCheckedChangeListener(this);

        onlineWrapper = findViewById(R.id.online_wrapper);
        bookSiteIcon = (ImageView) findViewById(R.id.readpage_booksite);
        bookSiteIcon.setOnClickListener(this);
        cacheIcon = (ImageView) findViewById(R.id.readpage_cache);
        cacheIcon.setOnClickListener(this);
        simplifiedIcon = (ImageView) findViewById(R.id.readpage_simplified);
        simplifiedIcon.setOnClickListener(this);
        webIcon = (ImageView) findViewById(R.id.readpage_web);
        webIcon.setOnClickListener(this);
    }

    /**
     * Reads nightMode each time it is called rather than once, so showNearView calls it before
     * every show to follow a day/night switch made since the last show.
     */
    public void applyTheme() {
        if (ReaderDataStore.ReaderSettings.nightMode) {
            rootView.setBackgroundResource(R.color.night_bottom_bg);
            bookSiteIcon.setImageResource(R.drawable.readpage_booksite_selector_night);
            cacheIcon.setImageResource(R.drawable.readpage_cache_selector_night);
            simplifiedIcon.setImageResource(R.drawable.readpage_simplified_selector_night);
            webIcon.setImageResource(R.drawable.readpage_web_selector_night);

            dividerOne.setBackgroundResource(R.color.read_toolbar_divider_night);
            dividerTwo.setBackgroundResource(R.color.read_toolbar_divider_night);
            dividerThree.setBackgroundResource(R.color.read_toolbar_divider_night);
        } else {
            rootView.setBackgroundResource(R.color.white);
            bookSiteIcon.setImageResource(R.drawable.readpage_booksite_selector);
            cacheIcon.setImageResource(R.drawable.readpage_cache_selector);
            simplifiedIcon.setImageResource(R.drawable.readpage_simplified_selector);
            webIcon.setImageResource(R.drawable.readpage_web_selector);

            dividerOne.setBackgroundResource(R.color.read_toolbar_divider);
            dividerTwo.setBackgroundResource(R.color.read_toolbar_divider);
            dividerThree.setBackgroundResource(R.color.read_toolbar_divider);
        }
    }

    public void showNearView(View nearView) {
        applyTheme();

        // The online row and the third divider are hidden on every show.
        onlineWrapper.setVisibility(View.GONE);
        dividerThree.setVisibility(View.GONE);

        // Item 1 stands for a custom font size and item 0 for a preset one, matching the two cases
        // of the font-size branch below.
        fontSizeType.onClick(fontSizeType.getItem(ReaderDataStore.ReaderSettings.fontCustom ? 1 : 0));
        // Maps the stored settings back to a page-turn item. With readMode 0 and gestureType 1 the
        // item is 2, with readMode 0 and any other gesture it is 0, and any nonzero readMode gives
        // 1. For example readMode 0 with gestureType 2 selects item 0.
        if (ReaderDataStore.ReaderSettings.readMode == 0) {
            if (ReaderDataStore.ReaderSettings.gestureType == 1) {
                turnPageType.onClick(turnPageType.getItem(2));
            } else {
                turnPageType.onClick(turnPageType.getItem(0));
            }
        } else {
            turnPageType.onClick(turnPageType.getItem(1));
        }

        // The stored theme style type is used directly as the item index; onCheckedChanged acts on
        // indices 0 to 3.
        typesettingType.onClick(typesettingType.getItem(ReaderDataStore.ReaderSettings.themeStyleType));

        // Wrap-content sizing lets the layout decide the window size before the gravity offsets
        // below are applied.
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        android.view.WindowManager.LayoutParams wl = getWindow().getAttributes();
        wl.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // With LEFT gravity, x is measured from the left edge, and subtracting a 220dp width then
        // halving centers a window that wide. At 1080 px wide and density 3 this gives (1080 -
        // 660) / 2 = 210.
        wl.x = (int) ((DisplayUtils.getScreenWidth(context) - 220 * DisplayUtils.getDensity(context)) / 2);
        // With BOTTOM gravity, y is measured up from the bottom edge. It adds 50dp plus 20 px to
        // the anchor's Y, so an anchor at Y 0 on a density-3 screen gives 0 + 150 + 20 = 170.
        wl.y = (int) (nearView.getY() + 50 * DisplayUtils.getDensity(context) + 20);

        getWindow().setAttributes(wl);
        getWindow().setWindowAnimations(R.style.scalefrom_center_anim);

        show();
    }

    @Override
    public void onCheckedChanged(View parent, int index, TextView item) {
        // Dispatches on the id of the segmented control that changed; the index is the item
        // position within that control.
        switch (parent.getId()) {
        case R.id.turn_page_type: {
            switch (index) {
            case 0:
                // Each index writes its own read mode, gesture type and animation values, and only
                // index 1 also sets pageAnim. These values are mapped back to an index in
                // showNearView.
                ReaderSettingsHelper.setReadMode(0, readContext);
                ReaderSettingsHelper.setGestureType(2);
                readContext.setTurnPageAnim(false);
                break;

            case 1:
                ReaderSettingsHelper.setReadMode(1, readContext);
                ReaderSettingsHelper.setGestureType(0);
                ReaderSettingsHelper.setPageAnim(2);
                readContext.setTurnPageAnim(false);
                break;

            case 2:
                ReaderSettingsHelper.setReadMode(0, readContext);
                ReaderSettingsHelper.setGestureType(1);
                readContext.setTurnPageAnim(true);
                break;

            default:
                break;
            }
        }
            break;

        case R.id.typesetting_type: {
            switch (index) {
            // Each index is passed straight through as the theme index; indices outside 0 to 3
            // change nothing.
            case 0:
                ReaderSettingsHelper.applyThemeIndex(0, readContext);
                break;
            case 1:
                ReaderSettingsHelper.applyThemeIndex(1, readContext);
                break;
            case 2:
                ReaderSettingsHelper.applyThemeIndex(2, readContext);
                break;
            case 3:
                ReaderSettingsHelper.applyThemeIndex(3, readContext);
                break;
            }
        }
            break;

        case R.id.font_size_type: {
            switch (index) {
            case 0: {
                // Compares the stored height with 16, 20 and 24dp truncated to whole pixels; at
                // density 2.75 these are 44, 55 and 66. Every branch clears fontCustom, and only a
                // height matching none of the three is reset to 20dp.
                int fontSize = ReaderDataStore.ReaderSettings.fontHeight;
                if (fontSize == (int) (16 * DisplayUtils.getDensity(context))) {
                    ReaderDataStore.ReaderSettings.fontCustom = false;
                } else if (fontSize == (int) (20 * DisplayUtils.getDensity(context))) {
                    ReaderDataStore.ReaderSettings.fontCustom = false;
                } else if (fontSize == (int) (24 * DisplayUtils.getDensity(context))) {
                    ReaderDataStore.ReaderSettings.fontCustom = false;
                } else {
                    ReaderDataStore.ReaderSettings.fontCustom = false;
                    ReaderSettingsHelper.adjustFontSize((int) (20 * DisplayUtils.getDensity(context)), false, readContext);
                }

            }
                break;

            case 1: {
                // Choosing custom only sets the flag; the current font height is left as it is.
                ReaderDataStore.ReaderSettings.fontCustom = true;
            }
                break;

            default:
                break;
            }
        }
            break;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.readpage_booksite: {
            Intent intent = new Intent(context, BookSitesActivity.class);
            // The current book's id comes from the stored reading view, and the dialog closes
            // after the activity is started.
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bookid", readContext.getvCurBookInfo().bookId);
            context.startActivity(intent);
            dismiss();
        }
            break;

        case R.id.readpage_cache: {
            // Runs after the user picks an entry from the list built below; which is the position
            // in that label array.
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Re-reads the book from BookDao by id so the chapter count and reading index
                    // are current rather than taken from the reading view.
                    BookInfo bookItem = BookDao.getInstance(context).findById(readContext.getvCurBookInfo().bookId);
                    int chapterIndex;
                    int startChapter = 0;
                    int endChapter = 0;
                    switch (which) {
                    case 0:
                        // 缓存全本
                        chapterIndex = 0;
                        startChapter = 0;
                        // The whole book, from chapter 0 up to the chapter count, with the cache
                        // cursor at the start.
                        endChapter = bookItem.getChapterCount();
                        break;

                    case 1:
                        // 缓存后面50章
                        chapterIndex = bookItem.getChapterIndex();
                        startChapter = bookItem.getChapterIndex();
                        // Caps the end at the chapter count: from index 120 of 150 chapters, 170
                        // exceeds 150 so the end is 150; from index 10 the end is 60.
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
                        // Any other position leaves start and end at 0.
                        chapterIndex = 0;
                        break;
                    }

                    // 开始缓存
                    DownloadChaptersTask.cancelDownload();
                    ChapterCacheManager.stop();

                    // When a cache record for the mapping id exists, the first one is updated in
                    // place with the new range; otherwise a new record is inserted. Either way a
                    // fresh ChapterCacheManager is started on the stored record.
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
                        // Both timestamp arguments take the current time in seconds.
                        BookInfo2 bookInfo = new BookInfo2(null, bookItem.getBookId(), bookItem.getBookName(),
                                                           bookItem.getBookCover(), startChapter, endChapter, chapterIndex, 1,
                                                           DateUtils.currentTimeSeconds(), DateUtils.currentTimeSeconds(),
                                                           bookItem.getMappingId());
                        CacheDbManager.getInstance(context).insert(bookInfo);
                        ChapterCacheManager chapterCacheManager = new ChapterCacheManager(context, bookInfo);
                        chapterCacheManager.start();
                    }
                    // Closes this settings dialog once caching has been started.
                    dismiss();
                }
            };

            // The label order must match the which cases 0 to 2 in the listener above.
            final String chapter[] = { "缓存全本", "缓存后面50章", "缓存剩余章节" };
            new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("缓存章节").setItems(chapter, dialogListener)
                                                                           .setNegativeButton("取消", null).show();
        }
            break;

        case R.id.readpage_simplified: {
            BookDao bookDao = BookDao.getInstance(context);
            BookInfo bookItem = bookDao.findById(readContext.getvCurBookInfo().bookId);
            // Any value other than 1 becomes 1, and 1 becomes 0; the change is saved before the
            // activity re-renders from it.
            if (bookItem.getSimplified() == 1)
                bookItem.setSimplified(0);
            else
                bookItem.setSimplified(1);
            bookItem.save();

            ((ReadTextActivity) context).setPageMode(bookItem.getSimplified());

            // The context must be a ReadTextActivity, since both calls here cast it. After the
            // mode change the view scrolls to the top and the reading percentage is recomputed
            // from the saved offset and position.
            readContext.scrollToTop();
            ((ReadTextActivity) context).computePercent(bookItem.getOffset(), bookItem.getPosition());
        }
            break;

        case R.id.readpage_web: {
            // A failed lookup, a missing chapter, a bad address or no app that can open it all end
            // in the catch, which shows a toast; the dialog is dismissed in both cases.
            try {
                BookDao bookDao = BookDao.getInstance(context);
                BookInfo bookItem = bookDao.findById(readContext.getvCurBookInfo().bookId);
                ChapterInfo chapterInfo = ChapterDao.getInstance(context).findChapter(bookItem.getBookId(),
                                                                                       bookItem.getMappingId(),
                                                                                       bookItem.getChapterIndex());

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(chapterInfo.getUrl()));
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                ToastUtil.showToast(context, "源地址打开失败");
            }
            dismiss();
        }
            break;
        }
    }
}
