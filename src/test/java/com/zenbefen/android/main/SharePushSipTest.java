/*
 * Drives the app end to end under Robolectric against the server reached through AppRun, covering
 * push broadcasts, the SIP call screen launched from the order page, and the share screen. Each
 * scenario first creates accounts, service settings and tasks with HTTP calls (register,
 * offerService, paidTask), then launches the app and logs in through its own screens. The order
 * page's WebView is driven by hand: load fetches the page and runs its onload call, tap lifts a
 * link's onclick out of the HTML, and run parses that window.android call and invokes the bridge
 * method by reflection. Static app state, such as Variable's user token and the SIP Receiver's
 * fields, is read and reset directly, so each scenario's steps depend on login having run first.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.alarm.AlarmReceive;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.guide.GuideActivity;
import com.zenbefen.android.main.jpush.JPushDailog;
import com.zenbefen.android.main.jpush.JPushService;
import com.zenbefen.android.main.pay.OrderStatusActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.share.ShareActivity;
import com.zenbefen.android.main.sip.SipCallingActivity;
import com.zenbefen.android.main.sip.SipConfig;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.main.welcome.WelcomeActivity;
import com.zenbefen.android.wakeup.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.sipdroid.sipua.ui.Receiver;

/** Sharing, the wake-up call over SIP from the order page, and push notices. */
public class SharePushSipTest extends AppTest {

	/** The dialog's first line starts with eight non-breaking spaces. */
	private static final String INDENT = "\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0\u00a0";

	/**
	 * Broadcasts are sent and system services fetched through this application, and its shadow's
	 * queues of started activities and services are where every screen or service the app launches
	 * is picked up.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** The waker settings page's share button, once openShare has reached it. */
	private View shareButton;

	// ---- push ----

	@Test
	public void aCustomPushMessagePostsTheNotificationAndTheRefreshSignsTheUserOut() throws Exception {
		// The new account's id becomes the push's uid, so the message targets the user who logs in
		// next; register must run before login because the account has to exist on the server.
		JSONObject me = register("13960000001", "推送");
		MainActivity main = login("13960000001");
		// With a null tid, JSONObject.put drops the key, so the extra carries only uid, which
		// makes this a notice without a task.
		app.sendBroadcast(message("你的账号在别处登录", me.getString("id"), null));
		advance(100);

		// Taking index 0 relies on this being the only notification the app has posted in this
		// test.
		Notification n = notifications().get(0);
		assertEquals("被迫下线", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("你的账号在别处登录", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(app.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
		// An empty token shows the app signed the user out on receipt, before anything was tapped.
		assertEquals("", Variable.SETTING_USER_TOKEN);

		// The tap runs through JPushService, which starts the dialog; the main screen must stay
		// open behind it.
		JPushDailog dialog = open(JPushDailog.class, tapNotification(n));
		assertEquals("被迫下线\n" + INDENT + "你的账号在别处登录\n取消\n重新登录\n", texts(dialog));
		assertFalse(main.isFinishing());
	}

	@Test
	public void aPushForAnotherUserPostsNoNotification() throws Exception {
		// Only the logged-in account's id may match a push, and the test relies on the literal uid
		// not being that id, so nothing is posted and the token is kept.
		register("13960000002", "推送二");
		login("13960000002");
		app.sendBroadcast(message("有新的约定", "1", "10000"));
		advance(100);
		assertTrue(notifications().isEmpty());
		assertFalse(Variable.SETTING_USER_TOKEN.isEmpty());
	}

	@Test
	public void tappingTheOlderOfTwoTaskNoticesOpensItsOwnTask() throws Exception {
		// One customer books two different wakers, so the two notices differ only in their tid and
		// text.
		JSONObject customer = register("13960000071", "客人");
		String first = paidTask(waker("13960000072"), customer);
		String second = paidTask(waker("13960000073"), customer);
		login("13960000071");
		app.sendBroadcast(message("第一个约定", Variable.SETTING_USER_ID, first));
		app.sendBroadcast(message("第二个约定", Variable.SETTING_USER_ID, second));
		advance(100);
		Notification older = null;
		// The older notice is found by its text instead of by position, so the test does not
		// depend on the order getAllNotifications returns.
		for (Notification n : notifications()) {
			if ("第一个约定".equals(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())) {
				older = n;
			}
		}
		WebActivity order = open(WebActivity.class, tapNotification(older));
		// The opened page carrying the first tid proves each notification keeps its own task, not
		// the one from the latest push.
		assertEquals(first, order.getIntent().getStringExtra("tid"));
	}

	@Test
	public void anOpenedNotificationWithATaskOpensItsOrderPage() throws Exception {
		// paidTask takes the waker's phone first, so this logs in as the waker.
		String tid = paidTask("13960000011", "13960000012");
		login("13960000011");
		WebView web = orderPage(tid);
		// The order page URL must carry both the current access token and the task id.
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("html5/wake_task_order.php?access_token="
				+ Variable.SETTING_USER_TOKEN + "&tid=" + tid));
		// After load fetches the real page, status 2 is the paid state the task was created in.
		assertTrue(load(web).contains("<h2 id=\"status\" data-status=\"2\">已付款</h2>"));
	}

	@Test
	public void aTappedTaskNoticeWhileTheAppIsNotUpLaunchesItOnTheOrderPage() throws Exception {
		String tid = paidTask("13960000061", "13960000062");
		login("13960000061");
		app.sendBroadcast(message("客人已付款", Variable.SETTING_USER_ID, tid));
		advance(100);
		// as in a process the push started, where no screen has been up
		Variable.WIDTH = 0;
		// The notification tap lands on the welcome screen instead of the order page, because the
		// app is treated as not yet up.
		open(WelcomeActivity.class, tapNotification(notifications().get(0)));
		// Two seconds carry the clock past the welcome screen's wait before it moves on.
		advance(2000);
		pastTheGuide();
		WebActivity order = next(WebActivity.class);
		// The welcome screen forwards the task into the order page's URL and flags that the page
		// came from a push.
		assertTrue(order.getIntent().getStringExtra("url").endsWith("&tid=" + tid));
		assertTrue(order.getIntent().getBooleanExtra("isFromPush", false));
	}

	@Test
	public void anOpenedNotificationWithoutATaskShowsItsTextAndOffersToLogInAgain() throws Exception {
		register("13960000003", "推送三");
		login("13960000003");
		// A null tid leaves the extra without a task, which selects the dialog path instead of the
		// order page.
		Intent opened = opened("你的账号在别处登录", null);
		// opened() sets no title, so it is added here for the dialog's first line.
		opened.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", "被迫下线");
		app.sendBroadcast(opened);
		advance(100);
		JPushDailog dialog = next(JPushDailog.class);
		assertTrue(texts(dialog).startsWith("被迫下线\n" + INDENT + "你的账号在别处登录\n"));
		// The button is found by its caption anywhere in the dialog's view tree, since the test
		// holds no id for it.
		button(dialog.getWindow().getDecorView(), "重新登录").performClick();
		next(LoginActivity.class);
		assertEquals("", Variable.SETTING_USER_TOKEN);
	}

	@Test
	public void theAlarmsNotificationOpensTheOrder() throws Exception {
		String tid = paidTask("13960000021", "13960000022");
		login("13960000022");
		// An explicit broadcast to AlarmReceive with the task id, as the alarm itself would
		// deliver it.
		Intent alarm = new Intent(app, AlarmReceive.class);
		alarm.putExtra("tid", tid);
		alarm.putExtra("iswake", "0");
		app.sendBroadcast(alarm);
		advance(100);
		// Unlike push notices, the alarm's content intent opens the order screen directly, with no
		// service in between.
		notifications().get(0).contentIntent.send();
		OrderStatusActivity order = next(OrderStatusActivity.class);
		assertEquals(tid, order.getIntent().getStringExtra("tid"));
		// The status text arrives after an asynchronous fetch, so it is polled instead of asserted
		// at once.
		waitFor(() -> texts(order).contains("已付款"));
	}

	// ---- the call ----

	@Test
	public void theCallReachesInCallAndHangingUpReturnsToTheOrder() throws Exception {
		// Clears SIP state left by earlier tests so that this page registers again from scratch.
		freshSip();
		String tid = paidTask("13960000031", "13960000032");
		login("13960000031");
		WebView web = orderPage(tid);
		String html = load(web);
		// The app reports registration back to the page by loading a javascript: URL; 1 follows a
		// successful registration here, and 2 follows a failed one in the no-network test.
		waitFor(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:sipRegisterCallback(1)"));

		// the phone has a proximity sensor, whose far reading is 1, and a brightness setting
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// A maximum range of 1 makes a reading of 0 mean near and 1 mean far.
		shadowOf(proximity).setMaximumRange(1f);
		shadowOf(sensors).addSensor(proximity);
		// Brightness is on a 0 to 255 scale, so 51 comes back later as the window brightness
		// 51/255, about 0.2.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
		// the call screen's avatar pulses without end: its frames come only as the clock goes on
		ShadowChoreographer.setPaused(true);
		// The call link's onclick calls the bridge, which asks the system to start the calling
		// screen.
		tap(web, html, "call");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SipCallingActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start request, so the screen is built from the captured
		// intent and taken through its lifecycle by hand.
		ActivityController<SipCallingActivity> screen = AppRun.build(SipCallingActivity.class, started).setup();
		SipCallingActivity calling = screen.get();
		advance(600);
		assertTrue(texts(calling).startsWith("正在呼叫...\n90秒后将自动挂断\n客人\n(男)\n起床上班\n"));

		// Answering from the engine's side moves the screen from dialing to the in-call text.
		Receiver.engine(app).answercall();
		waitFor(() -> texts(calling).startsWith(app.getString(R.string.call_and_recoder)));

		// A near reading covers the screen with the black view and dims the window to 0.1.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0f }).build(),
				proximity);
		assertEquals(View.VISIBLE, calling.findViewById(R.id.black_view).getVisibility());
		assertEquals(0.1f, calling.getWindow().getAttributes().screenBrightness, 0f);
		// A far reading removes the cover and restores the saved system brightness.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 1f }).build(),
				proximity);
		assertEquals(View.GONE, calling.findViewById(R.id.black_view).getVisibility());
		assertEquals(51 / 255f, calling.getWindow().getAttributes().screenBrightness, 0f);

		calling.findViewById(R.id.finish_image).performClick();
		// Hanging up must both finish the call screen and send the WebView back to the order page.
		waitFor(() -> calling.isFinishing() && shadowOf(web).getLastLoadedUrl().contains("wake_task_order.php"));
		screen.pause().stop().destroy();
	}

	@Test
	public void withoutANetworkThePageOffersARetryThatRegistersOnceTheNetworkIsBack() throws Exception {
		freshSip();
		String tid = paidTask("13960000041", "13960000042");
		login("13960000041");
		WebView web = orderPage(tid);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be put back before the retry.
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With no active network, registration fails, the page gets callback 2, and the app shows
		// a retry dialog.
		shadowOf(cm).setActiveNetworkInfo(null);
		load(web);
		waitFor(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:sipRegisterCallback(2)"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("网络电话无法完成注册", ((TextView) dialog.findViewById(R.id.message)).getText().toString());

		// The network is restored before the retry is tapped, so the second registration succeeds
		// and the dialog closes.
		shadowOf(cm).setActiveNetworkInfo(network);
		dialog.findViewById(R.id.ok).performClick();
		waitFor(() -> shadowOf(web).getLastLoadedUrl().equals("javascript:sipRegisterCallback(1)"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void theBridgesBeikePaymentFromItsOwnThreadPaysTheTask() throws Exception {
		JSONObject customer = register("13960000081", "客人");
		// The booking is set an hour from now; unlike paidTask it omits trade_type=1, and the test
		// later waits for the payment to bring the status to 2.
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
		String tid = new JSONArray(call("wake_appoint.php?access_token=" + customer.getString("access_token") + "&accept_user_id="
				+ waker("13960000082").getString("id") + "&content_type=1&pay_type=200&wake_time=" + URLEncoder.encode(when, "UTF-8")))
				.getJSONObject(0).getString("tid");
		login("13960000081");
		WebView web = orderPage(tid);
		String html = load(web);
		// Fires onPageFinished once more for whatever URL the view last loaded before the payment
		// link is used.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		// The bridge call is made from a thread of its own, as WebView bridge calls arrive off the
		// main thread.
		Thread bridge = new Thread(() -> {
			try {
				tap(web, html, "pay_beike");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		bridge.start();
		// Joining ensures the bridge method has returned before the server's task status is
		// polled.
		bridge.join();
		waitFor(() -> status(customer, tid).equals("2"));
	}

	@Test
	public void anOutsideLinkOpensInTheBrowserAndNotBesideTheBridge() throws Exception {
		String tid = paidTask("13960000091", "13960000092");
		login("13960000091");
		WebView web = orderPage(tid);
		String page = shadowOf(web).getLastLoadedUrl();
		// An outside URL must leave the WebView on its current page and go to the browser as an
		// ACTION_VIEW intent.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.com/");
		assertEquals(page, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://example.com/", browser.getDataString());
	}

	/** A SIP state while no page is up, and a push without its extra data, are taken without a crash. */
	@Test
	public void aSipStateWithoutAPageAndAPushWithoutDataAreTaken() throws Exception {
		// The web screen is opened with no task or URL extras, so no page handles the SIP state
		// below.
		AppRun.build(WebActivity.class, new Intent(app, WebActivity.class)).setup();
		Intent state = new Intent("com.zenbefen.android.main.SIP");
		state.putExtra("state", R.drawable.sym_presence_available);
		app.sendBroadcast(state);
		// This push has a message but no EXTRA at all, so it has neither uid nor tid.
		Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
		push.putExtra("cn.jpush.android.MESSAGE", "你好");
		app.sendBroadcast(push);
		advance(100);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void hangingUpBeforeTheDialPlacesNoCall() throws Exception {
		freshSip();
		// With no call object to begin with, any call placed would show up here as non-null.
		Receiver.ccCall = null;
		Intent intent = new Intent(app, SipCallingActivity.class);
		intent.putExtra("tid", "1");
		// An empty JSON object is the least data the call screen is given to start.
		intent.putExtra("data", "{}");
		ShadowChoreographer.setPaused(true);
		SipCallingActivity calling = AppRun.build(SipCallingActivity.class, intent).setup().get();
		calling.findViewById(R.id.finish_image).performClick();
		// The clock is moved past the point where the dial would happen, to show that finishing
		// cancelled it.
		advance(600);
		assertTrue(calling.isFinishing());
		assertEquals(null, Receiver.ccCall);
	}

	// ---- sharing ----

	@Test
	public void aWeiboShareSignsInAndPostsTheHomePageLinkOnce() throws Exception {
		ShareActivity share = openShare("13960000051");
		// The grid's order puts the first service at position 0 and the second at 1, which pick
		// uses below.
		assertEquals("分享到\n新浪微博\n微信\n朋友圈\n短信分享\n取消\n", texts(share));
		String link = share.getIntent().getStringExtra("content_url");
		assertTrue(call(link.substring(link.indexOf('/', 8) + 1)).contains("<h2 id=\"name\">分享51</h2>"));
		pick(share, 0);
		assertEquals("授权成功", ShadowToast.getTextOfLatestToast());
		// Lets the sign-in and posting work finish before the statuses are read.
		AppRun.settle();
		assertEquals(Arrays.asList("亲，快来约我叫醒你吧！点击链接约我：" + link), posted(link));
		assertEquals("分享成功", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The button saved by openShare starts a second share of the same link.
		shareButton.performClick();
		pick(next(ShareActivity.class), 0);
		waitFor(() -> "不要太贪心哦，发一次就够啦".equals(ShadowToast.getTextOfLatestToast()));
		// The refusal toast must come with no second status posted.
		assertEquals(1, posted(link).size());
	}

	@Test
	public void aWeChatShareHandsWeChatTheHomePageLink() throws Exception {
		ShareActivity share = openShare("13960000052");
		pick(share, 1);
		// WXAPIFactory keeps the last request sent, which is how the handed-over link is read
		// back.
		SendMessageToWX.Req req = WXAPIFactory.lastReq;
		String link = share.getIntent().getStringExtra("content_url");
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(link, req.message.mediaObject.webpageUrl);
		assertTrue(req.message.description.endsWith(link));
		assertTrue(share.isFinishing());
	}

	// ---- helpers ----

	/** From the waker's settings page, as the menu reaches it, the share button opens the share screen. */
	private ShareActivity openShare(String phone) throws Exception {
		// The name ends with the phone's last two digits, so a phone ending in 51 gives the name
		// checked on the home page.
		JSONObject me = register(phone, "分享" + phone.substring(9));
		offerService(me);
		MainActivity main = login(phone);
		View menu = main.findViewById(R.id.menu_frame);
		menu.findViewById(R.id.wakeup_him).performClick();
		// Gives the menu time to switch to the waker's side before its settings item is tapped.
		advance(1500);
		menu.findViewById(R.id.wakeup_man_setting_layout).performClick();
		// The settings page is ready once the account's phone is shown on it.
		waitFor(() -> texts(main).contains(phone));
		// Kept so the share tests can start a second share without walking the menu again.
		shareButton = main.findViewById(R.id.share_button);
		shareButton.performClick();
		return next(ShareActivity.class);
	}

	/** The statuses Weibo's stand-in holds that end with the link. */
	private static List<String> posted(String link) {
		// Filtering by suffix counts only the posts made for this test's link.
		List<String> posted = new ArrayList<String>();
		for (String status : AppRun.server().weiboStatuses()) {
			if (status.endsWith(link)) {
				posted.add(status);
			}
		}
		return posted;
	}

	private static void pick(ShareActivity share, int position) {
		GridView grid = (GridView) share.findViewById(R.id.gridView);
		// The grid creates no child views on its own under Robolectric, so they are populated
		// before getChildAt is used.
		shadowOf(grid).populateItems();
		grid.performItemClick(grid.getChildAt(position), position, 0);
		advance(100);
	}

	private List<Notification> notifications() {
		// Read from the NotificationManager shadow, which holds every notification the app has
		// posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** A JPush custom message as the push service hands it to the app. */
	private static Intent message(String text, String uid, String tid) throws Exception {
		// The title is always set, and a null uid or tid drops that key from the extra's JSON.
		Intent push = new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED");
		push.putExtra("cn.jpush.android.MESSAGE", text);
		push.putExtra("cn.jpush.android.TITLE", "被迫下线");
		push.putExtra("cn.jpush.android.EXTRA", new JSONObject().put("uid", uid).put("tid", tid).toString());
		return push;
	}

	/** The user opened a notification JPush showed. */
	private static Intent opened(String alert, String tid) throws Exception {
		// Only the tid goes into the extra, and a null tid leaves the extra as an empty JSON
		// object.
		Intent push = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
		push.putExtra("cn.jpush.android.ALERT", alert);
		push.putExtra("cn.jpush.android.EXTRA", new JSONObject().put("tid", tid).toString());
		return push;
	}

	/** Taps the notification: the system starts its service, which on its worker thread starts a screen. */
	private Intent tapNotification(Notification n) throws Exception {
		// The content intent starts JPushService, and the assertion checks that the service was
		// the target.
		n.contentIntent.send();
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(JPushService.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run the service by itself, so it is created and handed the tap's
		// intent; the screen it starts comes from its worker thread, hence the wait below.
		Robolectric.buildIntentService(JPushService.class, service).create().startCommand(0, 1);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> type, Intent started) {
		// Fails at once if the tap started a different screen than the one expected.
		assertEquals(type.getName(), started.getComponent().getClassName());
		return AppRun.build(type, started).setup().get();
	}

	private WebView orderPage(String tid) throws Exception {
		// Opening a paid-task notice starts the order page for that task.
		app.sendBroadcast(opened("客人已付款", tid));
		advance(100);
		WebActivity order = next(WebActivity.class);
		// Gives the web screen time to create its view and send its first load.
		advance(500);
		return (WebView) order.findViewById(R.id.web_view);
	}

	private static View button(View view, String text) {
		// Searches depth first and returns the first TextView whose caption matches, or null if
		// none does.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The SIP engine's process state as in a new process: no engine context, no saved settings editor. */
	private static void freshSip() throws Exception {
		// Both are static, so they otherwise survive from one test to the next; the private editor
		// is cleared by reflection.
		Receiver.mContext = null;
		Field editor = SipConfig.class.getDeclaredField("editor");
		editor.setAccessible(true);
		editor.set(null, null);
	}

	/** Opens the app from the launcher, passes the guide if it shows and logs in from the menu's avatar. */
	private MainActivity login(String phone) {
		// Clears any earlier login so the launch starts signed out.
		AppRun.loggedOut();
		StartTest.launch();
		MainActivity main = pastTheGuide();
		main.findViewById(R.id.menu_frame).findViewById(R.id.user_img).performClick();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.phone_input)).setText(phone);
		((EditText) login.findViewById(R.id.password_input)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		// The login screen finishing marks a completed login; the main screen stays underneath and
		// is returned.
		waitFor(login::isFinishing);
		return main;
	}

	/** The main screen the welcome screen goes on to, through the guide on a first open. */
	private MainActivity pastTheGuide() {
		// The welcome screen starts the guide only on a first open; otherwise its next start is
		// the main screen.
		if (shadowOf(app).peekNextStartedActivity().getComponent().getClassName().equals(GuideActivity.class.getName())) {
			GuideActivity guide = next(GuideActivity.class);
			((ViewPager) guide.findViewById(R.id.viewpager)).setCurrentItem(2);
			// Commits the page's fragment so its button exists before it is clicked.
			guide.getSupportFragmentManager().executePendingTransactions();
			guide.findViewById(R.id.call_me).performClick();
		}
		return next(MainActivity.class);
	}

	private static String paidTask(String wakerPhone, String customerPhone) throws Exception {
		// The customer account is always named the same; only its phone differs between tests.
		return paidTask(waker(wakerPhone), register(customerPhone, "客人"));
	}

	/** A task the customer booked with the waker an hour from now and paid with beike. */
	private static String paidTask(JSONObject waker, JSONObject customer) throws Exception {
		// The wake time is one hour ahead (3,600,000 ms), which falls inside the always-open
		// service hours offerService sets.
		String when = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 3600000));
		// The server answers with a JSON array whose first element carries the new task id.
		return new JSONArray(call("wake_appoint.php?access_token=" + customer.getString("access_token")
				+ "&accept_user_id=" + waker.getString("id") + "&content_type=1&pay_type=200&trade_type=1&wake_time="
				+ URLEncoder.encode(when, "UTF-8"))).getJSONObject(0).getString("tid");
	}

	/** A new account that offers the service. */
	private static JSONObject waker(String phone) throws Exception {
		JSONObject waker = register(phone, "醒客");
		offerService(waker);
		return waker;
	}

	private static void offerService(JSONObject waker) throws Exception {
		// Service on all seven weekdays from 00:00 to 23:59, so any booking time is accepted.
		call("wake_setting_items.php?access_token=" + waker.getString("access_token")
				+ "&pay_type=1&allow_beike_num=-1&service_date=1,2,3,4,5,6,7&service_stime=00:00&service_etime=23:59");
	}

	/** A new account, registered on the server with the code sent to the phone (password 123456, male). */
	private static JSONObject register(String phone, String name) throws Exception {
		// The code request fails for an existing phone, and the code is then read from the last
		// SMS the server recorded for that number.
		call("wake_send_authcode.php?not_allow_exist=1&telephone=" + phone);
		String code = AppRun.server().lastSms(phone);
		return new JSONObject(call("wake_register.php?telephone=" + phone + "&password=123456&sex=m&username="
				+ URLEncoder.encode(name, "UTF-8") + "&authcode=" + code));
	}

	private static String status(JSONObject customer, String tid) {
		try {
			// Checked exceptions become AssertionError, so this can be called from a lambda such
			// as the one passed to waitFor.
			return new JSONArray(call("wake_get_task_detail.php?access_token=" + customer.getString("access_token") + "&tid=" + tid))
					.getJSONObject(0).getString("task_status");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static String call(String path) throws Exception {
		return AppRun.call(path);
	}

	/** What the WebView's engine does with the page it was sent to: fetches it, ends the load, runs onload. */
	private static String load(WebView web) throws Exception {
		String url = shadowOf(web).getLastLoadedUrl();
		// As in the share test, the part after the first '/' past index 8 is the path on the
		// server.
		String html = call(url.substring(url.indexOf('/', 8) + 1));
		// Fires the client's page-started and page-finished callbacks, as a real load would.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// The non-greedy match takes the onload body up to the first "};", which must be a single
		// bridge call for run to accept it.
		Matcher onload = Pattern.compile("window.onload=function\\(\\)\\{(.*?)\\};").matcher(html);
		if (onload.find()) {
			run(web, onload.group(1));
		}
		return html;
	}

	/** Taps the page's link with that id: its onclick calls the app's JS bridge. */
	private static void tap(WebView web, String html, String id) throws Exception {
		// The attributes must appear in the order id, href, onclick, or the link is not found.
		Matcher m = Pattern.compile("id=\"" + id + "\" href=\"[^\"]*\" onclick=\"([^\"]*)\"").matcher(html);
		assertTrue("no " + id + " on the page", m.find());
		// Entities are decoded with &amp; last, so "&amp;quot;" becomes the text "&quot;" and not
		// a quote.
		run(web, m.group(1).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
	}

	/** window.android.name('a', ...): the bridge's method with those string arguments. */
	private static void run(WebView web, String script) throws Exception {
		// The whole script must be a single window.android call, with at most one trailing
		// semicolon.
		Matcher m = Pattern.compile("window\\.android\\.(\\w+)\\((.*)\\);?").matcher(script.trim());
		assertTrue(script, m.matches());
		List<String> args = new ArrayList<String>();
		// Only single-quoted arguments are read; a backslash escapes the next character inside
		// them.
		Matcher a = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(m.group(2));
		while (a.find()) {
			String raw = a.group(1);
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				char c = raw.charAt(i);
				if (c == '\\' && raw.charAt(i + 1) == 'u') {
					s.append((char) Integer.parseInt(raw.substring(i + 2, i + 6), 16));
					i += 5;
				} else {
					// Any other backslash keeps only the escaped character, so \' gives a single
					// quote.
					s.append(c == '\\' ? raw.charAt(++i) : c);
				}
			}
			args.add(s.toString());
		}
		Object bridge = shadowOf(web).getJavascriptInterface("android");
		Class<?>[] types = new Class<?>[args.size()];
		Arrays.fill(types, String.class);
		// The method is looked up with one String parameter per argument found, so a non-String or
		// unquoted argument leaves no match.
		Method method = bridge.getClass().getMethod(m.group(1), types);
		// The bridge's class may not be public, so the method is made accessible before it is
		// invoked.
		method.setAccessible(true);
		method.invoke(bridge, args.toArray());
	}
}
