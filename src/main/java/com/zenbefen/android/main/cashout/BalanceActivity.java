/*
 * Shows the cash balance from Variable.SCORE and the beike count from Variable.BEIKE, both read
 * once in initView, and routes taps to the cash-out, records and mall screens. Before opening
 * ApplyCashoutActivity1 it registers itself with Util's activity list, which ApplyCashoutSuccess
 * clears on back.
 */
package com.zenbefen.android.main.cashout;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity2;
import com.zenbefen.android.wakeup.R;

/**
 * Balance entry screen. Tapping the cash row opens ApplyCashoutActivity1, the beike row opens
 * Variable.MALL_URL only when it is set, and the header's right icon the cash-out records.
 */
public class BalanceActivity extends BaseActivity{
	private RelativeLayout mBalanceLayout,mExchangeBeikeLayout;
	private TextView mBalanceSum,mBeikeSum,mExchangeBeike;
	private ImageView mClickFlag;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_layout);
		initHeaderViews();
		initView();
		setListener();
	}

	private void initView() {
		mBalanceLayout = (RelativeLayout)findViewById(R.id.cash_balance_layout);
		mExchangeBeikeLayout = (RelativeLayout)findViewById(R.id.beike_balance_layout);
		mBalanceSum = (TextView)findViewById(R.id.balance_sum);
		mBeikeSum = (TextView)findViewById(R.id.beike_balance_sum);
		mClickFlag=(ImageView)findViewById(R.id.click_flag);
		mExchangeBeike=(TextView)findViewById(R.id.exchange_beike_tip);
		// If SCORE does not parse, the balance text is not set; the beike line comes first, so it
		// is set all the same.
		try {
			mBeikeSum.setText(Variable.BEIKE+"贝壳");
			mBalanceSum.setText(Variable.SCORE+"分/"+Integer.parseInt(Variable.SCORE) / 100.0+"元");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mTitleTextView.setText("账户余额");
		
		// An empty or null MALL_URL hides the arrow and the exchange tip. The row itself stays
		// visible, and its listener checks the URL again, so a tap then does nothing.
		if(TextUtils.isEmpty(Variable.MALL_URL)){
			mClickFlag.setVisibility(View.GONE);
			mExchangeBeike.setVisibility(View.GONE);
		}else{
			mClickFlag.setVisibility(View.VISIBLE);
			mExchangeBeike.setVisibility(View.VISIBLE);
		}
	}
	
	private void setListener() {
		mBalanceLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cash row always opens the first apply screen, which decides from the balance
				// whether its form is shown.
				Intent intent = new Intent(mContext,ApplyCashoutActivity1.class);
				startActivity(intent);
				// Added after startActivity; ApplyCashoutSuccess.goBack calls Util.clearActivity()
				// on this list.
				Util.addActivityToList(BalanceActivity.this);
			}
		});
		
		// the cash-out records
		mHeaderRightIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, CashoutRecodeActivity.class));
			}
		});
		
		mExchangeBeikeLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!TextUtils.isEmpty(Variable.MALL_URL)){
					// The mall page opens in WebActivity2, with the address passed in the "url"
					// extra.
					Intent intent = new Intent(mContext,WebActivity2.class);
					intent.putExtra("url", Variable.MALL_URL);
					startActivity(intent);
				}
			}
		});
		
	}
	
}
