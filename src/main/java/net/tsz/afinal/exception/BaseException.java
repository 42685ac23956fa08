/*
 * Checked exception that carries only a message; callers must catch or declare it.
 */
package net.tsz.afinal.exception;

/**
 * 框架异常的基类
 */
public class BaseException extends Exception {

	/**
	 * Fixed serial version; keep it unchanged so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	public BaseException(String msg) {
		super(msg);
	}
}
