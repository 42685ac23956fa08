// Stand-in for the Umeng analytics SDK's MobclickAgent: the page, event and error reports the app
// makes, and its online config. No analytics server, so the reports go nowhere and there are no
// online config values.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onError(Context context) {
	}

	public static void onKillProcess(Context context) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	/**
	 * No online config is ever fetched, so every key reads as empty.
	 */
	public static String getConfigParams(Context context, String key) {
		return "";
	}
}
