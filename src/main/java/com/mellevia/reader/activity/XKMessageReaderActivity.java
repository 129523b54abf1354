/*
 * Shows one chapter of a book as formatted text and lets the user step through chapters or open
 * the book in the full reader. onCreate reads the book title, id, mapping id, starting chapter
 * index and a JSON-encoded message from the intent. loadChapter then fetches the chapter list and,
 * once it arrives, the content for chapterIndex. Chapter text is decoded, parsed, reflowed by
 * formatText and shown in a scrolling TextView. Buttons tagged 1, 2 and 3 move back a chapter,
 * save the book through BookDao and open ReadTextActivity, or move forward a chapter; the move
 * buttons do nothing while chapters is still null.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.Book;
import com.android.tools.BookMessage;
import com.android.tools.ChapterContent;
import com.android.tools.ChapterInfo2;
import com.android.tools.CommonParams;
import com.android.tools.DateUtils;
import com.android.tools.GzipReaderRequest;
import com.android.tools.GzipStringRequest;
import com.android.tools.ItemListResponse;
import com.android.tools.JsonParser;
import com.android.tools.LoadingDialogUtils;
import com.android.tools.RequestHelper;
import com.android.tools.StringDecoder;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

/**
 * 阅读小说页面
 */
public class XKMessageReaderActivity extends BaseActivity implements View.OnClickListener {
    private Context context;
    private final String requestTag = XKMessageReaderActivity.class.getName();
    private TextView contentView;
    private String bookTitle;
    private Integer bookId;
    /**
     * Index into chapters of the chapter being shown. It is replaced from the intent in initViews
     * and must be a valid index whenever fetchChapterContent runs.
     */
    private Integer chapterIndex = 0;
    /**
     * Null until fetchChapterList gets a non-empty list; loadChapter and onClick use null to mean
     * the list has not loaded yet.
     */
    private List<ChapterInfo2> chapters;
    
    private Button previousButton;
    private Button readButton;
    private Button nextButton;
    /**
     * Parsed from the intent's JSON extra; its book supplies the author, intro, category, cover
     * and state when the book is saved.
     */
    private BookMessage message;

    private Integer mappingId;

    /**
     * 章节详情信息解析
     */
    private ChapterContent parseChapter(InputStreamReader reader) {
        ChapterContent content = null;

        BufferedReader br = new BufferedReader(reader, 1000);
        try {
            // The whole payload is read as its first line and decoded with StringDecoder
            // before JSON parsing. Any failure returns null, and the caller then skips display.
            String json = StringDecoder.decode(br.readLine());
            JsonParser parser = new JsonParser();
            content = parser.fromJson(json, ChapterContent.class);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Throwable ignored) {
        }
        return content;
    }


    /**
     * Reflows chapter text. It turns \n\r into \n, drops whitespace at the very start and at the
     * start of each line, drops repeated newlines, and indents each following line with two
     * ideographic spaces. For example, A, newline, newline, two spaces, B becomes A, newline, two
     * ideographic spaces, B: the second newline is skipped because flag is already 1, both spaces
     * are skipped while flag is 1, and B gets the indent and resets flag.
     */
    private String formatText(String source) {
        char[] origin = source.replace("\n\r", "\n").toCharArray();
        // Twice the input length is enough because the two-character indent is written only before
        // a character that follows a kept newline, so each such pair yields at most four
        // characters.
        char[] target = new char[origin.length * 2];
        int index = 0;
        char c;
        // flag is 1 right after a newline has been written and 0 otherwise; it controls both
        // newline collapsing and where the indent goes.
        int flag = 0;

        for (int i = 0; i < origin.length; i++) {
            c = origin[i];
            // Skips whitespace other than newline, including ideographic space (12288), when
            // nothing has been written yet or when the last written character was a newline.
            if (!((c == 12288 || c <= 32) && (c != '\n' && (index == 0 || flag == 1)))) {
                if (c == '\n') {
                    if (flag != 0) {
                        continue;
                    }
                    flag = 1;
                } else if (flag == 1) {
                    target[index] = '　';
                    index++;
                    target[index] = '　';
                    index++;
                    flag = 0;
                }
                target[index] = c;
                index++;
            }
        }
        return new String(target, 0, index);
    }

    private void initViews() {
        contentView = (TextView) findViewById(R.id.contentView);
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        contentView.setBackgroundColor(Color.parseColor("#f5eedf"));
        bookTitle = this.getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.booktitle");
        chapterIndex = this.getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.message_chapter_index", 0);
        bookId = this.getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.bookid", 0);
        mappingId = this.getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0);

        String json = getIntent().getStringExtra("com.xunkanxiaoshuo.mfxssc.message_line_item_str");
        JsonParser parser = new JsonParser();
        message = parser.fromJson(json, BookMessage.class);

        previousButton = (Button)findViewById(R.id.button1);                        
        previousButton.setOnClickListener(this);
        // The tags 1, 2 and 3 are what onClick switches on to tell previous, read and next apart.
        previousButton.setTag(1);

        readButton = (Button)findViewById(R.id.button2);                        
        readButton.setOnClickListener(this);
        readButton.setTag(2);
        
        nextButton = (Button)findViewById(R.id.button3);
        nextButton.setOnClickListener(this);
        nextButton.setTag(3);        
                                        
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(bookTitle);

        hideBackButton();
    }

    private void showChapter(ChapterContent chapter) {
        TextView textView = (TextView) findViewById(R.id.contentView);        
        // The leading two ideographic spaces indent the chapter name, which formatText cannot
        // indent because no newline comes before it. The newline after the name makes the content
        // start as its own indented paragraph.
        String content = "　　" + formatText(chapter.getName() + "\n" + chapter.getContent()) + "\n";
        textView.setText(content);
        textView.postInvalidate();
        // Resets the scroll so each newly loaded chapter starts at the top.
        textView.scrollTo(0, 0);
    }

    private void loadChapter() {
        // On the first load, the dialog shown here is dismissed by the content request's handlers,
        // which run after the list arrives.
        if (chapters == null) {
            LoadingDialogUtils.showLoadingDialog(context);
            fetchChapterList();
        } else {
            fetchChapterContent();
        }
    }

    private void fetchChapterContent() {
        // Throws if chapterIndex is outside the list, for example when the intent's index exceeds
        // the chapter count.
        ChapterInfo2 chapterInfo = chapters.get(chapterIndex);
        String url = ApiUrls.chapterDetailUrl + chapterInfo.getId().toString();
        Map<String, String> params = CommonParams.buildCommonParams();
        
        GzipReaderRequest request = new GzipReaderRequest(Request.Method.GET, url, params, new Response.Listener<InputStreamReader>() {
            @Override
            public void onResponse(InputStreamReader response) {
                ChapterContent chapter = parseChapter(response);
                if (chapter != null) {
                    showChapter(chapter);
                }
                LoadingDialogUtils.dismissLoadingDialogDelayed();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoadingDialogUtils.dismissLoadingDialogDelayed();
            }
        }, true, false);
        RequestHelper.addRequest(request, requestTag);
    }
    
    private void fetchChapterList() {
        String url = ApiUrls.chapterListUrl + bookId;
        Map<String, String> params = CommonParams.buildCommonParams();
        GzipStringRequest request = new GzipStringRequest(Request.Method.GET, url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                JsonParser parser = new JsonParser();
                // Unlike chapter content, the list response is decoded as one whole string before
                // JSON parsing.
                ItemListResponse chapterList = parser.fromJson(StringDecoder.decode(response), ItemListResponse.class);
                // A null or empty list leaves chapters null, so no content is fetched and the
                // previous and next buttons stay inert.
                if (chapterList != null && chapterList.getData().size() > 0) {
                    //加载章节目录完成
                    chapters = chapterList.getData();
                    fetchChapterContent();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true);
        RequestHelper.addRequest(request, requestTag);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_native_reader);        
        initViews();
        // context must be set before loadChapter, which passes it to the loading dialog; initViews
        // does not use it.
        context = this;
        loadChapter();        
    }
    
    @Override
	public void onClick(View v) {
    	int flag = ((Integer)v.getTag()).intValue();
    	// Previous and Next need the chapter list, which is null while it has not loaded.
    	if (flag != 2 && chapters == null) {
    		return;
    	}
    	switch(flag)
        {
        case 1:
        	{
        		// 上一页
                if (chapterIndex <= 0) {
                	chapterIndex = 0;
                    return;
                }
                chapterIndex --;
                LoadingDialogUtils.showLoadingDialog(context);
                fetchChapterContent();
        	}
        	break;
        case 2:
        	{
        		// The state argument is 1 unless the book's state text is 连载中 or 连载; the remaining
        		// fixed values are passed as they stand.
        		Book book = message.getBook();
                BookInfo bookItem = new BookInfo(null, bookId, mappingId, bookTitle, book.getAuthor(), book.getIntro(), book.getCategory(), "在线", null, 
                                                     null, null, book.getCover(), true,
                                                     !"连载中".equals(book.getStateText()) && !"连载".equals(book.getStateText()) ? 1 : 0,
                                                     0, 0, 1, 0, 0.0, 0, 0, 0, false, 1, 0l, 0, DateUtils.currentTimeSeconds());
                long id = -1;
                try {
                	// A row is inserted only when none exists for the message book's mapping id,
                	// and the reader is then opened for the row found by the intent's mapping id.
                	// Any exception, including one from a null row, ends the click without opening
                	// the reader.
                	if (! BookDao.getInstance(context).exists(book.getMappingId())) {
                		id = BookDao.getInstance(context).insert(bookItem);
                	}
	                
	                bookItem = BookDao.getInstance(context).findByMappingId(mappingId);
	                Intent intent = new Intent(context, ReadTextActivity.class);
	                intent.putExtra("com.xunkanxiaoshuo.mfxssc.bid", bookItem.getBid());
	                intent.putExtra("com.xunkanxiaoshuo.mfxssc.mappingId", bookItem.getMappingId());
	                intent.putExtra("com.xunkanxiaoshuo.mfxssc.bFromNative", 1);
	                startActivity(intent);
                }
                catch (Exception e) {
                	                	
                }
        	}
        	break;
        case 3:
        	{
        		// 下一页
                if (chapterIndex >= chapters.size()-1) {
                	chapterIndex = chapters.size();
                    return;
                }
                chapterIndex ++;
                LoadingDialogUtils.showLoadingDialog(context);
                fetchChapterContent();
        	}
        	break;
        }
	}
}
