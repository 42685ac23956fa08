/*
 * A confirm-style dialog with a title, a message and two buttons, inflated from dialog_layout and
 * sized to nearly the screen width. Both buttons only forward the click to the single
 * DialogClickCallBack set through setmDialogClickCallBack. Neither button dismisses the dialog, so
 * the callback has to do that, and with no callback set the clicks do nothing. The text setters
 * write straight into the inflated views, which every constructor creates, so they can be called
 * any time after construction.
 */
package com.zenbefen.android.main.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

public class CustomDialog extends Dialog {

	private Button mCancelButton;
	private Button mOKButton;

	private TextView mTitle;
	private TextView mMessage;

	private DialogClickCallBack mDialogClickCallBack;

	public CustomDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initWithContext(context);
	}

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		initWithContext(context);
	}

	public CustomDialog(Context context) {
		super(context);
		initWithContext(context);
	}

	/**
	 * All three constructors end here, so the views and listeners are always in place once a
	 * constructor returns.
	 */
	private void initWithContext(Context context) {
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(R.layout.dialog_layout, null);

		mTitle = (TextView) contentView.findViewById(R.id.title);
		mMessage = (TextView) contentView.findViewById(R.id.message);
		mCancelButton = (Button) contentView.findViewById(R.id.cancel);
		mOKButton = (Button) contentView.findViewById(R.id.ok);

		// The width is the screen width minus 30 density-scaled pixels, truncated to int. For
		// example, WIDTH 1080 and DESITY 3.0 give 1080 - 90 = 990 px.
		setContentView(contentView, new ViewGroup.LayoutParams(
				(int) (Variable.WIDTH - 30 * Variable.DESITY),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The callback is read at click time, so a callback set after the dialog is shown
				// still receives the clicks.
				if (mDialogClickCallBack != null) {
					mDialogClickCallBack.setOnCancelButton();
				}
			}
		});

		mOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialogClickCallBack != null) {
					mDialogClickCallBack.setOnOKButton();
				}
			}
		});
	}

	/**
	 * This overloads Dialog.setTitle(CharSequence). Only a String argument reaches the custom
	 * title view; a CharSequence argument would go to the platform title instead.
	 */
	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setMessage(String message) {
		mMessage.setText(message);
	}

	public void setPositiveText(String text) {
		mOKButton.setText(text);
	}

	public void setNegativeText(String text) {
		mCancelButton.setText(text);
	}

	public static interface DialogClickCallBack {
		public void setOnCancelButton();

		public void setOnOKButton();
	}

	/**
	 * Each call replaces any earlier callback, and passing null makes both buttons inert.
	 */
	public void setmDialogClickCallBack(
			DialogClickCallBack mDialogClickCallBack) {
		this.mDialogClickCallBack = mDialogClickCallBack;
	}
}
