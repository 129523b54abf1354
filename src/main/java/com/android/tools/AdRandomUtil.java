/*
 * Each check draws an integer from 1 to 10 and passes when it is at most a remote threshold; a
 * threshold of 3 passes 3 draws in 10.
 */
package com.android.tools;

/**
 * 随机决定是否推荐
 */
public class AdRandomUtil {
    public static boolean shouldShowFirstAd(){
        int pick = (int) (1 + Math.random() * 10);
        return pick <= RemoteConfig.recommendCount;
    }

    public static boolean shouldShowSecondAd(){
        int pick = (int) (1 + Math.random() * 10);
        return pick <= RemoteConfig.recommendLimit;
    }


}
