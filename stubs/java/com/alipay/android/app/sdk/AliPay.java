// Stand-in for the Alipay SDK's AliPay: pays an order and returns the result string
// (resultStatus={…};memo={…};result={…}). No Alipay account or wallet is behind it, so every
// payment answers as left unpaid (status 6001).
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static final String RESULT_UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		return RESULT_UNPAID;
	}
}
