/*
 * Holds the GDT app ID and four ad position IDs as public fields, named like the keys in
 * AdsConfig's GDT_ID JSON.
 */
package com.android.tools;

import java.io.Serializable;

public class GdtConfig implements Serializable {
    /**
     * 应用ID
     */
    public String GDT_APPID;

    /**
     * Banner广告位ID
     */
    public String GDT_BANNER_POS;

    /**
     * 插屏广告位ID
     */
    public String GDT_INTERSTITIAL_POS;

    /**
     * 原生广告位ID
     */
    public String GDT_NATIVE_POS;

    /**
     * 开屏广告位ID
     */
    public String GDT_SPLASH_POS;
}
