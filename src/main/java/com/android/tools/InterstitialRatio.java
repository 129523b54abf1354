/*
 * Picks an interstitial type at random from three percentage weights; the defaults match
 * AdsConfig's percent JSON.
 */
package com.android.tools;

import java.io.Serializable;

public class InterstitialRatio implements Serializable {

    /**
     * 插屏类型 自有原生
     */
    private int INTERSTITIAL_NATIVE_SELF = 0;

    /**
     * 插屏类型 GDT 原生
     */
    private int INTERSTITIAL_NATIVE_GDT = 100;

    /**
     * 插屏类型 GDT 传统
     */
    private int INTERSTITIAL_GDT = 0;

    /**
     * 按配置的百分比随机选取插屏类型
     */
    public int pickInterstitialType() {
        // randomNum is between 1 and 100. With weights of self 20 and native GDT 50, a roll of 15
        // gives 1, 60 gives 2 and 85 gives 3. If the first two weights add up to 100 or more, type
        // 3 is never chosen.
        int randomNum = (int) (1 + (Math.random() * 100));
        if (randomNum <= INTERSTITIAL_NATIVE_SELF) { // 自有
            return 1;
        } else if (randomNum <= INTERSTITIAL_NATIVE_SELF + INTERSTITIAL_NATIVE_GDT) { // 原生GDT
            return 2;
        } else if (randomNum <= 100) { // 传统GDT
            return 3;
        }
        return 2;
    }
}
