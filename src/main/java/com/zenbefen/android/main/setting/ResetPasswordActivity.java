/*
 * Lets a user who has forgotten the password set a new one using the phone number and an SMS
 * verification code, then logs in with the new password. Taps on the send and commit controls lead
 * to sendAuthCode, resetPassword and, on success, requestLogin. Each of these is an asynchronous
 * request whose handler shows the outcome as a toast. A Timer counting down from 60 feeds the
 * main-thread handler, which labels the resend control and re-enables it at zero. The timer and
 * the SMS observer are released in onDestroy.
 */
package com.zenbefen.android.main.setting;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SMSContent;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

public class ResetPasswordActivity extends BaseActivity {

	private MyProgressDialog myProgressDialog;
	private EditText mPhoneNum;
	private EditText mAuthCode;
	private EditText mPassWord;
	private ImageView mShowPwd;
	private Button mCommitButton;
	private TextView mSendAuthCode;
	/**
	 * Starts false, and only the handler sets it true when the countdown reaches zero, so the send
	 * control does nothing for the first 60 seconds after the screen opens.
	 */
	private boolean isCanClick;
	/**
	 * Set by resetPassword's response; goBack reads it to decide whether to call
	 * Util.clearActivity.
	 */
	private boolean isSuccess;
	private SMSContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout);
		initHeaderViews();
		initViews();
		setListener();
	}

	private void initViews() {
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mAuthCode = (EditText) findViewById(R.id.auth_code_input);
		mPassWord = (EditText) findViewById(R.id.password_input);
		mShowPwd = (ImageView) findViewById(R.id.is_show_password);
		mCommitButton = (Button) findViewById(R.id.send_commit);
		mSendAuthCode = (TextView) findViewById(R.id.send_auth_code);

		mTitleTextView.setText("忘记密码");
		// Prefills the field from the "phone_num" intent extra.
		mPhoneNum.setText(getIntent().getStringExtra("phone_num"));

		startTime();
		smsContent = new SMSContent(this, new Handler(), mAuthCode);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsContent);
	}

	/**
	 * Tracks whether the password is currently shown in plain text; only mShowPwd's listener
	 * toggles it.
	 */
	private boolean isShowPwd = false;

	private void setListener() {
		mShowPwd.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Plain TYPE_CLASS_TEXT shows the characters, and adding
				// TYPE_TEXT_VARIATION_PASSWORD masks them again.
				if (isShowPwd) {
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					isShowPwd = false;
					mPassWord.setSelection(mPassWord.length()); // 将光标移至文字末尾
				} else {
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT);
					isShowPwd = true;
					mPassWord.setSelection(mPassWord.length()); // 将光标移至文字末尾
				}
			}
		});

		mSendAuthCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps while the countdown is running are ignored without any message.
				if (isCanClick) {
					// Every space is removed, not just the outer ones, so "12 34" is checked and
					// sent as "1234".
					String phone_num = mPhoneNum.getText().toString()
							.replace(" ", "");
					if (TextUtils.isEmpty(phone_num)) {
						showToast("请输入手机号码");
					} else if (CheckUtil.checkPHONE(phone_num)) {
						// Disabling the control and restarting the countdown before the request
						// goes out stops a second tap from sending another code; the countdown
						// text replaces the resend label set below about 10 ms later.
						isCanClick = false;
						startTime();
						mSendAuthCode.setText(getResources().getString(
								R.string.resend_authcode));
						sendAuthCode(phone_num);
					} else {
						showToast(R.string.error_phone);
					}
				}
			}
		});

		mCommitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Fields are checked in the order phone, code, password, and only the first empty
				// one is reported; a field holding only spaces counts as empty.
				if (TextUtils.isEmpty(mPhoneNum.getText().toString()
						.replace(" ", ""))) {
					showToast("手机号码不能为空");
				} else if (TextUtils.isEmpty(mAuthCode.getText().toString()
						.replace(" ", ""))) {
					showToast("验证码不能为空");
				} else if (TextUtils.isEmpty(mPassWord.getText().toString()
						.replace(" ", ""))) {
					showToast("密码不能为空");
				} else {
					resetPassword(
							mPhoneNum.getText().toString().replace(" ", ""),
							mAuthCode.getText().toString().replace(" ", ""),
							mPassWord.getText().toString().replace(" ", ""));
				}
			}
		});

		mPhoneNum.addTextChangedListener(new TextWatcher() {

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
			}
		});
	}

	private void sendAuthCode(String telephone) {
		// The number is appended directly to the query string, and the response is judged only by
		// whether it contains the text "ErrorText".
		String url = Util.getUrl("wake_send_authcode.php?telephone="
				+ telephone, null);
		http.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					showToast(R.string.send_phone_success);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				if (Util.isConnected())
					showToast(R.string.get_authcode_failure);
				else
					showToast(R.string.no_connection);
			}
		});
	}

	private void resetPassword(String telephone, String auth_code,
			String password) {
		myProgressDialog.setMessage("正在提交...");
		myProgressDialog.show();
		RequestParams params = new RequestParams();
		// The new password travels in the POST body, while the phone number and code are
		// URL-encoded into the query string.
		params.put("new_password", password);
		String url = Util.getUrl("wake_reset_password.php?telephone="
				+ Uri.encode(telephone) + "&authcode=" + Uri.encode(auth_code), null);
		http.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
					isSuccess = false;
				} else {
					showToast(R.string.reset_success);
					// The login that follows reads the field contents again at this point rather
					// than using the arguments passed to resetPassword.
					isSuccess = true;
					// 修改成功后直接进行登录操作
					requestLogin(mPhoneNum.getText().toString()
							.replace(" ", ""), mPassWord.getText().toString()
							.replace(" ", ""));
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected())
					showToast(R.string.reset_failure);
				else
					showToast(R.string.no_connection);
			}
		});
	}

	/**
	 * Logs in with the given credentials and the device token; any response containing "ErrorText"
	 * or "ErrorCode" counts as failure and leaves the screen open.
	 */
	private void requestLogin(final String phone, final String password) {
		myProgressDialog.setMessage("正在登录...");
		myProgressDialog.show();
		RequestParams params = new RequestParams();
		params.put("password", password);
		String url = Util.getUrl("wake_login.php?telephone=" + Uri.encode(phone)
				+ "&device_token=" + Util.getDeviceToken(this), null);
		http.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(final String t) {
				myProgressDialog.dismiss();
				if (t.contains("ErrorText") || t.contains("ErrorCode")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					try {
						showToast(R.string.login_success);
						// Parsing and saving the user run on a new thread while goBack runs at
						// once, so the screen may close before the user info is stored.
						new Thread() {
							@Override
							public void run() {
								UserBean bean = JsonUtil.getUserLoginInfo(t);
								Util.saveUserInfo(fdb, bean, true);
							}
						}.start();
						// isSuccess is already true here, so goBack also calls Util.clearActivity.
						goBack();
					} catch (Exception e) {
						showToast("数据异常");
					}
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				// On failure two toasts are shown in turn: the login failure, then a load-failure
				// or no-connection message depending on Util.isConnected.
				showToast(R.string.login_failure);
				if (Util.isConnected())
					showToast(R.string.load_failure);
				else
					showToast(R.string.no_connection);
			}
		});
	}

	/**
	 * Runs the base goBack first, and calls Util.clearActivity only after a successful reset.
	 */
	public void goBack() {
		super.goBack();
		if (isSuccess) {
			Util.clearActivity();
		}
	}

	private Timer timer = null;
	/**
	 * Seconds left to display; the Timer thread reads it into each message and then decrements it.
	 */
	private int time = 60;

	/**
	 * Resets the count to 60 and cancels any running timer, so calling this again restarts the
	 * countdown instead of running two at once. The task first fires after 10 ms and then every
	 * second, sending 60, 59, and so on down to 0, about 60 seconds in all.
	 */
	private void startTime() {
		time = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				handler.sendEmptyMessage(time);
				time--;
			}
		}, 10, 1000);
	}

	/**
	 * Created with the activity, so it is bound to the main looper. A message whose what is 0 ends
	 * the countdown by cancelling the timer and enabling the send control. Any other value is
	 * shown as seconds left; for example, 42 gives "重新获取(42)".
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 0) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				isCanClick = true;
				mSendAuthCode.setText("重新获取");
			} else {
				mSendAuthCode.setText("重新获取(" + what + ")");
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in initViews; cancelling the timer stops messages from
		// reaching the handler after the views are gone.
		getContentResolver().unregisterContentObserver(smsContent);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
