/*
 * Static helpers that change reader appearance settings: each writes into the shared static
 * ReaderDataStore.ReaderSettings, and most also write into its currentTheme, then pushes the new
 * values onto the given PageFlipView and asks it to redraw. Font size, line spacing and background
 * changes copy their value into currentTheme so the theme object matches the flat settings.
 * toggleNightMode picks the day or night values, hands image backgrounds to setBackground, and
 * re-applies the text colors afterwards. Only adjustFontSize and toggleNightMode call
 * ReaderDataStore.saveConfig; the other methods do not save.
 */
package com.android.tools;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.util.List;

public class ReaderSettingsHelper {

    /**
     * Stores the page animation code only; no view is touched and nothing is saved here.
     */
    public static void setPageAnim(int pageAnim) {
        if (ReaderDataStore.ReaderSettings.pageAnim != pageAnim) {
            ReaderDataStore.ReaderSettings.pageAnim = pageAnim;
        }
    }

    //选择主题样式
    public static void applyThemeIndex(int styleType, PageFlipView pageView) {
        List<ReaderDataStore.ThemeStyle> themes = ReaderDataStore.ReaderSettings.themes;
        // themes must hold at least one entry, since entry 0 is read before the switch, and cases
        // 1 to 3 need four entries. Any styleType outside 0..3 keeps theme 0 but is still stored
        // as themeStyleType, e.g. 7 is stored as 7 while theme 0's spacing is applied.
        ReaderDataStore.ThemeStyle themeStyle = themes.get(0);
        switch (styleType) {
            case 0: {
                themeStyle = themes.get(0);
                break;
            }
            case 1: {
                themeStyle = themes.get(1);
                break;
            }
            case 2: {
                themeStyle = themes.get(2);
                break;
            }
            case 3: {
                themeStyle = themes.get(3);
                break;
            }
            default:
                break;
        }
        // The chosen theme's padding and spacing overwrite the flat settings, and letter spacing
        // is reset to 0 whatever it was before.
        ReaderDataStore.ReaderSettings.themeStyleType = styleType;
        ReaderDataStore.ReaderSettings.currentTheme = themeStyle;
        ReaderDataStore.ReaderSettings.horizontalMargin = themeStyle.leftPadding;
        ReaderDataStore.ReaderSettings.lineHeight = themeStyle.lineSpace;
        ReaderDataStore.ReaderSettings.paraSpaceRate = themeStyle.paraSpaceRate;
        ReaderDataStore.ReaderSettings.pageTopMargin = themeStyle.topPadding;
        ReaderDataStore.ReaderSettings.pageBottomMargin = themeStyle.bottomPadding;
        ReaderDataStore.ReaderSettings.charDistance = 0;
        pageView.setLineSpacing((ReaderDataStore.ReaderSettings.lineHeight));
        // paraSpaceRate is kept in tenths, so a stored 15 becomes a paragraph spacing of 1.5f.
        pageView.setParagraphSpacing(ReaderDataStore.ReaderSettings.paraSpaceRate / 10f, false);
        pageView.setTopPadding(ReaderDataStore.ReaderSettings.pageTopMargin, false);
        pageView.setBottomPadding(ReaderDataStore.ReaderSettings.pageBottomMargin, false);
        // Every spacing and padding value is set on the view before this single relayout, return to
        // the page's first char, rect clear and repaint.
        pageView.resetLayout();
        pageView.setScrollOffset(pageView.getPageStartOffset());
        pageView.clearRects();
        pageView.notifyPageChanged();
    }

    //调整字体大小
    public static void adjustFontSize(int size, boolean add, PageFlipView pageView) {
        // With add, size is a step added to the current height, and the sum is clamped to 8..140:
        // 138 + 5 = 143 becomes 140, and 10 - 4 = 6 becomes 8. Without add, size is stored as the
        // absolute height with no clamping.
        if (add) {
            int height = ReaderDataStore.ReaderSettings.fontHeight;
            height += size;
            if (height >= 8) {
                if (height > 140) {
                    height = 140;
                }
            } else {
                height = 8;
            }
            ReaderDataStore.ReaderSettings.fontHeight = height;
        } else {
            ReaderDataStore.ReaderSettings.fontHeight = size;
        }
        // Copies the height into the current theme so the theme keeps the chosen font size.
        ReaderDataStore.ReaderSettings.currentTheme.textSize = ReaderDataStore.ReaderSettings.fontHeight;

        // The view is optional. When one is given, the font is set, the scroll offset is moved
        // back to the page start offset, and the page is redrawn.
        if (pageView != null) {
            pageView.setFontSize(ReaderDataStore.ReaderSettings.fontHeight);
            pageView.setScrollOffset(pageView.getPageStartOffset());
            pageView.notifyPageChanged();
        }
        // The config is saved even when there is no view. adjustLineSpacing does not save.
        ReaderDataStore.saveConfig();
    }

    //调整间距
    public static void adjustLineSpacing(int len, boolean add, boolean refresh, PageFlipView pageView) {
        if (add) {
            // With add, len 0 acts as a reset when the stored height lies outside 4..60, and the
            // new value is picked by screen density: 8 for low, 10 for medium, 12 for high and 15
            // for any other density. A stored height inside that range with len 0 goes to the else
            // branch and stays unchanged.
            if (len == 0 && (ReaderDataStore.ReaderSettings.lineHeight < 4 || ReaderDataStore.ReaderSettings.lineHeight > 60)) {
                switch (DisplayUtils.getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        ReaderDataStore.ReaderSettings.lineHeight = 8;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        ReaderDataStore.ReaderSettings.lineHeight = 10;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        ReaderDataStore.ReaderSettings.lineHeight = 12;
                        break;
                    default:
                        ReaderDataStore.ReaderSettings.lineHeight = 15;
                        break;
                }
            } else {
                // Otherwise the step is added and the sum is clamped to 4..60, e.g. 58 + 5 = 63
                // becomes 60 and 5 - 3 = 2 becomes 4. Without add, len is stored as is.
                int height = ReaderDataStore.ReaderSettings.lineHeight;
                height += len;
                if (height >= 4) {
                    if (height > 60) {
                        height = 60;
                    }
                } else {
                    height = 4;
                }
                ReaderDataStore.ReaderSettings.lineHeight = height;
            }
        } else {
            ReaderDataStore.ReaderSettings.lineHeight = len;
        }
        ReaderDataStore.ReaderSettings.currentTheme.lineSpace = ReaderDataStore.ReaderSettings.lineHeight;

        if (pageView != null) {
            pageView.setLineSpacing(ReaderDataStore.ReaderSettings.lineHeight);
            // With refresh false, the new spacing is set on the view but is not drawn until a
            // later notifyPageChanged, and nothing in this method saves the config.
            if (refresh) {
                pageView.notifyPageChanged();
            }
        }
    }

    //设置背景图
    public static void setBackground(String imagePath, int textColor, int titleColor, boolean nightMode2, PageFlipView pageView) {
        // pageView is used without a null check, so it must be non-null. The path is stored in the
        // night or day slot first and bgImage is read back from that same slot, so it always
        // equals imagePath.
        if (nightMode2) {
            ReaderDataStore.ReaderSettings.nightReadBgImage = imagePath;
        } else {
            ReaderDataStore.ReaderSettings.readBgImage = imagePath;
        }

        String bgImage = nightMode2 ? ReaderDataStore.ReaderSettings.nightReadBgImage : ReaderDataStore.ReaderSettings.readBgImage;
        // 含'/'时视为文件路径，否则视为mipmap资源名
        if (bgImage.indexOf('/') != -1) {
            Bitmap bitmap = null;
            if (nightMode2) {
                // File images are decoded at the screen's pixel width and height from
                // DisplayUtils.
                bitmap = DensityUtil.loadBitmap(ReaderDataStore.ReaderSettings.nightReadBgImage, DisplayUtils.getDisplayMetrics().widthPixels, DisplayUtils.getDisplayMetrics().heightPixels);
            } else {
                bitmap = DensityUtil.loadBitmap(ReaderDataStore.ReaderSettings.readBgImage, DisplayUtils.getDisplayMetrics().widthPixels, DisplayUtils.getDisplayMetrics().heightPixels);
            }

            if (bitmap != null) {
                pageView.setBackgroundBitmap(bitmap);
            } else {
                // When decoding fails at night, the night image is switched off, and fixed night
                // background and text colors are written to both the settings and the current
                // theme, then applied as a plain color background.
                if (nightMode2) {
                    ReaderDataStore.ReaderSettings.nightUseImgBg = false;
                    ReaderDataStore.ReaderSettings.currentTheme.nightUseImgBg = ReaderDataStore.ReaderSettings.nightUseImgBg;
                    ReaderDataStore.ReaderSettings.currentTheme.nightBgColor = ReaderDataStore.ReaderSettings.nightBgColor = Color.argb(0xff, 0x0b, 0x0c, 0x10);
                    ReaderDataStore.ReaderSettings.currentTheme.nightTextColor = ReaderDataStore.ReaderSettings.nightTextColor = Color.argb(0xff, 0x7f, 0x7f, 0x7f);
                    ReaderDataStore.ReaderSettings.currentTheme.nightTextColor = ReaderDataStore.ReaderSettings.nightTitleTextColor = Color.argb(0xff, 0x7f, 0x7f, 0x7f);
                    pageView.setColors(ReaderDataStore.ReaderSettings.nightTextColor, ReaderDataStore.ReaderSettings.nightTitleTextColor);
                    pageView.setPageBackgroundColor(ReaderDataStore.ReaderSettings.nightBgColor);
                } else {
                    // When decoding fails by day, the code falls back to the bundled mipmap
                    // resource read_bg1 with a fixed text color and keeps image backgrounds on.
                    ReaderDataStore.ReaderSettings.useImgBg = true;
                    ReaderDataStore.ReaderSettings.currentTheme.useImgBg = ReaderDataStore.ReaderSettings.useImgBg;
                    ReaderDataStore.ReaderSettings.currentTheme.imgBgPath = ReaderDataStore.ReaderSettings.readBgImage = "read_bg1";
                    ReaderDataStore.ReaderSettings.currentTheme.textColor = ReaderDataStore.ReaderSettings.textColor = Color.rgb(0x1a, 0x1a, 0x1a);
                    ReaderDataStore.ReaderSettings.currentTheme.titleTextColor = ReaderDataStore.ReaderSettings.titleTextColor = Color.rgb(0x1a, 0x1a, 0x1a);
                    // getIdentifier returns 0 when no resource of that name and type exists, and
                    // in that case the view gets neither the new colors nor a bitmap.
                    int id = AppContext.getContext().getResources().getIdentifier(ReaderDataStore.ReaderSettings.readBgImage, "mipmap", AppContext.getContext().getPackageName());
                    if (id != 0) {
                        // The cast requires the mipmap to be a bitmap image; any other drawable
                        // type throws ClassCastException.
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(id);
                        pageView.setColors(ReaderDataStore.ReaderSettings.textColor, ReaderDataStore.ReaderSettings.titleTextColor);
                        pageView.setBackgroundBitmap(bitmapDrawable.getBitmap());
                    }
                }
            }
        } else {
            // Names without '/' are looked up as mipmap resources in the app's own package. A
            // found resource is shown with the given text and title colors, which are stored in
            // textColor, titleTextColor and the current theme.
            int id = AppContext.getContext().getResources().getIdentifier(bgImage, "mipmap", AppContext.getContext().getPackageName());
            if (id != 0) {
                BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(id);
                ReaderDataStore.ReaderSettings.useImgBg = true;
                ReaderDataStore.ReaderSettings.currentTheme.useImgBg = ReaderDataStore.ReaderSettings.useImgBg;
                ReaderDataStore.ReaderSettings.currentTheme.imgBgPath = ReaderDataStore.ReaderSettings.readBgImage;
                ReaderDataStore.ReaderSettings.currentTheme.textColor = ReaderDataStore.ReaderSettings.textColor = textColor;
                ReaderDataStore.ReaderSettings.currentTheme.titleTextColor = ReaderDataStore.ReaderSettings.titleTextColor = titleColor;
                pageView.setColors(ReaderDataStore.ReaderSettings.textColor, ReaderDataStore.ReaderSettings.titleTextColor);
                pageView.setBackgroundBitmap(bitmapDrawable.getBitmap());
            } else {
                // A missing resource falls back the same way as a failed file decode above.
                if (nightMode2) {
                    ReaderDataStore.ReaderSettings.nightUseImgBg = false;
                    ReaderDataStore.ReaderSettings.currentTheme.nightUseImgBg = ReaderDataStore.ReaderSettings.nightUseImgBg;
                    ReaderDataStore.ReaderSettings.currentTheme.nightBgColor = ReaderDataStore.ReaderSettings.nightBgColor = Color.argb(0xff, 0x0b, 0x0c, 0x10);
                    ReaderDataStore.ReaderSettings.currentTheme.nightTextColor = ReaderDataStore.ReaderSettings.nightTextColor = Color.argb(0xff, 0x7f, 0x7f, 0x7f);
                    ReaderDataStore.ReaderSettings.currentTheme.nightTextColor = ReaderDataStore.ReaderSettings.nightTitleTextColor = Color.argb(0xff, 0x7f, 0x7f, 0x7f);
                    pageView.setColors(ReaderDataStore.ReaderSettings.nightTextColor, ReaderDataStore.ReaderSettings.nightTitleTextColor);
                    pageView.setPageBackgroundColor(ReaderDataStore.ReaderSettings.nightBgColor);
                } else {
                    ReaderDataStore.ReaderSettings.useImgBg = true;
                    ReaderDataStore.ReaderSettings.currentTheme.useImgBg = ReaderDataStore.ReaderSettings.useImgBg;
                    ReaderDataStore.ReaderSettings.currentTheme.imgBgPath = ReaderDataStore.ReaderSettings.readBgImage = "read_bg1";
                    ReaderDataStore.ReaderSettings.currentTheme.textColor = ReaderDataStore.ReaderSettings.textColor = Color.rgb(0x1a, 0x1a, 0x1a);
                    ReaderDataStore.ReaderSettings.currentTheme.titleTextColor = ReaderDataStore.ReaderSettings.titleTextColor = Color.rgb(0x1a, 0x1a, 0x1a);
                    int id1 = AppContext.getContext().getResources().getIdentifier(ReaderDataStore.ReaderSettings.readBgImage, "mipmap", AppContext.getContext().getPackageName());
                    if (id1 != 0) {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) AppContext.getContext().getResources().getDrawable(id1);
                        pageView.setColors(ReaderDataStore.ReaderSettings.textColor, ReaderDataStore.ReaderSettings.titleTextColor);
                        pageView.setBackgroundBitmap(bitmapDrawable.getBitmap());
                    }
                }
            }
        }
        // The redraw runs whichever branch set the background.
        pageView.notifyPageChanged();
    }

    public static void toggleNightMode(boolean toggle, boolean refresh, Activity context, PageFlipView pageView) {
        // With toggle false, the current mode is re-applied without being flipped.
        if (toggle) {
            ReaderDataStore.ReaderSettings.nightMode = !ReaderDataStore.ReaderSettings.nightMode;
        }
        // Window brightness is forced only when auto brightness is off. The stored brightness is a
        // percentage, so 60 becomes 0.6f for screenBrightness.
        if (!ReaderDataStore.ReaderSettings.autoBrightness) {
            WindowManager.LayoutParams layoutParams2 = context.getWindow().getAttributes();
            if (ReaderDataStore.ReaderSettings.nightMode) {
                layoutParams2.screenBrightness = ReaderDataStore.ReaderSettings.nightBrightness / 100f;
            } else {
                layoutParams2.screenBrightness = ReaderDataStore.ReaderSettings.brightness / 100f;
            }
            context.getWindow().setAttributes(layoutParams2);
        }

        if (ReaderDataStore.ReaderSettings.nightMode) {
            // Shadow values are copied from the current theme's day or night set into the flat
            // settings before setShadow below reads them.
            ReaderDataStore.ReaderSettings.fontShadow = ReaderDataStore.ReaderSettings.currentTheme.nightFontShadow;
            ReaderDataStore.ReaderSettings.fontShadowColor = ReaderDataStore.ReaderSettings.currentTheme.nightFontShadowColor;
            ReaderDataStore.ReaderSettings.fontShadowRadius = ReaderDataStore.ReaderSettings.currentTheme.nightFontShadowR;
            ReaderDataStore.ReaderSettings.fontShadowXOffset = ReaderDataStore.ReaderSettings.currentTheme.nightFontShadowX;
            ReaderDataStore.ReaderSettings.fontShadowYOffset = ReaderDataStore.ReaderSettings.currentTheme.nightFontShadowY;

            // setBackground always calls notifyPageChanged, so an image background redraws the
            // page even when refresh is false.
            if (ReaderDataStore.ReaderSettings.nightUseImgBg) {
                setBackground(ReaderDataStore.ReaderSettings.nightReadBgImage, ReaderDataStore.ReaderSettings.nightTextColor, ReaderDataStore.ReaderSettings.nightTitleTextColor, true, pageView);
            } else {
                pageView.setPageBackgroundColor(ReaderDataStore.ReaderSettings.nightBgColor);
            }
            // Colors are set after the background, so the mode's own text colors replace any
            // colors applied inside setBackground.
            pageView.setColors(ReaderDataStore.ReaderSettings.nightTextColor, ReaderDataStore.ReaderSettings.nightTitleTextColor);
        } else {
            ReaderDataStore.ReaderSettings.fontShadow = ReaderDataStore.ReaderSettings.currentTheme.fontShadow;
            ReaderDataStore.ReaderSettings.fontShadowColor = ReaderDataStore.ReaderSettings.currentTheme.fontShadowColor;
            ReaderDataStore.ReaderSettings.fontShadowRadius = ReaderDataStore.ReaderSettings.currentTheme.fontShadowR;
            ReaderDataStore.ReaderSettings.fontShadowXOffset = ReaderDataStore.ReaderSettings.currentTheme.fontShadowX;
            ReaderDataStore.ReaderSettings.fontShadowYOffset = ReaderDataStore.ReaderSettings.currentTheme.fontShadowY;

            if (ReaderDataStore.ReaderSettings.useImgBg) {
                setBackground(ReaderDataStore.ReaderSettings.readBgImage, ReaderDataStore.ReaderSettings.textColor, ReaderDataStore.ReaderSettings.titleTextColor, false, pageView);
            } else {
                pageView.setPageBackgroundColor(ReaderDataStore.ReaderSettings.bgColor);
            }
            pageView.setColors(ReaderDataStore.ReaderSettings.textColor, ReaderDataStore.ReaderSettings.titleTextColor);
        }

        pageView.setShadow(ReaderDataStore.ReaderSettings.fontShadow, ReaderDataStore.ReaderSettings.fontShadowColor);
        pageView.loadRemarkResources();
        if (refresh) {
            pageView.notifyPageChanged();
        }
        // The config is saved on every call, whether or not the mode flipped.
        ReaderDataStore.saveConfig();
    }

    /**
     * Stores the gesture type only; no view is updated and nothing is saved.
     */
    public static void setGestureType(int gestureType) {
        if (ReaderDataStore.ReaderSettings.gestureType != gestureType) {
            ReaderDataStore.ReaderSettings.gestureType = gestureType;
        }
    }

    //设置阅读模式
    public static void setReadMode(int readMode, PageFlipView pageView) {
        // The stored mode is updated even without a view, and readMode 1 is the only value that
        // passes true to resetCursor.
        if (ReaderDataStore.ReaderSettings.readMode != readMode) {
            ReaderDataStore.ReaderSettings.readMode = readMode;
        }
        if (pageView != null) {
            pageView.resetCursor(ReaderDataStore.ReaderSettings.readMode == 1);
        }
    }
}
