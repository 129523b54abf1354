/*
 * Fetches the app's online parameters and the user's ad-free record from the server, and keeps the
 * parsed AdsConfig in a static field. Its values are copied into public static settings that other
 * code reads. fetchOnlineParams stores each key/value pair and rebuilds the config. Then, on
 * success or failure alike, it runs applyHostFromConfig, loadGdtParams and applyConfig in that
 * order. fetchUserInfo chains into fetchAdFreeRecord, which records the ad-free window that
 * shouldShowAd checks. All state is static and is written from request callbacks.
 */
package com.android.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.mellevia.reader.AppApplication;
import com.mellevia.reader.data.model.UpdateModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RemoteConfig {
    private static final String logTag = RemoteConfig.class.getName();
    /**
     * Null until getConfig loads it or fetchOnlineParams replaces it. loadRecommendCover and
     * loadRecommendBooks read this field directly, so before that they return null.
     */
    public static AdsConfig config;

    /**
     * Returns null when the config isn't loaded yet, when the stored read_recommend_cover_param is
     * empty, or when it fails to parse as BookInfo.
     */
    public static BookInfo loadRecommendCover(Context context) {
        BookInfo book = null;
        if (config != null) {
            String json = ConfigStore.getInstance().getString2(context, "read_recommend_cover_param");
            if (!TextUtils.isEmpty(json)) {
                try {
                    book = new JsonParser().fromJson(json, BookInfo.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return book;
    }

    /**
     * Loads from AppPrefs only while the cached config is null, so a null result is retried on the
     * next call and a loaded one is reused.
     */
    public static AdsConfig getConfig(Context context) {
        if (config == null) {
            config = AppPrefs.getOnlineParams(context);
        }
        return config;
    }

    /**
     * Parses the config's update parameter as an UpdateModel. A missing config, an empty value or
     * a parse error gives null.
     */
    public static UpdateModel loadUpdateModel(Context context) {
        UpdateModel model = null;
        AdsConfig config = getConfig(context);
        if (config != null) {
            String json = config.getUpdateParam();
            if (!TextUtils.isEmpty(json)) {
                try {
                    model = new JsonParser().fromJson(json, UpdateModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return model;
    }

    /**
     * Defaults used until applyConfig copies the matching config values over them.
     */
    public static int adShowMode = 1;
    public static int adPageInterval = 1;
    public static int sortMode = 1;
    public static int nativeInterstitialCount = 5;
    public static int nativeInterstitialCloseSize = 24;
    public static int selfInterstitialCloseSize = 24;
    public static String adLabel = "广告";
    public static int channelType = 7;
    public static String umengChannel = "";
    public static String umengChannelAlt = "";
    public static int adClickStrategy = 1;
    public static int requestTimeout = 2000;
    public static int nativeListAds = 1;
    public static int showSplashAd = 1;
    public static boolean showLastPageBanner = true;
    public static int recommendCount = 0;
    public static int recommendLimit = 0;
    public static int comicUrlType = 0;

    /**
     * The ad-free window, written only by fetchAdFreeRecord. adFreeStart is the local time when
     * the record arrived, and adFreeElapsed is the server's current-time value. shouldShowAd
     * counts a window as present only when all four are non-zero.
     */
    private static int adFreeFlag = 0;
    private static int adFreeLimit = 0;
    private static int adFreeElapsed = 0;
    private static int adFreeStart = 0;

    public static String editionName = "漫画版";
    public static String editionCode = "";
    public static boolean useWebView = false;
    public static boolean appCenterEnabled = false;
    public static boolean enableRecommend = false;
    public static boolean forceImageCache = false;
    /**
     * Placeholder ids, restored by loadGdtParams whenever the config's getGdtId value is empty.
     */
    public static String gdtNativePosId = "YOUR_GDT_NATIVE_POS_ID";
    public static String gdtInterstitialPosId = "YOUR_GDT_INTERSTITIAL_POS_ID";
    public static String gdtBannerPosId = "YOUR_GDT_BANNER_POS_ID";
    public static String gdtSplashPosId = "YOUR_GDT_SPLASH_POS_ID";
    public static String gdtAppId = "YOUR_GDT_APP_ID";

    private static InterstitialRatio recommendConfig = new InterstitialRatio();

    /**
     * Falls back to a fresh default instance when the field is null, so callers always get an
     * object.
     */
    public static InterstitialRatio getRecommendConfig() {
        if (recommendConfig == null) {
            return new InterstitialRatio();
        }
        return recommendConfig;
    }

    /**
     * Returns null when the config isn't loaded. Returns an empty list when
     * read_recommend_books_param is empty or fails to parse, and the parsed list otherwise.
     */
    public static List<BookInfo> loadRecommendBooks(Context context) {
        List list = null;
        if (config != null) {
            String json = ConfigStore.getInstance().getString2(context, "read_recommend_books_param");
            if (!TextUtils.isEmpty(json)) {
                list = new ArrayList();
                try {
                    list = new JsonParser().fromJson(json, new TypeToken<List<BookInfo>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                list = new ArrayList();
            }
        }
        return list;
    }

    public static void loadGdtParams(Context context) {
        // When the id JSON parses, all five ids are replaced and the method returns before the
        // placeholder reset below. A parse failure leaves the previous ids in place.
        if (getConfig(context) != null) {
            try {
                String json = config.getGdtId();
                if (!TextUtils.isEmpty(json)) {
                    GdtConfig gdtConfig = new JsonParser().fromJson(json, GdtConfig.class);
                    gdtAppId = gdtConfig.GDT_APPID;
                    gdtNativePosId = gdtConfig.GDT_NATIVE_POS;
                    gdtBannerPosId = gdtConfig.GDT_BANNER_POS;
                    gdtSplashPosId = gdtConfig.GDT_SPLASH_POS;
                    gdtInterstitialPosId = gdtConfig.GDT_INTERSTITIAL_POS;
                    return;
                }
                gdtAppId = "YOUR_GDT_APP_ID";
                gdtNativePosId = "YOUR_GDT_NATIVE_POS_ID";
                gdtBannerPosId = "YOUR_GDT_BANNER_POS_ID";
                gdtSplashPosId = "YOUR_GDT_SPLASH_POS_ID";
                gdtInterstitialPosId = "YOUR_GDT_INTERSTITIAL_POS_ID";
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // True when ads are closed for this channel or an ad-free period is still running.
    public static boolean shouldShowAd() {
        boolean flag = true;
        // If channelType is 7 and this build's UMENG_CHANNEL (#### when the meta-data is absent)
        // appears as a substring of umengChannel, the result stays true. Otherwise it is true only
        // while the window runs. For example, with start 1000, elapsed 50 and limit 200, at time
        // 1100 the sum is 150, below 200, so true holds; from time 1150 the sum reaches 200 and
        // false is returned.
        if (channelType != 7 || !umengChannel.contains(DisplayUtils.getMetaDataOrDefault("UMENG_CHANNEL", "####"))) {
            if (adFreeStart != 0 && adFreeFlag != 0 && adFreeLimit != 0 && adFreeElapsed != 0) {
                if (((DateUtils.currentTimeSeconds() - adFreeStart) + adFreeElapsed) >= adFreeLimit) {
                    flag = false;
                }
            } else {
                flag = false;
            }
        }
        return flag;
    }

    public static void applyConfig(Context context) {
        if (getConfig(context) != null) {
            String json;
            try {
                // Values are copied in order inside one try, so a getter that throws stops the
                // remaining assignments while the earlier ones stay applied.
                forceImageCache = config.isImgCache();
                umengChannel = config.getAdsCloseChannelNames();
                umengChannelAlt = config.getReviewChannel();
                channelType = config.getCloseVersionCode();
                adLabel = config.getNativeInterstitialDescText();
                int closeSize = config.getNativeInterstitialCloseSize();
                // Close sizes have a floor of 16: a configured 10 becomes 16, while 24 is kept.
                if (closeSize <= 16) {
                    closeSize = 16;
                }
                nativeInterstitialCloseSize = closeSize;
                closeSize = config.getSelfInterstitialCloseSize();
                if (closeSize <= 16) {
                    closeSize = 16;
                }
                selfInterstitialCloseSize = closeSize;
                showSplashAd = config.getSplash();
                nativeInterstitialCount = config.getNativeInterstitialCount();
                adShowMode = config.getAdsModeType();
                adPageInterval = config.getAdsTimeMode();
                adClickStrategy = config.getBoptclick();
                requestTimeout = config.getBoptclickTime();
                nativeListAds = config.getNativeList();
                showLastPageBanner = config.isPageLastNativeBanner();
                recommendCount = config.getLastNativeBannerSelf();
                recommendLimit = config.getNativeSplashSelf();
                editionName = config.getComicName();
                editionCode = config.getComicUrl();
                comicUrlType = config.getComicUrlType();
                useWebView = config.isAdsWebview();
                appCenterEnabled = config.isAppCenter();
                json = config.getSelfInterstitialPercent();
                if (!TextUtils.isEmpty(json)) {
                    try {
                        // On a parse failure the previous ratio object is kept.
                        recommendConfig = new JsonParser().fromJson(json, InterstitialRatio.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                json = ConfigStore.getInstance().getString2(context, "read_recommend_enable_param");
                if (!TextUtils.isEmpty(json)) {
                    // parseBoolean returns true only for the text true, in any letter case; any
                    // other non-empty value turns recommendations off.
                    enableRecommend = Boolean.parseBoolean(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static boolean isChannelMatch() {
        // Uses the same substring test as shouldShowAd, but against the review channel list
        // instead of the ads-close list.
        if (channelType == 7 && umengChannelAlt.contains(DisplayUtils.getMetaDataOrDefault("UMENG_CHANNEL", "####"))) {
            return true;
        }
        return false;
    }

    public static void fetchOnlineParams(final Context context) {
        // Sends a GET to onlineParamsUrl plus appId with the common parameters. Both listeners end
        // by reapplying the host, ad ids and settings, so a failed fetch still applies whatever
        // config was stored earlier.
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.GET, ApiUrls.onlineParamsUrl + ApiUrls.appId, CommonParams.buildCommonParams(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<KeyValue> keyValues = null;
                try {
                    keyValues = new JsonParser().fromJson(response, new TypeToken<List<KeyValue>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                    // The response may be encoded; decode it and parse again.
                    try {
                        String data = StringDecoder.decode(response);
                        keyValues = new JsonParser().fromJson(data, new TypeToken<List<KeyValue>>() {
                        }.getType());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } finally {
                    // Runs whether or not either parse worked, and only a non-empty list replaces
                    // the config. Each pair goes into both the preferences editor and the map. The
                    // map is then converted to AdsConfig and saved through
                    // AppPrefs.setOnlineParamsData. A null or empty list leaves the previous
                    // config in use.
                    if (keyValues != null && keyValues.size() > 0) {
                        ParamMap map = new ParamMap();
                        SharedPreferences.Editor editor = OnlineConfigPrefs.getInstance(context).getPrefs().edit();
                        for (KeyValue keyValue : keyValues) {
                            map.put(keyValue.getKey(), keyValue.getValue());
                            editor.putString(keyValue.getKey(), keyValue.getValue());
                        }
                        editor.apply();
                        RemoteConfig.config = new JsonParser().fromJson(map, AdsConfig.class);
                        AppPrefs.setOnlineParamsData(context, new JsonParser().toJson(RemoteConfig.config));
                    }
                    // The host comes first so the URLs are rebuilt before anything else runs,
                    // followed by the ad ids and then the remaining settings.
                    ApiUrls.applyHostFromConfig(context);
                    RemoteConfig.loadGdtParams(context);
                    RemoteConfig.applyConfig(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiUrls.applyHostFromConfig(context);
                RemoteConfig.loadGdtParams(context);
                RemoteConfig.applyConfig(context);
            }
        }, true), logTag);
    }

    public static void fetchUserInfo(final Context context) {
        Map<String, String> postParams = CommonParams.buildCommonParams();
        String json = new JsonParser().toJson(postParams);
        RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, ApiUrls.userInfoUrl, json, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    AppPrefs.setUserInfo(AppApplication.getInstance(), new JsonParser().fromJson(response, ConfigResponse.class).getData());
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // fetchAdFreeRecord runs after any response, even one that fails to parse. The
                    // error listener is empty, so a network failure stops the chain here.
                    RemoteConfig.fetchAdFreeRecord(context);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, true), logTag);
    }

    public static void fetchAdFreeRecord(final Context context) {
        InviteUser user = AppPrefs.getUserInfo(AppApplication.getInstance());
        // Needs a user stored by fetchUserInfo. Without one, no request is made and nothing is
        // reapplied here.
        if (user != null) {
            RequestHelper.addRequest(new GzipStringRequest(0, ApiUrls.adFreeRecordUrl + user.getId().toString(), CommonParams.buildCommonParams(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        ItemResponse res = (ItemResponse) new JsonParser().fromJson(response, ItemResponse.class);
                        // Local time is captured when the response arrives, so shouldShowAd
                        // measures time from this point and adds the server's value.
                        RemoteConfig.adFreeElapsed = res.getCurTime();
                        RemoteConfig.adFreeStart = DateUtils.currentTimeSeconds();
                        RemoteConfig.adFreeFlag = res.getData().getStartTime();
                        RemoteConfig.adFreeLimit = res.getData().getEndTime();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Reapplied after success and parse errors alike, in the same order as in
                        // fetchOnlineParams.
                        ApiUrls.applyHostFromConfig(context);
                        RemoteConfig.loadGdtParams(context);
                        RemoteConfig.applyConfig(context);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ApiUrls.applyHostFromConfig(context);
                    RemoteConfig.loadGdtParams(context);
                    RemoteConfig.applyConfig(context);
                }
            }, true), logTag);
        }
    }
}
