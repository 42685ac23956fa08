/*
 * Confirmation screen after an accepted cash-out request. It shows Variable.SCORE in fen and yuan,
 * and the account passed in the "account" extra.
 */
package com.zenbefen.android.main.cashout;

import android.os.Bundle;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

public class ApplyCashoutSuccess extends BaseActivity{
	private TextView mCashBalance,mAccount;
	private String account;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.apply_cashout_success);
		initHeaderViews();
		initView();
		setListener();
	}
	
	private void initView() {
		account =getIntent().getStringExtra("account");
		mCashBalance=(TextView)findViewById(R.id.cashout_amount);
		mAccount=(TextView)findViewById(R.id.cashout_account);
		// A balance of "0" is shown as 0分/0.0元.
		mCashBalance.setText("账户余额:"+Variable.SCORE+"分/"+Integer.parseInt(Variable.SCORE) / 100.0+"元");
		mAccount.setText(account);
		mTitleTextView.setText("申请已提交");
	}
	
	private void setListener() {
		
	}
	
	@Override
	public void goBack() {
		super.goBack();
		Util.clearActivity();
	}
	
}
