/*
 * A two-button dialog whose body is an editable text field, built from dialog_input_layout and
 * sized to nearly the screen width. OK passes the field's trimmed text to the registered
 * DialogClickCallBack, and cancel just notifies it. Neither button dismisses the dialog.
 * setMessage fills the field's hint, not its contents, so the user starts with an empty field.
 */
package com.zenbefen.android.main.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

public class CustomInputDialog extends Dialog {

	private Button mCancelButton;
	private Button mOKButton;

	private TextView mTitle;
	private EditText mMessage;

	private DialogClickCallBack mDialogClickCallBack;

	public CustomInputDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initWithContext(context);
	}

	public CustomInputDialog(Context context, int theme) {
		super(context, theme);
		initWithContext(context);
	}

	public CustomInputDialog(Context context) {
		super(context);
		initWithContext(context);
	}

	/**
	 * All constructors end here, so mMessage is always the EditText from the layout by the time
	 * any setter or click runs.
	 */
	private void initWithContext(Context context) {
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(R.layout.dialog_input_layout, null);

		mTitle = (TextView) contentView.findViewById(R.id.title);
		mMessage = (EditText) contentView.findViewById(R.id.message);
		mCancelButton = (Button) contentView.findViewById(R.id.cancel);
		mOKButton = (Button) contentView.findViewById(R.id.ok);

		// The width is the screen width minus 30 density-scaled pixels, for example 1080 - 30 ×
		// 3.0 = 990 px.
		setContentView(contentView, new ViewGroup.LayoutParams(
				(int) (Variable.WIDTH - 30 * Variable.DESITY),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialogClickCallBack != null) {
					mDialogClickCallBack.setOnCancelButton();
				}
			}
		});

		mOKButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mDialogClickCallBack != null) {
					// The text is trimmed before it is handed over, so "  abc " arrives as "abc"
					// and input made only of spaces arrives as "". Callers must check for the
					// empty string themselves.
					mDialogClickCallBack.setOnOKButton(mMessage.getText()
							.toString().trim());
				}
			}
		});
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	/**
	 * Because this sets the hint, the message disappears as soon as the user types and is never
	 * returned by OK.
	 */
	public void setMessage(String message) {
		mMessage.setHint(message);
	}

	public void setPositiveText(String text) {
		mOKButton.setText(text);
	}

	public void setNegativeText(String text) {
		mCancelButton.setText(text);
	}

	/**
	 * This differs from the other dialogs' callbacks: the OK method takes the entered text as its
	 * argument.
	 */
	public static interface DialogClickCallBack {
		public void setOnCancelButton();

		public void setOnOKButton(String text);
	}

	public void setmDialogClickCallBack(
			DialogClickCallBack mDialogClickCallBack) {
		this.mDialogClickCallBack = mDialogClickCallBack;
	}
}
