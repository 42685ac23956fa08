// Stand-in for the Weibo SDK's RequestListener: the outcome of a Weibo API request (the response
// body, or an error).
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.exception.WeiboException;

public interface RequestListener {

	void onComplete(String response);

	void onWeiboException(WeiboException e);
}
