/*
 * Validates user-entered phone numbers by matching the whole string against a regular expression.
 */
package com.zenbefen.android.main.util;

import java.util.regex.Pattern;

/**
 * 输入格式校验
 */
public class CheckUtil {

	/**
	 * 手机号: 11 digits starting with 1, for example 13800138000. Spaces or a country code fail.
	 */
	public static boolean checkPHONE(String phone) {
		// Pattern.matches already requires the whole input to match, so the anchors only make that
		// explicit.
		return Pattern.matches("^1\\d{10}$", phone);
	}
}
