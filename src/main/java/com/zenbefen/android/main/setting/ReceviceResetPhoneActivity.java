/*
 * First step of changing the bound phone number. The user enters the new number and the current
 * password. Both must be non-empty, and the number must pass CheckUtil.checkPHONE before an SMS
 * code is requested. The password travels in the POST body, while the number and the stored login
 * token go in the query. On success ResetPhoneActivity opens with the number; a server error only
 * shows its text.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

/**
 * 确认重置的手机号
 */
public class ReceviceResetPhoneActivity extends BaseActivity{

	private EditText mPhoneNum;// 用户的手机号
	private EditText mCurPassword; //用户当前的密码
	private Button mSendAuthCode; //发送短信
	private MyProgressDialog myProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_new_phone_layout);
		initHeaderViews();
		initView();
		setListener();
	}
	
	/**
	 * 初始化视图
	 */
	private void initView() {
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mCurPassword = (EditText) findViewById(R.id.cur_password);
		mSendAuthCode = (Button) findViewById(R.id.receive_auth_code);
		mTitleTextView.setText("修改手机号");
		Util.addActivityToList(ReceviceResetPhoneActivity.this);
	}
	
	/**
	 * 设置监听按钮
	 */
	private void setListener() {
		mSendAuthCode.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// The checks run in a fixed order: empty phone, then empty password, then phone
				// format. Only the first failing one produces a toast.
				if (TextUtils.isEmpty(mPhoneNum.getText().toString().replace(" ", ""))) {
					showToast("手机号不能为空");
				}else if (TextUtils.isEmpty(mCurPassword.getText().toString().replace(" ", ""))) { //密码不能为空
					showToast("密码不能为空");	
				}else {
					if (CheckUtil.checkPHONE(mPhoneNum.getText().toString().replace(" ", ""))) {
						// Spaces are stripped from the password as well as from the number before
						// sending.
						sendAuthCode(mPhoneNum.getText().toString().replace(" ", ""),mCurPassword.getText().toString().replace(" ", ""));
					}else {
						showToast(R.string.error_phone);
					}
				}
			}
		});
	}
	
	/**
	 * 发送短信验证码
	 */
	private void sendAuthCode(String telephone,String password){
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(this, R.style.dialog);
			myProgressDialog.setMessage("请稍后...");
		}
		myProgressDialog.show();
		RequestParams params = new RequestParams();
		// The password is sent as a form parameter in the body, not in the URL.
		params.put("password", password);
		// The request is tied to the signed-in account through the token taken from
		// Variable.SETTING_USER_TOKEN.
		String url = Util.getUrl("wake_send_authcode.php?telephone=" + telephone
				+ "&access_token="+Variable.SETTING_USER_TOKEN, null);
		http.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					Intent intent = new Intent(ReceviceResetPhoneActivity.this, ResetPhoneActivity.class);
					// The number is re-read and trimmed at response time, so inner spaces typed
					// after validation would be passed on.
					intent.putExtra("phone_num",mPhoneNum.getText().toString().trim());
					startActivity(intent);
				}
			}		
			@Override
			public void onFailure(Throwable throwable, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast(R.string.get_authcode_failure);
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
}
