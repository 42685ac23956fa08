/*
 * Shows the detail page of one order, identified by the tid extra: it downloads the order, fills
 * the header, user card, task log and a status-driven button panel, and runs up to three
 * countdowns. onCreate reads the extras and inflates two reusable panels in initView, wires
 * listeners, then calls loadOrderDetail; a good response goes to setDataToView, which calls
 * addTaskLog and then setTaskStatusData, whose code field decides whether startTime runs. Nearly
 * every user action sends a request and on success calls loadOrderDetail again, so the page is
 * rebuilt from the server after each change, while showWhichLayout switches between content (1),
 * request (2) and failure (3). Timers tick on their own threads and post to Handlers that do the
 * view work; onDestroy cancels them and unregisters the SIP receiver. Fields such as obj,
 * user_info, code, iswake and time are shared by these paths and only hold meaning after a load
 * has succeeded.
 */
package com.zenbefen.android.main.pay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.alipay.AlipyUtil;
import com.zenbefen.android.main.alipay.Result;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.setting.GiveCustomerMessageActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.WakeUpSettingActivity;
import com.zenbefen.android.main.sip.SipCallingActivity;
import com.zenbefen.android.main.sip.SipConfig;
import com.zenbefen.android.main.suggestion.ComplainActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 该类是订单详情界面
 */
public class OrderStatusActivity extends BaseActivity implements AlipyUtil.AlipayCallBack{
	
	private TextView mWakeTimeTextView;
	private TextView mWakeCauseTextView;
	private TextView mRemainTimeTextView;
	private TextView mRemainTimeTextView2;
	
	private LinearLayout mNumLayout;
	private LinearLayout mFinishTimeLayout;
	private LinearLayout mRemainTimeLayout;
	private LinearLayout mTaskLogLayout;
	private ScrollView mScrollView;
	
	private TextView mUserName;
	private TextView mUserBrief;
	private TextView mRealWakeTime;
	private TextView mFinishTime;
	private TextView mFollowers;
	private TextView mRefusePays;
	private TextView mRefuseAppoints;
	private TextView mEggs;
	private TextView mFailureAppoints;
	private TextView mRefusePay;
	private TextView mRefuseAppoint;
	private ImageView mSexImg;
	
	private TextView mTextView1;
	private TextView mTextView2;
	private TextView mTextView3;
	
	private RoundAngleImageView mUserImageView;
	private LinearLayout mButtonLayout1;
	private LinearLayout mButtonLayout2;
	private Button mButton1;
	private Button mButton2;
	private Button mButton3;
	private Button mButton4;
	private Button mWakeUpHim;
	private Button mGiveUpTask;
	private Button mGiveFlower;
	private Button mGiveEgg;
	private Button mComplainButton;
	
	private LayoutInflater mInflater;
	private View view;
	private View view2;
	
	/**
	 * Countdown state in milliseconds. The startTime timer thread writes it, and handler and
	 * callSip read it. While counting down it holds the remaining time; after startTime takes its
	 * overtime branch it holds the positive overtime, counting up.
	 */
	private long time;
	
	/**
	 * First element of the detail response, replaced on each successful load. callSip,
	 * requestAlipay, reAppointTA and setTaskStatusData read it, so they rely on a load having
	 * succeeded first.
	 */
	private JSONObject obj;
	private JSONObject user_info;
	private String userInfo;
	private String avatar;
	private String contentType ;
	private String tid;
	Timer timer;

	/**
	 * Read once from the launching intent and compared only with "0" and "1"; it picks labels,
	 * counters, buttons and log actions across the page. It must be present, since it is
	 * dereferenced without a null check.
	 */
	private String iswake;
	/**
	 * Numeric task_status of the last load, set in setTaskStatusData; setDataToView and the
	 * countdown handler branch on it.
	 */
	private int code;
	
	/**
	 * SUCCESS and FAILURE are message codes for mPayHandler. COMPLAIN_CODE, GIVEUPTASK,
	 * REFUSE_PAY_CODE, CALLING and LOGIN_CODE are distinct request codes for onActivityResult.
	 * REGISTER_FAILURE_NUM is a count used by mReceiver, so sharing its value with GIVEUPTASK has
	 * no effect.
	 */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;
	public static final int COMPLAIN_CODE = 1;
	public static final int REFUSE_PAY_CODE = 3;
	public static final int CALLING = 4;
	public static final int GIVEUPTASK = 2;
	public static final int REGISTER_FAILURE_NUM = 2;
	public static final int LOGIN_CODE = 5;
	
	private CustomDialog dialog;
	private MyProgressDialog myProgressDialog;
	/**
	 * Raw response text of the last load, handed unchanged to GiveUpTaskActivity.
	 */
	private String data;
	/**
	 * Set only by mReceiver: true after an available registration broadcast, and false on idle,
	 * away or no connection. The call button ignores taps while it is false.
	 */
	private boolean isCanCallSIP = false;
	private String sex = "";
	/**
	 * Consecutive registration failures seen by mReceiver; reset by onResume, by an available
	 * broadcast and by the retry button of the give-up dialog.
	 */
	private int index = 0;
	/**
	 * Read from the launching intent, defaulting to false; only showAllTask uses it.
	 */
	private boolean isFromPush = false;
	/**
	 * Set first in onDestroy so that showGiveUpDialog creates no dialog once teardown has begun.
	 */
	private boolean isDestroy = false;
	/**
	 * The give-up dialog currently shown, if any; kept so that a new one replaces it and a
	 * successful activity result can close it.
	 */
	private Dialog mDialog;
	
	private DisplayImageOptions options;
	/**
	 * Main-thread handler that runs the delayed SIP registration and the reload after the
	 * wait-payment countdown, because Timer threads must not touch views.
	 */
	private Handler mHandler = new Handler();

	/**
	 * Receives the verdict from payResultListener. On SUCCESS the page is reloaded; FAILURE calls
	 * goBack. Routing through a Handler keeps the toast and view changes on the thread that owns
	 * this handler.
	 */
	private Handler mPayHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				showToast("支付成功");
				loadOrderDetail();
				// loadOrderDetail is asynchronous, so the request layout shown here stays until
				// its callback shows the content (1) or failure (3) layout.
				showWhichLayout(2);
				break;
			case FAILURE:
				showToast("支付失败");
				goBack();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * The call order matters. initView must run before setListener because the evaluation buttons
	 * live in the panel it inflates. tid is read in initView before loadOrderDetail builds its
	 * URL. options must exist before setDataToView displays the avatar.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		setContentView(R.layout.order_status_layout);
		
		// All three placeholder cases (loading, empty URI, failure) show default_pic; images are
		// cached in memory and on disk and decoded as RGB_565, at two bytes per pixel.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_pic)
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic)
				// 设置下载的图片是否缓存在内存中
				.cacheInMemory(true)
				// 设置下载的图片是否缓存在SD卡中
				.cacheOnDisc(true)
				// 设置下载的图片以如何的编码方式显示
				.imageScaleType(ImageScaleType.EXACTLY)// 尺寸缩放，解决拉伸问题
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		
		initBaseViews();
		initHeaderViews();
		initView();
		setListener();
		loadOrderDetail();
	}
	
	private void initView(){
		Intent intent = getIntent();
		// tid goes into every request URL. The caller must supply iswake, because the equals call
		// just below throws without it.
		tid = intent.getStringExtra("tid");
		iswake = intent.getStringExtra("iswake");
		
		isFromPush = intent.getBooleanExtra("isFromPush", false);

		mNumLayout = (LinearLayout)findViewById(R.id.num_layout);
		mFinishTimeLayout = (LinearLayout)findViewById(R.id.finish_wakeup_time_layout);
		mRemainTimeLayout = (LinearLayout)findViewById(R.id.remain_time_layout);
		mTaskLogLayout = (LinearLayout)findViewById(R.id.task_log_layout);
		 mScrollView = (ScrollView) findViewById(R.id.content_layout);
		 mWakeTimeTextView = (TextView) findViewById(R.id.wakeup_time);
		 mWakeCauseTextView = (TextView) findViewById(R.id.wakeup_cause); 
		 mRemainTimeTextView = (TextView) findViewById(R.id.remain_time);
		 mUserName = (TextView) findViewById(R.id.user_name);
		 mUserBrief = (TextView) findViewById(R.id.user_brief);
		 mRealWakeTime = (TextView) findViewById(R.id.final_wakeup_time);
		 mFinishTime= (TextView) findViewById(R.id.finish_wakeup_time);
		 mFollowers = (TextView) findViewById(R.id.followers_num);
		 mRefusePays = (TextView) findViewById(R.id.refuse_pay_num);
		 mRefuseAppoints = (TextView) findViewById(R.id.refuse_appoint_num);
		 mEggs = (TextView) findViewById(R.id.eggs_num);
		 mFailureAppoints = (TextView) findViewById(R.id.failure_appoint_num);
		 mRefusePay = (TextView) findViewById(R.id.refuse_pay);
		 mRefuseAppoint = (TextView) findViewById(R.id.refuse_appoint);
		 mSexImg = (ImageView) findViewById(R.id.gender_img);
		 mUserImageView = (RoundAngleImageView) findViewById(R.id.user_img);
		 mButtonLayout1 = (LinearLayout) findViewById(R.id.button_layout1);
		 mButtonLayout2 = (LinearLayout) findViewById(R.id.button_layout2);
		 mButton1 = (Button) findViewById(R.id.button1);
		 mButton2 = (Button) findViewById(R.id.button2);
		 mButton3 = (Button) findViewById(R.id.button3);
		 mButton4 = (Button) findViewById(R.id.button4);
		 mWakeUpHim = (Button) findViewById(R.id.wakeup_him_immdiately);
		 mGiveUpTask = (Button) findViewById(R.id.give_up_task);
		 
		 // For iswake "1" the counter row is hidden and the second counter is relabelled for eggs.
		 // setDataToView fills mRefuseAppoints with eggs_num in the same case, so the label and
		 // the value must change together.
		 if (iswake.equals("1")) {
			 mNumLayout.setVisibility(View.GONE);
			 mRefusePay.setTextColor(0xffe9a480);
			 mRefusePays.setTextColor(0xffe9a480);
			 mRefuseAppoint.setText("鸡蛋:");
		}
		 
		// 待结款
		view = mInflater.inflate(R.layout.wakeup_finish_item_layout,  null);
		// This evaluation panel is inflated once without a parent and reused on every reload.
		// setTaskStatusData attaches it to the top of the task log for statuses 6 and 7 while no
		// comment exists, and addTaskLog's removeAllViews detaches it again.
		mRemainTimeTextView2 = (TextView) view.findViewById(R.id.wait_confirm);
		mGiveFlower = (Button) view.findViewById(R.id.give_follower_button);
		mGiveEgg = (Button) view.findViewById(R.id.give_egg_button);
		mComplainButton = (Button) view.findViewById(R.id.give_complain_button);
		 
		// The wait-payment panel, also inflated once. setTaskStatusData inserts it at the top of
		// the log for status 1, and handler3 updates its second line every second.
		view2 = mInflater.inflate(R.layout.wait_pay_log_item, null);
		mTextView1 = (TextView) view2.findViewById(R.id.text);
		mTextView2 = (TextView) view2.findViewById(R.id.text2);
		mTextView3 = (TextView) view2.findViewById(R.id.text3);
		
		// Subscribes to SIP registration broadcasts for the life of the activity; mReceiver
		// updates the call button from them and onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenbefen.android.main.SIP");
		mContext.registerReceiver(mReceiver, filter);
	}
	
	private void setListener(){
		
		// mLoadingFailureLayout comes from the base activity. Tapping it retries the load and
		// shows the request layout while the request runs.
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadOrderDetail();
				showWhichLayout(2);
			}
		});
		
		mWakeUpHim.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps before a successful registration broadcast do nothing.
				if (isCanCallSIP) {
					callSip();
				}
			}
		});
		
		mGiveUpTask.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OrderStatusActivity.this, GiveUpTaskActivity.class);
				intent.putExtra("tid", tid);
				intent.putExtra("data", data);
				startActivityForResult(intent, GIVEUPTASK);
			}
		});
		
		mGiveFlower.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// evaluate_type "1" and "2" are sent as they are to the evaluate request; the
				// status 5 and 9 buttons and the log entry 20 buttons use the same pair.
				giveFlowerEgg("1");
			}
		});
		
		mGiveEgg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				giveFlowerEgg("2");
			}
		});
		
		mComplainButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				complainOrRefusePay();
			}
		});
	}
	
	/**
	 * Fetches the order and rebuilds the page. With no token in memory it tries the stored user.
	 * If there is none, it opens login for LOGIN_CODE and returns without a request, and a
	 * successful login reloads through onActivityResult. Otherwise saveUserInfo runs before the
	 * URL is built from Variable.SETTING_USER_TOKEN.
	 */
	private void loadOrderDetail(){
		
		if(TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)){
			UserBean bean = Util.getUserInfo(fdb);
			if(bean == null){
				Intent intent = new Intent(this, LoginActivity.class);
				startActivityForResult(intent, LOGIN_CODE);
				return;
			}
			Util.saveUserInfo(fdb, bean, false);
		}
		// get_phone=1 is sent along with the token and tid. The URL is plain concatenation, so tid
		// goes out exactly as received from the intent.
		String url = Util.getUrl("wake_get_task_detail.php?access_token="+
				Variable.SETTING_USER_TOKEN+"&tid="+tid + "&get_phone=1", null);
		http.get(url,new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content,String url) {
				
				// Any body containing ErrorText counts as a server error, whatever else it holds;
				// the failure layout and the extracted message are shown.
				if (content.contains("ErrorText")) {
					showWhichLayout(3);
					showToast(JsonUtil.getErrorText(content));
				}else {
					setDataToView(content);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// The toast separates a network outage from other failures; both end on the
				// failure layout, where a tap retries.
				if(Util.isConnected()){
					showToast(R.string.load_failure);
				}else {
					showToast(R.string.no_connection);
				}
				showWhichLayout(3);
				
			}
		});
	}
	
	/**
	 * Parses the response and fills the page in a fixed order. addTaskLog first clears the log,
	 * then setTaskStatusData may insert view or view2 at its top and sets code, which the
	 * countdown decision below reads. Any exception, including a non-numeric task_status or
	 * diff_time, lands in the catch and shows the failure layout.
	 */
	private void setDataToView(String content){		
		// 解析数据
		data = content;
		try {
			JSONArray array = new JSONArray(content);
			obj = array.getJSONObject(0);
			mWakeTimeTextView.setText(JsonUtil.parseJsonBykey(obj,
					"wake_time"));
			// The cause line is content_type_text, the 。 separator, then max_expired_time in
			// parentheses; for example "Exam" and "10 min" become "Exam。(10 min)".
			mWakeCauseTextView.setText(JsonUtil
					.parseJsonBykey(obj,
							"content_type_text")
					+ "。("
					+ JsonUtil.parseJsonBykey(obj,
							"max_expired_time") + ")");
			contentType = JsonUtil.parseJsonBykey(obj,
					"content_type_text");
			userInfo = JsonUtil.parseJsonBykey(obj,
					"user_info");
			// user_info arrives as a JSON string inside the order and is parsed separately; a
			// malformed one throws to the outer catch.
			user_info = new JSONObject(userInfo); // 用户信息
			JSONObject indexpic_obj = null;
			// A missing or malformed indexpic is tolerated: indexpic_obj stays null and the avatar
			// URL is built from whatever parseJsonBykey returns for it.
			try {
				 indexpic_obj = new JSONObject(
						JsonUtil.parseJsonBykey(user_info, "indexpic")); // 头像地址	
			} catch (Exception e) {}
			
			mUserName.setText(JsonUtil.parseJsonBykey(user_info, "username"));
			mUserBrief.setText(JsonUtil.parseJsonBykey(user_info, "brief"));

			sex =  JsonUtil.parseJsonBykey(user_info, "sex");
			// Any value other than "m", including an empty one, shows the female icon. sex also
			// picks the pronoun on the re-appoint and wake buttons.
			if (sex.equals("m")) {
				mSexImg.setImageResource(R.drawable.boy_icon);
			}else {
				mSexImg.setImageResource(R.drawable.girl_icon);
			}
			mFollowers.setText(JsonUtil.parseJsonBykey(user_info, "flowers_num")); // 鲜花数
			mRefusePays.setText(JsonUtil.parseJsonBykey(user_info, "refuse_pay_num"));  // 拒付
			
			// Only iswake "0" fills all counters; otherwise the second counter shows eggs_num,
			// matching the relabel done in initView.
			if (iswake.equals("0")) {
				mRefuseAppoints.setText(JsonUtil.parseJsonBykey(user_info, "refuse_appoint_num")); // 拒约
				mEggs.setText(JsonUtil.parseJsonBykey(user_info, "eggs_num")); // 鸡蛋数
				mFailureAppoints.setText(JsonUtil.parseJsonBykey(user_info, "fail_appoint_num"));  // 未履约
			}else {
				mRefuseAppoints.setText(JsonUtil.parseJsonBykey(user_info, "eggs_num"));
			}
			
			String realWakeTime = JsonUtil.parseJsonBykey(obj,
					"real_wake_time");
			String finishTime = JsonUtil.parseJsonBykey(obj,
					"finish_time");
			// The finish row is made visible only when both times are non-empty.
			if (!TextUtils.isEmpty(realWakeTime)
					&& !TextUtils.isEmpty(finishTime)) {
				mFinishTimeLayout.setVisibility(View.VISIBLE);
				mRealWakeTime.setText("实际叫醒时间: "
						+ JsonUtil.parseJsonBykey(obj,
								"real_wake_time"));
				mFinishTime.setText("叫醒结束时间: "
						+ JsonUtil.parseJsonBykey(obj,
								"finish_time"));
			}
			
			// 加载任务日志（详细信息）
			addTaskLog(JsonUtil.parseJsonBykey(obj,
					"task_log"), JsonUtil.parseJsonBykey(obj, "has_process"));
			
			// 加载头像
			avatar = Util.getImageUrlByScreen(JsonUtil
					.parseJsonBykey(indexpic_obj, "host")
					+ JsonUtil.parseJsonBykey(indexpic_obj, "filepath")
					+ JsonUtil.parseJsonBykey(indexpic_obj, "filename"));
			// callSip also passes avatar to SipCallingActivity, so it is computed here before any
			// call is possible.
			loader.displayImage(avatar, mUserImageView, options);
			
			// 加载按钮
			setTaskStatusData(JsonUtil.parseJsonBykey(obj,
					"task_status"), JsonUtil.parseJsonBykey(obj,
					"has_comment"),
					JsonUtil.parseJsonBykey(obj,
					"evaluate_diff_time"));

			// Comparing strings here amounts to checking whether code is 1, 2 or 19.
			// setTaskStatusData has no case 19, so that status keeps the reset buttons but still
			// gets the countdown. Every other status hides the remaining-time row.
			if (String.valueOf(code).equals("1")
					|| String.valueOf(code).equals("2")
					|| String.valueOf(code).equals("19")) {
				startTime(JsonUtil.parseJsonBykey(obj,
						"diff_time"));
			}else {
				mRemainTimeLayout.setVisibility(View.GONE);
			}
			
			// Reaching this point means every step above succeeded, so the content layout replaces
			// the request layout.
			showWhichLayout(1);
			
		} catch (Exception e) {
			e.printStackTrace();
			showToast("数据异常");
			showWhichLayout(3);
		}		
		
	}
	
	/**
	 * Converts diff_time from seconds to milliseconds and starts a one-second ticker whose first
	 * tick fires at once. Any running ticker is cancelled first, so repeated loads do not stack
	 * timers. Positive values count down with what 0, each tick showing the value before
	 * subtracting 1000: "90" shows 90000, then 89000, and so on. Zero or negative values are
	 * negated and count up with what 1: "-5" shows 5000, then 6000. An empty or non-numeric
	 * diff_time throws NumberFormatException to the caller.
	 */
	private void startTime(String diff_time) {
		time = Long.parseLong(diff_time);
		time = time * 1000;
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		
		if (time > 0) {
			timer = new Timer();
			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Message msg = new Message();
					msg.obj = "还有" +Util.getRemainTime(time);
					msg.what = 0;
					handler.sendMessage(msg);
					time -= 1000;
				}
			}, 0, 1000);
		}else {
			time = -time;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.obj = "已超时" + Util.getRemainTime(time);
					msg.what = 1;
					handler.sendMessage(msg);
					time += 1000;
				}
			}, 0, 1000);
		}
	}
	
    /**
     * Runs on the main thread and applies ticks from startTime. what 1 also turns the text red,
     * and no code here resets that color.
     */
    Handler handler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			 String remain_time = (String)msg.obj;
			 switch(msg.what)
			 {  
				 case  0: mRemainTimeTextView.setText(remain_time);
				 	break;
				 case 1:
					 mRemainTimeTextView.setTextColor(0xffff0000);
					 mRemainTimeTextView.setText(remain_time);
					 break;
			 } 
			 
			// setTaskStatusData hides mWakeUpHim and mGiveUpTask and shows buttons 1 and 2 on each
			// load. So for status 2 with iswake "1", the call and give-up buttons are set visible
			// only once the first tick is handled, and every later tick applies this again.
			if(String.valueOf(code).equals("2")&&iswake.equals("1")){
				mButton1.setVisibility(View.GONE);
				mButton2.setVisibility(View.GONE);
				mWakeUpHim.setVisibility(View.VISIBLE);
				mGiveUpTask.setVisibility(View.VISIBLE);
			}
			// When the countdown has reached 0 (the timer thread may already be past it), restarting
			// with "0" takes the overtime branch of startTime. The display then switches from
			// remaining time to elapsed overtime; overtime ticks (what 1) never restart it.
			if (msg.what == 0 && time <= 0) {
				startTime("0");
			}
		}
    };

    // 待结款60秒自动结款
    Timer timer2;
    /**
     * Seconds left before automatic confirmation; the timer thread decrements it and sends the new
     * value as the message's what.
     */
    int sum_time;
	/**
	 * Parses evaluate_diff_time as whole seconds, replaces any running timer2, and ticks once a
	 * second starting one second later. Example: "60" sends 59, 58 and so on down to 0, so
	 * autoComment runs 60 seconds after the start. "0" sends -1, which handler2 clamps to 0 and
	 * acts on after one second. A non-numeric value throws NumberFormatException back through
	 * setTaskStatusData.
	 */
	private void startTime60s(String evaluate_diff_time) {
		sum_time = Integer.parseInt(evaluate_diff_time);
		if (timer2 != null) {
			timer2.cancel();
			timer2 = null;
		}
		timer2 = new Timer();
		timer2.schedule(new TimerTask() {
			
			@Override
			public void run() {
				sum_time--;
				handler2.sendEmptyMessage(sum_time);
			}
		}, 1000, 1000);
	}
	
	/**
	 * Shows the seconds left in the evaluation panel, with wording chosen by iswake. At zero it
	 * requests automatic confirmation, shows the request layout and stops timer2. Negative values
	 * are clamped first, so a start value at or below zero still ends here.
	 */
	Handler handler2 = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			if (msg.what < 0) {
				msg.what = 0;
			}
			if (iswake.equals("0")) {
				mRemainTimeTextView2.setText("确认后系统会付款给他"+"  ("+msg.what+"秒后自动确认)");
			}else {
				mRemainTimeTextView2.setText("请尽快给他评价"+"  ("+msg.what+"秒后自动鲜花)");
			}
			
			if (msg.what == 0) {
				autoComment();
				showWhichLayout(2);
				timer2.cancel();
			}
		}
	};
	
	// 等待支付倒计时，到时后重新加载订单
	long time3 = 0;
	/**
	 * Ticker for the wait-payment countdown. It is cleared by its own task when time3 runs out, by
	 * a restart, or in onDestroy.
	 */
	Timer timer3;
	/**
	 * This is the wait-for-payment countdown. diff_time is in seconds; the first tick comes after
	 * 100 ms, then one per second. Example: "30" shows 30000 ms, then 29000. After the 30th tick
	 * time3 is 0 and the order is reloaded; a diff_time of 0 or less reloads it after the first.
	 */
	private void startWaitPayTime(String diff_time) {
		time3 = Long.parseLong(diff_time);
		time3 = time3 * 1000;
		if (timer3 != null) {
			timer3.cancel();
			timer3 = null;
		}
		timer3 = new Timer();
		timer3.schedule(new TimerTask() {
			
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = Util.getRemainTime(time3);
				handler3.sendMessage(msg);
				time3 -= 1000;
				// Cancelling from inside the task is allowed and stops further runs. The reload is
				// posted to mHandler because this code runs on the Timer thread and
				// loadOrderDetail touches views.
				if (time3 <= 0) {
					timer3.cancel();
					timer3 = null;
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							loadOrderDetail();
							showWhichLayout(2);
						}
					});
				}
			}
		}, 100, 1000);
	}
	
	/**
	 * Writes the remaining time into the second line of the wait-payment panel view2.
	 */
	Handler handler3 = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			 String remain_time = (String)msg.obj;
			 mTextView2.setText("请尽快完成支付，系统将于" + remain_time + "后自动取消约定");
		}
	};
	
	/**
	 * isDestroy is set before anything else so that no give-up dialog is created during teardown.
	 * The three timers are cancelled so that no further ticks are posted to this activity's
	 * handlers.
	 */
	protected void onDestroy() {
		isDestroy = true;
		SipConfig.unregisterSIP(mContext);
		unregisterReceiver(mReceiver);
		super.onDestroy();
		if (timer != null) {
			timer.cancel();
			timer=null;
		}
		
		if (timer2 != null) {
			timer2.cancel();
			timer2=null;
		}
		
		if (timer3 != null) {
			timer3.cancel();
			timer3=null;
		}
	}
	
	/**
	 * Drives the button panel from task_status. The buttons are shared across reloads, so the
	 * common state is reset first and each case sets texts and replaces listeners; a status with
	 * no case, such as 19, keeps the reset state. parseInt throws on a non-numeric status, which
	 * setDataToView catches.
	 */
	private void setTaskStatusData(String task_status, String hasComment,
			String evaluate_diff_time) {
		code = Integer.parseInt(task_status);
		
		mTitleTextView.setText(JsonUtil.parseJsonBykey(obj,
				"task_status_text"));
		mButtonLayout1.setVisibility(View.VISIBLE);
		mButtonLayout2.setVisibility(View.GONE);
		mWakeUpHim.setVisibility(View.GONE);
		mGiveUpTask.setVisibility(View.GONE);
		mButton1.setVisibility(View.VISIBLE);
		mButton2.setVisibility(View.VISIBLE);
		mButton1.setBackgroundResource(R.drawable.gray_button_selector);
		mButton2.setBackgroundResource(R.drawable.gray_button_selector);
		switch (code) {
		// Status 1: payment buttons appear only for iswake "0"; for other values the whole panel
		// is hidden.
		case 1:// 等待支付
			if (iswake.equals("0")) {
				String  pay_type = JsonUtil.parseJsonBykey(user_info, "pay_type"); 
				// A beike option is added when is_allow_beike is "1" and Variable.BEIKE, parsed as
				// an integer, is at least pay_type. With BEIKE "50" and pay_type "30" the second
				// row appears; with "20" only the single-row choice remains. Thanks to the
				// short-circuit &&, both parseInt calls run only when is_allow_beike is "1".
				if(JsonUtil.parseJsonBykey(user_info, "is_allow_beike").equals("1")&&
						Integer.parseInt(Variable.BEIKE) >= Integer.parseInt(pay_type)){
					mButtonLayout2.setVisibility(View.VISIBLE);
					mButton1.setBackgroundResource(R.drawable.button_selector);
					mButton2.setBackgroundResource(R.drawable.button_selector);
					mButton1.setText("用支付宝支付");
					mButton2.setText("用贝壳支付");
					mButton3.setText("取消约定");
					mButton4.setVisibility(View.INVISIBLE);
					String html = "该醒客当前可接受贝壳支付,您还有<font color='#339900'>"+Variable.BEIKE+"贝壳</font>";
					mTextView1.setText("等待支付("+pay_type+"分/"+pay_type+"贝壳)");
					mTextView3.setText(Html.fromHtml(html));
					mButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							requestBeikePayAppoint();
						}
					});
					mButton3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelAppoint();
						}
					});
				}else{
					mButtonLayout2.setVisibility(View.GONE);
					mButton1.setBackgroundResource(R.drawable.button_selector);
					mButton2.setBackgroundResource(R.drawable.gray_button_selector);
					mButton1.setText("用支付宝支付");
					mButton2.setText("取消约定");
					mTextView1.setText("等待支付("+pay_type+"分)");
					mTextView3.setVisibility(View.GONE);
					mButton2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							cancelAppoint();
						}
					});
				}
				// Both payment layouts get the wait-payment countdown and the view2 panel at the
				// top of the log. addTaskLog cleared the log earlier in the same load, so view2
				// has no parent here.
				startWaitPayTime(JsonUtil.parseJsonBykey(obj,
						"pay_diff_time"));
				mTaskLogLayout.addView(view2,0);
				
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						requestAlipay();
					}
				});
			}else {
				// 醒客不显示按钮
				mButtonLayout1.setVisibility(View.GONE);
			}
			break;
		// Status 2: for iswake "0" the buttons search or cancel with a confirmation. Otherwise SIP
		// registration starts and the panel is hidden; the countdown handler later sets the call
		// and give-up buttons visible. Both listeners check iswake again at click time.
		case 2:
			if (iswake.equals("0")) {
				 mButton1.setText("找人叫醒我");
				 mButton2.setText("取消约定");
			} else {
				startRegister();
				mButtonLayout1.setVisibility(View.GONE);
			}		
			mButton1.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						searchWakeman();
					} else {
						showAllTask();
					}
				}
			});
			mButton2.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						showCancelAppointDialog();
					} else {
						Intent intent = new Intent(OrderStatusActivity.this,
								GiveUpTaskActivity.class);
						intent.putExtra("tid", tid);
						intent.putExtra("data", data);
						startActivityForResult(intent, GIVEUPTASK);
					}
				}
			});
			break;
		// Status 3: the pronoun on the re-appoint label follows sex; for other iswake values only
		// the all-tasks button stays visible.
		case 3:
			if (iswake.equals("0")) {
				mButton1.setText("重新找人叫醒");
				if (sex.equals("m")) {
					mButton2.setText("再约他");
				}else {
					mButton2.setText("再约她");
				}		
			} else {
				mButton1.setText("查看所有任务");
				mButton2.setVisibility(View.INVISIBLE);
			}
    		mButton1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						searchWakeman();
					}else {
						showAllTask();
					}
				}
			});
    		mButton2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						reAppointTA();
					}else {
						goBack();
					}
				}
			});
			break;
		// Status 4: the second label is written twice, and the sex check decides its final text.
		// For iswake other than "0", the first button opens the wake-up settings and then finishes
		// this activity.
		case 4:
			if (iswake.equals("0")) {
				mButton1.setText("重新找人叫醒");
				mButton2.setText("重新约他");
				if (sex.equals("m")) {
					mButton2.setText("重新约他");
				}else {
					mButton2.setText("重新约她");
				}
			} else {
				mButton1.setText("修改醒客设置");
				mButton2.setText("查看所有任务");
			}
    		mButton1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						searchWakeman();
					}else {
						startActivity(new Intent(OrderStatusActivity.this, WakeUpSettingActivity.class));
						finish();
					}
				}
			});
    		mButton2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (iswake.equals("0")) {
						reAppointTA();
					}else {
						showAllTask();
					}
				}
			});
			break;
		// Status 5 with no comment yet (hasComment "0") uses both rows: flower, egg, search and
		// re-appoint. Once commented it falls back to search and re-appoint.
		case 5:
			if (iswake.equals("0")) {
				if (hasComment.equals("0")) {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButtonLayout2.setVisibility(View.VISIBLE);
					mButton1.setBackgroundResource(R.drawable.button_selector);
					if(sex.equals("m")){
						mButton1.setText("给他鲜花");
						mButton2.setText("给他鸡蛋");
						mButton4.setText("再约他");
					}else{
						mButton1.setText("给她鲜花");
						mButton2.setText("给他鸡蛋");
						mButton4.setText("再约她");
					}
					mButton3.setText("找人叫醒我");
					mButton1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							giveFlowerEgg("1");
						}
					});
					mButton2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							giveFlowerEgg("2");
						}
					});
					mButton3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchWakeman();
						}
					});
					mButton4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reAppointTA();
						}
					});
				} else {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButtonLayout2.setVisibility(View.GONE);
					if(sex.equals("m")){
						mButton2.setText("再约他");
					}else{
						mButton2.setText("再约她");
					}
					mButton1.setText("找人叫醒我");
					mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							searchWakeman();
						}
					});
		    		mButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							reAppointTA();
						}
					});
				}
			} else {
				mButton1.setText("查看所有任务");
				mButton2.setVisibility(View.INVISIBLE);
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAllTask();
					}
				});
			}
			break;
		// Status 6: while hasComment is "0" the button panel is hidden and the evaluation panel
		// with its countdown is inserted into the log instead.
		case 6:
			if (iswake.equals("0")) {
				if (hasComment.equals("0")) {
					mButtonLayout1.setVisibility(View.GONE);
				} else {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButton1.setText("找人叫醒我");
					if(sex.equals("m")){
						mButton2.setText("再约他");
					}else{
						mButton2.setText("再约她");
					}
		    		mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							searchWakeman();
						}
					});
		    		mButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							reAppointTA();
						}
					});
				}
			} else {
				if (hasComment.equals("0")) {
					mButtonLayout1.setVisibility(View.GONE);
				} else {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButton1.setText("查看所有任务");
					mButton2.setVisibility(View.INVISIBLE);
					mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							showAllTask();
						}
					});
				}			
			}
			
			if (hasComment.equals("0")) {
				// The parent check prevents adding the panel twice, which ViewGroup.addView
				// rejects with IllegalStateException. After addTaskLog's removeAllViews it has no
				// parent, so it goes in at the top.
				if (view.getParent() == null) {
					mTaskLogLayout.addView(view,0);
				}
				
				if (iswake.equals("0")) {
					mComplainButton.setText("拒付");
				}else {
					mComplainButton.setText("投诉");
				}				
				// The seconds slot stays blank until handler2 handles the first tick, one second
				// later.
				mRemainTimeTextView2.setText("请尽快给他评价"+"  (  秒后自动鲜花)");
				startTime60s(evaluate_diff_time);
			}
			break;
		// Status 7 shows two buttons, one of which opens the customer message screen. While
		// hasComment is "0" it also adds the same evaluation panel and countdown as status 6.
		case 7:
			if (iswake.equals("0")) {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButton1.setText("找人叫醒我");
				mButton2.setText("给客服留言");
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						searchWakeman();
					}
				});
	    		mButton2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						giveCustomerMessage();
					}
				});
			} else {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButton1.setText("查看所有任务");
				mButton2.setText("给客服留言");
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAllTask();
					}
				});
	    		mButton2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						giveCustomerMessage();
					}
				});
			}
			
			if (hasComment.equals("0")) {
				if (view.getParent() == null) {
					mTaskLogLayout.addView(view,0);
				}
				
				if (iswake.equals("0")) {
					mComplainButton.setText("拒付");
				}else {
					mComplainButton.setText("投诉");
				}	
				mRemainTimeTextView2.setText("请尽快给他评价"+"  (  秒后自动鲜花)");
				startTime60s(evaluate_diff_time);
			}
			break;
		// Status 8 sits in its own block. For iswake "0" the second row holds only the message
		// button; button 4 is INVISIBLE rather than GONE, so it still takes up its space.
		case 8:{
			if (iswake.equals("0")) {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButtonLayout2.setVisibility(View.VISIBLE);
				mButton4.setVisibility(View.INVISIBLE);
				mButton1.setText("找人叫醒我");
				if(sex.equals("m")){
					mButton2.setText("再约他");
				}else{
					mButton2.setText("再约她");
				}
				mButton3.setText("给客服留言");
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						searchWakeman();
					}
				});
	    		mButton2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						reAppointTA();
					}
				});
	    		mButton3.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						giveCustomerMessage();
					}
				});
			} else {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButton1.setText("查看所有任务 ");
				mButton2.setText("给客服留言");
				mButton2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						giveCustomerMessage();
					}
				});
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAllTask();
					}
				});
			}
			break;
		}
		// Status 9 mirrors status 5 for iswake "0"; for other values only the all-tasks button is
		// shown, whatever hasComment is.
		case 9:
			if (iswake.equals("0")) {
				if (hasComment.equals("0")) {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButtonLayout2.setVisibility(View.VISIBLE);
					mButton1.setBackgroundResource(R.drawable.button_selector);
					if(sex.equals("m")){
						mButton1.setText("给他鲜花");
						mButton2.setText("给他鸡蛋");
						mButton4.setText("再约他");
					}else{
						mButton1.setText("给她鲜花");
						mButton2.setText("给他鸡蛋");
						mButton4.setText("再约她");
					}
					mButton3.setText("找人叫醒我");
					mButton1.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							giveFlowerEgg("1");
						}
					});
					mButton2.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							giveFlowerEgg("2");
						}
					});
					mButton3.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							searchWakeman();
						}
					});
					mButton4.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							reAppointTA();
						}
					});
				} else {
					mButtonLayout1.setVisibility(View.VISIBLE);
					mButton1.setText("找人叫醒我");
					mButton2.setText("");
					if(sex.equals("m")){
						mButton2.setText("再约他");
					}else{
						mButton2.setText("再约她");
					}
		    		mButton1.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							searchWakeman();
						}
					});
		    		mButton2.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							reAppointTA();
						}
					});
				}
			} else {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButton2.setVisibility(View.INVISIBLE);
				mButton1.setText("查看所有任务");
				mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						showAllTask();
					}
				});
			}
			break;
		// Status 10 offers search and re-appoint for iswake "0" and hides the panel otherwise.
		case 10:
			if (iswake.equals("0")) {
				mButtonLayout1.setVisibility(View.VISIBLE);
				mButton1.setText("找人叫醒我");
				mButton2.setText("");
				if(sex.equals("m")){
					mButton2.setText("再约他");
				}else{
					mButton2.setText("再约她");
				}
	    		mButton1.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						searchWakeman();
					}
				});
	    		mButton2.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						reAppointTA();
					}
				});
			}else {
				mButtonLayout1.setVisibility(View.GONE);
			}
			break;
		}
	}
	
	/**
	 * 1 shows the scrolling content, 2 the request layout and 3 the failure layout; any other
	 * value leaves visibility unchanged.
	 */
	private void showWhichLayout(int status){
		switch (status) {
		case 1:
			mScrollView.setVisibility(View.VISIBLE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 2:
			mScrollView.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.VISIBLE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 3:
			mScrollView.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Rebuilds the task log from the task_log JSON array. Entries are appended from the array's
	 * last element to its first, so the last element ends up at the top. Clearing first also
	 * detaches the reused panels view and view2. If parsing fails partway, the entries added so
	 * far stay and a toast is shown; an empty array leaves an empty log.
	 */
	private void addTaskLog(String task_log, String hasProcess){
		
		mTaskLogLayout.removeAllViews();
		
		try {
			JSONArray array = new JSONArray(task_log);
			for (int i = array.length()-1; i >= 0 ; i--) {
				// This local obj shadows the order field; code that needs the order writes
				// this.obj.
				JSONObject obj = array.getJSONObject(i);
				// Also shadows the field view that holds the evaluation panel.
				View view;
				// The status picks the item layout. 3 and 15 to 18 show text, time and brief. 11,
				// 12 and 21 add an explanation, and 11 and 12 also get an undo button. 19 offers
				// an explanation editor and 20 offers flower and egg. Anything else shows text and
				// time. A non-numeric status throws to the catch below.
				switch (Integer.parseInt(JsonUtil.parseJsonBykey(obj, "status"))) {
				case 3:
				case 15:
				case 16:
				case 17:
				case 18:
					view = mInflater.inflate(R.layout.task_log_item3, null);
					TextView mText = (TextView) view.findViewById(R.id.text);
					TextView mTime = (TextView) view.findViewById(R.id.time);
					TextView mBrief = (TextView) view.findViewById(R.id.brief);
					
					mText.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime.setText(JsonUtil.parseJsonBykey(obj, "time"));
					mBrief.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					break;
					
				case 11:
					view = mInflater.inflate(R.layout.task_log_item4, null);
					TextView mText2 = (TextView) view.findViewById(R.id.text);
					TextView mTime2 = (TextView) view.findViewById(R.id.time);
					TextView mBrief2 = (TextView) view.findViewById(R.id.brief);
					TextView mExplain = (TextView) view.findViewById(R.id.explain);
					Button operate_button = (Button) view.findViewById(R.id.operate_button);
					// The undo button for entry 11 is set visible only for iswake "0" while
					// hasProcess is "0"; entry 12 checks iswake "1" instead.
					if (iswake.equals("0")&&hasProcess.equals("0")) {
						operate_button.setVisibility(View.VISIBLE);
						operate_button.setText("撤销拒付投诉");
						operate_button.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								cancelRefusePay();
							}
						});
					}
					mText2.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime2.setText(JsonUtil.parseJsonBykey(obj, "time"));
					mBrief2.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					mExplain.setText(JsonUtil.parseJsonBykey(obj, "explain").trim());
					break;
					
				case 12:
					view = mInflater.inflate(R.layout.task_log_item4, null);
					TextView mText12 = (TextView) view.findViewById(R.id.text);
					TextView mTime12 = (TextView) view.findViewById(R.id.time);
					TextView mBrief12 = (TextView) view.findViewById(R.id.brief);
					TextView mExplain2 = (TextView) view.findViewById(R.id.explain);
					Button operate_button2 = (Button) view.findViewById(R.id.operate_button);
					if (iswake.equals("1")&&hasProcess.equals("0")) {
						operate_button2.setVisibility(View.VISIBLE);
						operate_button2.setText("撤销投诉");
						operate_button2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								cancelCompalain();
							}
						});
					}
					mText12.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime12.setText(JsonUtil.parseJsonBykey(obj, "time"));
					mBrief12.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					mExplain2.setText(JsonUtil.parseJsonBykey(obj, "explain").trim());
					break;
					
				case 19:
					view = mInflater.inflate(R.layout.task_log_item5, null);
					TextView mText19 = (TextView) view.findViewById(R.id.text);
					TextView mTime19 = (TextView) view.findViewById(R.id.time);
					Button send_button = (Button) view.findViewById(R.id.send_button);
					Button cancel_button = (Button) view.findViewById(R.id.cancel_button);
					final EditText mEditText = (EditText) view.findViewById(R.id.explain);
					final LinearLayout mButtonLayout = (LinearLayout) view.findViewById(R.id.button_layout);
					if (iswake.equals("0")) { // 不显示
						mButtonLayout.setVisibility(View.GONE);
						mEditText.setVisibility(View.GONE);
					}else { // 醒客&&可编辑
						// The editor stays usable only if the order, not this entry, reports both
						// has_explain and has_other_comment as "0"; otherwise it is hidden. Cancel
						// hides it only until the next reload rebuilds the log.
						if ("0".equals(JsonUtil.parseJsonBykey(this.obj,"has_explain")) && "0".equals(JsonUtil.parseJsonBykey(this.obj,"has_other_comment"))) {
							send_button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									String explain = mEditText.getText().toString().trim();
									// An explanation that is blank after trimming is rejected
									// here, and no request is sent.
									if(TextUtils.isEmpty(explain)){
										showToast("请输入抱歉理由");
									}else{
										requestTimeOutExplain(explain);
									}
								}
							});
							cancel_button.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									mButtonLayout.setVisibility(View.GONE);
									mEditText.setVisibility(View.GONE);
								}
							});
						}else {
							mButtonLayout.setVisibility(View.GONE);
							mEditText.setVisibility(View.GONE);
						}
					}
					mText19.setText(JsonUtil.parseJsonBykey(obj, "text"));
					// For this entry the second line shows brief rather than time, and both lines
					// are red.
					mTime19.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					mText19.setTextColor(0xffff0000);
					mTime19.setTextColor(0xffff0000);
					break;
					
				case 20:
					view = mInflater.inflate(R.layout.task_log_item6, null);
					TextView mText20 = (TextView) view.findViewById(R.id.text);
					TextView mTime20 = (TextView) view.findViewById(R.id.time);
					TextView mBrief20 = (TextView) view.findViewById(R.id.brief);
					TextView mExplain20 = (TextView) view.findViewById(R.id.explain);
					final Button button1 = (Button) view.findViewById(R.id.give_flower_button);
					final Button button2 = (Button) view.findViewById(R.id.give_egg_button);
					final LinearLayout mButtonLayout2 = (LinearLayout) view.findViewById(R.id.button_layout);
					mText20.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime20.setText(JsonUtil.parseJsonBykey(obj, "time"));
					mBrief20.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					mExplain20.setText(JsonUtil.parseJsonBykey(obj, "explain").trim());
					// The flower and egg buttons depend on this entry's has_comment, not on the
					// order's hasComment used by setTaskStatusData.
					if (JsonUtil.parseJsonBykey(obj, "has_comment").equals("0")) {
						mButtonLayout2.setVisibility(View.VISIBLE);
						button1.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								giveFlowerEgg("1");
							}
						});
						
						button2.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								giveFlowerEgg("2");
							}
						});
					}else {
						mButtonLayout2.setVisibility(View.GONE);
					}
					break;
					
				case 21:
					view = mInflater.inflate(R.layout.task_log_item4, null);
					TextView mText21 = (TextView) view.findViewById(R.id.text);
					TextView mTime21 = (TextView) view.findViewById(R.id.time);
					TextView mBrief21 = (TextView) view.findViewById(R.id.brief);
					TextView mExplain21 = (TextView) view.findViewById(R.id.explain);
					mText21.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime21.setText(JsonUtil.parseJsonBykey(obj, "time"));
					mBrief21.setText(JsonUtil.parseJsonBykey(obj, "brief"));
					mExplain21.setText(JsonUtil.parseJsonBykey(obj, "explain").trim());
					break;
					
				default:
					view = mInflater.inflate(R.layout.task_log_item, null);
					TextView mText1 = (TextView) view.findViewById(R.id.text);
					TextView mTime1 = (TextView) view.findViewById(R.id.time);
					mText1.setText(JsonUtil.parseJsonBykey(obj, "text"));
					mTime1.setText(JsonUtil.parseJsonBykey(obj, "time"));
					break;
				}
				mTaskLogLayout.addView(view);
			}
			// Scrolls back to the top after each rebuild, where the inserted panels and the
			// array's last entry sit.
			mScrollView.smoothScrollTo(0, 0);
		} catch (Exception e) {
			showToast("数据异常");
		}
	}
	
	/**
	 * Confirming calls cancelAppoint; both buttons dismiss the dialog.
	 */
	private void showCancelAppointDialog(){
		dialog = new CustomDialog(mContext, R.style.dialog);
		dialog.setTitle("主动取消约定不会得到退款");
		dialog.setMessage("是否确定取消？");
		dialog.setPositiveText("确定");
		dialog.setNegativeText("不取消了");
		dialog.setmDialogClickCallBack(new CustomDialog.DialogClickCallBack() {

			@Override
			public void setOnOKButton() {
				cancelAppoint();
				dialog.dismiss();
			}

			@Override
			public void setOnCancelButton() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	/**
	 * myProgressDialog is created lazily and shared by all request methods, so whichever request
	 * is running shows and dismisses the same instance. A body containing ErrorText leaves the
	 * page as it is; success reloads.
	 */
	private void cancelAppoint(){
		if(myProgressDialog == null){
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍候...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancel_task.php?access_token="+
				Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
		http.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					loadOrderDetail();
					showWhichLayout(2);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if(Util.isConnected()){
					showToast(R.string.load_failure);
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Refuses the call only when both conditions hold: the label shows the overtime prefix, and
	 * the overtime in whole seconds exceeds expired_time_seconds. Example: during overtime, time
	 * 400000 gives 400, so with expired_time_seconds 300 the toast appears. During the countdown
	 * the label lacks the prefix, so the call goes ahead. expired_time_seconds is parsed on every
	 * tap.
	 */
	private void callSip() {
		if ((Math.abs(time/1000) > Integer.parseInt(JsonUtil.parseJsonBykey(
				obj, "expired_time_seconds"))
				&& mRemainTimeTextView.getText().toString().contains("已超时")))
		{
			showToast("抱歉！您已超时");
		} else {
			Intent intent = new Intent(this, SipCallingActivity.class);
			intent.putExtra("tid", tid);
			// SipCallingActivity reads the callee and the call's length from one "data" object.
			Map<String, String> callee = new HashMap<String, String>();
			callee.put("other_man", JsonUtil.parseJsonBykey(user_info, "username"));
			callee.put("sex", sex);
			callee.put("avatar", avatar);
			callee.put("content_type_text", contentType);
			callee.put("max_call_time", JsonUtil.parseJsonBykey(obj, "max_call_time"));
			intent.putExtra("data", JsonUtil.map2json(callee));
			// RESULT_OK from the call screen reloads the order one second later.
			startActivityForResult(intent, CALLING);
		}	
	}
	
	/**
	 * Evaluates the order with evaluate_type "1" or "2". timer2 is cancelled on either outcome so
	 * that automatic confirmation does not fire after a manual evaluation. The page reloads even
	 * when the body carries ErrorText, after that message is shown.
	 */
	private void giveFlowerEgg(String evaluate_type){
			
			// The request layout appears before the request is sent; the reload or the failure
			// layout replaces it.
			showWhichLayout(2);
			String url = Util.getUrl("wake_evaluate.php?access_token="+
					Variable.SETTING_USER_TOKEN+"&tid="+tid+"&evaluate_type="+evaluate_type, null);
			http.get(url, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					if(timer2!=null)timer2.cancel();
					if (content.contains("ErrorText")) {
						showToast(JsonUtil.getErrorText(content));
					}
					loadOrderDetail();
				}

				@Override
				public void onFailure(Throwable error) {
					if(timer2!=null)timer2.cancel();
					showWhichLayout(3);
					if (Util.isConnected()) {
						showToast("评价失败");
					}else {
						showToast(R.string.no_connection);
					}
				}
			});
	}
	
	/**
	 * Sends type 3 with REFUSE_PAY_CODE for iswake "0" and type 1 with COMPLAIN_CODE otherwise; a
	 * RESULT_OK for either reloads the page.
	 */
	private void complainOrRefusePay() {
		if (iswake.equals("0")) {
			Intent intent = new Intent(this, ComplainActivity.class);
			intent.putExtra("token", Variable.SETTING_USER_TOKEN);
			intent.putExtra("tid", tid);
			intent.putExtra("type", 3);
			startActivityForResult(intent, REFUSE_PAY_CODE);
		} else {
			Intent intent = new Intent(this, ComplainActivity.class);
			intent.putExtra("token", Variable.SETTING_USER_TOKEN);
			intent.putExtra("tid", tid);
			intent.putExtra("type", 1);
			startActivityForResult(intent, COMPLAIN_CODE);
		}
	}
	
	/**
	 * Only RESULT_OK triggers a reload, one second later, with the request layout shown meanwhile.
	 * A cancelled login leaves the page as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case COMPLAIN_CODE:// 投诉
			case GIVEUPTASK:// 放弃任务（客户/醒客）
			case REFUSE_PAY_CODE:// 拒付
			case CALLING:// 拨打电话
			case LOGIN_CODE:// 登陆
				if (mDialog != null) {
					mDialog.dismiss();
				}
				// The countdown handler only delays a Runnable here; posting does not go through
				// its handleMessage. The reload starts one second later, with the request layout
				// shown in the meantime.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						loadOrderDetail();
					}
				}, 1000);
				showWhichLayout(2);
				break;
			}
		}
	}
	
	/**
	 * Returning to the screen resets the registration failure count, so two new failures are
	 * needed before the give-up dialog appears again.
	 */
	protected void onResume() {
		super.onResume();
		index = 0;
	}
	
	/**
	 * Pays with beike through the server for this tid; success reloads, and an ErrorText body only
	 * shows its message.
	 */
	private void requestBeikePayAppoint(){
		if(myProgressDialog == null){
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍候...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_beike_pay.php?access_token="+
				Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
		http.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					loadOrderDetail();
					showWhichLayout(2);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if(Util.isConnected()){
					showToast("约定失败");
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Builds the order subject and body from the user_info username, wake_time and
	 * content_type_text and hands them, with tid, to AlipyUtil. The outcome comes back through
	 * payResultListener because this activity registers itself as the callback.
	 */
	private void requestAlipay() {
		String subject = "约定" + JsonUtil.parseJsonBykey(user_info, "username") + "于"+JsonUtil.parseJsonBykey(obj, "wake_time")+"叫醒你";
		String body = "叫醒服务，叫醒对象：" + JsonUtil.parseJsonBykey(user_info, "username") 
				+ "，时间："+JsonUtil.parseJsonBykey(obj, "wake_time") +"，叫醒事项：" + JsonUtil.parseJsonBykey(obj, "content_type_text") ;
		String price = "0.01";
		AlipyUtil mAliPay = new AlipyUtil();
		mAliPay.setmAlipayCallBack(this);
		mAliPay.startPay(this, subject, body, price, tid);
	}

	/**
	 * Withdraws a complaint; the button on log entry 12 calls it. Success reloads; failure shows a
	 * toast and keeps the page.
	 */
	private void cancelCompalain(){
		if(myProgressDialog == null){
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍候...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancle_complain.php?access_token="+
				Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
		http.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					loadOrderDetail();
					showWhichLayout(2);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if(Util.isConnected()){
					showToast("撤销投诉失败");
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Withdraws a refused payment; the button on log entry 11 calls it, and results are handled as
	 * in cancelCompalain.
	 */
	private void cancelRefusePay(){
		if(myProgressDialog == null){
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍候...");
		}
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancle_refuse_pay.php?access_token="+
				Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
		http.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					loadOrderDetail();
					showWhichLayout(2);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if(Util.isConnected()){
					showToast("撤销拒付失败");
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Sends the explanation typed into log entry 19. It is URL-encoded as UTF-8 so that spaces, &
	 * and non-ASCII text survive in the query; every Java platform must support UTF-8, so the
	 * catch is not expected to run.
	 */
	private void requestTimeOutExplain(String explain){
		if(myProgressDialog == null){
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("请稍候...");
		}
		myProgressDialog.show();
		String url =null;
		try {
			url = Util.getUrl("wake_timeout_explain.php?access_token="+
					Variable.SETTING_USER_TOKEN+"&tid="+tid+"&explain="+URLEncoder.encode(explain, "UTF-8"), null);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		http.get(url, new AsyncHttpResponseHandler(){

			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				}else {
					loadOrderDetail();
					showWhichLayout(2);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if(Util.isConnected()){
					showToast("解释失败，请稍后重试");
				}else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Starts a new appointment with the same user: a WakeManBean is built from the order's
	 * user_info string and passed to AppointTAWakeUpActivity.
	 */
	private void reAppointTA(){
		WakeManBean bean = JsonUtil.getWakeManInfo(JsonUtil.parseJsonBykey(obj,
				"user_info"));
		Intent intent = new Intent(this, AppointTAWakeUpActivity.class);
		intent.putExtra("bean", bean);
		startActivity(intent);
		Util.addActivityToList(this);
	}
	
	/**
	 * Opens MainActivity on the SELECT_WAKEUP_MAN module with index 1, then calls goBack.
	 */
	private void searchWakeman(){
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("module_id",Constants.SELECT_WAKEUP_MAN);
		intent.putExtra("index", 1);
		startActivity(intent);
		goBack();
	}
	
	/**
	 * Only when opened from a push does it first open MainActivity on the history module; goBack
	 * follows in both cases.
	 */
	private void showAllTask(){
		if (isFromPush) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("module_id",Constants.WAKEUP_HISTORY);
			intent.putExtra("index", 4);
			startActivity(intent);
		}
		goBack();
	}
	
	//给客服留言
	private void giveCustomerMessage(){
		Intent intent = new Intent(this, GiveCustomerMessageActivity.class);
		intent.putExtra("token", Variable.SETTING_USER_TOKEN);
		intent.putExtra("tid", tid);
		startActivity(intent);
	}
	
	/**
	 * Parses the payment result with Result.string2JSON using ";" as separator, splits its result
	 * field on "&", and keeps the first segment containing success. SUCCESS needs resultStatus to
	 * contain "9000" and that segment to contain true: status 9000 with result a=1&success="true"
	 * posts SUCCESS. If no segment mentions success, success stays empty and FAILURE is posted.
	 */
	@Override
	public void payResultListener(String result) {
		String resultStatus = "";
		String success = "";
		JSONObject obj = Result.string2JSON(result, ";");
		resultStatus = JsonUtil.parseJsonBykey(obj, "resultStatus");
		String array[] = JsonUtil.parseJsonBykey(obj, "result").split("&");
		for(String  str : array){
			if(str.contains("success")){
				success = str;
				break;
			}
		}
		if (resultStatus.contains("9000") && success.contains("true")) {
			mPayHandler.sendEmptyMessage(SUCCESS);
		}else {
			mPayHandler.sendEmptyMessage(FAILURE);
		}
	}
	
	
	/**
	 * SIP registration starts 200 ms later on the main thread; its progress comes back as
	 * broadcasts to mReceiver.
	 */
	private void startRegister(){
		mHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				SipConfig.registerSIP(mContext);
			}
		}, 200);
	}
	
	/**
	 * Offers retry or give-up after registration failures or a lost connection. Any earlier dialog
	 * is dismissed first, so repeated calls do not stack dialogs. The width is Variable.WIDTH
	 * minus 30 times Variable.DESITY: for example 1080 - 30 * 3 = 990 pixels.
	 */
	private void showGiveUpDialog(){
		
		if (!isDestroy) {
			if(mDialog != null){
				mDialog.dismiss();
			}
			mDialog = new Dialog(this, R.style.dialog);
			View view = mInflater.inflate(R.layout.net_error_giveup_dialog_layout,null);
			Button button1 = (Button) view.findViewById(R.id.button1);
			Button button2 = (Button) view.findViewById(R.id.button2);
			ImageView mCloseImageView = (ImageView) view.findViewById(R.id.close_img);
			
			mDialog.setContentView(view, new ViewGroup.LayoutParams((int)(Variable.WIDTH-30*Variable.DESITY), ViewGroup.LayoutParams.WRAP_CONTENT));
			mDialog.setCanceledOnTouchOutside(true);
			
			mCloseImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			
			// Retry resets the failure count and restarts registration, so the dialog can appear
			// again after two more failures.
			button1.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					index = 0;
					mWakeUpHim.setText("网络电话准备中...");
					mDialog.dismiss();
					startRegister();
				}
			});
			
			// Give-up opens GiveUpTaskActivity with isNetError true; a RESULT_OK from it reloads
			// the order through onActivityResult.
			button2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(OrderStatusActivity.this, GiveUpTaskActivity.class);
					intent.putExtra("tid", tid);
					intent.putExtra("data", data);
					intent.putExtra("isNetError", true);
					startActivityForResult(intent, GIVEUPTASK);
					mDialog.dismiss();
				}
			});
			
			mDialog.show();
		}
	}
	
	/**
	 * handler2 calls this when the evaluation countdown reaches zero. Any response body reloads
	 * the order; a failed request shows the failure layout.
	 */
	private void autoComment(){
			
			String url = Util.getUrl("wake_auto_confirm_comment.php?access_token="+
					Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
			http.get(url, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {
					loadOrderDetail();
				}

				@Override
				public void onFailure(Throwable error) {
					showWhichLayout(3);
				}
			});
	}
	
	/**
	 * Listens for "com.zenbefen.android.main.SIP" broadcasts. The state extra carries drawable
	 * resource ids as registration states, or -1 if absent. Without a connection the call button
	 * is disabled and the give-up dialog appears at once.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (!Util.isConnected()) {  	// 网络异常
				isCanCallSIP = false;
				mWakeUpHim.setBackgroundResource(R.drawable.unclick_button);
				mWakeUpHim.setText("网络电话准备失败");
				showGiveUpDialog();	
				return;
			}
			// state is compared with drawable ids, so an absent extra (-1) matches none of the
			// three branches and changes nothing.
			int state = intent.getIntExtra("state", -1);
			if (R.drawable.sym_presence_available == state) {		// 表示通话可以注册 
				isCanCallSIP = true;
				index= 0;
				mWakeUpHim.setBackgroundResource(R.drawable.button_selector);
				if(sex.equals("m")){
					mWakeUpHim.setText("立刻叫醒他");
				}else{
					mWakeUpHim.setText("立刻叫醒她");
				}
			}
			if (R.drawable.sym_presence_idle == state) {
				isCanCallSIP = false;
				mWakeUpHim.setBackgroundResource(R.drawable.unclick_button);
				mWakeUpHim.setText("网络电话准备中...");
			}
			// Each away broadcast increments index. The dialog appears when index equals
			// REGISTER_FAILURE_NUM, so on the second consecutive failure but not the third or
			// later ones, until index is reset.
			if (R.drawable.sym_presence_away == state) {		// 注册失败
				isCanCallSIP =false;
				mWakeUpHim.setBackgroundResource(R.drawable.unclick_button);
				mWakeUpHim.setText("网络电话准备失败");
				
				index++;
				if (index == REGISTER_FAILURE_NUM) { // 连续注册失败2次，提示用户放弃任务
					showGiveUpDialog();
				}
			}
		}
	};
	
}
