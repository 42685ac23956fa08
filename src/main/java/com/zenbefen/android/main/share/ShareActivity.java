/*
 * Shows a full-width sheet with a grid of share targets and sends the text passed in the launching
 * intent to Weibo, WeChat chat, WeChat Moments or SMS. A grid tap picks a target by position;
 * shareWakeUp then routes by label to one method per service. Most of these methods finish the
 * activity before or right after handing off, so their results come back as toasts or a system
 * notification, not as on-screen state. The Weibo route may first run an SSO login whose result
 * returns through onActivityResult to the stored SsoHandler and then resumes the post from
 * AuthDialogListener.
 */
package com.zenbefen.android.main.share;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenbefen.android.main.activity.MainApplication;
import com.zenbefen.android.main.component.CustomToast;
import com.zenbefen.android.main.component.MyProgressDialog;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.tencent.connect.auth.QQAuth;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Also serves as the RequestListener for the text-only Weibo update, so onComplete and
 * onWeiboException below receive that call's result.
 */
public class ShareActivity extends FragmentActivity implements RequestListener {
	private LayoutInflater mInflater;
	private TextView mTitle;
	private GridView mGridView;
	private View mBlankView;
	private TextView mCancelTextView;

	// sina begin
	private WeiboAuth mWeiboAuth;
	/**
	 * Kept as a field so onActivityResult can hand the login result back to the same handler that
	 * started it.
	 */
	private SsoHandler mSsoHandler;
	private Oauth2AccessToken accessToken;
	// sina end

	// qq zone
	private Tencent tencent;

	// qq begin
	private QQShare mQQShare;
	private QQAuth mQQAuth;
	// qq end

	// weixin
	private IWXAPI wxApi;

	private MyProgressDialog myProgressDialog;

	/**
	 * Both values are overwritten in initView from the intent extras "content" and "content_url",
	 * and most targets send them joined as content + contentUrl.
	 */
	private String content = "";
	private String contentUrl = "";
	private String fileName;

	/**
	 * Labels and icons are matched by index, so the two arrays must stay the same length and
	 * order; the grid's count comes from names and the click switch relies on these positions.
	 */
	private String[] names = { "新浪微博", "微信", "朋友圈", "短信分享" };
	private int[] imgs = { R.drawable.share_icon_sina,
			R.drawable.share_icon_wechat, R.drawable.share_icon_wechatmoments,
			R.drawable.share_icon_message };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInflater = getLayoutInflater();
		// initView must run before setListener, because the listeners attach to views that
		// initView looks up.
		setContentView(R.layout.share_layout);
		initView();
		setListener();
		setLayoutparams();
	}

	private void initView() {
		myProgressDialog = new MyProgressDialog(this, R.style.dialog);
		myProgressDialog.setMessage("请稍候...");
		content = getIntent().getStringExtra("content");
		contentUrl = getIntent().getStringExtra("content_url");
		mTitle = (TextView) findViewById(R.id.title);
		mGridView = (GridView) findViewById(R.id.gridView);
		mBlankView = findViewById(R.id.close_view);
		mCancelTextView = (TextView) findViewById(R.id.cancel);
		// Item ids and items are unused because the click handler works from the position alone;
		// convertView is reused when present and only its icon and label are refilled.
		mGridView.setAdapter(new BaseAdapter() {

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public int getCount() {
				return names.length;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.pop_window_item,
							null);
				}
				ImageView img = (ImageView) convertView
						.findViewById(R.id.item_img);
				TextView name = (TextView) convertView
						.findViewById(R.id.item_name);
				img.setImageResource(imgs[position]);
				name.setText(names[position]);
				return convertView;
			}
		});
		mTitle.setText("分享到");
	}

	private void setListener() {
		mBlankView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mCancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions 0 to 3 match the entries of names; each case passes the same label to
				// shareWakeUp, which routes by string equality, so a label changed here must be
				// changed there too.
				switch (position) {
				case 0:
					shareWakeUp("新浪微博");
					break;
				case 1:
					shareWakeUp("微信");
					// The dialog is dismissed again in onPause, onResume and onStop, so it only
					// covers the hand-off to WeChat.
					myProgressDialog.show();
					break;
				case 2:
					shareWakeUp("朋友圈");
					myProgressDialog.show();
					break;
				case 3:
					try {
						// Opens the messaging app with the text prefilled through the sms_body
						// extra; a failure to start it is only logged and leaves the sheet open.
						Intent intent = new Intent("android.intent.action.VIEW");
						intent.putExtra("sms_body", content + contentUrl);
						intent.setType("vnd.android-dir/mms-sms");
						startActivity(intent);
						finish();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 4:
					shareWakeUp("QQ空间");
					myProgressDialog.show();
					break;
				case 5:
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.putExtra("sms_body", content + contentUrl);
					intent.setType("vnd.android-dir/mms-sms");
					startActivity(intent);
					finish();
					break;
				case 6:
					Intent emailIntent = new Intent(Intent.ACTION_SEND);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, "分享");
					emailIntent.putExtra(Intent.EXTRA_TEXT, content
							+ contentUrl);
					emailIntent.setType("message/rfc882");
					startActivity(Intent.createChooser(emailIntent, ""));
					finish();
					break;
				default:
					break;
				}
			}
		});
	}

	private void setLayoutparams() {
		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Sets the window to the display width so the sheet spans the screen rather than the
		// narrower width the theme would give it.
		lp.width = display.getWidth();
		getWindow().setAttributes(lp);
	}

	private void shareWakeUp(String plat_name) {
		// For the Weibo label a launcher icon is written to the image cache under a name built
		// from the cache path followed directly by a 14-digit yyyyMMddHHmmss stamp, and the bitmap
		// is recycled once saved.
		if (plat_name.equals("新浪微博") || plat_name.equals("QQ")) {

			fileName = StorageUtils.getCacheDirectory(MainApplication.getInstance()).getPath()
					+ new SimpleDateFormat("yyyyMMddHHmmss")
							.format(new Date());
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
					com.enrique.stackblur.R.drawable.ic_launcher);
			Util.savePic(bitmap, fileName);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
		if (plat_name.equals("新浪微博")) {
			// Passes null, so requestShare2Sina takes the text-only route through StatusesAPI, not
			// the multipart upload.
			sinaShare(null);
		} else if (plat_name.equals("QQ")) {
			shareQQ(fileName);
		} else if (plat_name.equals("QQ空间")) {
			shareQQZone(fileName);
		} else if (plat_name.equals("微信")) {
			weixinShare(false);
		} else if (plat_name.equals("朋友圈")) {
			weixinShare(true);
		}
	}

	private void sinaShare(String picPath) {
		// A stored token that is still valid skips login; otherwise SSO login starts and the post
		// continues in AuthDialogListener.onComplete with the same picPath.
		accessToken = AccessTokenKeeper.readAccessToken(MainApplication
				.getInstance());
		if (accessToken != null && accessToken.isSessionValid()) {
			sendNotification("新浪微博正在分享...");
			requestShare2Sina(content + contentUrl, picPath, lat, lon,
					accessToken.getToken());
			finish();
		} else {
			mWeiboAuth = new WeiboAuth(this, Constants.SINA_SUNSUMER_KEY,
					Constants.SINA_REDIRECT_URL, Constants.SCOPE);
			mSsoHandler = new SsoHandler(this, mWeiboAuth);
			mSsoHandler.authorize(new AuthDialogListener(picPath));
		}
	}

	/**
	 * Coordinates sent with every Weibo post; both default to "0".
	 */
	private String lat = "0";
	private String lon = "0";

	private void requestShare2Sina(final String content, final String pic_path,
			final String lat, final String lon, final String access_token) {
		// An empty or null path posts text only, with the result reported to this activity's
		// RequestListener methods; any other path uploads the file on a worker thread.
		if (TextUtils.isEmpty(pic_path)) {
			StatusesAPI api = new StatusesAPI(accessToken);
			api.update(content, lat, lon, this);
		} else {
			needDel = false;

			// The upload runs off the main thread and reports through sendNotification alone,
			// because the activity has usually finished by the time the reply arrives.
			new Thread() {
				public HttpClient httpClient;

				public void run() {
					try {
						httpClient = new DefaultHttpClient();
						HttpContext httpContext = new BasicHttpContext();
						// 新浪提供的发布API
						String url = "https://upload.api.weibo.com/2/statuses/upload.json?";
						HttpPost httpPost = new HttpPost(url);
						MultipartEntity multipartEntity = new MultipartEntity();
						// 图片
						FileBody fileBody = new FileBody(new File(pic_path));
						// Each part name must match the field the upload endpoint expects: pic,
						// source, status, lat, long and access_token.
						multipartEntity.addPart("pic", fileBody);
						// === 以下参数必须按照新浪提供的规定字段来传递

						StringBody st_source = new StringBody(
								Constants.SINA_SUNSUMER_KEY);
						multipartEntity.addPart("source", st_source);
						// 分享的文字内容
						StringBody st_status = new StringBody(
								Util.enCodeUtf8(content));

						multipartEntity.addPart("status", st_status);
						StringBody st_lat = new StringBody(lat);
						multipartEntity.addPart("lat", st_lat);
						StringBody st_long = new StringBody(lon);
						multipartEntity.addPart("long", st_long);
						StringBody st_accessToken = new StringBody(access_token);
						multipartEntity.addPart("access_token", st_accessToken);
						// ===
						httpPost.setEntity(multipartEntity);
						HttpResponse response = httpClient.execute(httpPost,
								httpContext);
						String serverResponse = EntityUtils.toString(response
								.getEntity());
						// Any reply whose text contains the substring error is parsed as JSON and
						// its error field is shown; every other reply, including an empty one, is
						// reported as success.
						if (!TextUtils.isEmpty(serverResponse)
								&& serverResponse.contains("error")) {
							JSONObject json = new JSONObject(serverResponse);
							String error = JsonUtil.parseJsonBykey(json,
									"error");
							sendNotification("分享失败," + error);
						} else {
							sendNotification("分享成功");
						}
						// The connection manager is shut down on both the success and the
						// exception path so the client's connections are released either way.
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
						e.printStackTrace();
						sendNotification("分享失败");
						if (httpClient != null) {
							httpClient.getConnectionManager().shutdown();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Carries the picture path across the login round-trip, so that after login the post is sent
	 * the same way as with a stored token.
	 */
	class AuthDialogListener implements WeiboAuthListener {
		private String picPath;

		public AuthDialogListener(String picPath) {
			this.picPath = picPath;
		}

		public void onCancel() {
			showToast("取消授权");
		}

		public void onComplete(Bundle values) {
			showToast("授权成功");
			finish();
			// The new token is saved only when valid, so the next share can skip login; an invalid
			// token ends here with only the earlier toast shown.
			accessToken = Oauth2AccessToken.parseAccessToken(values);
			if (accessToken.isSessionValid()) {
				AccessTokenKeeper.writeAccessToken(ShareActivity.this,
						accessToken);
				sendNotification("新浪微博正在分享...");
				requestShare2Sina(content + contentUrl, picPath, lat, lon,
						accessToken.getToken());
			}
		}

		public void onWeiboException(WeiboException e) {
			showToast("auth Exception:" + e.getMessage());
		}
	}

	@Override
	public void onComplete(String response) {
		sendNotification("分享成功");
	}

	/**
	 * Expects the exception message to be JSON with an error_code; three known codes get a
	 * specific toast, and parse or number errors are swallowed, so the failure notification below
	 * is sent in every case.
	 */
	@Override
	public void onWeiboException(WeiboException e) {
		try {
			JSONObject jsonObject = new JSONObject(e.getMessage());
			String code = JsonUtil.parseJsonBykey(jsonObject, "error_code");
			switch (Integer.parseInt(code)) {
			case 10024:
				showToast("\t用户请求接口%s超过上限");
				break;
			case 20017:
				showToast("你刚刚已经发送过相似内容了哦，先休息一会吧");
				break;
			case 20019:
				showToast("不要太贪心哦，发一次就够啦");
				break;

			default:
				break;
			}
		} catch (Exception exception) {

		}
		sendNotification("分享失败");
	}

	private void weixinShare(boolean isTimeLine) {
		// The activity is closed first, so WeChat opens straight over the screen beneath; the
		// install-check toast still shows because it does not depend on this window.
		finish();
		if (wxApi == null) {
			wxApi = WXAPIFactory.createWXAPI(ShareActivity.this,
					Constants.WEIXIN_APP_ID);
		}
		if (!wxApi.isWXAppInstalled()) {
			showToast("请先安装微信客户端");
			return;
		} else {
			try {
				WXWebpageObject webpage = new WXWebpageObject();
				// Sent as a web-page share, so the link is contentUrl while the description
				// repeats the text with the link appended.
				webpage.webpageUrl = contentUrl;
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "亲，快来约我叫醒你吧!";
				msg.description = content + contentUrl;
				Bitmap thumb = BitmapFactory.decodeResource(getResources(),
						com.enrique.stackblur.R.drawable.ic_launcher);
				msg.thumbData = Util.bmpToByteArray(thumb, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				// The transaction id is the type followed by the current milliseconds, giving each
				// request its own id.
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				// true posts to Moments (timeline); false opens a chat session.
				req.scene = isTimeLine ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;
				wxApi.sendReq(req);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void shareQQ(String picPath) {
		finish();
		if (mQQAuth == null) {
			mQQAuth = QQAuth.createInstance(Constants.TENCENT_ZONE_APP_ID,
					getApplicationContext());
		}
		// Parameters go into the shareParams field rather than a local so the worker thread below
		// can read them; a later call replaces the bundle.
		mQQShare = new QQShare(this, mQQAuth.getQQToken());

		shareParams = new Bundle();
		shareParams.putString("title", Constants.APP_NAME);
		shareParams.putString("targetUrl", contentUrl);
		shareParams.putString("summary", content + contentUrl);
		shareParams.putString("imageLocalUrl", picPath);

		// The share call runs on a new thread and its listener callbacks are empty, so no result
		// is reported back.
		new Thread(new Runnable() {

			@Override
			public void run() {
				mQQShare.shareToQQ(ShareActivity.this, shareParams,
						new IUiListener() {
							@Override
							public void onComplete(Object response) {

							}

							@Override
							public void onCancel() {

							}

							@Override
							public void onError(UiError e) {

							}
						});
			}
		}).start();
	}

	private void shareQQZone(String picPath) {
		finish();
		if (tencent == null) {
			tencent = Tencent.createInstance(Constants.TENCENT_ZONE_APP_ID,
					this);
		}
		// Same field-and-thread pattern as shareQQ; the picture sent is a single URL taken from
		// Variable.SETTING_USER_AVATAR, not the picPath argument.
		shareParams = new Bundle();
		shareParams.putInt("req_type", 1);
		shareParams.putString("title", Constants.APP_NAME);
		shareParams.putString("summary", content + contentUrl);
		shareParams.putString("targetUrl", contentUrl);
		ArrayList<String> imageUrls = new ArrayList<String>();
		imageUrls.add(Variable.SETTING_USER_AVATAR);
		shareParams.putStringArrayList("imageUrl", imageUrls);
		new Thread(new Runnable() {
			@Override
			public void run() {
				tencent.shareToQzone(ShareActivity.this, shareParams,
						new IUiListener() {
							@Override
							public void onError(UiError e) {

							}

							@Override
							public void onComplete(Object response) {
							}

							@Override
							public void onCancel() {

							}
						});
			}
		}).start();
	}

	/**
	 * With "webpage" and a clock of 12345 ms this returns "webpage12345"; a null type yields just
	 * "12345".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	private void showToast(String msg) {
		CustomToast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	Bundle shareParams = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards results only when an SSO login was started in sinaShare; otherwise the handler
		// is still null and nothing is forwarded.
		if (mSsoHandler != null) {
			mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (myProgressDialog.isShowing()) {
			myProgressDialog.dismiss();
		}
	}

	@Override
	public void finish() {
		super.finish();
		// Plays slide_null for both enter and exit, and every close path in this class goes
		// through this override.
		overridePendingTransition(R.anim.slide_null, R.anim.slide_null);
	}

	// notify
	private NotificationManager mNotificationManager = null;
	private Notification notification = null;

	boolean needDel = true;

	/**
	 * Each call creates a new notification but posts it under id 0, cancelling the previous one
	 * first, so only the latest status is visible; tapping it reopens this activity.
	 */
	private void sendNotification(String message) {
		if (mNotificationManager == null)
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification(
				com.enrique.stackblur.R.drawable.ic_launcher, message,
				System.currentTimeMillis());
		Intent intent = new Intent(this, ShareActivity.class);
		PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(this,
				getString(com.enrique.stackblur.R.string.app_name), message,
				pi);
		mNotificationManager.cancel(0);
		mNotificationManager.notify(0, notification);
	}

}
