// Stand-in for the QQ SDK's QQShare: shares to a QQ chat with the token from QQAuth. No QQ account
// is signed in on this device, so the share ends as the user leaving the sign-in would: the
// listener's onCancel.
package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

public class QQShare {

	public QQShare(Context context, QQToken token) {
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}
}
