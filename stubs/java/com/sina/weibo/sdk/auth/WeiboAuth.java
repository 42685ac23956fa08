// Stand-in for the Weibo SDK's WeiboAuth: the app key, redirect address and scope an authorization
// asks for, handed to SsoHandler. With no Weibo account on the device nothing reads them back.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class WeiboAuth {

	public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
	}
}
