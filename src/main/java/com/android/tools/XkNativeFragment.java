/*
 * Shows message groups in a pull-to-refresh expandable list, filled first from the last cached
 * server response and then from the network. onActivityCreated stores the context, builds the
 * views and calls loadData. A pull or startAutoRefresh runs fetchGroups. A successful response is
 * cached and shown with every group expanded, a failed request falls back to the cache, and both
 * paths end the refresh animation.
 */
package com.android.tools;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;
import in.srain.cube.views.ptr.util.PtrLocalDisplay;

import java.util.List;
import java.util.Map;

public class XkNativeFragment extends BaseFragment {
	private static final String TAG = RankTabFragment.class.getName();
	private boolean hidden, firstLoad = true;
	private PtrFrameLayout refreshLayout;
	private MessageAdapter adapter;
	private Context context;
	private ExpandableListView expandableListView;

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

		expandableListView = (ExpandableListView) getView().findViewById(R.id.listview);
		expandableListView.setEmptyView(getView().findViewById(R.id.empty));
		// Returning true consumes every group click, so groups cannot be collapsed by tapping.
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
			                            long id) {
				return true;
			}
		});
		adapter = new MessageAdapter(context);
		adapter.setMessageGroups(null);
		expandableListView.setAdapter(adapter);

		refreshLayout.setPtrHandler(new PtrHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrameLayout) {
				fetchGroups();
			}

			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				// && binds tighter than ||, so a pull is allowed when there are no groups or the
				// first row sits at the very top; e.g. position 0 with top 0 allows it.
				return adapter.getGroupCount() == 0 || expandableListView == null || expandableListView.getFirstVisiblePosition() == 0
					&& expandableListView
					.getChildAt(0).getTop() == 0;
			}
		});

		// Starts with the empty view hidden so nothing shows before the first load finishes.
		View emptyView = getView().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);
	}

	private void fetchGroups() {
		Map<String, String> params = CommonParams.buildCommonParams();
		// Asks for p=1 with psize=30 and m=0; the URL ends with the user's gender read from
		// preferences.
		params.put("p", "1");
		params.put("psize", "30");
		params.put("m", "0");
		GzipStringRequest fetchGroupsRequest = new GzipStringRequest(Request.Method.GET,
			ApiUrls.messageLinesUrl + AppPrefs.getUserGender(context).toString(),
			params,
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JsonParser gson = new JsonParser();
						ChapterListResponse msgResponse = gson.fromJson(response, ChapterListResponse.class);
						// The raw response is cached only after it parses; a parse failure is
						// swallowed and the list keeps its data.
						AppPrefs.setMessageLineList(context, response);
						adapter.setMessageGroups(msgResponse.getData());
						// Expanding after each new data set keeps all groups open, matching the
						// click listener that blocks collapsing.
						for (int i = 0; i < adapter.getGroupCount(); i++) {
							expandableListView.expandGroup(i);
						}
					} catch (Exception ignored) {}
					// Outside the try so the animation ends even when parsing fails.
					refreshLayout.refreshComplete();
				}
			},
			new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					adapter.setMessageGroups(AppPrefs.getMessageLineList(context));
					refreshLayout.refreshComplete();
				}
			},
			true);
		RequestHelper.addRequest(fetchGroupsRequest, TAG);
	}

	/**
	 * The first call shows cached groups expanded and refetches them, or, with no cache, starts an
	 * animated refresh. Later calls cancel pending requests under TAG, stop the animation and
	 * refresh again only if there are no groups.
	 */
	public void loadData() {
		if (firstLoad) {
			firstLoad = false;
			List<MessageThread> groups = AppPrefs.getMessageLineList(context);
			if (groups == null) {
				startAutoRefresh();
			} else {
				adapter.setMessageGroups(groups);
				for (int i = 0; i < adapter.getGroupCount(); i++) {
					expandableListView.expandGroup(i);
				}
				fetchGroups();
			}
		} else {
			RequestHelper.cancelRequests(TAG);
			refreshLayout.refreshComplete();
			if (adapter.getGroupCount() == 0) {
				startAutoRefresh();
			}
		}
	}

	public void startAutoRefresh() {
		// Posts autoRefresh 200 ms later on the layout's queue; it reaches fetchGroups through
		// onRefreshBegin.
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_xknative, container, false);
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		this.hidden = hidden;
	}
}
