/*
 * Stores the SIP account (the user token as username plus the fixed password, server, port and
 * protocol) in the engine's default shared preferences and restarts the engine so it picks them
 * up. unregisterSIP unregisters and wipes those preferences. Both reuse one static editor, created
 * on first use after the engine has been initialised.
 */
package com.zenbefen.android.main.sip;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.zenbefen.android.main.constants.Variable;

import org.sipdroid.sipua.ui.Receiver;

public class SipConfig {
	public static String PASSWORD = "YOUR_SIP_PASSWORD";
	public static String SERVER = "sip.example";
	public static String PORT = "5090";
	public static String PROTOCOL = "udp";
	
	private static SharedPreferences.Editor editor;
 
	public static void registerSIP(final Context context) {
		// Receiver.engine(context) runs before Receiver.mContext is read to open the preferences.
		if (editor == null) {
			Receiver.engine(context);
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			editor = sf.edit();
		}
		
		editor.putString("username", Variable.SETTING_USER_TOKEN);
		editor.putString("password", PASSWORD);
		editor.putString("server", SERVER);
		editor.putString("port", PORT);
		editor.putString("protocol", PROTOCOL);
		editor.commit();
		  
		// Refreshes DNS, halts and then starts the engine on a background thread, in that order,
		// so the restart uses the values just committed.
		new Thread(){
			public void run() {
				Receiver.engine(context).updateDNS();
				Receiver.engine(context).halt();
				Receiver.engine(context).StartEngine();
			}
		}.start();
	}
   
	public static void unregisterSIP(Context context) {
		if (editor == null) {
			Receiver.engine(context);
			SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(Receiver.mContext);
			editor = sf.edit();
		}
		Receiver.engine(context).unregister(0);
		// clear removes every value in the default preferences file on commit, not only the five
		// account keys.
		editor.clear();
		editor.commit();
	}
}
