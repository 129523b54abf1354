/*
 * Describes one ad or promoted-app record: int type codes, fields named after snake_case keys, and
 * getters for the values the UI uses. GameTabFragment reads gen_type and ext_info_3 to decide each
 * ad's display type, then overwrites type through setType.
 */
package com.android.tools;

import java.io.Serializable;

public class Advertisement implements Serializable {
    /**
     * Type codes step by ten from 0 to 80, plus 500 and -1; the type field's default of 0 equals
     * KLAdvertiseTypePoint.
     */
    public static final int KLAdvertiseTypePoint = 0;
    public static final int KLAdvertiseTypeBanner = 10;
    public static final int KLAdvertiseTypeInform = 20;
    public static final int KLAdvertiseTypeGame = 30;
    public static final int KLAdvertiseTypeHelp = 40;
    public static final int KLAdvertiseTypeBFScreenAd = 50;
    public static final int KLAdvertiseTypeNativeScreenAd = 60;
    public static final int KLAdvertiseTypeStoreList = 70;
    public static final int KLAdvertiseTypeShelf = 80;
    public static final int KLAdvertiseTypePointManage = 500;
    public static final int KLAdvertiseTypeNone = -1;

    private Long id;
    private String gmt_create;

    // 基本信息
    private String cover; // 封面图片
    private String name;
    private String app_id;
    private String link;

    private String shelfDesc;

    // 点击状态
    private Integer clicked;

    // 积分
    private Integer points;

    // 类型
    private int type = 0;
    /**
     * Boxed, so it can be null. A switch on getGenType() unboxes it and throws on null.
     */
    private Integer gen_type;
    private Integer weight;

    private String ext_info_1;
    private String ext_info_2;
    private String ext_info_3;



    public int getType() {
        return type;
    }

    public Integer getGenType() {
        return gen_type;
    }

    //得到名字
    public String getName() {
        return name;
    }

    /**
     * The only setter in the class; type is the one field that callers change after loading.
     */
    public void setType(int type) {
        this.type = type;
    }

    public String getAppId() {
        return app_id;
    }

    public String getCover() {
        return cover;
    }

    public String getLink() {
        return link;
    }

    public String getExtInfo1() { return ext_info_1; }

    /**
     * Returns ext_info_2 under a different name; no getter is named after ext_info_2 itself.
     */
    public String getCoversJson() { return ext_info_2; }

    public String getExtInfo3() {
        return ext_info_3;
    }

    public String getShelfDesc() {
        return shelfDesc;
    }
}
