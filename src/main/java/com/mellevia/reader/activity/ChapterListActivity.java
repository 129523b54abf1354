/*
 * Shows a book's catalog and bookmarks as two tabs. onCreate chooses the night or day theme before
 * inflating the layout. It then reads the book id and other extras from the launching intent,
 * loads the book record through BookDao and only then calls setupViews, because both tab views are
 * built from that record. Night mode is read from ReaderDataStore.ReaderSettings in both onCreate
 * and setupViews, so the theme and the explicit backgrounds agree. Closing the screen plays a
 * slide-out animation.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.android.tools.BannerPagerAdapter;
import com.android.tools.BookDao;
import com.android.tools.BookInfo;
import com.android.tools.BookmarkView;
import com.android.tools.CatalogView;
import com.android.tools.PageTracker;
import com.android.tools.ReaderDataStore;
import com.mellevia.reader.widget.ViewPagerFix;
import com.viewpagerindicator.TabPageIndicator;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 章节列表界面
 */
public class ChapterListActivity extends BaseActivity implements View.OnClickListener {
	private final String tag = ChapterListActivity.class.getName();
	private Context context;
	private ImageView catalogButton;
	private int chapterIndex;
	private long bookId;
	private BookInfo chapterData;
	private Integer mappingId;
	private ViewPagerFix viewPager;
	private BannerPagerAdapter pagerAdapter;
	private List<String> titles = new ArrayList<String>();
	private List<View> pageViews = new ArrayList<View>();
	private TabPageIndicator titleIndicator;

	@SuppressWarnings("deprecation")
	private void setupViews() {

		catalogButton = (ImageView) findViewById(R.id.catalogou);
		catalogButton.setOnClickListener(this);
		// 设置viewpager
		viewPager = (ViewPagerFix) findViewById(R.id.view_pager);
		viewPager.setPagingEnabled(false);
		// Titles and pageViews are matched by position: index 0 is the catalog and index 1 the
		// bookmarks, and the adapter receives both lists.
		titles.add("目录");
		titles.add("书签");

		CatalogView v1 = new CatalogView(context, chapterData);
		BookmarkView v2 = new BookmarkView(context, chapterData);
		pageViews.add(v1);
		pageViews.add(v2);

		pagerAdapter = new BannerPagerAdapter(titles, pageViews);
		viewPager.setAdapter(pagerAdapter);
		titleIndicator = (TabPageIndicator) findViewById(R.id.title_indicator);
		// The indicator is bound after the adapter is set, because the indicator reads its tab
		// titles from the pager's adapter.
		titleIndicator.setViewPager(viewPager);

		// The listener goes on the indicator rather than the pager, because once bound the
		// indicator takes the pager's page-change listener and forwards events to this one.
		titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int arg0) {
				switch (arg0) {
				case 0:
					break;
				case 1:
					break;
				default:
					break;
				}
			}

		});
		// The explicit colours match the theme chosen in onCreate: night uses night_bottom_bg and
		// the night back icon, day uses activity_bg and the day back icon.
		if (ReaderDataStore.ReaderSettings.nightMode) {
			findViewById(R.id.root_view).setBackgroundResource(R.color.night_bottom_bg);
			titleIndicator.setBackgroundResource(R.color.night_bottom_bg);
			viewPager.setBackgroundResource(R.color.night_bottom_bg);
			catalogButton.setImageResource(R.mipmap.readpage_catalogou_back_night);
		}else{
			findViewById(R.id.root_view).setBackgroundResource(R.color.activity_bg);
			titleIndicator.setBackgroundResource(R.color.activity_bg);
			viewPager.setBackgroundResource(R.color.activity_bg);
			catalogButton.setImageResource(R.mipmap.readpage_catalogou_back_day);
		}
	}

	@Override
	public void finish() {
		super.finish();
		// This runs after super.finish(). An enter animation of 0 means none, and the closing
		// screen slides out to the left.
		overridePendingTransition(0, R.anim.activity_translate_out_to_left);
	}

	@Override
	public void onClick(View v) {
		// Only the catalog button registers this listener, so any click here acts as a back press.
		onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setTheme must run before setContentView so the inflated tab indicator takes the chosen
		// style.
		if (ReaderDataStore.ReaderSettings.nightMode) {
			setTheme(R.style.StyledAllIndicatorsNight);
		} else {
			setTheme(R.style.StyledAllIndicators);
		}
		setContentView(R.layout.activity_chapter_list);
		context = this;
		// A missing extra falls back to 0, so with no book id passed the lookup below searches for
		// id 0.
		bookId = getIntent().getLongExtra("com.xunkanxiaoshuo.mfxssc.bid", 0L);
		mappingId = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.mappingId", 0);
		chapterIndex = getIntent().getIntExtra("com.xunkanxiaoshuo.mfxssc.chapter_index", 0);
		chapterData = BookDao.getInstance(context).findById(bookId);
		setupViews();
		// Records a page event named "title" once the views are in place.
		PageTracker.onEvent(context, "title");

	}
}
