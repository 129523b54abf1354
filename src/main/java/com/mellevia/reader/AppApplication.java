/*
 * Sets up process-wide state at startup: a lazily opened reader database and DAO, a lazily built
 * Volley queue, the global image loader and two display option sets, push registration,
 * first-launch seed data, and an app-wide receiver for finished downloads. onCreate must run
 * before getInstance, the download queries or the receiver are used, because it sets the static
 * instance and the DownloadManager. For a finished download, the receiver either updates the
 * matching DownloadRecord or, for downloads listed in the "downloadplato" preferences, opens the
 * package installer.
 */
package com.mellevia.reader;

import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.android.tools.AdDispatcher;
import com.android.tools.ApiUrls;
import com.android.tools.AppContext;
import com.android.tools.AppPrefs;
import com.android.tools.BookRecord;
import com.android.tools.BookStore;
import com.android.tools.BrightnessPresetStore;
import com.android.tools.DateUtils;
import com.android.tools.DisplayUtils;
import com.android.tools.DownloadRecord;
import com.android.tools.DownloadRecordDao;
import com.android.tools.ReaderDao;
import com.android.tools.ReaderDatabase;
import com.android.tools.ReaderPageManager;
import com.android.tools.RemoteConfig;
import com.android.tools.ToastUtil;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.xunkanxiaoshuo.mfxssc.R;

public class AppApplication extends Application {

	private final String TAG = AppApplication.class.getName();

	private static AppApplication instance;

	public DisplayImageOptions displayOptions, plainDisplayOptions;
	private boolean pendingFlag;

	private DownloadManager downloadManager;

	/**
	 * Opens "reader-db" once and caches it in a static field, so the context only matters on the
	 * first call after onCreate clears the cache.
	 */
	public static ReaderDatabase getDatabase(Context context) {
		if (database == null) {
			ReaderDatabase.OpenHelper helper = new ReaderDatabase.OpenHelperImpl(context, "reader-db", null);
			database = new ReaderDatabase(helper.getWritableDatabase());
		}
		return database;
	}

	/**
	 * Builds the DAO from the shared database, opening that first if needed, and caches it until
	 * onCreate clears both fields.
	 */
	public static ReaderDao getDao(Context context) {
		if (dao == null) {
			if (database == null) {
				database = getDatabase(context);
			}
			dao = database.newDao();
		}
		return dao;
	}

	public static AppApplication getInstance() {
		return instance;
	}

	/**
	 * Threads run at priority 3 (NORM_PRIORITY 5 minus 2), disk cache files are named by MD5 and
	 * capped at 50 × 1024 × 1024 = 52,428,800 bytes, and LIFO order loads the newest request
	 * first.
	 */
	private static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024);
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.defaultDisplayImageOptions(DisplayImageOptions.createSimple());
		ImageLoader.getInstance().init(config.build());
	}

	private static ReaderDatabase database;

	private static ReaderDao dao;

	/**
	 * Reads the "status" column of the DownloadManager row with this id; when no row matches it
	 * returns 1000, which the receiver treats as not successful.
	 */
	public int getDownloadStatus(Long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			return cursor.getInt(cursor.getColumnIndex("status"));
		}
		return 1000;
	}

	public RequestQueue getRequestQueue() {
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(getApplicationContext());
		}
		return requestQueue;
	}

	/**
	 * Returns "local_filename" for the id, or "noname" when no row matches; the receiver's
	 * substring on "noname" then throws because it has no dot, so shortUrl stays empty.
	 */
	public String getDownloadFileName(Long id) {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			return cursor.getString(cursor.getColumnIndex("local_filename"));
		}
		return "noname";
	}

	public void setPendingFlag(boolean flag) {
		this.pendingFlag = flag;
	}

	public boolean isPendingFlag() {
		return pendingFlag;
	}

	private RequestQueue requestQueue;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
		// A new application instance (each Robolectric test) opens its own database.
		database = null;
		dao = null;
		pendingFlag = false;
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);

		// image loader
		initImageLoader(getApplicationContext());

		// The default cover shows while loading, for empty URIs and on failure; images fade in
		// over 200 ms, and resetViewBeforeLoading clears recycled views first.
		displayOptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.mipmap.default_cover)
				.showImageForEmptyUri(R.mipmap.default_cover)
				.showImageOnFail(R.mipmap.default_cover)
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new FadeInBitmapDisplayer(200))
				.resetViewBeforeLoading(true)
				.build();

		plainDisplayOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.EXACTLY)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.build();

		// app context
		AppContext.init(this);

		// push service
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
		DisplayUtils.setJpushId(this, JPushInterface.getRegistrationID(this));

		DisplayUtils.getDensity(this);

		ReaderPageManager.initConfig();

		// first launch
		if (DisplayUtils.isFirstLaunch(this)) {
			// Seeds a book record with id 0 and the current time in seconds, then saves the read
			// themes as brightness presets; a failure is only printed and startup continues.
			try {
				BookRecord target = new BookRecord(0l, "未命名", DateUtils.currentTimeSeconds());
				BookStore.getInstance(this).insert(target);
				BrightnessPresetStore.getInstance(this).save(ApiUrls.getReadThemes());
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		AppPrefs.setInvitedUserId(getInstance(), "");
		RemoteConfig.fetchOnlineParams(this);

		IntentFilter downloadFilter = new IntentFilter();
		downloadFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		// Registered on the application, so this receiver lives as long as the process rather than
		// any activity.
		registerReceiver(downloadReceiver, downloadFilter);
	}

	private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				// A missing extra yields 0, and the check below then skips all record and install
				// work.
				Long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				String fileName = getDownloadFileName(downLoadId);
				String shortUrl = "";
				if (!TextUtils.isEmpty(fileName)) {
					try {
						// Takes the text between the last '/' and the last '.', e.g.
						// "/sdcard/Download/abc.apk" gives "abc", the key used in the
						// "downloadplato" preferences.
						shortUrl = fileName.substring(fileName.lastIndexOf("/") + 1, fileName.lastIndexOf("."));
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				if (downLoadId != 0) {
					int status = getDownloadStatus(downLoadId);
					DownloadRecordDao dao = DownloadRecordDao.getInstance(instance);
					DownloadRecord record = dao.findByDownloadId(downLoadId);
					if (record != null) {
						// Only two outcomes are stored: SUCCESSFUL, or FAILED for every other
						// status, including the 1000 no-row value.
						if (status == DownloadManager.STATUS_SUCCESSFUL) {
							record.setStatus(DownloadManager.STATUS_SUCCESSFUL);
						} else {
							record.setStatus(DownloadManager.STATUS_FAILED);
						}
						DownloadRecordDao.getInstance(instance).update(record);
					} else {
						// Without a DownloadRecord, a failure only shows a retry toast, while
						// success goes on to the preference check.
						if (status != DownloadManager.STATUS_SUCCESSFUL) {
							ToastUtil.showToast(instance, "下载失败请重新尝试！");
						} else {
							//下载完毕后，打开安装界面
							SharedPreferences sPreferences = context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
							long reference = sPreferences.getLong(shortUrl, 0);
							String creativeId = sPreferences.getString(shortUrl + "id", "");
							// The installer opens only when the id stored under this file name
							// matches, so a download not registered in the preferences is ignored.
							if (reference == downLoadId) {
								DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
								Intent install = new Intent(Intent.ACTION_VIEW);
								Uri downloadFileUri = manager.getUriForDownloadedFile(downLoadId);
								try {
									String path = downloadFileUri.getPath();
									// The name is re-derived from the content URI path before
									// being saved; a null URI throws here, is printed, and the
									// install intent is still sent.
									shortUrl = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
									AdDispatcher.saveDownloadRecord(context, shortUrl, downLoadId);
								} catch (Exception ex) {
									ex.printStackTrace();
								}

								// The APK MIME type routes the intent to the package installer,
								// and FLAG_ACTIVITY_NEW_TASK is needed because the receiver's
								// context is not an activity.
								install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
								install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								try {
									context.startActivity(install);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
								// Exposure is reported only when a creative id was stored under
								// the file name plus "id".
								if (!TextUtils.isEmpty(creativeId)) {
									AdDispatcher.reportAdExposure(creativeId);
								}
							}
						}
					}
				}
			}
		}
	};

}
