/*
 * Lazily created singleton that reads string values from the OnlineConfigPrefs shared preferences,
 * giving an empty string when a key is absent.
 */
package com.android.tools;

import android.content.Context;

public class ConfigStore {
    private static ConfigStore instance = null;
    private ConfigSource source = null;

    private ConfigStore() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public synchronized static ConfigStore getInstance() {
        if (instance == null) {
            instance = new ConfigStore();
        }
        return instance;
    }

    public String getString2(Context context, String key) {
        return OnlineConfigPrefs.getInstance(context).getPrefs().getString(key, "");
    }
}
