/*
 * Opens the URL from the "link" extra in an in-app WebView, titled with the "title" extra, with
 * JavaScript, DOM storage and zoom enabled. A loading dialog is created before each load and
 * dismissed in onPageFinished. Links tapped inside the page load in the same WebView, and Back
 * walks web history before closing the screen.
 */
package com.mellevia.reader.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.tools.LoadingDialogUtils;
import com.xunkanxiaoshuo.mfxssc.R;

public class WebViewActivity extends BaseActivity {
    private Context context;
    private WebView webView;
    private TextView titleView;
    private ProgressDialog progressDialog;

    private String link = "", title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        context = this;
        link = getIntent().getStringExtra("link");
        title = getIntent().getStringExtra("title");
        titleView = (TextView) findViewById(R.id.title);
        webView = (WebView) findViewById(R.id.webview);
        titleView.setText(title);
        initData();
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any open dialog is dismissed before the field is replaced, so no dialog is left
                // showing without a reference. Returning true after loadUrl keeps the navigation
                // inside this WebView.
                if(progressDialog != null){
                    progressDialog.dismiss();
                }
                progressDialog = LoadingDialogUtils.createLoadingDialog(context, R.string.dialog_content_hard_to_load);
                view.loadUrl(url);
                return true;
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom works while the on-screen zoom buttons stay hidden.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setUseWideViewPort(true);

        if(progressDialog != null){
            progressDialog.dismiss();
        }
        progressDialog = LoadingDialogUtils.createLoadingDialog(context, R.string.dialog_content_hard_to_load);
        webView.loadUrl(link);
    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps a dialog from outliving the activity's window.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page while the WebView has history, and closes the screen only
        // once there is none.
        if(keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()){
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
