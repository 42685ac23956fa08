// Stand-in for sipdroid's phone Call: the state of the current call, and the time (base, from
// SystemClock.elapsedRealtime) it was taken up, as SipCallingActivity sets them. Nothing reads
// them back.
package org.sipdroid.sipua.phone;

public class Call {

	public enum State {
		ACTIVE, DISCONNECTED
	}

	public long base;

	public void setState(State state) {
	}
}
