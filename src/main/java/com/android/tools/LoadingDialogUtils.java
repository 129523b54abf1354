/*
 * Manages one shared loading dialog with a fixed message, plus standalone loading dialogs with a
 * caller-chosen message. showLoadingDialog reuses the shared dialog while it is showing, and the
 * two dismiss methods clear the shared field either immediately or after 300 ms.
 */
package com.android.tools;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

public class LoadingDialogUtils {

    /**
     * Bound to the looper of the thread that first initialises this class; used only for the
     * delayed dismiss.
     */
    private static Handler handler = new Handler();

    private static ProgressDialog loadingDialog = null;

    public static ProgressDialog showLoadingDialog(Context context) {
        if (loadingDialog != null && loadingDialog.isShowing())
            return loadingDialog;
        dismissLoadingDialog();
        try {
            if (context != null) {
                loadingDialog = DialogFactory.createProgressDialog(context);
                loadingDialog.show();
                // Content is set after show so the custom layout replaces the one the dialog
                // installs when it is first shown.
                loadingDialog.setContentView(R.layout.dialog_loading);
                ((TextView) loadingDialog.findViewById(R.id.loading_msg)).setText(R.string.dialog_content_hard_to_load);
                loadingDialog.setCanceledOnTouchOutside(false);
                loadingDialog.setCancelable(true);
            }
        } catch (Exception ex) {
        }
        return loadingDialog;
    }

    /**
     * The returned dialog is not kept in the shared field, so the caller must dismiss it; null
     * comes back for a null context or a failure.
     */
    public static ProgressDialog createLoadingDialog(Context context, int message) {
        try {
            if (context != null) {
                ProgressDialog dialog = DialogFactory.createProgressDialog(context);
                dialog.show();
                dialog.setContentView(R.layout.dialog_loading);
                ((TextView) dialog.findViewById(R.id.loading_msg)).setText(message);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(true);
                return dialog;
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static void dismissLoadingDialog() {
        try {
            if (loadingDialog != null)
                loadingDialog.dismiss();
        } catch (Exception e) {
        }
        loadingDialog = null;
    }

    public static void dismissLoadingDialogDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs 300 ms later and dismisses whatever shared dialog exists then, including
                // one shown during the wait.
                if (loadingDialog != null) {
                    try {
                        loadingDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
                loadingDialog = null;
            }
        }, 300);
    }
}
