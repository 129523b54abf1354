/*
 * Tab that shows ranking lists as an expandable list whose groups stay expanded, with
 * pull-to-refresh. onActivityCreated sets context, builds the views, then calls onTabShown. On
 * first show, onTabShown fills the list from the AppPrefs cache and fetches fresh data, or starts
 * an auto refresh when nothing is cached. Each parsed response is cached and drives the adapter,
 * and class-name tags let repeat visits and BaseFragment's destroy cancel requests.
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

public class RankTabFragment extends BaseFragment {

    private static final String TAG = RankTabFragment.class.getName();

    private Context context;
    private PtrFrameLayout ptrFrame;
    private ExpandableListView expandableListView;
    private RankAdapter adapter;

    private boolean hidden;
    private boolean firstLoad = true;

    private void initViews() {
        ptrFrame = (PtrFrameLayout) getView().findViewById(R.id.material_style_ptr_frame);
        MaterialHeader materialStyleHeader = new MaterialHeader(context);
        materialStyleHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        materialStyleHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialStyleHeader.setPadding(0, PtrLocalDisplay.dp2px(15.0F), 0, PtrLocalDisplay.dp2px(10.0F));
        materialStyleHeader.setPtrFrameLayout(ptrFrame);
        ptrFrame.setLoadingMinTime(1500);
        ptrFrame.setHeaderView(materialStyleHeader);
        ptrFrame.addPtrUIHandler(materialStyleHeader);

        expandableListView = (ExpandableListView) getView().findViewById(R.id.listview);
        expandableListView.setEmptyView(getView().findViewById(R.id.empty));
        // Returning true consumes group clicks, so tapping a header neither collapses nor expands
        // it.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        adapter = new RankAdapter(context);
        adapter.setRankGroups(null);
        expandableListView.setAdapter(adapter);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull is allowed when there are no groups or when the list sits at its very
                // top. The short-circuit keeps getChildAt(0) from running when there are no
                // groups.
                return adapter.getGroupCount() == 0 || expandableListView == null ||
                        (expandableListView.getFirstVisiblePosition() == 0 && expandableListView.getChildAt(0).getTop() == 0);
            }
        });

        getView().findViewById(R.id.empty).setVisibility(View.GONE);
    }

    private void loadData() {
        // Sends only the shared parameters, with no page or page size.
        Map<String, String> params = CommonParams.buildCommonParams();
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.rankingsV3Url, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                try {
                    DetailListResponse detailListResponse = new JsonParser().fromJson(body, DetailListResponse.class);
                    // Stores the raw body only after fromJson has succeeded, so text that fails to
                    // parse never replaces the cache.
                    AppPrefs.setRankingsList(context, body);
                    // Every group is expanded after the data is set, and group clicks are
                    // consumed, so all books stay visible.
                    adapter.setRankGroups(detailListResponse.getData());
                    // 默认展开
                    for (int i=0; i<adapter.getGroupCount(); i++) {
                        expandableListView.expandGroup(i);
                    }
                } catch (Exception e) {
                }
                // Runs after the try, so the refresh ends whether or not parsing worked; a failed
                // parse leaves both the list and the cache unchanged.
                ptrFrame.refreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Shows the cached rankings (the last list shown), or an empty list if none.
                adapter.setRankGroups(AppPrefs.getRankingsList(context));
                ptrFrame.refreshComplete();
            }
        }, true), TAG);
    }

    public void onTabShown() {
        if (firstLoad) {
            firstLoad = false;
            // 先获取本地缓存
            List<Ranking> rankGroups = AppPrefs.getRankingsList(context);
            // A null cache leads to a visible auto refresh for the first list. Otherwise the
            // cached list shows at once.
            if (rankGroups == null) {
                startAutoRefresh();
            } else {
                adapter.setRankGroups(rankGroups);
                // 默认展开
                for (int i=0; i<adapter.getGroupCount(); i++) {
                    expandableListView.expandGroup(i);
                }
                // Fetches directly, without autoRefresh, so the cached list stays on screen while
                // newer data loads; the request is still tagged and can be cancelled.
                loadData();
            }
        } else {
            // Repeat visits cancel pending requests and end the refresh state; only an empty list
            // triggers a new refresh.
            RequestHelper.cancelRequests(TAG);
            ptrFrame.refreshComplete();
            if (adapter.getGroupCount() == 0) {
                startAutoRefresh();
            }
        }
    }

    public void startAutoRefresh() {
        // Delays autoRefresh by 200 ms on the frame's queue; the refresh then reaches loadData
        // through the handler set in initViews.
        ptrFrame.postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh();
            }
        }, 200);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity();
        initViews();
        onTabShown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; initViews finds views later through getView().
        return inflater.inflate(R.layout.tab_bookrank_fragment, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
    }
}
