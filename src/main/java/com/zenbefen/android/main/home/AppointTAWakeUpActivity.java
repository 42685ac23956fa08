/*
 * Lets the user book another person to wake them up: it shows that person's profile and service
 * hours, collects a wake-up time from a date-time picker and a wake-up matter from SelectActivity,
 * then places the appointment by Alipay or by paying with beike. The person's data come from the
 * "bean" parcel in the intent or, when that is absent, from wake_detail.php using the "id" extra,
 * and the resulting bean drives the labels and which pay buttons appear. Both pay paths call
 * wake_appoint.php. The Alipay path starts a payment with the returned tid and routes its outcome
 * through handler, while the beike path opens the order page at once. The click handlers and
 * network callbacks share bean, userBean, wake_time, content_bean, list, index and trade_no.
 */
package com.zenbefen.android.main.home;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.alipay.AlipyUtil;
import com.zenbefen.android.main.alipay.Result;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ContentBean;
import com.zenbefen.android.main.bean.DBDetailBean;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.interfaces.CalendarTime;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppointTAWakeUpActivity extends BaseActivity implements CalendarTime.CalendarTimeCallBack, AlipyUtil.AlipayCallBack{
	/**
	 * Request code for the SelectActivity launch, matched again in onActivityResult.
	 */
	private static final int WAKEUP_CAUSE_CODE=111;
	/**
	 * Message codes that payResultListener posts to handler.
	 */
	public static final int SUCCESS = 1;
	public static final int FAILURE = 2;
	private LayoutInflater mInflater;
	private View mContentView;
	private RelativeLayout mHeaderLayout;
	private LinearLayout mWakeUpTimeLayout;
	private LinearLayout mWakeUpCauseLayout;
	private TextView mWakeUpTime;
	private TextView mWakeUpCause;
	private TextView mUserName;
	private TextView mUserBrief;
	private TextView mCurAppointDate;
	private TextView mCurAppointTime;
	private ImageView mSexImg;
	private ImageView mUserImg;
	private Button mConfirmPayButton;
	private Button mUseShellPayButton;
	private CalendarTime mCalendarDate;
	private ScrollView mContentLayout;
	private Dialog mTimeDialog;
	private MyProgressDialog myProgressDialog;
	/**
	 * The tid returned by wake_appoint.php on the Alipay path, used to open the order page after
	 * payment.
	 */
	private String trade_no;
	/**
	 * Data of the person being booked. It is null until the intent parcel or a wake_detail reply
	 * fills it, and every appointment URL reads from it.
	 */
	private WakeManBean bean;
	private String id;
	/**
	 * Current user read from the local database in onResume. Its beike_num is compared against the
	 * bean's pay_type.
	 */
	private UserBean userBean;
	/**
	 * Raw picker string. It is URL-encoded into requests, while the screen shows a converted form.
	 */
	private String wake_time;
	private List<ContentBean> list;
	/**
	 * Position of the chosen matter within list, -1 before any choice. It is passed to
	 * SelectActivity as source_index.
	 */
	private int index=-1;
	/**
	 * Chosen wake-up matter. While it is null, both pay buttons stop at a toast.
	 */
	private ContentBean content_bean;
	/**
	 * Separate dialog for profile and balance refreshes; myProgressDialog serves appointment and
	 * content-type loads.
	 */
	private MyProgressDialog mProgressDialog;
	private LinearLayout mPayLineLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		mContentView = mInflater.inflate(R.layout.appoint_ta_wakeup_layout, null);
		setContentView(mContentView);
		
		// initBaseViews runs first so the inherited layouts used below exist; setListener must
		// follow initViews because it attaches to the views initViews looks up.
		initBaseViews();
		
		initHeaderViews();
	
		initViews();

		setListener();
	}

	private void initViews(){

		initOptions(R.drawable.person_bg,150);

		// The picker reports the chosen value back through getDataTime on this activity.
		mCalendarDate=new CalendarTime(this, true, true, null);
		
		mCalendarDate.setCalendarTime(this);

		bean=getIntent().getParcelableExtra("bean");
		
		id=getIntent().getStringExtra("id");
		
		mContentLayout=(ScrollView) findViewById(R.id.content_layout);
		
		mHeaderLayout=(RelativeLayout) findViewById(R.id.header_layout);
		
		mWakeUpTimeLayout=(LinearLayout) findViewById(R.id.wakeup_time_layout);
		
		mWakeUpCauseLayout=(LinearLayout) findViewById(R.id.wakeup_cause_layout);
		
		mWakeUpTime=(TextView) findViewById(R.id.wakeup_time);
		
		mWakeUpCause=(TextView) findViewById(R.id.wakeup_cause);
		
		mUserName=(TextView) findViewById(R.id.user_name);
		
		mUserBrief=(TextView) findViewById(R.id.signature);
		
		mCurAppointDate=(TextView) findViewById(R.id.cur_appoint_date);
		
		mCurAppointTime=(TextView) findViewById(R.id.cur_appoint_time);
		
		mSexImg=(ImageView) findViewById(R.id.gender_img);
		
		mUserImg=(ImageView) findViewById(R.id.user_img);
		
		mConfirmPayButton=(Button) findViewById(R.id.alipay_button);
		
		mUseShellPayButton=(Button) findViewById(R.id.beike_button);
		
		mPayLineLayout=(LinearLayout) findViewById(R.id.pay_line_layout);
		
		
		setDataToView();
		
		// The header height is 0.6 of the screen width, so a width of 1080 gives a header 648
		// high.
		LinearLayout.LayoutParams vp_lp = new LinearLayout.LayoutParams(Variable.WIDTH,(int)(Variable.WIDTH*0.6));
		mHeaderLayout.setLayoutParams(vp_lp);
	}
	
	private void setListener(){
		mWakeUpTimeLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The picker dialog is built on first use and reused afterwards.
				if (mTimeDialog == null) {
					mTimeDialog = mCalendarDate.showDateTimePicker();
				}
				mTimeDialog.show();
			}
		});
		
		mWakeUpCauseLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadContentType();
			}
		});
		
		mConfirmPayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Both pay buttons run the same three gates in order: time set, matter chosen,
				// then Util.checkTime on the raw time, whose failure toast asks for more than 30
				// minutes.
				if(TextUtils.isEmpty(mWakeUpTime.getText())){
					showToast("请设置叫醒时间");
					return;
				}
			
				if(content_bean==null){
					showToast("请设置叫醒事项");
					return;
				}
				
				if(Util.checkTime(wake_time)){
					requestPay();
				}else {
					showToast("叫醒时间间隔必须大于30分钟");
				}
			}
		});
		
		mUseShellPayButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(TextUtils.isEmpty(mWakeUpTime.getText())){
					showToast("请设置叫醒时间");
					return;
				}
				
				if(content_bean==null){
					showToast("请设置叫醒事项");
					return;
				}
				
				if(Util.checkTime(wake_time)){
					requestBeikePayAppoint();
				}else {
					showToast("叫醒时间间隔必须大于30分钟");
				}
			}
		});
		
		// Retry re-runs setDataToView, which refetches the profile while bean is still null.
		mLoadingFailureLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setDataToView();
			}
		});
		
	}
	
	private void setDataToView(){
		// With no bean, the request layout is shown and the content hidden until
		// refreshDetailUser's reply switches them.
		if(bean==null){
				
			refreshDetailUser(id);
			
			if(mRequestLayout.getVisibility()==View.GONE){
				mRequestLayout.setVisibility(View.VISIBLE);
			}
			if(mLoadingFailureLayout.getVisibility()==View.VISIBLE){
				mLoadingFailureLayout.setVisibility(View.GONE);
			}
			if(mContentLayout.getVisibility()==View.VISIBLE){
				mContentLayout.setVisibility(View.GONE);
			}
			
			
			
			
		} else {
			
			mUserName.setText(bean.getUser_name().trim());
			
			mUserBrief.setText(bean.getBrief().trim());
			
			// Sex "w" selects the female icon and title; any other value gets the male ones.
			if(bean.getSex().equals("w")){
				mSexImg.setImageResource(R.drawable.girl_icon);
				mTitleTextView.setText("约她叫醒我");
			}else {
				mSexImg.setImageResource(R.drawable.boy_icon);
				mTitleTextView.setText("约他叫醒我");
			}
			
			loader.displayImage(Util.getBigImageUrlByScreen(bean.getWakeup_man_pic()), mUserImg, options);
			refreshWakeManInfo();
		}
	}
	

	private void loadUserInfo(){
		// Runs on every onResume, so the beike buttons are re-evaluated whenever the screen comes
		// back to the foreground.
		userBean=Util.getUserInfo(fdb);
		if(userBean!=null){
			checkBeike(userBean.getBeike_num());
		}
	
	}
	
	
	private void requestPay(){
		if(myProgressDialog==null){
			myProgressDialog=new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("正在加载...");
		}
		myProgressDialog.show();
		String url=null;
		try {
			// Only wake_time is URL-encoded; the other values are appended as they are.
			url=Util.getUrl("wake_appoint.php?access_token="+Variable.SETTING_USER_TOKEN+"&content_type="+content_bean.getValue()+"&accept_user_id="+bean.getId()+"&wake_time="+URLEncoder.encode(wake_time, "UTF-8")+"&pay_type="+bean.getPay_type()+"&service_stime="+bean.getService_stime()+"&service_etime="+bean.getService_etime()+"&service_date="+bean.getService_date(), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		
		http.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				String subject = "约定"+bean.getUser_name()+"于"+wake_time+"叫醒你";
				String body="叫醒服务，"+"叫醒对象："+bean.getUser_name()+"，时间："+wake_time+"，叫醒事项："+content_bean.getText();
			 	// pay_type is a count of cents, so "250" gives a price of "2.5".
			 	String price=String.valueOf(Integer.parseInt(bean.getPay_type())/(float)100);
				// An error reply is recognised by the "ErrorText" substring. Some codes leave the
				// screen and others refetch the person's data with the outer bean (the local
				// ErrorBean shadows it); any other code only shows the toast.
				if(content.contains("ErrorText")){
					try {
						ErrorBean bean=JsonUtil.getErrorBean(content);
						showToast(bean.getErrorText());
					
						switch (Integer.parseInt(bean.getErrorCode())) {
						case 34:
							
							goBack();
							
							break;
							
						case 12:
							goBack();
							break;
							
						case 16:
							refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
							
							break;
						case 17:
							refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
							
							break;
							
						case 61:
							goBack();
							
							break;
						case 50:
							goBack();
							
							break;
							
						case 64:
							refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
							break;
							
						case 44:
							refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
							
							break;
							
						}
						
						
						
						
					} catch (Exception e) {
						// Any failure parsing the error reply ends here with a generic toast.
						showToast("数据异常");
					}
					
				}else {
					
					try {
						// A success reply is a JSON array whose first object carries the tid.
						JSONObject obj = new JSONArray(content).getJSONObject(0);
						trade_no=JsonUtil.parseJsonBykey(obj, "tid");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// A new AlipyUtil is made per payment, and it reports back through
					// payResultListener on this activity.
					AlipyUtil mAliPay=new AlipyUtil();
					mAliPay.setmAlipayCallBack(AppointTAWakeUpActivity.this);
					mAliPay.startPay(AppointTAWakeUpActivity.this, subject, body, price, trade_no);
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
	
	private void loadContentType(){
		// A loaded list is reused, so the server is asked only until one load succeeds.
		if(list!=null&&list.size()>0){
			
			showContentTypeDialog();
		}else {
			
		if(myProgressDialog==null){
			myProgressDialog=new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("正在加载...");
		}
		myProgressDialog.show();
		String url=Util.getUrl("wake_get_content_type.php", null);
		
		http.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {

					// fall back to the cached content types
					DBDetailBean bean = (DBDetailBean) Util.find(fdb, DBDetailBean.class, url);
					if (bean != null) {
						showPop(bean.getData());
					} else {

						showToast(JsonUtil.getErrorText(content));
					}

				} else {

					// The reply is cached under its URL before use, so a later error or network
					// failure can fall back to it.
					Util.save(fdb, DBDetailBean.class, content, url);
					showPop(content);
				}
			}
			
			@Override
			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				DBDetailBean bean = (DBDetailBean) Util.find(fdb, DBDetailBean.class, url);
				if (bean != null) {
					showPop(bean.getData());
				} else {
				
				if (Util.isConnected()) {
					
					showToast(R.string.load_failure);
				} else {
				
					showToast(R.string.no_connection);
				}
			}
			}
		});
		}
		
	}
	
	
	private void showPop(String data){
		// Replaces any earlier list with the newly parsed one.
		list=JsonUtil.getContentTypeList(data);
		
		showContentTypeDialog();
	}

	@Override
	protected void onResume() {
		super.onResume();

		loadUserInfo();
	}
	
	@Override
	public void getDataTime(String date) {
		
		wake_time=date;
		mWakeUpTime.setText(Util.convertTimeStyle(date));
	}
	
	private void showContentTypeDialog() {
		Intent intent = new Intent(mContext, SelectActivity.class);
		// The cast gives the extra the ArrayList type that putExtra accepts.
		intent.putExtra("list", ((ArrayList<ContentBean>) list));
		intent.putExtra("source_index", index);
		intent.putExtra("title", "选择叫醒事项");
		startActivityNoAnimForResult(intent, WAKEUP_CAUSE_CODE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK changes anything, so a cancelled selection keeps the earlier matter; a
		// missing position falls back to 0.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case WAKEUP_CAUSE_CODE:
				index=data.getIntExtra("position", 0);
				content_bean = list.get(index);
				mWakeUpCause.setText(content_bean.getText());
				break;
			}
		}
	}
	
	private void requestBeikePayAppoint(){
		
		
		// The balance is checked locally first; a pay_type of 300 against a beike_num of 200 only
		// shows the shortage toast.
		if(Integer.parseInt(bean.getPay_type())>Integer.parseInt(userBean.getBeike_num())){
			showToast("贝壳不足");
		}else {
		
		
			if(myProgressDialog==null){
				myProgressDialog=new MyProgressDialog(mContext, R.style.dialog);
				myProgressDialog.setMessage("正在加载...");
			}
			myProgressDialog.show();
			String url=null;
			try {
				// Same request as the Alipay path plus trade_type=1.
				url=Util.getUrl("wake_appoint.php?access_token="+Variable.SETTING_USER_TOKEN+"&content_type="+content_bean.getValue()+"&accept_user_id="+bean.getId()+"&wake_time="+URLEncoder.encode(wake_time, "UTF-8")+"&trade_type=1&pay_type="+bean.getPay_type()+"&service_stime="+bean.getService_stime()+"&service_etime="+bean.getService_etime()+"&service_date="+bean.getService_date(), null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		
	
		http.get(url, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if(content.contains("ErrorText")){
					ErrorBean bean=JsonUtil.getErrorBean(content);
					showToast(bean.getErrorText());
				switch (Integer.parseInt(bean.getErrorCode())) {
					case 34:
							goBack();
							break;
					case 12:
						goBack();
						break;
					case 16:
						refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
						break;
					case 17:
						refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
						break;
					// Code 41 is handled only on this path: it re-reads the balance from the
					// server.
					case 41:
						requestBeike();
						break;
					case 61:
						goBack();
						break;
					case 50:
						goBack();
						break;
					case 64:
						refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
						break;
					case 44:
						refreshDetailUser(AppointTAWakeUpActivity.this.bean.getId());
						break;
					}
					
				} else {
					
					try {
						
						// A success opens the order page straight away. A parse failure is
						// swallowed and leaves the screen as it was.
						JSONObject obj = new JSONArray(content).getJSONObject(0);
						String tid=JsonUtil.parseJsonBykey(obj, "tid");
						goToOrderDetail(tid);
					} catch (Exception e) {
					
					}
					
					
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
	
	}
	
	@Override
	public void payResultListener(String result) {
		String success="";
		// The result string is split on ';' into a JSON object. Its "result" value is split on
		// '&', and the first part mentioning "success" is kept.
		JSONObject obj = Result.string2JSON(result, ";");
		String status=JsonUtil.parseJsonBykey(obj, "resultStatus");
		String[] array=JsonUtil.parseJsonBykey(obj, "result").split("&");
		for (String str : array) {
			if(str.contains("success")){
				success=str;
				break;
			}
		}
		// Success needs both a status containing "9000" and that part containing "true"; anything
		// else, including a missing success part, counts as failure.
		if(status.contains("9000")&&success.contains("true")){
			handler.sendEmptyMessage(SUCCESS);
		}else {
			handler.sendEmptyMessage(FAILURE);
		}
	}
	
	  /**
	   * Created during field initialisation with no looper argument, so messages are handled on
	   * the thread that built the activity.
	   */
	  private Handler handler=new Handler(){
		  @Override
		  public void handleMessage(Message msg) {
			  switch (msg.what) {
			case SUCCESS:
				
				showToast("支付成功");
				goToOrderDetail(trade_no);
				break;
			case FAILURE:
				showToast("支付失败");
				// The order page opens on failure as well, using the same trade_no.
				goToOrderDetail(trade_no);
				break;
			
			}
			  
		  }
	  };
	  
	  
	  private void goToOrderDetail(String tid){
		  
		  try {
		  // Opens the web order page for the tid, then finishes this activity and calls
		  // Util.clearActivity.
		  String url=Util.getUrl("html5/wake_task_order.php?access_token="+Variable.SETTING_USER_TOKEN+"&tid="+tid, null);
		  Intent intent=new Intent(mContext, WebActivity.class);
		  intent.putExtra("tid", tid);
		  intent.putExtra("url", url);
		  startActivity(intent);
		  finish();
		  Util.clearActivity();
		  } catch (Exception e) {
			showToast("数据异常");
		}
	  }
	  
	  private void refreshDetailUser(String id) {

		  if(mProgressDialog==null){
				mProgressDialog = new MyProgressDialog(mContext,R.style.dialog);
				mProgressDialog.setMessage("正在刷新...");
			}
			// The dialog shows only when a name is already displayed, meaning a refresh; on the
			// first load the request layout shows progress instead.
			if(!TextUtils.isEmpty(mUserName.getText())){
				mProgressDialog.show();
			}
			String url=Util.getUrl("wake_detail.php?uid="+id, null);
			http.get(url, new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(String content) {

					mProgressDialog.dismiss();
					// Here an error needs both "ErrorText" and "ErrorCode" in the reply.
					if(content.contains("ErrorText") && content.contains("ErrorCode")){
						showToast(JsonUtil.getErrorText(content));
						if(TextUtils.isEmpty(mUserName.getText())){
							if(mRequestLayout.getVisibility()==View.VISIBLE){
								mRequestLayout.setVisibility(View.GONE);
							}
							if(mLoadingFailureLayout.getVisibility()==View.GONE){
								mLoadingFailureLayout.setVisibility(View.VISIBLE);
							}
							if(mContentLayout.getVisibility()==View.VISIBLE){
								mContentLayout.setVisibility(View.GONE);
							}
							
						}
					}else {
						
						bean=JsonUtil.getWakeManInfo2(content);
						
						// The new bean may change the price or beike permission, so the pay
						// buttons are recomputed.
						checkBeike(userBean.getBeike_num());
						
						// On the first load the name is still empty, so the full setDataToView
						// runs, now taking its non-null branch; otherwise only the service fields
						// are refreshed.
						if(TextUtils.isEmpty(mUserName.getText())){
							setDataToView();
						}else {
							refreshWakeManInfo();
						}
						
						
						if(mRequestLayout.getVisibility()==View.VISIBLE){
							mRequestLayout.setVisibility(View.GONE);
						}
						if(mLoadingFailureLayout.getVisibility()==View.VISIBLE){
							mLoadingFailureLayout.setVisibility(View.GONE);
						}
						if(mContentLayout.getVisibility()==View.GONE){
							mContentLayout.setVisibility(View.VISIBLE);
						}
						
						
						
					}
				}

				@Override
				public void onFailure(Throwable error) {

					mProgressDialog.dismiss();
					if (Util.isConnected()) {
						showToast("刷新失败");
					} else {
						showToast(R.string.no_connection);
					}
					
					// When content is already showing it stays; only a failed first load swaps to
					// the failure layout.
					if(TextUtils.isEmpty(mUserName.getText())){
						
						if(mRequestLayout.getVisibility()==View.VISIBLE){
							mRequestLayout.setVisibility(View.GONE);
						}
						if(mLoadingFailureLayout.getVisibility()==View.GONE){
							mLoadingFailureLayout.setVisibility(View.VISIBLE);
						}
						if(mContentLayout.getVisibility()==View.VISIBLE){
							mContentLayout.setVisibility(View.GONE);
						}
						
					}
					
					
				}

			});
		
}
	  
private void refreshWakeManInfo(){
		
		// The service hours appear as "start - end".
		mCurAppointTime.setText(bean.getService_stime()+" - "+bean.getService_etime());
		
		// Each digit 1 to 7 found in service_date adds one weekday character, always from Monday
		// to Sunday. For example, "7,1,3" gives "一  三  日  ". An empty date leaves the previous
		// text.
		if(!TextUtils.isEmpty(bean.getService_date())){
			StringBuilder sb=new StringBuilder();
			if(bean.getService_date().contains("1")){
				sb.append("一  ");
			}   
			if(bean.getService_date().contains("2")){
				sb.append("二  ");
			}   
			if(bean.getService_date().contains("3")){
				sb.append("三  ");
			}   
			if(bean.getService_date().contains("4")){
				sb.append("四  ");
			}   
			if(bean.getService_date().contains("5")){
				sb.append("五  ");
			}   
			if(bean.getService_date().contains("6")){
				sb.append("六  ");
			}   
			if(bean.getService_date().contains("7")){
				sb.append("日  ");
			}   
			
			mCurAppointDate.setText(sb.toString());
		}
	}
private void checkBeike(String beike){
    if(bean!=null){
    	
    	// The beike button and its separator show only when is_allow_beike is "1" and the balance
    	// covers pay_type. For example, a balance of 500 and a pay_type of 300 show both buttons,
    	// while 200 hides the beike one.
    	if(bean.getIs_allow_beike().equals("1")&&Integer.parseInt(beike)>=Integer.parseInt(bean.getPay_type())){
			mConfirmPayButton.setText("支付"+bean.getPay_type()+"分");
			mUseShellPayButton.setText("支付"+bean.getPay_type()+"贝壳");
			if(mUseShellPayButton.getVisibility()==View.GONE){
				mUseShellPayButton.setVisibility(View.VISIBLE);
				mPayLineLayout.setVisibility(View.VISIBLE);
			}
			
			
		}else {
			mConfirmPayButton.setText("支付"+bean.getPay_type()+"分");
			mUseShellPayButton.setVisibility(View.GONE);
			mPayLineLayout.setVisibility(View.GONE);
		}
    	
    }
			
}

private void requestBeike(){
	
	if(mProgressDialog==null){
		mProgressDialog = new MyProgressDialog(mContext,R.style.dialog);
		mProgressDialog.setMessage("正在刷新...");
	}
	mProgressDialog.show();
	
	// Fetches the current user's beike balance, stores it in Variable.BEIKE and re-runs checkBeike
	// with it.
	String url=Util.getUrl("wake_current_user_short_info.php?access_token="+Variable.SETTING_USER_TOKEN, null);

	http.get(url, new AsyncHttpResponseHandler(){

		@Override
		public void onSuccess(String content) {

			mProgressDialog.dismiss();
			if(!content.contains("ErrorText") || !content.contains("ErrorCode")){
				try {
					
					JSONObject obj=new JSONArray(content).getJSONObject(0);
					String beike=JsonUtil.parseJsonBykey(obj, "beike");
					Variable.BEIKE=beike;
					checkBeike(Variable.BEIKE);
				} catch (Exception e) {
					
				}
			}
		}

		@Override
		public void onFailure(Throwable error) {

			mProgressDialog.dismiss();
			if (Util.isConnected()) {
				showToast("刷新失败");
			} else {
				showToast(R.string.no_connection);
			}
		}

	});

}


}
