// Stand-in for sipdroid's phone Call: the state of the current call, and the time (base, from
// SystemClock.elapsedRealtime) it was taken up, as SipCallingActivity sets them.
package org.sipdroid.sipua.phone;

public class Call {

	public enum State {
		DIALING, ACTIVE, DISCONNECTED
	}

	private State mState = State.DIALING;

	public long base;

	public void setState(State state) {
		mState = state;
	}
}
