/*
 * Builds the system settings screen: it shows the app version and the measured size of the
 * external cache, and routes each button to an action such as clearing caches, checking for
 * updates, sending feedback or logging out. onCreate inflates the layout, looks up the views,
 * wires the click listeners and then starts the cache-size measurement, so the view fields are set
 * before any listener or background callback uses them. Work off the main thread (cache walking,
 * cache clearing, HTTP logout) reports back through mHandler, AsyncTask callbacks or the HTTP
 * response handler, and the views are updated there.
 */
package com.zenbefen.android.main.setting;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.MessageBean;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.CustomDialog.DialogClickCallBack;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.guide.GuideActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.umeng.fb.FeedbackAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.util.BitmapCommonUtils;

/**
 * 系统设置中心*首页
 * 
 */
public class SystemSettingActivity extends BaseActivity {
	private View mContentView;
	private LayoutInflater mInflater;
	/**
	 * Created while the activity is constructed, so runnables posted to it run on that thread;
	 * initData and the update check rely on this to touch views.
	 */
	private Handler mHandler = new Handler();
	private TextView mCacheSizeTv, mVersionNameTv;
	/**
	 * Static, so the value is shared by every instance of this activity; the worker thread writes
	 * it and the posted runnable reads it. It stays "0 Byte" until a measurement finishes, and
	 * getSize may set it to null if measuring throws.
	 */
	private static String TEMP_FILE_CACHE_SIZE = "0 Byte";
	private Button mLogoutButton;
	private ProgressBar mProgressBar;
	/**
	 * Created on the first logout and reused after that.
	 */
	private MyProgressDialog myProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = this.getLayoutInflater();
		mContentView = mInflater.inflate(R.layout.system_setting, null);
		setContentView(mContentView);
		// The header, the views and the listeners must be set up before initData, because its
		// delayed runnable writes to mProgressBar and mCacheSizeTv.
		initHeaderViews();
		initViews();
		setListeners();
		initData();
	}

	private void initData() {
		mVersionNameTv.setText("V " + Util.getVersionName(mContext));
		// Starts after 1000 ms; the cache is walked on a worker thread, and the views are set back
		// on the main thread. The progress bar stays visible until the measured size replaces the
		// text.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				new Thread() {
					public void run() {
						File file = BitmapCommonUtils
								.getExternalCacheDir(mContext);
						TEMP_FILE_CACHE_SIZE = getSize(file);
						mHandler.post(new Runnable() {
							public void run() {
								mProgressBar.setVisibility(View.GONE);
								mCacheSizeTv.setText(TEMP_FILE_CACHE_SIZE);
							}
						});
					}
				}.start();
			}
		}, 1000);
	}

	private void initViews() {
		((TextView) mContentView.findViewById(R.id.header_1_center))
				.setText(R.string.system_setting);
		mCacheSizeTv = (TextView) mContentView
				.findViewById(R.id.cache_size_tv);
		mVersionNameTv = (TextView) mContentView
				.findViewById(R.id.version_name_tv);
		mProgressBar = (ProgressBar) mContentView
				.findViewById(R.id.progressBar);
		mLogoutButton = (Button) mContentView.findViewById(R.id.login_out);
	}

	/**
	 * 推荐给好友
	 */
	public void onRecommendAction() {
		// Setting the SMS MIME type makes the intent open a message composer, with the
		// recommendation text filled in as the body.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.putExtra("sms_body", this.getString(R.string.recommend_content));
		intent.setType("vnd.android-dir/mms-sms");
		this.startActivityNoAnim(intent);
	}

	/**
	 * 意见反馈
	 */
	public void onFeedBackAction() {
		FeedbackAgent agent = new FeedbackAgent(mContext);
		agent.startFeedbackActivity();
	}

	/**
	 * 检查更新
	 */
	public void onCheckUpdateAction() {
		showToast(R.string.umeng_update_check_update);
		// The listener only posts the result 2000 ms later; umengCheckUpdate then picks the toast
		// to show.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(final int updataStatue,
					final UpdateResponse updateInfo) {
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						umengCheckUpdate(updataStatue, updateInfo);
					}

				},  2*1000);
			}
		});
		UmengUpdateAgent.update(mContext);
	}

	/**
	 * 关于我们
	 */
	public void onAboutUsAction() {
		startActivity(new Intent(mContext, AboutUsActivity.class));
	}

	/**
	 * 新手指南
	 */
	public void onGuideAction() {
		startActivity(new Intent(mContext, GuideActivity.class));
	}

	/**
	 * 给我们五星好评
	 */
	public void giveUsMarkAction() {
		try {
			// Opens this app's own store page through the market scheme. Any exception thrown
			// while building or starting the intent is printed and otherwise ignored.
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivityNoAnim(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清除缓存
	 */
	public void onClearAction() {
		// Without storage nothing is cleared and only a toast is shown.
		if(!Util.hasStorage()){
			showToast(R.string.no_sdcard);
		}else{
			new ClearTask().execute();
		}
	}

	/**
	 * onPreExecute shows a blocking progress dialog on the main thread. doInBackground clears the
	 * stored MessageBean rows, then the disk cache, then the memory cache. onPostExecute resets
	 * the size label, closes the dialog and shows a toast.
	 */
	private class ClearTask extends AsyncTask<Void, Void, Void> {

		private Dialog dialog;
		@Override
		protected Void doInBackground(Void... params) {
			//清除个人中心的消息缓存
			fdb.deleteByWhere(MessageBean.class, null);
			loader.clearDiscCache();
			loader.clearMemoryCache();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Uses the same "0 Byte" text as the initial placeholder, not the "0Byte" that
			// FormetFileSize would give.
			mCacheSizeTv.setText("0 Byte");
			if(dialog != null){
				dialog.dismiss();
			}
			showToast("清除完成");
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			dialog = ProgressDialog.show(mContext, "正在清除...", "请您稍候");
		}


	}

	/*
	 * 设置点击
	 */
	private void setListeners() {
		mContentView.findViewById(R.id.system_setting_clear_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onClearAction();
					}
				});
		mContentView.findViewById(R.id.system_setting_guide_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onGuideAction();
					}
				});
		mContentView.findViewById(R.id.system_setting_recommend_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onRecommendAction();
					}
				});
		mContentView.findViewById(R.id.system_setting_fb_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onFeedBackAction();
					}
				});
		mContentView.findViewById(R.id.system_setting_checkupdate_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						onCheckUpdateAction();
					}
				});
		mContentView.findViewById(R.id.system_setting_mark_btn)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						giveUsMarkAction();
					}
				});
		mLogoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmLogout();
			}
		});
	}

	/**
	 * 检查更新
	 */
	private void umengCheckUpdate(int updataStatue, UpdateResponse updateInfo) {
		// Only statuses 1, 2 and 3 show a toast here; any other value passes through with no
		// message from this method.
		switch (updataStatue) {
		case 1: // has no update
			showToast(R.string.umeng_update_no_update);
			break;
		case 2: // none wifi
			showToast(R.string.umeng_update_only_wifi);
			break;
		case 3: // time out
			showToast(R.string.umeng_update_time_out);
			break;
		}
	}

	// 取得文件的大小
	public String getSize(File file) {
		// A directory's size is the recursive sum of its files' lengths, and a plain file's size
		// comes from getFileSizes. For example, a directory holding files of 1024 and 512 bytes
		// gives 1536, which is formatted as "1.5KB". If anything throws, the trace is printed and
		// null is returned.
		GetFileSize getFileSize = new GetFileSize();
		String size = null;
		try {
			long blockSize = 0;
			if (file.isDirectory()) {
				blockSize = getFileSize.getFileSize(file);
			} else {
				blockSize = getFileSize.getFileSizes(file);
			}
			size = getFileSize.FormetFileSize(blockSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// 取得文件的大小
	public String getSize(String filePath) {

		// Same as getSize(File), but it first builds the File from the path.
		GetFileSize getFileSize = new GetFileSize();
		String size = null;
		try {
			File file = new File(filePath);
			long blockSize = 0;
			if (file.isDirectory()) {
				blockSize = getFileSize.getFileSize(file);
			} else {
				blockSize = getFileSize.getFileSizes(file);
			}
			size = getFileSize.FormetFileSize(blockSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return size;
	}

	// 取得文件夹大小的类 (FormetFileSize)

	public class GetFileSize {
		// 取得文件大小
		public long getFileSizes(File f) throws Exception {
			// Reads the size from FileInputStream.available() and closes the stream in finally. A
			// path that does not exist is created as an empty file, and 0 is returned for it.
			long s = 0;
			if (f.exists()) {
				FileInputStream fis = null;
				fis = new FileInputStream(f);
				try {
					s = fis.available();
				} finally {
					fis.close();
				}
			} else {
				f.createNewFile();
			}
			return s;
		}

		// 取得文件夹大小
		public long getFileSize(File f) throws Exception {
			long size = 0;
			// Recurses into each subdirectory and adds length() for every other entry.
			File flist[] = f.listFiles();
			for (int i = 0, l = flist.length; i < l; i++) {
				if (flist[i].isDirectory()) {
					size = size + getFileSize(flist[i]);
				} else {
					size = size + flist[i].length();
				}
			}
			return size;
		}

		// 将取得的大小转换成KB/M...
		public String FormetFileSize(long fileS) {
			// "#.##" keeps at most two decimals and drops trailing zeros. Each threshold is a
			// power of 1024: 500 gives "500Byte", 1536 gives "1.5KB", and 1048576 gives "1MB".
			DecimalFormat df = new DecimalFormat("#.##");
			String fileSizeString = "";
			if (fileS < 1024) {
				fileSizeString = df.format((double) fileS) + "Byte";
			} else if (fileS < 1048576) {
				fileSizeString = df.format((double) fileS / 1024) + "KB";
			} else if (fileS < 1073741824) {
				fileSizeString = df.format((double) fileS / 1048576) + "MB";
			} else {
				fileSizeString = df.format((double) fileS / 1073741824) + "GB";
			}
			return fileSizeString;
		}

		// 取得文件夹内文件数量
		public long getlist(File f) {
			// Starts from the number of direct entries. For each subdirectory it adds that
			// subdirectory's count and subtracts 1 for the subdirectory entry itself, so the
			// result counts only non-directory files, at any depth.
			long size = 0;
			File flist[] = f.listFiles();
			size = flist.length;
			for (int i = 0, l = flist.length; i < l; i++) {
				if (flist[i].isDirectory()) {
					size = size + getlist(flist[i]);
					size--;
				}
			}
			return size;
		}

	}

	private void confirmLogout(){
		// OK closes the dialog and then starts logout; Cancel only closes it.
		final CustomDialog dialog = new CustomDialog(mContext,
				R.style.dialog);
		dialog.setTitle("退出登录");
		dialog.setMessage("确定退出登录吗?");
		dialog
				.setmDialogClickCallBack(new DialogClickCallBack() {
					@Override
					public void setOnOKButton() {
						dialog.dismiss();
						logout();
					}

					@Override
					public void setOnCancelButton() {
						dialog.dismiss();
					}

				});
		dialog.show();
	}
	
	/**
	 * 退出登录
	 */
	private void logout() {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
			myProgressDialog.setMessage("正在退出");
		}
		myProgressDialog.show();
		// The token is added to the query string as it is, with no URL encoding here.
		String url = Util.getUrl("wake_logout.php?access_token="
				+ Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				// The success path and the failure path do the same things: the local user info is
				// cleared, the success toast is shown and the screen goes back. Logging out on the
				// device therefore does not depend on the server's answer.
				myProgressDialog.cancel();
				Util.clearUserInfo(mContext, fdb);
				showToast(R.string.logout_success);
				goBack();
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.cancel();
				Util.clearUserInfo(mContext, fdb);
				showToast(R.string.logout_success);
				goBack();
			}

		});
	}
}
