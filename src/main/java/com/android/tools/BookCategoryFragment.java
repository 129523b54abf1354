/*
 * Shows book categories in a pull-to-refresh list, filled first from the last cached server
 * response and then from the network. onActivityCreated stores the context, builds the views in
 * initViews and calls loadData. A pull or startAutoRefresh runs fetchCategories. A successful
 * response is parsed, saved as the new cache and shown, a failed request shows the cached list
 * again, and both paths end the refresh animation.
 */
package com.android.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.List;

public class BookCategoryFragment extends BaseFragment {
	private static final String TAG = RankTabFragment.class.getName();
	private boolean hidden, firstLoad = true;
	private Context context;
	private PtrFrameLayout refreshLayout;
	private CategoryGridAdapter adapter;
	private ListView listView;

	/**
	 * Must run after onCreateView, since every view is looked up through getView(). The header is
	 * registered both as header view and as UI handler so it animates during a refresh.
	 */
	private void initViews() {
		refreshLayout = (PtrFrameLayout) getView().findViewById(R.id.material_style_ptr_frame);
		MaterialHeader headerView = new MaterialHeader(context);
		headerView.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
		headerView.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		headerView.setPadding(0, PtrLocalDisplay.dp2px(15), 0, PtrLocalDisplay.dp2px(10));
		headerView.setPtrFrameLayout(refreshLayout);
		refreshLayout.setLoadingMinTime(1500);
		refreshLayout.setHeaderView(headerView);
		refreshLayout.addPtrUIHandler(headerView);

		listView = (ListView) getView().findViewById(R.id.listview);
		listView.setEmptyView(getView().findViewById(R.id.empty));
		adapter = new CategoryGridAdapter(context);
		adapter.setCategories(null);
		listView.setAdapter(adapter);

		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				fetchCategories();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// && binds tighter than ||, so a pull is allowed when the list is empty or its
				// first row sits at the very top; e.g. first position 0 with top 0 allows it, top
				// -40 does not.
				return adapter.getCount() == 0 || listView == null || listView.getFirstVisiblePosition() == 0 && listView.getChildAt
					(0).getTop() == 0;
			}
		});

		// Starts with the empty view hidden so nothing shows before the first load finishes.
		View emptyView = getView().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
	}

	private void fetchCategories() {
		GzipStringRequest fetchCategoriesRequest = new GzipStringRequest(Request.Method.GET,
			ApiUrls.categorysV3Url,
			CommonParams.buildCommonParams(),
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					// The raw response is cached only after it parses; a parse failure is
					// swallowed and leaves the list as it was.
					try {
						JsonParser gson = new JsonParser();
						RecordListResponse recordListResponse = gson.fromJson(response, RecordListResponse.class);
						AppPrefs.setCateList(context, response);
						adapter.setCategories(recordListResponse.getData());
					} catch (Exception ignored) {}
					// Outside the try so the animation ends even when parsing fails.
					refreshLayout.refreshComplete();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					adapter.setCategories(AppPrefs.getCateList(context));
					refreshLayout.refreshComplete();
				}
			},
			true);
		RequestHelper.addRequest(fetchCategoriesRequest, TAG);
	}

	/**
	 * The first call shows the cached list at once and refetches it, or, with no cache, starts an
	 * animated refresh. Later calls cancel pending requests under TAG, stop the animation and
	 * refresh again only if the list is still empty.
	 */
	public void loadData() {
		if (firstLoad) {
			firstLoad = false;
			List<CoverGroup> categories = AppPrefs.getCateList(context);
			if (categories == null) {
				startAutoRefresh();
			} else {
				adapter.setCategories(categories);
				fetchCategories();
			}
		} else {
			RequestHelper.cancelRequests(TAG);
			refreshLayout.refreshComplete();
			if (adapter.getCount() == 0) {
				startAutoRefresh();
			}
		}
	}

	public void startAutoRefresh() {
		// Posts autoRefresh 200 ms later on the layout's queue; autoRefresh reaches
		// fetchCategories through onRefreshBegin.
		refreshLayout.postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.autoRefresh();
			}
		}, 200);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Set first because initViews and loadData use it for the header, adapter and preferences.
		context = getActivity();
		initViews();
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tab_bookcategory_fragment, container, false);
		return rootView;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
	}
}
