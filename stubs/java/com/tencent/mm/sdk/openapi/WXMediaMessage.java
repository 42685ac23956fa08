// Stand-in for the WeChat SDK's WXMediaMessage: the shared message (a web page, with title,
// description and thumbnail bytes) ShareActivity builds.
package com.tencent.mm.sdk.openapi;

public class WXMediaMessage {

	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
