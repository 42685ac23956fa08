/*
 * Lets the user file either a complaint or a payment refusal for the item identified by the tid
 * extra, chosen by the integer type extra (1 for a complaint, 3 for a refusal). In onCreate, setup
 * runs and then loadDataFromNet fills a radio group with reason choices, first from a cached copy
 * or built-in default data, then again when the network reply arrives. Picking a radio button
 * stores that reason's value in complain_type, and the confirm button sends it with the token, tid
 * and encoded postscript to the matching endpoint. The list field maps radio button ids back to
 * reasons, so the two must stay in step.
 */
package com.zenbefen.android.main.suggestion;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.bean.ComplainBean;
import com.zenbefen.android.main.bean.DBListBean;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

public class ComplainActivity extends BaseActivity {

	private MyProgressDialog myProgressDialog;
	private RadioGroup mRadioGroup;
	private EditText mEditText;
	private TextView mTip;
	private TextView mType;
	private Button mConfirmComplainButton;
	private Button mCancelButton;
	/**
	 * An empty string means no reason is chosen yet; both submit methods refuse to send while it
	 * is empty.
	 */
	private String complain_type = "";
	private LayoutInflater mInflater;
	private String tid;
	/**
	 * Holds -1 when the extra is absent; then no label branch runs in initView and the confirm
	 * button's click does nothing.
	 */
	private int type;
	private String token;
	/**
	 * The last non-empty reason list passed to addComplainChoice; radio button ids are indices
	 * into it.
	 */
	private List<ComplainBean> list;
	private ScrollView layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.complain_layout);
		initBaseViews();
		initHeaderViews();
		// Must run before setListener, which attaches listeners to the views looked up here.
		initView();
		setListener();
		loadDataFromNet();
	}

	private void initView() {
		tid = getIntent().getStringExtra("tid");
		type = getIntent().getIntExtra("type", -1);
		token = getIntent().getStringExtra("token");
		mInflater = getLayoutInflater();
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		myProgressDialog.setMessage("正在提交...");
		layout=(ScrollView) findViewById(R.id.layout);
		mRadioGroup = (RadioGroup) findViewById(R.id.complain_rg);
		mEditText = (EditText) findViewById(R.id.postscript);
		mTip = (TextView) findViewById(R.id.tips);
		mType = (TextView) findViewById(R.id.type);
		mConfirmComplainButton = (Button) findViewById(R.id.confirm_complain_button);
		mCancelButton = (Button) findViewById(R.id.cancel_complain_button);
		// Only types 1 and 3 relabel the screen; any other value keeps the layout's own text.
		switch(type){
		case 1:
			mTitleTextView.setText("投诉");
			mTip.setText("注意：无理投诉将被处罚。");
			mType.setText("投诉类型:");
			mConfirmComplainButton.setText("确定提交投诉");
			mCancelButton.setText("不投诉了");
			break;
		case 3:
			mTitleTextView.setText("拒付");
			mTip.setText("注意：无理拒付将被处罚。");
			mType.setText("拒付类型:");
			mConfirmComplainButton.setText("确定提交拒付");
			mCancelButton.setText("不拒付了");
			break;
		}
	}

	private void setListener() {
		mConfirmComplainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Type 1 posts to the complaint endpoint and type 3 calls the refusal endpoint
				// with a GET.
				switch(type){
				case 1://投诉
					requestComplain();
					break;
				case 3://拒付
					requestRefusePay();
					break;
				}
			}
		});
		mCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goBack();
					}
				});
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						loadDataFromNet();
						layout.setVisibility(View.GONE);
						mRequestLayout.setVisibility(View.VISIBLE);
						mLoadingFailureLayout.setVisibility(View.GONE);
						
					}
				});
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// checkedId is the index set by setId(i) in addComplainChoice, so the
						// third button (id 2) selects list.get(2).
						ComplainBean bean = list.get(checkedId);
						complain_type = bean.getValue();
					}
				});
	}
	private void loadDataFromNet() {
		String url=Util.getUrl("wake_get_complain_type.php", null);
		http.get(url,new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String t) {
				// A reply containing "ErrorText" is treated as a server error, and the cached copy
				// stored under the same url is used instead, if one exists.
				if(t.contains("ErrorText")){
					DBListBean bean=(DBListBean)Util.find(fdb, DBListBean.class,url);
					if(bean!=null){
						List<ComplainBean> list = JsonUtil.getComplainTypeList(bean.getData());
						addComplainChoice(list);
					}
				}else {
					// A good reply is cached under its url so later loads and failed requests can
					// reuse it.
					Util.save(fdb, DBListBean.class, t, url);
					List<ComplainBean> list = JsonUtil.getComplainTypeList(t);
					addComplainChoice(list);
				}
			}
			@Override
			public void onFailure(Throwable t, String strMsg) {
				DBListBean bean=(DBListBean)Util.find(fdb, DBListBean.class,url);
				if(bean!=null){
					List<ComplainBean> list = JsonUtil.getComplainTypeList(bean.getData());
					addComplainChoice(list);
				}
			}
		});
		// Runs before the network reply, so choices appear at once from the cache, or from
		// Constants.COMPLAIN_DEFAULT_DATA on first use; the callback above later rebuilds the
		// group.
		DBListBean bean=(DBListBean)Util.find(fdb, DBListBean.class,url);
		if(bean!=null){
			list = JsonUtil.getComplainTypeList(bean.getData());
			addComplainChoice(list);
		}else{
			List<ComplainBean> list = JsonUtil.getComplainTypeList(Constants.COMPLAIN_DEFAULT_DATA);
			addComplainChoice(list);
		}
		// The content is shown immediately because choices are already in place.
		layout.setVisibility(View.VISIBLE);
		mRequestLayout.setVisibility(View.GONE);
		mLoadingFailureLayout.setVisibility(View.GONE);
	}
	
	private void requestComplain(){
		if(TextUtils.isEmpty(complain_type)){
			showToast("请选择投诉类型");
		}else{
			myProgressDialog.show();
			String url=null;
			try {
				// Only the postscript is trimmed and URL-encoded as UTF-8; the token, tid and
				// complain_type are inserted as they are.
				url = Util.getUrl("wake_complain.php?access_token="
						+ token +"&tid="+tid+"&complain_type="+complain_type
						+"&postscript="+URLEncoder.encode(mEditText.getText().toString().trim(), "UTF-8"),null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			http.post(url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String t) {
					myProgressDialog.dismiss();
					if(t.contains("ErrorText")){
						showToast(JsonUtil.getErrorText(t));
					}else {
						showToast("投诉成功");
						// Reports success to the caller before leaving.
						setResult(Activity.RESULT_OK);
						goBack();
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					myProgressDialog.dismiss();
					// Separates a failed request from having no network connection, so the user
					// sees which one happened.
					if(Util.isConnected()){
						showToast(R.string.load_failure);
					}else{
						showToast(R.string.no_connection);
					}
				}
			});
		}
	}
	private void requestRefusePay(){
		if(TextUtils.isEmpty(complain_type)){
			showToast("请选择拒付类型");
		}else{
			myProgressDialog.show();
			String url=null;
			try {
				url = Util.getUrl("wake_refuse_pay.php?access_token="
						+ token +"&tid="+tid+"&refuse_type="+complain_type
						+"&postscript="+URLEncoder.encode(mEditText.getText().toString().trim(), "UTF-8"),null);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			http.get(url, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String t) {
					myProgressDialog.dismiss();
					if(t.contains("ErrorText")){
						showToast(JsonUtil.getErrorText(t));
					}else {
						showToast("拒付成功");
						setResult(Activity.RESULT_OK);
						goBack();
					}
				}
				@Override
				public void onFailure(Throwable t, String strMsg) {
					myProgressDialog.dismiss();
					if(Util.isConnected()){
						showToast(R.string.load_failure);
					}else{
						showToast(R.string.no_connection);
					}
				}
			});
		}
	}

	private void addComplainChoice(List<ComplainBean> list){
		// A null or empty list is ignored, so the choices already shown stay in place.
		if(list==null||list.size()==0){
			return;
		}
		this.list=list;
		// Clearing first lets a later load replace the buttons rather than append a second set.
		mRadioGroup.removeAllViews();
		for (int i=0;i<list.size();i++) {
			RadioButton radioButton = (RadioButton) mInflater.inflate(R.layout.complain_choice_item, null);
			radioButton.setText(list.get(i).getText());
			radioButton.setId(i);
			mRadioGroup.addView(radioButton);
		}
	}

	@Override
	public void goBack(){
		// Every exit through goBack, including the cancel button, returns RESULT_OK.
		setResult(Activity.RESULT_OK);
		super.goBack();
	}
}
