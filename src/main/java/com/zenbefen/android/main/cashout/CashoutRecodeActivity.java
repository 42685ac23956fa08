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
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

/**
 * Screen showing cashout records inside the header provided by BaseActivity.
 */
public class CashoutRecodeActivity extends BaseActivity {

	private ListView mListView;
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cashout_recode_layout);

		// initView writes to mTitleTextView from BaseActivity, so the header views are set up
		// before it runs.
		initHeaderViews();

		initView();

		setListener();

	}

	private void initView() {
		// The adapter's getView reads mInflater, so it is assigned before setAdapter below.
		mInflater = getLayoutInflater();
		mListView = (ListView) this.findViewById(R.id.listView);
		mTitleTextView.setText("提现记录");

		mListView.setAdapter(new CashRecordAdapter());
	}

	private void setListener() {

	}

	private class CashRecordAdapter extends BaseAdapter {

		
		@Override
		public int getCount() {
			// The row count is fixed at 20 no matter what data exists.
			return 20;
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
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.cashout_recode_item_layout, null);
				// The holder is kept as the view's tag so recycled rows get it back in the else
				// branch.
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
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
		// The token goes into the path string before Util.getUrl builds the request URL.
		String url = Util.getUrl("wake_cashout_list?access_token="+Variable.SETTING_USER_TOKEN, null);
		http.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
			}
			@Override
			public void onFailure(Throwable t) {
			}
		});
	}
	
}
