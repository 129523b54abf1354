/*
 * Builds alert builders, dialogs and progress dialogs that use the one-argument default-theme
 * constructor below Honeycomb and the Holo Light theme from Honeycomb on. The SDK check keeps the
 * themed constructors from running on older releases.
 */
package com.android.tools;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;

public class DialogFactory {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static AlertDialog.Builder createAlertBuilder(Context context) {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, ProgressDialog.THEME_HOLO_LIGHT);
	}

	public static Dialog createDialog(Context context) {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new Dialog(context) : new Dialog(context, android.R.style.Theme_Holo_Light_Dialog);
	}

	public static ProgressDialog createProgressDialog(Context context) {
		return android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? new ProgressDialog(context) : new ProgressDialog(context, ProgressDialog.THEME_HOLO_LIGHT);
	}

}
