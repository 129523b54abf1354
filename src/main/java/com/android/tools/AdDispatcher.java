/*
 * Keeps one shared instance that fetches a page of promotions from the server and sorts them into
 * three lists by generation type. It picks one web promotion to broadcast and handles a click by
 * installing a cached APK, downloading one, or opening the link. Every outcome is reported through
 * fire-and-forget statistics posts. Handler message 100 triggers fetchAds, and
 * selectAndBroadcastAd reads the lists that fetch fills, so showWebAds broadcasts nothing until a
 * fetch has succeeded. The static shownIds and clickedIds sets steer which promotion is picked.
 * The download helpers look up DownloadManager rows by id.
 */
package com.android.tools;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;
import com.mellevia.reader.activity.WebViewActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * 处理推荐管理
 */
public class AdDispatcher {
    /**
     * Created on the first getInstance call and reused afterwards; every getInstance call repoints
     * its activity at the caller.
     */
    private static AdDispatcher instance;
    private Activity activity;
    private DownloadManager downloadManager;
    /**
     * Filled by fetchAds with results whose genType is 10; showWebAds selects from this list.
     */
    private List<Advertisement> webAds = new ArrayList<>();
    /**
     * Filled by fetchAds with results whose genType is 60.
     */
    private List<Advertisement> appAds = new ArrayList<>();
    /**
     * Filled by fetchAds with results whose genType is 30.
     */
    private List<Advertisement> bannerAds = new ArrayList<>();
    /**
     * The promotion chosen by the last selectAndBroadcastAd call; it is reset to null at the start
     * of each non-empty selection.
     */
    private Advertisement selectedAd;
    /**
     * Static, so the click history is shared by every instance; handleAdClick adds app ids, and
     * selection uses the set as its second filter.
     */
    private static Set<String> clickedIds = new HashSet<>();
    /**
     * Static set filled by recordBannerShown; selection prefers promotions whose app id is not in
     * it.
     */
    private static Set<String> shownIds = new HashSet<>();
    private static final String TAG = AdDispatcher.class.getName();

    public AdDispatcher(Activity activity) {
        this.activity = activity;
        downloadManager = (DownloadManager) activity.getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);
    }
    /**
     * The activity is overwritten even when the instance is reused, so later clicks start
     * activities and toasts from the caller's screen.
     */
    public static AdDispatcher getInstance(Activity activity){
        if(instance == null){
            instance = new AdDispatcher(activity);
        }
        instance.activity = activity;
        return instance;
    }
    /**
     * wap
     * @param activity
     */
    public static void showWebAds(Activity activity){
        // Both getInstance calls return the same object, so the list passed in is that instance's
        // webAds.
        AdDispatcher adDispatcher = AdDispatcher.getInstance(activity);
        adDispatcher.selectAndBroadcastAd(getInstance(activity).webAds);
    }
    public static void saveDownloadRecord(Context context, String packageName, long download_id){
        // The download id is stored under the package name as key, so a later save for the same
        // package overwrites the earlier id.
        SharedPreferences adsSp = context.getSharedPreferences("preference_ads_downloaded", Context.MODE_PRIVATE);
        adsSp.edit().putLong(packageName, download_id).apply();
    }
    public static void recordBannerShown(Advertisement advertisement){
        // Marking the id as shown makes the next selectAndBroadcastAd prefer a different
        // promotion.
        shownIds.add(advertisement.getAppId());
        PageTracker.onEvent(AppApplication.getInstance(), "myNativeBannerAdShowd");
    }
    /**
     * 上报是否下载
     * @param gid
     */
    public static void reportAdExposure(String gid){
        // Posts the gid to the download statistics URL; both listeners ignore the outcome and
        // nothing is retried.
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("gid", gid);
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, ApiUrls.adDownloadedStatisticsUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, true), TAG);
    }
    /**
     * 下载状态
     * @param downloadId
     * @return
     */
    public int getDownloadStatus(Long downloadId){
        // Returned unchanged when the query finds no row for the id, which lets callers tell an
        // unknown download from a real DownloadManager status.
        int downloadStatus = 1000;// 自定义一个状态
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        // Filtering by a single id yields at most one row, so only the first row is read.
        if(c.moveToFirst()){
            downloadStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
        }
        return downloadStatus;
    }

    public String getDownloadFileName(Long downloadId){
        // Returned when no row matches the id.
        String downloadFileName = "noname";// 默认文件名
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor c = downloadManager.query(query);
        if(c.moveToFirst()){
            downloadFileName = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
        }
        return downloadFileName;
    }



    /**
     * Message 100 is the only code handled; it starts a fetch.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what){
                case 100:
                    fetchAds();
                    break;
            }
            return false;
        }
    });

    /**
     * 获取推广数据
     */
    protected void fetchAds() {
        Map<String, String> params = CommonParams.buildCommonParams();
        // Always requests the first page with up to 30 entries of type 60.
        params.put("page", String.valueOf(1));
        params.put("psize", "30");
        int type = 60;
        params.put("type", String.valueOf(type));
        GzipStringRequest stringRequest = new GzipStringRequest(Request.Method.GET, ApiUrls.generalizeUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                JsonParser jsonParser = new JsonParser();
                try {
                    PagedResponse pagedResponse = jsonParser.parse(s, PagedResponse.class);
                    // The lists are cleared only on status 0 with a positive count, so a failed or
                    // empty response keeps the previous promotions.
                    if(pagedResponse.getStatus() == 0 && pagedResponse.getCount() > 0){
                        webAds.clear();
                        appAds.clear();
                        bannerAds.clear();
                        List<Advertisement> advertisements = pagedResponse.getResults();
                        for(Advertisement advertisement: advertisements){
                            // Only genType values 10, 60 and 30 are kept; a result with any other
                            // value is dropped.
                            switch (advertisement.getGenType()){
                                case 10:
                                    webAds.add(advertisement);
                                    break;
                                case 60:
                                    appAds.add(advertisement);
                                    break;
                                case 30:
                                    bannerAds.add(advertisement);
                                    break;
                            }
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, true);
        RequestHelper.addRequest(stringRequest, TAG);
    }

    /**
     * gen数组
     * @param gidsStr
     */
    public void reportAdGids(String gidsStr){
        // 上报而已
        Map<String, String> params = CommonParams.buildCommonParams();
        // The gids string is sent as given; the response and any error are ignored.
        params.put("gids", gidsStr);
        GzipStringRequest stringRequest = new GzipStringRequest(Request.Method.POST, ApiUrls.adShowStatisticsUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        }, true);
        RequestHelper.addRequest(stringRequest, TAG);
    }


    /**
     * 选择和广播Ad(外)
     * @param webAds
     */
    public void selectAndBroadcastAd(List<Advertisement> webAds){
        // A null or empty list does nothing: no broadcast, and selectedAd keeps its previous
        // value.
        if(webAds != null && webAds.size() > 0) {
            // Selection takes the first promotion not yet shown, then the first not yet clicked,
            // then a random one. Example: with [A, B, C], all three shown and only A clicked, the
            // second loop picks B.
            selectedAd = null;
            for(Advertisement advertisement: webAds){
                if(!shownIds.contains(advertisement.getAppId())){
                    selectedAd = advertisement;
                    break;
                }
            }
            if(selectedAd == null){
                for(Advertisement advertisement: webAds){
                    if(!clickedIds.contains(advertisement.getAppId())){
                        selectedAd = advertisement;
                        break;
                    }
                }
            }
            if(selectedAd == null){
                try {
                    // pickDistinct is asked for one index in 0..size-1, which is 0..0 for a
                    // one-item list; any exception falls back to the first promotion.
                    int[] pickSpecial = RandomSampler.pickDistinct(0, webAds.size() - 1, 1);
                    int pickIndex = pickSpecial[0];
                    selectedAd = webAds.get(pickIndex);
                } catch(Exception e) {
                    selectedAd = webAds.get(0);
                }
            }
            Intent intent = new Intent("com.xunkanxiaoshuo.mfxssc.my_native_adload_finish");
            // The chosen promotion travels whole as the "data" extra, so receivers need no access
            // to this instance.
            intent.putExtra("data", selectedAd);
            // 广播
            AppApplication.getInstance().sendBroadcast(intent);

        }
    }

    /**
     * 处理点击广告
     * @param advertisement
     */
    public void handleAdClick(Advertisement advertisement){
        // A null promotion is ignored, and any failure inside the try block is only printed.
        if(advertisement != null){
            try {
                // The id is recorded before anything is attempted, so even a failed install or
                // download counts as clicked.
                clickedIds.add(advertisement.getAppId());
                // Any type other than 1 is handled as a downloadable APK; type 1 opens the link.
                if(advertisement.getType() != 1){// 下载、安装
                    // The file name is derived from the encoded link, so the same link always maps
                    // to the same cached APK.
                    String apkName = FileNameUtil.encode(advertisement.getLink()) + ".apk";
                    try {
                        File rootDir = StorageUtil.getDir("/apk", activity, new boolean[1]);
                        File apkFile = new File(rootDir, apkName);
                        // An APK already on disk is installed rather than downloaded again; the
                        // early return keeps the click from being reported twice.
                        if(apkFile != null && apkFile.exists()){
                            // 安装
                            UpdateManager.installApk(activity, apkFile);
                            // 点击上报
                            reportAdClick(advertisement.getAppId());
                            return;
                        }
                    } catch (IOException e) {
                        // A failed directory lookup falls through to downloading.
                        e.printStackTrace();
                    }
                    // 下载apk安装

                    UpdateManager.setPromptEnabled(true);
                    UpdateManager.setUpdateEnabled(false);
                    UpdateResponse updateInfo = new UpdateResponse(new JSONObject());
                    updateInfo.hasUpdate = true;
                    updateInfo.path = advertisement.getLink();
                    UpdateChecker.download(updateInfo, activity);
                    ToastUtil.showToast(activity , "开始下载……");


                } else {
                    // The remote flag selects the in-app WebViewActivity, which receives the link
                    // and the name as its title.
                    if(RemoteConfig.useWebView){
                        Intent intent = new Intent(activity, WebViewActivity.class);
                        intent.putExtra("link", advertisement.getLink());
                        intent.putExtra("title", advertisement.getName());
                        activity.startActivity(intent);
                    } else {
                        // Otherwise the stock browser activity is targeted by explicit class name;
                        // if starting it throws, the link opens in WebViewActivity instead.
                        try {
                            Intent intentBroads = new Intent();
                            intentBroads.setAction(Intent.ACTION_VIEW);
                            String packageName = "com.android.browser";
                            intentBroads.setClassName(packageName, packageName + ".BrowserActivity");
                            intentBroads.setData(Uri.parse(advertisement.getLink()));
                            activity.startActivity(intentBroads);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Intent intent = new Intent(activity, WebViewActivity.class);
                            intent.putExtra("link", advertisement.getLink());
                            intent.putExtra("title", advertisement.getName());
                            activity.startActivity(intent);
                        }
                    }
                }
                // 点击上报
                reportAdClick(advertisement.getAppId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * 点击上报
     * @param gid
     */
    public void reportAdClick(String gid){
        // Same fire-and-forget post as reportAdExposure, but sent to the click statistics URL.
        Map<String, String> params = CommonParams.buildCommonParams();
        params.put("gid", gid);
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, ApiUrls.advertiseStatisticsUrl, params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, true), TAG);
    }


}
