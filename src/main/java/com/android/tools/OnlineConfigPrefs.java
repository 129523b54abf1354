/*
 * Gives access to a private-mode shared-preferences file named
 * "onlineconfig_agent_online_setting_" followed by the package name. The constructor fills the
 * static application context and package name, so getInstance must run before getPrefs is usable.
 */
package com.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

public class OnlineConfigPrefs {
  private static OnlineConfigPrefs instance = null;
  private static Context appContext;
  private static String packageName;

  public OnlineConfigPrefs(Context context) {
    // The application context is kept instead of the caller's context, so a static field does not
    // hold an activity.
    appContext = context.getApplicationContext();
    packageName = context.getPackageName();
  }

  public static synchronized OnlineConfigPrefs getInstance(Context context) {
    if (instance == null) {
      instance = new OnlineConfigPrefs(context);
    }
    return instance;
  }

  public SharedPreferences getPrefs() {
    return appContext.getSharedPreferences(new StringBuilder().append("onlineconfig_agent_online_setting_").append(packageName).toString(), 0);
  }
}
