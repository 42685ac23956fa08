/*
 * Shows the registration agreement fetched from the server. onCreate requests it at once, and the
 * protocol field of the reply's first array element is rendered as HTML in a scroll view. The
 * content, the loading layout and the failure layout take turns being visible, and tapping the
 * failure layout retries. A reply containing ErrorText shows a toast and closes the screen.
 */
package com.zenbefen.android.main.setting;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegisterProtocolActivity extends BaseActivity {
	
	private ScrollView mScrollView;
	private TextView mTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_protocol_layout);
		
		initBaseViews();
		initHeaderViews();
		initView();
		loadDataFromNet();
	}
	
	private void initView() {
		mTitleTextView.setText("注册协议");
		mScrollView = (ScrollView) findViewById(R.id.content_layout);
		mTextView = (TextView) findViewById(R.id.content);
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts a new request, then hides the content and failure layouts and shows the
				// loading layout while it runs.
				loadDataFromNet();
				mScrollView.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.VISIBLE);
				mLoadingFailureLayout.setVisibility(View.GONE);
				
			}
		});
	}
	
	private void loadDataFromNet() {
		String urlString = Util.getUrl("wake_register_protocol.php",null);

		http.get(urlString,new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String t) {

				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
					goBack();
				} else {

					try {
						// Expects a JSON array whose first object holds the HTML under the
						// protocol key. A reply that is not an array, or an empty array, throws
						// and falls into the catch, which shows the failure layout.
						JSONArray array = new JSONArray(t);
						JSONObject obj = array.getJSONObject(0);
						mTextView.setText(Html.fromHtml(JsonUtil.parseJsonBykey(obj, "protocol")));
						mScrollView.setVisibility(View.VISIBLE);
						mRequestLayout.setVisibility(View.GONE);
						mLoadingFailureLayout.setVisibility(View.GONE);
					} catch (Exception e) {
						showToast(R.string.load_failure);
						mScrollView.setVisibility(View.GONE);
						mRequestLayout.setVisibility(View.GONE);
						mLoadingFailureLayout.setVisibility(View.VISIBLE);
					}

				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				// The toast shown depends on connectivity; either way the failure layout appears
				// so the user can tap it to retry.
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}

				mScrollView.setVisibility(View.GONE);
				mRequestLayout.setVisibility(View.GONE);
				mLoadingFailureLayout.setVisibility(View.VISIBLE);
			}
		});
	}
}
