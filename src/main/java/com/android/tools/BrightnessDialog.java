/*
 * A reading-screen dialog for screen brightness. It offers a seek bar, a check box that hands
 * brightness back to the system's automatic setting, and a horizontal list of preset entries. The
 * constructor binds the views and fills the preset list. showAtBottom then restyles the dialog for
 * day or night mode, restores the saved level and places the window near the bottom before showing
 * it. Slider moves are written to the day or night field of ReaderDataStore.ReaderSettings and
 * applied to the host activity's window, so the reading screen changes as well as the dialog.
 */
package com.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.List;

public class BrightnessDialog extends Dialog implements CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Static, so each new dialog overwrites it; the preset adapter receives whatever value is
     * stored when initPresetList runs.
     */
    private static PageFlipView pageView; // 阅读页面视图

    private View rootView; // 弹窗根布局

    private ImageView littleIcon; // 亮度小图标
    private SeekBar brightnessSeekBar; // 亮度调节条
    private ImageView largeIcon; // 亮度大图标

    private CheckBox autoBrightnessBox; // 是否自动亮度
    private View dividerOne; // 分割线1
    private View dividerTwo; // 分割线2
    private View lightWrapper; // 亮度调节包裹
    private Context context; // 上下文
    /**
     * The host activity's window, not the dialog's own; brightness set here changes the whole
     * reading screen.
     */
    private Window window; // 窗口

    private RecyclerView presetList; // 预设亮度列表

    public BrightnessDialog(Context context, int theme, PageFlipView settings) {
        super(context, theme);
        pageView = settings;
        this.context = context;
        // The cast requires the context to be an Activity; any other Context throws
        // ClassCastException here.
        this.window = ((Activity) this.context).getWindow(); // 获取窗口
        // Must come before bindViews and initPresetList, because their findViewById calls search
        // this content.
        setContentView(R.layout.dlg_read_tools_light);
        bindViews(); // 绑定控件
        initPresetList(); // 初始化预设列表
        setCancelable(true); // 可取消
        setCanceledOnTouchOutside(true); // 点击外部可取消
    }

    public static BrightnessDialog createDialog(Context context, PageFlipView settings) {
        PageTracker.onEvent(context, "brightSetting");
        return new BrightnessDialog(context, R.style.AppReadTheme, settings);
    }

    /**
     * Does nothing while auto brightness is on. Otherwise it stores the value in the night or day
     * field, so each mode keeps its own level, and applies it as a fraction: a progress of 45
     * gives screenBrightness 0.45.
     */
    private void setScreenBrightness(int brightness) {
        if (!ReaderDataStore.ReaderSettings.autoBrightness) {
            WindowManager.LayoutParams lp = window.getAttributes(); // 获取窗口属性
            if (ReaderDataStore.ReaderSettings.nightMode) {
                ReaderDataStore.ReaderSettings.nightBrightness = brightness;
                lp.screenBrightness = brightness / 100F;
            } else {
                ReaderDataStore.ReaderSettings.brightness = brightness;
                lp.screenBrightness = brightness / 100F;
            }
            window.setAttributes(lp); // 设置窗口属性
        }
    }

    private void bindViews() {
        rootView = findViewById(R.id.root_view);  // 根布局
        littleIcon = (ImageView) findViewById(R.id.light_little);  // 亮度小图标
        largeIcon = (ImageView) findViewById(R.id.light_large);    // 亮度大图标
        brightnessSeekBar = (SeekBar) findViewById(R.id.light_seekbar);  // 亮度调节条
        // The listener is attached before setProgress below, so restoring the saved level can call
        // onProgressChanged, which writes the value back and applies it to the window.
        brightnessSeekBar.setOnSeekBarChangeListener(this);        // 设置滑块监听
        dividerOne = findViewById(R.id.divider_one);               // 分割线1
        dividerTwo = findViewById(R.id.divider_two);               // 分割线2
        lightWrapper = findViewById(R.id.light_wrapper);           // 亮度调节包裹
        autoBrightnessBox = (CheckBox) findViewById(R.id.auto_brightness); // 自动亮度复选框
        autoBrightnessBox.setOnCheckedChangeListener(this); // 设置复选框监听
        // setChecked runs after the listener is attached, so a saved true value goes through
        // onCheckedChanged. That callback uses lightWrapper and dividerTwo, which are already
        // bound above.
        autoBrightnessBox.setChecked(ReaderDataStore.ReaderSettings.autoBrightness); // 默认状态
        if (ReaderDataStore.ReaderSettings.nightMode) {
            brightnessSeekBar.setProgress(ReaderDataStore.ReaderSettings.nightBrightness); // 夜间亮度
        } else {
            brightnessSeekBar.setProgress(ReaderDataStore.ReaderSettings.brightness); // 日间亮度
        }
    }

    private void initPresetList() {
        presetList = (RecyclerView) findViewById(R.id.recyclerView); // 预设列表
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        presetList.setLayoutManager(layoutManager); // 设置布局管理器
        // The presets come from a store shared per context, and the page view is handed on so a
        // chosen preset can act on the reading view.
        List<BrightnessPreset> presets = BrightnessPresetStore.getInstance(context).getPresets(); // 获取预设列表
        PresetAdapter adapter = new PresetAdapter(context, presets, pageView);
        presetList.setOverScrollMode(View.OVER_SCROLL_NEVER); // 禁止过度滚动
        presetList.setAdapter(adapter); // 设置适配器
    }

    // 更新主题
    public void updateTheme() {
        // Night mode also hides the preset list and the second divider; day mode shows both again.
        if (ReaderDataStore.ReaderSettings.nightMode) {
            rootView.setBackgroundResource(R.color.night_bottom_bg);
            littleIcon.setImageResource(R.mipmap.readpage_light_little_night);
            largeIcon.setImageResource(R.mipmap.readpage_light_large_night);
            Drawable progressDrawable = context.getResources().getDrawable(
                    R.drawable.light_seekbar_style_night);
            // The new drawable takes the old one's bounds so the track keeps its size after the
            // swap.
            progressDrawable.setBounds(brightnessSeekBar.getProgressDrawable().getBounds());
            brightnessSeekBar.setProgressDrawable(progressDrawable);
            Drawable thumbDrawable = context.getResources().getDrawable(
                    R.drawable.light_seekbar_thumb_night);
            brightnessSeekBar.setThumb(thumbDrawable);
            dividerOne.setBackgroundResource(R.color.read_toolbar_divider_night);
            dividerTwo.setBackgroundResource(R.color.read_toolbar_divider_night);
            // showAtBottom sets dividerTwo's visibility again after this call, based on the
            // auto-brightness flag.
            dividerTwo.setVisibility(View.GONE);
            autoBrightnessBox.setTextColor(getContext().getResources().getColor(R.color.read_toolbar_divider_night));
            autoBrightnessBox.setButtonDrawable(R.drawable.check_box_selector_night);
            presetList.setVisibility(View.GONE);
        } else {
            rootView.setBackgroundResource(R.color.white);
            littleIcon.setImageResource(R.mipmap.readpage_light_little_day);
            largeIcon.setImageResource(R.mipmap.readpage_light_large_day);
            Drawable progressDrawable = context.getResources().getDrawable(
                    R.drawable.light_seekbar_style);
            progressDrawable.setBounds(brightnessSeekBar.getProgressDrawable().getBounds());
            brightnessSeekBar.setProgressDrawable(progressDrawable);
            Drawable thumbDrawable = context.getResources().getDrawable(
                    R.drawable.light_seekbar_thumb);
            brightnessSeekBar.setThumb(thumbDrawable);
            dividerOne.setBackgroundResource(R.color.read_toolbar_divider);
            dividerTwo.setBackgroundResource(R.color.read_toolbar_divider);
            dividerTwo.setVisibility(View.VISIBLE);
            autoBrightnessBox.setTextColor(getContext().getResources().getColor(R.color.text_color_default));
            autoBrightnessBox.setButtonDrawable(R.drawable.check_box_selector);
            presetList.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Restyles first so that the slider and visibility updates below act on the themed views. The
     * window is sized and placed before show().
     */
    public void showAtBottom(View anchorView) {
        updateTheme();
        if (ReaderDataStore.ReaderSettings.nightMode) {
            brightnessSeekBar.setProgress(ReaderDataStore.ReaderSettings.nightBrightness); // 夜间亮度
        } else {
            brightnessSeekBar.setProgress(ReaderDataStore.ReaderSettings.brightness); // 日间亮度
        }
        if (ReaderDataStore.ReaderSettings.autoBrightness) {
            lightWrapper.setVisibility(View.GONE);
            dividerTwo.setVisibility(View.GONE);
        } else {
            lightWrapper.setVisibility(View.VISIBLE);
            dividerTwo.setVisibility(View.VISIBLE);
        }
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Centres a 200 dp area horizontally: on a 1080 px screen at density 3, (1080 - 600) / 2 =
        // 240 px from the left.
        lp.x = (int) ((DisplayUtils.getScreenWidth(context) - (200 * DisplayUtils.getDensity(context))) / 2);
        // Lifts the dialog 50 dp plus 20 px from the bottom, for example 150 + 20 = 170 px at
        // density 3.
        lp.y = (int) ((50 * DisplayUtils.getDensity(context)) + 20);
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.scalefrom_center_anim);
        show();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ReaderDataStore.ReaderSettings.autoBrightness = isChecked;
        WindowManager.LayoutParams lp = window.getAttributes();
        if (isChecked) {
            lightWrapper.setVisibility(View.GONE);
            dividerTwo.setVisibility(View.GONE);
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE; // 系统亮度
        } else {
            lightWrapper.setVisibility(View.VISIBLE);
            dividerTwo.setVisibility(View.VISIBLE);
            lp.screenBrightness = brightnessSeekBar.getProgress() / 100F;
        }
        window.setAttributes(lp);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A progress of 0 is ignored, so the slider never sets the screen to 0 and never stores 0
        // as the saved level.
        if (progress > 0) {
            setScreenBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
