/*
 * Hosts the store's tabbed screen. A tab bar switches between ranking, category and search
 * fragments, plus a game fragment when the app center is enabled and the channel does not match.
 * All of them share one container. Fragments are added once and then only shown or hidden, so each
 * keeps its state across switches. currentTab and shownTab index the fragments array, which is
 * laid out by tab index. The static tabSize, set in onCreate, slides the container back when
 * request 100 returns cancelled.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.android.tools.ActivityUtils;
import com.android.tools.BookCategoryFragment;
import com.android.tools.BookSearchFragment;
import com.android.tools.DisplayUtils;
import com.android.tools.GameTabFragment;
import com.android.tools.PageTracker;
import com.android.tools.RankTabFragment;
import com.android.tools.XkNativeFragment;
import com.android.tools.RemoteConfig;
import com.xunkanxiaoshuo.mfxssc.R;


public class BookStoreActivity extends BaseFragmentActivity {

	/**
	 * Key under which this instance is stored in ActivityUtils.activityMap.
	 */
	private final String className = getClass().getName();
	private Context context;
	private TextView titleView;

	/**
	 * Tab indexes double as positions in the fragments array.
	 */
	private final int bookstoreIndex = 0;
	private final int bookshelfIndex = 1;
	private final int searchIndex = 2;
	private final int nativeIndex = 3;
	private final int gameIndex = 4;
	/**
	 * currentTab is the tab chosen by the latest click; shownTab is the fragment now visible,
	 * which the next switch has to hide.
	 */
	private int currentTab = bookstoreIndex;
	private int shownTab = bookstoreIndex;

	private RankTabFragment bookstoreFragment;
	private BookCategoryFragment bookshelfFragment;
	private BookSearchFragment searchFragment;
	private XkNativeFragment nativeFragment;
	private GameTabFragment gameFragment;
	/**
	 * Ordered by tab index: three entries normally, five when the game tab is enabled. In the
	 * five-entry case, nativeFragment sits at position 3 but is not added in initFragments.
	 */
	private Fragment[] fragments;
	private View bookstoreTab;
	private View bookshelfTab;
	private View searchTab;
	private View nativeTab;
	private View gameTab;

	private void initTabs() {
		bookstoreTab = findViewById(R.id.btn_tab_bookstore);
		bookshelfTab = findViewById(R.id.btn_tab_bookshelf);
		nativeTab = findViewById(R.id.btn_tab_native);
		searchTab = findViewById(R.id.btn_tab_setting);
		gameTab = findViewById(R.id.btn_tab_game);
		// A disabled tab marks the one being shown; at start that is the store tab.
		bookstoreTab.setEnabled(currentTab != bookstoreIndex);

		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.tab_bookrank);
		
		findViewById(R.id.tab_native_wrapper).setVisibility(View.GONE);
		// The native tab is always hidden. The game tab shows only when the app center is on and
		// the channel does not match, the same condition that initFragments and onTabClicked test.
		findViewById(R.id.tab_game_wrapper).setVisibility(!RemoteConfig.appCenterEnabled || RemoteConfig.isChannelMatch() ? View.GONE : View.VISIBLE);
	}

	/**
	 * Adds all initial fragments in one transaction with only the ranking fragment shown, so later
	 * switches only hide and show. The game fragment is created only in the five-entry branch.
	 */
	private void initFragments() {
		bookstoreFragment = new RankTabFragment();
		bookshelfFragment = new BookCategoryFragment();
		nativeFragment = new XkNativeFragment();
		searchFragment = new BookSearchFragment();
		
		if (RemoteConfig.appCenterEnabled && !RemoteConfig.isChannelMatch()) {
			gameFragment = new GameTabFragment();
			// indexed by tab index, so the game fragment sits at gameIndex
			fragments = new Fragment[] { bookstoreFragment, bookshelfFragment, searchFragment, nativeFragment, gameFragment };
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, bookstoreFragment)
					.add(R.id.fragment_container, bookshelfFragment)
					.add(R.id.fragment_container, searchFragment)
					.add(R.id.fragment_container, gameFragment)
					.hide(bookshelfFragment)
					.hide(searchFragment)
					.hide(gameFragment)
					.show(bookstoreFragment)
					.commit();
		} else {
			fragments = new Fragment[] { bookstoreFragment, bookshelfFragment, searchFragment };
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, bookstoreFragment)
					.add(R.id.fragment_container, bookshelfFragment)
					.add(R.id.fragment_container, searchFragment)
					.hide(bookshelfFragment)
					.hide(searchFragment)
					.show(bookstoreFragment)
					.commit();
		}
		
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.activity_translate_in_from_right, R.anim.activity_translate_out_to_left);
	}

	/**
	 * Height of one tab in pixels, computed in onCreate as density times 48; for example, density
	 * 2.0 gives 96.
	 */
	public static float tabSize = 0;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		switch (resultCode) {
			case RESULT_OK:
				break;
			case RESULT_CANCELED:
				// Only a cancelled result for request 100 animates. The container slides from
				// tabSize pixels above its resting place back to 0 over 300 ms and holds the end
				// position.
				switch (requestCode) {
					case 100:
						TranslateAnimation scaleAnim = new TranslateAnimation(0.0f, 0.0f, -tabSize, 0.0f);
						scaleAnim.setDuration(300);
						scaleAnim.setFillAfter(true);
						findViewById(R.id.fragment_container).startAnimation(scaleAnim);
						break;
					default: {
					}
				}
			default: {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance in ActivityUtils.activityMap, keyed by class name.
		ActivityUtils.activityMap.put(className, this);
		setContentView(R.layout.activity_bookstore);
		hideBackButton();
		// tabSize has to be set here, before any result for request 100 can arrive.
		tabSize = DisplayUtils.getDensity(this) * 48;
		context = this;
		// initTabs runs first, so titleView and the tab views exist before fragments are shown and
		// tabs can be clicked.
		initTabs();
		initFragments();
		PageTracker.onEvent(context, "bookStore");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Maps the clicked tab to an index and a title, then hides the previously shown fragment. It
	 * adds the target if it was never added, shows it, and disables only the tab now shown. The
	 * game tab falls back to search when the app-center condition fails. An unknown view leaves
	 * currentTab unchanged, so the same fragment is hidden and shown again in one transaction.
	 */
	public void onTabClicked(View v) {
		switch (v.getId()) {
			case R.id.btn_tab_bookstore: {
				currentTab = bookstoreIndex;
				titleView.setText(R.string.tab_bookrank);
				break;
			}
			case R.id.btn_tab_bookshelf: {
				currentTab = bookshelfIndex;
				titleView.setText("分类");
				break;
			}
			case R.id.btn_tab_native: {
				currentTab = nativeIndex;
				titleView.setText(R.string.tab_native);
				break;
			}
			case R.id.btn_tab_setting: {
				currentTab = searchIndex;
				titleView.setText(R.string.tab_search);
				break;
			}
			case R.id.btn_tab_game: {
				if (RemoteConfig.appCenterEnabled && !RemoteConfig.isChannelMatch()) {
					currentTab = gameIndex;
					titleView.setText(R.string.tab_game);
				} else {
					currentTab = searchIndex;
					titleView.setText(R.string.tab_search);
				}
				break;
			}
			default: {
				break;
			}
		}
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.hide(fragments[shownTab]);
		// Adding on demand covers fragments left out of the initial transaction, such as
		// nativeFragment.
		if (!fragments[currentTab].isAdded()) {
			fragmentTransaction.add(R.id.fragment_container, fragments[currentTab]);
		}
		fragmentTransaction.show(fragments[currentTab]).commit();
		shownTab = currentTab;

		bookstoreTab.setEnabled(shownTab != bookstoreIndex);
		bookshelfTab.setEnabled(bookshelfIndex != shownTab);
		nativeTab.setEnabled(nativeIndex != shownTab);
		searchTab.setEnabled(searchIndex != shownTab);
		
		// gameTab's enabled state is updated only when the game fragment exists.
		if (RemoteConfig.appCenterEnabled && !RemoteConfig.isChannelMatch()) {
			gameTab.setEnabled(gameIndex != shownTab);
		}
	}

}
