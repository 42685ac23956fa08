/*
 * Changes the account's phone number. The user requests an SMS code for the new number and enters
 * it, the server call updates the number, and then the locally saved user record is updated to
 * match. A Timer counting down from 60 posts the remaining seconds to the main-thread handler,
 * which relabels the send button and re-enables it at zero. An SMS observer is given the code
 * field, and both the observer and the timer are released in onDestroy.
 */
package com.zenbefen.android.main.setting;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.CheckUtil;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SMSContent;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class ResetPhoneActivity extends BaseActivity {

	private MyProgressDialog myProgressDialog;
	private EditText mPhoneNum;
	private EditText mAuthCode;
	private Button mCancelButton;
	private Button mCommitButton;
	private Button mSendAuthCode;
	/**
	 * Stays false until the countdown started in initViews reaches zero, so the send button does
	 * nothing for the first minute.
	 */
	private boolean isCanClick;
	/**
	 * Set by resetPhone's response; goBack clears activities only when it is true, so Cancel never
	 * does.
	 */
	private boolean isSuccess;
	private SMSContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_phone_layout);
		initHeaderViews();
		initViews();
		setListener();
	}

	private void initViews() {
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mAuthCode = (EditText) findViewById(R.id.auth_code_input);
		mCancelButton = (Button) findViewById(R.id.cancel);
		mCommitButton = (Button) findViewById(R.id.send_commit);
		mSendAuthCode = (Button) findViewById(R.id.send_auth_code);

		mTitleTextView.setText("修改手机号");
		String phone_num = getIntent().getStringExtra("phone_num");
		mPhoneNum.setText(phone_num);

		startTime();
		smsContent = new SMSContent(this, new Handler(), mAuthCode);
		getContentResolver().registerContentObserver(
				Uri.parse("content://sms/"), true, smsContent);
	}

	private void setListener() {

		mSendAuthCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isCanClick) {
					String phone_num = mPhoneNum.getText().toString()
							.replace(" ", "");
					if (TextUtils.isEmpty(phone_num)) {
						showToast("请输入手机号码");
					} else if (CheckUtil.checkPHONE(phone_num)) {
						// The countdown restarts here and again when the server accepts the
						// request, so it runs a full 60 seconds from the confirmation.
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
				// Emptiness is checked after trim, while the values sent have every space removed;
				// a field containing only spaces fails the check either way.
				if (TextUtils.isEmpty(mPhoneNum.getText().toString().trim())) {
					showToast("手机号码不能为空");
				} else if (TextUtils
						.isEmpty(mAuthCode.getText().toString().trim())) {
					showToast("验证码不能为空");
				} else {
					resetPhone(
							mPhoneNum.getText().toString().replace(" ", ""),
							mAuthCode.getText().toString().replace(" ", ""));
				}
			}
		});

		mCancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
	}

	private void sendAuthCode(String telephone) {
		// A progress dialog covers the screen while the code is being sent.
		myProgressDialog.setMessage("正在发送验证码...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_send_authcode.php?telephone="
				+ telephone, null);
		http.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					startTime();
					showToast(R.string.send_phone_success);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected())
					showToast(R.string.get_authcode_failure);
				else
					showToast(R.string.no_connection);
			}
		});
	}

	private void resetPhone(final String telephone, String auth_code) {
		myProgressDialog.setMessage("正在提交...");
		myProgressDialog.show();
		// All three values are placed directly in the GET query string; the token comes from
		// Variable.SETTING_USER_TOKEN.
		String url = Util.getUrl("wake_reset_telephone.php?new_telephone="
				+ telephone + "&authcode=" + auth_code + "&access_token="
				+ Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				// Only the presence of "ErrorText" decides failure; on success the dialog stays up
				// until the delayed step below.
				if (content.contains("ErrorText")) {
					myProgressDialog.dismiss();
					showToast(JsonUtil.getErrorText(content));
					isSuccess = false;
				} else {
					// The success work is delayed by 300 ms, during which the dialog stays
					// visible. After that, the stored user's telephone is replaced and saved,
					// isSuccess is set, and the screen closes, which also calls
					// Util.clearActivity.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							myProgressDialog.dismiss();
							UserBean user = Util.getUserInfo(fdb);
							user.setTelephone(telephone);
							Util.saveUserInfo(fdb, user, true);
							isSuccess = true;
							showToast(R.string.modify_success);
							goBack();
						}
					}, 300);
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected())
					showToast(R.string.modify_failure);
				else
					showToast(R.string.no_connection);
			}
		});
	}

	/**
	 * Runs the base goBack first, then calls Util.clearActivity only after a successful change.
	 */
	public void goBack() {
		super.goBack();
		if (isSuccess) {
			Util.clearActivity();
		}
	}

	private Timer timer = null;
	private int time = 60;

	/**
	 * Resets the count to 60 and replaces any running timer; the task first fires after 10 ms and
	 * then every second, sending 60, 59, and so on down to 0.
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
	 * Bound to the main looper. A value of 0 stops the timer and enables the button; any other
	 * value is shown as the seconds left.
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
		// Pairs with the registration in initViews; cancelling the timer keeps messages from
		// arriving after the activity is destroyed.
		getContentResolver().unregisterContentObserver(smsContent);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
