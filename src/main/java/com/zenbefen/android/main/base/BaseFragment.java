/*
 * Base class for the app's fragments: onCreate sets up shared helpers (screen and system
 * properties when unset, an HTTP client, a local database, preferences and the image loader), and
 * subclasses then build image display options and the common header and no-login views from
 * mContentView. Header clicks go to overridable hooks, and the sliding-menu and back actions cast
 * the host to MainActivity and BaseActivity. Pending HTTP requests for the context are cancelled
 * on destroy, and starting an activity for a result adds a slide animation.
 */
package com.zenbefen.android.main.base;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceiveRegisterActivity;
import com.zenbefen.android.main.util.ScreenUtil;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.SystemPropertyUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AsyncHttpClient;

/**
 * 描述：baseFragment，所有子类的父类<br>
 */
public abstract class BaseFragment extends Fragment {

	/**
	 * 上下文
	 */
	public Context mContext;

	public boolean mCanR2L = true;
	
	public boolean mCanL2R = true;

	/**
	 * xml加载view
	 */
	protected LayoutInflater mInflater;

	/**
	 * mFragment的view
	 */
	protected View mContentView;

	public String mTitle;

	protected LinearLayout mHeaderLayout;
	protected TextView mHeaderCenterTv;
	protected ImageView leftTv;
	protected ImageView mHeaderLeftIv;
	protected ImageView mHeaderRightIv;
	protected LinearLayout mRequestLayout;
	protected LinearLayout mLoadingFailureLayout;
	protected LinearLayout mNoLoginLayout;
	public SharedPreferenceService mSharedPreferenceService = null;
	protected ImageView mLoginImageView;
	protected ImageView mRegisterImageView;

	public float mLastY = -1;
	public float mLastX=-1;
	protected NetworkInfo networkInfo;

	public AsyncHttpClient http;
	
	public FinalDb fdb;

	public ImageLoader loader;
	protected DisplayImageOptions options;
	protected DisplayImageOptions options2;



	/**
	 * 构造函数,设置fragment的标题
	 * 
	 * @param title
	 */
	public BaseFragment(String title) {
		this.mTitle = title;
	}
	
	public BaseFragment() {
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is the hosting activity, so it stays null until onCreate runs, and every helper
		// set up below depends on it.
		this.mContext = getActivity();
		// Global screen and system properties are initialised here only while still unset, that is
		// a WIDTH of 0 or an empty API host.
		if (Variable.WIDTH == 0) {
			ScreenUtil.initScreenProperties(mContext);
		}
		if (TextUtils.isEmpty(Constants.API_HOST)) {
			SystemPropertyUtil.initSystemProperties(mContext, null);
		}

		http = new AsyncHttpClient();
		try {
			// If the database cannot be created the error is only logged and fdb stays null, so
			// subclasses must allow for a missing database; the upgrade listener leaves the schema
			// untouched.
			fdb =FinalDb.create(mContext,
					Variable.DATABASE_NAME,
					Variable.IS_DEBUG,
					Variable.DATABASE_VERSION,
					new FinalDb.DbUpdateListener() {
						@Override
						public void onUpgrade(SQLiteDatabase db,
								int oldVersion, int newVersion) {

						}
					});
		} catch (Exception e) {
			Util.e("BaseFragment fdb.create error : " + e);
		}
		mSharedPreferenceService = SharedPreferenceService
				.getInstance(mContext);
		loader = ImageLoader.getInstance();
	}

	/**
	 * Stub, empty-URI and failure images all use defaultImgId; images are cached in memory and on
	 * disk and decoded as RGB_565. initOptions2 builds the same settings into options2, so a
	 * fragment can keep two placeholder images.
	 */
	protected void initOptions(int defaultImgId) {
		options = new DisplayImageOptions.Builder()
				.showStubImage(defaultImgId).showImageForEmptyUri(defaultImgId)
				.showImageOnFail(defaultImgId).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	protected void initOptions2(int defaultImgId) {
		options2 = new DisplayImageOptions.Builder()
		.showStubImage(defaultImgId).showImageForEmptyUri(defaultImgId)
		.showImageOnFail(defaultImgId).cacheInMemory(true)
		.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565).build();
	}
	
	/**
	 * Same as the one-argument form, plus a fade-in lasting imgDuration milliseconds as each image
	 * appears.
	 */
	protected void initOptions(int defaultImgId, int imgDuration) {
		options = new DisplayImageOptions.Builder()
				.showStubImage(defaultImgId).showImageForEmptyUri(defaultImgId)
				.showImageOnFail(defaultImgId).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(imgDuration)).build();
	}
	
	protected void initOptions2(int defaultImgId, int imgDuration) {
		options2 = new DisplayImageOptions.Builder()
		.showStubImage(defaultImgId).showImageForEmptyUri(defaultImgId)
		.showImageOnFail(defaultImgId).cacheInMemory(true)
		.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.displayer(new FadeInBitmapDisplayer(imgDuration)).build();
	}


	/**
	 * 初始化mFragment中通用的view
	 */
	public void initBaseViews() {
		// mContentView must already be inflated; any view missing from the layout leaves its field
		// null.
		mHeaderLayout = (LinearLayout) mContentView
				.findViewById(R.id.header_1_layout);
		mRequestLayout = (LinearLayout) mContentView
				.findViewById(R.id.request_layout);
		mLoadingFailureLayout = (LinearLayout) mContentView
				.findViewById(R.id.loading_failure_layout);
		mHeaderLeftIv = (ImageView) mContentView
				.findViewById(R.id.header_1_left);
		mHeaderRightIv = (ImageView) mContentView
				.findViewById(R.id.header_1_right);
		mHeaderCenterTv = (TextView) mContentView
				.findViewById(R.id.header_1_center);

		if (mRequestLayout != null) {
			// An empty click listener still makes the layout clickable, so taps on it are consumed
			// instead of reaching views beneath it.
			mRequestLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	/**
	 * 初始化免登陆的view
	 */
	protected void initNoLoginViews() {
		mNoLoginLayout = (LinearLayout) mContentView
				.findViewById(R.id.no_login_layout);
		// Unlike initBaseViews, these lookups are not null-checked, so the layout must contain
		// both buttons.
		mRegisterImageView = (ImageView) mContentView.findViewById(R.id.register_img);
		mLoginImageView = (ImageView) mContentView.findViewById(R.id.login_img);
		mRegisterImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), ReceiveRegisterActivity.class));
			}
		});
		mLoginImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
			}
		});
	}

	/**
	 * Call after initBaseViews, since mHeaderLeftIv is used without a null check.
	 */
	protected void setHeaderListener() {
		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				headerLeftClick();
			}
		});
		
		if (mHeaderLayout != null)
		mHeaderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToTop();
			}
		});
	}

	protected void headerRightClick() {
		
	}

	/**
	 * 
	 * 标题左侧按钮点击事件 -- 显示侧边栏
	 * 
	 */
	protected void headerLeftClick() {
		((MainActivity) getActivity()).getSlidingMenu().toggle();
	}

	protected void goToTop() {

	}

	public void right2Left() {
		Util.i("Base", "right2Left");
	}

	/**
	 * Casts the context to BaseActivity, so this throws ClassCastException under any other host.
	 */
	public void left2Right() {
		((BaseActivity) mContext).goBack();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Cancels the pending requests this client tied to mContext, interrupting ones already
		// running.
		if (null != http) {
			http.cancelRequests(mContext, true);
		}
		super.onDestroy();
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Each start through this override slides the new screen in from the right;
		// startActivityForResult2 starts without changing the transition.
		super.startActivityForResult(intent, requestCode);
		getActivity().overridePendingTransition(R.anim.slide_in_right,
				R.anim.slide_out_left);
	}

	public void startActivityForResult2(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * The toast helpers default to Toast.LENGTH_SHORT and accept either text or a string resource
	 * id.
	 */
	public void showToast(String text) {
		CustomToast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text, int duration) {
		CustomToast.makeText(mContext, text, duration).show();
	}

	public void showToast(int res) {
		CustomToast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int res, int duration) {
		CustomToast.makeText(mContext, res, duration).show();
	}
}
