/*
 * Wraps the stream a multipart body is written to in a counter. Each chunk the parent class writes
 * is reported to the listener as a running byte total before the next chunk goes out.
 */
package net.tsz.afinal.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.tsz.afinal.http.CEntity.ProgressListener;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart body that reports, while it is written, how many bytes have gone out so far. Parts are
 * added with addPart; getContentLength gives the total to compare against.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public CustomMultiPartEntity(final ProgressListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made on each call, so writing the body a second time starts again from
		// zero rather than adding to the last total.
		super.writeTo(new CountingOutputStream(outstream, this.listener));
	}

	/**
	 * Counts every byte passed through and reports the running total after each write.
	 */
	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out,
				final ProgressListener listener) {
			super(out);
			this.listener = listener;
			this.transferred = 0;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			// The length is added before reporting, so writes of 4096 and then 100 bytes make the
			// listener see 4096, then 4196. The listener runs on the writing thread, between
			// writes.
			this.transferred += len;
			this.listener.transferred(this.transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			this.transferred++;
			this.listener.transferred(this.transferred);
		}
	}
}
