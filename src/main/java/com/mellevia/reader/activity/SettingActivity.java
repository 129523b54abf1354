/*
 * Settings screen whose checkbox mirrors the keep-screen-on preference in AppPrefs. Its click
 * handlers open the about, feedback, disclaimer, help and guide screens, or clear stored configs
 * after a confirmation dialog. onCreate calls initData before initViews, then reports a "setting"
 * event to PageTracker.
 */
package com.mellevia.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.android.tools.AppPrefs;
import com.android.tools.PageTracker;
import com.xunkanxiaoshuo.mfxssc.R;

public class SettingActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener{
    private Context context;
    private TextView titleView;
    private CheckBox keepScreenOnBox;
    private final String tag = SettingActivity.class.getName();

    private void initViews() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(R.string.book_setting);

        keepScreenOnBox = (CheckBox) findViewById(R.id.btn_keep_screen_on);
        // The box is checked from the stored value before the listener is attached, so this
        // initial sync does not trigger onCheckedChanged and write the same value back.
        keepScreenOnBox.setChecked(AppPrefs.isKeepScreenOn(context));
        keepScreenOnBox.setOnCheckedChangeListener(this);
    }

    public void onAboutClick(View view) {
        Intent intent = new Intent(context, AboutActivity.class);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Only btn_keep_screen_on is handled; any other button reaching this listener is ignored.
        switch (compoundButton.getId()){
            case R.id.btn_keep_screen_on:
                AppPrefs.setKeepScreenOn(context, isChecked);
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        context = this;
        initData();
        initViews();

        PageTracker.onEvent(context, "setting");
    }

    public void onFeedBackClick(View view) {
        Intent intent = new Intent(context, FeedbackSuggestActivity.class);
        startActivity(intent);
    }

    public void onFeedbackHubClick(View view) {
        startActivity(new Intent(context, FeedbackActivity.class));
    }

    public void onDisclaimerClick(View view) {
        startActivity(new Intent(context, DisclaimerActivity.class));
    }

    public void onHelpClick(View view) {
        Intent intent = new Intent(context, WebViewActivity.class);
        // "link" and "title" are the extras WebViewActivity reads for the page to load and its
        // header text.
        intent.putExtra("link", "http://www.reader-help.example/single/27545");
        intent.putExtra("title", getString(R.string.setting_help));
        startActivity(intent);
    }

    public void onRestoreClick(View view) {
        new AlertDialog.Builder(context, android.app.AlertDialog.THEME_HOLO_LIGHT)
                .setTitle(R.string.reader_app_name)
                .setMessage("是否要要还原系统默认排版设置？还原后自定义排版将被清除！")
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppPrefs.clearCachedConfigs();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void onWelcomeClick(View view) {
        Intent intent = new Intent(context, SplashActivity.class);
        // flag_setting makes SplashActivity skip the ad and show the guide at once, with a single
        // enter button that just finishes. It also leaves the first-launch marker untouched.
        intent.putExtra("flag_setting", true);
        startActivity(intent);
    }
}
