/*
 * Follows wake-up tasks end to end against a local WakeServer. Each test books a task as the
 * customer over the server's HTTP API, and may pay it or mark its call made on the server. It then
 * logs one side into the app and opens the order screen the way an alarm notification or the web
 * order page opens it. It taps through the screens and checks both what they show and the beike
 * balances the server reports. The setup registers a fresh customer and waker for every test, and
 * the helpers poll with until and waitFor rather than sleeping for a fixed time.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.zenbefen.android.main.alarm.AlarmReceive;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.pay.GiveUpTaskActivity;
import com.zenbefen.android.main.pay.OrderStatusActivity;
import com.zenbefen.android.main.setting.GiveCustomerMessageActivity;
import com.zenbefen.android.main.sip.SipCallingActivity;
import com.zenbefen.android.main.suggestion.ComplainActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SystemPropertyUtil;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.main.web.WebFragment;
import com.zenbefen.android.wakeup.R;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import net.tsz.afinal.FinalDb;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wakeserver.WakeServer;

/** A wake-up task followed from its booking to its end, on both sides. */
public class TaskEndTest extends AppTest {

	/**
	 * Taken once per class load, so every wakeTime(hours) in a run counts from the same instant
	 * and book(4) is always an hour after book(3).
	 */
	private static final long START = System.currentTimeMillis();
	/**
	 * Static so that phone numbers keep counting up across all tests of the run; register skips
	 * any number the server already holds.
	 */
	private static int nextPhone = 0;

	private WakeServer server;
	private String customer;
	private String waker;
	private String wakerId;

	@Before
	public void twoPeople() throws Exception {
		server = AppRun.server();
		customer = register("客人");
		waker = register("醒客");
		// Bookings name the waker by user id while every other call goes by token, so the id is
		// read once from the waker's own profile.
		wakerId = new JSONObject(api("wake_current_user.php?access_token=" + waker)).getString("id");
		// Sets the waker's service hours to 00:00 through 23:59 before any booking, so a wake time
		// two to four hours after START falls inside them at any hour of day.
		api("wake_setting_items.php?access_token=" + waker
				+ "&pay_type=1&allow_beike_num=-1&service_date=1234567&service_stime=00:00&service_etime=23:59");
	}

	@Test
	public void aTaskPaidWithBeikeWokenAndGivenAFlowerEndsSettled() throws Exception {
		String tid = book();
		login(customer);
		// The customer's side of an order is opened with iswake "0"; tests that act as the waker
		// pass "1".
		final OrderStatusActivity order = openOrder(tid, "0");
		shows(order, "等待付款");
		tapText(order, "用贝壳支付");
		shows(order, "已付款");

		// The call is marked made on the server alone, and the screen already open is not
		// refreshed, so a second order screen is opened to see the new state.
		server.callMade(tid);
		final OrderStatusActivity woken = openOrder(tid, "0");
		shows(woken, "叫醒已结束");
		tapText(woken, "送鲜花");
		shows(woken, "交易已成功");
		// The flower settles the task: the two balances end 200 apart in each direction from the
		// 1000 that a refunded customer holds in the give-up test.
		assertEquals("800", beike(customer));
		assertEquals("1200", beike(waker));
	}

	@Test
	public void anOrderLeftUnpaidByAlipayStillWaitsForPayment() throws Exception {
		String tid = book();
		login(customer);
		final OrderStatusActivity order = openOrder(tid, "0");
		shows(order, "等待付款");
		tapText(order, "用支付宝支付");
		// The payment cannot complete here, so the screen closes with a failure toast, and the
		// task stays at the status "1" it had when first booked.
		until(order, () -> order.isFinishing());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals("1", status(customer, tid));
	}

	@Test
	public void aPaidTaskCancelledBeforeItsCallPaysTheWakerAndACancelAfterItIsRefused() throws Exception {
		// Two bookings an hour apart, both paid straight through the API, so one can be woken and
		// the other stay before its call.
		String woken = book(2);
		String cancelled = book(3);
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + woken);
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + cancelled);
		login(customer);
		final OrderStatusActivity late = openOrder(woken, "0");
		shows(late, "已付款");
		// The call is marked made after this screen loaded, so its cancel button is still shown;
		// the server refuses the cancel with a toast and keeps the task at status "6".
		server.callMade(woken);
		tapText(late, "取消约定");
		// The cancel button only opens a confirmation dialog; the request goes out when its ok
		// button is clicked.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		until(late, () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("任务当前状态为叫醒已结束，不能进行此操作", ShadowToast.getTextOfLatestToast());
		assertEquals("6", status(customer, woken));

		final OrderStatusActivity order = openOrder(cancelled, "0");
		shows(order, "已付款");
		tapText(order, "取消约定");
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		shows(order, "已取消");
		// By this point both tasks were paid from the customer's beike, and only the task that was
		// not cancelled is counted to the waker.
		assertEquals("600", beike(customer));
		assertEquals("1200", beike(waker));
	}

	@Test
	public void aComplaintWithAReasonIsRecorded() throws Exception {
		String tid = book();
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + tid);
		server.callMade(tid);
		login(waker);
		final OrderStatusActivity order = openOrder(tid, "1");
		shows(order, "叫醒已结束");
		tapText(order, "投诉");
		final ComplainActivity complain = next(ComplainActivity.class);
		// Confirming before a reason is chosen gives a toast and leaves the screen open, so the
		// same button can be clicked again below.
		complain.findViewById(R.id.confirm_complain_button).performClick();
		assertEquals("请选择投诉类型", ShadowToast.getTextOfLatestToast());
		// The reasons load asynchronously, so the test waits for one of them before picking a
		// radio button by its position. The order is later checked for this same reason text, so
		// the third button must be this reason.
		shows(complain, "态度恶劣");
		RadioGroup reasons = (RadioGroup) complain.findViewById(R.id.complain_rg);
		reasons.getChildAt(2).performClick();
		complain.findViewById(R.id.confirm_complain_button).performClick();
		until(complain, () -> complain.isFinishing());
		// Robolectric does not pass a finished screen's result back by itself, so it is handed
		// over here; only then does the order screen reload.
		returnTo(order, complain);
		shows(order, "正在仲裁");
		assertTrue(texts(order), texts(order).contains("态度恶劣"));

		// A withdrawn complaint returns the order to the status it had before the complaint.
		tapText(order, "撤销投诉");
		shows(order, "叫醒已结束");
	}

	@Test
	public void aMessageLeftIsListed() throws Exception {
		String tid = book();
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + tid);
		server.callMade(tid);
		api("wake_evaluate.php?access_token=" + customer + "&tid=" + tid + "&evaluate_type=1");
		login(customer);
		final OrderStatusActivity order = openOrder(tid, "0");
		shows(order, "交易已成功");
		tapText(order, "给客服留言");
		final GiveCustomerMessageActivity messages = next(GiveCustomerMessageActivity.class);
		// The list screen shows a toast when it loaded no messages; waiting for that toast ensures
		// the list has been fetched before anything is sent.
		until(messages, () -> "暂无留言".equals(ShadowToast.getTextOfLatestToast()));
		messages.findViewById(R.id.send_button).performClick();
		// An empty message is refused with a toast before any request is made.
		assertEquals("请输入留言", ShadowToast.getTextOfLatestToast());
		((EditText) messages.findViewById(R.id.content)).setText("醒客迟到了");
		messages.findViewById(R.id.send_button).performClick();
		shows(messages, "醒客迟到了");
	}

	@Test
	public void aWakerWhoGivesUpRefundsTheCustomer() throws Exception {
		final OrderStatusActivity order = wakersPaidOrder();
		tapText(order, "放弃任务");
		final GiveUpTaskActivity giveUp = next(GiveUpTaskActivity.class);
		// The give-up screen names the customer, registered as 客人 in the setup.
		shows(giveUp, "客人");
		((EditText) giveUp.findViewById(R.id.edit_text)).setText("临时有事");
		((CheckBox) giveUp.findViewById(R.id.check_box)).setChecked(true);
		giveUp.findViewById(R.id.confirm_give_up).performClick();
		until(giveUp, () -> giveUp.isFinishing());
		returnTo(order, giveUp);
		shows(order, "已放弃");
		// Giving up returns the 200 beike, and the customer is back at 1000.
		assertEquals("1000", beike(customer));
		// Uses get rather than api because the answer is expected to be a refusal, which api would
		// fail on; the waker now declines a new booking at the same hour.
		assertTrue(get(bookingPath(2)).contains("对方暂不接受你的预约"));
	}

	@Test
	public void aRefusedPaymentWithdrawnPaysTheWaker() throws Exception {
		String tid = book();
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + tid);
		server.callMade(tid);
		login(customer);
		final OrderStatusActivity order = openOrder(tid, "0");
		shows(order, "叫醒已结束");
		tapText(order, "拒付");
		final ComplainActivity refuse = next(ComplainActivity.class);
		shows(refuse, "未按约定叫醒");
		((RadioGroup) refuse.findViewById(R.id.complain_rg)).getChildAt(3).performClick();
		((EditText) refuse.findViewById(R.id.postscript)).setText("晚了十分钟");
		refuse.findViewById(R.id.confirm_complain_button).performClick();
		until(refuse, () -> refuse.isFinishing());
		returnTo(order, refuse);
		shows(order, "正在仲裁");
		// During arbitration the payment is held back, and the waker stays at 1000.
		assertEquals("1000", beike(waker));

		tapText(order, "撤销拒付投诉");
		shows(order, "交易已成功");
		// Withdrawing the refusal releases the 200 to the waker.
		assertEquals("1200", beike(waker));
	}

	@Test
	public void aWakerWhoseNetPhoneFailsGivesUpForBadNetwork() throws Exception {
		final OrderStatusActivity order = wakersPaidOrder();
		for (int i = 0; i < 2; i++) {
			// Each away-state broadcast is followed by a 100 ms clock advance so that it is
			// delivered; the give-up dialog is looked for only after both have arrived.
			order.sendBroadcast(new Intent("com.zenbefen.android.main.SIP").putExtra("state", R.drawable.sym_presence_away));
			advance(100);
		}
		tapText(ShadowDialog.getLatestDialog(), "网络差放弃");
		final GiveUpTaskActivity giveUp = next(GiveUpTaskActivity.class);
		shows(giveUp, "网络差放弃");
		((EditText) giveUp.findViewById(R.id.edit_text)).setText("网络电话打不出去");
		giveUp.findViewById(R.id.confirm_give_up).performClick();
		until(giveUp, () -> giveUp.isFinishing());
		returnTo(order, giveUp);
		shows(order, "网络差已放弃");
		assertEquals("1000", beike(customer));
	}

	@Test
	public void aWakerWhoseNetPhoneIsReadyCallsTheCustomerByName() throws Exception {
		final OrderStatusActivity order = wakersPaidOrder();
		// The available state is delivered before the call button is tapped, so the tap starts the
		// net-phone call screen.
		order.sendBroadcast(new Intent("com.zenbefen.android.main.SIP").putExtra("state", R.drawable.sym_presence_available));
		advance(100);
		// the call screen's avatar pulses without end: its frames come only as the clock goes on
		ShadowChoreographer.setPaused(true);
		tapText(order, "立刻叫醒他");
		final SipCallingActivity calling = next(SipCallingActivity.class);
		// The customer's name and "(男)" come from register, which signs every account up with
		// sex=m.
		assertTrue(texts(calling), texts(calling).contains("秒后将自动挂断\n客人\n(男)\n"));
	}

	@Test
	public void eachAlarmOpensItsOwnTask() throws Exception {
		// The later task is booked first, and the second alarm's screen must show its wake time.
		// Both notifications are read at id 0, so each opened screen comes from its own alarm's
		// intent.
		String later = book(3);
		login(customer);
		openOrder(book(4), "0");
		final OrderStatusActivity order = openOrder(later, "0");
		shows(order, wakeTime(3));
	}

	@Test
	public void theCustomersOrderPagePaysWithBeikeAndGivesAFlower() throws Exception {
		String tid = book();
		login(customer);
		final WebFragment page = openPage(tid);
		// The page's data-status goes from 1 to 2 after payment and to 8 after the flower. These
		// are the values the tests expect, read from fresh fetches of the page.
		assertTrue(html(page).contains("data-status=\"1\""));
		tap(page, "pay_beike");
		waitFor(() -> html(page).contains("data-status=\"2\""));

		server.callMade(tid);
		final WebFragment woken = openPage(tid);
		tap(woken, "flower");
		waitFor(() -> html(woken).contains("data-status=\"8\""));
		assertEquals("800", beike(customer));
		assertEquals("1200", beike(waker));
	}

	@Test
	public void theWakersOrderPageComplainsAndWithdrawsTheComplaint() throws Exception {
		String tid = book();
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + tid);
		server.callMade(tid);
		login(waker);
		final WebFragment page = openPage(tid);
		// The page's complain button calls the app's bridge, which starts the native complaint
		// screen; its result is returned to the web activity below.
		tap(page, "complain");
		final ComplainActivity complain = next(ComplainActivity.class);
		shows(complain, "骂人");
		((RadioGroup) complain.findViewById(R.id.complain_rg)).getChildAt(0).performClick();
		complain.findViewById(R.id.confirm_complain_button).performClick();
		until(complain, () -> complain.isFinishing());
		returnTo(page.getActivity(), complain);
		// The page is fetched again until the server renders the recorded complaint, whose reason
		// is the first radio button.
		waitFor(() -> html(page).contains("醒客投诉：骂人"));
		assertTrue(html(page).contains("data-status=\"7\""));

		tap(page, "cancel_complain");
		waitFor(() -> html(page).contains("data-status=\"6\""));
	}

	// ---- helpers ----

	/** The user taps the button that shows the text, on a screen or a dialog. */
	private static void tapText(Activity screen, String text) {
		// Buttons shown in dialogs are matched the same way, through the dialog's window.
		tapText(screen.getWindow(), text);
	}

	private static void tapText(Dialog dialog, String text) {
		tapText(dialog.getWindow(), text);
	}

	private static void tapText(Window window, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The match is by containment and ignores case, so "投诉" also finds a button that reads
		// "撤销投诉". The first view in order that is shown and clickable is the one clicked.
		window.getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View view : found) {
			if (view.isShown() && view.isClickable()) {
				view.performClick();
				return;
			}
		}
		// Fails at once when nothing matches, rather than waiting for the text to appear; callers
		// use shows first when the screen is still loading.
		throw new AssertionError("no button " + text);
	}

	/** Waits until the screen shows the text. */
	private static void shows(final Activity screen, final String text) {
		until(screen, () -> texts(screen).contains(text));
	}

	/** Waits until the condition holds; on time-out tells what the screen shows. */
	private static void until(Activity screen, BooleanSupplier condition) {
		try {
			waitFor(condition);
		} catch (AssertionError e) {
			throw new AssertionError("timed out on " + screen.getClass().getSimpleName() + ":\n" + texts(screen)
					+ "last toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The result the finished screen set goes back to the screen that started it. */
	private static void returnTo(Activity caller, Activity finished) {
		// receiveResult finds the request code from the intent the caller started, so the finished
		// screen's own starting intent must be passed.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private String status(String token, String tid) throws Exception {
		// The task detail answer is an array; its first element holds task_status as a string.
		return new JSONArray(api("wake_get_task_detail.php?access_token=" + token + "&tid=" + tid)).getJSONObject(0)
				.getString("task_status");
	}

	/** A new account with a phone of this job's own range, as its owner registers it. */
	private String register(String name) throws Exception {
		String phone;
		do {
			// Numbers are "1393" plus seven digits, e.g. 13930000001 for nextPhone 1. With
			// not_allow_exist=1, a number already registered gets ErrorText, and the loop tries
			// the next one.
			phone = String.format("1393%07d", ++nextPhone);
		} while (get("wake_send_authcode.php?not_allow_exist=1&telephone=" + phone).contains("ErrorText"));
		// The auth code is read back from the last SMS the server recorded for the phone.
		String answer = api("wake_register.php?telephone=" + phone + "&password=123456&sex=m&username="
				+ URLEncoder.encode(name, "UTF-8") + "&authcode=" + server.lastSms(phone));
		return new JSONObject(answer).getString("access_token");
	}

	/** The waker's order screen of a booking the customer paid with beike, its buttons shown. */
	private OrderStatusActivity wakersPaidOrder() throws Exception {
		String tid = book();
		api("wake_beike_pay.php?access_token=" + customer + "&tid=" + tid);
		login(waker);
		final OrderStatusActivity order = openOrder(tid, "1");
		// The order's buttons show only once its details have loaded, so the screen is returned
		// only after the give-up button is visible.
		until(order, () -> order.findViewById(R.id.give_up_task).isShown());
		return order;
	}

	/** The booking AppointTAWakeUpActivity makes (Alipay: the order waits for payment). */
	private String book() throws Exception {
		return book(2);
	}

	/** Books the waker for hours from now. */
	private String book(int hours) throws Exception {
		// The booking answer is an array whose first element carries the new tid.
		return new JSONArray(api(bookingPath(hours))).getJSONObject(0).getString("tid");
	}

	private String bookingPath(int hours) throws Exception {
		return "wake_appoint.php?access_token=" + customer + "&content_type=1&accept_user_id=" + wakerId + "&wake_time="
				+ URLEncoder.encode(wakeTime(hours), "UTF-8") + "&pay_type=200";
	}

	private static String wakeTime(int hours) {
		// Multiplying by 1000L makes the product a long, so a value such as 2 gives START plus
		// 7,200,000 ms. The time is cut to whole minutes in the JVM's default time zone, the same
		// form in which the order screen is checked.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(START + hours * 3600 * 1000L));
	}

	/** The app's user becomes the token's, as after a login. */
	private void login(String token) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Initialises the app's system properties first, then stores the profile from the
		// current-user call through FinalDb as the logged-in user's info.
		SystemPropertyUtil.initSystemProperties(app, null);
		FinalDb fdb = FinalDb.create(app, Variable.DATABASE_NAME, Variable.IS_DEBUG, Variable.DATABASE_VERSION, null);
		Util.saveUserInfo(fdb, JsonUtil.getUserLoginInfo(api("wake_current_user.php?access_token=" + token)), true);
	}

	private String beike(String token) throws Exception {
		// The balance is returned as the server's string, so the assertions compare strings such
		// as "800".
		return new JSONObject(api("wake_current_user.php?access_token=" + token)).getString("beike_num");
	}

	/** The order screen as AlarmReceive's notification opens it. */
	private OrderStatusActivity openOrder(String tid, String iswake) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// AlarmReceive posts the notification; the screen is opened by sending its content intent,
		// just as a tap on the notification does.
		new AlarmReceive().onReceive(app, new Intent().putExtra("tid", tid).putExtra("iswake", iswake));
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(0);
		notification.contentIntent.send();
		return next(OrderStatusActivity.class);
	}

	/**
	 * The order page in WebActivity, opened as AppointTAWakeUpActivity opens it after a booking,
	 * loaded as a WebView loads a page.
	 */
	private WebFragment openPage(String tid) {
		Context app = RuntimeEnvironment.getApplication();
		SystemPropertyUtil.initSystemProperties(app, null);
		// The order page's URL is built from the logged-in token and the tid.
		String url = Util.getUrl("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid, null);
		Intent intent = new Intent(app, WebActivity.class).putExtra("tid", tid).putExtra("url", url);
		WebActivity activity = AppRun.build(WebActivity.class, intent).setup().get();
		WebFragment page = (WebFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		final WebView web = (WebView) page.getView().findViewById(R.id.web_view);
		// Runs the WebView client's page-load callbacks. The bridge named "android" is awaited
		// before the page is returned, because tap calls into it.
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		waitFor(() -> shadowOf(web).getJavascriptInterface("android") != null);
		// Gives the page's start-up work a second of clock time to run.
		advance(1000);
		return page;
	}

	/** The page as the WebView loads it now. */
	private static String html(WebFragment page) {
		try {
			// Robolectric's WebView runs no script and keeps no document, so the page is fetched
			// again from the server each time. It therefore shows the task's current state.
			// Checked exceptions become AssertionError so that this can be used inside a
			// BooleanSupplier.
			return fetch(page.getUrl());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The user taps the page's button: its onclick calls the app's bridge, window.android. */
	private void tap(WebFragment page, String id) throws Exception {
		// The id must come before onclick in the same tag. For
		// onclick="window.android.f('a','b')", group 1 is f and group 2 is 'a','b'.
		Matcher m = Pattern.compile("id=\"" + id + "\"[^>]*onclick=\"window\\.android\\.(\\w+)\\(([^\"]*)\\)\"").matcher(html(page));
		assertTrue("no " + id + " on the page", m.find());
		List<String> args = new ArrayList<String>();
		// The entity &amp; is undone last, so "&amp;quot;" turns into the text "&quot;" rather
		// than a quote.
		String list = m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		// Only single-quoted literals are taken as arguments, each with its backslash escapes; a
		// bare number in the call adds nothing.
		Matcher a = Pattern.compile("'((?:[^'\\\\]|\\\\.)*)'").matcher(list);
		while (a.find()) {
			args.add(jsString(a.group(1)));
		}
		Object bridge = shadowOf((WebView) page.getView().findViewById(R.id.web_view)).getJavascriptInterface("android");
		// The first public method with that name and the same number of arguments is called. Every
		// argument is passed as a String.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(m.group(1)) && method.getParameterCount() == args.size()) {
				method.setAccessible(true);
				method.invoke(bridge, args.toArray());
				// Lets the work the bridge posted run before the caller checks anything.
				advance(100);
				return;
			}
		}
		throw new AssertionError("the bridge has no " + m.group(1) + " of " + args.size());
	}

	/** The text of a JavaScript string literal's body: \\' \\\\ and \\u0041 as the page's script writes them. */
	private static String jsString(String body) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < body.length(); i++) {
			char c = body.charAt(i);
			if (c == '\\' && body.charAt(i + 1) == 'u') {
				b.append((char) Integer.parseInt(body.substring(i + 2, i + 6), 16));
				i += 5;
			} else if (c == '\\') {
				b.append(body.charAt(++i));
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** A server answer that must not be a refusal. */
	private String api(String path) throws Exception {
		String body = get(path);
		// A refusal fails the test at once, and the message carries the path and the body of the
		// answer.
		assertTrue(path + ": " + body, !body.contains("ErrorText"));
		return body;
	}

	private String get(String path) throws Exception {
		return fetch("http://127.0.0.1:" + server.port() + "/" + path);
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			// The body is read whole as UTF-8. A status that getInputStream treats as an error
			// throws instead of returning a body.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
