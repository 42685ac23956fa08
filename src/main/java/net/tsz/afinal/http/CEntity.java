/*
 * Only holds the two callback interfaces of an upload; it has no state or behaviour of its own.
 */
package net.tsz.afinal.http;

/**
 * Listeners of a multipart upload: {@link CustomMultiPartEntity} reports the bytes written through
 * ProgressListener, and the uploader calls CompleteListener itself once the server has answered.
 */
public class CEntity {

	public interface ProgressListener {
		/**
		 * @param num bytes of the body written so far
		 */
		void transferred(long num);
	}

	public interface CompleteListener {
		void complete();
	}
}
