/*
 * Helpers for display metrics, device identifiers, app version, network state and generic reads
 * and writes of the APP_PREFIXT preferences file. Density, width and height are cached in static
 * fields, then in preferences, and measured only through an Activity. With a non-Activity context
 * and nothing stored they return -1 and retry on the next call. Measuring any one of them stores
 * both pixel sizes, so later calls can read them without an Activity. getPrefBoolean and
 * setPrefBoolean back AppPrefs' help flags.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.mellevia.reader.AppApplication;

import java.lang.reflect.Field;
import java.util.UUID;

public class DisplayUtils {

	private static final String tag = DisplayUtils.class.getSimpleName();

	/**
	 * Overwritten by each getNetworkType call: 0 none or unrecognised, 1 Wi-Fi, 2 or 3 mobile.
	 */
	public static int networkType = 0;

	/**
	 * Lookup order is the static field, then the stored float (used only if positive), then a
	 * fresh measurement from an Activity.
	 */
	public static float getDensity(Context context) {
		if (density < 0) {
			SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
			float densityPrev = sp.getFloat(AppPrefs.DEVICE_DENSITY, -1.0f);
			if (densityPrev > 0) {
				density = densityPrev;
			} else if (context instanceof Activity) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				density = dm.density;

				// Each value goes through its own editor and apply(), so the three writes are
				// separate commits.
				sp.edit().putFloat(AppPrefs.DEVICE_DENSITY, density).apply();
				sp.edit().putInt(AppPrefs.DEVICE_HEIGHT_PIXEL, dm.heightPixels).apply();
				sp.edit().putInt(AppPrefs.DEVICE_WIDTH_PIXEL, dm.widthPixels).apply();
			}
		}
		return density;
	}

	public static DisplayMetrics getDisplayMetrics() {
		// Reads from AppContext's resources, so unlike getDensity it needs no Activity.
		return AppContext.getContext().getResources().getDisplayMetrics();
	}

	public static int getSdkVersion() {
		return android.os.Build.VERSION.SDK_INT;
	}

	/**
	 * Reads the status bar height through reflection and falls back to 38 pixels when any step
	 * throws.
	 */
	public static int getStatusBarHeight(Context context) {

		Class<?> c = null;

		Object obj = null;

		Field field = null;

		int x = 0, statusBarHeight = 38;

		try {

			// Loads the internal dimen class, reads the resource id stored in its
			// status_bar_height field, then resolves that id to pixels with the caller's
			// resources.
			c = Class.forName("com.android.internal.R$dimen");

			obj = c.newInstance();

			field = c.getField("status_bar_height");

			x = Integer.parseInt(field.get(obj).toString());

			statusBarHeight = context.getResources().getDimensionPixelSize(x);

		} catch (Exception e1) {

			e1.printStackTrace();

		}

		return statusBarHeight;
	}

	/**
	 * -1 means the density is not known yet; getDensity replaces it only with a real measurement
	 * or a positive stored value.
	 */
	private static float density = -1;

	/**
	 * Each fallback runs only when the previous result was null or empty: telephony device id (any
	 * exception, such as a missing permission, is swallowed), then ANDROID_ID, then the Wi-Fi MAC
	 * address.
	 */
	public static String getDeviceId2(Context context) {
		String deviceId = "";
		try {
			TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = manager.getDeviceId();
		} catch (Exception e) {
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}

		if (TextUtils.isEmpty(deviceId)) {
			deviceId = getMacAddress2(context);
		}

		return deviceId;

	}

	public static String getPrefString(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		// Returns "" when the key is missing.
		return sp.getString(key, "");
	}

	/**
	 * Reads a <meta-data> entry from the application's manifest. Non-string values come back as
	 * text, so an integer 5 returns "5". It returns null when the key or package is missing.
	 */
	private static String getMetaData(String key) {
		String value = null;
		Object valueObj = null;
		PackageManager pm = AppApplication.getInstance().getPackageManager();
		try {
			ApplicationInfo info = pm.getApplicationInfo(AppApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			if (info != null && info.metaData != null) {
				valueObj = info.metaData.get(key);
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (valueObj != null) {
			value = valueObj.toString();
		}

		return value;
	}

	public static String getMetaDataOrDefault(String key, String defaultValue) {
		String val = getMetaData(key);
		return val != null ? val : defaultValue;
	}

	public static void markNotFirstLaunch(Context context) {
		// Pairs with isFirstLaunch, whose default is true until this has run.
		context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE).edit().putBoolean(AppPrefs.APP_FIRST_LAUNCH_KEY, false).apply();
	}

	/**
	 * An empty id is ignored, and a null id would throw on isEmpty(). The value goes to the
	 * APP_PREFIXT_READER file, not the one the other preference helpers here use.
	 */
	public static void setJpushId(Context context, String jpushId) {
		if (!jpushId.isEmpty()) {
			SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT_READER, Context.MODE_PRIVATE);
			sp.edit().putString(AppPrefs.JPUSH_REGISTRATION_ID, jpushId).apply();
		}
	}

	public static void setPrefString(Context context, String key, String val) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		sp.edit().putString(key, val).apply();
	}

	public static void setPrefBoolean(Context context, String key, boolean val) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		sp.edit().putBoolean(key, val).apply();
	}

	public static boolean isFirstLaunch(Context context) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		return sp.getBoolean(AppPrefs.APP_FIRST_LAUNCH_KEY, true);
	}

	public static boolean getPrefBoolean(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		return sp.getBoolean(key, false);
	}

	/**
	 * Returns -1 when ctx is null or the package lookup fails.
	 */
	public static int getVersionCode(Context ctx) {
		int versionCode = -1;

		if (ctx != null) {
			String packageName = ctx.getPackageName();
			try {
				versionCode = ctx.getPackageManager().getPackageInfo(packageName, 0).versionCode; // 获取应用的版本号
			} catch (PackageManager.NameNotFoundException e) {
			}
		}

		return versionCode;
	}

	/**
	 * Concatenating with "" turns a null identifier into the text "null", so hashing never sees
	 * null. When telephony throws, the MAC address stands in for both the device id and the SIM
	 * serial.
	 */
	public static String getDeviceUuid(Context context) {
		String tmDevice, tmSerial, androidId;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			tmDevice = "" + tm.getDeviceId();
			tmSerial = "" + tm.getSimSerialNumber();
		} catch (Exception e) {
			tmDevice = "" + getMacAddress2(context);
			tmSerial = "" + getMacAddress2(context);
		}
		androidId = "" + android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

		// The high 64 bits come from the ANDROID_ID hash; the low 64 bits come from the device-id
		// hash shifted into the upper half, OR'ed with the serial hash. Equal inputs always yield
		// the same UUID.
		UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

		return deviceUuid.toString();
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivity.getActiveNetworkInfo();
		// A connection that is still being set up also counts as connected.
		return activeNetInfo != null && activeNetInfo.isConnectedOrConnecting();
	}

	private static int screenWidth = -1;

	/**
	 * Works like getDensity. When it measures, it stores the static density as it stands, possibly
	 * -1, and getDensity ignores stored values that are not positive.
	 */
	public static int getScreenWidth(Context context) {
		if (screenWidth < 0) {
			SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
			int screenWidthPrev = sp.getInt(AppPrefs.DEVICE_WIDTH_PIXEL, -1);
			if (screenWidthPrev > 0) {
				screenWidth = screenWidthPrev;
			} else if (context instanceof Activity) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				screenWidth = dm.widthPixels;

				sp.edit().putFloat(AppPrefs.DEVICE_DENSITY, density).apply();
				sp.edit().putInt(AppPrefs.DEVICE_HEIGHT_PIXEL, dm.heightPixels).apply();
				sp.edit().putInt(AppPrefs.DEVICE_WIDTH_PIXEL, dm.widthPixels).apply();
			}
		}

		return screenWidth;
	}

	public static String getMacAddress2(Context context) {
		String macAddress;
		WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		macAddress = manager.getConnectionInfo().getMacAddress();
		return macAddress;
	}

	private static int screenHeight = -1;

	/**
	 * Same caching path as getScreenWidth, for the pixel height.
	 */
	public static int getScreenHeight(Context context) {
		if (screenHeight < 0) {
			SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
			int screenHeightPrev = sp.getInt(AppPrefs.DEVICE_HEIGHT_PIXEL, -1);
			if (screenHeightPrev > 0) {
				screenHeight = screenHeightPrev;
			} else if (context instanceof Activity) {
				DisplayMetrics dm = new DisplayMetrics();
				((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
				screenHeight = dm.heightPixels;

				sp.edit().putFloat(AppPrefs.DEVICE_DENSITY, density).apply();
				sp.edit().putInt(AppPrefs.DEVICE_HEIGHT_PIXEL, dm.heightPixels).apply();
				sp.edit().putInt(AppPrefs.DEVICE_WIDTH_PIXEL, dm.widthPixels).apply();
			}
		}

		return screenHeight;
	}

	public static String getVersionName(Context context) {
		// "1.0.0" is returned when the context is null or the package lookup fails.
		String versionName = "1.0.0";
		if (context == null) {
		} else {
			String packageName = context.getPackageName();
			try {
				versionName = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionName = "1.0.0";
			}
		}
		return versionName;
	}

	/**
	 * 保存当前应用版本号，并返回之前保存的版本号
	 */
	public static int getLastVersionCode(Context context) {

		// Returns 0 on the first run. Only an Activity context stores the current code, so calls
		// with other contexts read without updating.
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT, Context.MODE_PRIVATE);
		int lastVersionCode = sp.getInt(AppPrefs.DEVICE_VERSION_CODE, 0);

		if (context instanceof Activity) {
			sp.edit().putInt(AppPrefs.DEVICE_VERSION_CODE, getVersionCode(context)).apply();
		}

		return lastVersionCode;
	}

	public static String getJpushId(Context context) {
		SharedPreferences sp = context.getSharedPreferences(AppPrefs.APP_PREFIXT_READER, Context.MODE_PRIVATE);
		// Reads from the APP_PREFIXT_READER file, where setJpushId writes, and returns "" when
		// unset.
		return sp.getString(AppPrefs.JPUSH_REGISTRATION_ID, "");

	}

	public static int getNetworkType(Context context) {

		// Reset first, so a result from an earlier call never survives a call that finds no
		// network.
		networkType = 0;

		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return networkType;
		}
		int nType = networkInfo.getType();
		if (nType == ConnectivityManager.TYPE_MOBILE) {
			String extraInfo = networkInfo.getExtraInfo();
			if (!TextUtils.isEmpty(extraInfo)) {
				// A mobile network whose extra info equals "cmnet" ignoring case gives 3, any
				// other non-empty extra gives 2, and empty extra info leaves 0.
				if (extraInfo.toLowerCase().equals("cmnet")) {
					networkType = 3;
				} else {
					networkType = 2;
				}
			}
		} else if (nType == ConnectivityManager.TYPE_WIFI) {
			networkType = 1;
		}

		return networkType;

	}

}
