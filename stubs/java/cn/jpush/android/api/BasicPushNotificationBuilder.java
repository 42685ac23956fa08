// Stand-in for the JPush SDK's BasicPushNotificationBuilder: the look of the notifications the push
// service would show (icon, flags, defaults), as InitUtil sets it. No push arrives, so nothing
// reads it back.
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {

	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	public BasicPushNotificationBuilder(Context context) {
	}
}
