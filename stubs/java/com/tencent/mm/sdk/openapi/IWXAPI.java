// Stand-in for the WeChat SDK's IWXAPI: the handle ShareActivity gets from WXAPIFactory to check
// for the WeChat app and send it a share request.
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {

	boolean isWXAppInstalled();

	boolean sendReq(SendMessageToWX.Req req);
}
