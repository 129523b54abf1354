/*
 * Shows the disclaimer. Every "app" in the text resource is replaced by the app name, and
 * full-width characters are turned into half-width ones before display.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.xunkanxiaoshuo.mfxssc.R;

/**
 * 免责声明界面
 */
public class DisclaimerActivity extends BaseActivity {
	private final String tag = DisclaimerActivity.class.getName();
	private Context context;
	private TextView titleView;
	private TextView contentView;

	/**
	 * 全角转半角
	 */
	private String toHalfWidth(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// The full-width space (12288) becomes an ordinary space, and continue skips the range
			// check below.
			if (c[i] == 12288) {
				c[i] = (char) 32;
				continue;
			}
			// Characters 65281 to 65374 move down by 65248 into 33 to 126. For example, 65281
			// becomes 33, which is '!'.
			if (c[i] > 65280 && c[i] < 65375)
				c[i] = (char) (c[i] - 65248);
		}
		return new String(c);
	}

	private void setupViews() {
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.setting_disclaimer);
		contentView = (TextView) findViewById(R.id.content);
		// replace changes every occurrence of the lowercase text "app", including occurrences
		// inside longer words.
		String content = getString(R.string.setting_disclaimer_content).replace("app", getString(R.string.reader_app_name));
		contentView.setText(toHalfWidth(content));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disclaimer);
		context = this;
		hideBackButton();
		setupViews();
		
	}
}
