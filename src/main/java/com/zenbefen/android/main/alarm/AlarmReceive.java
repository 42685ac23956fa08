/*
 * Turns a received broadcast into a status-bar notification with sound, lights and auto-cancel
 * whose tap opens the order status screen, copying the tid and iswake string extras across.
 */
package com.zenbefen.android.main.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.enrique.stackblur.R;
import com.zenbefen.android.main.pay.OrderStatusActivity;

public class AlarmReceive extends BroadcastReceiver{
	@Override
	public void onReceive(Context context, Intent intent) {
		initNotification(context,intent);
	}
	
	private void initNotification(Context context,Intent data) {
		NotificationManager notificationManager= (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=new Notification(R.drawable.ic_launcher, "Hello World!", System.currentTimeMillis());
		notification.defaults=Notification.DEFAULT_SOUND;
		notification.flags=Notification.FLAG_SHOW_LIGHTS|Notification.FLAG_AUTO_CANCEL;
		
		Intent intent=new Intent(context, OrderStatusActivity.class);
		intent.putExtra("tid", data.getStringExtra("tid"));
		intent.putExtra("iswake", data.getStringExtra("iswake"));
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
		// extras, and notify id 0 replaces any earlier notification, so only the latest
		// broadcast's values remain.
		PendingIntent pendingIntent=PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		notification.setLatestEventInfo(context, "叫醒标题", "叫醒内容", pendingIntent);
		notificationManager.notify(0, notification);
		
	}
}
