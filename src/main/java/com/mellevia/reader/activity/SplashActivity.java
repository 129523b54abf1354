/*
 * Decides what the app shows at launch: a splash ad, the guide pages, or MainActivity after a
 * one-second delay. onCreate applies the server host and remote config first. A stored gender of 0
 * goes straight to goNext; an ad is shown only when this is not the first launch, RemoteConfig
 * allows it, the screen was not opened from settings and the channel does not match; every other
 * case also calls goNext. goNext posts MSG_GUIDE or MSG_MAIN to the handler, and the ad listener's
 * dismiss and no-ad callbacks also lead there.
 */
package com.mellevia.reader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.AdRandomUtil;
import com.android.tools.AppPrefs;
import com.android.tools.DisplayUtils;
import com.android.tools.PageTracker;
import com.android.tools.RemoteConfig;
import com.android.tools.SplashAdView;
import com.mellevia.reader.AppApplication;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;

public class SplashActivity extends Activity implements SplashADListener {
    private static final String TAG = SplashActivity.class.getName();

    private Context context;

    /**
     * 第三方开屏广告
     */
    private SplashAD splashAd;


    /**
     * 第一次启动时的引导页
     */
    private ArrayList<View> guidePages;
    private ViewPager vp;
    private boolean fromSettings;

    private ViewGroup rootView;

    /**
     * MSG_GUIDE builds the guide pages. MSG_MAIN starts MainActivity and finishes this screen, so
     * Back does not return to it.
     */
    private final int MSG_GUIDE = 0;
    private final int MSG_MAIN = 1;
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what){
                case MSG_GUIDE:
                    showGuidePages();
                    break;
                case MSG_MAIN:
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    break;
            }
            // Returning false lets the Handler's own handleMessage also run after this callback.
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fromSettings = getIntent().getBooleanExtra("flag_setting", false);
        context = this;
        ApiUrls.applyHostFromConfig(context);   //根据配置文件修改服务器Api地址

        // The remote config must be loaded before the checks below read showSplashAd,
        // isChannelMatch and the gdt ids.
        RemoteConfig.loadGdtParams(context);
        RemoteConfig.applyConfig(context);

        setContentView(R.layout.activity_splash);

        /**
         * 性别为0，表明当前为第一次打开，这个时候要显示自定义的引导页
         */
        Integer gender = AppPrefs.getUserGender(context);
        // This branch skips any ad; goNext then schedules MSG_GUIDE because gender is still 0.
        if(gender == 0){
            goNext();
        }
        else if(!DisplayUtils.isFirstLaunch(this) &&
                RemoteConfig.showSplashAd == 1 &&
                !fromSettings &&
                !RemoteConfig.isChannelMatch()){
            rootView = (ViewGroup) findViewById(R.id.root_view);
            // AdRandomUtil chooses between two ads. One is the in-app SplashAdView, added to
            // root_view and asked to requestAd; the other is the third-party SplashAD, which
            // reports back through this activity.
            if(AdRandomUtil.shouldShowSecondAd()){
                SplashAdView splashAdView = new SplashAdView(context);
                rootView.addView(splashAdView);
                splashAdView.requestAd();
            }
            else {
                loadSplashAd();
            }

        }
        else {
            goNext();
        }
    }


    private void showGuidePages(){
        guidePages = new ArrayList<View>();
        View view1 = getLayoutInflater().inflate(R.layout.splash_view1, null);
        View view2 = getLayoutInflater().inflate(R.layout.splash_view2, null);
        View view3 = getLayoutInflater().inflate(R.layout.splash_view3, null);
        View view4 = getLayoutInflater().inflate(R.layout.splash_view4, null);
        View view5 = getLayoutInflater().inflate(R.layout.splash_view5, null);

        TextView enterNowFemaleTextView = (TextView) view5.findViewById(R.id.enter_now_female);
        TextView enterNowMaleTextView = (TextView) view5.findViewById(R.id.enter_now_male);
        TextView enterNowTextView = (TextView) view5.findViewById(R.id.enter_now);

        // The tags tell the shared click listener below which of the three buttons was pressed.
        enterNowFemaleTextView.setTag("femail");
        enterNowMaleTextView.setTag("mail");
        enterNowTextView.setTag("enter");

        Integer gender = AppPrefs.getUserGender(AppApplication.getInstance());
        // From settings, or once a gender is stored, only the single enter button shows. Otherwise
        // the user must pick female or male to leave the guide.
        if(fromSettings || gender != 0){
            enterNowMaleTextView.setVisibility(View.GONE);
            enterNowFemaleTextView.setVisibility(View.GONE);
            enterNowTextView.setVisibility(View.VISIBLE);
        }
        else {
            enterNowMaleTextView.setVisibility(View.VISIBLE);
            enterNowFemaleTextView.setVisibility(View.VISIBLE);
            enterNowTextView.setVisibility(View.GONE);
        }

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From settings the guide just finishes, returning to the previous screen without
                // touching stored preferences.
                if(fromSettings){
                    finish();
                }
                else {
                    // Female stores gender 2 and male stores 1, and each also sets the
                    // reader_help_main_1 preference to false. The enter button stores nothing and
                    // goes straight to MainActivity.
                    if (view.getTag().equals("femail")) {
                        AppPrefs.setUserGender(AppApplication.getInstance(), 2);
                        DisplayUtils.setPrefBoolean(context, "com.xunkanxiaoshuo.mfxssc.reader_help_main_1", false);
                    } else if (view.getTag().equals("mail")) {
                        AppPrefs.setUserGender(AppApplication.getInstance(), 1);
                        DisplayUtils.setPrefBoolean(context, "com.xunkanxiaoshuo.mfxssc.reader_help_main_1", false);
                    }
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        enterNowFemaleTextView.setOnClickListener(onClickListener);
        enterNowMaleTextView.setOnClickListener(onClickListener);
        enterNowTextView.setOnClickListener(onClickListener);
        guidePages.add(view1);
        guidePages.add(view2);
        guidePages.add(view3);
        guidePages.add(view4);
        guidePages.add(view5);
        vp = (ViewPager) findViewById(R.id.vp_list);
        vp.setVisibility(View.VISIBLE);
        vp.setAdapter(new GuidePagerAdapter());
    }

    public void loadSplashAd() {
        // 拉取开屏广告
        // 参数分别是（Context activity,ViewGroup container，String appId,String posId,SplashADListener listener）
        // 参数一：应用上下文，Activity
        // 参数二：广告容器控件，可以宽高都填充父布局
        // 参数三：您的AppId,例如2000346
        // 参数四：您的代码位Id,例如3000220
        // 参数五：广告状态监听器（SplashADListener）
        splashAd = new SplashAD(this, rootView, RemoteConfig.gdtAppId, RemoteConfig.gdtSplashPosId, this);
    }

    public void goNext(){
        Integer gender = AppPrefs.getUserGender(context);
        // From settings the guide shows at once with no delay. Gender 0 or a first launch shows it
        // after one second; every other launch opens MainActivity after one second.
        if (fromSettings) {
            showGuidePages();
        }
        else if (gender == 0 || DisplayUtils.isFirstLaunch(this)) {
            DisplayUtils.getLastVersionCode(this);
            handler.sendEmptyMessageDelayed(MSG_GUIDE, 1*1000);
        }
        else {
            if(DisplayUtils.getLastVersionCode(this) != DisplayUtils.getVersionCode(this)){
                //TODO 定义版本变更的提示界面
            }
            DisplayUtils.getLastVersionCode(this);
            handler.sendEmptyMessageDelayed(MSG_MAIN, 1*1000);
        }
        ApiUrls.applyHostFromConfig(this);   //根据配置文件修改服务器Api地址

        DisplayUtils.getNetworkType(this);
    }

    @Override
    public void onADPresent() {
    }

    /**
     * Dismissal of the splash ad and a failed fetch (onNoAD) both continue to the same
     * guide-or-main routing.
     */
    @Override
    public void onADDismissed() {
        goNext();
    }

    @Override
    public void onNoAD(int i) {
        goNext();
    }

    class GuidePagerAdapter extends PagerAdapter {

        private GuidePagerAdapter() {
        }

        @Override
        public int getCount() {
            // Always five pages, as built in showGuidePages, which fills the list before creating
            // this adapter.
            return guidePages.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            // Each page is its prebuilt view. instantiateItem adds the view to the pager and
            // returns it as the page key, which is why isViewFromObject compares by identity.
            View view = guidePages.get(position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view must be removed here because the same instance is added back when the page
            // returns, and a view that still has a parent cannot be added again.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The settings replay skips this mark, so that path never changes first-launch state.
        if (!fromSettings)
            DisplayUtils.markNotFirstLaunch(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home key events are consumed here instead of reaching the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();
        PageTracker.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageTracker.onPause(this);
    }

}
