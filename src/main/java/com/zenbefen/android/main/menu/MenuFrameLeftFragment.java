/*
 * Drives the left sliding-menu panel, which flips between two role screens: a find-guest screen
 * with three rows and a wake-him screen with three rows or a become-wake-man prompt. Row clicks
 * open a page through BaseActivity.changeBaseFragment, remember it per role, and 500 ms later swap
 * each row between its plain view and its "2" view. A role switch starts a RotateAnimation on the
 * content view, and its interpolatedTime callback swaps the screens once progress passes 0.5. At
 * the same time a TransitionDrawable fades the background view inserted behind the menu, and an
 * 800 ms delayed task shows the remembered page of the new role. The host activity can call
 * switchMenu to match the panel to a page it already shows, and onDestroy drops pending delayed
 * tasks.
 */
package com.zenbefen.android.main.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.component.RotateAnimation;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.UserInfoActivity;
import com.zenbefen.android.main.setting.WakeUpSettingActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;
import com.brarivan.lib.SlidingMenu;

import java.util.List;

public class MenuFrameLeftFragment extends BaseFragment implements View.OnClickListener ,RotateAnimation.InterpolatedTimeListener {

	
	private RelativeLayout	mFindWakemanLayout;//找唤醒   界面
	private RoundAngleImageView mUserImageView;//用户头像
	
	private TextView		mWakeHimTextView;//唤醒他
	/**
	 * Each row comes as a pair, a plain layout and a "2" layout; showModule swaps them so that
	 * only the row at the chosen position shows its "2" view.
	 */
	private LinearLayout	mSelectWakeupManLayout, mSelectWakeupManLayout2;//  选择唤醒人
	private LinearLayout	mBeWakeupHistoryLayout, mBeWakeupHistoryLayout2;//唤醒我的
	private LinearLayout	mMySettingLayout, mMySettingLayout2;
	
	private RelativeLayout	mWakeupHimLayout;// 	你被唤醒   界面
	private LinearLayout	mHasBecomeWakeupManLayout;//已经成为唤醒人 
	private TextView		mFindWakemanTextView;//找唤醒人
	private ImageView	mUserImageView2;//用户头像
	private LinearLayout	mWakeupHistoryLayout, mWakeupHistoryLayout2;//唤醒记录
	private LinearLayout	mWakeupMessageLayout, mWakeupMessageLayout2;//唤醒消息
	private LinearLayout	mWakeManSettingLayout, mWakeManSettingLayout2;//设置
	
	private View	mBecomeWakeManView;//成为唤醒人   界面
	private LinearLayout	mBecomeWakeManLayout;//成为唤醒人
	
	private LinearLayout.LayoutParams lp;
	/**
	 * Created with the fragment, so every posted task runs on that thread's looper; the row swaps
	 * and the page switch after a role change both go through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Only the one-argument constructor sets this; with the no-argument constructor it stays null,
	 * so addView in initViews throws, the exception is caught and logged, and the background view
	 * is never attached.
	 */
	private SlidingMenu mMenu;
	
	/**
	 * Set true when a role switch starts and cleared by interpolatedTime after it swaps the
	 * screens, so the swap happens once per animation even though the callback fires on every
	 * frame.
	 */
	private boolean isAnimFinish = false;
	/**
	 * True while the find-guest screen is shown; showModule, startSwitchRole and the delayed page
	 * task read it to know which role's rows and page apply.
	 */
	private boolean isFindGuest = true;
	
	private View mMenuBGView;
	
	/**
	 * td1 fades from bg2 to bg1 and td2 fades from bg1 to bg2, because startTransition moves from
	 * the first layer to the second.
	 */
	private TransitionDrawable td1,td2;
	
	/**
	 * The last page opened in each role, so that switching roles back returns to it; module_id1
	 * serves the find-guest role and module_id2 the wake-him role.
	 */
	private String module_id1 = Constants.SELECT_WAKEUP_MAN , module_id2 = Constants.WAKEUP_HISTORY;
	/**
	 * The avatar URLs last sent to the loader; loadUserImageView compares against them so that a
	 * resume reloads an image only when its URL changed.
	 */
	private String url1 = "", url2 = "";
	
	public MenuFrameLeftFragment(){}
	public MenuFrameLeftFragment(SlidingMenu menu){
		mMenu = menu;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initOptions(R.drawable.zhuce_touxiang_2x, 150);
		
		// Both transitions are built once here from the same two backgrounds in opposite order and
		// are reused on every role switch; startTransition restarts each from its first layer.
		td1 = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.menu_left_bg2), getResources().getDrawable(R.drawable.menu_left_bg1)});
		td2 = new TransitionDrawable(new Drawable[] {getResources().getDrawable(R.drawable.menu_left_bg1), getResources().getDrawable(R.drawable.menu_left_bg2)});
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState){
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.menu_frame_left_layout,null);
		// Top and bottom padding are each about a tenth of Variable.HEIGHT minus 8 times
		// Variable.DESITY. For example, HEIGHT 1920 gives (int)191.99998 = 191, and DESITY 3 gives
		// 24, so the padding is 167.
		mContentView.setPadding(0, (int)(Variable.HEIGHT*0.099999994f)-(int)(Variable.DESITY*8), 0, (int)(Variable.HEIGHT*0.099999994f)-(int)(Variable.DESITY*8));
		initViews();
		return mContentView;
	}
	
	private void initViews(){
		lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(Variable.HEIGHT*0.07));
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.topMargin = (int)(Variable.DESITY*5);
		lp.bottomMargin = (int)(Variable.DESITY*5);
		try {
			// The plain background view is inserted at index 0 of the sliding menu, so it sits
			// beneath the menu's other children; startSwitchRole and switchMenu later change its
			// background.
			mMenuBGView = new View(mContext);
			mMenuBGView.setBackgroundResource(R.drawable.menu_left_bg1);
			
			mMenu.addView(mMenuBGView, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		mFindWakemanLayout = (RelativeLayout)mContentView.findViewById(R.id.find_wakeup_man_layout);
		mWakeHimTextView = (TextView)mContentView.findViewById(R.id.wakeup_him);
		mUserImageView = (RoundAngleImageView)mContentView.findViewById(R.id.user_img);
		mSelectWakeupManLayout = (LinearLayout)mContentView.findViewById(R.id.select_wakeup_man_layout);
		mSelectWakeupManLayout2 = (LinearLayout)mContentView.findViewById(R.id.select_wakeup_man_layout2);
		mBeWakeupHistoryLayout = (LinearLayout)mContentView.findViewById(R.id.be_wakeup_history_layout);
		mBeWakeupHistoryLayout2 = (LinearLayout)mContentView.findViewById(R.id.be_wakeup_history_layout2);
		mMySettingLayout = (LinearLayout)mContentView.findViewById(R.id.my_setting_layout);
		mMySettingLayout2 = (LinearLayout)mContentView.findViewById(R.id.my_setting_layout2);
		
		mWakeupHimLayout = (RelativeLayout)mContentView.findViewById(R.id.wakeup_him_layout);
		mHasBecomeWakeupManLayout = (LinearLayout)mContentView.findViewById(R.id.has_become_wakeup_man);
		mFindWakemanTextView = (TextView)mContentView.findViewById(R.id.find_wakeup_man);
		mUserImageView2 = (ImageView)mContentView.findViewById(R.id.user_img2);
		mWakeupHistoryLayout = (LinearLayout)mContentView.findViewById(R.id.wakeup_history_layout);
		mWakeupHistoryLayout2 = (LinearLayout)mContentView.findViewById(R.id.wakeup_history_layout2);
		mWakeupMessageLayout = (LinearLayout)mContentView.findViewById(R.id.wakeup_message_layout);
		mWakeupMessageLayout2 = (LinearLayout)mContentView.findViewById(R.id.wakeup_message_layout2);
		mWakeManSettingLayout = (LinearLayout)mContentView.findViewById(R.id.wakeup_man_setting_layout);
		mWakeManSettingLayout2 = (LinearLayout)mContentView.findViewById(R.id.wakeup_man_setting_layout2);
		
		mBecomeWakeManView = mContentView.findViewById(R.id.become_wakeup_man_layout);
		mBecomeWakeManLayout = (LinearLayout)mContentView.findViewById(R.id.become_wakeup_man);
		
		// The plain and "2" view of each row share one onClick case, so a click works whichever of
		// the pair is visible.
		mUserImageView.setOnClickListener(this);
		mUserImageView2.setOnClickListener(this);
		mSelectWakeupManLayout.setOnClickListener(this);
		mSelectWakeupManLayout2.setOnClickListener(this);
		mBeWakeupHistoryLayout.setOnClickListener(this);
		mBeWakeupHistoryLayout2.setOnClickListener(this);
		mMySettingLayout.setOnClickListener(this);
		mMySettingLayout2.setOnClickListener(this);
		mWakeupHistoryLayout.setOnClickListener(this);
		mWakeupHistoryLayout2.setOnClickListener(this);
		mWakeupMessageLayout.setOnClickListener(this);
		mWakeupMessageLayout2.setOnClickListener(this);
		mWakeManSettingLayout.setOnClickListener(this);
		mWakeManSettingLayout2.setOnClickListener(this);
		mWakeHimTextView.setOnClickListener(this);
		mFindWakemanTextView.setOnClickListener(this);
		mBecomeWakeManLayout.setOnClickListener(this);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads both avatars on every resume, which picks up changes made while another activity
		// was in front; the URL checks keep unchanged images from reloading.
		loadUserImageView();
	}
	
	/**
	 * Chooses the animation for the current switch: 0 runs animationDec and 1 runs animationInc.
	 */
	int ROTATE = 0;//0 自画像  1 唤醒人画像
	
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.user_img:
			// Tapping the avatar opens the login screen when no user token is stored, and the
			// user-info screen otherwise.
			if (TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
				mContext.startActivity(new Intent(mContext, LoginActivity.class));
			}else {
				mContext.startActivity(new Intent(mContext, UserInfoActivity.class));
			}
			
			break;
		case R.id.select_wakeup_man_layout:
		case R.id.select_wakeup_man_layout2:
			// A find-guest row opens its page, stores it in module_id1 for later role switches,
			// and marks its row after 500 ms. Because the marking is delayed, its order relative
			// to the page change here has no effect.
			goWhichFragment(Constants.SELECT_WAKEUP_MAN);
			module_id1 = Constants.SELECT_WAKEUP_MAN;
			delayShowModule(1);
			break;
		case R.id.be_wakeup_history_layout:
		case R.id.be_wakeup_history_layout2:
			delayShowModule(2);
			goWhichFragment(Constants.BE_WAKEUP_HISTORY);
			module_id1 = Constants.BE_WAKEUP_HISTORY;
			break;
		case R.id.my_setting_layout:
		case R.id.my_setting_layout2:
			delayShowModule(3);
			goWhichFragment(Constants.MY_SETTING);
			module_id1 = Constants.MY_SETTING;
			break;
			
		case R.id.wakeup_him:
		case R.id.find_wakeup_man:
			// A role switch needs a stored user token; without one the login screen opens and the
			// panel stays as it is.
			if (TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
				mContext.startActivity(new Intent(mContext, LoginActivity.class));
			}else {
				startSwitchRole();
			}
			break;
			
		case R.id.become_wakeup_man:
			// The become page is opened but not stored in module_id2, so module_id2 keeps the last
			// page of the wake-him role.
			goWhichFragment(Constants.BECOME_WAKEUP_MAN);
			break;
			
		case R.id.user_img2:
			// Unlike the first avatar, this one opens WakeUpSettingActivity without checking for a
			// token.
			Intent intent = new Intent(mContext, WakeUpSettingActivity.class);
			mContext.startActivity(intent);
			
			break;
		case R.id.wakeup_history_layout:
		case R.id.wakeup_history_layout2:
			delayShowModule(1);
			goWhichFragment(Constants.WAKEUP_HISTORY);
			module_id2 = Constants.WAKEUP_HISTORY;
			break;
		case R.id.wakeup_message_layout:
		case R.id.wakeup_message_layout2:
			delayShowModule(2);
			goWhichFragment(Constants.WAKEUP_MESSAGE);
			module_id2 = Constants.WAKEUP_MESSAGE;
			break;
		case R.id.wakeup_man_setting_layout:
		case R.id.wakeup_man_setting_layout2:
			delayShowModule(3);
			goWhichFragment(Constants.WAKEUP_MAN_SETTING);
			module_id2 = Constants.WAKEUP_MAN_SETTING;
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Both helpers cast the host to BaseActivity, so this fragment must be attached to one.
	 * goWhichFragment passes true and showWhichFragment passes false; row clicks use the first,
	 * and role switches and switchToWakeUpMan use the second.
	 */
	private void goWhichFragment(String module_id) {
		((BaseActivity)getActivity()).changeBaseFragment(null, module_id, true);
	}
	
	private void showWhichFragment(String module_id) {
		((BaseActivity)getActivity()).changeBaseFragment(null, module_id, false);
	}

	public void loadUserImageView(){
		
		try {
			// The first call, with url1 still empty, always loads the avatar; later calls load it
			// only when Variable.SETTING_USER_AVATAR differs. For example, with url1 "a", an
			// avatar of "a" skips loading, while an avatar of "b" loads and stores "b".
			if (TextUtils.isEmpty(url1)) {
				loader.displayImage(Util.getImageUrlByScreen(Variable.SETTING_USER_AVATAR), mUserImageView, options);
			}else {
				if (!url1.equals(Variable.SETTING_USER_AVATAR)) {
					loader.displayImage(Util.getImageUrlByScreen(Variable.SETTING_USER_AVATAR), mUserImageView, options);
				}
			}
			url1 = Variable.SETTING_USER_AVATAR;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		try {
			// The preference holds a comma-separated list of ids, and only the first id is used.
			// It picks the photo in Variable.PHOTO_DATA whose id matches; with no match the image
			// and url2 stay unchanged, and parse errors are caught and logged.
			String [] array = mSharedPreferenceService.get("get_image_sort_url", "").split(",");
			
			List<PhotoBean> images = JsonUtil.getImageList(Variable.PHOTO_DATA);
			for(PhotoBean bean:images){
				if(array[0].equals(bean.getId())){
					try {
						if (TextUtils.isEmpty(url2)) {
							loader.displayImage(Util.getImageUrlByScreen(bean.getImgUrl()), mUserImageView2, options);
						}else {
							if (!url2.equals(bean.getImgUrl())) {
								loader.displayImage(Util.getImageUrlByScreen(bean.getImgUrl()), mUserImageView2, options);
							}
						}
						url2 = bean.getImgUrl();
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Stops at the first matching photo, so a duplicate id later in the list is
					// ignored.
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void startSwitchRole(){
		isAnimFinish = true;
		
		// Both animations are created on the first switch, with the pivot at the content view's
		// centre at that moment; later size changes do not move the pivot.
		if (animationDec == null) {
			float centerX = mContentView.getWidth() / 2.0f;
			float centerY = mContentView.getHeight() / 2.0f;
			animationDec = new RotateAnimation(centerX, centerY, false);
			animationDec.setInterpolatedTimeListener(this);
			animationDec.setFillAfter(true);
		}
		if (animationInc == null) {
			float centerX = mContentView.getWidth() / 2.0f;
			float centerY = mContentView.getHeight() / 2.0f;
			animationInc = new RotateAnimation(centerX, centerY, true);
			animationInc.setInterpolatedTimeListener(this);
			animationInc.setFillAfter(true);
		}

			// isFindGuest still holds the role being left here. Leaving find-guest sets ROTATE to
			// 1 and fades to bg2; leaving the other role fades back to bg1. Both fades take 1000
			// ms.
			if(isFindGuest){
				ROTATE = 1;
				mMenuBGView.setBackgroundDrawable(td2);
				if (td2 != null) {
					td2.startTransition(1000);
				}
			}else{
				ROTATE = 0;
				mMenuBGView.setBackgroundDrawable(td1);
				if (td1 != null) {
					td1.startTransition(1000);
				}
			}
			
		// The fade above and the rotation start together. The screens themselves are swapped
		// later, by interpolatedTime.
		mContentView.startAnimation(ROTATE == 0 ? animationDec : animationInc);
		
		// The task reads isFindGuest when it runs, 800 ms later, so it relies on interpolatedTime
		// having swapped the role by then. The new find-guest role shows module_id1. The wake-him
		// role shows module_id2 when SETTING_IS_WAKE is "1", and the become page otherwise.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if (isFindGuest) {
					showWhichFragment(module_id1);
				}else {
					if ("1".equals(Variable.SETTING_IS_WAKE)) {
						showWhichFragment(module_id2);
					}else {
						showWhichFragment(Constants.BECOME_WAKEUP_MAN);
					}
				}
			}
		}, 800);
		
	}
	
	
	private RotateAnimation animationDec;
	private RotateAnimation animationInc;
	
	
	@Override
	public void interpolatedTime(float interpolatedTime) {
		if(isAnimFinish){
			if(interpolatedTime > 0.5f){
				if (mFindWakemanLayout.getVisibility() == View.GONE) {
					mFindWakemanLayout.setVisibility(View.VISIBLE);
					mWakeupHimLayout.setVisibility(View.GONE);
					isFindGuest = true;
				}else {
					mFindWakemanLayout.setVisibility(View.GONE);
					mWakeupHimLayout.setVisibility(View.VISIBLE);
					// In the wake-him screen, SETTING_IS_WAKE "1" shows the become-wake-man block
					// hidden and the has-become block visible, and any other value does the
					// reverse; the visibility checks skip changes that are already in place.
					if("1".equals(Variable.SETTING_IS_WAKE)){
						if (mHasBecomeWakeupManLayout.getVisibility() == View.GONE) {
							mHasBecomeWakeupManLayout.setVisibility(View.VISIBLE);
							mBecomeWakeManView.setVisibility(View.GONE);
						}
					}else {
						if (mHasBecomeWakeupManLayout.getVisibility() == View.VISIBLE) {
							mHasBecomeWakeupManLayout.setVisibility(View.GONE);
							mBecomeWakeManView.setVisibility(View.VISIBLE);
						}
					}
					
					isFindGuest = false;
				}
				isAnimFinish = false;
			}
		}
	}
	
	
	/**
	 * 延迟500毫秒后切换菜单项的选中状态
	 * @param position
	 */
	private void delayShowModule(final int position){
		// Posting through handler lets onDestroy cancel a pending swap, and the delay lets the
		// page change from the click start first.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				showModule(position);
			}
		}, 500);
	}
	
	
	/**
	 * Positions 1 to 3 map to the rows of the role shown when the task runs, and any other value
	 * changes nothing. For example, position 2 in find-guest shows the plain select row, the
	 * be-woken history "2" view and the plain setting row.
	 */
	private void showModule(int position){
		if (isFindGuest) {
			switch (position) {
			case 1:
				if (mSelectWakeupManLayout.getVisibility() == View.VISIBLE) {
					mSelectWakeupManLayout2.setVisibility(View.VISIBLE);
					mSelectWakeupManLayout.setVisibility(View.GONE);
				}
				if (mBeWakeupHistoryLayout.getVisibility() == View.GONE) {
					mBeWakeupHistoryLayout2.setVisibility(View.GONE);
					mBeWakeupHistoryLayout.setVisibility(View.VISIBLE);
				}
				if (mMySettingLayout.getVisibility()==View.GONE) {
					mMySettingLayout2.setVisibility(View.GONE);
					mMySettingLayout.setVisibility(View.VISIBLE);
				}
				
				break;
			case 2:
				if (mSelectWakeupManLayout.getVisibility() == View.GONE) {
					mSelectWakeupManLayout2.setVisibility(View.GONE);
					mSelectWakeupManLayout.setVisibility(View.VISIBLE);
				}
				if (mBeWakeupHistoryLayout.getVisibility() == View.VISIBLE) {
					mBeWakeupHistoryLayout2.setVisibility(View.VISIBLE);
					mBeWakeupHistoryLayout.setVisibility(View.GONE);
				}
				if (mMySettingLayout.getVisibility()==View.GONE) {
					mMySettingLayout2.setVisibility(View.GONE);
					mMySettingLayout.setVisibility(View.VISIBLE);
				}
				
				break;
			case 3:
				if (mSelectWakeupManLayout.getVisibility() == View.GONE) {
					mSelectWakeupManLayout2.setVisibility(View.GONE);
					mSelectWakeupManLayout.setVisibility(View.VISIBLE);
				}
				if (mBeWakeupHistoryLayout.getVisibility() == View.GONE) {
					mBeWakeupHistoryLayout2.setVisibility(View.GONE);
					mBeWakeupHistoryLayout.setVisibility(View.VISIBLE);
				}
				if (mMySettingLayout.getVisibility()==View.VISIBLE) {
					mMySettingLayout2.setVisibility(View.VISIBLE);
					mMySettingLayout.setVisibility(View.GONE);
				}
				
				break;
			default:
				break;
			}
		}else {
			// Same scheme for the wake-him rows: 1 is history, 2 is messages and 3 is settings.
			switch (position) {
				case 1:
					if (mWakeupHistoryLayout.getVisibility() == View.VISIBLE) {
						mWakeupHistoryLayout2.setVisibility(View.VISIBLE);
						mWakeupHistoryLayout.setVisibility(View.GONE);
					}
					if (mWakeupMessageLayout.getVisibility() == View.GONE) {
						mWakeupMessageLayout2.setVisibility(View.GONE);
						mWakeupMessageLayout.setVisibility(View.VISIBLE);
					}
					if (mWakeManSettingLayout.getVisibility()==View.GONE) {
						mWakeManSettingLayout2.setVisibility(View.GONE);
						mWakeManSettingLayout.setVisibility(View.VISIBLE);
					}
					
					break;
				case 2:
					if (mWakeupHistoryLayout.getVisibility() == View.GONE) {
						mWakeupHistoryLayout2.setVisibility(View.GONE);
						mWakeupHistoryLayout.setVisibility(View.VISIBLE);
					}
					if (mWakeupMessageLayout.getVisibility() == View.VISIBLE) {
						mWakeupMessageLayout2.setVisibility(View.VISIBLE);
						mWakeupMessageLayout.setVisibility(View.GONE);
					}
					if (mWakeManSettingLayout.getVisibility()==View.GONE) {
						mWakeManSettingLayout2.setVisibility(View.GONE);
						mWakeManSettingLayout.setVisibility(View.VISIBLE);
					}
					
					break;
				case 3:
					if (mWakeupHistoryLayout.getVisibility() == View.GONE) {
						mWakeupHistoryLayout2.setVisibility(View.GONE);
						mWakeupHistoryLayout.setVisibility(View.VISIBLE);
					}
					if (mWakeupMessageLayout.getVisibility() == View.GONE) {
						mWakeupMessageLayout2.setVisibility(View.GONE);
						mWakeupMessageLayout.setVisibility(View.VISIBLE);
					}
					if (mWakeManSettingLayout.getVisibility()==View.VISIBLE) {
						mWakeManSettingLayout2.setVisibility(View.VISIBLE);
						mWakeManSettingLayout.setVisibility(View.GONE);
					}
					
					break;

				default:
					break;
				}
		}
	}
	
	/**
	 * 根据显示fragment切换menu界面   以及菜单图片
	 * 
	 * @param isFindGuest   true 找唤醒人界面     false 唤醒他界面
	 */
	public void switchMenu(String module_id, boolean isFindGuest){

		// Unlike startSwitchRole, this sets the background and screens at once, with no fade or
		// rotation. module_id is remembered in module_id1 for find-guest, and in module_id2 only
		// when SETTING_IS_WAKE is "1".
		if (isFindGuest) {
			mMenuBGView.setBackgroundResource(R.drawable.menu_left_bg1);
			mFindWakemanLayout.setVisibility(View.VISIBLE);
			mWakeupHimLayout.setVisibility(View.GONE);
			this.isFindGuest =  true;
			module_id1 = module_id;
		}else {
			mMenuBGView.setBackgroundResource(R.drawable.menu_left_bg2);
			mFindWakemanLayout.setVisibility(View.GONE);
			mWakeupHimLayout.setVisibility(View.VISIBLE);
			if ("1".equals(Variable.SETTING_IS_WAKE)) {
				if (mHasBecomeWakeupManLayout.getVisibility() == View.GONE) {
					mHasBecomeWakeupManLayout.setVisibility(View.VISIBLE);
					mBecomeWakeManView.setVisibility(View.GONE);
				}
				module_id2 = module_id;
			}else {
				if (mHasBecomeWakeupManLayout.getVisibility() == View.VISIBLE) {
					mHasBecomeWakeupManLayout.setVisibility(View.GONE);
					mBecomeWakeManView.setVisibility(View.VISIBLE);
				}
			}
			this.isFindGuest = false;
		}
		
		// Each position pairs one page id from each role. For example, WAKEUP_MESSAGE maps to 2;
		// an id outside these six, such as BECOME_WAKEUP_MAN, leaves the rows as they are.
		if(module_id.equals(Constants.SELECT_WAKEUP_MAN) || module_id.equals(Constants.WAKEUP_HISTORY)){
			delayShowModule(1);
		}else if(module_id.equals(Constants.BE_WAKEUP_HISTORY) || module_id.equals(Constants.WAKEUP_MESSAGE)){
			delayShowModule(2);
		}else if(module_id.equals(Constants.MY_SETTING) || module_id.equals(Constants.WAKEUP_MAN_SETTING)){
			delayShowModule(3);
		}
	}
	
	public void switchToWakeUpMan(){
		// Acts only while the become prompt is visible and SETTING_IS_WAKE has turned "1". It then
		// shows the remembered wake-him page and replaces the prompt with the has-become block;
		// otherwise it does nothing.
		if(mBecomeWakeManView.getVisibility() == View.VISIBLE && "1".equals(Variable.SETTING_IS_WAKE)){
			showWhichFragment(module_id2);
			mHasBecomeWakeupManLayout.setVisibility(View.VISIBLE);
			mBecomeWakeManView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * The delayed page and row switches of a role change go with the menu.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Passing null removes every pending task, both the 500 ms row swaps and the 800 ms page
		// switch, so none runs against a destroyed fragment.
		handler.removeCallbacksAndMessages(null);
	}

}
