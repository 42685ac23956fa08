/*
 * Builds the order text, signs exactly that text, then appends the sign and sign_type fields and
 * passes the whole string to AliPay.pay on a new thread. The text that is signed and the text that
 * is sent must match, so nothing may change in info after sign reads it. The result string goes
 * unparsed to the callback, which can read it with Result.string2JSON.
 */
package com.zenbefen.android.main.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.alipay.android.app.sdk.AliPay;
import com.zenbefen.android.main.util.Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * 支付宝支付：拼订单信息、签名，然后调起支付宝SDK
 * 
 * The SDK's pay call blocks until the user has finished, so it runs on its own thread, and
 * payResultListener is called on that thread with the SDK's result string
 * (resultStatus={...};memo={...};result={...}, see {@link Result#string2JSON}).
 */
public class AlipyUtil {

	private AlipayCallBack mAlipayCallBack;

	public interface AlipayCallBack {
		/**
		 * 支付结果，在支付线程上回调
		 */
		void payResultListener(String result);
	}

	public void setmAlipayCallBack(AlipayCallBack mAlipayCallBack) {
		this.mAlipayCallBack = mAlipayCallBack;
	}

	/**
	 * 发起支付
	 * 
	 * @param subject 商品名称
	 * @param body 商品详情
	 * @param price 金额（元），例如 "0.01"
	 * @param tradeNo 商户订单号
	 */
	public void startPay(final Activity activity, String subject, String body, String price,
			String tradeNo) {
		String info = getNewOrderInfo(subject, body, price, tradeNo);
		String sign = sign(info, Keys.PRIVATE);
		// The sign is quoted like the other values and is already URL-encoded by sign.
		final String orderInfo = info + "&sign=\"" + sign + "\"&sign_type=\"RSA\"";
		// Created on the calling thread and bound to the main looper, so the SDK can post to the
		// UI thread from its pay thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				AliPay alipay = new AliPay(activity, handler);
				String result = alipay.pay(orderInfo);
				// Runs on the pay thread; a callback that touches views must post back to the main
				// thread.
				mAlipayCallBack.payResultListener(result);
			}
		}.start();
	}

	/**
	 * 订单信息，每个值都用双引号括起来，以&连接
	 */
	private String getNewOrderInfo(String subject, String body, String price, String tradeNo) {
		StringBuilder sb = new StringBuilder();
		sb.append("partner=\"").append(Keys.DEFAULT_PARTNER);
		sb.append("\"&seller_id=\"").append(Keys.DEFAULT_SELLER);
		sb.append("\"&out_trade_no=\"").append(tradeNo);
		sb.append("\"&subject=\"").append(subject);
		sb.append("\"&body=\"").append(body);
		sb.append("\"&total_fee=\"").append(price);
		// URL-encoded so that the address's own characters, such as & and =, cannot split the
		// field list.
		sb.append("\"&notify_url=\"").append(encode(Util.getUrl("alipay_notify.php", null)));
		sb.append("\"&service=\"mobile.securitypay.pay");
		sb.append("\"&payment_type=\"1");
		sb.append("\"&_input_charset=\"UTF-8");
		sb.append("\"&return_url=\"").append(encode("http://m.alipay.com"));
		sb.append("\"");
		return sb.toString();
	}

	/**
	 * RSA签名（SHA1WithRSA），结果经Base64和URL编码
	 * 
	 * privateKey is the Base64 of a PKCS#8 key. When it cannot be used the error is logged and the
	 * sign is empty, so the order goes to the SDK unsigned and is refused there.
	 */
	private static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey,
					Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
			Signature signature = Signature.getInstance("SHA1WithRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			// NO_WRAP keeps the Base64 on one line. URL encoding then turns its +, / and = into
			// percent escapes.
			return encode(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
		} catch (Exception e) {
			Util.e("AlipyUtil sign error : " + e);
			return "";
		}
	}

	private static String encode(String s) {
		try {
			// Spaces become +, and every reserved character becomes a percent escape.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new RuntimeException(e);
		}
	}
}
