// Stand-in for the QQ SDK's Tencent: the handle for an app id that ShareActivity shares to Qzone
// through. No QQ account is signed in on this device, so the share ends as the user leaving the
// sign-in would: the listener's onCancel.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

	private Tencent() {
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent();
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		listener.onCancel();
	}
}
