// Stand-in for the QQ SDK's IUiListener: the outcome of a QQ or Qzone share (done, cancelled, or
// an error).
package com.tencent.tauth;

public interface IUiListener {

	void onComplete(Object response);

	void onCancel();

	void onError(UiError e);
}
