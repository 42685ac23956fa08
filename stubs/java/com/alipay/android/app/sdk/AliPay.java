// Stand-in for the Alipay SDK's AliPay: pays an order and returns the result string
// (resultStatus={…};memo={…};result={…}). No Alipay account or wallet is behind it, so every
// payment answers as left unpaid (status 6001). Only a test may make the next payment answer
// otherwise, through setNextResultForTest; nothing in the app calls it.
package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

public class AliPay {

	private static final String RESULT_UNPAID = "resultStatus={6001};memo={用户中途取消};result={}";

	private static String sNextResult;

	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		synchronized (AliPay.class) {
			String result = sNextResult != null ? sNextResult : RESULT_UNPAID;
			sNextResult = null;
			return result;
		}
	}

	/**
	 * For tests only: the result string the next pay call returns, once.
	 */
	public static void setNextResultForTest(String result) {
		synchronized (AliPay.class) {
			sNextResult = result;
		}
	}
}
