/*
 * Runs a WebUploadServer on port 20000 while the screen is open, and shows the device's WiFi
 * address and port for reaching it. onCreate keeps the screen on, sets up the views, starts the
 * server and logs a page event; onDestroy stops the server. If WiFi is off, a dialog finishes the
 * activity on confirm instead of showing an address.
 */
package com.mellevia.reader.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.android.tools.PageTracker;
import com.android.tools.WebUploadServer;
import com.xunkanxiaoshuo.mfxssc.R;

import java.io.IOException;

public class BookImoprtActivity extends BaseActivity {

	private final String requestTag = BookImoprtActivity.class.getName();
	private Context context;
	private TextView titleView;
	private final int port = 20000;
	private TextView urlView;
	private WebUploadServer uploadServer;

	/**
	 * Converts the int IPv4 address from WifiInfo, whose lowest byte is the first octet, into
	 * dotted form; for example, 0x6401A8C0 gives 192.168.1.100.
	 */
	private String formatIpAddress(int address) {
		return (address & 0xFF) + "." + ((address >> 8) & 0xFF) + "." + ((address >> 16) & 0xFF) + "."
				+ ((address >> 24) & 0xFF);
	}

	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.silider_bookin);
		urlView = (TextView) findViewById(R.id.url_tv);
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) { // 检测wifi是否开启 如果没有开启 提示打开wifi
			new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT).setTitle("WIFI未连接")
					.setMessage("使用WIFI传书功能需要开启并连接WIFI网络！").setPositiveButton("确认", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							BookImoprtActivity.this.finish();
						}
					}).show();
		} else {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo(); // 获取wifi信息
			String ipAddressText = formatIpAddress(wifiInfo.getIpAddress());// 将ip从Integer数值转换为字符串的ip地址
			urlView.setText(ipAddressText + ":" + port);
		}
	}

	/**
	 * An IOException from creating or starting the server is only logged. If construction failed,
	 * uploadServer stays null and stopServer does nothing.
	 */
	private void startServer() {
		try {
			uploadServer = new WebUploadServer(port, this);
			uploadServer.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_book_import);
		context = this;
		hideBackButton();
		initViews();
		startServer();
		PageTracker.onEvent(context, "wifiUpload");
	}

	/**
	 * The null check covers a server that was never created; stop errors are logged, so onDestroy
	 * always reaches super.
	 */
	private void stopServer() {
		if (uploadServer != null) {
			try {
				uploadServer.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDestroy() {
		stopServer();
		super.onDestroy();
	}

}
