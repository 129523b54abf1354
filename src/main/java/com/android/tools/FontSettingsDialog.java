/*
 * A reading-screen dialog for font size. The plus and minus buttons step the size through
 * ReaderSettingsHelper.adjustFontSize. Three preset buttons set absolute sizes of 16, 20 and 24 dp
 * scaled by density, and slide a cursor under the chosen one. The constructor only sets the
 * content view, so createDialog must be used: it stores the page view in a static field and runs
 * setupDialog to bind views and place the cursor. showAtBottom restyles for day or night, shows
 * either the step buttons or the preset row depending on fontCustom, aligns the cursor with the
 * current size and positions the window.
 */
package com.android.tools;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;

public class FontSettingsDialog extends Dialog implements View.OnClickListener {

    /**
     * Static and shared by all instances; set through setFontSetting and passed to every
     * adjustFontSize call.
     */
    private static PageFlipView pageView; // 阅读页面视图

    private View rootView; // 弹窗根布局
    private ImageView increaseButton; // 字号加大按钮
    private ImageView decreaseButton; // 字号减小按钮
    private ImageView smallOption; // 字号-小
    private ImageView middleOption; // 字号-中
    private ImageView largeOption; // 字号-大
    private List<ImageView> sizeOptions; // 字号选项列表
    private ImageView cursorView; // 游标
    private Context context; // 上下文
    /**
     * Gap on each side of the cursor inside one preset slot, in pixels; computed in initCursor.
     */
    private int cursorOffset = 0; // 游标偏移
    /**
     * Slot index 0 to 2 where the cursor currently sits; it is the start point of the next cursor
     * animation.
     */
    private int selectedIndex = 0; // 当前选中下标

    private int cursorWidth; // 游标宽度

    private View classicsView; // 内建字号部分
    private View customSizeView; // 自定义字号部分

    /**
     * Views stay unbound until setupDialog runs, so calling showAtBottom on a dialog built only
     * through this constructor throws NullPointerException.
     */
    public FontSettingsDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
        setContentView(R.layout.dlg_read_tools_font);
    }

    public static FontSettingsDialog createDialog(Context context, PageFlipView settings) {
        PageTracker.onEvent(context, "fontSetting");
        FontSettingsDialog dialog = new FontSettingsDialog(context, R.style.AppReadTheme);
        setFontSetting(settings);
        dialog.setupDialog();
        return dialog;
    }

    /**
     * The slot step is one third of the 200 dp row, 2 * cursorOffset + cursorWidth. selectedIndex
     * is read for the animation's start before it is overwritten. setFillAfter keeps the cursor at
     * the target after the 300 ms slide, for example from 0 to 400 px when moving to slot 2 with a
     * 200 px step.
     */
    private void moveCursor(int index) {
        int offset = cursorOffset * 2 + cursorWidth;
        int doubleOffset = offset * 2;
        int targetOffset = index * offset;
        Animation anim = new TranslateAnimation(selectedIndex * offset, targetOffset, 0, 0);
        selectedIndex = index;
        anim.setFillAfter(true);
        anim.setDuration(300L);
        cursorView.startAnimation(anim);

        // The selected option is disabled so tapping it again does nothing, and the other two are
        // re-enabled.
        for (int i = 0; i < sizeOptions.size(); i++) {
            if (i == selectedIndex) {
                sizeOptions.get(i).setEnabled(false);
            } else {
                sizeOptions.get(i).setEnabled(true);
            }
        }
    }

    public static void setFontSetting(PageFlipView settings) {
        pageView = settings;
    }

    private void setupDialog() {
        bindViews();
        initCursor();
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    private void bindViews() {
        sizeOptions = new ArrayList<>();
        rootView = findViewById(R.id.root_view); // 根布局
        customSizeView = findViewById(R.id.font_size_custom); // 自定义字号布局
        
        increaseButton = (ImageView) findViewById(R.id.font_size_increase); // 字号+
        increaseButton.setOnClickListener(this);
        
        decreaseButton = (ImageView) findViewById(R.id.font_size_decrease); // 字号-
        decreaseButton.setOnClickListener(this);
        
        classicsView = findViewById(R.id.font_size_classics); // 内建字号部分
        smallOption = (ImageView) findViewById(R.id.text_classics_1); // 小
        smallOption.setOnClickListener(this);
        
        middleOption = (ImageView) findViewById(R.id.text_classics_2); // 中
        middleOption.setOnClickListener(this);
        
        largeOption = (ImageView) findViewById(R.id.text_classics_3); // 大
        largeOption.setOnClickListener(this);

        // The list order must match the slot indexes used by moveCursor and onClick: small is 0,
        // middle is 1, large is 2.
        sizeOptions.add(smallOption);
        sizeOptions.add(middleOption);
        sizeOptions.add(largeOption);
    }

    private void initCursor() {
        cursorView = (ImageView) findViewById(R.id.cursor);
        cursorWidth = BitmapFactory
                .decodeResource(context.getResources(), R.mipmap.cusor) // 取图片资源
                .getWidth();
        DisplayUtils.getScreenWidth(context); // 屏幕宽度（未用）
        // Splits the 200 dp row into three slots and centres the cursor in one. At density 3 the
        // slot is 600 / 3 = 200 px, so a 40 px cursor gives an offset of (200 - 40) / 2 = 80.
        cursorOffset = ((int) (200 * DisplayUtils.getDensity(context)) / 3 - cursorWidth) / 2;
        Matrix m = new Matrix();
        m.postTranslate(cursorOffset, 0);
        // The matrix shifts the cursor image to the centre of slot 0; later moves use
        // TranslateAnimation from there.
        cursorView.setImageMatrix(m);
    }

    // 更新主题
    public void updateTheme() {
        if (ReaderDataStore.ReaderSettings.nightMode) {
            rootView.setBackgroundResource(R.color.night_bottom_bg);
            increaseButton.setImageResource(R.drawable.readpage_fontsize_increase_selector_night);
            decreaseButton.setImageResource(R.drawable.readpage_fontsize_decrease_selector_night);
            smallOption.setImageResource(R.drawable.readpage_setting_font_small_selector_night);
            middleOption.setImageResource(R.drawable.readpage_setting_font_middle_selector_night);
            largeOption.setImageResource(R.drawable.readpage_setting_font_large_selector_night);
        } else {
            rootView.setBackgroundResource(R.color.white);
            increaseButton.setImageResource(R.drawable.readpage_fontsize_increase_selector);
            decreaseButton.setImageResource(R.drawable.readpage_fontsize_decrease_selector);
            smallOption.setImageResource(R.drawable.readpage_setting_font_small_selector);
            middleOption.setImageResource(R.drawable.readpage_setting_font_middle_selector);
            largeOption.setImageResource(R.drawable.readpage_setting_font_large_selector);
        }
    }

    // 在底部显示
    public void showAtBottom(View anchor) {
        updateTheme();
        if (ReaderDataStore.ReaderSettings.fontCustom) {
            customSizeView.setVisibility(View.VISIBLE);
            classicsView.setVisibility(View.GONE);
            cursorView.setVisibility(View.GONE);
        } else {
            customSizeView.setVisibility(View.GONE);
            classicsView.setVisibility(View.VISIBLE);
            cursorView.setVisibility(View.VISIBLE);
            // Sizes are compared as exact pixel values, so only the three preset sizes match.
            int fontSize = ReaderDataStore.ReaderSettings.currentTheme.textSize;
            if (fontSize == (int) (16 * DisplayUtils.getDensity(context))) {
                moveCursor(0);
            } else if (fontSize == (int) (20 * DisplayUtils.getDensity(context))) {
                moveCursor(1);
            } else if (fontSize == (int) (24 * DisplayUtils.getDensity(context))) {
                moveCursor(2);
            } else {
                // Any other size, such as one reached with the plus or minus buttons, moves the
                // cursor to the middle slot and resets the font to 20 dp.
                moveCursor(1);
                ReaderSettingsHelper.adjustFontSize((int) (20 * DisplayUtils.getDensity(context)), false, pageView);
            }
        }

        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.BOTTOM | Gravity.LEFT;
        // Same horizontal centring as the brightness dialog, but with no extra 20 px in the
        // vertical offset.
        lp.x = (int) ((DisplayUtils.getScreenWidth(context) - (200 * DisplayUtils.getDensity(context))) / 2);
        lp.y = (int) (50 * DisplayUtils.getDensity(context));
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.scalefrom_center_anim);
        show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.font_size_decrease:
                // 字号-
                ReaderSettingsHelper.adjustFontSize(-1, true, pageView);
                break;
            case R.id.font_size_increase:
                // 字号+
                ReaderSettingsHelper.adjustFontSize(1, true, pageView);
                break;
            case R.id.text_classics_1:
                // 小号
                moveCursor(0);
                ReaderSettingsHelper.adjustFontSize((int) (16 * DisplayUtils.getDensity(context)), false,
                        pageView);
                break;
            case R.id.text_classics_2:
                // 中号
                moveCursor(1);
                ReaderSettingsHelper.adjustFontSize((int) (20 * DisplayUtils.getDensity(context)), false,
                        pageView);
                break;
            case R.id.text_classics_3:
                // 大号
                moveCursor(2);
                ReaderSettingsHelper.adjustFontSize((int) (24 * DisplayUtils.getDensity(context)), false,
                        pageView);
                break;
        }
    }
}
