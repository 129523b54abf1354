/*
 * Shows a dialog ad built from a server-supplied advertisement, and hands over to
 * NativeInterstitialAd when nothing is ready or when loading or showing fails. preloadAd posts
 * message 100 a second later, and the handler then runs loadAd. loadAd sends a GET; a usable
 * answer stores the genType 60 entry, sets adReady, and inflates and fills the views. showAd then
 * opens the dialog with close and poster disabled until message 101 arrives after requestTimeout.
 * Every dismissal clears adReady and calls AdController.init, which chooses a type and preloads
 * again. One static instance holds all of this state.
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

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Map;

/**
 * 插屏广告管理类
 */
public class ApiInterstitialAd implements DialogInterface.OnDismissListener,
		View.OnClickListener {
	private static final String TAG = ApiInterstitialAd.class.getName();

	/**
	 * Fallback preloads and the AdController.init call in onDismiss both run against this
	 * activity.
	 */
	private Activity activity;
	/**
	 * The single shared instance uses the activity of the latest getInstance call.
	 */
	private static ApiInterstitialAd instance;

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
	 * Set only when a genType 60 entry parses, and cleared by loadAd and onDismiss; showAd opens
	 * the dialog only while it is true.
	 */
	private boolean adReady;
	private Advertisement adItem;

	private ImageView gdtIcon;

	public static void release() {
		if (instance != null) {
			instance.recycle();
		}
	}

	public static ApiInterstitialAd getInstance(Activity activity) {
		if (instance == null) {
			instance = new ApiInterstitialAd(activity);
		}
		instance.activity = activity;
		return instance;
	}

	public ApiInterstitialAd(Activity activity) {
		this.activity = activity;
		adReady = false;
	}

	/**
	 * Both a not-ready ad and any exception from showDialog hand over to the native interstitial,
	 * which has its own fallback.
	 */
	public static void showAd(Activity activity) {
		if (getInstance(activity).adReady) {
			try {
				getInstance(activity).showDialog(activity);
			} catch (Exception e) {
				NativeInterstitialAd.showAd(activity);
			}
		} else {
			NativeInterstitialAd.showAd(activity);
		}
	}

	/**
	 * Removing pending 100 messages first collapses calls within the same second into one loadAd;
	 * nothing is scheduled while an ad is ready.
	 */
	public static void preloadAd(Activity activity) {
		if (!getInstance(activity).adReady) {
			getInstance(activity).handler.removeMessages(100);
			getInstance(activity).handler.sendEmptyMessageDelayed(100, 1000);
		}
	}

	/**
	 * Inflates a new layout on each call, so every bind replaces the views the fields point to.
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

		gdtIcon = (ImageView) adLayout.findViewById(R.id.gdt_icon);
		gdtIcon.setVisibility(View.GONE);

		closeButton = (ImageView) adLayout.findViewById(R.id.close);
		ViewGroup.LayoutParams params = closeButton.getLayoutParams();
		// The close button is square and sized from selfInterstitialCloseSize in dp. For example, 32 at density
		// 2.0 gives 64 px.
		params.width = (int) (RemoteConfig.selfInterstitialCloseSize * DisplayUtils
				.getDensity(AppApplication.getInstance()));
		params.height = params.width;
		closeButton.setLayoutParams(params);

		closeButton.setOnClickListener(this);
	}

	/**
	 * Needs adItem set; images arrive asynchronously, so the poster may be sized after the dialog
	 * is already showing.
	 */
	private void bindAdViews() {
		createView();

		if (TextUtils.isEmpty(adItem.getCover())) {
			logoImage.setVisibility(View.VISIBLE);
		} else {
			logoImage.setVisibility(View.VISIBLE);
			ImageLoader2.displayImageWithListener(logoImage,
					adItem.getCover(), new ImageLoadingListener() {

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
				adItem.getCover(), new ImageLoadingListener() {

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

							// Room for the poster is the screen width less 30 dp and the height
							// less 70 dp; at density 2.0 a 1080 x 1920 screen gives 1020 x 1780.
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
							// Multiplying before dividing keeps integer precision: a 600 x 400
							// bitmap at width 1020 gives height 680, and if displayHeight were 600
							// the poster becomes 900 x 600. A zero bitmap width throws, and the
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

		if (TextUtils.isEmpty(adItem.getName())) {
			nameText.setVisibility(View.VISIBLE);
		} else {
			nameText.setVisibility(View.VISIBLE);
			nameText.setText(adItem.getName());
		}

		if (TextUtils.isEmpty(adItem.getShelfDesc())) {
			descText.setVisibility(View.VISIBLE);
		} else {
			descText.setVisibility(View.VISIBLE);
			descText.setText(adItem.getShelfDesc());
		}

		// The status line is always hidden for this ad type.
		statusText.setVisibility(View.GONE);
	}

	/**
	 * Nulling the field makes repeat calls no-ops; the dismissal itself runs onDismiss.
	 */
	private void dismissDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Only drops the static reference, so the next getInstance builds a fresh instance with
	 * adReady false and no views.
	 */
	public void recycle() {
		instance = null;
	}

	protected void loadAd() {
		// adReady and adItem are cleared first, so showAd falls back to the native ad while the
		// request runs, and an answer with no genType 60 ad leaves no earlier ad to bind.
		adReady = false;
		adItem = null;
		
		// The detail URL is suffixed with 60, the same genType the parser keeps.
		Map<String, String> params = CommonParams.buildCommonParams();
		
		GzipStringRequest request = new GzipStringRequest(Request.Method.GET,
				ApiUrls.generalizeDetailUrl
						+ "60", params,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						parseResponse(response);
					}

					public void parseResponse(String result) {
						try {
							PagedResponse pagedResponse = new JsonParser()
									.parse(result, PagedResponse.class);
							// Only status 0 with a non-empty list counts as an answer; any other
							// status, a parse exception or a network error falls back to a native
							// preload.
							if (pagedResponse.getStatus() == 0
									&& pagedResponse.getResults() != null
									&& pagedResponse.getResults().size() > 0) {

								// Every genType 60 entry overwrites adItem, so the last one in the
								// list wins.
								for (Advertisement ad : pagedResponse
										.getResults()) {
									switch (ad.getGenType()) {
									case 60:
										try {
											AppStoreInfo info = new JsonParser()
													.parse(ad.getExtInfo3(),
															AppStoreInfo.class);
											// An appstore value of 1 gives type 0, and any other
											// value gives 1; a bad extInfo3 skips this entry and
											// starts a native preload.
											ad.setType(info.getAppstore() == 1 ? 0
													: 1);
											adItem = ad;
											adReady = true;
										} catch (Exception e) {
											e.printStackTrace();
											NativeInterstitialAd
													.preloadAd(activity);
										}
										break;
									}
								}
								// When no entry matched, adItem is still null, bindAdViews throws,
								// and the outer catch starts a native preload instead.
								bindAdViews();
							} else {
								NativeInterstitialAd.preloadAd(activity);
							}
						} catch (Exception e) {
							e.printStackTrace();
							NativeInterstitialAd.preloadAd(activity);
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError arg0) {
						NativeInterstitialAd.preloadAd(activity);
					}
				}, true);

		RequestHelper.addRequest(request, TAG);
	}

	/**
	 * Any earlier dialog is dismissed first, which also fires onDismiss for it.
	 */
	public void showDialog(Activity activity) {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

		// Close and poster stay disabled until message 101 fires after requestTimeout, while the
		// download button stays enabled.
		closeButton.setEnabled(false);
		posterImage.setEnabled(false);

		dialog = DialogFactory.createDialog(activity);
		dialog.setContentView(adLayout);
		// Back and outside touches cannot close it; only the close button or an ad click ends it.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(this);
		dialog.show();

		AdDispatcher.getInstance(activity).recordBannerShown(
				adItem);
		
		handler.sendEmptyMessageDelayed(101, RemoteConfig.requestTimeout);
	}

	/**
	 * The close button only dismisses; the poster and download button report the click, schedule
	 * message 101 and then dismiss.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.close:
			dismissDialog();
			break;

		default:
			AdDispatcher.getInstance(activity).handleAdClick(adItem);
			handler.sendEmptyMessageDelayed(101, RemoteConfig.requestTimeout);
			dismissDialog();
			break;
		}
	}

	/**
	 * Fires for each dismissal, whether by close or by click, so every shown ad is followed by
	 * AdController.init choosing and preloading again.
	 */
	@Override
	public void onDismiss(DialogInterface arg0) {
		adReady = false;
		AdController.init(activity);
	}

	// 100: load the ad; 101: re-enable the close button and poster
	private Handler handler = new Handler(new Handler.Callback() {

		// The handler uses the constructing thread's looper, so the first getInstance call needs a
		// looper thread, normally the main thread.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 100:
				loadAd();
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
