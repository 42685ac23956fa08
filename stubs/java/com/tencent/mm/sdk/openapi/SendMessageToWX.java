// Stand-in for the WeChat SDK's SendMessageToWX: the share request (Req) ShareActivity fills in,
// with the scenes it picks from (a chat, or the moments timeline).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {

	public static class Req {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;

		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
