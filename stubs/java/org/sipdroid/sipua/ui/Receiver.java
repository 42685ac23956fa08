// Stand-in for sipdroid's ui Receiver: the static entry to the SIP engine (engine(ctx)), the context
// it runs in, the current call, and the phone-line state SipCallingActivity checks before hanging
// up. No phone-line state is tracked, so pstn_state stays null and a hang-up always goes ahead.
package org.sipdroid.sipua.ui;

import android.content.Context;

import org.sipdroid.sipua.SipdroidEngine;
import org.sipdroid.sipua.phone.Call;

public class Receiver {

	public static Context mContext;

	/**
	 * State of the phone line ("IDLE" …) and when it last changed; null while unknown.
	 */
	public static String pstn_state;
	public static long pstn_time;

	/**
	 * The current call, null before the first call.
	 */
	public static Call ccCall;

	private static SipdroidEngine mSipdroidEngine;

	public static synchronized SipdroidEngine engine(Context context) {
		if (mContext == null) {
			mContext = context.getApplicationContext();
		}
		if (mSipdroidEngine == null) {
			// Created but not started, unlike sipdroid's Receiver, which starts it here;
			// StartEngine sends the registration state.
			mSipdroidEngine = new SipdroidEngine();
		}
		return mSipdroidEngine;
	}

	/**
	 * Calls are only placed from this device, so no ringtone is ever playing.
	 */
	public static void stopRingtone() {
	}
}
