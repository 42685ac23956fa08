/*
 * Holds the same pair as DBListBean in a class of its own, so detail texts are stored apart from
 * list texts. The private int id has no accessor here.
 */
package com.zenbefen.android.main.bean;

/**
 * A cached detail answer, stored through FinalDb in its own table; the same form as DBListBean:
 * url is the key the text was saved under and data the text itself.
 */
public class DBDetailBean {
	private int id;
	private String url;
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
