/*
 * Declares two enums of constant names, one with rd_ constants plus readerSec and one with
 * srdpref_ constants, grouped in an interface so they are reached as ReaderPrefKeys.ReaderPrefKey
 * and ReaderPrefKeys.SrdPrefKey. The enums carry no fields or methods, so each constant is defined
 * only by its name and its position.
 */
package com.android.tools;

public interface ReaderPrefKeys {
    /**
     * Nested in an interface, this enum is implicitly public and static. Renaming a constant
     * changes what name() and valueOf use, and inserting one in the middle shifts the ordinal of
     * every constant after it.
     */
    enum ReaderPrefKey {
        readerSec,
        rd_version,
        rd_nightmode,
        rd_remarkable,
        rd_fontunderline,
        rd_fontitalic,
        rd_fontantialias,
        rd_fontshadow,
        rd_fontshadowxoffset,       // 文字阴影X偏移值
        rd_fontshadowyoffset,       // 文字阴影Y偏移值
        rd_fontshadowradius,        // 字体阴影半径
        rd_fontbold,
        rd_fontheight,
        rd_fontcustom,
        rd_readinfofontheight,      // 阅读信息字体大小
        rd_lineheight,
        rd_paraspacerate,
        rd_chardistance,            // 字体间距
        rd_pagetopmargin,
        rd_pagebottommargin,
        rd_pageanim,
        rd_pagegesture,
        rd_fontshadowcolor,         // 文字阴影颜色
        rd_textcolor,               // 正文字体颜色
        rd_bgcolor,                 // 背景颜色
        rd_nighttextcolor,          // 夜间正文字体颜色
        rd_nightbgcolor,            // 夜间背景颜色
        /**
         * rd_brightness2 and rd_nightbrightness2 form a day and night pair, and the numeric suffix
         * is part of each name, so it must be kept as is.
         */
        rd_brightness2,
        rd_autobrightness,
        /**
         * The rd_ttsidle constants are five separate names, and nothing in the enum ties them
         * together beyond their shared prefix.
         */
        rd_ttsidlequit,             // 空闲状态退出朗读模式
        rd_ttsidlequitalways,       // 任何时候空闲退出朗读模式
        rd_ttsidleexitmode,         // 空闲退出朗读相关参数
        rd_ttsidleexittype,         // 空闲退出朗读相关参数
        rd_ttsidleexittime,         // 空闲退出朗读相关参数，退出时间
        rd_ttsautostop,
        rd_ttsautoresume,
        rd_ttsfloatbtnhide,
        rd_defaultremarkcolor,
        rd_ttsfilterenable,
        rd_ttsfilterchars,          // 用户自定义过滤字符
        rd_ttsspeakrate,            // 设置朗读速度
        rd_xunfeittsspeakrate,      // 讯飞发音人设置朗读速度
        rd_ttsfloatbtnpos,          // 悬浮按钮位置
        rd_nightbrightness2,        //夜间模式亮度
        rd_fontscalex,//字体缩放系数
        rd_horizontalmargin,
        rd_useimgbg,//是否使用背景图片
        rd_fullscreen,//是否全屏阅读
        rd_readbgimg,//阅读背景图片
        rd_nightuseimgbg,//夜间模式 是否使用背景图片
        rd_nightreadbgimg,
        rd_fontname,//字体名称
        rd_themestyletype//主题类型
    }

    /**
     * Every constant here shares the srdpref_ prefix. The trailing comma after the last constant
     * is legal Java, so new entries can be appended without touching the line above.
     */
    enum SrdPrefKey {
        srdpref_reserveline,
        srdpref_charpternewbegin,
        srdpref_newprginded,
        srdpref_removeerrbreak_v2,  // 去掉txt中自由排版的换行
        srdpref_onelinebreak,       // 是否单回车行分段
        srdpref_infobarclickable,   // 信息栏(页头页脚)是否可以点击(触发动作)
        srdpref_pageanimon,         // 是否开启页面切换效果
        srdpref_filterspline,       // 过滤特殊行
        srdpref_topreadinfo,
        srdpref_perfectcover,
        srdpref_chaptertitlecenter, // 章节标题居中
        srdpref_chaptertitleunderline, // 章节标题是否显示下划线
        srdpref_bottomreadinfo,
        srdpref_keepscreenon,       // 阅读时屏幕常亮
        srdpref_directtoread,       // 直接进入阅读模式
        srdpref_keyboardlighton,    // 开启键盘灯
        srdpref_gravity,
        srdpref_layoutorientation,
        srdpref_layoutrotation,
        srdpref_rotationorientation,
        srdpref_respfirststep,
        srdpref_lastbookshelfindex,
        srdpref_resttime,
        srdpref_resttimeselected,
        srdpref_layoutpanelastindex,
        srdpref_autoreaddelay,
        srdpref_autoreadtype,
        srdpref_idleexitmode2,
        srdpref_idleexitmodeselected,
        srdpref_readmode2,
        srdpref_gesturetype,
        srdpref_pageedgeon,
        srdpref_movepageaction,
        srdpref_volumepageaction,

        srdpref_booknamestyle,
        srdpref_booknamescope,
        srdpref_bookpercentstyle,
        srdpref_bookdefaultcoverstyle,
        srdpref_pageanimtime,
        srdpref_readinfoconfig,     // 保存阅读信息配置项
    }
}
