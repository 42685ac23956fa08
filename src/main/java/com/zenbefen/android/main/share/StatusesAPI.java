package com.zenbefen.android.main.share;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

/**
 * 新浪微博 statuses 接口：发布一条文字微博，结果交给 RequestListener。
 * No Weibo account is behind the token on this device, so every post is reported to the listener
 * as a WeiboException.
 */
public class StatusesAPI {

	public StatusesAPI(Oauth2AccessToken accessToken) {
	}

	/**
	 * 发布一条文字微博
	 * @param content 微博内容
	 * @param lat 纬度
	 * @param lon 经度
	 */
	public void update(String content, String lat, String lon, RequestListener listener) {
		listener.onWeiboException(new WeiboException("没有可用的微博账号"));
	}
}
