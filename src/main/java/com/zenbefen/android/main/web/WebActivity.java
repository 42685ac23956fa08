/*
 * Hosts a WebFragment for the intent's "url" extra and shows SIP registration progress on it.
 * Broadcasts with action "com.zenbefen.android.main.SIP" carry an int "state", which the receiver
 * maps to a status passed to the fragment. A failure state or lost connectivity opens a retry or
 * give-up dialog. Retry schedules SipConfig.registerSIP after a short delay, and give-up hands the
 * intent's "tid" to the fragment. The receiver is registered in onCreate and unregistered in
 * onDestroy, which also unregisters SIP. The back key steps through web history before leaving.
 */
package com.zenbefen.android.main.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.CustomDialog2;
import com.zenbefen.android.main.sip.SipConfig;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

/**
 * 一般的Web页面打开的activity
 */
public class WebActivity extends BaseActivity {

	public static final int COMPLAIN_CODE = 1; // 投诉
	public static final int GIVEUPTASK = 2; // 放弃
	public static final int REFUSE_PAY_CODE = 3; // 我不接受
	public static final int LOGIN_CODE = 5;		//登录
	
	/**
	 * Status values the receiver, the dialog and registerSIP pass to mFragment.showSIPStatus.
	 */
	public static final int REGISTER_SUCCESS = 1; // 注册成功
	public static final int REGISTER_FAILURE = 2; // 注册失败
	public static final int REGISTERING = 3; //注册中
	public static final int CALLING = 4; //电话中

	private String tid;
	private String outlink; // 打开的网页的url
	private String title;
	private boolean isFromPush;

	/**
	 * Null when the intent had no url, because the fragment is only created in that case.
	 */
	private WebFragment mFragment;
	/**
	 * At most one give-up dialog is kept. showGiveUpDialog dismisses any earlier one before
	 * replacing it, and a success state dismisses it.
	 */
	private CustomDialog2 dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		tid = getIntent().getStringExtra("tid");
		outlink = getIntent().getStringExtra("url");
		title = getIntent().getStringExtra("title");
		isFromPush = getIntent().getBooleanExtra("isFromPush", false);

		if (!TextUtils.isEmpty(outlink)) {
			mFragment = new WebFragment(title, outlink, "flag", isFromPush); // 传递isFromPush，表示是否由推送启动的fragment
			// Replacing into android.R.id.content makes the fragment fill the window without a
			// layout file of its own.
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();
		}

		// 注册广播接收者
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.zenbefen.android.main.SIP");
		// The receiver stays registered until onDestroy, so broadcasts can arrive while the
		// activity is in the background.
		mContext.registerReceiver(mReceiver, filter);

		Util.addActivityToList(this);
	}

	/**
	 * 广播接收者
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent it) {
			// Without a url there is no page to show the state on.
			if (mFragment == null) {
				return;
			}
			// 根据具体状态显示注册过程
			if (!Util.isConnected()) {
				// Connectivity is checked before the state is read, so any broadcast received
				// while offline counts as a failure whatever its state.
				mFragment.showSIPStatus(REGISTER_FAILURE);
				showGiveUpDialog();
				return;
			}
			// The state is matched against drawable resource ids rather than the constants above.
			// A missing extra gives -1, which matches no branch, so nothing changes.
			int status = it.getIntExtra("state", -1);
			// 注册成功
			if (R.drawable.sym_presence_available == status) {
				if (dialog != null) {
					dialog.dismiss();
				}
				mFragment.showSIPStatus(REGISTER_SUCCESS);
			}
			// 注册中
			if (R.drawable.sym_presence_idle == status) {
				mFragment.showSIPStatus(REGISTERING);
			}

			// 无法完成电话注册
			if (R.drawable.sym_presence_away == status) {
				mFragment.showSIPStatus(REGISTER_FAILURE);
				showGiveUpDialog();
			}
			
			// 状态为0时重新加载页面数据
			if (status == 0) {
				// A state of 0 matches none of the drawable checks and only reloads the page data.
				mFragment.loadData();
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean flag = false;
		// Back is always consumed here: the web history is walked first, and only then does the
		// activity leave.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mFragment != null && mFragment.canGoBack()) {
				mFragment.webGoBack();
			} else {
				goBack();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}

	// 启动注册
	private void startRegister() {
		// Registration runs on this thread's looper 200 ms after the call, after the caller has
		// already shown the registering state.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				SipConfig.registerSIP(mContext);
			}
		}, 200);
	}
	
	// 显示放弃option
	private void showGiveUpDialog() {
		if (dialog != null) {
			dialog.dismiss();
		}
		dialog = new CustomDialog2(mContext, R.style.dialog);
		dialog.setTitle("网络状况不佳");
		dialog.setMessage("网络电话无法完成注册");
		dialog.setPositiveText("重试");
		dialog.setNegativeText("网络差放弃");
		dialog.setmDialogClickCallBack(new CustomDialog2.DialogClickCallBack() {
			@Override
			public void setOnOKButton() {
				// 重新请求网络电话
				mFragment.showSIPStatus(REGISTERING);
				startRegister();
				dialog.dismiss();
			}
			
			@Override
			public void setOnCancelButton() {
				// Giving up forwards the task id from the launching intent to the page.
				mFragment.giveUpTask(tid);
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	

	/**
	 * Expects the page to be open, since mFragment is used without a null check.
	 */
	public void registerSIP() {
		mFragment.showSIPStatus(REGISTERING);
		startRegister();
	}

	@Override
	protected void onDestroy() {
		// SIP is unregistered before the receiver, while broadcasts are still being received.
		SipConfig.unregisterSIP(mContext);
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void left2Right() {
		
	}
	
	@Override
	public void goBack() {
		try{
			// The fragment is removed before the base goBack runs. Any exception is only printed,
			// so leaving still proceeds.
			getSupportFragmentManager().beginTransaction().remove(mFragment).commit();
		}catch(Exception e){
			e.printStackTrace();
		}
		super.goBack();
	}
}
