// Stand-in for the Weibo SDK's WeiboAuthListener: the outcome of an authorization (the token
// values, a cancel, or an error).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {

	void onComplete(Bundle values);

	void onCancel();

	void onWeiboException(WeiboException e);
}
