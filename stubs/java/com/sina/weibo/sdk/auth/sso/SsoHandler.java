// Stand-in for the Weibo SDK's SsoHandler: single sign-on through a Weibo account on the device.
// It signs in a stand-in account at once: the listener's onComplete gets a Bundle with a fresh
// access_token, expires_in (seconds) and the account's uid, as Oauth2AccessToken.parseAccessToken
// reads them. No result comes back through the activity's onActivityResult.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.UUID;

public class SsoHandler {

	public SsoHandler(Activity activity, WeiboAuth weiboAuth) {
	}

	public void authorize(WeiboAuthListener listener) {
		Bundle values = new Bundle();
		values.putString("access_token", UUID.randomUUID().toString().replace("-", ""));
		values.putString("expires_in", "86400");
		values.putString("uid", "1000000001");
		listener.onComplete(values);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
