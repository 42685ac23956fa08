/*
 * Collects form fields in put order and turns them into one encoded key=value string.
 */
package net.tsz.afinal.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * String parameters of a request, sent by {@link AsyncHttpClient#post} as a UTF-8 form body
 * (application/x-www-form-urlencoded) in the order they were put.
 */
public class RequestParams {

	/**
	 * LinkedHashMap keeps put order, and a key put again keeps its first position while its value
	 * changes.
	 */
	private final Map<String, String> urlParams = new LinkedHashMap<String, String>();

	/**
	 * A null key or value is ignored. Putting a key again replaces its value.
	 */
	public void put(String key, String value) {
		if (key != null && value != null) {
			urlParams.put(key, value);
		}
	}

	/**
	 * The parameters as key1=value1&key2=value2, each part URL-encoded in UTF-8.
	 */
	String getParamString() {
		StringBuilder result = new StringBuilder();
		try {
			for (Map.Entry<String, String> entry : urlParams.entrySet()) {
				// The separator goes before every pair but the first, so there is never a leading
				// or trailing &. With no pairs, the result is empty.
				if (result.length() > 0) {
					result.append("&");
				}
				// URLEncoder uses form encoding: a space becomes +, and an & or = inside a key or
				// value becomes %26 or %3D, so it cannot split a pair.
				result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				result.append("=");
				result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported
			throw new RuntimeException(e);
		}
		return result.toString();
	}
}
