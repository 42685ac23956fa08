/*
 * Shows the signed-in user's profile and account actions, or a login and register prompt when no
 * token is held. onCreateView inflates the layout, looks up the views and attaches click handlers.
 * onResume waits 300 ms, shows the user cached in the local database, then asks the server for the
 * current user and rebinds the views when the reply arrives. setDataToView fills both profile
 * panels and the photo strip, and it stores the bean that the photo, info and share buttons read.
 * Logging out, or an error reply during refresh, clears the stored user and reloads from the
 * database so the screen follows the cleared state.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.PhotoDetailActivity;
import com.zenbefen.android.main.share.ShareActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.MyHorizontalScrollView;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class SettingFragment extends BaseFragment {
	private RadioGroup mRadioGroup;
	private RadioButton mRadioButton1;
	private RadioButton mRadioButton2;
	private LinearLayout mRequestLayout;
	private RoundAngleImageView mUserImageView;
	private ImageView mSexImageView;

	private ScrollView mLayout1;
	private ScrollView mLayout2;
	private ImageView mRegisterImageView;
	private ImageView mLoginImageView;
	
	private TextView mTitle;
	private TextView mPhoneNum;
	private TextView mUserName;
	private TextView mUserBrief;
	private TextView mFollowersNum;
	private TextView mRefusePayNum;
	private TextView mEggsNum;
	private TextView mBeikeNum;
	private TextView mWhatIsBeike;
	private Button mModifyPhone;
	private Button mModifyPhoto;
	private Button mModifyInfo;
	private Button mResetPassWord;
	private Button mLogout;
	private LinearLayout mNoLoginLayout;
	/**
	 * options loads the avatar, with the default head image as stub, empty-URI and failure
	 * placeholder; options2 loads strip photos with a default picture in the same three roles.
	 * Both are built once in onCreate and reused for every bind.
	 */
	private DisplayImageOptions options, options2;
	/**
	 * Last user passed to setDataToView; the photo, info and share click handlers read it at click
	 * time, not when the listeners are attached.
	 */
	private UserBean bean;
	private MyHorizontalScrollView myHorizontalScrollView;
	private LinearLayout mImageContainer;

	private TextView mPayType;
	private TextView mBrief;
	private ImageView mSexImg;
	private TextView num1, num2, num3, num4, num5;
	private TextView appoint_time;
	private TextView mMonday, mTuesday, mWednesday, mThursday, mFriday,
			mSaturday, mSunday;
	private TextView mUserName2;
	/**
	 * Layout params shared by every strip thumbnail, created on first use and reused for all later
	 * binds.
	 */
	private LinearLayout.LayoutParams lp;
	private Button mEditButton;
	private Button mShareButton;
	private Button mBlackListButton;

	private MyProgressDialog myProgressDialog;
	
	/**
	 * Bound to the looper of the thread that creates the fragment; the delayed resume work and the
	 * rebind posted from the parse thread in refreshUserInfo both run there, so views are only
	 * touched on that thread.
	 */
	private Handler handler=new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// RGB_565 stores pixels without alpha at two bytes each, half of ARGB_8888; EXACTLY scales
		// the decoded image to the target view size.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.moren_touxiang_2x)
				.showImageForEmptyUri(R.drawable.moren_touxiang_2x)
				.showImageOnFail(R.drawable.moren_touxiang_2x)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		options2 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_pic)
				.showImageForEmptyUri(R.drawable.default_pic)
				.showImageOnFail(R.drawable.default_pic).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mInflater = inflater;
		// Inflated without a parent, so the root's XML layout params are not applied; the root
		// must be a RelativeLayout, because initView casts it for the horizontal scroll view.
		mContentView = inflater.inflate(R.layout.setting_layout, null);
		initNoLoginViews();
		initView();
		// Must run after initView, which assigns every view this method attaches listeners to;
		// before it those fields are null.
		setListener();
		return mContentView;
	}

	private void initView() {
		mHeaderLeftIv = (ImageView) mContentView.findViewById(R.id.header_1_left);
		mNoLoginLayout = (LinearLayout) mContentView
				.findViewById(R.id.no_login_layout);
		mRequestLayout = (LinearLayout) mContentView
				.findViewById(R.id.request_layout);
		mLayout1 = (ScrollView) mContentView.findViewById(R.id.layout1);
		mLayout2 = (ScrollView) mContentView.findViewById(R.id.layout2);

		mTitle = (TextView) mContentView.findViewById(R.id.header_1_center);
		mPhoneNum = (TextView) mContentView.findViewById(R.id.phone_num);
		mUserName = (TextView) mContentView.findViewById(R.id.user_name);
		mUserBrief = (TextView) mContentView.findViewById(R.id.user_brief);
		mFollowersNum = (TextView) mContentView
				.findViewById(R.id.followers_num);
		mRefusePayNum = (TextView) mContentView
				.findViewById(R.id.refuse_pay_num);
		mEggsNum = (TextView) mContentView.findViewById(R.id.eggs_num);
		mBeikeNum = (TextView) mContentView.findViewById(R.id.beike_num);
		mWhatIsBeike = (TextView) mContentView.findViewById(R.id.what_is_beike);

		mUserImageView = (RoundAngleImageView) mContentView
				.findViewById(R.id.user_img);
		mSexImageView = (ImageView) mContentView.findViewById(R.id.gender_img);

		mRadioGroup = (RadioGroup) mContentView.findViewById(R.id.header_rg);
		mRadioButton1 = (RadioButton) mContentView.findViewById(R.id.header_rb1);
		mRadioButton2 = (RadioButton) mContentView.findViewById(R.id.header_rb2);

		mModifyPhone = (Button) mContentView.findViewById(R.id.modify_phone);
		mModifyPhoto = (Button) mContentView.findViewById(R.id.modify_photo);
		mModifyInfo = (Button) mContentView.findViewById(R.id.modify_info);
		mResetPassWord = (Button) mContentView
				.findViewById(R.id.reset_password);
		mLogout = (Button) mContentView.findViewById(R.id.logout);

		mRadioGroup.setVisibility(View.VISIBLE);
		myHorizontalScrollView = (MyHorizontalScrollView) mContentView
				.findViewById(R.id.horizontalScroView);
		mImageContainer = (LinearLayout) mContentView
				.findViewById(R.id.image_container);

		mUserName2 = (TextView) mContentView.findViewById(R.id.user_name2);
		mPayType = (TextView) mContentView.findViewById(R.id.pay_type);
		mBrief = (TextView) mContentView.findViewById(R.id.brief);
		mSexImg = (ImageView) mContentView.findViewById(R.id.gender_img2);
		num1 = (TextView) mContentView.findViewById(R.id.num1);
		num2 = (TextView) mContentView.findViewById(R.id.num2);
		num3 = (TextView) mContentView.findViewById(R.id.num3);
		num4 = (TextView) mContentView.findViewById(R.id.num4);
		num5 = (TextView) mContentView.findViewById(R.id.num5);
		appoint_time = (TextView) mContentView
				.findViewById(R.id.can_appoint_time);
		mMonday = (TextView) mContentView.findViewById(R.id.monday);
		mTuesday = (TextView) mContentView.findViewById(R.id.tuesday);
		mWednesday = (TextView) mContentView.findViewById(R.id.wednesday);
		mThursday = (TextView) mContentView.findViewById(R.id.thursday);
		mFriday = (TextView) mContentView.findViewById(R.id.friday);
		mSaturday = (TextView) mContentView.findViewById(R.id.saturday);
		mSunday = (TextView) mContentView.findViewById(R.id.sunday);
		mEditButton = (Button) mContentView.findViewById(R.id.edit_wakeup);
		mShareButton = (Button) mContentView.findViewById(R.id.share);
		mBlackListButton = (Button) mContentView.findViewById(R.id.blacklist);
		
		mRegisterImageView = (ImageView) mContentView
				.findViewById(R.id.register_img);
		mLoginImageView = (ImageView) mContentView.findViewById(R.id.login_img);
		
		myHorizontalScrollView
				.setmParentView((RelativeLayout) mContentView);
		// The first state comes from the token alone: with a token the login prompt is hidden and
		// the tab group shown; without one the request layout and tab group are hidden and the
		// prompt shown.
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			mNoLoginLayout.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
		} else {
			mRequestLayout.setVisibility(View.GONE);
			mNoLoginLayout.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
		}
	}

	private void setListener() {
		mModifyPhone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(),
								ReceviceResetPhoneActivity.class));
			}
		});

		mModifyPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every value sent to the upload screen comes from the field bean, which only
				// setDataToView assigns; it is null after a failed bind.
				if (bean == null) {
					return;
				}
				Intent intent = new Intent(getActivity(),
						UploadPhotoActivity.class);
				intent.putExtra("user_name", bean.getUser_name());
				intent.putExtra("brief", bean.getBrief());
				intent.putExtra("sex", bean.getSex());
				intent.putExtra("photo", bean.getIndex_pic());
				intent.putExtra("password", "");
				intent.putExtra("telephone", bean.getTelephone());
				intent.putExtra("isShowSuccessRegister", false);
				getActivity().startActivity(intent);
			}
		});

		mModifyInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean == null) {
					return;
				}
				Intent intent = new Intent(getActivity(),
						ModifyUserInfoActivity.class);
				intent.putExtra("bean", bean);
				getActivity().startActivity(intent);
			}
		});

		mResetPassWord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(), ResetPasswordActivity2.class));
			}
		});

		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});

		mUserImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		mRadioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group,
							int checkedId) {
					}
				});

		mWhatIsBeike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(), AboutBeikeActivity.class));
			}
		});
		
		mEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(getActivity(),WakeUpSettingActivity.class));
			}
		});
		
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (bean == null) {
					return;
				}
				Intent intent=new Intent(mContext, ShareActivity.class);
				intent.putExtra("content", "亲，快来约我叫醒你吧！点击链接约我：");
				intent.putExtra("content_url", bean.getHome_url());
				startActivity(intent);
			}
		});
		
		mBlackListButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(
						new Intent(mContext, BlackListActivity.class));
			}
		});
		
		mRegisterImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(),ReceiveRegisterActivity.class));
			}
		});
		
		mLoginImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(),LoginActivity.class));
			}
		});
		
		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});
	}

	/**
	 * The local bean shadows the field; the field changes only inside setDataToView or the catch
	 * below. A non-null user from the database picks the logged-in layout, a null one the
	 * logged-out layout with a header title.
	 */
	private void loadUserDataFromDB() {
		UserBean bean = Util.getUserInfo(fdb);
		if (bean != null) {
			try {
				mRequestLayout.setVisibility(View.GONE);
				mLayout1.setVisibility(View.VISIBLE);
				setDataToView(bean);

			} catch (Exception e) {
				e.printStackTrace();
				// setDataToView assigns the field before it fills any view. After a failed bind
				// the field is cleared, and the click handlers that send the user do nothing.
				this.bean=null;
			}
			// Runs even when binding threw, so a stored user always gets the logged-in layout,
			// possibly half filled.
			mNoLoginLayout.setVisibility(View.GONE);
			mTitle.setVisibility(View.GONE);
			mRadioGroup.setVisibility(View.VISIBLE);
		} else {
			mNoLoginLayout.setVisibility(View.VISIBLE);
			mRadioGroup.setVisibility(View.GONE);
			mLayout1.setVisibility(View.GONE);
			mLayout2.setVisibility(View.GONE);

			mTitle.setText("个人设置");
			mTitle.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds one user to both panels: layout1 and the view fields before the second sex check,
	 * layout2 and the fields after it. An is_wake of "0" forces the first radio button and panel;
	 * any other value keeps whichever radio button is checked and shows the matching panel. A null
	 * is_wake, sex or service date throws NullPointerException before the later fields are set.
	 */
	private void setDataToView(UserBean bean) {
		this.bean = bean;
		if (bean.getIs_wake().equals("0")) {
			mRadioButton1.setChecked(true);
			mLayout1.setVisibility(View.VISIBLE);
			mLayout2.setVisibility(View.GONE);
		} else {
			if (mRadioButton2.isChecked()) {
				mLayout1.setVisibility(View.GONE);
				mLayout2.setVisibility(View.VISIBLE);
			} else {
				mLayout1.setVisibility(View.VISIBLE);
				mLayout2.setVisibility(View.GONE);
			}
		}

		mPhoneNum.setText(bean.getTelephone());
		mUserName.setText(bean.getUser_name());
		mUserBrief.setText(bean.getBrief());
		mFollowersNum.setText(bean.getFlowers_num());
		mRefusePayNum.setText(bean.getRefuse_pay_num());
		mEggsNum.setText(bean.getEggs_num());
		mBeikeNum.setText(bean.getBeike_num() + "贝壳");

		// Any sex value other than "w", including an empty one, shows the boy icon; the same rule
		// applies to the second panel below.
		if (bean.getSex().equals("w")) {
			mSexImageView.setImageResource(R.drawable.girl_icon);
		} else {
			mSexImageView.setImageResource(R.drawable.boy_icon);
		}
		loader.displayImage(Util.getImageUrlByScreen(bean.getIndex_pic()),
				mUserImageView, options);

		mUserName2.setText(bean.getUser_name());
		mBrief.setText(bean.getBrief());
		mPayType.setText(bean.getPay_type() + "分");
		appoint_time.setText(bean.getService_stime() + "-"
				+ bean.getService_etime());

		if (bean.getSex().equals("w")) {
			mSexImg.setImageResource(R.drawable.girl_icon);
		} else {
			mSexImg.setImageResource(R.drawable.boy_icon);
		}
		num1.setText(bean.getFlowers_num());
		num2.setText(bean.getRefuse_pay_num());
		num3.setText(bean.getRefuse_appoint_num());
		num4.setText(bean.getEggs_num());
		num5.setText(bean.getFail_appoint_num());

		// The service date is matched by single characters: each weekday turns opaque black when
		// its digit appears anywhere in the string, 1 for Monday through 7 for Sunday, else light
		// grey. For "1,3,5" Monday, Wednesday and Friday are black and the other four grey; "12"
		// would light both Monday and Tuesday.
		if (!bean.getService_date().contains("1")) {
			mMonday.setTextColor(0xffdddddd);
		} else {
			mMonday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("2")) {
			mTuesday.setTextColor(0xffdddddd);
		} else {
			mTuesday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("3")) {
			mWednesday.setTextColor(0xffdddddd);
		} else {
			mWednesday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("4")) {
			mThursday.setTextColor(0xffdddddd);
		} else {
			mThursday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("5")) {
			mFriday.setTextColor(0xffdddddd);
		} else {
			mFriday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("6")) {
			mSaturday.setTextColor(0xffdddddd);
		} else {
			mSaturday.setTextColor(0xff000000);
		}

		if (!bean.getService_date().contains("7")) {
			mSunday.setTextColor(0xffdddddd);
		} else {
			mSunday.setTextColor(0xff000000);
		}
		// A null photo list makes the insert method do nothing, so the strip keeps the photos of
		// the previous bind.
		insertPhotoToHorizontalScrollView(JsonUtil.getImageList(bean
				.getPhoto_data()));
	}

	/**
	 * Shows a progress dialog, calls the logout endpoint with the current token, and on a success
	 * reply clears the stored user and reloads from the database so the screen follows the cleared
	 * state.
	 */
	private void logout() {
		// The dialog is created once and reused by later logouts.
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(getActivity(),
					R.style.dialog);
			myProgressDialog.setMessage("正在退出");
		}
		myProgressDialog.show();

		String url = Util.getUrl("wake_logout.php?access_token="
				+ Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				myProgressDialog.cancel();
				// Any reply body containing "ErrorText" counts as a refusal; its message is
				// extracted by JsonUtil and the stored user is kept.
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					Util.clearUserInfo(mContext, fdb);
					showToast(R.string.logout_success);
					loadUserDataFromDB();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.cancel();
				// A failed request gives an offline message when there is no connection, otherwise
				// a generic logout failure.
				if (Util.isConnected()) {
					showToast(R.string.logout_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// A token exists while the login prompt is still showing, so the request layout replaces
		// the prompt.
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)&&mNoLoginLayout.getVisibility()==View.VISIBLE) {
			mRequestLayout.setVisibility(View.VISIBLE);
			mNoLoginLayout.setVisibility(View.GONE);
		}
		// The cached user is shown first and the server reply rebinds over it later. Each resume
		// queues one more delayed run; a run still pending from an earlier resume is not removed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadUserDataFromDB();
				refreshUserInfo();
			}
		}, 300);	
	}

	/**
	 * Rebuilds the strip: old thumbnails are removed, then one square thumbnail per photo is added
	 * with side margins, all sharing lp. With DESITY 1.5 each is (int)(100 × 1.5) = 150 px square
	 * with (int)(6 × 1.5) = 9 px left and right margins.
	 */
	private void insertPhotoToHorizontalScrollView(final List<PhotoBean> list) {
		if (list != null) {
			// Sizes are computed only once, so a later change to DESITY does not resize
			// thumbnails.
			if (lp == null) {
				lp = new LinearLayout.LayoutParams((int) (100 * Variable.DESITY),
						(int) (100 * Variable.DESITY));
				lp.leftMargin = (int) (6 * Variable.DESITY);
				lp.rightMargin = (int) (6 * Variable.DESITY);
			}
			mImageContainer.removeAllViews();
			for (int i = 0; i < list.size(); i++) {
				PhotoBean bean = list.get(i);
				// Copied into a final local so each click handler opens the detail screen at its
				// own position.
				final int index = i;
				RoundAngleImageView imageView = (RoundAngleImageView) mInflater
						.inflate(R.layout.horizontal_image_layout, null);
				loader.displayImage(Util.getImageUrlByScreen(bean.getImgUrl()),
						imageView, options2);
				mImageContainer.addView(imageView, lp);
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						scanPhotoDetail(index, list);
					}
				});
			}
		}
	}

	/**
	 * Does nothing without a token. A reply without "ErrorText" is parsed and saved on a new
	 * thread, and the bind is posted back through handler. An error reply shows the server
	 * message, clears the stored user and reloads; a network failure is ignored, leaving the
	 * cached data shown.
	 */
	private void refreshUserInfo() {
		if (!TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
			String url = Util.getUrl("wake_current_user.php?access_token="
					+ Variable.SETTING_USER_TOKEN, null);
			http.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final String t) {
					if (!t.contains("ErrorText")) {
						// Parsing and the database write run off the handler's thread; only the
						// view bind is posted back.
						new Thread(){
							public void run() {
								final UserBean bean=JsonUtil.getUserLoginInfo(t);
								Util.saveUserInfo(fdb, bean, true);
								// A null parse result has already been passed to saveUserInfo
								// above but is never bound.
								if(bean!=null){
									handler.post(new Runnable() {
										@Override
										public void run() {
											setDataToView(bean);
										}
									});
								}
								
							}
						}.start();
					} else {
						// An exception while reading the error, showing it, clearing or reloading
						// is discarded, so a partly handled error leaves the screen as it was at
						// that point.
						try {
							ErrorBean bean=JsonUtil.getErrorBean(t);
							showToast(bean.getErrorText());
							Util.clearUserInfo(mContext, fdb);
							loadUserDataFromDB();
						} catch (Exception e) {
						}
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
				}
			});
		}
	}

	private void scanPhotoDetail(int index, List<PhotoBean> list) {
		Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
		// The cast requires the list from JsonUtil to be an ArrayList; any other List type throws
		// ClassCastException here.
		intent.putParcelableArrayListExtra("list", (ArrayList<PhotoBean>) list);
		intent.putExtra("index", index);
		getActivity().startActivity(intent);
	}

	/**
	 * Switches to the logged-out layout directly, without reading the database, then clears the
	 * stored user.
	 */
	public void clearUserInfo() {
		showToast(R.string.offline);

		mTitle.setText("个人设置");
		mTitle.setVisibility(View.VISIBLE);
		mLayout1.setVisibility(View.GONE);
		mLayout2.setVisibility(View.GONE);

		mNoLoginLayout.setVisibility(View.VISIBLE);
		mRadioGroup.setVisibility(View.GONE);

		Util.clearUserInfo(mContext, fdb);
	}
}
