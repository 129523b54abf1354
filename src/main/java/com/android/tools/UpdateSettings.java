package com.android.tools;

import android.content.Context;

/**
 * Static flags reset to these defaults on each process start, and only the ignored version
 * persists across restarts.
 */
public class UpdateSettings {
	private static boolean promptEnabled = true;
	private static boolean forceUpdate = false;
	private static boolean deltaEnabled = true;
	private static boolean autoDownload = false;
	private static boolean dialogEnabled = true;
	private static boolean updateEnabled = true;
	private static int errorCount = 0;
	private static boolean autoInstall = true;
	private static String lastValue;

	public static String getLastValue() {
		return lastValue;
	}

	/**
	 * Get version that ignored in last update
	 * 
	 * @param context
	 * @return version noticed by md5
	 */
	public static String getIgnoredVersion(Context context) {
		// Uses the application context, so every caller reads the same preferences file.
		String version = context.getApplicationContext()
				.getSharedPreferences("umeng_update", 0).getString("ignore",
						"");
		// An empty stored value and a missing key both read as null.
		return "".equals(version) ? null : version;
	}

	/**
	 * don't notice this version again
	 * 
	 * @param context
	 * @param version
	 *            , version noticed by md5
	 */
	public static void setIgnoredVersion(Context context, String version) {
		// commit writes synchronously before returning.
		context.getApplicationContext()
				.getSharedPreferences("umeng_update", 0).edit()
				.putString("ignore", version).commit();
	}

	/**
	 * Sets whether the user is prompted about updates
	 * 
	 * @param enable
	 */
	public static void setPromptEnabled(boolean enable) {
		promptEnabled = enable;
	}

	/**
	 * @return if the user is prompted about updates
	 */
	public static boolean isPromptEnabled() {
		return promptEnabled;
	}

	/**
	 * let the sdk update app forcedly and don't notice current version has been
	 * ignored
	 * 
	 * @return if force to update
	 */
	public static boolean isForceUpdate() {
		return forceUpdate;
	}

	/**
	 * Sets whether updates are enabled
	 * 
	 * @param enabled
	 */
	public static void setUpdateEnabled(boolean enabled) {
		updateEnabled = enabled;
	}

	/**
	 * @return if support delta update
	 */
	public static boolean isDeltaEnabled() {
		return deltaEnabled;
	}

	/**
	 * if the sdk download package in the background without showing the prompt
	 * dialog
	 * 
	 * @return if auto download is enabled
	 */
	public static boolean isAutoDownload() {
		return autoDownload;
	}

	/**
	 * @return the updateEnabled
	 */
	public static boolean isUpdateEnabled() {
		return updateEnabled;
	}

}
