package com.android.tools;

import android.content.Context;
import android.provider.Settings;

public class AndroidIdAgent extends HistoryTracker {
  private Context context;

  public AndroidIdAgent(Context context) {
    super("android_id");
    this.context = context;
  }

  /**
   * Any exception yields null, which recordIfChanged treats as no change.
   */
  @Override
  public String fetchId() {
    String str = null;
    try {
      str = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
    } catch (Exception e) {
      // failures leave the id unset
    }
    return str;
  }
}
