/*
 * Posts a text status to the Sina Weibo statuses/update endpoint, using the token given when the
 * instance was made. Each update call builds its own client and request. The asynchronous HTTP
 * outcome is then handed to a Weibo SDK RequestListener, so callers deal only with the SDK's
 * callback types.
 */
package com.zenbefen.android.main.share;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.zenbefen.android.main.constants.Constants;

import net.tsz.afinal.http.AsyncHttpClient;
import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

/**
 * 新浪微博 statuses 接口：发布一条文字微博，结果交给 RequestListener。
 * The post runs off the main thread; the listener gets Weibo's answer on the main thread: the new
 * status for onComplete, Weibo's error body (or the failed connection's message) for
 * onWeiboException.
 */
public class StatusesAPI {

	/**
	 * Supplies the access_token parameter of every post, so it must be non-null by the time update
	 * runs.
	 */
	private Oauth2AccessToken mAccessToken;

	public StatusesAPI(Oauth2AccessToken accessToken) {
		mAccessToken = accessToken;
	}

	/**
	 * 发布一条文字微博
	 * @param content 微博内容
	 * @param lat 纬度
	 * @param lon 经度
	 */
	public void update(String content, String lat, String lon, final RequestListener listener) {
		RequestParams params = new RequestParams();
		params.put("status", content);
		params.put("lat", lat);
		// Weibo names the longitude parameter "long", so lon is sent under that key.
		params.put("long", lon);
		params.put("access_token", mAccessToken.getToken());
		// The endpoint path is appended to SINA_API_HOST as it is, so that host, set by
		// SystemPropertyUtil, must end with a slash.
		new AsyncHttpClient().post(Constants.SINA_API_HOST + "2/statuses/update.json", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						listener.onComplete(content);
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// content is whatever body the failed request returned, and it becomes the
						// exception's message.
						listener.onWeiboException(new WeiboException(content));
					}
				});
	}
}
