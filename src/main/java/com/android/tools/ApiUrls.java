/*
 * Holds the server addresses the app calls, as mutable static strings that each join a host with a
 * fixed path. The hosts come from the reader.host system property, with a separate fallback for
 * each when it is unset. The static block builds every URL once when the class loads.
 * applyHostFromConfig can later take the API host from the remote config and rebuild them all
 * through resetRelativeUrls, so any string copied before that rebuild keeps the old host.
 * getReadThemes is unrelated to the URLs and returns a fresh list of reading background presets.
 */
package com.android.tools;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ApiUrls {
    /**
     * Each URL field stays null until the static block below runs, and resetRelativeUrls reassigns
     * it. Fields that end in a slash expect an identifier to be appended, as RemoteConfig does
     * with onlineParamsUrl plus appId and with adFreeRecordUrl plus a user id.
     */
    public static String rankingsGenderUrl;
    public static String rankingUrl;
    public static String cacheImgUrl;
    public static String searchUrl;
    public static String searchHotWordUrl;
    public static String followBookUrl;
    public static String bookUrl;
    public static String categorysUrl;
    public static String bookSuggestUrl;
    public static String bookSiteUrl;
    public static String parserUrl;
    public static String checkSiteUpdateUrl;
    public static String inviteCodeUrl;
    public static String adRemoveTimeUrl;
    public static String suggestBooksUrl;
    /**
     * All three hosts and the online-params base read the same reader.host property, so setting it
     * points every one of them at a single server; only the fallbacks differ when it is unset.
     */
    public static String bifongHost = System.getProperty("reader.host", "http://api.partner.example");
    public static String userReportUrl;
    public static String resUrl;
    public static String saveReadRecordsUrl;
    public static String generalizeUrl;
    public static String generalizeDetailUrl;
    public static String adShowStatisticsUrl;
    public static String advertiseStatisticsUrl;
    public static String adDownloadedStatisticsUrl;
    public static String chapterStatisticsUrl;
    public static String readingTimeStatisticsUrl;
    public static String doneClickStatisticsUrl;
    /**
     * Built only here and never touched by resetRelativeUrls, so a host taken from the remote
     * config does not change it.
     */
    public static String onlineParamsOssUrl = System.getProperty("reader.host", "https://config.reader.example") + "/online-params/";
    public static String rankingsV3Url;
    public static String rankingV3Url;
    public static String bookV3Url;
    public static String followBookV3Url;
    public static String unfollowBookV3Url;
    public static String searchHotWordV3Url;
    public static String searchV3Url;
    public static String messageLinesUrl;
    public static String checkUpdateUrl;
    public static String userInfoUrl;
    public static String adFreeRecordUrl;
    public static String defaultBooksV3Url;
    public static String categorysV3Url;
    public static String categoryV3Url;
    public static String onlineParamsUrl;
    /**
     * statHost is never reassigned in this class, so the two V3 statistics URLs keep the start-up
     * host even after applyHostFromConfig.
     */
    public static String statHost = System.getProperty("reader.host", "http://st.reader.example");
    public static String chapterStatisticsV3Url;
    public static String readingTimeStatisticsV3Url;
    public static String apiHost = System.getProperty("reader.host", "http://api.reader.example");
    public static String similarityBooksUrl;

    /**
     * Dots become underscores, so a.b.c gives a_b_c; RemoteConfig appends the result to
     * onlineParamsUrl when it fetches remote parameters.
     */
    public static final String appId = "com.xunkanxiaoshuo.mfxssc".replace(".", "_");
    public static String chapterListUrl;
    public static String chapterDetailUrl;

    static {
        // Java runs static initializers in textual order, so this block runs after the host fields
        // above are set. Moved above them, it would build strings like null/t/search/. These paths
        // must match resetRelativeUrls exactly, or a URL would change form after the first host
        // update.
        rankingsGenderUrl = apiHost + "/t/zs_rankings/";
        rankingUrl = apiHost + "/t/zs_ranking/";
        cacheImgUrl = apiHost + "/t/cache_img/";
        searchUrl = apiHost + "/t/search/";
        searchHotWordUrl = apiHost + "/t/search_hot_word/";
        followBookUrl = apiHost + "/t/follow_book/";
        bookUrl = apiHost + "/t/book/";
        categorysUrl = apiHost + "/t/categorys/";
        bookSuggestUrl = apiHost + "/t/book_suggest/";
        bookSiteUrl = apiHost + "/t/booksite/";
        parserUrl = apiHost + "/t/parser/";
        checkSiteUpdateUrl = apiHost + "/t/check_site_update/";
        inviteCodeUrl = apiHost + "/t/invite_code/";
        adRemoveTimeUrl = apiHost + "/t/adremove_time/";
        suggestBooksUrl = apiHost + "/t/suggest_books/";
        similarityBooksUrl = apiHost + "/t/similarity_books/";
        // These two use bifongHost, which applyHostFromConfig makes equal to apiHost once it
        // accepts a host from the config.
        userReportUrl = bifongHost + "/api/user_report/";
        resUrl = bifongHost + "/api/res/";
        saveReadRecordsUrl = apiHost + "/api/save_read_records/";
        generalizeUrl = apiHost + "/api/generalize";
        adShowStatisticsUrl = apiHost + "/api/ad_show_statistics";
        advertiseStatisticsUrl = apiHost + "/api/advertise_statistics";
        adDownloadedStatisticsUrl = apiHost + "/api/ad_downloaded_statistics";
        chapterStatisticsUrl = apiHost + "/api/chapter_statistics";
        readingTimeStatisticsUrl = apiHost + "/api/reading_time_statistics_n";
        doneClickStatisticsUrl = apiHost + "/api/done_click_statistics";
        generalizeDetailUrl = apiHost + "/api/generalize/";
        rankingsV3Url = apiHost + "/r/v3/rankings";
        rankingV3Url = apiHost + "/r/v3/ranking/";
        bookV3Url = apiHost + "/r/v3/book/";
        followBookV3Url = apiHost + "/r/v3/follow_book/";
        unfollowBookV3Url = apiHost + "/r/v3/unfollow_book/";
        searchHotWordV3Url = apiHost + "/r/v3/search_hot_word";
        searchV3Url = apiHost + "/r/v3/search/";
        messageLinesUrl = apiHost + "/r/v3/message_lines/";
        checkUpdateUrl = apiHost + "/r/v1/check_update";
        userInfoUrl = apiHost + "/api/v1/user_info";
        adFreeRecordUrl = apiHost + "/api/v1/ad_free_record/";
        defaultBooksV3Url = apiHost + "/r/v3/default_books/";
        categorysV3Url = apiHost + "/r/v3/categorys";
        categoryV3Url = apiHost + "/r/v3/category/";
        onlineParamsUrl = apiHost + "/api/v1/online_params/";
        // The statistics V3 endpoints sit on statHost rather than apiHost.
        chapterStatisticsV3Url = statHost + "/st/v1/chapter_statistics";
        readingTimeStatisticsV3Url = statHost + "/st/v1/reading_time_statistics";
        chapterListUrl = apiHost + "/r/v3/chapter_list/";
        chapterDetailUrl = apiHost + "/r/v3/chapter_detail/";
    }

    /**
     * Builds a new list on every call, with seven presets whose background names run from read_bg1
     * to read_bg7. Each preset passes the same colour twice and is stamped with the current
     * DateUtils.currentTimeSeconds() value, so lists from two calls can differ in that stamp.
     */
    public static List<BrightnessPreset> getReadThemes() {
        List<BrightnessPreset> themes = new ArrayList<>();
        themes.add(new BrightnessPreset(null, "经典白", Integer.valueOf(0), "read_bg1", Integer.valueOf(Color.rgb(29, 29, 29)), Integer.valueOf(Color.rgb(29, 29, 29)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "淡雅绿", Integer.valueOf(0), "read_bg2", Integer.valueOf(Color.rgb(64, 69, 66)), Integer.valueOf(Color.rgb(64, 69, 66)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "沙比黄", Integer.valueOf(0), "read_bg3", Integer.valueOf(Color.rgb(52, 51, 47)), Integer.valueOf(Color.rgb(52, 51, 47)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "羊皮纸", Integer.valueOf(0), "read_bg4", Integer.valueOf(Color.rgb(26, 26, 26)), Integer.valueOf(Color.rgb(26, 26, 26)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "天空蓝", Integer.valueOf(0), "read_bg5", Integer.valueOf(Color.rgb(30, 50, 77)), Integer.valueOf(Color.rgb(30, 50, 77)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "青草绿", Integer.valueOf(0), "read_bg6", Integer.valueOf(Color.rgb(75, 106, 27)), Integer.valueOf(Color.rgb(75, 106, 27)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        themes.add(new BrightnessPreset(null, "美女粉", Integer.valueOf(0), "read_bg7", Integer.valueOf(Color.rgb(255, 255, 255)), Integer.valueOf(Color.rgb(255, 255, 255)), Integer.valueOf(DateUtils.currentTimeSeconds())));
        return themes;
    }

    /**
     * Repeats the static block's assignments against the current host values. It is private and
     * called only by applyHostFromConfig, after the hosts may have changed.
     */
    private static void resetRelativeUrls() {
        rankingsGenderUrl = apiHost + "/t/zs_rankings/";
        rankingUrl = apiHost + "/t/zs_ranking/";
        cacheImgUrl = apiHost + "/t/cache_img/";
        searchUrl = apiHost + "/t/search/";
        searchHotWordUrl = apiHost + "/t/search_hot_word/";
        followBookUrl = apiHost + "/t/follow_book/";
        bookUrl = apiHost + "/t/book/";
        categorysUrl = apiHost + "/t/categorys/";
        bookSuggestUrl = apiHost + "/t/book_suggest/";
        bookSiteUrl = apiHost + "/t/booksite/";
        parserUrl = apiHost + "/t/parser/";
        checkSiteUpdateUrl = apiHost + "/t/check_site_update/";
        inviteCodeUrl = apiHost + "/t/invite_code/";
        adRemoveTimeUrl = apiHost + "/t/adremove_time/";
        suggestBooksUrl = apiHost + "/t/suggest_books/";
        similarityBooksUrl = apiHost + "/t/similarity_books/";
        userReportUrl = bifongHost + "/api/user_report/";
        resUrl = bifongHost + "/api/res/";
        saveReadRecordsUrl = apiHost + "/api/save_read_records/";
        generalizeUrl = apiHost + "/api/generalize";
        adShowStatisticsUrl = apiHost + "/api/ad_show_statistics";
        advertiseStatisticsUrl = apiHost + "/api/advertise_statistics";
        adDownloadedStatisticsUrl = apiHost + "/api/ad_downloaded_statistics";
        chapterStatisticsUrl = apiHost + "/api/chapter_statistics";
        readingTimeStatisticsUrl = apiHost + "/api/reading_time_statistics_n";
        doneClickStatisticsUrl = apiHost + "/api/done_click_statistics";
        generalizeDetailUrl = apiHost + "/api/generalize/";
        rankingsV3Url = apiHost + "/r/v3/rankings";
        rankingV3Url = apiHost + "/r/v3/ranking/";
        bookV3Url = apiHost + "/r/v3/book/";
        followBookV3Url = apiHost + "/r/v3/follow_book/";
        unfollowBookV3Url = apiHost + "/r/v3/unfollow_book/";
        searchHotWordV3Url = apiHost + "/r/v3/search_hot_word";
        searchV3Url = apiHost + "/r/v3/search/";
        messageLinesUrl = apiHost + "/r/v3/message_lines/";
        checkUpdateUrl = apiHost + "/r/v1/check_update";
        userInfoUrl = apiHost + "/api/v1/user_info";
        adFreeRecordUrl = apiHost + "/api/v1/ad_free_record/";
        defaultBooksV3Url = apiHost + "/r/v3/default_books/";
        categorysV3Url = apiHost + "/r/v3/categorys";
        categoryV3Url = apiHost + "/r/v3/category/";
        onlineParamsUrl = apiHost + "/api/v1/online_params/";
        chapterStatisticsV3Url = statHost + "/st/v1/chapter_statistics";
        readingTimeStatisticsV3Url = statHost + "/st/v1/reading_time_statistics";
        chapterListUrl = apiHost + "/r/v3/chapter_list/";
        chapterDetailUrl = apiHost + "/r/v3/chapter_detail/";
    }

    public static void applyHostFromConfig(Context context) {
        AdsConfig adsConfig = RemoteConfig.getConfig(context);
        if (adsConfig != null) {
            String newHost = adsConfig.getHostUrl();
            if (!TextUtils.isEmpty(newHost) && newHost.startsWith("http")) {
                apiHost = newHost;
                // Keeps the user-report and resource URLs on the same server as the main API once
                // the config supplies a host.
                bifongHost = apiHost;
            }
            resetRelativeUrls();
        }
    }
}
