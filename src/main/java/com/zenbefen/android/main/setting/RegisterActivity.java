/*
 * Drives phone-number sign-up: it fills the phone field from the launching intent, starts a
 * 60-second countdown at once, and lets the user request an SMS code, toggle password visibility,
 * pick a sex and cap the signature at 30 characters. A Timer thread posts the shared time field to
 * the main-thread handler each second and then decrements it. The handler shows the count and
 * re-enables code sending when it reaches 0. Submitting checks every field, then posts the
 * registration; on success it opens the photo upload screen with the entered details and saves the
 * returned user. The SMS observer and the timer created here are released in onDestroy.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SMSContent;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

public class RegisterActivity extends BaseActivity{

	private EditText mPhoneNum; // 手机号码
	private EditText mAuthCode; // 验证码
	private EditText mPassWord; // 密码
	private EditText mNickName; // 昵称
	private EditText mSign; // 签名/个人简介
	private TextView mShowPwdTextView; // 显示/隐藏密码
	private TextView mSendAuthCode; // 发送验证码
	private TextView mRegisterProtocol; // 注册协议
	private TextView mNumTip;
	private CheckBox mAcceptAgreement; // 接受协议
	private Button mCommitButton; // 提交
	private RadioGroup mSexRadioGroup; // 性别
	/**
	 * Defaults to "m", so a user who never touches the radio group registers with that value.
	 */
	private String sex = "m"; // 性别
	
	/**
	 * Limit applied to the trimmed signature by the text watcher; mNumTip shows how many
	 * characters remain.
	 */
	private static final int SUM_BRIEF_COUNT = 30; // 简介总字数
	
	/**
	 * Gate for the send-code button. It starts false and initViews starts the countdown at once,
	 * so a code can only be requested after the first 60 seconds pass.
	 */
	private boolean isCanClick; //可点击标志
	
	private Timer timer = null; 
	/**
	 * Written by the Timer thread and read when posting to handler; startTime resets it to 60
	 * before each countdown.
	 */
	private int time = 60;// 默认值为60，倒计时60秒

	private MyProgressDialog myProgressDialog;
	
	private boolean isShowPassWord = false;
	/**
	 * Parcelable from the launching intent, passed on unchanged to UploadPhotoActivity after a
	 * successful registration.
	 */
	private WakeManBean bean;
	private String phone_num;
	private SMSContent smsContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);

		initHeaderViews();
		initViews();
		setListener();
	}

	private void initViews() {
		bean = getIntent().getParcelableExtra("bean");
		phone_num = getIntent().getStringExtra("phone_num");
		myProgressDialog = new MyProgressDialog(mContext,R.style.dialog);		
		
		mPhoneNum = (EditText) findViewById(R.id.phone_input);
		mAuthCode = (EditText) findViewById(R.id.auth_code_input);
		mPassWord = (EditText) findViewById(R.id.login_password);
		mNickName = (EditText) findViewById(R.id.nick_name);
		mSign = (EditText) findViewById(R.id.signature);
		mShowPwdTextView = (TextView) findViewById(R.id.is_show_password);
		mCommitButton = (Button) findViewById(R.id.send_commit);
		mSendAuthCode = (TextView) findViewById(R.id.send_auth_code);
		mRegisterProtocol = (TextView) findViewById(R.id.register_agreement);
		mSexRadioGroup = (RadioGroup) findViewById(R.id.sex_rg);
		mNumTip = (TextView) findViewById(R.id.num_tip);
		mAcceptAgreement = (CheckBox) findViewById(R.id.accept_agreement);
		
		mTitleTextView.setText("注册");
		mPhoneNum.setText(phone_num);
		// Starting the countdown here keeps isCanClick false until the handler receives 0.
		startTime();

		//读取短信
		
        smsContent = new SMSContent(this, new Handler(), mAuthCode);  
        // Watches the SMS provider and its descendant URIs, with mAuthCode handed to SMSContent;
        // the matching unregister is in onDestroy, otherwise the observer would outlive the
        // activity.
        getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true, smsContent);  
        
	}
	private void setListener() {
		mShowPwdTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isShowPassWord) {
					mShowPwdTextView.setText("显示密码");
					// Resetting the input type brings back masking; the label always names the
					// action the next tap will perform.
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					isShowPassWord = false;
				} else {
					mShowPwdTextView.setText("隐藏密码");
					mPassWord.setInputType(InputType.TYPE_CLASS_TEXT);
					isShowPassWord = true;
				}
			}
		});
		
		// 获取验证码
		mSendAuthCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before the request so repeated taps during the call do
				// nothing; it is set again on an empty number, a server error or a network
				// failure.
				if (isCanClick){
					isCanClick = false;
					// Spaces anywhere are removed, so "138 0000 0000" is sent as "13800000000".
					String phone_num = mPhoneNum.getText().toString().replace(" ", "");
					if (TextUtils.isEmpty(phone_num)) {
						isCanClick = true;
						showToast("请输入手机号码");
					} else {
						mSendAuthCode.setText(getResources().getString(R.string.resend_authcode));
						sendAuthCode(phone_num);
					}
				}
			}
		});
		
		// 提交注册
		mCommitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
						// While the agreement box is unchecked a tap does nothing, not even a
						// toast; that box's own listener only changes the button background.
						if (mAcceptAgreement.isChecked()) {
							// Fields are checked in screen order and only the first empty one is
							// reported; a field holding only spaces counts as empty.
							if (TextUtils.isEmpty(mPhoneNum.getText().toString().replace(" ", ""))) {
								showToast("手机号码不能为空");
							} else if (TextUtils.isEmpty(mAuthCode.getText().toString().replace(" ", ""))) {
								showToast("验证码不能为空");
							} else if (TextUtils.isEmpty(mPassWord.getText().toString().replace(" ", ""))) {
								showToast("密码不能为空");
							} else if (TextUtils.isEmpty(mNickName.getText().toString().replace(" ", ""))) {
								showToast("昵称不能为空");
							} else if (TextUtils.isEmpty(mSign.getText().toString().replace(" ", ""))) {
								showToast("个人简介/签名不能为空");
							} else {
									// Every value except the signature has all its spaces removed;
									// the signature is only trimmed at the ends, so inner spaces
									// survive.
									registerAccount(mPhoneNum.getText().toString().replace(" ", ""), 
											mAuthCode.getText().toString().replace(" ", ""), 
											mPassWord.getText().toString().replace(" ", ""), 
											mNickName.getText().toString().replace(" ", ""), 
											sex, 
											mSign.getText().toString().trim());
								}
							} 
			}
		});
		
		// 选择性别
		mSexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked id other than man_rb maps to "w".
				switch (checkedId) {
				case R.id.man_rb: // 男
					sex = "m"; 
					break;
				default: // 女
					sex = "w"; 
					break;
				}
			}
		});
		
		// 查看注册协议
		mRegisterProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the agreement as a web page under API_HOST in WebActivity, not in
				// RegisterProtocolActivity.
				String url = Constants.API_HOST + "html5/wake_register_protocol_201406.html";
				Intent it = new Intent(mContext, WebActivity.class);
				it.putExtra("url", url);
				startActivity(it);
			}
		});
		
		// 剩余字数
		mSign.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Worked case: pasting 32 characters takes the else branch, which keeps the first
				// 30 and puts the cursor at the end. That setText runs this watcher again with
				// length 30, which then shows 0 remaining.
				if (s.toString().trim().length() <= SUM_BRIEF_COUNT) {
					mNumTip.setText(Integer.toString(SUM_BRIEF_COUNT - s.toString().trim().length()));
				} else {
					mSign.setText(s.toString().trim().subSequence(0, SUM_BRIEF_COUNT));
					mSign.setSelection(SUM_BRIEF_COUNT);
				}
			}
		});
		
		mAcceptAgreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// The background is only a visual cue; the submit listener reads isChecked
					// itself.
					mCommitButton.setBackgroundResource(R.drawable.button_selector);
				} else {
					mCommitButton.setBackgroundResource(R.drawable.unclick_green_shape);
				}
				
			}
		});
	}

	// 发送验证码
	private void sendAuthCode(String telephone) {
		myProgressDialog.setMessage("正在发送验证码...");
		myProgressDialog.show();
		
		// The number is percent-encoded into the query string of a GET request.
		String url = Util.getUrl("wake_send_authcode.php?telephone="+Uri.encode(telephone),null);
		http.get(url,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				// Any reply containing ErrorText is treated as a failure and its message is shown.
				// Otherwise the countdown restarts from 60 and sending stays disabled until it
				// ends.
				if (t.contains("ErrorText")) {
					isCanClick = true;
					showToast(JsonUtil.getErrorText(t));
				} else {
					startTime();
					showToast(R.string.send_phone_success);
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				isCanClick = true;
				if (Util.isConnected()) {
					showToast(R.string.get_authcode_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	// 注册
	private void registerAccount(String telephone, String auth_code, String password, String nick_name, String sex, String brief) {
		myProgressDialog.setMessage("正在注册...");
		myProgressDialog.show();
		
		// Every value except the password goes in the URL query, each percent-encoded; the
		// password goes in the POST body below.
		String url = Util.getUrl("wake_register.php?telephone="+Uri.encode(telephone)
								+"&authcode="+Uri.encode(auth_code)
								+"&sex="+Uri.encode(sex)+"&brief="+Uri.encode(brief)+"&username="+Uri.encode(nick_name)+"&device_token="+Uri.encode(Util.getDeviceToken(this)),null);
		
		RequestParams params = new RequestParams();
		params.put("password", password);
		http.post(url,params,new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				// On success the next screen is started before the returned login info is saved,
				// and this activity is added to Util's list rather than finished here.
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					showToast(R.string.register_success);
					Intent it = new Intent(RegisterActivity.this,UploadPhotoActivity.class);
					it.putExtra("user_name", nick_name);
					it.putExtra("brief", brief);
					it.putExtra("sex", sex);
					it.putExtra("photo", "123");
					it.putExtra("password", password);
					it.putExtra("telephone",telephone);
					it.putExtra("bean", RegisterActivity.this.bean);
					startActivity(it);
					UserBean bean = JsonUtil.getUserLoginInfo(t);
					Util.saveUserInfo(fdb, bean,true);
					
					Util.addActivityToList(RegisterActivity.this);
				}
			}
			
			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast(R.string.register_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	
	
	/**
	 * msg.what carries the remaining seconds. A value of 0 stops the timer and re-enables sending;
	 * any other value is shown, for example as 重新获取(42).
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				isCanClick = true;
				mSendAuthCode.setText("重新获取");//重新赋值
			} else {
				mSendAuthCode.setText("重新获取("+msg.what +")");//显示时间
			}
		}
	};
	
	/**
	 * Any running timer is cancelled first, so two tasks never decrement time together. The first
	 * tick comes after 10 ms and then one follows every second; each tick posts before it
	 * decrements, so the handler sees 60, 59 and so on down to 0.
	 */
	private void startTime() {
		time = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(time);
				time--;
			}
		}, 10, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the SMS observer registered in initViews and stops the countdown so no further
		// ticks are posted.
		getContentResolver().unregisterContentObserver(smsContent);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
