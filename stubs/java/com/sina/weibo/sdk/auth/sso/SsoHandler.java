// Stand-in for the Weibo SDK's SsoHandler: single sign-on through a Weibo account on the device,
// whose result comes back through the activity's onActivityResult. No Weibo account is on this
// device, so authorize reports a WeiboException to the listener at once and no result ever comes
// back.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("没有可用的微博账号"));
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
