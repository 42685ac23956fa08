/*
 * An exception subtype that passes only a message to BaseException.
 */
package net.tsz.afinal.exception;

/**
 * 已经存在的文件
 */
public class FileAlreadyExistException extends BaseException{
	
	private static final long serialVersionUID = 1L;
	
	public FileAlreadyExistException(String msg){
		super(msg);
	}
}
