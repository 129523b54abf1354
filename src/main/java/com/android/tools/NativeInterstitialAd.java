/*
 * Shows a dialog ad from a batch loaded through a native ad SDK, preferring titles not yet shown
 * and then titles not yet clicked, and falls back to InterstitialAdManager when nothing is ready.
 * preloadAd posts message 100 a second later; the handler builds or reuses the NativeAD and calls
 * loadAd, and the SDK answers through onADLoaded or onNoAD. A loaded batch is picked from, bound
 * into freshly inflated views and marked ready. After failures, the first two in a row reload and
 * the third reuses the last batch. showDialog reports the exposure and keeps close and poster
 * disabled until message 101, and every dismissal clears adReady and calls AdController.init.
 */
package com.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mellevia.reader.AppApplication;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.qq.e.ads.nativ.NativeAD;
import com.qq.e.ads.nativ.NativeADDataRef;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 插屏广告管理类
 */
public class NativeInterstitialAd implements
		DialogInterface.OnDismissListener, View.OnClickListener,
		NativeAD.NativeAdListener {
	private static final String TAG = NativeInterstitialAd.class.getName();

	/**
	 * onDismiss and onNoAD pass this activity to AdController.init.
	 */
	private Activity activity;
	/**
	 * The single shared instance uses the activity of the latest getInstance call until recycle()
	 * clears it.
	 */
	private static NativeInterstitialAd instance;

	private Dialog dialog;
	private RelativeLayout adLayout;
	private RelativeLayout bodyWrapper;

	private TextView nameText;
	private TextView descText;
	private TextView statusText;
	private ImageView logoImage;
	private ImageView posterImage;
	private TextView descriptionText;
	private Button downloadButton;
	private ImageView closeButton;

	/**
	 * Built lazily by message 100 and rebuilt when primaryAdId changes; its callbacks come back to
	 * this instance.
	 */
	private NativeAD nativeAd;
	/**
	 * Holds the last non-empty batch from onADLoaded; onNoAD reuses it after repeated failures,
	 * and resetAd clears it.
	 */
	private List<NativeADDataRef> adList;
	private boolean adReady;
	private NativeADDataRef currentAd;

	/**
	 * These are the ids the current NativeAD was built with; only placementId is compared, so a
	 * change to secondaryAdId alone does not rebuild.
	 */
	private String posId = "";
	private String placementId = "";

	/**
	 * Static and add-only, so they outlive recycle; once every title in a batch is in shownTitles,
	 * the pick turns to titles not clicked.
	 */
	private static Set<String> clickedTitles = new HashSet<String>();
	private static Set<String> shownTitles = new HashSet<String>();
	/**
	 * Counts onNoAD calls since the last ready ad, driving two immediate reloads before the batch
	 * is reused.
	 */
	private int retryCount = 0;

	public static void release() {
		if (instance != null) {
			instance.recycle();
		}
	}

	/**
	 * Later calls get the existing instance, which takes the given activity.
	 */
	public static NativeInterstitialAd getInstance(Activity activity) {
		if (instance == null) {
			instance = new NativeInterstitialAd(activity);
		}
		instance.activity = activity;
		return instance;
	}

	public NativeInterstitialAd(Activity activity) {
		this.activity = activity;
	}

	/**
	 * When nothing is ready or showing fails, AdController.init picks a type again and
	 * InterstitialAdManager is asked to show.
	 */
	public static void showAd(Activity activity) {
		if (getInstance(activity).adReady) {
			try {
				getInstance(activity).showDialog(activity);
			} catch (Exception e) {
				AdController.init(activity);
				InterstitialAdManager.show(activity);
			}
		} else {
			AdController.init(activity);
			InterstitialAdManager.show(activity);
		}

	}

	/**
	 * Repeated calls within a second collapse into one message 100; nothing is scheduled while an
	 * ad is ready.
	 */
	public static void preloadAd(Activity activity) {
		if (!getInstance(activity).adReady) {
			getInstance(activity).handler.removeMessages(100);
			getInstance(activity).handler.sendEmptyMessageDelayed(100, 1000);
		}
	}

	/**
	 * Forgets the batch so onNoAD cannot reuse it, and makes showAd fall through until the next
	 * load.
	 */
	public static void resetAd(Activity activity) {
		getInstance(activity).adList = null;
		getInstance(activity).adReady = false;
	}

	/**
	 * Inflates a new layout on each call, so each bind replaces the views the fields point to.
	 */
	private void createView() {
		adLayout = (RelativeLayout) View.inflate(AppApplication.getInstance(),
				R.layout.dlg_native_interstitial, null);
		adLayout.setGravity(Gravity.CENTER);

		bodyWrapper = (RelativeLayout) adLayout
				.findViewById(R.id.body_wrapper);
		bodyWrapper.setGravity(Gravity.CENTER);
		
		nameText = (TextView) adLayout.findViewById(R.id.text_name);
		descText = (TextView) adLayout.findViewById(R.id.text_desc);
		statusText = (TextView) adLayout.findViewById(R.id.text_status);

		logoImage = (ImageView) adLayout.findViewById(R.id.img_logo);
		posterImage = (ImageView) adLayout.findViewById(R.id.img_poster);
		posterImage.setOnClickListener(this);

		descriptionText = (TextView) adLayout
				.findViewById(R.id.text_description);
		descriptionText.setText(RemoteConfig.adLabel);

		downloadButton = (Button) adLayout.findViewById(R.id.btn_download);
		downloadButton.setOnClickListener(this);

		closeButton = (ImageView) adLayout.findViewById(R.id.close);
		// The close button is square and sized from a remote size in dp. For example,
		// nativeInterstitialCloseSize 24 at density 2.0 gives 48 px.
		ViewGroup.LayoutParams params = closeButton.getLayoutParams();
		params.width = (int) (RemoteConfig.nativeInterstitialCloseSize * DisplayUtils
				.getDensity(AppApplication.getInstance()));
		params.height = params.width;
		closeButton.setLayoutParams(params);

		closeButton.setOnClickListener(this);
	}

	/**
	 * Needs currentAd set; icon and poster load asynchronously, so the poster may be sized after
	 * the dialog shows.
	 */
	private void bindAdViews() {
		createView();

		if (TextUtils.isEmpty(currentAd.getIconUrl())) {
			logoImage.setVisibility(View.VISIBLE);
		} else {
			logoImage.setVisibility(View.VISIBLE);
			ImageLoader2.displayImageWithListener(logoImage,
					currentAd.getIconUrl(), new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String arg0, View arg1) {

						}

						@Override
						public void onLoadingFailed(String arg0, View arg1,
								FailReason arg2) {

						}

						@Override
						public void onLoadingComplete(String arg0, View arg1,
								Bitmap arg2) {
							if (arg2 == null || arg1 == null) {
								return;
							}

							try {
								((ImageView) arg1).setImageBitmap(arg2);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}

						@Override
						public void onLoadingCancelled(String arg0, View arg1) {

						}
					});
		}

		ImageLoader2.displayImageWithListener(posterImage,
				currentAd.getImgUrl(), new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String arg0, View arg1) {

					}

					@Override
					public void onLoadingFailed(String arg0, View arg1,
							FailReason arg2) {

					}

					@Override
					public void onLoadingComplete(String arg0, View arg1,
							Bitmap arg2) {
						if (arg2 == null) {
							return;
						}
						try {
							int bmpWidth = arg2.getWidth();
							int bmpHeight = arg2.getHeight();

							// The space is the screen size less 30 dp of width and 70 dp of
							// height; at density 3.0 a 1080 x 2160 screen leaves 990 x 1950.
							int displayWidth = (int) (DisplayUtils
									.getScreenWidth(AppApplication
											.getInstance()) - 30
									* DisplayUtils.getDensity(AppApplication
											.getInstance()));
							int displayHeight = (int) (DisplayUtils
									.getScreenHeight(AppApplication
											.getInstance()) - 70
									* DisplayUtils.getDensity(AppApplication
											.getInstance()));

							// fit the poster to the screen width, or to the height if it is too tall
							int width = displayWidth;
							// A 1000 x 500 image at width 990 gives height 495, which fits inside
							// 1950, so it keeps the full width; a zero bitmap width throws and the
							// catch leaves the poster unsized.
							int height = bmpHeight * displayWidth / bmpWidth;

							if (height > displayHeight) {
								width = bmpWidth * displayHeight / bmpHeight;
								height = displayHeight;
							}
							if (arg1 != null) {
								RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
										width, height);
								arg1.setLayoutParams(params);
								((ImageView) arg1).setImageBitmap(arg2);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					@Override
					public void onLoadingCancelled(String arg0, View arg1) {

					}
				});

		if (TextUtils.isEmpty(currentAd.getTitle())) {
			nameText.setVisibility(View.VISIBLE);
		} else {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(currentAd.getTitle());
		}

		if (TextUtils.isEmpty(currentAd.getDesc())) {
			descText.setVisibility(View.VISIBLE);
		} else {
			descText.setVisibility(View.VISIBLE);
			descText.setText(currentAd.getDesc());
		}

		// Count and score are written only when both are non-negative; otherwise the text is left
		// as inflated.
		if (currentAd.getAPPScore() >= 0 && currentAd.getDownloadCount() >= 0) {
			statusText.setVisibility(View.VISIBLE);
			statusText.setText("[ " + currentAd.getDownloadCount()
					+ "次下载，评分：" + currentAd.getAPPScore() + " ]");
		} else {
			statusText.setVisibility(View.VISIBLE);
		}

		updateButtonText();
	}

	/**
	 * Non-app ads and unlisted statuses share one label, and status 4 shows the progress as a
	 * percentage, such as 35%; onADStatusChanged calls this again as the status moves.
	 */
	private void updateButtonText() {
		if (!currentAd.isAPP()) {
			downloadButton.setText("浏览");
		} else {
			switch (currentAd.getAPPStatus()) {
			case 0:
				downloadButton.setText("下载");
				break;
			case 1:
				downloadButton.setText("启动");
				break;
			case 2:
				downloadButton.setText("更新");
				break;
			case 4:
				downloadButton.setText(currentAd.getProgress() + "%");
				break;
			case 8:
				downloadButton.setText("安装");
				break;
			case 16:
				downloadButton.setText("下载失败，重新下载");
				break;
			default:
				downloadButton.setText("浏览");
				break;
			}
		}
	}

	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Drops the SDK object and the static reference; the static title sets are kept.
	 */
	public void recycle() {
		if (nativeAd != null) {
			nativeAd = null;
		}
		instance = null;
	}

	/**
	 * Asks for nativeInterstitialCount ads, with the answer arriving through onADLoaded or onNoAD;
	 * any exception thrown here is swallowed with adReady left false.
	 */
	protected void loadAd() {
		int count = RemoteConfig.nativeInterstitialCount;
		try {
			adReady = false;
			nativeAd.loadAD(count);
			PageTracker.onEvent(AppApplication.getInstance(),
					"nativeAdReqeust");
		} catch (Exception e) {
		}
	}

	public void showDialog(Activity activity) {
		// Any earlier dialog is dismissed first, which also fires onDismiss for it.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// Close and poster stay disabled until message 101 arrives after requestTimeout.
		closeButton.setEnabled(false);
		posterImage.setEnabled(false);

		dialog = DialogFactory.createDialog(activity);
		dialog.setContentView(adLayout);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);
		
		dialog.show();
		// Reports the exposure with the shown layout and records the title so later picks prefer
		// other ads.
		currentAd.onExposured(adLayout);
		shownTitles.add(currentAd.getTitle());

		PageTracker.onEvent(AppApplication.getInstance(),
				"nativeAdShowd");
		
		handler.sendEmptyMessageDelayed(101, RemoteConfig.requestTimeout);
	}

	@Override
	public void onADLoaded(List<NativeADDataRef> arg0) {
		// Null or empty batches change nothing here.
		if (arg0 != null && arg0.size() > 0) {
			adList = arg0;
			PageTracker.onEvent(AppApplication.getInstance(),
					"nativeAdLoadSuccess");
			currentAd = null;

			// prefer an ad not shown yet, then one not clicked yet, else a random one
			for (NativeADDataRef nativeADDataRef : arg0) {
				if (!shownTitles.contains(nativeADDataRef.getTitle())) {
					currentAd = nativeADDataRef;
					break;
				}
			}

			// This is reached only when every title was shown: with titles A, B and C all shown
			// and A clicked, B is chosen here.
			if (currentAd == null) {
				for (NativeADDataRef nativeADDataRef : arg0) {
					if (!clickedTitles.contains(nativeADDataRef.getTitle())) {
						currentAd = nativeADDataRef;
						break;
					}
				}
			}

			// This is reached only when every title was both shown and clicked; any exception from
			// the random pick falls back to the first entry.
			if (currentAd == null) {
				try {
					int[] ns = RandomSampler.pickDistinct(0,
							adList.size() - 1, 1);
					currentAd = adList.get(ns[0]);
				} catch (Exception e) {
					currentAd = adList.get(0);
				}
			}

			// adReady is set only after binding succeeds, so showAd never sees a ready flag with
			// unbound views.
			bindAdViews();
			
			adReady = true;
			retryCount = 0;
		}
	}

	@Override
	public void onADStatusChanged(NativeADDataRef arg0) {
		// Only a change to the ad on display refreshes the button, for example download progress.
		if (arg0 != null && currentAd.equals(arg0)) {
			updateButtonText();
		}
	}

	/**
	 * With retryCount at 0 or 1, the load is retried at once. On the third failure in a row, the
	 * last batch is reused with the same pick order, or AdController.init chooses again when there
	 * is none.
	 */
	@Override
	public void onNoAD(int arg0) {
		adReady = false;
		if (retryCount < 2) {
			loadAd();
		} else {
			if (adList != null) {
				currentAd = null;

				for (NativeADDataRef nativeADDataRef : adList) {
					if (!shownTitles.contains(nativeADDataRef.getTitle())) {
						currentAd = nativeADDataRef;
						break;
					}
				}

				if (currentAd == null) {
					for (NativeADDataRef nativeADDataRef : adList) {
						if (!clickedTitles.contains(nativeADDataRef.getTitle())) {
							currentAd = nativeADDataRef;
							break;
						}
					}
				}
				
				if (currentAd == null) {
					try {
						int[] ns = RandomSampler.pickDistinct(0,
								adList.size() - 1, 1);
						currentAd = adList.get(ns[0]);
					} catch (Exception e) {
						currentAd = adList.get(0);
					}
				}
				
				if (currentAd != null) {
					bindAdViews();
					adReady = true;
					retryCount = 0;
				} else {
					AdController.init(activity);
				}
			} else {
				AdController.init(activity);
			}
		}
		
		// Runs after every branch, so after a reuse retryCount ends at 1, not 0.
		retryCount++;
	}

	/**
	 * Close only dismisses; any other view reports the click to the SDK, records the title,
	 * schedules message 101 and dismisses.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.close:
			dismissDialog();
			
			break;

		default:
			if (currentAd != null) {
				currentAd.onClicked(view);
				
				PageTracker.onEvent(AppApplication.getInstance(),
						"nativeAdClicked");
				
				handler.sendEmptyMessageDelayed(101, RemoteConfig.requestTimeout);
				
				clickedTitles.add(currentAd.getTitle());
				dismissDialog();
			}
			break;
		}
	}

	/**
	 * Fires for every dismissal, so each shown ad is followed by AdController.init choosing and
	 * preloading again.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		adReady = false;
		AdController.init(activity);
	}

	// 100: (re)create the native ad if the ids changed and load; 101: re-enable the close button and poster
	private Handler handler = new Handler(new Handler.Callback() {

		// The handler uses the constructing thread's looper, so the first getInstance call needs a
		// looper thread, normally the main thread.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				// A new NativeAD is built when none exists or primaryAdId differs from the id it
				// was built with; it uses the application context, not the activity.
				if (nativeAd == null
						|| !placementId.equals(AdController.primaryAdId)) {
					placementId = AdController.primaryAdId;
					posId = AdController.secondaryAdId;
					nativeAd = new NativeAD(AppApplication.getInstance(),
							placementId, posId, NativeInterstitialAd.this);
					loadAd();
				} else {
					loadAd();
				}
				break;
			case 101:
				closeButton.setEnabled(true);
				posterImage.setEnabled(true);
				break;
			}
			// Returning false also lets the Handler's own handleMessage run, which does nothing
			// here.
			return false;
		}
	});
}
