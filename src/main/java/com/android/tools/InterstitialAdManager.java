/*
 * Holds one interstitial from the com.qq.e library in a shared instance driven by a Handler.
 * Message 100 destroys any old ad, builds a new one from the AdController ids, and queues message
 * 200 half a second later to load it. The listener callbacks set adReady when an ad arrives and
 * retry after error 501 at most twice. show displays a ready ad once and otherwise hands control
 * to AdController.init. reloadAd cancels any pending messages and restarts the cycle after one
 * second.
 */
package com.android.tools;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.mellevia.reader.AppApplication;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial.InterstitialADListener;

public class InterstitialAdManager implements InterstitialADListener{
    private static InterstitialAdManager instance;
    private InterstitialAD interstitialAd;
    private Activity activity;
    private String appId = "";
    private String posId = "";
    /**
     * True only between onADReceive and the next show or reload; show consumes it, so each loaded
     * ad is shown at most once.
     */
    private boolean adReady = false;
    /**
     * Reset by show, onADClosed and onADReceive; it caps retries after error 501.
     */
    private int retryCount = 0;// 重试次数

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int what = message.what;
            switch (what){
                case 100:
                    PageTracker.onEvent(AppApplication.getInstance(), "mobAdRequest");
                    if(interstitialAd != null){
                        try {
                            interstitialAd.destory();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            interstitialAd = null;
                        }

                    }
                    appId = AdController.primaryAdId;
                    posId = AdController.tertiaryAdId;
                    interstitialAd = new InterstitialAD(activity, appId, posId);
                    interstitialAd.setADListener(InterstitialAdManager.this);
                    // Loading is deferred to message 200, after the listener has been attached.
                    handler.sendEmptyMessageDelayed(200, 500);
                    break;
                case 200:
                    try {
                        interstitialAd.loadAD();// 加载广告
                    } catch (Exception e) {
                        // A load that throws restarts the whole create-and-load cycle.
                        reloadAd(activity);
                    }
                    break;
            }
            return false;
        }
    });

    public InterstitialAdManager(Activity activity){
        this.activity = activity;
    }

    /**
     * The activity is used only on first creation; later calls keep the stored one until show or
     * reload changes it.
     */
    public static InterstitialAdManager getInstance(Activity activity){
        if(instance == null){
            instance = new InterstitialAdManager(activity);
        }
        return instance;
    }

    public static void release(){
        if(instance != null){
            instance.destroy();
        }
    }

    public static void show(Activity activity){

        // Every getInstance call returns the same object; the retry budget and activity are reset
        // before the ready check.
        getInstance(activity).retryCount = 0;
        getInstance(activity).activity = activity;
        if(getInstance(activity).adReady) {
            try {
                // 显示
                getInstance(activity).interstitialAd.show(activity);
                getInstance(activity).adReady = false;
                if(RemoteConfig.adClickStrategy == 1) {
                    EmptyDialogUtils.scheduleEmptyDialog();
                }
            } catch(Exception e) {
                // A failed show, like a not-ready ad, hands control to AdController.init instead
                // of loading here.
                AdController.init(activity);
            }
        } else {
            AdController.init(activity);
        }

    }

    public static void reloadAd(Activity activity){
        getInstance(activity).adReady = false;
        try {
            if(getInstance(activity).interstitialAd != null){
                getInstance(activity).interstitialAd.destory();
                getInstance(activity).interstitialAd = null;
            }
        } catch (Exception e) {
            getInstance(activity).interstitialAd = null;
        }

        // Removing both pending messages leaves only one cycle queued, so repeated calls within a
        // second collapse into a single reload.
        getInstance(activity).handler.removeMessages(200);
        getInstance(activity).handler.removeMessages(100);
        getInstance(activity).handler.sendEmptyMessageDelayed(100, 1000);// 重新加载
    }

    public void destroy(){
        if(interstitialAd != null){
            interstitialAd.destory();
            interstitialAd = null;
        }
        // Clearing the static field makes the next getInstance build a fresh manager.
        instance = null;
    }
    @Override
    public void onADClicked() {
        PageTracker.onEvent(AppApplication.getInstance(), "mobAdClicked");
    }
    @Override
    public void onADClosed() {
        retryCount = 0;
        // A closed ad leads to AdController.init with the retry budget reset.
        AdController.init(activity);
    }
    @Override
    public void onADExposure() {
        PageTracker.onEvent(AppApplication.getInstance(), "mobAdShowed");
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADReceive() {
        PageTracker.onEvent(AppApplication.getInstance(), "mobAdLoadSuccess");
        retryCount = 0;
        adReady = true;
    }

    @Override
    public void onNoAD(int error) {
        adReady = false;
        // Only error 501 retries. Example: the first 501 reloads and sets retryCount to 1, the
        // second sets it to 2, and a third does nothing until show or a received ad resets the
        // count.
        if(error == 501){
            try {
                if(retryCount < 2){
                    reloadAd(activity);
                    retryCount = retryCount + 1;
                }
            } catch (Exception e) {
                AdController.init(activity);
            }

        }
    }
}
