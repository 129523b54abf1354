/*
 * Shows the about screen with its title and the installed version name, and runs
 * UpdateChecker.check when the screen opens and again on each onUpdateClick.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.tools.DisplayUtils;
import com.android.tools.UpdateChecker;
import com.xunkanxiaoshuo.mfxssc.R;

public class AboutActivity extends BaseActivity {

	private final String TAG = AboutActivity.class.getName();

	private Context context;

	private TextView titleView;
	
	private TextView versionView;

	/**
	 * Must run after setContentView and after context is set, since it looks up views and reads
	 * the version name through context.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.setting_about);
		
		versionView = (TextView) findViewById(R.id.version);
		versionView.setText(DisplayUtils.getVersionName(context));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		context = this;

		hideBackButton();

		initViews();

		UpdateChecker.check(this);
	}

	public void onUpdateClick(View v) {
		UpdateChecker.check(this);
	}
}
