// Stand-in for sipdroid's SIP engine, the object Receiver.engine(ctx) returns. It keeps the call
// state and tells the app of changes with the broadcasts the app listens for:
// - registration ("com.zenbefen.android.main.SIP", "state" = the presence drawable id):
//   StartEngine sends sym_presence_idle (registering), then sym_presence_available when the
//   username and server saved by SipConfig are set, else sym_presence_away;
// - calls ("state" 0 on "com.zenbefen.android.main.IDLE", 3 on "com.zenbefen.android.main.INCALL"):
//   call() starts calling, answercall() takes the call up (in call), rejectcall(), unregister()
//   and halt() end it (idle).
// Broadcasts are sent from the main thread, whichever thread made the call.
package org.sipdroid.sipua;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zenbefen.android.wakeup.R;

import org.sipdroid.sipua.phone.Call;
import org.sipdroid.sipua.ui.Receiver;

public class SipdroidEngine {

	private static final int STATE_IDLE = 0;
	private static final int STATE_CALLING = 2;
	private static final int STATE_INCALL = 3;

	private int mState = STATE_IDLE;
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The server address is taken as it was saved, so there is no lookup to refresh.
	 */
	public void updateDNS() {
	}

	public synchronized void halt() {
		endCall();
	}

	public synchronized void StartEngine() {
		sendRegisterState(R.drawable.sym_presence_idle);
		SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
		if (!TextUtils.isEmpty(sf.getString("username", "")) && !TextUtils.isEmpty(sf.getString("server", ""))) {
			sendRegisterState(R.drawable.sym_presence_available);
		} else {
			sendRegisterState(R.drawable.sym_presence_away);
		}
	}

	public synchronized void unregister(int profile) {
		endCall();
	}

	public synchronized void call(String target, boolean force) {
		// Nothing is dialled: target and force are ignored and no broadcast tells of the calling
		// state, where sipdroid places the call with the server.
		Receiver.ccCall = new Call();
		mState = STATE_CALLING;
	}

	public synchronized void answercall() {
		// Only a call begun by call() is taken up; sipdroid answers an incoming call, which this
		// engine never receives.
		if (mState != STATE_CALLING) {
			return;
		}
		mState = STATE_INCALL;
		sendState("com.zenbefen.android.main.INCALL", STATE_INCALL);
	}

	public synchronized void rejectcall() {
		endCall();
	}

	private void endCall() {
		if (mState == STATE_IDLE) {
			return;
		}
		mState = STATE_IDLE;
		sendState("com.zenbefen.android.main.IDLE", STATE_IDLE);
	}

	private void sendRegisterState(int state) {
		sendState("com.zenbefen.android.main.SIP", state);
	}

	private void sendState(final String action, final int state) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				Intent it = new Intent(action);
				it.putExtra("state", state);
				Receiver.mContext.sendBroadcast(it);
			}
		});
	}
}
