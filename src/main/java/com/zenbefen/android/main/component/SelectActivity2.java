/*
 * A full-width activity started for a result that lets the user tick several numbered entries in a
 * grid. The preselected entries arrive as a comma-separated id string, "check_data", which
 * dataToList parses into check_list. Each checkbox toggle then updates check_list through
 * setServiceDate, which keeps the list sorted. Only the cancel view returns a result: check_list
 * joined by commas under "check_data" with RESULT_OK. The blank area finishes without a result.
 * Row n (from 0) stands for id n + 1.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.TextView;

import com.zenbefen.android.wakeup.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectActivity2 extends FragmentActivity {
	
	private View mBlankView;
	private GridView mGridView;
	private LayoutInflater mInflater;
	private TextView mCancelTextView;
	private TextView mTitle;
	
	private List<String> contents;
	private String title;
	private String check_data;
	/**
	 * check_list is the working selection, shared by the adapter's rendering, the toggle listener
	 * and the result built by the cancel view.
	 */
	private List<String> check_list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		setContentView(R.layout.select_layout2);

		initView();

		setListener();

		setLayoutparams();
	}

	private void initView() {
		Intent intent = getIntent();
		contents = intent.getStringArrayListExtra("data");
		// check_data must not be null, because dataToList calls a method on it.
		check_data = intent.getStringExtra("check_data");
		title = intent.getStringExtra("title");

		// This must run before the adapter is attached, because getView reads check_list.
		dataToList();
		
		mTitle = (TextView) findViewById(R.id.title);
		mGridView = (GridView) this.findViewById(R.id.gridView);
		mBlankView = this.findViewById(R.id.close_view);
		mCancelTextView = (TextView) this.findViewById(R.id.cancel);

		if (Build.VERSION.SDK_INT >= 9) {
			mGridView.setOverScrollMode(GridView.OVER_SCROLL_NEVER);
		}

		ContentTypeAdapter adapter = new ContentTypeAdapter();
		mGridView.setAdapter(adapter);
		
		mTitle.setText(title);
	}

	private void setListener() {
		mBlankView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				SelectActivity2.this.finish();
			}
		});

		// Despite its name, this view is the confirm action. It is the only path that sets
		// RESULT_OK.
		mCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder builder = new StringBuilder();
				// check_list ["1","3"] builds "1,3," here.
				for (String data : check_list) {
					builder.append(data + ",");
				}
				Intent intent = getIntent();
				// 去掉末尾的逗号；没有选中项时返回空串
				CharSequence result = builder.length() > 0
						? builder.toString().subSequence(0, builder.length() - 1) : "";
				// The reply uses the same "check_data" key as the input, so a caller can pass the
				// returned value straight back on the next launch.
				intent.putExtra("check_data", result);
				setResult(RESULT_OK, intent);
				SelectActivity2.this.finish();
			}
		});
	}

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
			// "data" must be supplied; unlike SelectActivity, there is no second source to fall
			// back on.
			return contents.size();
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
				convertView = mInflater.inflate(R.layout.checkbox_item, null);
				holder.mCheckBox = (CheckBox) convertView.findViewById(R.id.check_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Passing 0 removes any rounded background left on a recycled view. As in
			// SelectActivity, the last-row check runs last, so a one-item grid shows only the
			// bottom corners.
			if (position == 0) {
				convertView.setBackgroundResource(R.drawable.top_corner_list_item_selector);
			} else {
				convertView.setBackgroundResource(0);// 复用的行去掉圆角背景
			}
			if (position == getCount() - 1) {
				convertView.setBackgroundResource(R.drawable.bottom_corner_list_item_selector);
			}
			// The checked state comes from check_list, the current selection. The previous row's
			// listener is removed first, so that setChecked does not toggle that row's day.
			holder.mCheckBox.setOnCheckedChangeListener(null);
			// For example, the row at index 2 is ticked when check_list contains "3".
			if (check_list.contains(Integer.toString(position + 1))) {//服务时间，id是从1开始的
				holder.mCheckBox.setChecked(true);
			}else{
				holder.mCheckBox.setChecked(false);
			}
			String content = contents.get(position);
			holder.mCheckBox.setText(content);
			holder.mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// This toggles rather than reading isChecked, so check_list stays in step with
					// the box only because each user change flips the state exactly once.
					setServiceDate(Integer.toString(position + 1));
				}
			});
			
			return convertView;
		}
		
		class ViewHolder{
			CheckBox mCheckBox;
		}
	}
	
	/**
	 * 把数据全部转化成list
	 */
	private void dataToList(){
		// split drops trailing empties: "1,3," gives ["1","3"], while "" gives [""], whose empty
		// entry is skipped.
		String[] ary = check_data.split(",");
		// A fresh list is built on each call, so the selection always starts from what the caller
		// passed in.
		check_list = new ArrayList<String>();
		for (String data : ary) {
			if (data.length() > 0) {
				check_list.add(data);
			}
		}
	}
	
	
	/**
	 * 切换某一天的选中状态，并保持列表有序
	 * @param day
	 */
	private void setServiceDate(String day){
		// remove(Object) deletes only the first equal entry. If "check_data" listed a day twice, a
		// single toggle leaves one copy in the list.
		if (check_list.contains(day)) {
			check_list.remove(day);
		}else{
			check_list.add(day);
		}
		// Sorting compares strings, so ids of two digits order by text: ["2","10"] sorts to
		// ["10","2"].
		Collections.sort(check_list);
	}
}
