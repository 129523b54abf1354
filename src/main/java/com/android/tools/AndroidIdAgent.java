/*
 * Supplies the device's Android ID to HistoryTracker under the key "android_id". It reads the ID
 * from secure settings and returns null when the lookup throws.
 */
package com.android.tools;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdAgent extends HistoryTracker {
  private Context context;

  public AndroidIdAgent(Context context) {
    super("android_id");
    this.context = context;
  }

  @Override
  public String fetchId() {
    String androidId = null;
    try {
      androidId = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      // failures leave the id unset
    }
    return androidId;
  }
}
