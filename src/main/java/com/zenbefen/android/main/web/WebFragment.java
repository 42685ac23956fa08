/*
 * Hosts a WebView that shows the page at mUrl and registers a JavaScript bridge named "android",
 * through which the page triggers native actions such as rating, cancelling, complaining, refusing
 * payment, apologizing, paying, SIP calls and navigation. onCreateView inflates and binds the
 * views, onActivityCreated schedules loadData 300 ms later, and loadData configures the WebView
 * and its clients before loading mUrl. Most bridge methods do nothing until isLoadFinish is true,
 * and they post UI work to mHandler. Network actions show myProgressDialog, call a server endpoint
 * and reload through loadData on success; results from launched activities and from the payment
 * callback also end in loadData. The header style depends on flag, which onPageStarted recomputes
 * for every page.
 */
package com.zenbefen.android.main.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.alipay.AlipyUtil;
import com.zenbefen.android.main.alipay.Result;
import com.zenbefen.android.main.base.BaseActivity;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.component.CustomDialog;
import com.zenbefen.android.main.component.CustomInputDialog;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.interfaces.InfoJSCallBack;
import com.zenbefen.android.main.pay.GiveUpTaskActivity;
import com.zenbefen.android.main.setting.GiveCustomerMessageActivity;
import com.zenbefen.android.main.sip.SipCallingActivity;
import com.zenbefen.android.main.suggestion.ComplainActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

/**
 * 提供WebActivity的Fragment实现类
 */
public class WebFragment extends BaseFragment implements AlipyUtil.AlipayCallBack {
	/**
	 * Request codes for startActivityForResult; onActivityResult reloads the page for each of them
	 * when the result is RESULT_OK.
	 */
	public final static int COMPLAIN_CODE = 0x01;
	public final static int GIVEUPTASK = 0x02;
	public final static int REFUSE_PAY_CODE = 0x03;
	public final static int CALLING = 0x04;
	/**
	 * SUCCESS and FAILURE are both the message codes of mPayHandler and the values of type that
	 * wakeupCallAtOnce compares against; they share numbers with the request codes above but are
	 * used in a different context.
	 */
	public static final int SUCCESS = 0x01;
	public static final int FAILURE = 0x02;

	private String mUrl;
	private String title;
	/**
	 * An empty value selects the plain header in initHeadView, and any other value shows the
	 * detail header; onPageStarted overwrites it on every navigation.
	 */
	private String flag = "";// "":首页或外链 detail:详情
	private WebView mWebView;
	private LinearLayout mLoadingFailureLayout;
	private MyProgressDialog myProgressDialog;// 数据加载进度框
	private ProgressBar mProgressBarH;
	private LinearLayout mProgressLayout;
	private RelativeLayout mContentLayout;

	private View mTopView;
	/**
	 * Read only by wakeupFindAllTask, to decide whether to open the history module before leaving.
	 */
	private boolean isFromPush;

	/**
	 * Created in onCreate; bridge callbacks post Runnables here so that views and the WebView are
	 * touched from it rather than from the bridge thread.
	 */
	private Handler mHandler;
	/**
	 * Set true by onPageFinished and false by onPageStarted and onReceivedError; most bridge
	 * actions are ignored while it is false, so a page cannot trigger them mid-load.
	 */
	private boolean isLoadFinish = false;
	private final String LOADING = "载入中...";
	/**
	 * Holds the last SIP status passed to showSIPStatus; while it is still 0, wakeupCallAtOnce
	 * matches no case and does nothing.
	 */
	private int type=0;
	/**
	 * Receives the message sent by onReceivedError: it hides progress and content, shows the
	 * failure layout with a failure title, and arms a tap-to-retry that reloads after 500 ms.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(mProgressLayout != null) {
				mProgressLayout.setVisibility(View.GONE);
			}
			// mContentLayout is bound in onCreateView, so this message relies on the view already
			// existing.
			mContentLayout.setVisibility(View.GONE);
			mLoadingFailureLayout.setVisibility(View.VISIBLE);
			mTitle = "加载失败";
			initHeadView();
			// The listener is replaced on every error, so repeated failures still leave a single
			// retry action.
			mLoadingFailureLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mContentLayout.setVisibility(View.VISIBLE);
					mLoadingFailureLayout.setVisibility(View.GONE);
					// Resetting mTitle to LOADING also makes the non-empty title check below pass,
					// so the retry depends only on mUrl.
					mTitle = LOADING;
					initHeadView();
					Handler handler = new Handler() {
						public void handleMessage(Message msg) {
							if (!TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mTitle))
								loadData();
						}
					};
					// The 500 ms delay lets the content layout and header redraw before the page
					// reloads.
					handler.sendEmptyMessageDelayed(0x001, 500);
				}
			});
		}
	};

	/**
	 * With this constructor mUrl stays null, so onActivityCreated never schedules a load.
	 */
	public WebFragment() {
	}

	/**
	 * flag stays empty here, so the plain header is used until the first onPageStarted decides
	 * otherwise.
	 */
	public WebFragment(String title, String outlink) {
		this.title = title;
		mUrl = outlink;
		mTitle = title;
	}

	public WebFragment(String title, String outlink, String flag, boolean isFromPush) {
		this.title = title;
		mUrl = outlink;
		this.flag = flag;
		mTitle = title;
		this.isFromPush = isFromPush;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records an analytics event each time the fragment is created.
		MobclickAgent.onEvent(mContext, "outlink");
		myProgressDialog = new MyProgressDialog(mContext, R.style.dialog);
		mHandler = new Handler();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() { // 释放webview空间
		 // If onCreateView never ran, mWebView is null and the resulting exception is caught here,
		 // so super.onDestroy still runs.
		 try {
			mWebView.removeAllViews();
			mWebView.destroy();
			mWebView = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}

	/**
	 * Does nothing when the WebView has no history to return to.
	 */
	public void webGoBack() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		}
	}

	public boolean canGoBack() {
		return mWebView != null && mWebView.canGoBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.webview, null);
		// mTitle is set before initHeadView so the header shows the loading text until the page
		// finishes.
		mTitle = LOADING;
		initHeadView();
		mWebView = (WebView) mContentView.findViewById(R.id.web_view);
		mProgressBarH = (ProgressBar) mContentView.findViewById(R.id.webview_layout_progress);
		mProgressLayout = (LinearLayout) mContentView.findViewById(R.id.webview_layout_line);
		mContentLayout = (RelativeLayout) mContentView.findViewById(R.id.webview_content_layout);
		return mContentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mTitle was just set to LOADING in onCreateView, so in practice only an empty mUrl skips
		// loading; the 300 ms delay runs loadData after the views are bound.
		if (!TextUtils.isEmpty(mUrl) && !TextUtils.isEmpty(mTitle)) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					loadData();
				}
			}, 300);
		}
	}

	/**
	 * Called on every title or state change; it re-finds the views each time and builds either the
	 * plain header, which fills the base class header fields and listeners, or the detail header,
	 * whose back button walks back through web history or finishes the activity with a slide
	 * animation.
	 */
	private void initHeadView() {
		mLoadingFailureLayout = (LinearLayout) mContentView.findViewById(R.id.loading_failure_layout);
		if (TextUtils.isEmpty(flag)) {
			mTopView = mContentView.findViewById(R.id.detail_header);
			mTopView.setVisibility(View.GONE);
			mRequestLayout = (LinearLayout) mContentView.findViewById(R.id.request_layout);
			mLoadingFailureLayout = (LinearLayout) mContentView.findViewById(R.id.loading_failure_layout);
			mHeaderLeftIv = (ImageView) mContentView.findViewById(R.id.header_1_left);
			mHeaderRightIv = (ImageView) mContentView.findViewById(R.id.header_1_right);
			mHeaderCenterTv = (TextView) mContentView.findViewById(R.id.header_1_center);
			mHeaderCenterTv.requestFocus();
			// The center title scrolls as a marquee and repeats six times once it has focus.
			mHeaderCenterTv.setMarqueeRepeatLimit(6);
			mHeaderCenterTv.setText(mTitle);
			setHeaderListener();
		} else {
			mTopView = mContentView.findViewById(R.id.detail_header);
			mTopView.setVisibility(View.VISIBLE);
			MarqueeForeverTextView mDetailTv = (MarqueeForeverTextView) mTopView
					.findViewById(R.id.detail_header_center);
			mDetailTv.setText(mTitle);
			mTopView.findViewById(R.id.detail_header_left).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (canGoBack()) {
						mWebView.goBack();
					} else {
						getActivity().finish();
						getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
					}
				}
			});
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	public void loadData() {
		mWebView.getSettings().setUseWideViewPort(true);// 提供宽视图
		mWebView.getSettings().setJavaScriptEnabled(true);// 支持javascript事件
		mWebView.getSettings().setLoadWithOverviewMode(true);// 设定支持viewport
		mWebView.getSettings().setBuiltInZoomControls(false);// 原网站中的滑块机制
		mWebView.addJavascriptInterface(new MyJavaScript(), "android");// 添加JS监听类
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Only the server's own pages load here, beside the bridge; others open in the browser.
				if (url.startsWith(Constants.API_HOST)) {
					view.loadUrl(url);
				} else {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// Returning true stops the WebView from handling the URL itself, so host pages
				// load only through the explicit loadUrl above.
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				isLoadFinish = false;
				if (mProgressLayout != null) {
					mProgressLayout.setVisibility(View.VISIBLE);
				}

				// Only mUrl itself, shown inside MainActivity, gets the plain header; for example,
				// the same URL hosted in another activity, or any link followed from it, gets the
				// detail header.
				if (mUrl.equals(url) && getActivity() instanceof MainActivity) {
					flag = "";
					initHeadView();
				} else {
					flag = "detail";
					initHeadView();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				isLoadFinish = true;
				super.onPageFinished(view, url);
				// The title is cleared once loading ends, so the header no longer shows the
				// loading text.
				mTitle = "";
				mProgressLayout.setVisibility(View.GONE);
				initHeadView();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				isLoadFinish = false;
				// Hands the failure to handler, which swaps in the failure layout.
				handler.sendEmptyMessage(0);
			}
		});
		mWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Once the page reports its own title, the plain header text is cleared.
				if (!TextUtils.isEmpty(view.getTitle()) && mHeaderCenterTv != null) {
					mHeaderCenterTv.setText("");
				}
				mProgressBarH.setProgress(newProgress);
				mProgressBarH.setVisibility(View.VISIBLE);
				// The progress strip disappears at 100, which can happen before onPageFinished
				// runs.
				if (newProgress == 100) {
					if (mProgressLayout != null) {
						mProgressLayout.setVisibility(View.GONE);
					}
				}
			}
		});
		mWebView.loadUrl(mUrl);
	}

	/**
	 * evaluate_type is "1" when called from wakeupGiveFlower and "2" from wakeupGiveEgg; the
	 * request URL uses Variable.SETTING_USER_TOKEN.
	 */
	private void giveFlowerEgg(final String token, String tid, String evaluate_type) {
		myProgressDialog.setMessage("正在评价...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_evaluate.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid
				+ "&evaluate_type=" + evaluate_type, null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				// A body containing "ErrorCode" counts as failure and its error text is shown; any
				// other body reloads the page.
				if (content.contains("ErrorCode")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				// On failure the message depends on connectivity: a rating-failed toast when
				// online, the no-connection string when offline.
				if (Util.isConnected()) {
					showToast("评价失败");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	/**
	 * Only the confirm button calls cancelAppoint; the negative button just closes the dialog.
	 */
	private void showCancelAppointDialog(final String token, final String tid) {
		final CustomDialog dialog = new CustomDialog(mContext, R.style.dialog);
		dialog.setTitle("主动取消约定不会得到退款");
		dialog.setMessage("是否确定取消？");
		dialog.setPositiveText("确定");
		dialog.setNegativeText("不取消了");
		dialog.setmDialogClickCallBack(new CustomDialog.DialogClickCallBack() {
			@Override
			public void setOnOKButton() {
				cancelAppoint(token, tid);
				dialog.dismiss();
			}

			@Override
			public void setOnCancelButton() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void cancelAppoint(final String token, final String tid) {
		myProgressDialog.setMessage("正在取消约定...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancel_task.php?access_token=" + token + "&tid=" + tid, null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				// A body containing "ErrorText" is treated as a server error, and the same rule is
				// used by the cancel, refuse-pay, payment and apology requests below.
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast(R.string.load_failure);
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	/**
	 * iswake "0" opens ComplainActivity with type 3 under REFUSE_PAY_CODE, and any other value
	 * opens it with type 1 under COMPLAIN_CODE; both paths reload on RESULT_OK.
	 */
	private void complainOrRefusePay(String iswake, String token, String tid) {
		if (iswake.equals("0")) {
			Intent intent = new Intent(mContext, ComplainActivity.class);
			intent.putExtra("token", token);
			intent.putExtra("tid", tid);
			intent.putExtra("type", 3);
			startActivityForResult(intent, REFUSE_PAY_CODE);
		} else {
			Intent intent = new Intent(mContext, ComplainActivity.class);
			intent.putExtra("token", token);
			intent.putExtra("tid", tid);
			intent.putExtra("type", 1);
			startActivityForResult(intent, COMPLAIN_CODE);
		}
	}

	private void cancelComplain(String token, String tid) {
		myProgressDialog.setMessage("正在撤销投诉...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancle_complain.php?access_token=" + token + "&tid=" + tid, null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
                 myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("撤销投诉失败");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	private void cancelRefusePay(String token, String tid) {
		myProgressDialog.setMessage("正在撤销拒付...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_cancle_refuse_pay.php?access_token=" + token + "&tid=" + tid, null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("撤销拒付失败");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	/**
	 * Builds the order subject and body from appoint_man, appoint_time and content_type_text, and
	 * the price from pay_type in cents; bad JSON or a non-integer pay_type falls into the catch
	 * and shows a toast instead of paying.
	 */
	private void requestAlipay(String data, String tid) {
		try {
			JSONObject obj = new JSONObject(data);
			String subject = "约定" + JsonUtil.parseJsonBykey(obj, "appoint_man") + "于"
					+ JsonUtil.parseJsonBykey(obj, "appoint_time") + "叫醒你";
			String body = "叫醒服务，叫醒对象：" + JsonUtil.parseJsonBykey(obj, "appoint_man") + "，时间："
					+ JsonUtil.parseJsonBykey(obj, "appoint_time") + "，叫醒事项："
					+ JsonUtil.parseJsonBykey(obj, "content_type_text");
			// Example: pay_type "250" gives 250 / 100f = 2.5, sent as "2.5".
			String price = String.valueOf(Integer.parseInt(JsonUtil.parseJsonBykey(obj, "pay_type")) / 100f);
			AlipyUtil mAliPay = new AlipyUtil();
			// Registering this fragment as the callback makes the payment result arrive in
			// payResultListener.
			mAliPay.setmAlipayCallBack(this);
			mAliPay.startPay(getActivity(), subject, body, price, tid);
		} catch (Exception e) {
			e.printStackTrace();
			showToast("数据异常无法支付");
		}
	}

	private void requestBeikePayAppoint(String tid) {
		myProgressDialog.setMessage("正在支付...");
		myProgressDialog.show();
		String url = Util.getUrl("wake_beike_pay.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid, null);
		http.get(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("约定失败");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}

	/**
	 * An empty reason keeps the dialog open and shows a toast; only a non-empty reason closes it
	 * and submits.
	 */
	private void showSorryDialog(final String token, final String tid) {
		final CustomInputDialog dialog = new CustomInputDialog(mContext, R.style.dialog);
		dialog.setTitle("向对方道歉");
		dialog.setMessage("请输入道歉理由");
		dialog.setmDialogClickCallBack(new CustomInputDialog.DialogClickCallBack() {
			@Override
			public void setOnOKButton(String message) {
				if (TextUtils.isEmpty(message)) {
					showToast("抱歉理由不能为空");
				} else {
					dialog.dismiss();
					requestTimeOutExplain(token, tid, message);
				}
			}

			@Override
			public void setOnCancelButton() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void requestTimeOutExplain(final String token, String tid, String explain) {
		myProgressDialog.setMessage("正在提交抱歉理由...");
		myProgressDialog.show();
		String url = null;
		try {
			// The reason is URL-encoded so spaces and non-ASCII text survive in the query string;
			// UTF-8 is a charset every Java platform must support, so the catch is not expected to
			// run.
			url = Util.getUrl("wake_timeout_explain.php?access_token=" + token + "&tid=" + tid + "&explain="
					+ URLEncoder.encode(explain, "UTF-8"), null);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Sent as a POST, but all parameters travel in the URL.
		http.post(url, new AsyncHttpResponseHandler() {
			public void onSuccess(String content) {
				myProgressDialog.dismiss();
				if (content.contains("ErrorText")) {
					showToast(JsonUtil.getErrorText(content));
				} else {
					loadData();
				}
			}

			public void onFailure(Throwable error) {
				myProgressDialog.dismiss();
				if (Util.isConnected()) {
					showToast("解释失败，请稍后重试");
				} else {
					showToast(R.string.no_connection);
				}
			}
		});
	}
	
	/**
	 * Stores the status for wakeupCallAtOnce, then reports it to the page on the UI thread; for
	 * example, type 1 runs javascript:sipRegisterCallback(1).
	 */
	public void showSIPStatus(final int type) {
		this.type = type;
		((BaseActivity)mContext).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					mWebView.loadUrl("javascript:sipRegisterCallback("+type+")");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});	
    }

	/**
	 * Result returns under CALLING, which reloads the page on RESULT_OK.
	 */
	private void callSIP(String tid, String data) {
		Intent intent = new Intent(mContext, SipCallingActivity.class);
		intent.putExtra("tid", tid);
		intent.putExtra("data", data);
		startActivityForResult(intent, CALLING);
    }

	/**
	 * Public entry that passes isNetError true, while the bridge's wakeupGiveUpTask passes false;
	 * both return under GIVEUPTASK.
	 */
	public void giveUpTask(String tid) {
		Intent intent = new Intent(mContext, GiveUpTaskActivity.class);
		intent.putExtra("tid", tid);
		intent.putExtra("isNetError", true);
		startActivityForResult(intent, GIVEUPTASK);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Cancelled or failed results leave the page as it is; every known request code reloads
		// it.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case COMPLAIN_CODE:
			case GIVEUPTASK:
			case REFUSE_PAY_CODE:
				loadData();
				break;
			case CALLING:
				loadData();
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Registered in loadData under the name "android"; its methods are called from page
	 * JavaScript, and some of them start activities directly instead of posting to mHandler.
	 */
	protected class MyJavaScript implements InfoJSCallBack {

		@Override
		public void callUserInfo() {
			// The bridge runs on its own thread; the WebView is called on the UI thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// Without a token the page gets getUserInfo() with no argument; otherwise it
					// gets a JSON object with username, picurl, userid and userTokenKey.
					if (TextUtils.isEmpty(Variable.SETTING_USER_TOKEN)) {
						mWebView.loadUrl("javascript:getUserInfo()");
					} else {
						Map<String, String> map = new HashMap<String, String>();
						map.put("username", Variable.SETTING_USER_NAME);
						map.put("picurl", Variable.SETTING_USER_AVATAR);
						map.put("userid", Variable.SETTING_USER_ID);
						map.put("userTokenKey", Variable.SETTING_USER_TOKEN);
						mWebView.loadUrl("javascript:getUserInfo(" + JsonUtil.map2json(map) + ")");
					}
				}
			});
		}

		@Override
		public void callSystemInfo() {// 自定义js方法 供js调用
		}

		@Override
		public void goUcenter() {
		}
		
		@Override
		public void goHome() {
			// Inside MainActivity it only switches fragments; from any other host it starts
			// MainActivity on the wake-up module with index 1 and finishes the current activity.
			if (mContext instanceof MainActivity) {
				((MainActivity) mContext).changeBaseFragment(null, Constants.SELECT_WAKEUP_MAN, true);
			} else {
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.putExtra("module_id", Constants.SELECT_WAKEUP_MAN);
				intent.putExtra("index", 1);
				mContext.startActivity(intent);
				getActivity().finish();
			}
		}

		@Override
		public void goBack() {
			webGoBack();
		}

		@Override
		public void makeTelephone(String tel) {
		}

		@Override
		public void makeMail(String email) {
			Util.sendEmail(mContext, email, null, null);
		}

		@Override
		public void makeMsm(String tel) {
			Util.sendMsg(mContext, tel, null);
		}

		@Override
		public void goOutlink(final String outlink) {
		}

		@Override
		public void onRefresh() {
			// Reloads mUrl directly, without reinstalling settings and clients the way loadData
			// does.
			if (!TextUtils.isEmpty(mUrl)) {
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mWebView.loadUrl(mUrl);
					}
				});
			}
		}

		@Override
		public void hideTopView() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the detail header is hidden; the next initHeadView in detail mode makes
                    // it visible again.
                    if (mTopView != null && mTopView.getVisibility() == View.VISIBLE) {
                        mTopView.setVisibility(View.GONE);
                    }
                }
            });
        }

		@Override
		public void showPhotoActionSheet() {
			// Opens a photo picker with startActivity, so no selection comes back to this
			// fragment.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}

		@Override
		public void showVideoActionSheet() {
			// Same as the photo picker, but for video content.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_GET_CONTENT);
			intent.setType("video/*");
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mContext.startActivity(intent);
		}
		
		public void wakeupShowList(){
			// This and the other wakeup actions are ignored until the current page has finished
			// loading.
			if(isLoadFinish){
				Intent intent = new Intent(mContext, MainActivity.class);
				intent.putExtra("module_id", Constants.SELECT_WAKEUP_MAN);
				intent.putExtra("index", 1);
				startActivity(intent);
				// Calls the bridge's own goBack, which steps back in web history when there is
				// any.
				goBack();
			}
		}
		
		public void wakeupGiveFlower(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Evaluate type "1"; wakeupGiveEgg sends "2" through the same request.
						giveFlowerEgg(token,tid,"1");
					}
				});
				
			}
		}

		public void wakeupGiveEgg(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						giveFlowerEgg(token,tid,"2");
					}
				});
				
			}
		}
		
		public void wakeupSaySorry(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						showSorryDialog(token, tid);
					}
				});
			
			}
		}
		
		public void wakeupLeaveMessage(String token, String tid){
			if(isLoadFinish){
				Intent intent = new Intent(mContext, GiveCustomerMessageActivity.class);
				intent.putExtra("token", token);
				intent.putExtra("tid", tid);
				startActivity(intent);
			}
		}
		

		public void wakeupFindAllTask(String token){
			if(isLoadFinish){
				// Coming from a push, it first opens MainActivity on the history module with index
				// 4, and in either case asks the host activity to go back.
				if(isFromPush){
					Intent intent = new Intent(mContext, MainActivity.class);
					intent.putExtra("module_id", Constants.WAKEUP_HISTORY);
					intent.putExtra("index", 4);
					startActivity(intent);
				}
				if(mContext instanceof BaseActivity){
					((BaseActivity)mContext).goBack();
				}
			}
		}

		public void wakeupCancelAppoint(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						showCancelAppointDialog(token,tid);
					}
				});
			}
		}

		public void wakeupRefusePay(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// "0" selects the refuse-pay path in complainOrRefusePay, and
						// wakeupComplain passes "1" for a complaint.
						complainOrRefusePay("0",token,tid);
					}
				});
			}
		}

		public void wakeupComplain(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						complainOrRefusePay("1",token,tid);
					}
				});
			}
		}

		public void wakeupCancelRefusePay(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelRefusePay(token, tid);
					}
				});
			}
		}
		
		public void wakeupCancelComplain(final String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						cancelComplain(token, tid);
					}
				});
			}
		}

		public void wakeupAppoint(String token, final String id){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Only id is forwarded to AppointTAWakeUpActivity; the token is not passed
						// on.
						Intent intent = new Intent(mContext,AppointTAWakeUpActivity.class);
						intent.putExtra("id", id);
						mContext.startActivity(intent);
					}
				});
			}
		}
		
		public void wakeupPay(String token, String data, String tid){
			if(isLoadFinish){
				// Payment is started straight from the bridge call, without posting to mHandler.
				requestAlipay(data, tid);
			}
		}

		public void wakeupPayByBeike(String token, final String tid){
			if(isLoadFinish){
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						requestBeikePayAppoint(tid);
					}
				});
			}
		}

		public void wakeupGiveUpTask(String token, final String tid){
			if(isLoadFinish){
				Intent intent = new Intent(mContext, GiveUpTaskActivity.class);
				intent.putExtra("tid", tid);
				// isNetError is false here, unlike the public giveUpTask, which passes true.
				intent.putExtra("isNetError", false);
				startActivityForResult(intent, GIVEUPTASK);
			}
		}
		
		/**
		 * Requires the hosting activity to be WebActivity, because mContext is cast to it.
		 */
		public void registerSIP(){
			((WebActivity) mContext).registerSIP(); 
		}
			
		public void wakeupCallAtOnce(String token, final String tid, final String data){
			if(isLoadFinish){
				// Depends on the last showSIPStatus value: SUCCESS places the call, FAILURE
				// retries registration, and any other value does nothing.
				switch (type) {
				case SUCCESS:
					callSIP(tid, data);
					break;
				case FAILURE:
					registerSIP();
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public void left2Right() {
	}

	public String getUrl() {
		return mUrl;
	}

	@Override
	public void payResultListener(String result) {
		String success = "";
		JSONObject obj = Result.string2JSON(result, ";");
		String status = JsonUtil.parseJsonBykey(obj, "resultStatus");
		String[] array = JsonUtil.parseJsonBykey(obj, "result").split("&");
		for (String str : array) {
			if (str.contains("success")) {
				success = str;
				break;
			}
		}
		// Success needs resultStatus to contain "9000" and that piece to contain "true"; for
		// example, a piece reading success="true" with a matching status sends SUCCESS, and if no
		// piece matched, success stays empty and FAILURE is sent.
		if (status.contains("9000") && success.contains("true")) {
			// 支付成功，请求数据
			mPayHandler.sendEmptyMessage(SUCCESS);
		} else {
			mPayHandler.sendEmptyMessage(FAILURE);
		}
	}

	/**
	 * Only SUCCESS reloads the page after its toast; FAILURE just shows a toast, so the page keeps
	 * its unpaid state.
	 */
	private Handler mPayHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SUCCESS:
				showToast("支付成功");
				loadData();
				break;
			case FAILURE:
				showToast("支付失败");
				break;
			default:
				break;
			}
		}
	};

}
