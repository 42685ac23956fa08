/*
 * A progress dialog built from progress_layout with a message line and a percentage line.
 * setMessage also stops touches outside the dialog from cancelling it, and setProgress makes the
 * percentage visible and shows the value followed by " %".
 */
package com.zenbefen.android.main.component;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zenbefen.android.wakeup.R;

public class MyProgressDialog extends Dialog {
	
	private View view;
	private TextView message;
	private TextView progress;

	public MyProgressDialog( Context context, int theme ) {
		super(context, theme);
		initView(context);
	}

	public MyProgressDialog( Context context ) {
		super(context);
		initView(context);
	}

	private void initView(Context context) {
		view = LayoutInflater.from(context).inflate(R.layout.progress_layout, null);
		message = (TextView) view.findViewById(R.id.message);
		progress = (TextView) view.findViewById(R.id.progress);
		setContentView(view);
	}

	public void setMessage( String msg ) {
		// Outside-touch cancelling is turned off only as a side effect of this call; a dialog that
		// never gets a message keeps the default.
		this.setCanceledOnTouchOutside(false);
		message.setText(msg);
	}
	
	public void setProgress(int progress){
		this.progress.setVisibility(View.VISIBLE);
		// The value is shown as given with no clamping, so 42 reads "42 %" and 150 reads "150 %".
		this.progress.setText(progress + " %");
	}
}
