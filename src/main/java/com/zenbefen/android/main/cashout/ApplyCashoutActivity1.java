/*
 * Cash-out request screen. It shows the balance from Variable.SCORE and shows the request form
 * only when that balance reaches the threshold. It asks the server to text a code to the user's
 * phone, then submits the account and the code. Sending a code starts a Timer that posts one
 * message a second to the handler, which counts the resend label down and unlocks it at 0. The
 * isCanClick flag, the timer and the countdown value are shared by the click listeners, the HTTP
 * callbacks and the handler. A successful submit opens ApplyCashoutSuccess and zeroes the local
 * balance.
 */
package com.zenbefen.android.main.cashout;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SMSContent;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class ApplyCashoutActivity1 extends BaseActivity{
	private TextView mAccountBalance;
	private LinearLayout mApplyCashoutLayout,mNoApplyCashoutLayout,mAuthCodeLayout;
	private EditText mEditText;
	private TextView mSendAuthCode;
	private EditText mAuthCode;
	private TextView mTip;
	private Button mSengAuthCodeButton,mConfirmButton,mCancelButton;
	private TextView mNoApplyCashoutTip;
	/**
	 * Threshold in fen: 1000 is shown as 10.0 yuan in the fallback tip. The tip and
	 * showWhichLayouByBalance use Variable.MIN_EXCHANGE_BEIKE when it parses, else this value.
	 */
	private static int MIN_SALARY = 1000;
	private MyProgressDialog myProgressDialog;
	private SMSContent smsContent;
	private Timer timer = null;
	/**
	 * Starts false, so the resend text ignores taps until the countdown reaches 0 or a send fails
	 * or is refused.
	 */
	private boolean isCanClick;
	/**
	 * Seconds left in the countdown. startTime resets it to 60, and each timer tick posts the
	 * current value before decrementing it.
	 */
	private int time = 60;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_cashout_layout1);
		initHeaderViews();
		initView();
		setListener();
	}

	private void initView() {
		myProgressDialog = new MyProgressDialog(this,R.style.dialog);
		mApplyCashoutLayout = (LinearLayout)findViewById(R.id.apply_cash_layout);
		mNoApplyCashoutLayout = (LinearLayout)findViewById(R.id.no_apply_cash_layout);
		mAuthCodeLayout = (LinearLayout)findViewById(R.id.input_auth_code_layout);
		mAccountBalance = (TextView)findViewById(R.id.account_balance);
		mEditText = (EditText)findViewById(R.id.cashout_account);
		mAuthCode = (EditText)findViewById(R.id.auth_code_input);
		mNoApplyCashoutTip = (TextView)findViewById(R.id.no_cashout_standard_tip);
		mTip =(TextView)findViewById(R.id.apply_tips);
		mSendAuthCode = (TextView)findViewById(R.id.send_auth_code);
		mSengAuthCodeButton = (Button)findViewById(R.id.confirm_send_auth_code);
		mConfirmButton = (Button)findViewById(R.id.confirm_cashout);
		mCancelButton = (Button)findViewById(R.id.cancel_cashout);
		try {
			// Shows the balance in fen and yuan, e.g. SCORE "1234" gives 1234分/12.34元. A
			// non-numeric SCORE goes to the catch, which shows 0 and picks the layout as for a
			// zero balance.
			mAccountBalance.setText("账户余额:"+Variable.SCORE+"分/"+Integer.parseInt(Variable.SCORE) / 100.0+"元");
			showWhichLayouByBalance(Variable.SCORE);
		} catch (Exception e) {
			mAccountBalance.setText("账户余额:"+0+"分/"+0d+"元");
			showWhichLayouByBalance("0");
		}
		try {
			// The threshold is shown in yuan, e.g. MIN_EXCHANGE_BEIKE "2000" gives 20.0.
			mNoApplyCashoutTip.setText(getResources().getString(R.string.no_cashout_standard_tip2,String.valueOf(Integer.parseInt(Variable.MIN_EXCHANGE_BEIKE)/100.0)));
		} catch (Exception e) {
			mNoApplyCashoutTip.setText(getResources().getString(R.string.no_cashout_standard_tip2,String.valueOf(MIN_SALARY/100.0)));
		}
		mTitleTextView.setText("申请提现");
		mTip.setText(getResources().getString(R.string.apply_tip,Variable.SETTING_USER_MOBILE));
		
		
		// The SMSContent observer is given the auth-code field and is registered on the SMS
		// provider URI with descendants included; onDestroy unregisters it.
		smsContent = new SMSContent(this, new Handler(),mAuthCode);
		getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,smsContent);
		
	}
	
	
	
	private void setListener() {
		mSengAuthCodeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This button checks only that the account field is not empty. It does not look at
				// isCanClick, unlike the resend text below.
				if(TextUtils.isEmpty(mEditText.getText().toString().trim())){
					showToast("请输入支付宝账号");
				}else{
					sendAuthCode();
				}
			}
		});
		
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
				// The flag is cleared before sending so that repeated taps do not send twice. It
				// is set again on network failure, on a refused send or when the countdown hits 0.
				if(isCanClick){
					isCanClick=false;
					sendAuthCode();
				}
			}
		});
	}
	
	
	
	/**
	 * 发送验证码
	 */
	private void sendAuthCode() {
		myProgressDialog.setMessage("正在发送验证码...");
		myProgressDialog.show();
		// The code goes to the number in Variable.SETTING_USER_MOBILE, not to anything typed on
		// this screen. The account field is only checked here, not sent.
		String url = Util.getUrl("wake_send_authcode.php?telephone="+Variable.SETTING_USER_MOBILE, null);
		http.get(url,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				// Any response body containing "ErrorText" counts as a refused send. Anything else
				// counts as sent, which starts the 60-second countdown and reveals the code input.
				if(t.contains("ErrorText")){
					isCanClick=true;
					showToast(R.string.get_authcode_failure);
				}else {
					startTime();
					mAuthCodeLayout.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onFailure(Throwable t) {
				myProgressDialog.dismiss();
				isCanClick=true;
				// Util.isConnected chooses between the generic failure toast and the no-connection
				// toast.
				if(Util.isConnected()){
					showToast(R.string.get_authcode_failure);
				}else {
					showToast(R.string.no_connection);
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
			// Spaces are stripped from the account and the code before they go into the query
			// string, while the account handed to the next screen is only trimmed at the ends.
			String url = Util.getUrl("wake_cashout.php?access_token=" + Variable.SETTING_USER_TOKEN+"&account="+mEditText.getText().toString().replace(" ", "")+"&authcode="+mAuthCode.getText().toString().replace(" ", ""), null);
			http.get(url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String t) {
					myProgressDialog.dismiss();
					if(t.contains("ErrorText")){
						showToast(JsonUtil.getErrorText(t));
					}else{
						Intent intent = new Intent(ApplyCashoutActivity1.this,ApplyCashoutSuccess.class);
						intent.putExtra("account", mEditText.getText().toString().trim());
						startActivity(intent);
						// The local balance is zeroed after the success screen is started. That
						// screen's onCreate runs after this callback returns, so it displays 0.
						Variable.SCORE="0";
						// Registers this screen with Util's list; ApplyCashoutSuccess calls
						// Util.clearActivity() when the user goes back from it.
						Util.addActivityToList(ApplyCashoutActivity1.this);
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
	 *根据是否达到提现标准来显示
	 */
	private void showWhichLayouByBalance(String balance) {
		// Throws on a non-numeric balance, so both callers wrap it in try. The threshold is the
		// server's, as the tip shows it, or MIN_SALARY when that does not parse.
		int min = MIN_SALARY;
		try {
			min = Integer.parseInt(Variable.MIN_EXCHANGE_BEIKE);
		} catch (NumberFormatException e) {
			// no threshold from the server yet
		}
		// Worked case: with a threshold of 1000, a balance of "999" shows the no-apply layout and
		// "1000" shows the form, since an equal balance counts as enough.
		if(Integer.parseInt(balance) >= min){
			mApplyCashoutLayout.setVisibility(View.VISIBLE);
			mNoApplyCashoutLayout.setVisibility(View.GONE);
		}else{
			mApplyCashoutLayout.setVisibility(View.GONE);
			mNoApplyCashoutLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	
	private void startTime() {
		// Resetting to 60 and cancelling any running timer first keeps two timers from counting
		// down the same label at once.
		time = 60;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		// The task runs on the Timer's own thread, so it only posts the value to the main-thread
		// handler, which updates the view. Ticks start after 10 ms and repeat every second.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {// 要执行的操作
				// The message carries the value before the decrement, so the handler sees 60, 59 …
				// 1 and then 0, about 60 seconds after the first tick.
				handler.sendEmptyMessage(time);
				time--;
			}
		}, 10, 1000);// 10毫秒后 每隔一秒执行一次
	}

	private Handler handler = new Handler() {// handler处理消息
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// At 0 the timer is stopped and the resend text becomes clickable again with its plain
			// label.
			case 0:
				if (timer != null) {
					timer.cancel();
					timer = null;
				}
				isCanClick = true;
				mSendAuthCode.setText("重新获取");
				break;
			// Any other value is shown as the seconds remaining, e.g. 42 gives 重新获取(42).
			default:
				mSendAuthCode.setText("重新获取" + "(" + msg.what + ")");
				break;
			}
		}
	};
	
	
	/**
	 * Cancelling the timer stops further ticks from being posted once the screen is gone; the SMS
	 * observer goes with it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(smsContent);
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
}
