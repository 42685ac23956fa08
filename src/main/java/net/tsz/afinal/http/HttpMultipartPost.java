/*
 * Uploads local files to a URL as multipart POST requests, and run() blocks on the network. Each
 * map pairs a form part name with a file path; a list of maps sends one request per map, otherwise
 * the single map is sent. Progress, success and failure go to the optional callback, on whatever
 * thread calls run().
 */
package net.tsz.afinal.http;

import android.content.Context;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import net.tsz.afinal.http.CEntity.CompleteListener;
import net.tsz.afinal.http.CEntity.ProgressListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class HttpMultipartPost implements Runnable {

	Context context;
	String url;
	List<Map<String, String>> mFiles;
	Map<String, String> mFile;
	/**
	 * Optional; every use is null-checked, so with none set the upload runs without reporting.
	 */
	HttpPostCallBack mHttpPostCallBack;
	/**
	 * Byte length of the entity being sent now, reset before each request so progress is measured
	 * against that request alone.
	 */
	long totalSize;

	public HttpMultipartPost(Context context, String url) {
		super();
		this.context = context;
		this.url = url;
	}

	public HttpMultipartPost(Context context, String url,
			List<Map<String, String>> mFiles) {
		super();
		this.context = context;
		this.url = url;
		this.mFiles = mFiles;
	}

	public HttpMultipartPost(Context context, String url,
			Map<String, String> mFile) {
		super();
		this.context = context;
		this.url = url;
		this.mFile = mFile;
	}

	/**
	 * Receives progress as a whole percent, the response body on success, or a failure signal with
	 * no details.
	 */
	public interface HttpPostCallBack {
		void onProgress(int progress);

		void onSuccess(String responseData);

		void onFailure();
	}

	public void setmHttpPostCallBack(HttpPostCallBack mHttpPostCallBack) {
		this.mHttpPostCallBack = mHttpPostCallBack;
	}

	@Override
	public void run() {
		HttpClient httpClient = new DefaultHttpClient();
		HttpContext localContext = new BasicHttpContext();
		HttpPost httpPost = new HttpPost(url);
		// A non-empty list takes priority over the single map; if neither is set, mFile.entrySet()
		// throws and the catch reports onFailure.
		if (mFiles != null && mFiles.size() > 0) {
			// Each map is its own request with its own entity on the shared HttpPost, so callbacks
			// fire once per map and one failing map does not stop the rest.
			for (Map<String, String> files : mFiles) {
				try {
					final CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
							new ProgressListener() {
								@Override
								public void transferred(long num) {
									// Percent of bytes written so far: 512 of a 2048-byte entity
									// gives (512/2048)*100 = 25; the float cast keeps the division
									// from truncating to 0.
									if (mHttpPostCallBack != null) {
										mHttpPostCallBack
												.onProgress((int) ((num / (float) totalSize) * 100));
									}
								}
							});
					for (Entry<String, String> entryFile : files.entrySet()) {
						multipartContent.addPart(entryFile.getKey(),
								new FileBody(new File(entryFile.getValue())));
					}
					// Read after all parts are added and before execute, since the listener
					// divides by it while the body is written.
					totalSize = multipartContent.getContentLength();
					httpPost.setEntity(multipartContent);
					HttpResponse response = httpClient.execute(httpPost,
							localContext);
					// The body is read before the status check so an error response's text travels
					// in the exception message.
					final String serverResponse = EntityUtils
							.toString(response.getEntity());
					// As in AsyncHttpClient, a status of 300 or more is a failure.
					if (response.getStatusLine().getStatusCode() >= 300) {
						throw new HttpResponseException(response.getStatusLine()
								.getStatusCode(), serverResponse);
					}
					CompleteListener completeListener=new CompleteListener() {
						@Override
						public void complete() {
							if (mHttpPostCallBack != null) {
								mHttpPostCallBack.onSuccess(serverResponse);
							}
						}
					};
					completeListener.complete();
				} catch (Exception e) {
					if (mHttpPostCallBack != null) {
						mHttpPostCallBack.onFailure();
					}
					e.printStackTrace();
				}
			}
		} else {
			try {
				final CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
						new ProgressListener() {
							@Override
							public void transferred(long num) {
								if (mHttpPostCallBack != null) {
									mHttpPostCallBack.onProgress((int) ((num / (float) totalSize) * 100));
								}
							}
						});
				for (Entry<String, String> entryFile : mFile.entrySet()) {
					multipartContent.addPart(entryFile.getKey(),
							new FileBody(new File(entryFile.getValue())));
				}
				totalSize = multipartContent.getContentLength();
				httpPost.setEntity(multipartContent);
				HttpResponse response = httpClient.execute(httpPost,
						localContext);
				final String serverResponse = EntityUtils.toString(response
						.getEntity());
				if (response.getStatusLine().getStatusCode() >= 300) {
					throw new HttpResponseException(response.getStatusLine()
							.getStatusCode(), serverResponse);
				}
				if (mHttpPostCallBack != null) {
					mHttpPostCallBack.onSuccess(serverResponse);
				}
			} catch (Exception e) {
				if (mHttpPostCallBack != null) {
					mHttpPostCallBack.onFailure();
				}
				e.printStackTrace();
			}
		}
		// Releases the client's connections once every request in this run has finished or failed.
		httpClient.getConnectionManager().shutdown();
	}
}
