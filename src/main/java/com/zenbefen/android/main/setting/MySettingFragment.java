/*
 * Shows the signed-in user's profile and the links to account screens. It switches between three
 * areas: a no-login panel, the base class's mRequestLayout, and the scrolling profile.
 * refreshUserInfo fetches the current user with the token in Variable.SETTING_USER_TOKEN, parses
 * and saves it to the local database on a worker thread, then posts back through handler to reload
 * it from the database. onResume checks the token again and loads the stored user after 300 ms.
 * The views are always filled from the database copy, never straight from the response.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

/**
 * 我的设置界面
 */
public class MySettingFragment extends BaseFragment {

	private TextView				mUserName;		// 用户登录名
	private RoundAngleImageView		mUserImageView;	// 圆角用户头像
	private ImageView				mModifyUserInfo;// 修改用户信息按钮
	private ImageView				mSettingImageView;// 跳转到系统设置界面
	private ImageView				mSexImg;		// 用户性别图像
	private TextView				mFollowerNum;	// 用户关注的大咖数量
	private TextView				mRefusePayNum;	// 用户拒签数量
	private TextView				mEggNum;		// 用户获得的鸡蛋总数
	private TextView				mBeikeNum;		// 用户拥有的贝壳数量
	private TextView				mWhatIsBeike;   // 贝壳是什么
	private TextView                mPhoneNum;		// 用户绑定的手机号
	private RelativeLayout          mAboutUs,mModifyPhone,mSystemSetting;// 关于我们、修改手机号、系统设置跳转入口
	private LinearLayout			mNoLoginLayout;      // 未登录前的视图
	private LinearLayout			mHeaderLayout;		// 已登录后的头部视图区域
	private ScrollView				mScrollView;		    // 整个滚动视图区域
	/**
	 * Avatar URL last passed to setDataToView. The next bean is compared with it so an unchanged
	 * avatar is not fetched again; it starts null, so the first non-empty URL always loads.
	 */
	private String					cur_img_url;		// 用户当前的头像URL
	/**
	 * The worker thread in refreshUserInfo posts through this handler to reach its thread again
	 * before touching views; the delayed loads use it too.
	 */
	private Handler handler = new Handler();	    // 延迟加载用户信息
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initOptions(R.drawable.moren_touxiang_2x, 150);				
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mInflater = inflater;
		// Inflated without a parent, so no layout params are generated from container for the root
		// view.
		mContentView = inflater.inflate(R.layout.my_setting_layout, null);	
		initNoLoginViews();
		initHeaderViews();
		// initView must run before setListener, because the listeners attach to the fields it
		// looks up; refreshUserInfo comes last so the views exist when the response arrives.
		initView();
		setListener();		
		refreshUserInfo();
		return mContentView;
	}

	private void initHeaderViews(){
		mHeaderLeftIv = (ImageView) mContentView.findViewById(R.id.header_1_left);
		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});
	}
	/**
	 * 初始化视图
	 */
	private void initView() {
		mScrollView = (ScrollView) mContentView.findViewById(R.id.layout);
		mNoLoginLayout = (LinearLayout) mContentView.findViewById(R.id.no_login_layout);
		// mRequestLayout is inherited; this fragment only toggles it together with the scroll view
		// and the no-login panel.
		mRequestLayout =(LinearLayout) mContentView.findViewById(R.id.request_layout);
		mHeaderLayout = (LinearLayout) mContentView.findViewById(R.id.header_layout);
		mUserImageView = (RoundAngleImageView) mContentView.findViewById(R.id.user_img);
		mModifyUserInfo = (ImageView) mContentView.findViewById(R.id.modify_my_info);
		mSettingImageView = (ImageView) mContentView.findViewById(R.id.setting_img);
		
		mUserName = (TextView) mContentView.findViewById(R.id.user_name);
		mSexImg = (ImageView) mContentView.findViewById(R.id.gender_img);
		mPhoneNum = (TextView) mContentView.findViewById(R.id.phone_num);
		mFollowerNum = (TextView) mContentView.findViewById(R.id.followers_num);
		mRefusePayNum = (TextView) mContentView.findViewById(R.id.refuse_pay_num);
		mEggNum = (TextView) mContentView.findViewById(R.id.eggs_num);
		mBeikeNum = (TextView) mContentView.findViewById(R.id.beike_num);
		mWhatIsBeike = (TextView) mContentView.findViewById(R.id.what_is_beike);
		
		mAboutUs = (RelativeLayout) mContentView.findViewById(R.id.about_us);
		mModifyPhone = (RelativeLayout) mContentView.findViewById(R.id.modify_phone);
		mSystemSetting = (RelativeLayout) mContentView.findViewById(R.id.system_setting);	
	}
	
	/**
	 * 设置按钮监听事件
	 */
	private void setListener()
	{         
		mModifyUserInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
					showToast("请先登录");
					return;
				}
			}
		});
		
		// 跳转到系统设置界面
		mSettingImageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(mContext,SystemSettingActivity.class));
			}
		});
		
		// 跳转到贝壳介绍界面
		mWhatIsBeike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page path is appended to Constants.API_HOST and handed to WebActivity under
				// the "url" extra key.
				String url = Constants.API_HOST + "html5/wake_about_beike.html";
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", url);
				getActivity().startActivity(intent);			
			}
		});
		
		// 点击跳转到用户信息界面
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(mContext, UserInfoActivity.class);
					getActivity().startActivity(intent);
			}
		});
		
		// 点击跳转到关于我们
		mAboutUs.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(),AboutUsActivity.class));
			}
		});
		
		// 修改手机号
		mModifyPhone.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(),ReceviceResetPhoneActivity.class));
			}
		});
		
		// 点击跳转到系统设置
		mSystemSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(mContext,SystemSettingActivity.class));
			}
		});
	}
	
	/**
	 * 登录后重新加载数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A token present while the no-login panel is still visible means a login happened since
		// it was shown. The no-login panel is swapped for mRequestLayout until the delayed
		// database load shows the profile.
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN) &&( mNoLoginLayout.getVisibility() == View.VISIBLE)) {
			if (mRequestLayout.getVisibility() == View.GONE) {
				mRequestLayout.setVisibility(View.VISIBLE);
			}
			mNoLoginLayout.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			// The load waits 300 ms. If nothing is stored yet, loadUserDataFromDB waits another
			// 300 ms, so the profile can appear about 600 ms after resume.
			delayLoadUserFromDB();
		}else {
			mRequestLayout.setVisibility(View.GONE);
			mScrollView.setVisibility(View.GONE);
			mNoLoginLayout.setVisibility(View.VISIBLE);
			// Scroll is reset so the profile starts at the top the next time it is shown.
			mScrollView.scrollTo(0, 0);
		}
	}
	
	/**
	 * 从数据库中获取用户信息
	 */
	private void loadUserDataFromDB() {
		// A null result means no user is stored; the else branch handles that case.
		UserBean bean =Util.getUserInfo(fdb); // 查找本地数据库中是否存在用户的信息
		if (bean != null) {
			try {
				mRequestLayout.setVisibility(View.GONE);
				mScrollView.setVisibility(View.VISIBLE);
				mNoLoginLayout.setVisibility(View.GONE);
				setDataToView(bean);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else {
			// A single retry after 300 ms. If the database still holds no user, the screen falls
			// back to the no-login panel and no further polling happens.
			handler.postDelayed(new Runnable() {				
				@Override
				public void run() {
					UserBean bean = Util.getUserInfo(fdb);
					if (bean != null) {
						try {
							mRequestLayout.setVisibility(View.GONE);
							mScrollView.setVisibility(View.VISIBLE);
							mNoLoginLayout.setVisibility(View.GONE);
							setDataToView(bean);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else {
						mRequestLayout.setVisibility(View.GONE);
						mScrollView.setVisibility(View.GONE);
						mNoLoginLayout.setVisibility(View.VISIBLE);
					}
				}
			}, 300);
		}
	}
	
	/**
	 * 延迟加载用户信息
	 */
	private void delayLoadUserFromDB() {
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadUserDataFromDB();
			}
		}, 300);
	}
	
	/**
	 * 刷新用户信息
	 */
	private void refreshUserInfo() {
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			// The token is sent in the query string of a GET request; nothing is sent when there
			// is no token.
			String url = Util.getUrl("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN, null);
			http.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String content) {
					// A null activity means the fragment is no longer attached, so the response is
					// dropped.
					if (getActivity() != null) {
						// Any body containing the text "ErrorText" counts as an error response;
						// anything else is parsed as user JSON.
						if (!content.contains("ErrorText")) {  // 服务器返回正常数据
							// Parsing and saving run off the main thread. handler.post then
							// returns to the handler's thread, where loadUserDataFromDB reads back
							// the row just saved.
							new Thread(){
								@Override
								public void run() {
									UserBean bean = JsonUtil.getUserLoginInfo(content);
									if (bean != null) {
										Util.saveUserInfo(fdb, bean, true);
										handler.post(new Runnable() {
											@Override
											public void run() {
												loadUserDataFromDB();
											}
										});
									}
								}
							}.start();
						}else {  
							try {
								ErrorBean bean = JsonUtil.getErrorBean(content);
								showToast(bean.getErrorText());
								// After a server error the stored user is cleared. The reload that
								// follows finds nothing, schedules its retry and ends on the
								// no-login panel; any exception here is swallowed and the screen
								// stays as it was.
								Util.clearUserInfo(mContext, fdb);
								loadUserDataFromDB();
							} catch (Exception e) {
							}			
						}
					}
				}				
				@Override
				public void onFailure(Throwable throwable, String strMsg) {}
			});
		}
	}
	
	/**
	 * 在view上设置数据
	 * 
	 * @param bean
	 */
	private void setDataToView(UserBean bean){
		mUserName.setText(bean.getUser_name());
		// Every value other than "m" gets the girl icon.
		if (bean.getSex().equals("m")) {
			mSexImg.setImageResource(R.drawable.boy_icon);
		}else {
			mSexImg.setImageResource(R.drawable.girl_icon);
		}	
		mPhoneNum.setText(bean.getTelephone());
		mFollowerNum.setText(bean.getFlowers_num());
		mRefusePayNum.setText(bean.getRefuse_pay_num());
		mEggNum.setText(bean.getEggs_num());
		// A beike count of "12" is shown as "12 贝壳".
		mBeikeNum.setText(bean.getBeike_num() + " 贝壳");
		// The image loader runs only for a non-empty URL that differs from the previous one.
		// Calling this twice with the same URL loads the image once.
		if (!TextUtils.isEmpty(bean.getIndex_pic()) && !bean.getIndex_pic().equals(cur_img_url)) {
			loader.displayImage(Util.getImageUrlByScreen(bean.getIndex_pic()), mUserImageView, options);
		}
		if (TextUtils.isEmpty(bean.getIndex_pic())) {
			mUserImageView.setImageResource(R.drawable.moren_touxiang_2x);
		}
		// An empty URL is recorded as well, so a later non-empty URL is always treated as a
		// change.
		cur_img_url = bean.getIndex_pic();
	}
	
	/**
	 * 用户登出后，清除内存和数据库中的用户信息
	 */
	public void clearUserInfo(){
		showToast(R.string.offline);
		// The views are hidden first; the stored user is then wiped through Util.clearUserInfo.
		mScrollView.setVisibility(View.GONE);
		mNoLoginLayout.setVisibility(View.VISIBLE);
		if (mRequestLayout.getVisibility() == View.VISIBLE) {
			mRequestLayout.setVisibility(View.GONE);
		}
		Util.clearUserInfo(mContext, fdb);
	}
	
	
}
