/*
 * Shows the wake-up rules page, with a confirm button that stays locked through a countdown. A
 * Timer thread ticks once a second and posts to a main-thread Handler, which updates the button
 * label and, once the count reaches zero, cancels the timer and unlocks the button. The confirm
 * button opens WakeUpSettingActivity only when the countdown is over and the agreement box is
 * checked. The agreement link opens the protocol page in WebActivity.
 */
package com.zenbefen.android.main.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.util.Timer;
import java.util.TimerTask;

public class WakeUpRuleFragment extends BaseFragment {

	private TextView mServiceAgreement;
	private Button mConfirmButton;
	private CheckBox mCheckBox;

	private Timer timer;
	/**
	 * Seconds left, decremented on the timer thread and read by the handler on the main thread.
	 */
	private int time = 10;
	/**
	 * Set only by the handler once the countdown ends; both the button and the checkbox styling
	 * wait for it.
	 */
	private boolean is_can_click;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.wakeup_rules_layout, null);
		initBaseViews();
		setHeaderListener();
		initView();
		setListener();
		return mContentView;
	}

	private void initView() {
		mConfirmButton = (Button) mContentView
				.findViewById(R.id.read_rules_button);
		mCheckBox = (CheckBox) mContentView.findViewById(R.id.accept_agreement);
		mServiceAgreement = (TextView) mContentView
				.findViewById(R.id.service_agreement);

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Posts the value, then decrements it, but the handler displays the field itself.
				// The first label therefore reads 9, and the countdown ends on the tick at about
				// nine seconds, when time reaches 0.
				handler.sendEmptyMessage(time--);
			}
		}, 0, 1000);

		mHeaderCenterTv.setText(getString(R.string.become_wakeup_man));
	}

	private void setListener() {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mCheckBox.isChecked() && is_can_click) {
					Intent intent = new Intent(mContext,
							WakeUpSettingActivity.class);
					// Opens the settings screen with isWakeMan set to false.
					intent.putExtra("isWakeMan", false);
					mContext.startActivity(intent);
				}
			}
		});

		mServiceAgreement.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = Constants.API_HOST
						+ "html5/wake_server_protocol_201406.html";
				Intent intent = new Intent(mContext, WebActivity.class);
				intent.putExtra("url", url);
				getActivity().startActivity(intent);
			}
		});

		mCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Before the countdown ends, checkbox changes leave the button alone; the
						// handler applies the right background when it unlocks the button.
						if (is_can_click == true) {
							if (isChecked) {
								mConfirmButton
										.setBackgroundResource(R.drawable.button_selector);
							} else {
								mConfirmButton
										.setBackgroundResource(R.drawable.unclick_green_shape);
							}
						}
					}
				});
	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// The timer thread may have counted past zero before a tick is handled, so any count
			// at or below zero ends the countdown and cancels the timer.
			if (time <= 0) {
				if (timer != null) {
					timer.cancel();
				}
				is_can_click = true;
				if (mCheckBox.isChecked()) {
					mConfirmButton
							.setBackgroundResource(R.drawable.button_selector);
				} else {
					mConfirmButton
							.setBackgroundResource(R.drawable.unclick_green_shape);
				}
				mConfirmButton.setText("我已认真阅读");
			} else {
				mConfirmButton.setText("我已认真阅读(" + time + ")");
			}
		}
	};

	/**
	 * The countdown started with the view ends with it.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timer.cancel();
	}

	/**
	 * Shows the offline toast, then clears the stored user data through Util.
	 */
	public void clearUserInfo() {
		showToast(R.string.offline);
		Util.clearUserInfo(mContext, fdb);
	}
}
