/*
 * Changes the signed-in user's password. The commit listener checks that the old password and both
 * new-password entries are filled in. resetPassword then confirms that the two new entries match
 * and posts them with the stored access token, closing the screen on success.
 */
package com.zenbefen.android.main.setting;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

public class ResetPasswordActivity2 extends BaseActivity {

	private MyProgressDialog myProgressDialog;
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mNewPassword2;
	private Button mCommitButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password_layout2);
		initHeaderViews();
		initViews();
		setListener();
	}

	private void initViews() {
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		// The message is set once, since this screen only ever submits.
		myProgressDialog.setMessage("正在提交...");
		mOldPassword = (EditText) findViewById(R.id.old_password);
		mNewPassword = (EditText) findViewById(R.id.new_password);
		mNewPassword2 = (EditText) findViewById(R.id.new_password2);
		mCommitButton = (Button) findViewById(R.id.send_commit);

		mTitleTextView.setText("重置密码");
	}

	private void setListener() {
		mCommitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the first empty field is reported, and both new-password fields share the
				// same message. Spaces are stripped throughout, so " a b" becomes "ab" before it
				// is compared and sent.
				if (TextUtils.isEmpty(mOldPassword.getText().toString()
						.replace(" ", ""))) {
					showToast("原密码不能为空");
				} else if (TextUtils.isEmpty(mNewPassword.getText().toString()
						.replace(" ", ""))) {
					showToast("新密码不能为空");
				} else if (TextUtils.isEmpty(mNewPassword2.getText().toString()
						.replace(" ", ""))) {
					showToast("新密码不能为空");
				} else {
					resetPassword(
							mOldPassword.getText().toString().replace(" ", ""),
							mNewPassword.getText().toString().replace(" ", ""),
							mNewPassword2.getText().toString().replace(" ", ""));
				}
			}
		});
	}

	private void resetPassword(String oldPassword, String newPassword,
			String newPassword2) {
		// A mismatch is caught before the dialog appears or any request is made, so nothing is
		// sent when the two entries differ.
		if (!newPassword.equals(newPassword2)) {
			showToast("两次输入的新密码不一致");
		} else {
			myProgressDialog.show();
			RequestParams params = new RequestParams();
			// Both passwords go in the POST body; only the token from Variable.SETTING_USER_TOKEN
			// goes in the URL.
			params.put("password", oldPassword);
			params.put("new_password", newPassword);
			String url = Util.getUrl("wake_modify_password.php?access_token="
					+ Variable.SETTING_USER_TOKEN, null);
			http.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					myProgressDialog.dismiss();
					// Any response containing "ErrorText" is treated as a rejection and its
					// message is shown; the screen stays open so the user can try again.
					if (content.contains("ErrorText")) {
						showToast(JsonUtil.getErrorText(content));
					} else {
						showToast(R.string.reset_success);
						goBack();
					}
				}

				@Override
				public void onFailure(Throwable t, String strMsg) {
					myProgressDialog.dismiss();
					if (Util.isConnected())
						showToast(R.string.reset_failure);
					else
						showToast(R.string.no_connection);
				}
			});
		}
	}
}
