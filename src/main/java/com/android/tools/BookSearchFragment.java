/*
 * Search tab with two tag clouds: hot words fetched from the server and recent searches read from
 * preferences. refresh loads both. It runs when the activity is created and each time the fragment
 * is shown, and onResume redraws the recent tags. Tapping a tag opens keyword search with that
 * tag's text, while the search button slides the fragment container up before opening the search
 * view. Showing the tab hides the host activity's ads view, and hiding the tab shows it again.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mellevia.reader.activity.BookStoreActivity;
import com.mellevia.reader.activity.SearchBookByKeywordActivity;
import com.mellevia.reader.activity.SearchViewActivity;
import com.mellevia.reader.widget.TagViewGroup;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSearchFragment extends BaseFragment implements View.OnClickListener {
	private static final String TAG = BookSearchFragment.class.getName();
	private Context context;
	private boolean hidden;
	private View favoriteWrapper;
	private View recentWrapper;
	private View favoriteRefreshButton;
	private View recentDeleteButton;
	private TagViewGroup favoriteTags;
	private TagViewGroup recentTags;
	/**
	 * Card background colors; each tag card gets one at random, so neighbours can repeat.
	 */
	private int[] tagColors = {
		R.color.search_tag_bg_0,
		R.color.search_tag_bg_1,
		R.color.search_tag_bg_2,
		R.color.search_tag_bg_3,
		R.color.search_tag_bg_4,
		R.color.search_tag_bg_5,
		R.color.search_tag_bg_6,
		R.color.search_tag_bg_7,
	};

	/**
	 * Math.random() lies in [0, 1), so with eight colors the product casts to 0 through 7, e.g.
	 * 0.99 * 8 = 7.92 gives 7; the clamp holds the last index as the upper bound.
	 */
	private int randomColorIndex() {
		int index = (int) (Math.random() * tagColors.length);
		return index <= tagColors.length - 1 ? index : tagColors.length - 1;
	}

	/**
	 * Old cards are removed first so each call replaces the cloud rather than appending. Each card
	 * stores its tag text with setTag, which onClick reads back as the keyword; a null or empty
	 * list hides the whole section.
	 */
	private void showFavoriteTags(List<String> tags) {
		favoriteTags.removeAllViews();
		if (tags != null && tags.size() > 0) {
			for (int i = 0; i < tags.size(); i++) {
				CardView cardView = (CardView) View.inflate(context, R.layout.item_bookstore_search_tag, null);
				cardView.setTag(tags.get(i));
				cardView.setCardBackgroundColor(getResources().getColor(tagColors[randomColorIndex()]));
				cardView.setOnClickListener(this);
				TextView tagText = (TextView) cardView.findViewById(R.id.tag_text);
				tagText.setText(tags.get(i));
				favoriteTags.addView(cardView);
			}
			favoriteWrapper.setVisibility(View.VISIBLE);
		} else {
			favoriteWrapper.setVisibility(View.GONE);
		}
	}

	private void bindViews() {
		searchButton = getView().findViewById(R.id.search_btn);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Activity activity = (Activity) context;
				// Moves the fragment container up by the tab height over 300 ms, and fillAfter
				// keeps it there while the search view opens.
				TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -
					BookStoreActivity.tabSize);
				animation.setDuration(300);
				animation.setFillAfter(true);
				animation.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						final Intent intent = new Intent(context, SearchViewActivity.class);
						// Started from the activity with request code 100, so the result goes to
						// the activity's onActivityResult, not this fragment's.
						activity.startActivityForResult(intent, 100);
						activity.overridePendingTransition(R.anim.animationb, R.anim.animationa);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				activity.findViewById(R.id.fragment_container).startAnimation(animation);
			}
		});

		favoriteWrapper = getView().findViewById(R.id.favorite_wrapper);
		favoriteTags = (TagViewGroup) getView().findViewById(R.id.favorite_tags);
		favoriteRefreshButton = getView().findViewById(R.id.favorite_refresh_btn);
		favoriteRefreshButton.setOnClickListener(this);

		recentWrapper = getView().findViewById(R.id.recent_wrapper);
		recentTags = (TagViewGroup) getView().findViewById(R.id.recent_tags);
		recentDeleteButton = getView().findViewById(R.id.recent_delete_btn);
		recentDeleteButton.setOnClickListener(this);
	}

	/**
	 * Rebuilds the recent searches from preferences on every call, using the same card layout as
	 * the hot words and hiding the section when the stored list is null or empty.
	 */
	private void showRecentTags() {
		recentTags.removeAllViews();
		final List<String> values = AppPrefs.getRecentSearchList(context);
		if (values != null && values.size() > 0) {
			for (int i = 0; i < values.size(); i++) {
				CardView cardView = (CardView) View.inflate(context, R.layout.item_bookstore_search_tag, null);
				cardView.setTag(values.get(i));
				cardView.setCardBackgroundColor(getResources().getColor(tagColors[randomColorIndex()]));
				cardView.setOnClickListener(this);
				TextView tagText = (TextView) cardView.findViewById(R.id.tag_text);
				tagText.setText(values.get(i));
				recentTags.addView(cardView);
			}
			recentWrapper.setVisibility(View.VISIBLE);
		} else {
			recentWrapper.setVisibility(View.GONE);
		}
	}

	/**
	 * Expects a JSON array of strings and shows a random sample of it. A null or malformed body
	 * throws inside the try and leaves the current tags; network errors are ignored as well.
	 */
	private void loadRemoteTags() {
		GzipStringRequest fetchTagRequest = new GzipStringRequest(Request.Method.GET,
			ApiUrls.searchHotWordV3Url,
			CommonParams.buildCommonParams(),
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JsonParser gson = new JsonParser();
						List<String> values = gson.fromJson(response, new TypeToken<List<String>>() {}.getType());
						showFavoriteTags(randomSample(values));
					} catch (Exception ignored) {}
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
				}
			},
			true);
		RequestHelper.addRequest(fetchTagRequest, TAG);
	}

	/**
	 * Sizes up to 15 return every index in order; larger sizes return 10 distinct random indices.
	 * E.g. size 8 gives 0..7, and size 40 gives ten different values in 0..39 in the order drawn.
	 * The map, keyed by the index's string form, rejects repeats, and the loop ends because more
	 * than 10 distinct indices exist.
	 */
	public List<Integer> pickRandomIndices(Integer listSize) {
		List<Integer> result = new ArrayList<>();
		if (listSize <= 15) {
			for (Integer i = 0; i < listSize; ++i) {
				result.add(i);
			}
		} else {
			Map<String, Integer> seen = new HashMap<>();
			while (result.size() < 10) {
				int next = (int) (Math.random() * listSize);
				Integer i = new Integer(next);
				if (seen.get(i.toString()) == null) {
					seen.put(i.toString(), i);
					result.add(i);
				}
			}
		}
		return result;
	}

	/**
	 * Maps each picked index to its string in draw order, so lists of at most 15 come back whole.
	 */
	public List<String> randomSample(List<String> original) {
		List<Integer> pickedIndices = pickRandomIndices(original.size());
		List<String> newDataList = new ArrayList<>();
		for (Integer i : pickedIndices) {
			if (i < original.size()) {
				newDataList.add(original.get(i));
			}
		}
		return newDataList;
	}

	private View searchButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_booksearch_fragment, container, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
		// getActivity() is null while detached, so both branches check the ads view before
		// touching it.
		View adsContainer = getActivity() == null ? null : getActivity().findViewById(R.id.ads);
		if (!hidden) {
			refresh();
			if (adsContainer != null) {
				adsContainer.setVisibility(View.GONE);
			}
		} else {
			if (adsContainer != null) {
				adsContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		context = getActivity();
		bindViews();
		refresh();
	}

	/** Coming back to the shown tab (from the search view or the results) shows the searches saved there. */
	@Override
	public void onResume() {
		super.onResume();
		// onResume also runs while the tab is hidden; recent tags are only redrawn for the tab on
		// screen.
		if (!hidden) {
			showRecentTags();
		}
	}

	public void refresh() {
		loadRemoteTags();
		showRecentTags();
	}

	@Override
	public void onClick(View v) {
		// Tag cards are recognised by type before the button ids; the keyword is the text stored
		// by setTag, sent with the search flag set.
		if (v instanceof CardView) {
			final String tagName = (String) v.getTag();
			final Intent intent = new Intent(context, SearchBookByKeywordActivity.class);
			intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_keyword", tagName);
			intent.putExtra("com.xunkanxiaoshuo.mfxssc.book_search", true);
			context.startActivity(intent);
			return;
		}

		switch (v.getId()) {
			case R.id.favorite_refresh_btn:
				loadRemoteTags();
				break;
			case R.id.recent_delete_btn:
				// Overwrites the stored recent searches with an empty string, then redraws from
				// storage.
				AppPrefs.setRecentSearchList(context, "");
				showRecentTags();
				break;
		}
	}
}
