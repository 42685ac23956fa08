/*
 * Base callback for one request. The client calls the url-taking forms, and each default passes on
 * to the next shorter form, so overriding any one level of onSuccess or onFailure catches the
 * result. Forms that are not overridden do nothing.
 */
package net.tsz.afinal.http;

/**
 * Receives the outcome of one request of {@link AsyncHttpClient}, always on the main thread.
 * Override the forms you need: the client calls the forms with the request url, which by default
 * pass on to the shorter forms.
 * <p>
 * A response with a status below 300 is a success and its body is the content. Anything else
 * (a status of 300 or more, a connection or read error) is a failure: for a status the error is
 * an org.apache.http.client.HttpResponseException and the content is the body the server sent,
 * otherwise the content is the error's message.
 */
public class AsyncHttpResponseHandler {

	public void onSuccess(String content) {
	}

	public void onSuccess(String content, String url) {
		onSuccess(content);
	}

	public void onFailure(Throwable error) {
	}

	public void onFailure(Throwable error, String content) {
		onFailure(error);
	}

	public void onFailure(Throwable error, String content, String url) {
		onFailure(error, content);
	}
}
