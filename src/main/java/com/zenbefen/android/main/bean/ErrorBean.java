/*
 * Holds the two parts of an error answer. The field names match the JSON keys exactly, capitals
 * included, and nothing here checks or converts either value.
 */
package com.zenbefen.android.main.bean;

/**
 * The server's error answer, {"ErrorCode":"10","ErrorText":"..."}. Both values are kept as the
 * Strings sent, so a code such as "00000005" keeps its leading zeros; callers that switch on it
 * parse it themselves.
 */
public class ErrorBean {
	private String ErrorCode;// 错误码
	private String ErrorText;// 错误信息

	public String getErrorCode() {
		return ErrorCode;
	}

	public void setErrorCode(String errorCode) {
		ErrorCode = errorCode;
	}

	public String getErrorText() {
		return ErrorText;
	}

	public void setErrorText(String errorText) {
		ErrorText = errorText;
	}

}
