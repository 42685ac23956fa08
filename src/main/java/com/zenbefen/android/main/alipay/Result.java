/*
 * Turns the SDK's result string into a JSONObject whose values are all Strings, braces included.
 */
package com.zenbefen.android.main.alipay;

import org.json.JSONObject;

/**
 * 支付宝返回结果的解析
 */
public class Result {

	/**
	 * 把支付宝返回的结果串转成JSONObject
	 * 
	 * Splits src on split and keeps each piece as key=value, the value being everything after
	 * the first "=". With ";" the result string resultStatus={9000};memo={};result={a="1"&b="2"}
	 * gives resultStatus "{9000}", memo "{}" and result "{a="1"&b="2"}". A piece without "=" ends
	 * the parsing; what was read before it is kept.
	 */
	public static JSONObject string2JSON(String src, String split) {
		JSONObject json = new JSONObject();
		try {
			// split is a regular expression, so a separator such as | or . must be escaped. An
			// empty src gives an empty object, and a repeated key keeps its last value.
			String[] arr = src.split(split);
			for (int i = 0; i < arr.length; i++) {
				String[] arrKey = arr[i].split("=");
				json.put(arrKey[0], arr[i].substring(arrKey[0].length() + 1));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}
}
