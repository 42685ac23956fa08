// Stand-in for the Umeng update SDK's UmengUpdateAgent: the update check MainActivity and
// SystemSettingActivity start. No update server, so every check answers "no update" through the
// listener set with setUpdateListener, if any.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

	/**
	 * The status SystemSettingActivity.umengCheckUpdate treats as "has no update".
	 */
	private static final int STATUS_NO_UPDATE = 1;

	private static UmengUpdateListener mUpdateListener;

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		mUpdateListener = listener;
	}

	public static void update(Context context) {
		if (mUpdateListener != null) {
			// Answers at once, on the caller's thread, not after a network check.
			mUpdateListener.onUpdateReturned(STATUS_NO_UPDATE, null);
		}
	}
}
