/*
 * Receives push-service broadcasts and acts on each by its action. Custom messages raise a locally
 * built notification and a refresh broadcast, received notifications only send the refresh
 * broadcast, and opened notifications launch either a web task page or JPushDailog. Every path
 * parses the JSON string "cn.jpush.android.EXTRA" and branches on its "tid": a usable tid marks a
 * task-related push. The notification built here points to JPushService, which handles the tap
 * later. The user record and the database handle are loaded lazily and kept in fields of this
 * receiver object.
 */
package com.zenbefen.android.main.jpush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.enrique.stackblur.R;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;

import java.io.InputStream;
import java.util.Properties;

import net.tsz.afinal.FinalDb;

import org.json.JSONException;
import org.json.JSONObject;

public class JPushReceiver extends BroadcastReceiver {

	private static final String TAG = "Wakeup_jpush";
	private NotificationManager manager;
	private UserBean bean;
	private FinalDb fdb;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// printBundle runs before the action check, so the extras of every broadcast are logged,
		// handled or not.
		Log.d(TAG, "onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));

		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收Registration Id : " + regId);

		} else if (JPushInterface.ACTION_UNREGISTER.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "接收UnRegistration Id : " + regId);

		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			String msg = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			Log.d(TAG, "接收到推送下来的自定义消息: " + msg);
			// Only custom messages get a locally built notification; notifications shown by the
			// push SDK reach the next branch and only send the refresh broadcast.
			showNotification(context,bundle);
			refreshData(context,bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "接收到推送下来的通知");

			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);

			Log.d(TAG, "接收到推送下来的通知的ID: " + notificationId);
			refreshData(context,bundle);
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "用户点击打开了通知");
			// Any failure while opening a notification is logged here, so the receiver still
			// returns normally.
			try {
				onOpenJpush(context,bundle);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else {
			Log.d(TAG, "Unhandled intent - " + intent.getAction());
		}
	}
/**
 * 接受到推送的通知进行的响应
 * @param context
 * @param bundle
 */
	private void onOpenJpush(Context context, Bundle bundle) {
		
		String extra = bundle.getString("cn.jpush.android.EXTRA");
		try {
			JSONObject json = new JSONObject(extra);
			String tid = JsonUtil.parseJsonBykey(json, "tid");	
			
			// A tid that is empty or contains the text "null" is treated as absent, so plain
			// announcements fall through to the dialog branch.
			if (!TextUtils.isEmpty(tid) && !tid.contains("null")) {
				
				// The task page URL carries the current user's access token together with the tid.
				String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid, null);
				Intent intent = new Intent(context, WebActivity.class);
				intent.putExtra("url", url);
				intent.putExtra("tid", tid);
				// The receiver's context is not an Activity, so starting an activity from it needs
				// FLAG_ACTIVITY_NEW_TASK.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
				
			} else {
				
				String value = bundle.getString("cn.jpush.android.ALERT");
				String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
				// Without alert text, nothing is opened.
				if (!TextUtils.isEmpty(value)) {
					Intent it = new Intent(context, JPushDailog.class);
					it.putExtra("jpush_value", value);
					it.putExtra("jpush_title", title);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(it);
				}
				
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Tells in-app listeners of this custom action to refresh. isOffLine is false when the extra
	 * has a usable tid and true otherwise, which includes a missing tid. If the extra fails to
	 * parse, no broadcast is sent.
	 */
	private void refreshData(Context context,Bundle bundle) {
		String extra = bundle.getString("cn.jpush.android.EXTRA");
		try {
			JSONObject json = new JSONObject(extra);
			String tid = JsonUtil.parseJsonBykey(json, "tid");	
			if (!TextUtils.isEmpty(tid) && !tid.contains("null")) {
				Intent it = new Intent("com.zenbefen.android.main.JPushReceive");
				it.putExtra("isOffLine", false);
				context.sendBroadcast(it);
			}else{
				Intent it = new Intent("com.zenbefen.android.main.JPushReceive");
				it.putExtra("isOffLine", true);
				context.sendBroadcast(it);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	

	// 打印所有的 intent extra 数据
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			// The notification id is stored as an int, so reading it with getString would log
			// null; every other key is read as a string.
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	

	/**
	 * 极光推送 - 显示一个通知栏
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(Context context,Bundle bundle) {
		if (manager == null) {
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		// The user record is loaded first because the bean is both attached to the tap intent and
		// compared with the message's uid below.
		getUserInfo(context);
		try {
			Intent intent = new Intent(context, JPushService.class);
			intent.putExtra("bean", bean);
			intent.putExtra("bundle", bundle);
			// The message text serves as both ticker and body; the title comes from the TITLE
			// extra.
			Notification notification = new Notification(R.drawable.ic_launcher, bundle.getString("cn.jpush.android.MESSAGE"), System.currentTimeMillis());
			notification.defaults = Notification.DEFAULT_SOUND;
			notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
			// The notification's own id is its PendingIntent's request code, so each notification
			// keeps the extras of its own message.
			int id = (int) (Math.random() * 10000);
			// A tap starts JPushService, not an activity, and passes it the bean and the whole
			// bundle.
			PendingIntent pendingIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
			notification.setLatestEventInfo(context, bundle.getString("cn.jpush.android.TITLE"), bundle.getString("cn.jpush.android.MESSAGE"), pendingIntent);
	
			String extra = bundle.getString("cn.jpush.android.EXTRA");
			JSONObject obj = new JSONObject(extra);
			// The notification is posted only when a user is logged in and the extra's "uid"
			// equals that user's id; in every other case it is built and then dropped.
			if(bean != null && bean.getId().equals(JsonUtil.parseJsonBykey(obj, "uid"))){
				manager.notify(id, notification);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 获取用户信息
	 */
	private void getUserInfo(Context context) {

		// An empty database name means the app's startup code has not run in this process. The
		// name and version are then read from the raw "system" properties file, with the version
		// defaulting to 1.
		if(TextUtils.isEmpty(Variable.DATABASE_NAME)){
			InputStream is = context.getResources().openRawResource(com.zenbefen.android.wakeup.R.raw.system);
			Properties properties = new Properties();
			try {
				properties.load(is);
				Variable.IS_DEBUG = false;
				Variable.DATABASE_VERSION = Integer.parseInt(properties.getProperty("dbversion", "1"));
				Variable.DATABASE_NAME = properties.getProperty("dbname");
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Util.closeStream(is);
			}
		}
		try {
			// The handle is created once per receiver object and reused on later calls.
			if (fdb == null) {
				fdb = FinalDb.create(context, Variable.DATABASE_NAME, Variable.IS_DEBUG, Variable.DATABASE_VERSION, new FinalDb.DbUpdateListener() {
							@Override
							public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
								
							}
						});
			}
			// If this lookup throws, bean keeps whatever value an earlier call gave it.
			bean = Util.getUserInfo(fdb);// 得到用户信息
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
