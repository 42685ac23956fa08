/*
 * Shows the second guide page. onCreateView inflates R.layout.guide2 without a parent, stores it
 * in the inherited mContentView field, and returns it.
 */
package com.zenbefen.android.main.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.wakeup.R;

public class Guide2Fragment extends BaseFragment{
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mContentView = inflater.inflate(R.layout.guide2, null);
		return mContentView;
	}
	
}
