/*
 * Tab that shows a pull-to-refresh list of promoted apps fetched from the server.
 * onActivityCreated stores the activity as context, builds the views in initViews, then calls
 * onTabShown, which needs ptrFrame to exist already. A refresh runs from startAutoRefresh through
 * ptrFrame's handler into loadData, whose callbacks fill the adapter and always end the refresh.
 * Requests are tagged with the class name, the same tag that BaseFragment cancels on destroy and
 * onTabShown cancels on repeat visits.
 */
package com.android.tools;

import android.app.Activity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GameTabFragment extends BaseFragment {

    private static final String TAG = GameTabFragment.class.getName();

    private Context context;

    private PtrFrameLayout ptrFrame;
    private ListView listView;
    private RecommendBookAdapter adapter;

    private boolean hidden;
    private boolean firstLoad = true;

    private void initViews() {

        ptrFrame = (PtrFrameLayout) getView().findViewById(R.id.material_style_ptr_frame);
        MaterialHeader materialStyleHeader = new MaterialHeader(context);
        materialStyleHeader.setColorSchemeColors(getResources().getIntArray(R.array.google_colors));
        materialStyleHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        materialStyleHeader.setPadding(0, PtrLocalDisplay.dp2px(15.0F), 0, PtrLocalDisplay.dp2px(10.0F));
        materialStyleHeader.setPtrFrameLayout(ptrFrame);
        // Keeps the refresh header visible for at least 1500 ms, even when the response arrives
        // sooner.
        ptrFrame.setLoadingMinTime(1500);
        // The header is set both as the header view and as a UI handler, so it can draw pull
        // progress and the loading state.
        ptrFrame.setHeaderView(materialStyleHeader);
        ptrFrame.addPtrUIHandler(materialStyleHeader);

        listView = (ListView) getView().findViewById(R.id.listview);
        listView.setEmptyView(getView().findViewById(R.id.empty));
        adapter = new RecommendBookAdapter(context);
        adapter.setBooks(null);
        listView.setAdapter(adapter);

        ptrFrame.setPtrHandler(new PtrHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadData();
            }

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Allows a pull when nothing is listed or the list is scrolled fully to the top.
                // Because || short-circuits, getChildAt(0) is reached only when the adapter has
                // rows and listView is set.
                return adapter.getCount() == 0 || listView == null ||
                        (listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() == 0);
            }
        });

        // Hides the empty view after setup; later adapter changes decide its visibility through
        // setEmptyView.
        getView().findViewById(R.id.empty).setVisibility(View.GONE);
    }

    private void loadData() {
        // Asks for page 1 with 30 items and type 0, on top of the shared parameters; no later page
        // is ever requested.
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("page", "1");
        params.put("psize", "30");
        params.put("type", "0");

        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.generalizeUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String body) {
                try {

                    PagedResponse pagedResponse = new JsonParser().fromJson(body, PagedResponse.class);
                    // Only a zero status with a non-empty result list replaces the data. Any other
                    // response leaves the current list as it was.
                    if (pagedResponse.getStatus() == 0 && pagedResponse.getResults() != null && pagedResponse.getResults().size() > 0) {

                        List<Advertisement> advertisements = new ArrayList<>();
                        String adGids = "";
                        for (Advertisement ad: pagedResponse.getResults()) {
                            // Only entries with gen_type 0 are kept; other values fall to default
                            // and are dropped. A null gen_type throws while unboxing and lands in
                            // the outer catch, so that whole response is ignored.
                            switch (ad.getGenType()) {
                                case 0:
                                    try {
                                        // A failed parse of ext_info_3 skips only this ad, and the
                                        // loop goes on with the rest.
                                        AppStoreInfo appStoreInfo = new JsonParser().fromJson(ad.getExtInfo3(), AppStoreInfo.class);
                                        // An appstore value of 1 maps to display type 0, and any
                                        // other value maps to 1.
                                        ad.setType(appStoreInfo.getAppstore() == 1 ? 0 : 1);
                                        advertisements.add(ad);
                                        // Builds a comma-joined ID list with a trailing comma:
                                        // apps a and b give "a,b,". With no kept ads, the string
                                        // stays empty.
                                        adGids += ad.getAppId() + ",";
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        adapter.setBooks(advertisements);
                        // context holds getActivity(), so the cast to Activity succeeds.
                        AdDispatcher.getInstance((Activity) context).reportAdGids(adGids);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Placed outside the try, so the refresh ends even after a parse failure.
                ptrFrame.refreshComplete();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the list is cleared rather than kept.
                adapter.setBooks(null);
                ptrFrame.refreshComplete();
            }
        }, true), TAG);
    }

    /**
     * The first call starts a refresh. Later calls cancel any request in flight and end the
     * refresh state, then refresh again only if the list is empty.
     */
    public void onTabShown() {
        if (firstLoad) {
            firstLoad = false;
            startAutoRefresh();
        } else {
            RequestHelper.cancelRequests(TAG);
            ptrFrame.refreshComplete();
            if (adapter.getCount() == 0) {
                startAutoRefresh();
            }
        }
    }

    public void startAutoRefresh() {
        // Posting with a 200 ms delay runs autoRefresh later on the UI thread rather than inside
        // the caller. autoRefresh then reaches onRefreshBegin and loadData.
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
        // Inflated without attaching; initViews finds views through getView(), which works only
        // after this method returns.
        return inflater.inflate(R.layout.tab_bookgame_fragment, container, false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        this.hidden = hidden;
    }
}
