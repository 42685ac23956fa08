/*
 * First step of registration. It checks the typed phone number and asks the server to send an SMS
 * code, with not_allow_exist=1 in the query. On success it opens RegisterActivity with the number
 * and the WakeManBean received from the launching intent. Server error code 7 reveals a tip area
 * whose login and reset-password links forward the typed number. Each forward navigation also adds
 * this activity to Util's activity list.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

/**
 * 判断当前手机的注册信息
 */
public class ReceiveRegisterActivity extends BaseActivity{
	
	private EditText mPhoneNum;// 手机号
	private Button mSendAuthCode; //发送短信
	/**
	 * Read from the "bean" extra and only passed on to RegisterActivity; it is null if the extra
	 * was not supplied.
	 */
	private WakeManBean bean;// 醒客bean
	/**
	 * Hidden until the server answers with error code 7.
	 */
	private LinearLayout mLayout;// 注册提示
	private MyProgressDialog myProgressDialog; //进度条
	private TextView mLoginTextView;// 去登录界面
	private TextView mForgetPwdTextView; //去重置密码界面
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.receive_register_auth_code_layout);
		initHeaderViews();
		initView();
		setListener();
	}
	
	/**
	 * 设置视图
	 */
	private void initView() {
		bean = getIntent().getParcelableExtra("bean");
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mSendAuthCode = (Button) findViewById(R.id.receive_auth_code);
		mLayout = (LinearLayout) findViewById(R.id.tip_layout);
		mLoginTextView = (TextView) findViewById(R.id.login);
		mForgetPwdTextView = (TextView) findViewById(R.id.forget_pwd);
		mTitleTextView.setText("注册");
	}
	
	/**
	 * 按钮添加监听事件
	 */
	private void setListener() {
		mSendAuthCode.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// All spaces are removed before checking, so a number typed in spaced digit groups
				// is validated and sent as one string.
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
		
		// 跳转到登录界面
		mLoginTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReceiveRegisterActivity.this, LoginActivity.class);
				// Here the field is only trimmed, so any inner spaces stay in the number passed
				// on.
				intent.putExtra("phone", mPhoneNum.getText().toString().trim());
				startActivity(intent);
				Util.addActivityToList(ReceiveRegisterActivity.this);
			}
		});
		
		// 跳转到重置密码界面		
		mForgetPwdTextView.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ReceiveRegisterActivity.this, ReceviceResetPasswordActivity.class);
				intent.putExtra("phone", mPhoneNum.getText().toString().trim());
				startActivity(intent);
				Util.addActivityToList(ReceiveRegisterActivity.this);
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
		// The not_allow_exist=1 flag is what separates this request from the reset-password flow,
		// which sends must_exist=1.
		String url = Util.getUrl("wake_send_authcode.php?telephone=" + telephone+"&not_allow_exist=1", null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					ErrorBean bean = JsonUtil.getErrorBean(content);		
					// The error code is parsed as an integer. Only 7 changes the layout, and every
					// error ends in a toast with the server's text.
					switch (Integer.parseInt(bean.getErrorCode())) {
					case 7:
						mLayout.setVisibility(View.VISIBLE);
						break;

					default:
						break;
					}
					showToast(bean.getErrorText());
				}else {
					Intent intent = new Intent(ReceiveRegisterActivity.this, RegisterActivity.class);
					// The number is read from the field again when the response arrives.
					intent.putExtra("phone_num",mPhoneNum.getText().toString().trim());
					intent.putExtra("bean", bean);
					startActivity(intent);
					Util.addActivityToList(ReceiveRegisterActivity.this);
				}
			}		
			@Override
			public void onFailure(Throwable throwable, String strMsg) {
				myProgressDialog.dismiss();
				// The failure message depends on whether a connection exists at that moment.
				if (Util.isConnected()) {
					showToast(R.string.get_authcode_failure);
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
}
