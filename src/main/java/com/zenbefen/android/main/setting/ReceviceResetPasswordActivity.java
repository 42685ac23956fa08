/*
 * First step of password reset. The field is prefilled from the "phone" extra, which the register
 * screen supplies. The activity checks the number and requests an SMS code with must_exist=1. On
 * success it opens ResetPasswordActivity with the number under "phone_num"; a server error only
 * shows its text and leaves the user on this screen. The activity adds itself to Util's activity
 * list while its views are set up.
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
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

/**
 * 确认重置密码的手机号
 */
public class ReceviceResetPasswordActivity extends BaseActivity{
	private EditText mPhoneNum;// 用户的手机号
	private String phone;
	private Button mSendAuthCode; //发送短信
	private MyProgressDialog myProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_reset_password_auth_code_layout);
		initHeaderViews();
		initView();
		setListener();
	}
	
	/**
	 * 设置视图
	 */
	private void initView() {
		phone = getIntent().getStringExtra("phone");
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mSendAuthCode = (Button) findViewById(R.id.receive_auth_code);
		mTitleTextView.setText("忘记密码");
		// The field is prefilled only when the extra holds text; otherwise it stays empty.
		if (!TextUtils.isEmpty(phone)) {
			mPhoneNum.setText(phone);
		}
		Util.addActivityToList(ReceviceResetPasswordActivity.this);
	}
	
	/**
	 * 设置监听事件
	 */
	private void setListener() {
		mSendAuthCode.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Spaces are removed, so an empty or all-space field gets the "手机号不能为空" toast
				// before the format check runs.
				String telephone = mPhoneNum.getText().toString().replace(" ", "");
				if (TextUtils.isEmpty(telephone)) {
					showToast("手机号不能为空");
				}else {
					if (CheckUtil.checkPHONE(telephone)) {
						sendAuthCode(telephone);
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
	private void sendAuthCode(String telephone){
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(this, R.style.dialog);
			myProgressDialog.setMessage("请稍后...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_send_authcode.php?telephone=" + telephone+"&must_exist=1", null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					// The user stays here to correct the number; nothing is carried forward on
					// error.
					showToast(JsonUtil.getErrorText(content));
				}else {
					Intent intent = new Intent(ReceviceResetPasswordActivity.this, ResetPasswordActivity.class);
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
