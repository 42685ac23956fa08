/*
 * The same two-button dialog as CustomDialog, built from dialog_layout2, with an extra close
 * image. The cancel and OK buttons only forward to the registered DialogClickCallBack and never
 * dismiss the dialog themselves. The close image dismisses the dialog directly and does not notify
 * the callback. Width and the text setters behave as in CustomDialog: the content is the screen
 * width minus 30 density-scaled pixels, and the setters write into views that exist from
 * construction on.
 */
package com.zenbefen.android.main.component;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

public class CustomDialog2 extends Dialog {

	private Button mCancelButton;
	private Button mOKButton;
	private ImageView mCloseImg;

	private TextView mTitle;
	private TextView mMessage;

	private DialogClickCallBack mDialogClickCallBack;

	public CustomDialog2(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		initWithContext(context);
	}

	public CustomDialog2(Context context, int theme) {
		super(context, theme);
		initWithContext(context);
	}

	public CustomDialog2(Context context) {
		super(context);
		initWithContext(context);
	}

	/**
	 * Every constructor calls this, so the five looked-up views are never unset afterwards.
	 */
	private void initWithContext(Context context) {
		LayoutInflater inflate = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View contentView = inflate.inflate(R.layout.dialog_layout2, null);

		mTitle = (TextView) contentView.findViewById(R.id.title);
		mMessage = (TextView) contentView.findViewById(R.id.message);
		mCancelButton = (Button) contentView.findViewById(R.id.cancel);
		mOKButton = (Button) contentView.findViewById(R.id.ok);
		mCloseImg = (ImageView) contentView.findViewById(R.id.close);

		// For example, WIDTH 720 and DESITY 2.0 give 720 - 60 = 660 px; the result is truncated to
		// int.
		setContentView(contentView, new ViewGroup.LayoutParams(
				(int) (Variable.WIDTH - 30 * Variable.DESITY),
				ViewGroup.LayoutParams.WRAP_CONTENT));

		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no callback registered, cancel and OK do nothing. The close image is the
				// only control that closes the dialog without outside code.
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
		
		// Closing through this image bypasses both callback methods. A caller that must react to
		// every way of closing cannot rely on the callback alone.
		mCloseImg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CustomDialog2.this.dismiss();
			}
		});
	}

	/**
	 * This String overload is picked over Dialog.setTitle(CharSequence) only when the argument's
	 * static type is String.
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

	/**
	 * This is a separate type from CustomDialog.DialogClickCallBack with the same methods, so one
	 * implementation cannot serve both dialogs unless it implements both interfaces.
	 */
	public static interface DialogClickCallBack {
		public void setOnCancelButton();

		public void setOnOKButton();
	}

	public void setmDialogClickCallBack(
			DialogClickCallBack mDialogClickCallBack) {
		this.mDialogClickCallBack = mDialogClickCallBack;
	}
}
