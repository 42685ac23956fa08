/*
 * Shows the caller's side of an outgoing SIP call. It reads the callee's JSON from the launching
 * intent, fills the views, pulses the avatar backdrop and dials "O" plus the tid 500 ms after
 * creation. Progress arrives as broadcasts on two actions: state 0 leaves the screen, and state 3
 * marks the call as connected, vibrates and starts a countdown from max_call_time that hangs up at
 * zero. The hang-up button, the back key, a state 0 broadcast and the end of the countdown all go
 * through goBack. A proximity listener, registered in onStart and removed in onDestroy, dims the
 * window while the phone is near.
 */
package com.zenbefen.android.main.sip;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.ui.Receiver;

/**
 * 主叫方通话界面
 */
public class SipCallingActivity extends BaseActivity implements  SensorEventListener{
	private RoundAngleImageView mAcceptUserImageView;
	private TextView mAcceptUserName;
	private TextView mContentType;
	private ImageView mFinishCallImageView;
	private TextView mSexTextView;
	private RelativeLayout mLayout;
	private TextView mTips;
	private TextView mTitle;
	private String data;
	private Timer timer;
	/**
	 * Seconds left before automatic hang-up; replaced by max_call_time when that parses, otherwise
	 * stays 90, and decremented once per tick by the timer.
	 */
	private int SUM_TIME = 90;
	private View mBlackView;
	private ImageView mUserImageBG;
	private Animation scaleAnim,alphaAnim;
	private MyProgressDialog myProgressDialog;
	private String tid;
	/**
	 * Carries both the delayed dial and the delayed exit, so goBack can cancel a dial that has not
	 * run yet.
	 */
	private Handler mDelayHandler = new Handler();
	
	Vibrator mVibrator = null;
	
	SensorManager sensorManager;
	Sensor proximitySensor;
	/**
	 * Proximity readings below this value, or below the sensor's maximum range where that is
	 * smaller (its "far" reading), count as "near", which blanks the screen. Readings at or above
	 * it restore the screen.
	 */
	static final float PROXIMITY_THRESHOLD = 5.0f;
	
	/**
	 * Each onStart registers this activity for proximity readings; onDestroy unregisters it.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		sensorManager.registerListener(this, proximitySensor,
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.calling_layout);
		initView();
		setListener();
		
		initOptions(R.drawable.default_pic, 150);
	}
	
	/**
	 * 初始化视图相关
	 */
	private void initView() {
		// tid becomes the dial target and data is the JSON that setDataToView parses.
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		data = intent.getStringExtra("data");
		mLayout = (RelativeLayout) findViewById(R.id.content);
		mBlackView = findViewById(R.id.black_view);
 		mUserImageBG = (ImageView) findViewById(R.id.user_image_bg);
		mAcceptUserImageView = (RoundAngleImageView)findViewById(R.id.user_img);
		mAcceptUserName = (TextView)findViewById(R.id.user_name);
		mContentType = (TextView)findViewById(R.id.content_type);
		mSexTextView = (TextView)findViewById(R.id.gender_txt);
		mTitle = (TextView)findViewById(R.id.calling_title);
		mTips = (TextView)findViewById(R.id.calling_tips);
		mFinishCallImageView = (ImageView)findViewById(R.id.finish_image);
		
		
		// State changes from the SIP side arrive on these two actions and are handled in
		// mReceiver; onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenbefen.android.main.IDLE");
		filter.addAction("com.zenbefen.android.main.INCALL");
		mContext.registerReceiver(mReceiver, filter);
		
		// Dialling is deferred by 500 ms; if goBack runs before that with isCalled false, the
		// pending dial is removed.
		mDelayHandler.postDelayed(new Runnable() { 
			public void run() {
				call_menu("O" + tid);
			}
		}, 500);
		
		setDataToView();
		
		// Scales from 1.0 to 1.2 around the view's centre and back again, one second each way,
		// forever.
		scaleAnim = new ScaleAnimation(1, 1.2f, 1,1.2f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnim.setRepeatCount(Animation.INFINITE);
		scaleAnim.setRepeatMode(Animation.REVERSE);
		scaleAnim.setInterpolator(new DecelerateInterpolator());
		scaleAnim.setDuration(1000);

		alphaAnim = new AlphaAnimation(0.1f, 1);
		alphaAnim.setRepeatCount(Animation.INFINITE);
		alphaAnim.setRepeatMode(Animation.REVERSE);
		alphaAnim.setInterpolator(new DecelerateInterpolator());
		alphaAnim.setDuration(1000);

		// The boolean true makes both animations share one interpolator, so the scale and fade
		// pulse together.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(scaleAnim);
		set.addAnimation(alphaAnim);
		mUserImageBG.startAnimation(set);
		
		// Shown only by goBack after a connected call, during its 2000 ms wait.
		myProgressDialog = new MyProgressDialog(this,R.style.dialog);
		myProgressDialog.setMessage("正在挂断，请稍候...");
	}
	
	/**
	 * 填充数据到view中
	 */
	private void setDataToView() {
		try {
			JSONObject user_info = new JSONObject(data);
			// parseInt throws on a missing or non-numeric value before the assignment, leaving
			// SUM_TIME at 90 and the later fields unfilled.
			SUM_TIME = Integer.parseInt(JsonUtil.parseJsonBykey(user_info, "max_call_time"));
			mTips.setText(JsonUtil.parseJsonBykey(user_info, "max_call_time") + "秒后将自动挂断");
			mAcceptUserName.setText(JsonUtil.parseJsonBykey(user_info, "other_man"));
			// Any value other than "m" shows the female label.
			if (JsonUtil.parseJsonBykey(user_info, "sex").equals("m")) {
				mSexTextView.setText("(男)");
			} else {
				mSexTextView.setText("(女)");
			}
			mContentType.setText(JsonUtil.parseJsonBykey(user_info, "content_type_text"));
			
			if (!TextUtils.isEmpty(JsonUtil.parseJsonBykey(user_info, "avatar"))) {
				loader.displayImage(JsonUtil.parseJsonBykey(user_info, "avatar"), mAcceptUserImageView, options);
			} else {
				mAcceptUserImageView.setImageResource(R.drawable.default_pic);
			}
			
		} catch (Exception e) {
			// Any parse failure still leaves a default avatar in place.
			e.printStackTrace();
			mAcceptUserImageView.setImageResource(R.drawable.default_pic);
		}
	}


	/**
	 * 监听
	 */
	private void setListener() {
		mFinishCallImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// && binds tighter than ||, so this rejects when there is no PSTN state, or
					// when the state is "IDLE" and more than 3000 ms have passed since pstn_time.
					if (Receiver.pstn_state == null
							|| Receiver.pstn_state.equals("IDLE")
							&& SystemClock.elapsedRealtime()
									- Receiver.pstn_time > 3000) {
						reject();
					}
				} catch (Exception e) {
					showToast("挂断失败");
				}
				// Runs whether or not the reject succeeded, so the button always leaves the
				// screen.
				goBack();
			}
		});
		// 避免开启黑屏设置后手机界面放下后的点击事件
		mBlackView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * Set only by a state 3 broadcast; decides whether goBack waits 2000 ms with a dialog or
	 * leaves at once.
	 */
	private boolean isCalled;
	
	/**
	 * 拨打
	 */
	private void call_menu(String target_url) {
		// A blank target is not dialled; the screen shows a toast and exits instead.
		if (target_url.trim().length() == 0) {
			showToast("无法接通,请稍候再试");
			goBack();
		} else {
			Receiver.engine(this).call(target_url, true);
		}
	}
	
	/**
	 * Marks the current call disconnected and stops the ringtone at once, then runs the engine's
	 * rejectcall on a background thread.
	 */
	public void reject() {
		if (Receiver.ccCall != null) {
			Receiver.stopRingtone();
			Receiver.ccCall.setState(Call.State.DISCONNECTED);
		}
		new Thread() {
			public void run() {
				Receiver.engine(mContext).rejectcall();
			}
		}.start();
		// Resetting pstn_time to 0 makes the "more than 3000 ms since pstn_time" test pass on the
		// next check.
		Receiver.pstn_time = 0;
	}

	
	/**
	 * 接听
	 */
	public void answer() {
		// answercall runs on a background thread while the call is marked ACTIVE immediately, with
		// base recording when that happened.
		new Thread() {
			public void run() {
				Receiver.engine(mContext).answercall();
			}
		}.start();

		if (Receiver.ccCall != null) {
			Receiver.ccCall.setState(Call.State.ACTIVE);
			Receiver.ccCall.base = SystemClock.elapsedRealtime();
		} 
	}
	
	
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// -1 stands for an intent with no state extra, which falls through the switch and is
			// ignored.
			int state = intent.getIntExtra("state", -1);
			switch (state) {
			case 0:
				goBack();
				break;
			case 3:
				isCalled = true;
				startVibrate();
				startTime();
				mTitle.setText(R.string.call_and_recoder);
				break;
			}
		}
	};
	
	/**
	 * The first tick runs at once and then every 1000 ms, on the timer's own thread, handing the
	 * count to handler on the main thread.
	 */
	private void startTime() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// The count is sent before the decrement: with SUM_TIME 3 the ticks show 3, 2, 1,
				// 0, and goBack runs on the 0 tick about 3 seconds after start.
				handler.sendEmptyMessage(SUM_TIME);
				SUM_TIME--;
			}
		}, 0, 1000);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it cannot call goBack after the activity is gone.
		if (timer != null) {
			timer.cancel();
		}
		sensorManager.unregisterListener(this);
		unregisterReceiver(mReceiver);
	}
	
	@Override
	public void left2Right() {
	}
	
	/**
	 * msg.what carries the seconds left; the view update and the exit at zero happen here on the
	 * main thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			mTips.setText(msg.what + "秒后将自动挂断");
			if (msg.what == 0) {
				goBack();
			}
		}
	};
	/**
	 * Cancels vibration and, under the same idle/3000 ms test as the hang-up button, rejects the
	 * call before deciding how to leave.
	 */
	@Override
	public void goBack() {
		if (mVibrator != null) {
			mVibrator.cancel();
		}
		try {
			if (Receiver.pstn_state == null
					|| Receiver.pstn_state.equals("IDLE")
					&& SystemClock.elapsedRealtime()
							- Receiver.pstn_time > 3000) {
				reject();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (isCalled) {
			if (!myProgressDialog.isShowing()) {
				myProgressDialog.show();
			}
			
			// After 2000 ms, dismisses the dialog, broadcasts state 0 on the SIP action and only
			// then finishes through the base class.
			mDelayHandler.postDelayed(new Runnable() { 
				public void run() {
					if (myProgressDialog.isShowing()) {
						myProgressDialog.dismiss();
					}
					//延迟发送广播
					Intent it = new Intent("com.zenbefen.android.main.SIP");
					it.putExtra("state", 0);
					mContext.sendBroadcast(it);
					SipCallingActivity.super.goBack();
				}
				
			}, 2000);
			//延迟2000ms
		} else {
			// A hang-up before the delayed dial ran places no call.
			mDelayHandler.removeCallbacksAndMessages(null);
			super.goBack();
		}
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Counts as near when the reading is below the smaller of 5 and the sensor's maximum
		// range; for a sensor with range 1 that reports 0 or 1, only 0 blanks.
		if (event.values[0] < Math.min(PROXIMITY_THRESHOLD, event.sensor.getMaximumRange())) {
			closeScreen();
		} else {
			openScreen();
		}
	}
	
	/**
	 * 黑屏
	 */
	private void closeScreen() {
		// Keeps the screen on and drops brightness to 0.1, then shows mBlackView over the content
		// so it catches taps.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.screenBrightness = 0.1f;
		getWindow().setAttributes(params);
		mBlackView.setVisibility(View.VISIBLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}
	
	/** 
	 * 变亮
	 */
	@SuppressLint("InlinedApi")
	private void openScreen() { 
		try {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			// Restores the system brightness setting as a window fraction; for example 128 / 255
			// gives about 0.5. If the setting cannot be read, the view stays black.
			params.screenBrightness = android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS)/ 255f; //取值范围0-255
			getWindow().setAttributes(params);
			mBlackView.setVisibility(View.GONE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			}
		} catch (Exception e) { 
			e.printStackTrace();
		}
	}
	
	private void startVibrate(){
		if(mVibrator == null){
			mVibrator = (Vibrator)mContext.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// Waits 100 ms, vibrates 200 ms, pauses 100 ms and then vibrates 0 ms; -1 plays the
		// pattern once without repeating.
		mVibrator.vibrate(new long[]{100,200,100,0},-1);
	}
	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only hangs up while the screen is not blanked; returning false still passes the key
		// to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mBlackView.getVisibility() == View.GONE) {
			goBack();
		}
		return false;
	}
}
