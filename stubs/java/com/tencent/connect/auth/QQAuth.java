// Stand-in for the QQ SDK's QQAuth: the sign-in state for an app id, whose token ShareActivity
// hands to QQShare. No QQ account is signed in, so the token stands for no account.
package com.tencent.connect.auth;

import android.content.Context;

public class QQAuth {

	private QQToken mToken = new QQToken();

	private QQAuth() {
	}

	public static QQAuth createInstance(String appId, Context context) {
		return new QQAuth();
	}

	public QQToken getQQToken() {
		return mToken;
	}
}
