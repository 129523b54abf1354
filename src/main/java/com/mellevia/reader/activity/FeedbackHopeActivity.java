/*
 * Lets the user type a wish and post it to the report endpoint. The activity is its own text
 * watcher, touch listener and editor listener for its one input field. Typing shows or hides a
 * clear icon and enables the send button, and a touch on the icon's area clears the field.
 * onSendClick posts the text with the shared request parameters. Success shows a toast and empties
 * the field, which runs the watcher again and disables send; failure only shows a toast.
 */
package com.mellevia.reader.activity;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tools.ApiUrls;
import com.android.tools.CommonParams;
import com.android.tools.DisplayUtils;
import com.android.tools.GzipStringRequest;
import com.android.tools.RequestHelper;
import com.android.tools.ToastUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Map;

public class FeedbackHopeActivity extends BaseActivity implements TextWatcher,View.OnTouchListener,TextView.OnEditorActionListener{
	private final String tag = FeedbackHopeActivity.class.getName();
	private Context context;
	private Drawable clearIcon;
	private TextView titleView;
	private TextView sendButton;
	private EditText hopeInput;
	/**
	 * True while the clear icon is not shown. It starts true because the
	 * field starts empty.
	 */
	private boolean clearIconHidden = true;

	private void setupViews(){
		// Loaded once, so afterTextChanged can attach the same drawable each time text appears.
		clearIcon = getResources().getDrawable(R.mipmap.icon_search_clear);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.setting_feedback_suggest);
		sendButton = (TextView) findViewById(R.id.btn_send);
		hopeInput = (EditText) findViewById(R.id.hope);
		hopeInput.addTextChangedListener(this);
		hopeInput.setOnTouchListener(this);
		hopeInput.setOnEditorActionListener(this);
	}
	
	@Override
	public void afterTextChanged(Editable s) {
		// The clearIconHidden flag keeps the compound drawables from being reset on every
		// keystroke; they change only when the text moves between empty and non-empty.
		if(TextUtils.isEmpty(s)){
			if(!clearIconHidden){
				hopeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				clearIconHidden = true;
			}
			sendButton.setEnabled(false);
		}else{
			if(clearIconHidden){
				hopeInput.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
				clearIconHidden = false;
			}
			sendButton.setEnabled(true);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_hope);
		context = this;
		setupViews();
	}

	/** The wish is sent as a report, the way FeedbackSuggestActivity sends a suggestion. */
	@Override
	public void onSendClick(View v){
		Map<String, String> params = CommonParams.buildCommonParams();
		params.put("type", "10");
		// The content is "[" plus the app name plus "]:" followed by the raw text. For input hello
		// and app name X, it becomes [X]:hello.
		params.put("content", "[" + getString(R.string.reader_app_name) + "]:" + hopeInput.getText().toString());
		// The username is "android" joined to the device id from DisplayUtils, so reports sent
		// from one device share a name.
		params.put("username", "android" + DisplayUtils.getDeviceId2(this));
		RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, ApiUrls.userReportUrl, params, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				ToastUtil.showToast(context, R.string.setting_feedback_send_success);
				hopeInput.setText("");
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(context, R.string.setting_feedback_send_failed);
			}
		}, true), tag);
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returning false leaves editor actions to the default handling.
		return false;
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// 点击右侧清除图标区域时清空输入
			if ((int)event.getX() > v.getWidth()-50 && !TextUtils.isEmpty(hopeInput.getText())) {
				hopeInput.setText("");
				int input_type = hopeInput.getInputType();
				// With the input type set to TYPE_NULL, the replayed touch reaches the field
				// without bringing up the soft keyboard. The original input type is restored right
				// after.
				hopeInput.setInputType(InputType.TYPE_NULL);
				hopeInput.onTouchEvent(event);
				hopeInput.setInputType(input_type);
				// Returning true consumes the release so the field does not handle it a second
				// time.
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}
	
}
