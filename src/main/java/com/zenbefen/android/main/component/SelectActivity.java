/*
 * A full-width picker activity started for a result that lets the user choose one entry from a
 * list. The caller supplies either plain strings under "data" or ContentBean items under "list",
 * plus a "title" and a preselected "source_index". The preselected row shows a check mark unless
 * "no_source_index" is true. Tapping a row sends back the launching intent with the chosen
 * "position" and RESULT_OK. The blank area and the cancel view just finish, leaving the default
 * cancelled result.
 */
package com.zenbefen.android.main.component;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.android.main.bean.ContentBean;
import com.zenbefen.android.wakeup.R;

import java.util.List;

public class SelectActivity extends FragmentActivity {
	private View mBlankView;
	private ListView mListView;
	private LayoutInflater mInflater;
	private TextView mCancelTextView;
	private TextView mTitleTextView;

	private List<String> contents;
	private List<ContentBean> contentBeans;
	private int source_index;
	private boolean is_no_source_index;// true-不需要高亮显示
	private String title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		setContentView(R.layout.select_layout);

		initView();

		setListener();

		setLayoutparams();
	}

	private void initView() {
		Intent intent = getIntent();
		// When "data" is present it wins over "list". At least one of the two must be supplied,
		// because getCount reads whichever is not null.
		contents = intent.getStringArrayListExtra("data");
		contentBeans = intent.getParcelableArrayListExtra("list");
		// Without the extra, row 0 gets the check mark.
		source_index = intent.getIntExtra("source_index", 0);
		is_no_source_index = intent.getBooleanExtra("no_source_index", false);
		title = intent.getStringExtra("title");
		mListView = (ListView) this.findViewById(R.id.listView);
		mBlankView = this.findViewById(R.id.close_view);
		mCancelTextView = (TextView) this.findViewById(R.id.cancel);
		mTitleTextView = (TextView) this.findViewById(R.id.title);

		// The API level is checked because setOverScrollMode first exists in SDK 9.
		if (Build.VERSION.SDK_INT >= 9) {
			mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		}

		ContentTypeAdapter adapter = new ContentTypeAdapter();
		mListView.setAdapter(adapter);
		
		mTitleTextView.setText(title);
	}

	private void setListener() {
		mBlankView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectActivity.this.finish();
			}
		});

		mCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SelectActivity.this.finish();
			}
		});
	}

	/**
	 * This forces the window to the display's full width, since the activity's theme alone does
	 * not give it that size.
	 */
	private void setLayoutparams() {
		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);
	}

	private class ContentTypeAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return contents != null ? contents.size() : contentBeans.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.select_content_item_layout, null);
				holder.mContent = (TextView) convertView.findViewById(R.id.content);
				holder.mIsChecked = (ImageView) convertView.findViewById(R.id.is_checked);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The first row gets top rounded corners, middle rows get plain white, and the
			// last-row check runs afterwards and wins. In a one-row list, row 0 therefore ends up
			// with only the bottom-corner background.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.top_corner_list_item_selector);
			} else {
				convertView.setBackgroundColor(0xFFFFFFFF);// 复用的行恢复布局里的白色背景
			}
			if (position == getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.bottom_corner_list_item_selector);
			}
			// When highlighting is disabled, the check mark's visibility is never set here, so
			// each row shows whatever the inflated layout gives it.
			if (!is_no_source_index) {
				if (position == source_index) {
					holder.mIsChecked.setVisibility(View.VISIBLE);
				}else{
					holder.mIsChecked.setVisibility(View.GONE);
				}
			}
			if (contents != null) {
				String content = contents.get(position);
				holder.mContent.setText(content);
			}else{
				String content = contentBeans.get(position).getText();
				holder.mContent.setText(content);
			}

			// A new listener is attached on every bind so that the captured position matches the
			// row this recycled view now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					source_index = position;
					notifyDataSetChanged();
					// The result reuses the launching intent, so every extra the caller sent comes
					// back alongside "position".
					Intent intent = getIntent();
					intent.putExtra("position", position);
					setResult(RESULT_OK, intent);
					SelectActivity.this.finish(); 
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView mContent;
			ImageView mIsChecked;
		}
	}
}
