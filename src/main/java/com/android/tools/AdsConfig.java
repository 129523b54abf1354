/*
 * Holds app-wide ad and feature switches, each with a default initializer and a read-only getter.
 * Most switches are int flags or counts. GDT_ID and ADS_SELF_INTERSTITIAL_PERCENT hold JSON text
 * whose keys match the fields of GdtConfig and InterstitialRatio. The class has no setters, so
 * values other than these defaults can only come from code that writes the fields directly, such
 * as reflection.
 */
package com.android.tools;

import java.io.Serializable;

public class AdsConfig implements Serializable {
    /**
     * 广告模式
     */
    private int ADS_MODE_TYPE = 1;

    /**
     * 广告时间模式
     */
    private int ADS_TIME_MODE = 1;

    private int ADS_NATIVE_INTERSTITIAL_COUNT = 5;

    private int ADS_NATIVE_INTERSTITIAL_CLOSE_SIZE = 20;

    private String ADS_NATIVE_INTERSTITIAL_DESC_TEXT = "广告";

    /**
     * Plain int that getCloseVersionCode hands out unchanged; this class compares it with nothing.
     */
    private int ADS_CLOSE_VERSION_CODE = 7;

    /**
     * All channel names are kept in one string, which is empty by default. getAdsCloseChannelNames
     * returns it unsplit, so callers do any splitting.
     */
    private String ADS_CLOSE_CHANNEL_NAMES = "";

    /**
     * 审核渠道
     */
    private String ADS_REVIEW_CHANNEL = "";

    /**
     * 广告点击策略
     */
    private int ADS_BOPTCLICK = 1;

    /**
     * 广告点击策略的时间
     */
    private int ADS_BOPTCLICK_TIME = 2000;

    /**
     * 列表信息流
     */
    private int ADS_NATIVE_LIST = 1;

    /**
     * 是否展示开屏广告
     */
    private int ADS_SPLASH = 1;

    /**
     * 尾页是否展示原生横幅
     */
    private boolean ADS_PAGE_LAST_NATIVE_BANNER = true;

    /**
     * 尾页展示的原生是GDT还是自有
     */
    private int ADS_LAST_NATIVE_BANNER_SELF = 0;

    /**
     * 开屏广告是否使用自有原生
     */
    private int ADS_NATIVE_SPLASH_SELF = 0;

    /**
     * 漫画版APP-名称
     */
    private String ADS_COMIC_NAME = "漫画版";

    /**
     * 漫画版APP-地址
     */
    private String ADS_COMIC_URL = "";

    /**
     * 漫画版APP-地址类型
     */
    private int ADS_COMIC_URL_TYPE = 0;

    /**
     * 是否强制开启图片缓存
     */
    private boolean IMG_CACHE = false;

    /**
     * APP内升级相关参数
     */
    private String UPDATE_PARAM = null;

    /**
     * JSON object with five string entries, the app ID and the banner, interstitial, native and
     * splash position IDs, named exactly like the public fields of GdtConfig.
     */
    private String GDT_ID = "{\"GDT_APPID\":\"YOUR_GDT_APP_ID\",\"GDT_BANNER_POS\":\"YOUR_GDT_BANNER_POS_ID\",\"GDT_INTERSTITIAL_POS\":\"YOUR_GDT_INTERSTITIAL_POS_ID\",\"GDT_NATIVE_POS\":\"YOUR_GDT_NATIVE_POS_ID\",\"GDT_SPLASH_POS\":\"YOUR_GDT_SPLASH_POS_ID\"}";

    /**
     * API地址
     */
    private String HOST_URL = "http://api.app.example";

    private int ADS_SELF_INTERSTITIAL_CLOSE_SIZE = 24;

    /**
     * JSON weights for choosing the interstitial type. The defaults 0, 100 and 0 equal
     * InterstitialRatio's initializers, and with them every pick yields type 2.
     */
    private String ADS_SELF_INTERSTITIAL_PERCENT = "{\"INTERSTITIAL_GDT\":0,\"INTERSTITIAL_NATIVE_GDT\":100,\"INTERSTITIAL_NATIVE_SELF\":0}";

    /**
     * 是否使用 WebView
     */
    private boolean ADS_WEBVIEW = false;

    /**
     * 是否开启 APP中心功能
     */
    private boolean APP_CENTER = false;

    public int getAdsModeType() {
        return ADS_MODE_TYPE;
    }

    public String getNativeInterstitialDescText() {
        return ADS_NATIVE_INTERSTITIAL_DESC_TEXT;
    }

    /**
     * Unlike most switches here, which are int codes, this one is a boolean that defaults to true,
     * so callers test it directly.
     */
    public boolean isPageLastNativeBanner() { return ADS_PAGE_LAST_NATIVE_BANNER; }

    public int getAdsTimeMode() {
        return ADS_TIME_MODE;
    }

    public String getAdsCloseChannelNames() { return ADS_CLOSE_CHANNEL_NAMES; }

    public boolean isImgCache() { return IMG_CACHE; }

    public int getNativeInterstitialCount() { return ADS_NATIVE_INTERSTITIAL_COUNT; }

    public String getReviewChannel() { return ADS_REVIEW_CHANNEL; }

    public boolean isAdsWebview() { return ADS_WEBVIEW; }

    public int getNativeInterstitialCloseSize() { return ADS_NATIVE_INTERSTITIAL_CLOSE_SIZE; }

    public String getComicName() {
        return ADS_COMIC_NAME;
    }

    public boolean isAppCenter() {
        return APP_CENTER;
    }

    public int getCloseVersionCode() {
        return ADS_CLOSE_VERSION_CODE;
    }

    public String getComicUrl() {
        return ADS_COMIC_URL;
    }

    public int getBoptclick() {
        return ADS_BOPTCLICK;
    }

    /**
     * Returns null unless the field was populated, because its initializer is null; callers must
     * check before use.
     */
    public String getUpdateParam() {
        return UPDATE_PARAM;
    }

    public int getBoptclickTime() {
        return ADS_BOPTCLICK_TIME;
    }

    public String getGdtId() {
        return GDT_ID;
    }

    public int getNativeList() {
        return ADS_NATIVE_LIST;
    }

    public String getHostUrl() {
        return HOST_URL;
    }

    public int getSplash() { return ADS_SPLASH; }

    public String getSelfInterstitialPercent() { return ADS_SELF_INTERSTITIAL_PERCENT; }

    public int getLastNativeBannerSelf() { return ADS_LAST_NATIVE_BANNER_SELF; }

    public int getNativeSplashSelf() { return ADS_NATIVE_SPLASH_SELF; }

    /**
     * The type defaults to 0 and is returned raw; the matching getComicUrl defaults to an empty
     * string.
     */
    public int getComicUrlType() { return ADS_COMIC_URL_TYPE; }

    public int getSelfInterstitialCloseSize() { return ADS_SELF_INTERSTITIAL_CLOSE_SIZE; }
}
