/*
 * Each call wraps its arguments in an AsyncHttpRequest, records it in requests and submits it to
 * the shared pool. run does the HTTP exchange with HttpURLConnection and posts the outcome to
 * handler. The posted runnable removes the request from the list, then calls the handler unless
 * cancel has set the flag, so callbacks run on the main thread and at most once.
 */
package net.tsz.afinal.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.client.HttpResponseException;

/**
 * Runs each request on a background thread and reports the outcome to its
 * {@link AsyncHttpResponseHandler} on the main thread.
 * <p>
 * Every screen makes its own client, so {@link #cancelRequests} cancels all requests this client
 * still has running; a cancelled request reports nothing.
 */
public class AsyncHttpClient {

	private static final int DEFAULT_TIMEOUT = 10 * 1000;
	private static final String ENCODING = "UTF-8";

	/** Shared by all clients; idle threads end after a minute. */
	private static final ExecutorService threadPool = Executors.newCachedThreadPool();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AsyncHttpRequest> requests = new ArrayList<AsyncHttpRequest>();

	public void get(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new AsyncHttpRequest("GET", url, null, responseHandler));
	}

	public void post(String url, AsyncHttpResponseHandler responseHandler) {
		sendRequest(new AsyncHttpRequest("POST", url, null, responseHandler));
	}

	public void post(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		sendRequest(new AsyncHttpRequest("POST", url, params, responseHandler));
	}

	/**
	 * Cancels every request of this client that has not reported yet. With
	 * mayInterruptIfRunning a request already under way is interrupted as well; either way its
	 * handler is not called.
	 */
	public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
		List<AsyncHttpRequest> running;
		synchronized (requests) {
			// A copy is taken under the lock and cancelled outside it; the cleared list means
			// later callbacks find nothing to remove.
			running = new ArrayList<AsyncHttpRequest>(requests);
			requests.clear();
		}
		for (AsyncHttpRequest request : running) {
			request.cancel(mayInterruptIfRunning);
		}
	}

	private void sendRequest(AsyncHttpRequest request) {
		synchronized (requests) {
			requests.add(request);
			// future is assigned while the lock is held, so cancelRequests, which takes the same
			// lock, never sees a request without its future.
			request.future = threadPool.submit(request);
		}
	}

	private void finished(AsyncHttpRequest request) {
		synchronized (requests) {
			requests.remove(request);
		}
	}

	private class AsyncHttpRequest implements Runnable {
		private final String method;
		private final String url;
		private final RequestParams params;
		private final AsyncHttpResponseHandler responseHandler;
		/**
		 * Written by cancel and read in the runnables on the main thread; volatile makes the write
		 * visible across threads.
		 */
		private volatile boolean cancelled;
		private Future<?> future;

		AsyncHttpRequest(String method, String url, RequestParams params,
				AsyncHttpResponseHandler responseHandler) {
			this.method = method;
			this.url = url;
			this.params = params;
			this.responseHandler = responseHandler;
		}

		void cancel(boolean mayInterruptIfRunning) {
			// The flag is set first because future.cancel cannot stop a result already posted to
			// the main thread.
			cancelled = true;
			future.cancel(mayInterruptIfRunning);
		}

		@Override
		public void run() {
			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setConnectTimeout(DEFAULT_TIMEOUT);
				conn.setReadTimeout(DEFAULT_TIMEOUT);
				conn.setRequestMethod(method);
				if ("POST".equals(method)) {
					// A POST without params sends an empty body.
					byte[] body = params == null ? new byte[0] : params
							.getParamString().getBytes(ENCODING);
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=" + ENCODING);
					// Fixed-length mode sends Content-Length and streams the body without
					// buffering it.
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
				}
				int status = conn.getResponseCode();
				// Statuses below 300 count as success; from 300 up the body comes from the error
				// stream, which can be null and then reads as an empty string.
				if (status < 300) {
					sendSuccess(readBody(conn.getInputStream()));
				} else {
					String content = readBody(conn.getErrorStream());
					sendFailure(new HttpResponseException(status,
							conn.getResponseMessage()), content);
				}
			} catch (Exception e) {
				// Network errors, bad URLs and encoding failures all end here, with the
				// exception's message, which may be null, as content.
				sendFailure(e, e.getMessage());
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

		private void sendSuccess(final String content) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Removing first keeps the list to requests still waiting for their outcome;
					// for a cancelled one it finds nothing.
					finished(AsyncHttpRequest.this);
					if (!cancelled) {
						responseHandler.onSuccess(content, url);
					}
				}
			});
		}

		private void sendFailure(final Throwable error, final String content) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					finished(AsyncHttpRequest.this);
					if (!cancelled) {
						responseHandler.onFailure(error, content, url);
					}
				}
			});
		}
	}

	/** Reads the whole stream as UTF-8; a null stream (no body) gives "". */
	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString(ENCODING);
		} finally {
			in.close();
		}
	}
}
