/*
 * Pairs a key String with the cached text. The int id is the table key and has no accessor here,
 * so rows are told apart by url.
 */
package com.zenbefen.android.main.bean;

/**
 * A cached list answer, stored through FinalDb (table per class, id as key). url is the key the
 * text was saved under, a request url or a name such as Constants.GET_SELECT_SEX; data is the
 * text itself. Util.save and Util.find keep one row per url.
 */
public class DBListBean {
	private int id;
	private String url;
	/**
	 * Stored as received, not parsed; whoever reads it parses it each time.
	 */
	private String data;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

}
