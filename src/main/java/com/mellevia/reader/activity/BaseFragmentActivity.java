/*
 * Gives FragmentActivity screens the same lifecycle setup as BaseActivity: registration by class
 * name, a connectivity receiver registered in onCreate and removed in onDestroy, request
 * cancellation, ad resets, page tracking and a one-time top bar adjustment on the first resume.
 * Its receiver does not clear preloaded reader pages, and its download branch reads file name and
 * status through AdDispatcher. Subclasses overriding onCreate or onDestroy must call super so the
 * map entry and receiver stay paired.
 */
package com.mellevia.reader.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.tools.ActivityUtils;
import com.android.tools.AdController;
import com.android.tools.AdDispatcher;
import com.android.tools.DisplayUtils;
import com.android.tools.DownloadRecord;
import com.android.tools.DownloadRecordDao;
import com.android.tools.NativeAdManager;
import com.android.tools.NativeInterstitialAd;
import com.android.tools.PageTracker;
import com.android.tools.RemoteConfig;
import com.android.tools.RequestHelper;
import com.android.tools.ToastUtil;
import com.xunkanxiaoshuo.mfxssc.R;

public class BaseFragmentActivity extends FragmentActivity {

	/**
	 * Hides R.id.btn_back, a different view from the one BaseActivity hides.
	 */
	public void hideBackButton() {
		findViewById(R.id.btn_back).setVisibility(View.GONE);
	}

	public void onBackBookShelf(View v) {
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_translate_in_from_right, R.anim.activity_translate_out_to_left);
	}

	/**
	 * Calls FragmentActivity.onBackPressed directly, bypassing any subclass override of
	 * onBackPressed.
	 */
	public void onBackClick(View v) {
		super.onBackPressed();
	}

	private boolean needsTopPadding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The class name key means two live instances of one class share an entry; the first one
		// destroyed removes it.
		ActivityUtils.activityMap.put(this.getClass().getName(), this);
		super.onCreate(savedInstanceState);
		needsTopPadding = true;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(networkReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
		ActivityUtils.activityMap.remove(this.getClass().getName());
		unregisterReceiver(networkReceiver);
		// Drops the requests RequestHelper holds under this class name before the activity is torn
		// down.
		RequestHelper.cancelRequests(this.getClass().getName());
		NativeAdManager.reset(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		PageTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		PageTracker.onResume(this);
		// Exceptions from the ad resets are printed so the padding step below still runs.
		try {
			NativeAdManager.reset(this);
			NativeInterstitialAd.resetAd(this);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// First resume only: the top bar height becomes status bar + 48 dp, e.g. 60 px at density
		// 2.0 gives 60 + 96 = 156 px, and nav_top_body is padded down by the status bar height.
		if (needsTopPadding) {
			View topBody = findViewById(R.id.nav_top_body);
			if (topBody != null && DisplayUtils.getSdkVersion() >= Build.VERSION_CODES.KITKAT) {
				int statusBarHeight = DisplayUtils.getStatusBarHeight(this);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						(int) (statusBarHeight + 48 * DisplayUtils.getDensity(this))
				);
				// Looked up inside nav_top_body rather than the whole window, so a nav_top_main
				// elsewhere in the layout is ignored.
				View topView = topBody.findViewById(R.id.nav_top_main);
				if (topView != null) {
					topView.setLayoutParams(params);
				}
				topBody.setPadding(0, statusBarHeight, 0, 0);
			}
		}
		// Cleared even when nothing was adjusted, so later resumes never change the layout.
		needsTopPadding = false;
	}
	
	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();
            
            // Connected: fetch the ad-free record; disconnected: release every ad and request a
            // GC; the network type is read in both cases.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            	if (DisplayUtils.isNetworkConnected(context)) {
            		RemoteConfig.fetchAdFreeRecord(BaseFragmentActivity.this);
				} else {
            		AdController.releaseAll();
            		System.gc();
            	}
				DisplayUtils.getNetworkType(context);
            } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            	Long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            	String fileName = AdDispatcher.getInstance(BaseFragmentActivity.this).getDownloadFileName(downLoadId);
            	String shortUrl = "";
            	if (!TextUtils.isEmpty(fileName)) {
            		try {
                		shortUrl = fileName.substring(fileName.lastIndexOf("/")+1, fileName.lastIndexOf("."));
                	} catch (Exception e) {
                		e.printStackTrace();
                	}
            	}
            	// A zero id, the default for a missing extra, skips all record and installer work.
            	if (downLoadId != 0) {
            		int status = AdDispatcher.getInstance(BaseFragmentActivity.this).getDownloadStatus(downLoadId);
	            	DownloadRecordDao dao = DownloadRecordDao.getInstance(BaseFragmentActivity.this);
            		DownloadRecord record = dao.findByDownloadId(downLoadId);
	            	// A known DownloadRecord only gets SUCCESSFUL or FAILED; without one, success
	            	// leads to the installer check and anything else to a retry toast.
	            	if (record != null) {
            			if (status == DownloadManager.STATUS_SUCCESSFUL) {
		            		record.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		            	} else {
		            		record.setStatus(DownloadManager.STATUS_FAILED);
		            	}
            			DownloadRecordDao.getInstance(BaseFragmentActivity.this).update(record);
            		} else {
            			if (status != DownloadManager.STATUS_SUCCESSFUL) {
            				ToastUtil.showToast(BaseFragmentActivity.this, "下载失败请重新尝试！");
                		} else {
                			//下载完毕后，打开安装界面
                	    	SharedPreferences sPreferences = context.getSharedPreferences("downloadplato", Context.MODE_PRIVATE);
                	    	long refernece = sPreferences.getLong(shortUrl, 0);
                	    	String creativeId = sPreferences.getString(shortUrl + "id", "");
                	    	// The installer is launched only if "downloadplato" maps this file
                	    	// name to the same download id.
                	    	if (refernece == downLoadId) {
                	    		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	                    		Intent install = new Intent(Intent.ACTION_VIEW);
	                    		Uri downloadFileUri = manager.getUriForDownloadedFile(downLoadId);
	                    		try {
	                    			String path = downloadFileUri.getPath();
	                    			shortUrl = path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("."));
	                    			AdDispatcher.saveDownloadRecord(context, shortUrl, downLoadId);
	                    		} catch (Exception e) {
	                    			e.printStackTrace();
	                    		}
	                    		
	                    		install.setDataAndType(downloadFileUri, "application/vnd.android.package-archive");
	                    		install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    		try {
	                    			context.startActivity(install);
	                    		} catch (Exception e) {
	                    			e.printStackTrace();
	                    		}
	                    		// Exposure is reported only when a creative id was stored under
	                    		// the file name plus "id".
	                    		if (!TextUtils.isEmpty(creativeId)) {
	                    			AdDispatcher.getInstance(BaseFragmentActivity.this);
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
