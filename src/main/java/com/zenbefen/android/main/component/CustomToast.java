/*
 * Static wrappers that pass their arguments unchanged to Toast.makeText, for either text or a
 * string resource id, and return the Toast.
 */
package com.zenbefen.android.main.component;

import android.content.Context;
import android.widget.Toast;

/**
 * The app's single way to make a toast, so every screen shows them alike. Same arguments as
 * Toast.makeText; the caller calls show().
 */
public class CustomToast {

	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return Toast.makeText(context, resId, duration);
	}
}
