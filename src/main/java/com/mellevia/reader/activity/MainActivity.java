/*
 * Builds the app's main bookshelf screen. It has a grid of saved books, a header strip of recently
 * read covers with a blurred backdrop, and a drag-open side menu whose closed state is covered by
 * a blurred snapshot. refreshBookShelf reloads both the grid and the header from BookDao. It runs
 * when the screen is created, on every resume after the first, and when a status-change broadcast
 * arrives. Opening a book plays a BookView animation from the tapped cover, and onBookAnimationEnd
 * then starts the reader. A Handler debounces the blur work and cycles a placeholder entry's cover
 * every second until the screen pauses or is destroyed.
 */
package com.mellevia.reader.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.android.tools.AdDispatcher;
import com.android.tools.ApiUrls;
import com.android.tools.PageTracker;
import com.android.tools.Advertisement;
import com.android.tools.BitmapUtils;
import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.BookListResponse;
import com.android.tools.BookshelfAdapter;
import com.android.tools.Book;
import com.android.tools.ChapterInfo;
import com.android.tools.ChapterDao;
import com.android.tools.CommonParams;
import com.android.tools.DateUtils;
import com.android.tools.FileNameUtil;
import com.android.tools.GzipStringRequest;
import com.android.tools.HelpDialog;
import com.android.tools.ImageBlurUtils;
import com.android.tools.ImageLoader2;
import com.android.tools.InterstitialAdManager;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.JsonParser;
import com.android.tools.NativeInterstitialAd;
import com.android.tools.RateUtils;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.tools.StartupTask;
import com.google.gson.reflect.TypeToken;
import com.android.tools.UpdateChecker;
import com.android.tools.ViewAlphaUtils;
import com.android.tools.AppPrefs;
import com.android.tools.DisplayUtils;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;
import com.mellevia.reader.widget.DragLayout;
import com.mellevia.reader.widget.DragRelativeLayout;
import com.mellevia.reader.widget.IndexBookShelf;
import com.mellevia.reader.widget.bookview.BookView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, IndexBookShelf.IndexBookShelfListener, BookView.BookViewListener {

    /**
     * Used as the Volley request tag for every request queued here.
     */
    final private String tag =this.getClass().getName();
    /**
     * Filled by refreshBookShelf with at most four entries. The header cover views are added in
     * reverse order of this list, so shelf indexes are mapped back through size-1-index.
     */
    private List<BookInfo> recentBooks;
    private Context context;
    private BookshelfAdapter bookShelfAdapter;
    private GridViewWithHeaderAndFooter bookGridView;
    private DragLayout dragLayout;
    private View catalogButton;
    private View navTopView;
    private ImageView blurImageView;
    private IndexBookShelf topBookShelf;
    private View headerView;
    private View emptyRecentView;
    /**
     * Static, so the last created activity's animated book view is reachable from outside the
     * instance.
     */
    public static BookView bookView;
    private View adWrapper,cacheWrapper, bookinWrapper, settingWrapper, adviseWrapper, voteWrapper;
    private DragRelativeLayout dragBodyLayout;
    private ImageView coverImageView;
    private ImageView bookDeleteIcon;

    /**
     * True when the animation was started from the header shelf and false when it was started from
     * the grid. onBookAnimationEnd reads it to decide whether to park the BookView back over the
     * header.
     */
    private boolean openedFromShelf;
    private List<String> importFileNames;
    /**
     * importIndex counts ticks of message 2001, and importFileCount is the divisor used to wrap
     * it. It is reset to 1 before parsing so the modulo never divides by zero.
     */
    private int importIndex = 0, importFileCount = 1;
    /**
     * One instance reused for the placeholder grid entry (book id -20). Message 2001 changes its
     * file type in place, so adapter refreshes pick up the new cover without re-adding it.
     */
    private BookInfo currentImportBook=new BookInfo();
    private Advertisement pendingImport;
    /**
     * Lets onResume skip its refresh on the very first resume, because onCreate has just refreshed
     * the shelf.
     */
    private boolean firstResume=true;
    private float headerScrollAlpha=0;


    /**
     * Message 1000 rebuilds the blurred menu cover, 2000 builds the placeholder entry from
     * pendingImport, and 2001 advances that entry's cover once a second. Returning false lets the
     * Handler's own handleMessage run too, which does nothing here.
     */
    private Handler uiHandler= new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch(msg.what){
                case 1000:
                    // Captures the drag body at half scale and blurs it with radius 20 off the UI
                    // thread. The callback replaces the cover image that fades in while the menu
                    // is dragged.
                    Bitmap snapshot = BitmapUtils.captureView(dragBodyLayout, 0.5f);
                    ImageBlurUtils.blurAsync(MainActivity.this, snapshot, 20,
                            new ImageBlurUtils.BlurCallback() {
                                @Override
                                public void onResult(Bitmap blurred) {
                                    coverImageView.setImageBitmap(blurred);
                                }
                            });
                    break;
                case 2000:
                    // Requires both a pending item and a non-empty covers JSON array; otherwise
                    // the message is a no-op.
                    if(pendingImport!=null && !TextUtils.isEmpty(pendingImport.getCoversJson())){
                        try{
                            importIndex=0;
                            importFileCount=1;
                            // Parses the covers JSON as a list of strings, and each string is
                            // later used as the entry's file type. Parse failures fall into the
                            // catch below and add nothing to the shelf.
                            importFileNames=new JsonParser()
                                    .fromJson(pendingImport.getCoversJson(), new TypeToken<List<String>>(){}.getType());
                            if(importFileNames!=null){
                                importFileCount=importFileNames.size();
                                if(importFileCount>0){
                                    currentImportBook.setFileType(importFileNames.get(0));
                                    currentImportBook.setBookName(pendingImport.getName());
                                    currentImportBook.setShelfDesc(pendingImport.getShelfDesc());
                                    // Read progress -1, id -20 and offline flag mark this as a
                                    // placeholder. The grid's click handler routes id -20 to
                                    // AdDispatcher, and the long-click handler refuses to delete
                                    // it.
                                    currentImportBook.setReadProgress(-1d);
                                    currentImportBook.setUpdateMode(false);
                                    currentImportBook.setBookId(-20L);
                                    currentImportBook.setOnlineFlag(false);
                                    currentImportBook.setLastReadTime(0l);
                                    currentImportBook.setChapterCount(0);
                                    currentImportBook.setReadIndex(0);
                                    bookShelfAdapter.addBook(currentImportBook);
                                    AdDispatcher.getInstance(MainActivity.this).reportAdGids(pendingImport.getAppId());
                                    // Starts the cover rotation right after the entry appears.
                                    uiHandler.sendEmptyMessage(2001);
                                }
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2001:
                    try{
                        importIndex++;
                        // Wraps with modulo. For example, with 3 names the ticks pick names 1, 2,
                        // 0, 1 and so on. Any exception, such as a null name list, is caught and
                        // stops the loop because nothing is reposted.
                        currentImportBook.setFileType(importFileNames.get(importIndex%importFileCount));
                        bookShelfAdapter.refresh();
                        // Removes any queued tick before posting the next one, so only one 2001 is
                        // ever pending and the period stays at one second.
                        uiHandler.removeMessages(2001);
                        uiHandler.sendEmptyMessageDelayed(2001,1000);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Posts the unfollow call for the given id with the shared common parameters. Both listeners
     * are empty, so the result is not checked and local deletion does not wait on it.
     */
    private void requestUnfollow(Integer bookId){
        Map<String,String> params= CommonParams.buildCommonParams();
        GzipStringRequest request=new GzipStringRequest(Request.Method.POST, ApiUrls.unfollowBookV3Url+bookId, params,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        RequestHelper.addRequest(request, tag);
    }

    /**
     * Fetches the default book list for the user's gender and saves it as online books. The
     * finally block refreshes the shelf and records that defaults were loaded. This happens after
     * a parse error as well as after success.
     */
    private void syncBookShelf(){
        LoadingDialogUtils.showLoadingDialog(context);
        Map<String,String> params= CommonParams.buildCommonParams();
        GzipStringRequest request=new GzipStringRequest(Request.Method.GET,
                ApiUrls.defaultBooksV3Url+AppPrefs.getUserGender(context).toString(),
                params,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    BookListResponse resp=new JsonParser().fromJson(response,BookListResponse.class);
                    // Returning here still runs the finally block, so the shelf is refreshed and
                    // the flag set even when the server sends no books.
                    if(resp.getData().size()<=0){
                        LoadingDialogUtils.dismissLoadingDialogDelayed();
                        return;
                    }
                    List<BookInfo> remoteBooks=new ArrayList<>();
                    for(Book oBook:resp.getData()){
                        // Maps each server book into a BookInfo with a fixed category label, the
                        // online flag set to true, and the current time in seconds. A state text
                        // equal to either of the two listed strings gives status 0, and any other
                        // text gives 1.
                        remoteBooks.add(new BookInfo(null,oBook.getId(),oBook.getMappingId(),
                                oBook.getName(),oBook.getAuthor(),oBook.getIntro(),oBook.getCategory(),"在线",null,null,null,
                                oBook.getCover(),true,
                                ("连载中".equals(oBook.getStateText()) || "连载".equals(oBook.getStateText()))?0:1,
                                0,0,1,0,0.0,0,0,0,false,1,0l,0,DateUtils.currentTimeSeconds()));
                    }
                    // The save must finish before the finally block's refreshBookShelf, which
                    // reads the books back from the same DAO.
                    BookDao.getInstance(context).saveBooks(remoteBooks);
                } catch(Exception e){
                    e.printStackTrace();
                }finally{
                    LoadingDialogUtils.dismissLoadingDialogDelayed();
                    refreshBookShelf();
                    AppPrefs.setDefaultBooksHad(context,true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        RequestHelper.addRequest(request, tag);
    }


    private void initViews(){
        // The advise and vote entries get click listeners but are hidden a few lines below.
        adWrapper=findViewById(R.id.ad_wrapper);
        adWrapper.setOnClickListener(this);
        cacheWrapper=findViewById(R.id.cache_wrapper);
        cacheWrapper.setOnClickListener(this);
        bookinWrapper=findViewById(R.id.bookin_wrapper);
        bookinWrapper.setOnClickListener(this);
        settingWrapper=findViewById(R.id.setting_wrapper);
        settingWrapper.setOnClickListener(this);
        adviseWrapper=findViewById(R.id.advise_wrapper);
        adviseWrapper.setOnClickListener(this);
        voteWrapper=findViewById(R.id.vote_wrapper);
        voteWrapper.setOnClickListener(this);
        adviseWrapper.setVisibility(View.GONE);
        voteWrapper.setVisibility(View.GONE);
        bookView=(BookView)findViewById(R.id.anim_book);
        bookView.setBookViewListener(this);
        bookDeleteIcon=(ImageView)findViewById(R.id.book_delete);
        coverImageView=(ImageView)findViewById(R.id.draglayout_cover);
        dragBodyLayout=(DragRelativeLayout)findViewById(R.id.drag_main_body);
        dragLayout = (DragLayout) findViewById(R.id.dl);
        dragLayout.setDragListener(new DragLayout.DragListener() {
            @Override
            public void onDragStart() {
            }

            @Override
            public void onDrag(float percent) {
                ViewAlphaUtils.setViewAlpha(coverImageView, percent);
                ViewAlphaUtils.setViewAlpha(catalogButton, 1 - percent);
                // Sets the cover to GONE only at exactly 0 and keeps it visible for any partial
                // drag.
                if (percent == 0) {
                    coverImageView.setVisibility(View.GONE);
                } else {
                    coverImageView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onDragFinished() {
                scheduleCoverBlur();
                coverImageView.setVisibility(View.GONE);
            }
        });

        navTopView = findViewById(R.id.nav_top_main);

        catalogButton = findViewById(R.id.iv_catagolou_btn);
        catalogButton.setOnClickListener(this);

        // Inflated with the activity as context, so initViews must run after onCreate assigns the
        // context field.
        headerView= View.inflate(context, R.layout.item_book_header, null);
        topBookShelf=(IndexBookShelf)headerView.findViewById(R.id.top_book_shelf);
        topBookShelf.setListener(this);
        blurImageView=(ImageView)headerView.findViewById(R.id.blur_img);
        emptyRecentView=headerView.findViewById(R.id.recent_empty);

        bookGridView=(GridViewWithHeaderAndFooter)findViewById(R.id.gridview);
        // Three columns share the screen width minus 60dp of spacing. For example, at 1080px wide
        // with density 3 this gives (1080 - 180) / 3 = 300px per column.
        int columnWidth=(int)((DisplayUtils.getScreenWidth(context)-60*DisplayUtils.getDensity(context))/3);
        bookGridView.setColumnWidth(columnWidth);
        bookGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // Marks the animation as grid-started so onBookAnimationEnd does not reposition
                // the BookView over the header shelf.
                openedFromShelf=false;
                BookInfo selectedBook = (BookInfo) bookShelfAdapter.getItem(position);
                if(selectedBook!=null){
                    // Id -10 opens the online list screen with the entry's name as title, and id
                    // -20 is the placeholder built by message 2000. Every other id animates the
                    // book open.
                    if(selectedBook.getBookId().longValue()==-10L){
                        Intent intent = new Intent(context, BookListWithOnlineActivity.class);
                        intent.putExtra("title", selectedBook.getBookName());
                        startActivity(intent);
                    }else if(selectedBook.getBookId().longValue()==-20L){
                        AdDispatcher.getInstance(MainActivity.this).handleAdClick(pendingImport);
                    }else if (view != null) {
                        BookshelfAdapter.ViewHolder holder = (BookshelfAdapter.ViewHolder) view
                                .getTag();
                        if(holder!=null){
                            bookView.setVisibility(View.VISIBLE);
                            bookView.setTag(selectedBook);
                            int[] locationInWindow=new int[2];
                            // Places the animated BookView at the tapped cover's window position
                            // and size, using its current drawable. The reader opens only after
                            // the animation ends.
                            holder.cover.getLocationInWindow(locationInWindow);
                            bookView.setLocation(locationInWindow);
                            bookView.setLayoutParams(new RelativeLayout.LayoutParams(holder.cover.getWidth(),holder.cover.getHeight()));
                            bookView.setImageDrawable(holder.cover.getDrawable());
                            bookView.playAnimation();
                        }
                    }
                }
            }
        });
        bookGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                final BookInfo book = (BookInfo) bookShelfAdapter.getItem(position);
                // The two special ids cannot be deleted. The handler still returns true for them,
                // so a long press never also fires the item click.
                if(book.getBookId().longValue()!=-10L
                        && book.getBookId().longValue()!=-20L){
                    new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT)
                            .setTitle(book.getBookName())
                            .setMessage("是否要删除这本小说？")
                            .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,int which) {
                                    // Sends the mapping id, not the book id, to the unfollow
                                    // endpoint. The local data is cleared and the shelf reloaded
                                    // right away without waiting for the server.
                                    requestUnfollow(book.getMappingId());
                                    AppPrefs.clearBookData(context,book);
                                    dialog.dismiss();
                                    refreshBookShelf();
                                }
                            })
                            .setNegativeButton("取消", null)
                            .show();
                }
                return true;
            }
        });
        bookGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Any scroll state change cancels a pending blur. Only reaching idle schedules a
                // new one, so no snapshot is taken mid-fling.
                uiHandler.removeMessages(1000);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    scheduleCoverBlur();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
                try{
                    // Only tracks the fade while the header is the first visible child. Once it
                    // scrolls fully off, the last alpha set stays in place.
                    if(firstVisibleItem==0){
                        View firstView=view.getChildAt(0);
                        if(firstView!=null){
                            int topDistance=Math.abs(firstView.getTop());
                            // Alpha is the header's scrolled distance over 228px, capped at 1. For
                            // example, a top of -114 gives 0.5, and -300 gives 1.3, which is
                            // clamped to 1.
                            headerScrollAlpha=topDistance/228.0f;
                            if(headerScrollAlpha<=1){
                                ViewAlphaUtils.setViewAlpha(navTopView, headerScrollAlpha);
                            }else{
                                headerScrollAlpha=1.0f;
                                ViewAlphaUtils.setViewAlpha(navTopView, headerScrollAlpha);
                            }
                        }
                    }
                }catch(NullPointerException e){
                }
            }
        });
        // Adds the header as not selectable so its taps are not treated as grid items. The header
        // is added before setAdapter.
        bookGridView.addHeaderView(headerView, null, false);
        bookShelfAdapter=new BookshelfAdapter(context,columnWidth);
        // Starts with an empty list; refreshBookShelf fills the real content right after.
        bookShelfAdapter.setBooks(new ArrayList<BookInfo>());
        bookGridView.setAdapter(bookShelfAdapter);
    }

    private void refreshBookShelf(){
        // Loads all books for the grid and at most four recent books for the header. The header is
        // cleared first so repeated refreshes do not stack covers.
        List<BookInfo> allBookItems=BookDao.getInstance(context).getAllBooks();
        recentBooks=BookDao.getInstance(context).getRecentBooks(4);
        topBookShelf.clear();
        int readCount=recentBooks.size();
        if(readCount==0){
            emptyRecentView.setVisibility(View.VISIBLE);
        }else{
            emptyRecentView.setVisibility(View.GONE);
        }
        if(allBookItems.size()==0){
            findViewById(R.id.empty).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.empty).setVisibility(View.GONE);
        }
        // Adds covers from the last recent book to the first, so the view at shelf index k holds
        // recentBooks[size-1-k]. startBookAnimation and onBookAnimationEnd depend on this mapping.
        for(int i=readCount-1;i>=0;i--){
            ImageView bookCoverImageView = new ImageView(this);
            final BookInfo book = recentBooks.get(i);
            bookCoverImageView.setTag(book);
            bookCoverImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            // Only entry 0 also drives the blurred header backdrop. The other entries just show a
            // cover.
            if(i == 0){
                String coverUrl = ImageLoader2.resolveImageUrl(recentBooks.get(i).getCoverPath());
                // With no resolvable URL, the cover falls back to a bundled image chosen by file
                // type. A file type matching none of txt, epub and umd sets no image at all.
                if (TextUtils.isEmpty(coverUrl)) {
                    if (book != null && !TextUtils.isEmpty(book.getFileType())) {
                        if (book.getFileType().contains("txt")
                                && TextUtils.isEmpty(book.getCoverPath())) {
                            bookCoverImageView.setImageResource(R.mipmap.default_cover_txt);
                        } else if (book.getFileType().contains("epub")
                                && TextUtils.isEmpty(book.getCoverPath())) {
                            bookCoverImageView.setImageResource(R.mipmap.default_cover_epub);
                        } else if (book.getFileType().contains("umd")
                                && TextUtils.isEmpty(book.getCoverPath())) {
                            bookCoverImageView.setImageResource(R.mipmap.default_cover);
                        }
                    } else {
                        bookCoverImageView.setImageResource(R.mipmap.default_cover);
                    }
                    BitmapDrawable d = (BitmapDrawable) bookCoverImageView.getDrawable();
                    // If no bitmap drawable was set, the view itself is captured at full scale and
                    // used as the blur source.
                    Bitmap base = d != null ? d.getBitmap() : BitmapUtils.captureView(bookCoverImageView, 1.0f);
                    // Blurs with radius 20 on the calling thread and sets the result as the header
                    // backdrop when both the view and the result exist.
                    ImageBlurUtils.blurSync(this, base, 20,
                            new ImageBlurUtils.BlurCallback() {
                                @Override
                                public void onResult(Bitmap blurred) {
                                    if (blurImageView != null && blurred != null) {
                                        blurImageView.setImageBitmap(blurred);
                                    }
                                }
                            });
                } else {
                    // For a remote cover, the load result is set and blurred into the backdrop
                    // only when the load completes. A failed or cancelled load leaves the backdrop
                    // unchanged.
                    ImageLoader.getInstance().displayImage(coverUrl,
                            bookCoverImageView,
                            AppApplication.getInstance().displayOptions,
                            new ImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String s, View view) {}
                                @Override
                                public void onLoadingFailed(String s, View view, FailReason failReason) {
                                }
                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                    if (loadedImage != null && view != null) {
                                        ((ImageView) view).setImageBitmap(loadedImage);
                                        ImageBlurUtils.blurSync(MainActivity.this, loadedImage, 20,
                                                new ImageBlurUtils.BlurCallback() {
                                                    @Override
                                                    public void onResult(Bitmap blurred) {
                                                        if (blurImageView != null
                                                                && blurred != null) {
                                                            blurImageView.setImageBitmap(blurred);
                                                        }
                                                    }
                                                });
                                    }
                                }
                                @Override
                                public void onLoadingCancelled(String s, View view) {}
                            });
                }
            }else{
                // A bundled cover is used only when the file type matches and no cover path
                // exists. Otherwise the stored cover path is loaded through ImageLoader2.
                if (!TextUtils.isEmpty(book.getFileType())) {
                    if (book.getFileType().contains("txt")
                            && TextUtils.isEmpty(book.getCoverPath())) {
                        bookCoverImageView.setImageResource(R.mipmap.default_cover_txt);
                    } else if (book.getFileType().contains("epub")
                            && TextUtils.isEmpty(book.getCoverPath())) {
                        bookCoverImageView
                                .setImageResource(R.mipmap.default_cover_epub);
                    } else if (book.getFileType().contains("umd")
                            && TextUtils.isEmpty(book.getCoverPath())) {
                        bookCoverImageView.setImageResource(R.mipmap.default_cover);
                    } else {
                        ImageLoader2.displayImage2(bookCoverImageView,
                                book.getCoverPath());
                    }
                } else {
                    ImageLoader2.displayImage2(bookCoverImageView, book.getCoverPath());
                }
            }
            topBookShelf.addBookView(bookCoverImageView);
        }
        // The recommended cover is prepended to the grid only when the feature is enabled and both
        // the cover and a non-empty recommend list are available.
        if(RemoteConfig.enableRecommend){
            BookInfo recommedBook=RemoteConfig.loadRecommendCover(context);
            List<BookInfo> recommendBooks=RemoteConfig.loadRecommendBooks(context);
            if(recommedBook!=null
                    && recommendBooks!=null
                    && recommendBooks.size()>0){
                allBookItems.add(0,recommedBook);
            }
        }
        bookShelfAdapter.setBooks(allBookItems);
    }

    /**
     * schedule blur
     */
    private void scheduleCoverBlur() {
        uiHandler.removeMessages(1000);
        uiHandler.sendEmptyMessageDelayed(1000, 300);
    }

    @Override
    public void onBookAnimationEnd() {
        // Reads the book stored on the BookView by the grid click or by startBookAnimation. Online
        // books also pass the mapping id and the update mode as 1 or 0 to the reader.
        BookInfo book=(BookInfo)bookView.getTag();
        Intent intent=null;
        if(book.isOnlineBook()){
            intent = new Intent(context,ReadTextActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getBookId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId",book.getMappingId());
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bUpdateMode",book.getUpdateMode()==true?1:0);
        }else{
            intent = new Intent(context,ReadTextActivity.class);
            intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", book.getBookId());
        }
        if(intent != null)
            intent.putExtra("startAnimFlag", true);
        startActivity(intent);
        // After a header-shelf open, moves the BookView onto the last shelf child, which holds
        // recentBooks[0], at the shelf's cover size, then resets it.
        if (openedFromShelf) {
            int[] loc=new int[2];
            View bookCoverImageView = topBookShelf.getChildAt(recentBooks.size()-1);
            bookCoverImageView.getLocationInWindow(loc);
            bookView.setLocation(loc);
            bookView.setLayoutParams(new RelativeLayout.LayoutParams(
                    topBookShelf.getCoverWidth(),
                    topBookShelf.getCoverHeight()));
            bookView.reset();
        }
    }

    @Override
    public void startBookAnimation(ImageView cover, int coverWidth,
                                   int coverHeight) {
        openedFromShelf=true;
        // Maps the shelf index back through the reversed add order. For example, with four recent
        // books index 0 selects recentBooks[3], the first cover added.
        int index=(Integer)cover.getTag();
        BookInfo book=recentBooks.get(recentBooks.size()-1-index);
        bookView.setVisibility(View.VISIBLE);
        bookView.setTag(book);
        int[] loc=new int[2];
        cover.getLocationInWindow(loc);
        bookView.setLocation(loc);
        bookView.setLayoutParams(new RelativeLayout.LayoutParams(coverWidth, coverHeight));
        bookView.setImageDrawable(cover.getDrawable());
        bookView.playAnimation();
    }

    @Override
    public void hideBookView() {
        bookView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // 如果侧滑菜单处于打开状态，关闭他
        if (dragLayout != null && dragLayout.getStatus() == DragLayout.Status.Open) {
            dragLayout.close(true);
        } else {
            super.onBackPressed();
        }
    }

    public void onFontClick(View v) {
        startActivity(new Intent(this, FontListActivity.class));
    }

    @Override
    public void onClick(View v) {
        // The ad entry has a listener but no case here, so tapping it does nothing in this switch.
        switch(v.getId()){
            case R.id.cache_wrapper:
                startActivity(new Intent(this, BookCacheActivity.class));
                break;
            case R.id.bookin_wrapper:
                startActivity(new Intent(this, BookImoprtActivity.class));
                break;
            case R.id.setting_wrapper:
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.advise_wrapper:
                startActivity(new Intent(context, FeedbackSuggestActivity.class));
                break;
            case R.id.vote_wrapper:
                RateUtils.rateApp(this);
                PageTracker.onEvent(context, "evaluate");
                break;
            case R.id.iv_catagolou_btn:
                dragLayout.toggle();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // context must be set before initViews, which uses it to inflate the header and size the
        // grid. refreshBookShelf needs the views that initViews creates.
        context=this;
        initViews();
        refreshBookShelf();
        // The first launch shows the help dialog after 800ms, sized from the adapter's item width
        // and cover height. Later launches run the update check instead.
        if(!AppPrefs.markMainHelpShown(this)){
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new HelpDialog(context,1,(int)(210f*DisplayUtils.getDensity(context)),
                            bookShelfAdapter.getItemWidth(),bookShelfAdapter.getCoverHeight()).show();
                }
            }, 800);
        }else{
            UpdateChecker.check(this);
        }
        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction("book.update.status.changed");
        mFilter.addAction("help_main_1_closed_broadcast");
        // This receiver pairs with unregisterReceiver in onDestroy.
        registerReceiver(updateReceiver, mFilter);
        RemoteConfig.fetchUserInfo(this);
        // Runs the chapter migration once the application reports the pending flag.
        if(AppApplication.getInstance().isPendingFlag()){
            new DataMigrateTask().execute();
        }
    }

    private BroadcastReceiver updateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            // A status-change broadcast reloads the shelf. Closing the first help dialog loads the
            // default books, but only if they were never loaded before.
            if(action.equals("book.update.status.changed")){
                refreshBookShelf();
            }else if (action.equals("help_main_1_closed_broadcast")) {
                if(!AppPrefs.isDefaultBooksHad(MainActivity.this.context)){
                    syncBookShelf();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Also stops the cover rotation so no 2001 message is still queued after destruction.
        unregisterReceiver(updateReceiver);
        uiHandler.removeMessages(2001);
        super.onDestroy();
        ImageBlurUtils.clearCache();
        NativeInterstitialAd.release();
        InterstitialAdManager.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing stops the placeholder cover rotation. Nothing here restarts it on resume except
        // a new message 2000.
        uiHandler.removeMessages(2001);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume firstResume is still true, so the refresh is skipped and the flag is
        // cleared below. Every later resume reloads the shelf to show changes made in other
        // screens.
        if(bookShelfAdapter!=null){
            if(!firstResume){
                firstResume=false;
                refreshBookShelf();
            }
        }
        if(firstResume){
            firstResume=false;
        }
        // The blurred snapshot is refreshed only while the menu is closed.
        if(dragLayout!=null && dragLayout.getStatus()==DragLayout.Status.Close){
            scheduleCoverBlur();
        }
        // Recycles the animated book view, which onBookAnimationEnd left in place after starting
        // the reader.
        bookView.recycle();

        new StartupTask(this).execute();
    }

    /**
     * Recomputes each stored chapter's content hash for every online book. The hash is taken from
     * the mapping id and chapter id joined as text, so mapping 12 with chapter 5 encodes "125".
     * The chapters are then replaced under that mapping id. It runs behind the loading dialog,
     * which onPostExecute closes.
     */
    class DataMigrateTask extends AsyncTask<String, Integer, Boolean>{
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogUtils.showLoadingDialog(context);
        }
        @Override
        protected Boolean doInBackground(String... params) {
            List<BookInfo> localBooks=BookDao.getInstance(context).getAllBooks();
            for(BookInfo localBook:localBooks){
                if(localBook.isOnlineBook()){
                    List<ChapterInfo> oldChapters=ChapterDao.getInstance(context).queryChapters(localBook.getMappingId());
                    for(ChapterInfo oldChapter:oldChapters){
                        oldChapter.setContentHash(FileNameUtil.encode(localBook.getMappingId().toString() + oldChapter.getChapterId().toString()));
                    }
                    // Deletes the old rows before saving the edited list, so the chapters are
                    // replaced rather than duplicated.
                    ChapterDao.getInstance(context).deleteByMappingId(localBook.getMappingId());
                    ChapterDao.getInstance(context).saveChapters(oldChapters);
                }
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            LoadingDialogUtils.dismissLoadingDialog();
        }
    }

}
