/*
 * Confirmation screen shown after registration. Its single link starts the main screen on the
 * wake-up-person module with index 1, then calls goBack. When the launching intent carried a
 * WakeManBean under "bean", goBack also starts AppointTAWakeUpActivity with it before clearing
 * activities.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

public class SuccessRegisterActivity extends BaseActivity {
	private View mContentView;
	private TextView mFindWakeupMan;
	private WakeManBean bean;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContentView=getLayoutInflater().inflate(R.layout.success_register_layout, null);
		setContentView(mContentView);
		initHeaderViews();
		initView();
	}
	private void initView() {
		// Null when the intent has no "bean" extra, which skips the extra start in goBack.
		bean=getIntent().getParcelableExtra("bean");
		mTitleTextView.setText("注册完成");
		mFindWakeupMan=(TextView) findViewById(R.id.find_wakeup_man);
		mFindWakeupMan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(mContext,MainActivity.class);
				intent.putExtra("module_id", Constants.SELECT_WAKEUP_MAN);
				intent.putExtra("index", 1);
				startActivity(intent);
				// goBack runs after MainActivity is started, so with bean set, the appointment
				// screen is started too.
				goBack();
			}
		});
	}
	/**
	 * Every caller of goBack gets the same extra start as the link, not only the link.
	 */
	@Override
	public void goBack() {
		super.goBack();
		if(bean!=null){
			Intent intent=new Intent(SuccessRegisterActivity.this,AppointTAWakeUpActivity.class);
			intent.putExtra("bean", bean);
			startActivity(intent);
		}
		// Runs on every exit path, whether or not bean is set.
		Util.clearActivity();
		
	}

}
