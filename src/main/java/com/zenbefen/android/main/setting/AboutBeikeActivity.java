/*
 * Shows a static page: it inflates the what_is_beike layout, sets up the shared header and puts
 * the about_beike string in its title.
 */
package com.zenbefen.android.main.setting;

import android.os.Bundle;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.wakeup.R;

public class AboutBeikeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.what_is_beike_layout);
		initHeaderViews();
		mTitleTextView.setText(R.string.about_beike);
	}
}
