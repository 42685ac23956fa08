/*
 * Second cash-out request screen, opened with an "account" extra that prefills the account field.
 * It starts the 60-second resend countdown as soon as it is created, so the resend text stays
 * locked until the countdown ends. Sending and submitting use the same server calls as
 * ApplyCashoutActivity1. The Timer thread posts each remaining second to the handler, which
 * updates the resend label and at 0 sets isCanClick, the flag shared by the resend listener and
 * the HTTP callbacks. A successful submit opens ApplyCashoutSuccess with the account.
 */
package com.zenbefen.android.main.cashout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class ApplyCashoutActivity2 extends BaseActivity{
	private TextView mAccountBalance;
	private TextView mSendAuthCode;
	private EditText mEditText,mAuthCode;
	private TextView mTip;
	private Button mConfirmButton,mCancelButton;
	private MyProgressDialog myProgressDialog;
	private String account;
	private Timer timer = null;
	/**
	 * Starts false and stays false until the countdown started in initView reaches 0, or a send
	 * fails or is refused.
	 */
	private boolean isCanClick;
	private int time = 60;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_cashout_layout2);
		initHeaderViews();
		initView();
		setListener();
	}
	
	private void initView() {
		//拿到之前账户号
		account = getIntent().getStringExtra("account");
		myProgressDialog = new MyProgressDialog(this,R.style.dialog);
		mAccountBalance = (TextView)findViewById(R.id.account_balance);
		mTip = (TextView)findViewById(R.id.apply_tips);
		mEditText = (EditText)findViewById(R.id.cashout_account);
		mAuthCode = (EditText)findViewById(R.id.auth_code_input);
		mConfirmButton = (Button)findViewById(R.id.confirm_cashout);
		mCancelButton = (Button)findViewById(R.id.cancel_cashout);
		mSendAuthCode = (TextView)findViewById(R.id.send_auth_code);
		// SCORE "500" is shown as 500分/5.0元.
		mAccountBalance.setText("账户余额:"+Variable.SCORE+"分/"+Integer.parseInt(Variable.SCORE) / 100.0+"元");
		mEditText.setText(account);
		mTitleTextView.setText("申请提现");
		mTip.setText(getResources().getString(R.string.apply_tip,Variable.SETTING_USER_MOBILE));
		// Counting starts at creation, so the first resend is possible only after about 60
		// seconds.
		startTime();
	}
	
	private void setListener() {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				applyCashOut();
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		mSendAuthCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is cleared before sending to block double taps. It is set again on
				// network failure, on a refused send or when the countdown reaches 0.
				if(isCanClick){
					isCanClick=false;
					sendAuthCode();
				}
			}
		});
	}
	
	/**
	 * 申请提现
	 */
	private void applyCashOut(){
		if(TextUtils.isEmpty(mEditText.getText().toString().trim())){
			showToast("账户不能为空");
		}else if(TextUtils.isEmpty(mAuthCode.getText().toString().trim())){
			showToast("请输入验证码");
		}else {
			myProgressDialog.setMessage("正在提交申请...");
			myProgressDialog.show();
			// Same request as ApplyCashoutActivity1: spaces are stripped from the account and the
			// code, and the token comes from Variable.SETTING_USER_TOKEN.
			String url = Util.getUrl("wake_cashout.php?access_token=" + Variable.SETTING_USER_TOKEN+"&account="+mEditText.getText().toString().replace(" ", "")+"&authcode="+mAuthCode.getText().toString().replace(" ", ""), null);
			http.get(url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String t) {
					myProgressDialog.dismiss();
					// A body containing "ErrorText" is a refusal whose message JsonUtil extracts;
					// anything else is taken as accepted. Unlike ApplyCashoutActivity1, this
					// screen leaves Variable.SCORE unchanged.
					if(t.contains("ErrorText")){
						showToast(JsonUtil.getErrorText(t));
					}else{
						Intent intent = new Intent(ApplyCashoutActivity2.this,ApplyCashoutSuccess.class);
						intent.putExtra("account", mEditText.getText().toString().trim());
						startActivity(intent);
						// Pairs with the Util.clearActivity() call in ApplyCashoutSuccess.goBack.
						Util.addActivityToList(ApplyCashoutActivity2.this);
					}
				}
				
				@Override
				public void onFailure(Throwable t) {
					myProgressDialog.dismiss();
					if(Util.isConnected()){
						showToast("申请失败,请稍后重试");
					}else {
						showToast(R.string.no_connection);
					}
				}
			});
		}
	}
	
	
	/**
	 * 发送验证码
	 */
	private void sendAuthCode() {
		myProgressDialog.setMessage("正在发送验证码...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_send_authcode.php?telephone="+Variable.SETTING_USER_MOBILE, null);
		http.get(url,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				if(t.contains("ErrorText")){
					isCanClick=true;
					showToast(R.string.get_authcode_failure);
				}else {
					// A successful send restarts the countdown from 60, cancelling the running
					// timer if there is one.
					startTime();
					showToast(R.string.send_phone_success);
				}
			}
			
			@Override
			public void onFailure(Throwable t) {
				myProgressDialog.dismiss();
				// Failure unlocks the resend text at once, so the user can retry without waiting.
				isCanClick=true;
				if(Util.isConnected()){
					showToast(R.string.get_authcode_failure);
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	private void startTime() {
		time = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {//要执行的操作
				// The value is posted before it is decremented, so the label reads 60 down to 1,
				// and the message 0 stops the timer.
				handler.sendEmptyMessage(time);
				time--;
			}
		}, 10, 1000);// 10毫秒后 每隔一秒执行一次
	}
	
	private Handler handler = new Handler() {//handler处理消息
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				isCanClick=true;
				mSendAuthCode.setText("重新获取");
				break;
			default:
				mSendAuthCode.setText("重新获取"+"("+msg.what+")");
				break;
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops the Timer thread from posting further ticks once the screen is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
}
