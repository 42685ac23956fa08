/*
 * Shows the last page of the first-run guide. Its call_me button clears the first-open flag, opens
 * MainActivity on the SELECT_WAKEUP_MAN module at index 1, and closes the hosting activity.
 */
package com.zenbefen.android.main.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

public class Guide3Fragment extends BaseFragment{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Inflated without a parent, so layout parameters on the root of guide3 are not applied
		// against the pager's container.
		mContentView = inflater.inflate(R.layout.guide3, null);
		mContentView.findViewById(R.id.call_me).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				go2Main();
			}
		});
		return mContentView;
	}
	
	private void go2Main() {
		try {
			if (Variable.IS_FIRST_OPEN) {
				Variable.IS_FIRST_OPEN = false;
			}
			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtra(Constants.MODULE_ID, Constants.SELECT_WAKEUP_MAN);
			intent.putExtra(Constants.INDEX, 1);
			startActivity(intent);
			// Finishing the host takes the guide off the back stack, so Back from MainActivity
			// does not return here; getActivity() is null once the fragment is detached, and the
			// resulting exception is caught below.
			getActivity().finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
