/*
 * Collects a suggestion and a contact email and posts them to the report endpoint. Two anonymous
 * text watchers keep the send button in step: it is enabled only when both fields hold text,
 * whichever field changed last. The email field also shows a clear icon, and a touch on its right
 * edge empties the field. The email is prefilled from preferences at the end of setupViews and
 * saved back on each send, so the last address used is offered next time.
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
import com.android.tools.LoadingDialogUtils;
import com.android.tools.PageTracker;
import com.android.tools.RequestHelper;
import com.android.tools.ToastUtil;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.error.VolleyError;
import com.xunkanxiaoshuo.mfxssc.R;

import java.util.Map;

public class FeedbackSuggestActivity extends BaseActivity implements View.OnTouchListener,TextView.OnEditorActionListener{
	private final String tag = FeedbackSuggestActivity.class.getName();
	private Context context;
	private Drawable clearIcon;
	private TextView titleView;
	private TextView sendButton;
	private TextView wordCount;
	private EditText suggestInput;
	private EditText emailInput;

	private void setupViews(){
		clearIcon = getResources().getDrawable(R.mipmap.icon_search_clear);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.setting_feedback_suggest);
		sendButton = (TextView) findViewById(R.id.btn_send);
		wordCount = (TextView) findViewById(R.id.word_count);
		suggestInput = (EditText) findViewById(R.id.suggest);
		// This watcher reads emailInput only inside afterTextChanged, so that field must be
		// assigned before the first edit arrives; setupViews assigns it a few lines below.
		suggestInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The counter shows the current length against 200; for example, 37 characters
				// gives "37/200".
				wordCount.setText(s.length() + "/200");
				if(TextUtils.isEmpty(s) || TextUtils.isEmpty(emailInput.getText())){
					sendButton.setEnabled(false);
				}else{
					sendButton.setEnabled(true);
				}
			}
		});
		suggestInput.setOnEditorActionListener(this);
		emailInput = (EditText) findViewById(R.id.email);
		emailInput.setOnTouchListener(this);
		emailInput.setOnEditorActionListener(this);
		emailInput.addTextChangedListener(new TextWatcher() {
			// True while the clear icon is hidden. Each watcher keeps its own copy.
			private boolean clearIconHidden = true;
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if(TextUtils.isEmpty(s)){
					if(!clearIconHidden){
						emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
						clearIconHidden = true;
					}
				}else{
					if(clearIconHidden){
						emailInput.setCompoundDrawablesWithIntrinsicBounds(null, null, clearIcon, null);
						clearIconHidden = false;
					}
				}
				// !clearIconHidden doubles as "email is non-empty" here.
				if(!clearIconHidden && !TextUtils.isEmpty(suggestInput.getText())){
					sendButton.setEnabled(true);
				}else{
					sendButton.setEnabled(false);
				}
			}
		});
		// Setting the saved address fires the email watcher, so the clear icon and the send state
		// match the prefilled text from the start.
		emailInput.setText(DisplayUtils.getPrefString(context,"com.xunkanxiaoshuo.mfxssc.useremail"));
	}
	private void sendFeedback(){
		PageTracker.onEvent(context, "userAdvise");
		// Shown before the request is queued; onResponse dismisses it with a delay.
		LoadingDialogUtils.showLoadingDialog(context);
		Map<String, String> params = CommonParams.buildCommonParams();
		params.put("type", "10");
		params.put("content", "[" + getString(R.string.reader_app_name) + "]:" + suggestInput.getText().toString()+" [EMAIL:"+emailInput.getText().toString()+"]");
		params.put("username", "android" + DisplayUtils.getDeviceId2(this));
		// The email is saved before the request goes out, so it is kept whether or not the send
		// succeeds.
		DisplayUtils.setPrefString(context, "com.xunkanxiaoshuo.mfxssc.useremail", emailInput.getText().toString());

		RequestHelper.addRequest(new GzipStringRequest(Request.Method.POST, ApiUrls.userReportUrl, params, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				LoadingDialogUtils.dismissLoadingDialogDelayed();
				ToastUtil.showToast(context, R.string.setting_feedback_send_success);
				// Clearing the suggestion runs its watcher, which resets the counter to 0/200 and
				// disables send.
				suggestInput.setText("");
			}

		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				ToastUtil.showToast(context, R.string.setting_feedback_send_failed);
			}
		}, true), tag);
	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback_suggest);
		context = this;
		setupViews();
	}

	@Override
	public void onSendClick(View v){
		sendFeedback();
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			// 点击右侧清除图标区域时清空输入
			if ((int)event.getX() > v.getWidth()-50 && !TextUtils.isEmpty(emailInput.getText())) {
				emailInput.setText("");
				int input_type = emailInput.getInputType();
				// TYPE_NULL lets the replayed release reach the field without raising the soft
				// keyboard, and the saved input type is put back right after.
				emailInput.setInputType(InputType.TYPE_NULL);
				emailInput.onTouchEvent(event);
				emailInput.setInputType(input_type);
				return true;
			}
			break;

		default:
			break;
		}
		return false;
	}
}
