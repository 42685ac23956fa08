/*
 * Splash screen: shows a welcome layout with an animated logo, then after two seconds either an ad
 * image, "ad.png" under Variable.AD_PATH, or the next screen. The next screen is GuideActivity
 * when Variable.IS_FIRST_OPEN is set, otherwise MainActivity, and this activity finishes in both
 * cases. One main-thread handler runs app initialisation, the welcome delay and the ad delay in
 * the order they are posted. A button on the ad copies the ad file to Variable.FILE_PATH under a
 * timestamp name. Umeng analytics is set up in onCreate.
 */
package com.zenbefen.android.main.welcome;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.android.api.InstrumentedActivity;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.guide.GuideActivity;
import com.zenbefen.android.main.util.FileHelper;
import com.zenbefen.android.main.util.InitUtil;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.common.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * 	欢迎界面
 */
public class WelcomeActivity extends InstrumentedActivity {
	private Context mContext;
	private FrameLayout mWelcomeLayout;
	private Bitmap mWelcomeBitmap;

	/**
	 * 广告层
	 */
	private FrameLayout mAdLayout;
	
	/**
	 * 广告图片
	 */
	private ImageView mAdImg;
	
	/**
	 * 广告下载
	 */
	private ImageView mAdDownloadBtn;
	
	private SharedPreferenceService mSharedPreferenceService = null;
	/**
	 * A single handler created on the main thread. It queues init, then the 2000 ms welcome step,
	 * then the ad timer.
	 */
	private Handler mHandler = new Handler();

	// 欢迎完成标识
	private boolean mIsFinishWelcome = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.welcome);

		// The preference service must exist before displayAddPicture reads AD_TIME from it.
		mSharedPreferenceService = SharedPreferenceService.getInstance(this);
		// init only posts InitUtil.init, so initialisation runs after onCreate returns but before
		// the delayed welcome step.
		init();
		initViews();
		displayWelcome();
		// 初始化友盟
		initUmeng();
	}

	private void initViews() {
		mWelcomeLayout = (FrameLayout) findViewById(R.id.welcome_layout);
		ImageView logoImg = (ImageView) findViewById(R.id.splash_logo);
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.logo_trans);
		logoImg.setAnimation(anim);

		mAdLayout = (FrameLayout) findViewById(R.id.ad_layout);
		mAdImg = (ImageView) findViewById(R.id.ad_img);
		
		mAdDownloadBtn = (ImageView) findViewById(R.id.ad_download);
		mAdDownloadBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The millisecond timestamp makes each saved copy unique; for example,
				// 1234567890123 gives "1234567890123.png".
				String t = String.valueOf(System.currentTimeMillis()) + ".png";
				FileHelper.copyFile(Variable.AD_PATH, "ad.png", Variable.FILE_PATH, t);
				showToast("图片已保存到"+Variable.FILE_PATH + t);
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The recycled check avoids a second recycle, and clearing the field drops the reference.
		if (mWelcomeBitmap != null && !mWelcomeBitmap.isRecycled()) {
			mWelcomeBitmap.recycle();
			mWelcomeBitmap = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on every resume. While it is true, the ad timer skips navigation.
		mIsFinishWelcome = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
	}

	protected void startGuide() {
		Intent intent = new Intent(this, GuideActivity.class);
		startActivity(intent);
		// Finishing removes the splash screen, so back from the guide does not return to it.
		finish();
	}

	/**
	 * 显示欢迎界面
	 */
	private void displayWelcome() {
		mWelcomeLayout.setVisibility(View.VISIBLE);
		mAdLayout.setVisibility(View.GONE);
		// After 2000 ms the presence of the ad file decides the route. Without it, the first-open
		// flag chooses between the guide and the main screen.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (FileHelper.fileExist(Variable.AD_PATH, "ad.png")) {
					displayAddPicture();
				} else {
					if (Variable.IS_FIRST_OPEN) {
						startGuide();
					} else {
						go2Main();
					}
				}
			}
		}, 2000);
	}

	/**
	 * 显示广告页
	 */
	protected void displayAddPicture() {
		Animation fadeIn = AnimationUtils.loadAnimation(mContext, R.anim.anim_fade_in);
		Animation fadeOut = AnimationUtils.loadAnimation(mContext, R.anim.anim_fade_out);
		mWelcomeLayout.setVisibility(View.GONE);
		mWelcomeLayout.setAnimation(fadeOut);
		mAdLayout.setVisibility(View.VISIBLE);
		mAdLayout.setAnimation(fadeIn);

		File file = new File(Variable.AD_PATH, "ad.png");

		// 停留时间
		String time = mSharedPreferenceService.get("AD_TIME", "3");

		try {
			InputStream isAD = new FileInputStream(file);
			Bitmap adBitmap = Util.getBackgroundResouceBitMap(isAD);
			mAdImg.setImageBitmap(adBitmap);
			
			// AD_TIME holds seconds as a string and defaults to "3". A value that fails to parse
			// keeps 3, while "5" gives a 5000 ms delay.
			int timeInt = 3;
			try{
				timeInt = Integer.parseInt(time);
			}catch(Exception ex){
				ex.printStackTrace();
			}
			

			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// When the welcome is marked finished, the timer only clears the first-open
					// flag and opens no screen.
					if (mIsFinishWelcome) {
						if (Variable.IS_FIRST_OPEN) {
							Variable.IS_FIRST_OPEN = false;
						}
						return;
					}
					if (Variable.IS_FIRST_OPEN) {
						startGuide();
					} else {
						go2Main();
					}

				}
			}, timeInt * 1000);
		} catch (FileNotFoundException e) {
		}
	}

	private void go2Main() {
		Intent intent = null;
		try{
			intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			// The main screen fades in while this one slides out to the right.
			overridePendingTransition(R.anim.anim_fade_in, R.anim.slide_out_right);
			finish();
		}catch(Exception ex){
			// Failure is only printed, and the activity then stays on the splash screen.
			ex.printStackTrace();
		}
	}

	/**
	 * 初始化友盟
	 */
	private void initUmeng() {
		// Umeng logging follows the debug flag, set before its error reporting and online config
		// calls.
		Log.LOG = Variable.IS_DEBUG;
		MobclickAgent.onError(this);
		MobclickAgent.updateOnlineConfig(this);
	}

	private void init() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				InitUtil.init(WelcomeActivity.this);
			}
		});
	}

	public void showToast(String text) {
		CustomToast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
	}

	public void showToast(int resId) {
		CustomToast.makeText(mContext, resId, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and every other key are reported as not consumed, and no action is taken here.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
		}
		return false;
	}
}
