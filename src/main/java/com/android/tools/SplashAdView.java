/*
 * Shows a splash advertisement fetched over HTTP, then counts down before moving on to the main
 * screen. requestAd schedules the fetch through the Handler. The response handler keeps entries of
 * gen type 50, and loadAdImage fetches the first kept ad's cover, revealing the view and starting
 * the countdown only once the image has arrived. Request, parse and image failures hand control
 * back to the hosting SplashActivity, and the code casts the Context to that type throughout.
 * Tapping the image records the click and opens the main screen; the close button opens it without
 * recording.
 */
package com.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.mellevia.reader.AppApplication;
import com.mellevia.reader.activity.MainActivity;
import com.mellevia.reader.activity.SplashActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SplashAdView extends RelativeLayout implements View.OnClickListener {
    final private String TAG = getClass().getName();

    /**
     * Handler message codes: one for a countdown tick each second, one to start fetching ads.
     */
    final private int countdownMessage = 1000;
    final private int loadAdMessage = 2000;

    private Context context;
    private ImageView adImage;
    private View closeButton;
    private TextView countdownText;

    private List<Advertisement> adList = new ArrayList<Advertisement>();
    /**
     * Decremented once per tick. The first tick shows 5, and the tick that finds 1 leaves the
     * screen, so the ad stays up for about five seconds.
     */
    private int countdownSeconds = 6;

    private Handler handler = new Handler(new Handler.Callback() {

        public boolean handleMessage(Message message) {
            switch (message.what) {
                case countdownMessage:
                    // Trace: ticks at 0, 1, 2, 3 and 4 seconds show 5, 4, 3, 2 and 1; the tick at
                    // 5 seconds sees 1, opens MainActivity and finishes the hosting activity.
                    if (countdownSeconds == 1) {
                        context.startActivity(new Intent(context, MainActivity.class));
                        ((Activity) context).finish();
                    } else {
                        countdownSeconds = countdownSeconds - 1;
                        countdownText.setText(countdownSeconds + "秒 跳过");
                        handler.sendEmptyMessageDelayed(countdownMessage, 1000);
                    }
                    break;

                case loadAdMessage:
                    fetchAds();
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    public SplashAdView(Context context) {
        super(context);
        this.context = context;

        // The inflated layout is added as a child first, so the findViewById calls below search
        // inside it.
        addView(View.inflate(context, R.layout.ad_splash_view, null));

        adImage = (ImageView) findViewById(R.id.ad_img);
        adImage.setOnClickListener(this);
        countdownText = (TextView) findViewById(R.id.ad_time);

        closeButton = findViewById(R.id.ad_close);
        closeButton.setOnClickListener(this);

        // Hidden until showAd, so nothing appears while the ad loads or when loading fails.
        setVisibility(View.GONE);
    }

    private void loadAdImage() {
        // With an empty list the third-party splash is asked instead, as when no results came.
        if (adList.size() == 0) {
            ((SplashActivity) context).loadSplashAd();
        } else {
            // Only the first collected ad is shown. A failed load, or a null bitmap or view, goes
            // to goNext; a good bitmap is set on the image and leads to showAd.
            ImageLoader.getInstance().displayImage(adList.get(0).getCover(), adImage,
                    AppApplication.getInstance().plainDisplayOptions, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {

                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            ((SplashActivity) context).goNext();

                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (loadedImage == null) {
                                ((SplashActivity) context).goNext();
                            } else {
                                if (view != null) {
                                    ((ImageView) view).setImageBitmap(loadedImage);
                                    showAd();
                                } else {
                                    ((SplashActivity) context).goNext();
                                }
                            }
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {

                        }
                    });
        }
    }

    private void showAd() {
        setVisibility(View.VISIBLE);

        // Reporting is wrapped so a failure there only logs and the countdown still starts.
        try {
            AdDispatcher.getInstance((Activity) context).reportAdGids(adList.get(0).getAppId());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The first tick runs at once and then reschedules itself every 1000 ms.
        handler.sendEmptyMessage(countdownMessage);
    }

    public void requestAd() {
        // The fetch runs from the Handler 100 ms later, not inside this call.
        handler.sendEmptyMessageDelayed(loadAdMessage, 100);
    }

    protected void fetchAds() {
        Map<String, String> params = CommonParams.buildCommonParams();
        final GzipStringRequest request = new GzipStringRequest(Request.Method.GET, ApiUrls.generalizeDetailUrl + "50", params,
                new Response.Listener<String>() {

                    private void parseAdList(String json) {
                        try {
                            PagedResponse pagedResponse = (new JsonParser().fromJson(json, PagedResponse.class));
                            // Status 0 with a non-empty results list counts as success. Anything
                            // else, or any exception while parsing, falls back to loadSplashAd.
                            if (pagedResponse.getStatus() == 0 && pagedResponse.getResults() != null
                                    && pagedResponse.getResults().size() > 0) {

                                for (Advertisement advertisement : pagedResponse.getResults()) {
                                    // Only entries with gen type 50 are kept. Their type becomes 0
                                    // when extInfo3 parses to an app store value of 1, and 1
                                    // otherwise. If extInfo3 fails to parse, the error is logged,
                                    // the type is left as it was, and the ad is still added.
                                    switch (advertisement.getGenType()) {
                                        case 50:
                                            try {
                                                advertisement.setType((new JsonParser().fromJson(advertisement.getExtInfo3(), AppStoreInfo.class).getAppstore() == 1) ? 0
                                                        : 1);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            adList.add(advertisement);
                                            break;

                                        default:
                                            break;
                                    }
                                }

                                loadAdImage();
                            } else {
                                ((SplashActivity) context).loadSplashAd();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ((SplashActivity) context).loadSplashAd();
                        }
                    }

                    @Override
                    public void onResponse(String response) {
                        parseAdList(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                ((SplashActivity) context).loadSplashAd();
            }
        }, true);
        // The request is queued with the class name as its tag.
        RequestHelper.addRequest(request, TAG);
    }

    public void skipAd() {

        // Pending ticks are removed first so the countdown cannot open MainActivity a second time
        // before finish takes effect.
        handler.removeMessages(countdownMessage);

        context.startActivity(new Intent(context, MainActivity.class));

        // The first ad is passed to AdDispatcher.handleAdClick; an error there is only logged, and
        // the screen still closes.
        try {
            AdDispatcher.getInstance((Activity) context).handleAdClick(adList.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((Activity) context).finish();
    }

    public void onClick(View v) {
        // The close button leaves without recording a click; every other view with this listener,
        // here the ad image, goes through skipAd.
        switch (v.getId()) {
            case R.id.ad_close:
                handler.removeMessages(countdownMessage);
                context.startActivity(new Intent(context, MainActivity.class));
                ((Activity) context).finish();
                break;

            default:
                skipAd();
                break;
        }
    }

}
