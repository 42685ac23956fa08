// Stand-in for the WeChat SDK's WXAPIFactory: makes the IWXAPI handle for an app id. WeChat counts
// as installed; sendReq accepts each request and keeps the last one, as the WeChat app would take
// it over (lastReq).
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {

	/** The last request handed to WeChat. */
	public static SendMessageToWX.Req lastReq;

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean isWXAppInstalled() {
				return true;
			}

			@Override
			public boolean sendReq(SendMessageToWX.Req req) {
				lastReq = req;
				return true;
			}
		};
	}
}
