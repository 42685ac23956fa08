// Stand-in for the Weibo SDK's Oauth2AccessToken: an OAuth 2 access token and the time it expires,
// parsed from the bundle an authorization returns, and kept by the app's AccessTokenKeeper.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {

	private String mToken;
	/**
	 * Milliseconds since the epoch.
	 */
	private long mExpiresTime;

	public Oauth2AccessToken(String token, long expiresTime) {
		mToken = token;
		mExpiresTime = expiresTime;
	}

	/**
	 * Reads "access_token" and "expires_in" (seconds from now).
	 */
	public static Oauth2AccessToken parseAccessToken(Bundle values) {
		return new Oauth2AccessToken(values.getString("access_token"),
				System.currentTimeMillis() + Long.parseLong(values.getString("expires_in")) * 1000);
	}

	public boolean isSessionValid() {
		return !TextUtils.isEmpty(mToken) && System.currentTimeMillis() < mExpiresTime;
	}

	public String getToken() {
		return mToken;
	}

	public long getExpiresTime() {
		return mExpiresTime;
	}
}
