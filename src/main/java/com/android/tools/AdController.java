/*
 * Chooses one of three interstitial ad paths from remote config and routes preloading and showing
 * to it. init rereads the three ids and stores the chosen type. showAd dispatches on the type from
 * the latest init, which is 2 before any init. A type outside 1 to 3 makes both calls do nothing.
 */
package com.android.tools;

import android.app.Activity;

/**
 * 广告控制类
 */
public class AdController {

	public static String primaryAdId = RemoteConfig.gdtAppId;
	public static String secondaryAdId = RemoteConfig.gdtNativePosId;
	public static String tertiaryAdId = RemoteConfig.gdtInterstitialPosId;
	private static int adType = 2;// 广告类型

	public static void releaseAll() {
		ApiInterstitialAd.release();
		NativeInterstitialAd.release();
		InterstitialAdManager.release();
		NativeAdManager.release();
	}

	public static void init(Activity activity) {
		// Reread here because the field initializers copied RemoteConfig only once, at class load.
		primaryAdId = RemoteConfig.gdtAppId;
		secondaryAdId = RemoteConfig.gdtNativePosId;
		tertiaryAdId = RemoteConfig.gdtInterstitialPosId;

		adType = RemoteConfig.getRecommendConfig().pickInterstitialType();// 广告类型
		switch (adType) {
		case 1:
			ApiInterstitialAd.preloadAd(activity);
			break;
		case 2:
			NativeInterstitialAd.preloadAd(activity);
			break;
		case 3:
			InterstitialAdManager.reloadAd(activity);
			break;
		}
	}

	public static void showAd(final Activity activity) {
		switch (adType) {
		case 1:
			ApiInterstitialAd.showAd(activity);
			break;
		case 2:
			NativeInterstitialAd.showAd(activity);
			break;
		case 3:
			InterstitialAdManager.show(activity);
			break;
		}
	}

}
