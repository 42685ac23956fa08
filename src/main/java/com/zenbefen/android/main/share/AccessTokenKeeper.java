/*
 * Stores and restores a Sina Weibo OAuth token in a private preferences file. writeAccessToken
 * keeps only the token string and its expiry time, and readAccessToken rebuilds a token object
 * from those two values.
 */
package com.zenbefen.android.main.share;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * 保存新浪微博的 access token：token 与过期时间存在 SharedPreferences 中，下次分享时读出。
 */
public class AccessTokenKeeper {

	private static final String PREFERENCES_NAME = "sina_weibo_token";
	private static final String KEY_ACCESS_TOKEN = "access_token";
	private static final String KEY_EXPIRES_TIME = "expires_time";

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(KEY_ACCESS_TOKEN, token.getToken());
		editor.putLong(KEY_EXPIRES_TIME, token.getExpiresTime());
		// commit() writes synchronously, so the token is on disk before this method returns.
		editor.commit();
	}

	/**
	 * With nothing saved the token is empty, so isSessionValid is false.
	 */
	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return new Oauth2AccessToken(pref.getString(KEY_ACCESS_TOKEN, ""), pref.getLong(KEY_EXPIRES_TIME, 0));
	}
}
