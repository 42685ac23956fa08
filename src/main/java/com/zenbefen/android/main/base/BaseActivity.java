/*
 * The base of every screen. onCreate fills the shared helpers that subclasses use after
 * super.onCreate, and loads the global screen and system values only once. Subclasses call
 * initHeaderViews and initBaseViews after setContentView, and initOptions before showing images.
 * The header button, the back key and a left-to-right swipe all end in goBack, so overriding
 * goBack changes all three at once. Starting an activity adds a slide transition unless a NoAnim
 * variant is used.
 */
package com.zenbefen.android.main.base;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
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
 * 描述：baseActivity，所有Activity的父类<br>
 * 
 * Sets up the shared helpers in onCreate, gives the common header (header_1_left,
 * header_1_center, header_1_right) and the request/failure layouts, and turns a horizontal swipe
 * over the screen into left2Right (back by default) or right2Left.
 */
public abstract class BaseActivity extends FragmentActivity {

	/**
	 * 上下文
	 */
	public Context mContext;

	/**
	 * These three header views stay null until initHeaderViews runs.
	 */
	protected TextView mTitleTextView;
	protected ImageView mHeaderLeftIv;
	protected ImageView mHeaderRightIv;
	/**
	 * Null until initBaseViews runs, or when the layout lacks them.
	 */
	protected LinearLayout mRequestLayout;
	protected LinearLayout mLoadingFailureLayout;
	public SharedPreferenceService mSharedPreferenceService = null;

	/**
	 * One client per screen, so onDestroy can cancel only this screen's requests.
	 */
	public AsyncHttpClient http;

	/**
	 * Null when the database could not be opened; users must check before use.
	 */
	public FinalDb fdb;

	public ImageLoader loader;
	/**
	 * Null until initOptions runs.
	 */
	protected DisplayImageOptions options;

	/**
	 * Where the current touch went down, in screen coordinates.
	 */
	private float mDownX;
	private float mDownY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because every helper created below takes it.
		this.mContext = this;
		// Screen size and system properties are global values loaded by whichever screen runs
		// first. A zero width or an empty API_HOST means they are not loaded yet.
		if (Variable.WIDTH == 0) {
			ScreenUtil.initScreenProperties(mContext);
		}
		if (TextUtils.isEmpty(Constants.API_HOST)) {
			SystemPropertyUtil.initSystemProperties(mContext, null);
		}

		// Created on every onCreate and cancelled in onDestroy, so its life follows the screen.
		http = new AsyncHttpClient();
		// A failed database open is only logged and leaves fdb null.
		try {
			fdb = FinalDb.create(mContext,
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
			Util.e("BaseActivity fdb.create error : " + e);
		}
		mSharedPreferenceService = SharedPreferenceService
				.getInstance(mContext);
		// The shared ImageLoader instance, not a new loader per screen.
		loader = ImageLoader.getInstance();
	}

	/**
	 * The same image is used while loading, for an empty URI and on failure, and images fade in
	 * over imgDuration milliseconds.
	 */
	protected void initOptions(int defaultImgId, int imgDuration) {
		// RGB_565 uses half the memory per pixel of ARGB_8888 but has no alpha. Images are cached
		// both in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.showStubImage(defaultImgId).showImageForEmptyUri(defaultImgId)
				.showImageOnFail(defaultImgId).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.displayer(new FadeInBitmapDisplayer(imgDuration)).build();
	}

	/**
	 * 初始化标题栏
	 * 
	 * Call after setContentView. The layout must hold header_1_left, header_1_center and
	 * header_1_right; tapping the left image goes back.
	 */
	protected void initHeaderViews() {
		mHeaderLeftIv = (ImageView) findViewById(R.id.header_1_left);
		mTitleTextView = (TextView) findViewById(R.id.header_1_center);
		mHeaderRightIv = (ImageView) findViewById(R.id.header_1_right);
		mHeaderLeftIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Goes through goBack, so a subclass that overrides goBack changes this button as
				// well.
				goBack();
			}
		});
	}

	/**
	 * 初始化通用的view
	 * 
	 * Call after setContentView. Either layout missing from the layout stays null.
	 */
	protected void initBaseViews() {
		mRequestLayout = (LinearLayout) findViewById(R.id.request_layout);
		mLoadingFailureLayout = (LinearLayout) findViewById(R.id.loading_failure_layout);

		// The empty listener makes the request layout consume taps, so they do not reach the views
		// beneath it.
		if (mRequestLayout != null) {
			mRequestLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
		}
	}

	/**
	 * 返回：关闭当前界面，从左侧滑入上一个界面
	 */
	public void goBack() {
		finish();
		// Must come right after finish so it applies to this close.
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	/**
	 * 从左向右滑动，默认返回
	 */
	public void left2Right() {
		// Subclasses override this to change what a left-to-right swipe does.
		goBack();
	}

	/**
	 * 从右向左滑动，默认不处理
	 */
	public void right2Left() {
	}

	/**
	 * 切换主界面的模块。Only the main screen has modules; elsewhere this does nothing.
	 */
	public void changeBaseFragment(BaseFragment fragment, String module_id, boolean isShowCotent) {
	}

	/**
	 * 刷新我的任务。Only the main screen has a task list; elsewhere this does nothing.
	 */
	public void refreshMyTask() {
	}

	/**
	 * A touch counts as a swipe when, between down and up, it moved more than
	 * Constants.LEFT_RIGHT_DISTANCE pixels sideways and further sideways than up or down. The
	 * swipe is handled before the views get the up event, so they still see the state it met.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// getAction is not masked here, so the down and up of a second finger fall to the default
		// case.
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Raw screen coordinates, so the distance does not depend on which view got the event.
			mDownX = ev.getRawX();
			mDownY = ev.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			// Example: a down at (100, 500) and an up at (400, 560) give dx 300 and dy 60, which
			// is a left-to-right swipe if 300 is above Constants.LEFT_RIGHT_DISTANCE.
			float dx = ev.getRawX() - mDownX;
			float dy = ev.getRawY() - mDownY;
			if (Math.abs(dx) > Constants.LEFT_RIGHT_DISTANCE && Math.abs(dx) > Math.abs(dy)) {
				if (dx > 0) {
					left2Right();
				} else {
					right2Left();
				}
			}
			break;
		default:
			break;
		}
		// The event always goes on, so the views still see the whole gesture, even one taken as a
		// swipe.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 返回键同goBack
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acts only on the key's down event.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Cancels in-flight requests of this screen before it is destroyed.
		if (null != http) {
			// Cancels the requests started with this screen's context; true allows running ones to
			// be interrupted.
			http.cancelRequests(mContext, true);
		}
		super.onDestroy();
	}

	/**
	 * Adds the slide-in-from-right transition; startActivityNoAnim starts without it.
	 */
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
		// Must follow the start call so it applies to this transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * Adds the slide-in-from-right transition; startActivityNoAnimForResult starts without it.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void startActivityNoAnim(Intent intent) {
		// Calls super directly, skipping this class's override, so the system's default transition
		// applies.
		super.startActivity(intent);
	}

	public void startActivityNoAnimForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	/**
	 * 放大渐显地打开界面，当前界面不动
	 */
	public void startActivityScaleIn(Intent intent) {
		super.startActivity(intent);
		overridePendingTransition(R.anim.anim_scale_fade_in, R.anim.slide_null);
	}

	public void showToast(String text) {
		CustomToast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int res) {
		CustomToast.makeText(mContext, res, Toast.LENGTH_SHORT).show();
	}
}
