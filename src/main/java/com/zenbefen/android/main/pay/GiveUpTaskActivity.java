/*
 * Lets the user give up the task whose id arrives as the "tid" intent extra. On create it fetches
 * the task detail with a GET, fills the screen from the response, and switches between content,
 * loading and failure panes through showWhichLayout. Confirm sends one of two requests, both
 * carrying the trimmed reason. Launched with isNetError false, it POSTs a give-up with the
 * no_reappoint flag set by the checkbox. Launched with isNetError true, it sends a bad-network GET
 * instead. When a submission succeeds, the activity sets RESULT_OK and calls goBack.
 */
package com.zenbefen.android.main.pay;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.views.RoundAngleImageView;
import com.zenbefen.android.wakeup.R;

import java.net.URLEncoder;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 放弃任务activity
 */
public class GiveUpTaskActivity extends BaseActivity {

	/**
	 * Sent as the no_reappoint query value, "1" when the checkbox is ticked and "0" otherwise. It
	 * stays "0" in network-error mode because the checkbox is hidden there.
	 */
	private String no_reappoint = "0";
	/**
	 * Read once from the intent in initView. It picks the title, hides the checkbox and chooses
	 * which endpoint the confirm button calls.
	 */
	private boolean isNetError = false;

	private ScrollView mScrollView;
	private EditText mEditText;
	private CheckBox mCheckBox;
	private TextView mPayNum;// 任务是否生效
	private TextView mPayTime;// 任务支付时间
	private TextView mWakeUpCause;// 唤醒事由
	private TextView mWakeUpTime;// 唤醒时间
	private TextView mUserName;// 用户名
	private TextView mUserBrief;// 用户简介
	private RoundAngleImageView mUserImageView;// 用户头像
	private ImageView mSexImageView;// 性别
	private TextView mFollowers;// 送花数
	private TextView mRefusePays;// 拒绝付款
	private TextView mEggs;// 鸡蛋数

	private Button mConfirmButton, mCancelButton;

	/**
	 * Built on the first submission by either request method, then reused for later submissions.
	 */
	private MyProgressDialog myProgressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.give_up_task_layout);

		// initView must run first because it finds the views setListener attaches to. It also
		// reads tid, which loadWakeManInfo puts into its URL.
		initBaseViews();
		initHeaderViews();
		initView();
		setListener();
		loadWakeManInfo();
	}

	/**
	 * Filled from the intent in initView and inserted into all three request URLs.
	 */
	private String tid;

	private void initView() {
		initOptions(R.drawable.list_default_pic, 150);
		Intent intent = getIntent();
		tid = intent.getStringExtra("tid");
		isNetError = intent.getBooleanExtra("isNetError", false);

		mScrollView = (ScrollView) findViewById(R.id.content_layout);
		mEditText = (EditText) findViewById(R.id.edit_text);
		mCheckBox = (CheckBox) findViewById(R.id.check_box);
		mPayNum = (TextView) findViewById(R.id.pay_num);
		mPayTime = (TextView) findViewById(R.id.pay_time);
		mWakeUpCause = (TextView) findViewById(R.id.wakeup_cause);
		mWakeUpTime = (TextView) findViewById(R.id.wakeup_time);
		mUserName = (TextView) findViewById(R.id.user_name);
		mUserBrief = (TextView) findViewById(R.id.user_brief);
		mFollowers = (TextView) findViewById(R.id.followers_num);
		mRefusePays = (TextView) findViewById(R.id.refuse_pay_num);
		mEggs = (TextView) findViewById(R.id.eggs_num);
		mUserImageView = (RoundAngleImageView) findViewById(R.id.user_img);
		mSexImageView = (ImageView) findViewById(R.id.gender_img);

		mConfirmButton = (Button) findViewById(R.id.confirm_give_up);
		mCancelButton = (Button) findViewById(R.id.cancel_give_up);

		// Network-error mode hides the checkbox, so no_reappoint is never offered, and shows the
		// spacer view instead.
		if (isNetError) {
			mTitleTextView.setText("网络差放弃");
			mCheckBox.setVisibility(View.GONE);
			findViewById(R.id.space_view).setVisibility(View.VISIBLE);
		} else {
			mTitleTextView.setText("放弃任务");
		}
	}

	private void setListener() {
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text is trimmed first, so a reason of only spaces such as "   " counts as
				// empty; it shows a toast and sends nothing.
				if (TextUtils.isEmpty(mEditText.getText().toString().trim())) {
					showToast("请填写放弃理由");
				} else {
					// Both request methods declare throws Exception because URLEncoder.encode
					// throws a checked exception; such an exception is only printed here.
					try {
						if (isNetError) {
							requestNetErrorGiveUp(mEditText.getText()
									.toString().trim());
						} else {
							requestGiveUpTask(mEditText.getText().toString()
									.trim(), no_reappoint);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		
		mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					no_reappoint = "1";
				} else {
					no_reappoint = "0";
				}
			}
		});

		// Tapping the failure pane retries the detail load and switches to the loading pane.
		mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadWakeManInfo();
				showWhichLayout(2);
			}
		});
	}

	/**
	 * The URL asks for get_phone=1 along with the token and task id.
	 */
	private void loadWakeManInfo() {
		String url = Util.getUrl("wake_get_task_detail.php?" + "access_token="
				+ Variable.SETTING_USER_TOKEN + "&tid=" + tid + "&get_phone=1",
				null);
		http.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content, String url) {
				// An error is detected by the substring "ErrorText" anywhere in the body rather
				// than by parsing. Any other body shows the content pane and is handed to
				// setDataToView.
				if (content.contains("ErrorText")) {
					showWhichLayout(3);
					showToast(JsonUtil.getErrorText(content));
				} else {
					showWhichLayout(1);
					setDataToView(content);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// The toast tells a server or load failure apart from having no connection; both
				// end on the failure pane.
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}
				showWhichLayout(3);
			}
		});
	}

	private void setDataToView(String data) {
		try {
			// The body must be a JSON array, and only its first object is read. An empty array
			// throws and falls through to the "数据异常" toast.
			JSONObject obj = new JSONArray(data).getJSONObject(0);
			mPayNum.setText("已支付"+JsonUtil.parseJsonBykey(obj, "pay_type_text")+",约定成功");
			mPayTime.setText("付款时间：" + JsonUtil.parseJsonBykey(obj, "pay_time"));
			mWakeUpTime.setText(JsonUtil.parseJsonBykey(obj, "wake_time"));
			mWakeUpCause.setText(JsonUtil.parseJsonBykey(obj,
					"content_type_text"));

			// user_info is read as a string and parsed again as an object, and its indexpic field
			// is handled the same way.
			JSONObject user_info = new JSONObject(JsonUtil.parseJsonBykey(obj,
					"user_info"));
			JSONObject indexpic_obj = new JSONObject(JsonUtil.parseJsonBykey(
					user_info, "indexpic"));

			mUserName.setText(JsonUtil.parseJsonBykey(user_info, "username"));
			mUserBrief.setText(JsonUtil.parseJsonBykey(user_info, "brief"));
			// Any sex value other than "m", including an empty one, shows the girl icon.
			if (JsonUtil.parseJsonBykey(user_info, "sex").equals("m")) {
				mSexImageView.setImageResource(R.drawable.boy_icon);
			} else {
				mSexImageView.setImageResource(R.drawable.girl_icon);
			}

			mFollowers.setText(JsonUtil
					.parseJsonBykey(user_info, "flowers_num"));
			mRefusePays.setText(JsonUtil.parseJsonBykey(user_info,
					"refuse_pay_num"));
			mEggs.setText(JsonUtil.parseJsonBykey(user_info, "eggs_num"));

			// The avatar address is host, filepath and filename joined with no separator. For
			// example, "h/" + "p/" + "a.jpg" gives "h/p/a.jpg", which then goes through
			// getImageUrlByScreen.
			loader.displayImage(
					Util.getImageUrlByScreen(JsonUtil.parseJsonBykey(
							indexpic_obj, "host")
							+ JsonUtil.parseJsonBykey(indexpic_obj,
									"filepath")
							+ JsonUtil.parseJsonBykey(indexpic_obj,
									"filename")), mUserImageView, options);
		} catch (Exception e) {
			// Fields set before the failing key keep their new values; only a toast reports the
			// problem.
			showToast("数据异常");
		}
	}

	/**
	 * 发送给付款人情况(放弃任务)
	 * 
	 * @param reason
	 *            放弃理由
	 * @param no_reappoint
	 *            是否允许用户再次约定
	 * @throws Exception
	 */
	private void requestGiveUpTask(String reason, String no_reappoint)
			throws Exception {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(this, R.style.dialog);
			myProgressDialog.setMessage("正在提交...");
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		myProgressDialog.show();
		// The reason is URL-encoded as UTF-8 so Chinese text and characters such as & or = survive
		// in the query string.
		String url = Util.getUrl("wake_give_up_task.php?" + "access_token="
				+ Variable.SETTING_USER_TOKEN + "&tid=" + tid + "&reason="
				+ URLEncoder.encode(reason, "UTF-8") + "&no_reappoint="
				+ no_reappoint, null);

		// The request is a POST, but every parameter travels in the URL query.
		http.post(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String t) {
				// The dialog is dismissed first in every outcome so the screen is not left
				// blocked.
				myProgressDialog.dismiss();
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					showToast("放弃成功");
					// The result is set before goBack is called so the caller can tell a
					// successful give-up from a cancel.
					setResult(RESULT_OK);
					goBack();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("提交失败，请稍后重试");
				} else {
					showToast(R.string.no_connection);
				}
			}

		});
	}

	/**
	 * 网络差放弃
	 * 
	 * @param reason
	 *            放弃理由
	 * @throws Exception
	 */
	private void requestNetErrorGiveUp(String reason) throws Exception {
		if (myProgressDialog == null) {
			myProgressDialog = new MyProgressDialog(this, R.style.dialog);
			myProgressDialog.setMessage("正在提交...");
			myProgressDialog.setCanceledOnTouchOutside(false);
		}
		myProgressDialog.show();
		// This endpoint takes the reason as "explain" and carries no no_reappoint flag. It is sent
		// with GET, unlike the give-up POST.
		String url = Util.getUrl("wake_bad_network.php?" + "access_token="
				+ Variable.SETTING_USER_TOKEN + "&tid=" + tid + "&explain="
				+ URLEncoder.encode(reason, "UTF-8"), null);
		http.get(url, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String t) {
				myProgressDialog.dismiss();
				// The "ErrorText" check and the success handling mirror requestGiveUpTask.
				if (t.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(t));
				} else {
					showToast("放弃成功");
					setResult(RESULT_OK);
					goBack();
				}
			}

			@Override
			public void onFailure(Throwable t, String strMsg) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("提交失败，请稍后重试");
				} else {
					showToast(R.string.no_connection);
				}
			}

		});
	}

	/**
	 * Pane codes are 1 for content, 2 for loading and 3 for failure. Each code shows exactly one
	 * pane; any other value leaves all visibilities unchanged.
	 */
	private void showWhichLayout(int status) {
		switch (status) {
		case 1:
			mScrollView.setVisibility(View.VISIBLE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 2:
			mScrollView.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.VISIBLE);
			mLoadingFailureLayout.setVisibility(View.GONE);
			break;
		case 3:
			mScrollView.setVisibility(View.GONE);
			mRequestLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}
