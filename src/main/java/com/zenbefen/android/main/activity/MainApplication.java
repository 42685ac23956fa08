/*
 * Keeps itself as a static singleton from onCreate so that static helpers can reach it, and sets
 * up the shared image loader and the push service at start. It holds the current main activity and
 * an exit flag. initEngineManager lazily starts the map engine, whose listener reports errors with
 * toasts and sets m_bKeyRight.
 */
package com.zenbefen.android.main.activity;

import android.app.Application;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 主程序
 */
public class MainApplication extends Application {
	
	/**
	 * Null until onCreate runs, so getInstance and getSharePreferenceService see null before then.
	 */
	private static MainApplication mInstance = null;
	private FragmentActivity mActivity;
	/**
	 * Set by exitApp just before MainActivity kills the process; it is read only through
	 * isExitApp.
	 */
	private boolean mIsExitApp = false;
	
	public boolean m_bKeyRight = true;
	public BMapManager mBMapManager = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mInstance = this;
		initImageLoader(getApplicationContext());
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	/** 初始化imageloader */
	public static void initImageLoader(Context context) {

		// Five loader threads run below normal priority with a 2 MB LRU memory cache that keeps
		// one size per image. LIFO order loads the newest requests first, and disc files are named
		// by MD5. This must run before ImageLoader is used.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.threadPriority(Thread.NORM_PRIORITY - 1).denyCacheImageMultipleSizesInMemory()
				.threadPoolSize(5)
				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
				.memoryCacheSize(2 * 1024 * 1024).discCacheFileNameGenerator(new Md5FileNameGenerator())
				.tasksProcessingOrder(QueueProcessingType.LIFO).build();
		ImageLoader.getInstance().init(config);
	}

	public static MainApplication getInstance() {
		return mInstance;
	}
	
	public static SharedPreferenceService getSharePreferenceService() {
		return SharedPreferenceService.getInstance(mInstance);
	}
	
	public void exitApp() {
		mIsExitApp = true;	
	}
	
	public boolean isExitApp() {
		return mIsExitApp;
	}
	
	public FragmentActivity getActivity() {
		return mActivity;
	}

	public void setActivity(FragmentActivity mActivity) {
		this.mActivity = mActivity;
	}
	
	@Override
	public void onTerminate() {
		// The map manager is destroyed and cleared before the base class terminates.
		if (mBMapManager != null) {
			mBMapManager.destroy();
			mBMapManager = null;
		}
		super.onTerminate();
	}


	public void initEngineManager(Context context) {
		// An existing manager is reused, but init runs on every call with the key from
		// R.string.bd_key; a failure only shows a toast.
		if (mBMapManager == null) {
			mBMapManager = new BMapManager(context);
		}
		if (!mBMapManager.init(getResources().getString(R.string.bd_key), new MyGeneralListener())) {
			CustomToast.makeText(
					MainApplication.getInstance().getApplicationContext(), "BMapManager  初始化错误",
					Toast.LENGTH_LONG).show();
		}
	}

	public static class MyGeneralListener implements MKGeneralListener {

		@Override
		public void onGetNetworkState(int iError) {
			// Only codes 2 and 3 are checked; code 2 stays silent and any other code is ignored.
			if (iError == 2) {
				// 网络连接错误，不提示
			} else if (iError == 3) {
				CustomToast.makeText(MainApplication.getInstance().getApplicationContext(),
						"输入正确的检索条件", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		public void onGetPermissionState(int iError) {
			// Only 300 is acted on; nothing here sets m_bKeyRight back to true afterwards.
			if (iError == 300) {
				// 授权Key错误：
				CustomToast.makeText(MainApplication.getInstance().getApplicationContext(),
						"请输入正确的授权Key！", Toast.LENGTH_LONG).show();
				MainApplication.getInstance().m_bKeyRight = false;
			}
		}
	}
}
