/*
 * Shows the signed-in user's cashout history as a list. onCreate lays out the screen, attaches an
 * adapter and sends one GET to wake_cashout_list with the token from Variable.SETTING_USER_TOKEN.
 * The adapter reads its rows straight from the shared records field, so the list stays empty until
 * a reply arrives. On success the reply replaces records and the adapter is told to redraw. A
 * reply containing "ErrorText" becomes a toast instead, and a failed request toasts either a load
 * failure or a no-connection message.
 */
package com.zenbefen.android.main.cashout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CashoutRecodeActivity extends BaseActivity {

	private ListView mListView;
	private LayoutInflater mInflater;
	private CashRecordAdapter adapter;
	/**
	 * The records of wake_cashout_list, newest first, each {"create_time", "account", "amount_text"
	 * ("1000分/10.0元"), "status_text", ...}.
	 */
	private JSONArray records = new JSONArray();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashout_recode_layout);

		initHeaderViews();

		initView();

		setListener();

	}

	private void initView() {
		mInflater = getLayoutInflater();
		mListView = (ListView) this.findViewById(R.id.listView);
		mTitleTextView.setText("提现记录");

		// The adapter must exist before the request is sent, because onSuccess calls
		// notifyDataSetChanged on it.
		adapter = new CashRecordAdapter();
		mListView.setAdapter(adapter);
		cashoutRecordeList();
	}

	private void setListener() {

	}

	private class CashRecordAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			// Row count follows records directly, so a new array assigned in onSuccess takes
			// effect on the next notifyDataSetChanged.
			return records.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when the list has none to recycle, and its four TextViews are
			// cached in the tag so recycled rows skip the findViewById lookups.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.cashout_recode_item_layout, null);
				holder.mCaseoutTime = (TextView) convertView.findViewById(R.id.cashout_time);
				holder.mCashoutAccount = (TextView) convertView.findViewById(R.id.cashout_num);
				holder.mCashoutAmount = (TextView) convertView.findViewById(R.id.cashout_sum);
				holder.mStatus = (TextView) convertView.findViewById(R.id.cashout_status);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each of the four text fields is shown exactly as the server formats it, for example
			// "1000分/10.0元" for amount_text, with no local formatting.
			JSONObject record = records.optJSONObject(position);
			holder.mCaseoutTime.setText(JsonUtil.parseJsonBykey(record, "create_time"));
			holder.mCashoutAccount.setText(JsonUtil.parseJsonBykey(record, "account"));
			holder.mCashoutAmount.setText(JsonUtil.parseJsonBykey(record, "amount_text"));
			holder.mStatus.setText(JsonUtil.parseJsonBykey(record, "status_text"));
			return convertView;
		}

		class ViewHolder {
			TextView mCaseoutTime;
			TextView mCashoutAccount;
			TextView mCashoutAmount;
			TextView mStatus;
		}
	}
	
	private void cashoutRecordeList(){
		// The token is concatenated into the query string as is, and Util.getUrl is given null as
		// its second argument.
		String url = Util.getUrl("wake_cashout_list?access_token="+Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				// Errors are detected by substring, so any body that contains "ErrorText" anywhere
				// is treated as an error. The early return leaves the current records untouched.
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
					return;
				}
				try {
					// The body must be a top-level JSON array, and it replaces the whole list. A
					// parse failure is only logged, and the previously shown rows stay.
					records = new JSONArray(t);
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t) {
				// A failure is reported as a load failure when the device is online and as no
				// connection otherwise.
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
}
