/*
 * Handles taps on the notifications that JPushReceiver builds, using the "bean" and "bundle"
 * extras that receiver attached. It first clears activities through Util, then reads the push's
 * JSON extra. A usable tid opens the task web page, or, when the app UI has not started, stores
 * the tid and launches the app. Otherwise the message text is shown in JPushDailog.
 */
package com.zenbefen.android.main.jpush;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SharedPreferenceService;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;

import org.json.JSONObject;

public class JPushService extends IntentService {

	private Context context;
	
	public JPushService() {
		// The string only names the worker thread; IntentService handles intents one at a time,
		// off the main thread.
		super("WakeUpService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
	}
	
	@Override
	protected void onHandleIntent(Intent it) {
		// This runs before any parsing, so activities are cleared even when the extra is not valid
		// JSON and the method returns early.
		Util.clearActivity();
		Bundle bundle = it.getBundleExtra("bundle");
		String extra = bundle.getString("cn.jpush.android.EXTRA");
		JSONObject object;
		try {
			object = new JSONObject(extra);
		} catch (Exception e) {
			return;
		}
		try {
			String tid = JsonUtil.parseJsonBykey(object,"tid");
			if(!TextUtils.isEmpty(tid) && !tid.contains("null")){
				// A zero width means screen setup never ran in this process. The tid is then saved
				// in preferences under "tid" and the app is launched, instead of opening the page
				// directly.
				if(Variable.WIDTH ==0){
					SharedPreferenceService.getInstance(this).put("tid", tid);
					Intent intent = getPackageManager().getLaunchIntentForPackage("com.zenbefen.android.wakeup");
					startActivity(intent);
				}else{
					String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid, null);
					Intent intent = new Intent(context, WebActivity.class);
					try {
						intent.putExtra("url", url);
						intent.putExtra("tid", tid);
						// isFromPush marks this launch; the receiver's own launch of WebActivity
						// does not set it.
						intent.putExtra("isFromPush", true);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (Exception e) {
						return;
					}
				}
			}else{
				// Custom messages carry their text under the MESSAGE and TITLE keys, not the ALERT
				// keys the receiver reads for opened notifications.
				String value =  bundle.getString("cn.jpush.android.MESSAGE");
				String title = bundle.getString("cn.jpush.android.TITLE");
				if(!TextUtils.isEmpty(value)){
					Intent intent = new Intent(context,JPushDailog.class);
					try {
						intent.putExtra("jpush_value", value);
						intent.putExtra("jpush_title",title);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
					} catch (Exception e) {
						return;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
