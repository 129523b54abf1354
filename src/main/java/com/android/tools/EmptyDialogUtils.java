/*
 * Shows a non-cancelable placeholder dialog on the top activity after a short delay and removes it
 * again after RemoteConfig.requestTimeout, driving both steps through one Handler.
 * scheduleEmptyDialog posts the show message, the show case posts the hide message, and the single
 * static emptyDialog field holds whichever dialog is current.
 */
package com.android.tools;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;

import com.xunkanxiaoshuo.mfxssc.R;

public class EmptyDialogUtils {

    private static final int WHAT_SHOW_EMPTY = 101;
    private static final int EMPTY_DELAY = 100;
    private static final int WHAT_HIDE_EMPTY = 100;

    private static Dialog emptyDialog;

    /**
     * Created without a Looper argument, so it runs on the looper of the thread that first
     * initialises this class.
     */
    private static Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_SHOW_EMPTY:
                    showEmptyDialog();
                    handler.sendEmptyMessageDelayed(WHAT_HIDE_EMPTY, RemoteConfig.requestTimeout);
                    break;
                case WHAT_HIDE_EMPTY:
                    if (emptyDialog != null) {
                        // Made cancelable before dismissing, so the dialog can still be closed by
                        // the user if dismiss throws.
                        emptyDialog.setCancelable(true);
                    }
                    dismissEmptyDialog();
                    break;
            }
            return false;
        }
    });

    public static void scheduleEmptyDialog() {
        handler.sendEmptyMessageDelayed(WHAT_SHOW_EMPTY, EMPTY_DELAY);
    }

    public static void dismissEmptyDialog() {
        try {
            if (emptyDialog != null) {
                emptyDialog.dismiss();
            }
        } catch (Exception ex) {
        }
        emptyDialog = null;
    }

    private static Dialog showEmptyDialog() {
        // Dismissing first keeps at most one empty dialog referenced; with no top activity nothing
        // is shown and null is returned.
        dismissEmptyDialog();
        Activity activity = ActivityUtils.getTopActivity();
        try {
            if (activity != null) {
                emptyDialog = DialogFactory.createDialog(activity);
                emptyDialog.setContentView(R.layout.dialog_empty);
                emptyDialog.setCanceledOnTouchOutside(false);
                emptyDialog.setCancelable(false);
                emptyDialog.show();
            }
        } catch (Exception e) {
        }
        return emptyDialog;
    }
}
