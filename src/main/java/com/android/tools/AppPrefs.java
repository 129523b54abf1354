/*
 * Persists reader settings, user data and cached server JSON in the private SharedPreferences file
 * named by APP_PREFIXT_READER, with every key formed from APP_PREFIXT plus a suffix. The list
 * getters parse whatever raw text the matching setter stored and return null when the key is
 * absent or parsing throws, so callers must check for null. The three help flags go through
 * DisplayUtils, so they live in the separate file named by APP_PREFIXT, as do the package-private
 * device keys. clearBookData removes a book's database rows, bookmarks, remarks and files in one
 * pass.
 */
package com.android.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.List;

public class AppPrefs {

	/**
	 * Prefix for every key below, and also the name of the preferences file that DisplayUtils
	 * opens.
	 */
	public final static String APP_PREFIXT = "com.xunkanxiaoshuo.mfxssc";

	private static final String READER_RECENT_SEARCH_BOOK_LIST = APP_PREFIXT + ".book_search_recent_list";

	/**
	 * Name of the preferences file that nearly every method in this class opens.
	 */
	public final static String APP_PREFIXT_READER = APP_PREFIXT + ".Reader";

	private static final String XK_USER_GENDER_KEY = APP_PREFIXT + ".xk_user_gender";

	public static final String INVITED_USER_ID = APP_PREFIXT + ".invited_user_id";

	public static final String KEEP_SCREEN_ON = APP_PREFIXT + ".reader_keep_screen_on";

	public static final String KEY_HELP_MAIN = APP_PREFIXT + ".reader_help_main_1";

	public static final String KEY_HELP_READ_ONE = APP_PREFIXT + ".reader_help_read_1";

	public static final String KEY_HELP_READ_TWO = APP_PREFIXT + ".reader_help_read_2";

	public static final String KEY_DEFAULT_BOOKS_HAD = APP_PREFIXT + ".default_books_had";

	/**
	 * The device keys are written and read by DisplayUtils in the APP_PREFIXT file, where they
	 * cache display metrics and the last seen version code.
	 */
	static final String DEVICE_DENSITY = APP_PREFIXT + ".DeviceDensity";

	static final String DEVICE_HEIGHT_PIXEL = APP_PREFIXT + ".DeviceHeightPixel";

	static final String DEVICE_WIDTH_PIXEL = APP_PREFIXT + ".DeviceWidthPixel";

	static final String DEVICE_VERSION_CODE = APP_PREFIXT + ".DeviceVersionCode";

	static final String APP_FIRST_LAUNCH_KEY = APP_PREFIXT + ".AppIsFirstLaunch";

	static final String JPUSH_REGISTRATION_ID = APP_PREFIXT + ".jpush_id";

	public static boolean inited = false;

	private static final String ONLINE_PARAMS_KEY = APP_PREFIXT + ".reader_online_params_data";

	private static final String XK_USER_INFO_KEY = APP_PREFIXT + ".xk_userinfo";

	private static final String XK_MESSAGELINE_KEY = APP_PREFIXT + ".xk_messageline_list";

	private static final String XK_BOOKSTORE_CATE_KEY = APP_PREFIXT + ".xk_bookstore_cate_list";

	private static final String XK_BOOKSTORE_RANKINGS_KEY = APP_PREFIXT + ".xk_bookstore_rankings_list";

	/**
	 * Returns null when nothing is stored or the parser throws; the exception is swallowed.
	 */
	public static AdsConfig getOnlineParams(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String paramsText = sp.getString(ONLINE_PARAMS_KEY, null);
		AdsConfig onlineParams = null;
		if (paramsText != null) {
			try {
				onlineParams = new JsonParser().fromJson(paramsText, AdsConfig.class);
			} catch (Exception e) {
			}
		}
		return onlineParams;
	}

	/**
	 * Returns null for a missing or empty value. Unlike the other getters there is no catch here,
	 * so any exception from the parser reaches the caller.
	 */
	public static InviteUser getUserInfo(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String userInfoText = sp.getString(XK_USER_INFO_KEY, "");
		InviteUser userInfo = null;
		if (userInfoText != null && !userInfoText.equals("")) {
			userInfo = new JsonParser().fromJson(userInfoText, InviteUser.class);
		}
		return userInfo;
	}

	/**
	 * The gender is stored as text and parsed back. A value that parseInt rejects prints a stack
	 * trace and yields 0, while a stored "2" yields 2.
	 */
	public static Integer getUserGender(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String genderText = sp.getString(XK_USER_GENDER_KEY, "");
		if (genderText != null || genderText != "") {
			try {
				return Integer.parseInt(genderText);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	public static List<String> getRecentSearchList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String bookListJson = sp.getString(READER_RECENT_SEARCH_BOOK_LIST, null);
		List<String> list = null;
		if (bookListJson != null) {
			try {
				// The anonymous TypeToken subclass keeps the generic List<String> type at runtime,
				// which a plain List.class could not carry.
				list = new JsonParser().fromJson(bookListJson, new TypeToken<List<String>>() {
				}.getType());
			} catch (Exception e) {
			}
		}
		return list;
	}

	public static void clearCachedConfigs() {
		ReaderDataStore.deleteAppFile("ibookconfig.json");
		ReaderDataStore.deleteAppFile("themestyle.json");
		// Runs only after both files are deleted, so the reload happens without them present.
		ReaderDataStore.loadConfig();
	}

	/**
	 * A null user is ignored and the previous value stays. apply() writes in the background.
	 */
	public static void setUserInfo(Context context, InviteUser newUser) {
		if (newUser != null) {
			SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
			String userInfoText = new JsonParser().toJson(newUser);
			sp.edit().putString(XK_USER_INFO_KEY, userInfoText).apply();
		}
	}

	public static void setUserGender(Context context, Integer genderType) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		// genderType must not be null, because toString() is called on it.
		sp.edit().putString(XK_USER_GENDER_KEY, genderType.toString()).apply();
	}

	public static void setInvitedUserId(Context context, String userId) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(INVITED_USER_ID, userId).apply();
	}

	public static void setKeepScreenOn(Context context, boolean screenOn) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putBoolean(KEEP_SCREEN_ON, screenOn).apply();
	}

	/**
	 * Check-and-set: returns the previous flag and then marks it true, so the first call returns
	 * false and later calls return true.
	 */
	public static boolean markMainHelpShown(Context context) {
		boolean shown = DisplayUtils.getPrefBoolean(context, KEY_HELP_MAIN);
		if (!shown) {
			DisplayUtils.setPrefBoolean(context, KEY_HELP_MAIN, true);
		}
		return shown;
	}

	/**
	 * Deletes the book row by getId(), then chapters and bookmarks by mapping id, then remarks by
	 * getBookId(). A remark failure is ignored, but DAO exceptions propagate. The method returns
	 * true for any non-null book that gets through these steps, whether or not anything existed.
	 */
	public static boolean clearBookData(Context context, BookInfo bookInfo) {
		boolean deleted = false;
		if (bookInfo != null) {
			BookDao.getInstance(context).deleteByBookId(bookInfo.getId());
			ChapterDao.getInstance(context).deleteByMappingId(bookInfo.getMappingId());
			BookmarkManager.getInstance(context).deleteByMappingId(bookInfo.getMappingId());
			try {
				ReaderDataStore.deleteRemarksOfBook(bookInfo.getBookId());
			} catch (Exception e) {
			}

			// An online book's chapters sit in a directory named by its file name under the
			// download cache dir, which is removed whole; a local book is a single file at its
			// path.
			if (bookInfo.isOnline()) {
				FileUtils.deleteDirectory(ChapterDownloadRunnable.cacheDir + File.separator + bookInfo.getFileName());
			} else {
				FileUtils.deleteFile(bookInfo.getFilePath());
			}

			deleted = true;

		}
		return deleted;
	}

	public static List<Ranking> getRankingsList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String dataJson = sp.getString(XK_BOOKSTORE_RANKINGS_KEY, null);
		List<Ranking> list = null;
		if (dataJson != null) {
			try {
				// The stored text is a whole response wrapper, not a bare list. A null parse
				// result makes getData() throw, and the catch turns that into a null return.
				DetailListResponse response = new JsonParser().fromJson(dataJson, DetailListResponse.class);
				list = response.getData();
			} catch (Exception e) {
			}
		}
		return list;
	}

	public static void setRecentSearchList(Context context, String jsonStr) {
		// Stored verbatim. It must be a JSON array of strings for getRecentSearchList to read it
		// back.
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(READER_RECENT_SEARCH_BOOK_LIST, jsonStr).apply();
	}

	public static void setDefaultBooksHad(Context context, boolean booksHad) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putBoolean(KEY_DEFAULT_BOOKS_HAD, booksHad).apply();
	}

	public static boolean markReadHelpShown(Context context) {
		boolean shown = DisplayUtils.getPrefBoolean(context, KEY_HELP_READ_ONE);
		if (!shown) {
			DisplayUtils.setPrefBoolean(context, KEY_HELP_READ_ONE, true);
		}
		return shown;
	}

	public static List<MessageThread> getMessageLineList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String dataJson = sp.getString(XK_MESSAGELINE_KEY, null);
		List<MessageThread> lines = null;
		if (dataJson != null) {
			try {
				// The message lines are cached as a ChapterListResponse wrapper; only its data
				// list is returned.
				ChapterListResponse response = new JsonParser().fromJson(dataJson, ChapterListResponse.class);
				lines = response.getData();
			} catch (Exception e) {
			}
		}
		return lines;
	}

	public static void setOnlineParamsData(Context context, String jsonStr) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(ONLINE_PARAMS_KEY, jsonStr).apply();
	}

	public static boolean markReadHelpTwoShown(Context context) {
		boolean shown = DisplayUtils.getPrefBoolean(context, KEY_HELP_READ_TWO);
		if (!shown) {
			DisplayUtils.setPrefBoolean(context, KEY_HELP_READ_TWO, true);
		}
		return shown;
	}

	public static List<CoverGroup> getCateList(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		String dataJson = sp.getString(XK_BOOKSTORE_CATE_KEY, null);
		List<CoverGroup> list = null;
		if (dataJson != null) {
			try {
				// The categories are cached as a RecordListResponse wrapper; a failed parse or a
				// null wrapper returns null.
				list = new JsonParser().fromJson(dataJson, RecordListResponse.class).getData();
			} catch (Exception e) {
			}
		}
		return list;
	}

	/**
	 * Like the other string setters, this stores the text without checking it. A malformed value
	 * only shows up later, as a null from the matching getter.
	 */
	public static void setRankingsList(Context context, String jsonStr) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(XK_BOOKSTORE_RANKINGS_KEY, jsonStr).apply();
	}

	public static boolean isKeepScreenOn(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		// Defaults to true when never set.
		return sp.getBoolean(KEEP_SCREEN_ON, true);
	}

	public static void setMessageLineList(Context context, String jsonStr) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(XK_MESSAGELINE_KEY, jsonStr).apply();
	}

	public static boolean isDefaultBooksHad(Context context) {
		SharedPreferences sp = context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE);
		// Defaults to false until setDefaultBooksHad stores true.
		return sp.getBoolean(KEY_DEFAULT_BOOKS_HAD, false);
	}

	public static void setCateList(Context context, String jsonStr) {
		context.getSharedPreferences(APP_PREFIXT_READER, Context.MODE_PRIVATE).edit().putString(XK_BOOKSTORE_CATE_KEY, jsonStr).apply();
	}
}
