/*
 * Runs the app's main screen as a sliding-menu activity, with a left menu fragment and one content
 * fragment in R.id.home_layout that is swapped as modules are chosen. onCreate builds one
 * transaction: fragmentSupport fills it with the default module, and initSlidingMenu adds the menu
 * fragment and commits it. onNewIntent and changeBaseFragment later replace the content, and
 * mOldFragment and mOldModuleId are the shared record of what is shown. A broadcast receiver sends
 * push notices either to clearData or to refreshMyTask, and both of those act on the current
 * fragment's type.
 */
package com.zenbefen.android.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.base.BaseSlidingActivity;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.HomeFragment;
import com.zenbefen.android.main.menu.MenuFrameLeftFragment;
import com.zenbefen.android.main.notice.WakeUpMessageFragment;
import com.zenbefen.android.main.recoder.BeWakeUpHistoryFragment;
import com.zenbefen.android.main.recoder.WakeUpHistoryFragment;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.MySettingFragment;
import com.zenbefen.android.main.setting.WakeUpRuleFragment;
import com.zenbefen.android.main.setting.WakeUpSettingFragment;
import com.zenbefen.android.main.shake.ShakeListener;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.main.web.WebFragment;
import com.zenbefen.android.wakeup.R;
import com.brarivan.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;

import java.util.ArrayList;

/**
 * 主界面导航
 */

public class MainActivity extends BaseSlidingActivity {

	public static final String SELECTED_MODULEID = "SELECTED_MODULEID";
	/**
	 * Static list whose activities go2SettingFragment finishes together; null entries are skipped
	 * there.
	 */
	public static ArrayList<BaseActivity> menuList = new ArrayList<BaseActivity>();
	private View mMainLayout;
	/**
	 * The fragment currently placed in home_layout; clearData, refreshMyTask and the menu
	 * open/close listeners all decide what to do by its type.
	 */
	public BaseFragment mOldFragment;
	/**
	 * Compared in changeBaseFragment so that choosing the module already shown does not replace
	 * the fragment again.
	 */
	private String mOldModuleId;
	/**
	 * URL of the last WebFragment passed to changeBaseFragment; it stays empty until the first one
	 * arrives.
	 */
	private String mOldOutLink;
	private MenuFrameLeftFragment mLeftFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().setActivity(this);
		// Must come before setContentView, because mMainLayout stays null until getViews inflates
		// it.
		getViews();
		setContentView(mMainLayout);

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// This call only queues a replace on ft; the commit happens inside initSlidingMenu, so
		// both fragments land in one transaction and this call must come first.
		fragmentSupport(ft, Constants.SELECT_WAKEUP_MAN, 0);
		initSlidingMenu(ft);
		IntentFilter myFilter = new IntentFilter("com.zenbefen.android.main.JPushReceive");
		// Only this app, which holds the signature permission, may send it the offline flag.
		registerReceiver(myReceiver, myFilter, "com.zenbefen.android.wakeup.permission.JPUSH_MESSAGE", null);

		UmengUpdateAgent.setUpdateOnlyWifi(false);
		// The update check and feedback sync are deferred by 5000 ms, so they run only after
		// start-up has finished.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				UmengUpdateAgent.update(MainActivity.this);
				FeedbackAgent agent = new FeedbackAgent(MainActivity.this);
				agent.sync();
			}
		}, 5000L);

		// One-shot flag: when it is set, the login screen opens and the flag is reset, so the next
		// launch does not open it again.
		boolean is_relogin = mSharedPreferenceService.get("is_relogin", false);
		if (is_relogin) {
			startActivity(new Intent(mContext, LoginActivity.class));
			mSharedPreferenceService.put("is_relogin", false);
		}

		// A non-empty stored tid opens the task order page in WebActivity, marked isFromPush; the
		// tid is then cleared so the page opens only once.
		String tid = mSharedPreferenceService.get("tid", "");
		if (!TextUtils.isEmpty(tid)) {
			String url = Util.getUrl(
					"html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid, null);
			Intent webIntent = new Intent(mContext, WebActivity.class);
			webIntent.putExtra("url", url);
			webIntent.putExtra("tid", tid);
			webIntent.putExtra("isFromPush", true);
			mContext.startActivity(webIntent);
			mSharedPreferenceService.put("tid", "");
		}
		
		//清缓存
		mContext.deleteDatabase("webview.db");
		mContext.deleteDatabase("webviewCache.db");	
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without module_id, the default wake-up module is shown with index 1 rather than the
		// extra's fallback of 0.
		String module_id = intent.getStringExtra("module_id");
		int index = intent.getIntExtra("index", 0);
		if (TextUtils.isEmpty(module_id)) {
			module_id = Constants.SELECT_WAKEUP_MAN;
			index = 1;
		}
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		fragmentSupport(ft, module_id, index);
		// A new intent can arrive after the activity state is saved, and commitAllowingStateLoss
		// commits then instead of throwing.
		ft.commitAllowingStateLoss();		
		// Also moves the menu selection; module_id must parse as an integer here, or parseInt
		// throws.
		switchMenuByModuleId(module_id);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// mLeftFragment is null until initSlidingMenu runs; every resume moves the menu selection
		// back to the wake-up module.
		if (mLeftFragment != null) {
			mLeftFragment.switchToWakeUpMan();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(myReceiver);
	}

	/**
	 * 获得视图
	 */
	private void getViews() {
		mMainLayout = LayoutInflater.from(this).inflate(R.layout.main, null);
	}

	/**
	 * fragment 相关操作
	 * 
	 * @param ft
	 * @param module_id
	 * @param index
	 */
	public void fragmentSupport(FragmentTransaction ft, String module_id, int index) {
		// The caller must commit ft. toggle() is called only when the menu is not showing.
		BaseFragment frag = Util.getModuleFragment(module_id);
		mOldModuleId = module_id;
		ft.replace(R.id.home_layout, frag);
		mOldFragment = frag;
		if (!getSlidingMenu().isMenuShowing()) {
			toggle();
		}
	}

	/**
	 * 
	 * @param ft
	 */
	public void initSlidingMenu(FragmentTransaction ft) {
		setBehindContentView(R.layout.menu_frame);
		final SlidingMenu menu = getSlidingMenu();
		menu.setShadowDrawable(R.drawable.homepage_shadow_left);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setMode(0);
		mLeftFragment = new MenuFrameLeftFragment(menu);
		ft.replace(R.id.menu_frame, mLeftFragment);
		ft.commit();
		menu.setBehindScrollScale(0.0f);
		menu.setShadowWidth(14);
		menu.invalidate();
		menu.setFadeEnabled(false);
		menu.setBackgroundResource(R.drawable.transprent);
		// The behind offset is 40% of Variable.WIDTH; for example, a WIDTH of 1080 gives (int)
		// 432.0 = 432 px.
		menu.setBehindOffset((int) (Variable.WIDTH * 0.4f));
		menu.setAboveCanvasTransformer(mAboveTransformer);
		menu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
			@Override
			public void onOpened() {
				// 打开
				if (mOldFragment != null && mOldFragment instanceof HomeFragment) {
					HomeFragment fragment = (HomeFragment) mOldFragment;
					ShakeListener lis = fragment.getShakeListener();
					if (lis != null) {
						lis.stop();
					}
				}
				mLeftFragment.loadUserImageView();
			}
		});
		menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
			@Override
			public void onClosed() {
				// 关闭
				if (mOldFragment != null && mOldFragment instanceof HomeFragment) {
					HomeFragment fragment = (HomeFragment) mOldFragment;
					ShakeListener lis = fragment.getShakeListener();
					if (lis != null) {
						lis.start();
					}
				}
			}
		});
	}

	@Override
	public void left2Right() {
		// 左右滑动
	}

	/** sliding menu 变大变小效果 */
	public SlidingMenu.CanvasTransformer mAboveTransformer = new SlidingMenu.CanvasTransformer() {
		@Override
		public void transformCanvas(Canvas canvas, float percentOpen, float openPixels) {
			// A percentOpen of 0 gives a scale of about 1.0, 0.5 gives about 0.9, and 1 gives 0.8;
			// the pivot at x 0 and mid-height shrinks the content toward its left middle.
			float scale = (1 - percentOpen) * 0.19999999f + 0.8f;
			canvas.scale(scale, scale, 0, canvas.getHeight() / 2);
		}
	};

	public void showUserCenter() {
	}

	@Override
	public void changeBaseFragment(BaseFragment fragment, String module_id, boolean isShowCotent) {
		// The chosen module is stored under SELECTED_MODULEID before any check, even when nothing
		// ends up being replaced.
		mSharedPreferenceService.put(SELECTED_MODULEID, module_id);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// A WebFragment replaces the content at once only when an earlier URL exists and differs.
		// The first URL, or the same one again, is recorded and falls through to the module-id
		// check.
		if (fragment != null && fragment instanceof WebFragment) {
			WebFragment webf = (WebFragment) fragment;
			String url = webf.getUrl();
			if (!TextUtils.isEmpty(mOldOutLink) && !TextUtils.equals(mOldOutLink, url)) {
				mOldOutLink = url;
				ft.replace(R.id.home_layout, fragment);
				mOldFragment = fragment;
				ft.commitAllowingStateLoss();
				getSlidingMenu().showContent();
				return;
			} else {
				mOldOutLink = url;
			}
		}
		// The content is replaced when nothing is shown yet or the module differs; a null fragment
		// is built from module_id.
		if (mOldFragment == null || TextUtils.isEmpty(mOldModuleId)
				|| !TextUtils.equals(mOldModuleId, module_id)) {
			mOldModuleId = module_id;
			if (fragment == null) {
				fragment = Util.getModuleFragment(module_id);
			}
			if (mOldFragment != null)
				ft.remove(mOldFragment);
			ft.replace(R.id.home_layout, fragment);
			mOldFragment = fragment;
			ft.commitAllowingStateLoss();
			if (isShowCotent) {
				getSlidingMenu().showContent();
			}
		} else {
			// The same module is already showing, so this only closes the menu and restores
			// full-screen touch.
			getSlidingMenu().showContent();
			getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		}
	}

	/**
	 * 处理keydown事件
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandled = false;
		// Back while the menu is showing asks for confirmation to exit; otherwise the base class
		// handles it.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			isHandled = true;
			if (getSlidingMenu().isMenuShowing()) {
				exitApp();
			} else {
				isHandled = super.onKeyDown(keyCode, event);
			}
		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			// The menu key toggles or opens the menu but leaves isHandled false, so the method
			// reports the key as unhandled.
			if (getSlidingMenu().isMenuShowing()) {
				toggle();
			} else {
				showMenu();
			}
		}
		return isHandled;
	}

	public void exitApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.exit_tip);
		builder.setMessage(R.string.exit_confirm);
		builder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Steps run in order: the analytics flush, the exit flag on MainApplication,
				// finish(), and then the process is killed.
				MobclickAgent.onKillProcess(MainActivity.this);
				dialog.dismiss();
				MainApplication ap = (MainApplication) getApplication();
				ap.exitApp();
				MainActivity.this.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel_label, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	/**
	 * 在调用下边方法时，关闭相应的activity
	 */
	public static void go2SettingFragment() {
		// Finishes every non-null activity in the static menuList.
		for (Activity activity : menuList) {
			if (activity != null) {
				activity.finish();
			}
		}
	}

	@Override
	public void refreshMyTask() {
		if (mOldFragment instanceof BeWakeUpHistoryFragment) {
			((BeWakeUpHistoryFragment) mOldFragment).refreshMyTask();
		}
		if (mOldFragment instanceof WakeUpHistoryFragment) {
			((WakeUpHistoryFragment) mOldFragment).refreshMyTask();
		}
	}

	/**
	 * 清空记录
	 */
	public void clearData() {
		// Each branch matches the current fragment's type. On HomeFragment, stored user info is
		// cleared with a toast; the other types clear their own data, and most then return to the
		// home module.
		if (mOldFragment instanceof HomeFragment) {
			showToast(R.string.offline);
			Util.clearUserInfo(mContext, fdb);
		}
		if (mOldFragment instanceof BeWakeUpHistoryFragment) {
			((BeWakeUpHistoryFragment) mOldFragment).clearRecoder();
		}
		if (mOldFragment instanceof MySettingFragment) {
			((MySettingFragment) mOldFragment).clearUserInfo();
		}
		if (mOldFragment instanceof WakeUpHistoryFragment) {
			((WakeUpHistoryFragment) mOldFragment).clearRecoder();
			goToHome();
		}
		if (mOldFragment instanceof WakeUpMessageFragment) {
			((WakeUpMessageFragment) mOldFragment).clearAllNotice();
			goToHome();
		}
		if (mOldFragment instanceof WakeUpSettingFragment) {
			((WakeUpSettingFragment) mOldFragment).clearUserInfo();
			goToHome();
		}
		if (mOldFragment instanceof WakeUpRuleFragment) {
			((WakeUpRuleFragment) mOldFragment).clearUserInfo();
			goToHome();
		}
		mLeftFragment.loadUserImageView();
	}

	private void switchMenuByModuleId(String module_id) {
		// Module ids below 4 are passed to switchMenu with true and all others with false; for
		// example, "3" gives true and "4" gives false.
		if (Integer.parseInt(module_id) < 4) {
			mLeftFragment.switchMenu(module_id, true);
		} else {
			mLeftFragment.switchMenu(module_id, false);
		}
	}
	
	private void goToHome() {
		// The try block also catches the NumberFormatException from switchMenuByModuleId if the
		// constant does not parse.
		try {
			switchMenuByModuleId(Constants.SELECT_WAKEUP_MAN);
			changeBaseFragment(null, Constants.SELECT_WAKEUP_MAN, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private BroadcastReceiver myReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra counts as false, so the notice triggers refreshMyTask.
			boolean isOffLine = intent.getBooleanExtra("isOffLine", false);
			if (isOffLine) {
				clearData();
			} else {
				refreshMyTask();
			}
		}
	};

}
