/*
 * Shows the signed-in user's profile page, with header details, counters, service days and a
 * horizontal strip of photos, or a logged-out panel when Variable.SETTING_USER_TOKEN is empty.
 * onCreateView binds the views, wires each row to another screen and asks the server for the
 * current user. A good reply is only saved to the local database on a background thread. The views
 * are filled when onResume reads that database back after a delay. The field bean keeps the last
 * user drawn for the share button, and sort_data keeps the photo order last drawn so the strip is
 * not rebuilt for an unchanged order.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.PhotoDetailActivity;
import com.zenbefen.android.main.share.ShareActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.MyHorizontalScrollView;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class WakeUpSettingFragment extends BaseFragment {

	private LinearLayout mUserInfoSetting;
	/**
	 * Created when the fragment is built, so its delayed runnables run on that thread's looper.
	 * Both database reads use it, and those runnables change views.
	 */
	private Handler handler = new Handler();
	private ImageView mSettingImageView;
	
	private RoundAngleImageView mUserImageView;
	private TextView mUserName;
	private ImageView mSexImg;
	private TextView mPhoneNum;
	private TextView mPayType;
	private TextView mFollowerNum;
	private TextView mRefusePayNum;
	private TextView mRefusePayAppointNum;
	private TextView mEggNum;
	private TextView mFailureAppointNum;
	private TextView mServiceDate;
	private TextView mServiceTime;
	private RelativeLayout mWakeupManSetting;
	private RelativeLayout mBlackListManager;
	private RelativeLayout mWakeSoundSetting;
	private RelativeLayout mServiceAgreement;
	private Button mShareButton;
	/**
	 * Last user passed to setDataToView. It is null until a user is drawn, and null again after
	 * clearUserInfo.
	 */
	private UserBean bean;
	private LinearLayout mImageContainer;
	private MyHorizontalScrollView myHorizontalScrollView;
	/**
	 * Built on the first photo draw and reused for every tile: a 110 dp square with 6 dp side
	 * margins. For example, DESITY 2.0 gives 220 px tiles with 12 px margins.
	 */
	private LinearLayout.LayoutParams lp;
	private ScrollView mScrollView;

	private LinearLayout mNoLoginLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initOptions(R.drawable.default_pic,150);
		initOptions(R.drawable.moren_touxiang_2x,150);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// The root must be a RelativeLayout, because initView casts it for the horizontal scroll
		// view.
		mContentView = inflater.inflate(R.layout.wakeup_setting_layout,null);
		// The new view's strip is empty, whatever order the last view showed.
		sort_data = null;
		initOptions(R.drawable.default_pic);
		initNoLoginViews();
		initHeaderViews();
		initView();
		setListener();
		// Runs after the views are bound, since its error branch calls loadUserDataFromDB, which
		// changes them.
		refreshUserInfo();
		return mContentView;
	}
	
	private void initHeaderViews() {
		mHeaderLayout = (LinearLayout)mContentView.findViewById(R.id.header_1_layout);
		mHeaderLeftIv = (ImageView)mContentView.findViewById(R.id.header_1_left);
		mHeaderLeftIv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});
		// A tap anywhere on the header bar scrolls the page back to the top.
		mHeaderLayout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mScrollView.smoothScrollTo(0, 0);
			}
		});
	}

	/**
	 * Must run before setListener and onResume, both of which use these fields.
	 */
	private void initView() {
		myHorizontalScrollView = (MyHorizontalScrollView)mContentView.findViewById(R.id.horizontalScroView);
		mImageContainer = (LinearLayout)mContentView.findViewById(R.id.image_container);
		mScrollView = (ScrollView)mContentView.findViewById(R.id.layout);
		mNoLoginLayout = (LinearLayout)mContentView.findViewById(R.id.no_login_layout);
		mRequestLayout = (LinearLayout)mContentView.findViewById(R.id.request_layout);
		mSettingImageView = (ImageView) mContentView.findViewById(R.id.setting_img);
		mUserImageView = (RoundAngleImageView) mContentView.findViewById(R.id.user_img);
		mUserName = (TextView) mContentView.findViewById(R.id.user_name);
		mSexImg = (ImageView) mContentView.findViewById(R.id.gender_img);
		mPhoneNum = (TextView) mContentView.findViewById(R.id.phone_num);
		mPayType = (TextView) mContentView.findViewById(R.id.pay_type);
		mFollowerNum = (TextView) mContentView.findViewById(R.id.num1);
		mRefusePayNum = (TextView) mContentView.findViewById(R.id.num2);
		mRefusePayAppointNum = (TextView) mContentView.findViewById(R.id.num3);
		mEggNum = (TextView) mContentView.findViewById(R.id.num4);
		mFailureAppointNum = (TextView) mContentView.findViewById(R.id.num5);
		mServiceDate = (TextView) mContentView.findViewById(R.id.wake_week);
		mServiceTime = (TextView) mContentView.findViewById(R.id.can_appoint_time);
		mUserInfoSetting = (LinearLayout) mContentView.findViewById(R.id.header_layout);
		mWakeupManSetting = (RelativeLayout) mContentView.findViewById(R.id.wakeup_man_setting);
		mBlackListManager = (RelativeLayout) mContentView.findViewById(R.id.black_list_setting);
		mWakeSoundSetting = (RelativeLayout) mContentView.findViewById(R.id.wake_sound_setting);
		mServiceAgreement = (RelativeLayout) mContentView.findViewById(R.id.service_agreement_layout);
		mShareButton = (Button) mContentView.findViewById(R.id.share_button);
		// Hands the scroll strip its parent container.
		myHorizontalScrollView.setmParentView((RelativeLayout)mContentView);
	}
	
	private void setListener() {
		
		mWakeupManSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 Intent intent = new Intent(mContext,WakeUpSettingActivity.class);
				 getActivity().startActivity(intent);
			}
		});
		
		mSettingImageView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(mContext,SystemSettingActivity.class));
			}
		});
		
		mShareButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ShareActivity.class);
				intent.putExtra("content", "亲，快来约我叫醒你吧！点击链接约我：");
				// The link is the home url of the user last drawn by setDataToView.
				intent.putExtra("content_url", bean.getHome_url());
				startActivity(intent);
			}
		});
		
		mBlackListManager.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, BlackListActivity.class));
			}
		});
		
		mWakeSoundSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, UploadRecorderActivity.class));
			}
		});
		
		mServiceAgreement.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The agreement is a fixed page path under API_HOST, shown in WebActivity.
				String url = Constants.API_HOST + "html5/wake_server_protocol_201406.html";
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url",url);
				getActivity().startActivity(intent);
			}
		});
		
		mUserInfoSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,UserInfoActivity.class);
				getActivity().startActivity(intent);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// A token now exists while the logged-out panel is still showing. The panel is swapped for
		// mRequestLayout until the delayed read decides what to show.
		if(!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN) && mNoLoginLayout.getVisibility() == View.VISIBLE) {
			if(mRequestLayout.getVisibility() == View.GONE) {
				mRequestLayout.setVisibility(View.VISIBLE);
			}
			mNoLoginLayout.setVisibility(View.GONE);
		}
		
		// With a token, the stored user is read after a delay. Without one, the logged-out panel
		// shows and the page scroll resets to the top.
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			delayLoadUserDataFromDB();
		}else {
			mRequestLayout.setVisibility(View.GONE);
			mScrollView.setVisibility(View.GONE);
			mNoLoginLayout.setVisibility(View.VISIBLE);
			mScrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * If no user is stored yet, try once more after 300 ms. On a second miss the logged-out panel
	 * is shown. Exceptions from filling the views are caught and only printed.
	 */
	private void loadUserDataFromDB() {
		UserBean bean = Util.getUserInfo(fdb);
		if(bean != null) {
			try {
				mRequestLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mNoLoginLayout.setVisibility(View.GONE);
				setDataToView(bean);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else {
			// Second and last attempt. Counting the delay in delayLoadUserDataFromDB, onResume can
			// take up to 600 ms to settle.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					UserBean bean = Util.getUserInfo(fdb);
					if(bean != null) {
						try {
							mRequestLayout.setVisibility(View.GONE);
							mScrollView.setVisibility(View.VISIBLE);
							mNoLoginLayout.setVisibility(View.GONE);
							setDataToView(bean);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						// Still no stored user, so the logged-out panel replaces both other
						// layouts.
						mRequestLayout.setVisibility(View.GONE);
						mScrollView.setVisibility(View.GONE);
						mNoLoginLayout.setVisibility(View.VISIBLE);
					}

				}
			}, 300);
		}
	}

	/**
	 * Defers the first database read by 300 ms. Each onResume posts a new runnable, and earlier
	 * ones are not cancelled.
	 */
	private void delayLoadUserDataFromDB(){
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadUserDataFromDB();
			}
		}, 300);
	}
	
	private void refreshUserInfo() {
		if(!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			String url = Util.getUrl("wake_current_user.php?access_token=" +  Variable.SETTING_USER_TOKEN, null);
			http.get(url , new AsyncHttpResponseHandler(){

				@Override
				public void onSuccess(final String t) {
					// A null activity means the fragment has left its host, so the reply is
					// dropped.
					if(getActivity() == null) {
						return;
					}
					// An error reply is recognised only by the substring "ErrorText" in the raw
					// text.
					if(!t.contains("ErrorText")) {
						// Parsing and saving run off the main thread and touch no view. The saved
						// user appears at the next loadUserDataFromDB.
						new Thread() {
							public void run() {
								UserBean bean = JsonUtil.getUserLoginInfo(t);
								if(bean != null){
									Util.saveUserInfo(fdb, bean, true);
								}
							}
						}.start();

					}else {
						// On a server error: toast the message, delete the stored user, then
						// reload. The reload finds no user, retries after 300 ms and ends on the
						// logged-out panel. Finally it broadcasts isOffLine. Any exception here is
						// swallowed, and the remaining steps are skipped.
						try {
							ErrorBean bean = JsonUtil.getErrorBean(t);
							showToast(bean.getErrorText());
							Util.clearUserInfo(mContext,fdb);
							loadUserDataFromDB();
							Intent it = new Intent("com.zenbefen.android.main.JPushReceive");
							it.putExtra("isOffLine", true);
							mContext.sendBroadcast(it);
						} catch (Exception e) {
						}
					}
				}

				// A network failure is ignored, so the page keeps showing whatever the database
				// holds.
				@Override
				public void onFailure(Throwable t, String strMsg) {

				}});
		}
	}
	
	private void setDataToView(UserBean bean) {
		this.bean = bean;
		mUserName.setText(bean.getUser_name());
		// Any value other than "m" gets the girl icon. A null sex throws here; the catch in
		// loadUserDataFromDB stops the fill, so the later fields keep their old text.
		if(bean.getSex().equals("m")) {
			mSexImg.setImageResource(R.drawable.boy_icon);
		}else {
			mSexImg.setImageResource(R.drawable.girl_icon);
		}
		mPhoneNum.setText(bean.getTelephone());
		mPayType.setText(bean.getPay_type() + "分");
		mFollowerNum.setText(bean.getFlowers_num());
		mRefusePayNum.setText(bean.getRefuse_pay_num());
		mRefusePayAppointNum.setText(bean.getRefuse_appoint_num());
		mEggNum.setText(bean.getEggs_num());
		mFailureAppointNum.setText(bean.getFail_appoint_num());
		mServiceTime.setText(bean.getService_stime() + "-" + bean.getService_etime());
		loader.displayImage(Util.getImageUrlByScreen(bean.getIndex_pic()),
				mUserImageView, options2);
		
		// Comma-separated photo ids saved in preferences. When nothing is saved, the default is
		// "".
		String data = mSharedPreferenceService.get("get_image_sort_url","");
		insertPhotoToHorizontalScrollView(JsonUtil.getImageList(bean.getPhoto_data()),data);
		// Clears the strip whenever photo data is empty, even if insertPhotoToHorizontalScrollView
		// returned early because the order was unchanged.
		if(TextUtils.isEmpty(bean.getPhoto_data())) {
			mImageContainer.removeAllViews();
		}
		// Each digit 1 to 7 found anywhere in the string adds its day label, always in order 1 to
		// 7. So "531" and "135" give the same text, and a repeated digit shows once. An empty
		// value leaves the previous text.
		if(!TextUtils.isEmpty(bean.getService_date())) {
			StringBuilder sb = new StringBuilder();
			if(bean.getService_date().contains("1")) {
				sb.append("一   ");
			}
			if(bean.getService_date().contains("2")) {
				sb.append("二   ");
			}
			if(bean.getService_date().contains("3")) {
				sb.append("三   ");
			}
			if(bean.getService_date().contains("4")) {
				sb.append("四   ");
			}
			if(bean.getService_date().contains("5")) {
				sb.append("五   ");
			}
			if(bean.getService_date().contains("6")) {
				sb.append("六   ");
			}
			if(bean.getService_date().contains("7")) {
				sb.append("日");
			}
			
			mServiceDate.setText(sb.toString());
		}
	}
	
	/**
	 * Rebuilds the photo strip in the saved id order, and each tile opens the photo viewer at its
	 * position.
	 */
	private void insertPhotoToHorizontalScrollView(List<PhotoBean> list,String data){
		// A null list empties the strip and leaves sort_data unchanged, so the next call with
		// photos redraws.
		if(list == null){
			mImageContainer.removeAllViews();
			return;
		}
		
		// The strip is rebuilt only when the saved order string differs from the one last drawn;
		// the list contents are not compared. After onCreateView sort_data is null, so the first
		// call always draws.
		if(data.equals(sort_data)){
			return;
		}else{
			// Reorder the photos by the comma-separated id order saved in preferences; without a
			// saved order they keep the server's order.
			if(!TextUtils.isEmpty(data)){
				List<PhotoBean> sortedList = new ArrayList<PhotoBean>();
				Map<String, PhotoBean> map = new HashMap<String, PhotoBean>();
				// Indexes photos by id; with duplicate ids, the later photo wins.
				for (PhotoBean bean : list) {
					map.put(bean.getId(), bean);
				}
				String[] ids = data.split(",");
				for (int i = 0; i < ids.length; i++) {
					// Ids with no matching photo add null entries, and photos missing from the
					// saved order are dropped. For example, photos a, b, c with order "c,a" become
					// [c, a].
					sortedList.add(map.get(ids[i]));
				}
				// The caller's list is replaced in place, so the click handlers below see the
				// reordered photos.
				list.clear();
				list.addAll(sortedList);
			}
			
			mImageContainer.removeAllViews();
			if(lp == null){
				lp = new LinearLayout.LayoutParams((int)(110 * Variable.DESITY),(int)(110 * Variable.DESITY));
				lp.leftMargin = (int) (6 * Variable.DESITY);
				lp.rightMargin = (int) (6 * Variable.DESITY);
			}
			for (int i = 0; i < list.size(); i++) {
				// A final copy of the loop index, so each click listener keeps its own position.
				final int index = i;
				PhotoBean bean = list.get(index);
				View view = mInflater.inflate(R.layout.horizontal_image_layout,null);
				RoundAngleImageView imageView = (RoundAngleImageView)view.findViewById(R.id.photo);
				loader.displayImage(Util.getImageUrlByScreen(bean.getImgUrl()), imageView,options);
				mImageContainer.addView(view, lp);
				imageView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						scanPhotoDetail(index,list);
					}
				});
			}
			// Records the order just drawn, so an identical order on the next fill skips the
			// rebuild.
			sort_data = data;
		}
		
	}
	
	/**
	 * Order string of the strip currently drawn; null means nothing has been drawn in this view.
	 */
	private String sort_data = null;
	private void scanPhotoDetail(int index,List<PhotoBean> list) {
		Intent intent = new Intent(getActivity(),PhotoDetailActivity.class);
		// The cast needs an ArrayList at run time, otherwise it throws ClassCastException.
		intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) list);
		intent.putExtra("index",index);
		getActivity().startActivity(intent);
	}
	
	/**
	 * Public entry for logging the user out from outside. It hides the profile, shows the
	 * logged-out panel and deletes the stored user, but leaves sort_data and the photo strip as
	 * they are.
	 */
	public void clearUserInfo() {
		bean = null;
		showToast(R.string.offline);
		mScrollView.setVisibility(View.GONE);
		mNoLoginLayout.setVisibility(View.VISIBLE);
		if(mRequestLayout.getVisibility() == View.VISIBLE) {
			mRequestLayout.setVisibility(View.GONE);
		}
		Util.clearUserInfo(mContext,fdb);
	}
	
}
