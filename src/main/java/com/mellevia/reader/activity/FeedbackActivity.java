/*
 * A menu screen for feedback with two entries: onHopeClick opens FeedbackHopeActivity and
 * onSuggestClick opens FeedbackSuggestActivity.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

/**
 * 意见与反馈界面
 */
public class FeedbackActivity extends BaseActivity {
	private final String tag = FeedbackActivity.class.getName();
	private Context context;
	private TextView titleView;

	private void setupViews(){
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.book_setting);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		context = this;
		hideBackButton();
		setupViews();
	}

	/**
	 * Public with a single View argument, which is the signature a layout onClick attribute needs.
	 * Each tap starts a new screen.
	 */
	public void onHopeClick(View v){
		Intent intent = new Intent(context , FeedbackHopeActivity.class);
		startActivity(intent);
	}
	
	public void onSuggestClick(View v){
		Intent intent = new Intent(context , FeedbackSuggestActivity.class);
		startActivity(intent);
	}
}
