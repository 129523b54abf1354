/*
 * Holds app-store jump details, of which only appstore is readable; GameTabFragment treats the
 * value 1 as the app-store case.
 */
package com.android.tools;

import java.io.Serializable;

public class AppStoreInfo implements Serializable {
    private int shortlink;

    /**
     * 是否要跳转应用商店
     */
    private int appstore;

    private String appid;
    public int getAppstore() {
        return appstore;
    }
}
