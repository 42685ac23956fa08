/*
 * A plain holder for one choice from a list; both parts are Strings, so an id keeps whatever form
 * it was given.
 */
package com.zenbefen.android.main.bean;

/**
 * One complaint reason: value is the id sent as complain_type, text what is shown.
 */
public class ComplainBean {
	private String value;
	private String text;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

}
