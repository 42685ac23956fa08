/*
 * Watches the SMS provider and, on each change, queries the inbox newest first. It then fills an
 * EditText with a verification code taken from the top message's body. The activity supplies the
 * content resolver and owns the field. Registering and unregistering the observer are left to the
 * caller.
 */
package com.zenbefen.android.main.util;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 短信验证码自动填写: registered on content://sms/, it reads the newest message of the inbox
 * whenever the SMS store changes and puts the first number of 4 to 6 digits in its body (not a
 * part of a longer number) into the auth code field. A message without such digits changes nothing.
 */
public class SMSContent extends ContentObserver {
	/**
	 * Queries read only the inbox, so a sent message never supplies the code.
	 */
	private static final Uri SMS_INBOX = Uri.parse("content://sms/inbox");

	private Activity activity;
	private EditText authCodeText;

	/**
	 * handler is the one onChange runs on; pass one of the main thread, since the field is
	 * written there.
	 */
	public SMSContent(Activity activity, Handler handler, EditText authCodeText) {
		super(handler);
		this.activity = activity;
		this.authCodeText = authCodeText;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		Cursor cursor = null;
		try {
			// Only the body column is fetched, and rows come newest first by date, so moveToFirst
			// lands on the latest received message.
			cursor = activity.getContentResolver().query(SMS_INBOX, new String[] { "body" }, null, null, "date desc");
			// A null cursor or an empty inbox leaves the field unchanged.
			if (cursor != null && cursor.moveToFirst()) {
				String body = cursor.getString(cursor.getColumnIndex("body"));
				if (body != null) {
					// The lookarounds stop part of a longer run from matching. In "code 123456,
					// ref 12345678" it finds 123456, and the eight-digit run is skipped entirely.
					Matcher matcher = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)").matcher(body);
					if (matcher.find()) {
						authCodeText.setText(matcher.group());
						// Moves the text cursor to the end of the new text so further typing
						// appends to it.
						authCodeText.setSelection(authCodeText.getText().length());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				// Closed in finally so the cursor is released even when reading the body throws.
				cursor.close();
			}
		}
	}
}
