/*
 * Tests the history and message pages of the side menu against the server. Accounts, service
 * offers and bookings are made directly through the server's endpoints with Person; the app then
 * logs in through its screens. The tests check the listed rows, the tabs, paging, push refreshes
 * and logout on a rejected token. Each test starts logged out. The helpers reach the menu
 * fragment, the list of the page shown and its rows, and call fails on any refusal so set-up
 * errors surface at their cause.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.HomeFragment;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceiveRegisterActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 15: the booker's and the waker's histories and the waker's messages. */
public class HistoryTest extends AppTest {

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
	}

	@Test
	public void afterABookingBothHistoriesListTheTaskAndTheWakersMessagesHoldItsNotice() throws Exception {
		Person waker = Person.register("早醒君");
		waker.offer("1");
		Person booker = Person.register("懒虫甲");
		// Booked with beike, so the task is paid and both histories show it as 已付款 (paid).
		String tid = booker.book(waker, 120, true);
		MainActivity main = openMain();

		// The same MainActivity serves both users: logIn clears the stored user and logs in anew
		// through the menu.
		logIn(main, booker);
		menu(main, R.id.be_wakeup_history_layout).performClick();
		waitFor(() -> texts(main).contains("早醒君"));
		assertTrue(texts(main).contains("共 1 次被醒客叫醒, 记录如下\n早醒君\n已付款"));
		// The booker's row, the waker's row and the message must all open the order page of the
		// same tid.
		assertOpensOrder(row(main, 0), tid);

		logIn(main, waker);
		menu(main, R.id.wakeup_history_layout).performClick();
		waitFor(() -> texts(main).contains("懒虫甲"));
		assertTrue(texts(main).contains("懒虫甲\n已付款"));
		assertOpensOrder(row(main, 0), tid);

		menu(main, R.id.wakeup_message_layout).performClick();
		waitFor(() -> texts(main).contains("懒虫甲预约你于"));
		assertTrue(texts(main).contains("已付款，请准时叫醒"));
		assertOpensOrder(row(main, 0), tid);
	}

	@Test
	public void loggedOutThePagesShowTheLoginPromptWhoseButtonsLogInAndRegister() {
		MainActivity main = openMain();
		// For each page the logged-out prompt shows and its two buttons start their screens. next
		// takes each intent, so every round starts with an empty queue.
		for (int module : new int[] { R.id.be_wakeup_history_layout, R.id.wakeup_history_layout, R.id.wakeup_message_layout }) {
			menu(main, module).performClick();
			// A second of looper time lets the page's fragment show before its text is read.
			AppRun.advance(1000);
			assertTrue(texts(main).contains("您还没有登录"));
			main.findViewById(R.id.login_img).performClick();
			next(LoginActivity.class);
			main.findViewById(R.id.register_img).performClick();
			next(ReceiveRegisterActivity.class);
		}
	}

	@Test
	public void theWakersFirstTabHoldsThePaidTasksAndTheSecondTheOthers() throws Exception {
		Person waker = Person.register("醒客丙");
		waker.offer("1");
		Person booker = Person.register("客人丙");
		booker.book(waker, 120, true);
		// One booking is paid with beike and one is not; only the paid one belongs in the first
		// tab, so it has exactly one data row, priced 200贝壳.
		booker.book(waker, 180, false);
		MainActivity main = openMain();
		logIn(main, waker);
		menu(main, R.id.wakeup_history_layout).performClick();
		waitFor(() -> texts(main).contains("客人丙"));
		// The adapter's count includes header and footer views, so they are subtracted to count
		// data rows.
		assertEquals(1, list(main).getAdapter().getCount() - list(main).getHeaderViewsCount() - list(main).getFooterViewsCount());
		assertTrue(texts(main).contains("已付款"));
		assertTrue(texts(main).contains("200贝壳"));

		// The second tab holds the unpaid task, shown as 等待付款 (awaiting payment), and not the paid
		// one's price.
		main.findViewById(R.id.header_rb2).performClick();
		waitFor(() -> texts(main).contains("等待付款"));
		assertFalse(texts(main).contains("200贝壳"));
	}

	@Test
	public void aPushRefreshesTheHistoryAndARejectedTokenLogsOut() throws Exception {
		Person waker = Person.register("醒客丁");
		waker.offer("1");
		Person booker = Person.register("客人丁");
		MainActivity main = openMain();
		logIn(main, booker);
		menu(main, R.id.be_wakeup_history_layout).performClick();
		// Nothing is booked yet, so the page shows its empty layout. The booking below is made
		// only afterwards, so its row can only come from the refresh.
		waitFor(() -> main.findViewById(R.id.no_data_layout) != null && main.findViewById(R.id.no_data_layout).isShown());

		booker.book(waker, 120, true);
		// The broadcast carries isOffLine false, as a task change does; it makes the page load
		// again.
		push(main);
		waitFor(() -> texts(main).contains("醒客丁"));

		// the user is logged out elsewhere: the token is no more
		call("wake_logout.php?access_token=" + Variable.SETTING_USER_TOKEN);
		// The next page's request meets the dead token. The test expects the app to clear the
		// token and return to the home fragment.
		menu(main, R.id.wakeup_history_layout).performClick();
		waitFor(() -> ((MainActivity) main).mOldFragment instanceof HomeFragment);
		assertEquals("", Variable.SETTING_USER_TOKEN);
	}

	@Test
	public void afterTheSessionExpiredALoginAgainShowsTheSameRecordsAgain() throws Exception {
		Person waker = Person.register("醒客壬");
		waker.offer("1");
		Person booker = Person.register("客人壬");
		booker.book(waker, 120, true);
		// The controller is kept so the screen can be paused and resumed around the second login,
		// as when a user leaves for the login screen.
		ActivityController<MainActivity> screen = AppRun.build(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		MainActivity main = screen.get();
		logIn(main, booker);
		menu(main, R.id.be_wakeup_history_layout).performClick();
		waitFor(() -> texts(main).contains("醒客壬"));

		call("wake_logout.php?access_token=" + Variable.SETTING_USER_TOKEN);
		// A push after the logout makes the page load again with the dead token, which turns it
		// into the login prompt.
		push(main);
		waitFor(() -> texts(main).contains("您还没有登录"));
		// The test expects resuming with the new login to load the page again and show the same
		// booking.
		screen.pause();
		logIn(main, booker);
		screen.resume();
		waitFor(() -> texts(main).contains("醒客壬"));
	}

	@Test
	public void theMessagesComeTwentyAtATimeAndTheFooterLoadsTheRest() throws Exception {
		Person waker = Person.register("醒客戊");
		waker.offer("1");
		Person booker = Person.register("客人戊");
		// 21 bookings a minute apart, one more than a page, so exactly one is left for the footer
		// to load.
		for (int i = 0; i < 21; i++) {
			booker.book(waker, 120 + i, false);
		}
		MainActivity main = openMain();
		logIn(main, waker);
		menu(main, R.id.wakeup_message_layout).performClick();
		waitFor(() -> texts(main).contains("客人戊预约你于"));
		ListView list = list(main);
		// The first page holds 20 of the 21 messages.
		assertEquals(20, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		// The click goes to the parent of the footer's hint text, the view that loads more; with
		// the second page comes the toast that all messages are loaded.
		View footer = main.findViewById(R.id.listview_footer_hint_textview);
		((View) footer.getParent()).performClick();
		waitFor(() -> "通知已全部加载完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(21, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	// ---- helpers ----

	/** The main screen, as the guide and the welcome screen start it. */
	static MainActivity openMain() {
		return AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class))
				.setup().get();
	}

	/** A view of the side menu. */
	static View menu(MainActivity main, int id) {
		// The menu is a fragment in R.id.menu_frame, and ids are looked up in its view, so they
		// must belong to the menu's layout.
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
	}

	/** The list of the page shown. */
	static ListView list(MainActivity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
	}

	/** The row at position of the page's list. */
	static View row(MainActivity main, int position) {
		ListView list = list(main);
		// ListView children exist only for visible rows and count from the first visible position.
		// With one header and no scrolling, position 0 is child 1; a row off screen gives null.
		return list.getChildAt(list.getHeaderViewsCount() + position - list.getFirstVisiblePosition());
	}

	static void assertOpensOrder(View row, String tid) {
		row.performClick();
		// next asserts that a WebActivity was started; its tid extra must be the booked task's.
		assertEquals(tid, next(WebActivity.class).getIntent().getStringExtra("tid"));
	}

	/** What the push receiver tells the main screen when a task changed. */
	static void push(MainActivity main) {
		Intent it = new Intent("com.zenbefen.android.main.JPushReceive");
		it.putExtra("isOffLine", false);
		main.sendBroadcast(it);
	}

	/** Logs in through the login screen that the menu's avatar opens to a logged-out user. */
	static void logIn(MainActivity main, Person p) {
		// Clearing the stored user first makes the avatar open the login screen even when someone
		// is logged in.
		Util.clearUserInfo(main, null);
		menu(main, R.id.user_img).performClick();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.phone_input)).setText(p.phone);
		((EditText) login.findViewById(R.id.password_input)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		// The login screen finishes only after the server accepts, so once it is finishing the
		// user data has been stored.
		waitFor(() -> login.isFinishing());
		assertEquals(p.phone, Variable.SETTING_USER_MOBILE);
	}

	/** An account of the server stand-in, made as the register screens make one. */
	static final class Person {
		/**
		 * Counts the phone numbers tried, across all tests in this class loader; register is
		 * synchronized so two registrations never take the same number.
		 */
		private static int count;
		final String phone;
		String token;
		String id;

		private Person(String phone) {
			this.phone = phone;
		}

		static synchronized Person register(String name) throws Exception {
			Person p;
			do {
				// A number is 1394 followed by seven digits of the counter, so the first try ends
				// in 0000001. A number the server answers with ErrorText under not_allow_exist=1
				// is skipped, so a server that kept older accounts still yields a new phone.
				p = new Person(String.format("1394%07d", ++count));
			} while (get("wake_send_authcode.php?not_allow_exist=1&telephone=" + p.phone).contains("ErrorText"));
			// Registers with the code the send step just issued, read from the server's SMS
			// record, and with password 123456, which logIn types.
			JSONObject me = new JSONObject(call("wake_register.php?telephone=" + p.phone + "&password=123456&username="
					+ URLEncoder.encode(name, "UTF-8") + "&sex=m&authcode=" + AppRun.server().lastSms(p.phone)));
			p.token = me.getString("access_token");
			p.id = me.getString("id");
			return p;
		}

		/** Offers the service all day, every day, at the price of pay_type code 1 to 3. */
		void offer(String payType) throws Exception {
			// Service hours of 00:00 to 23:59 on all seven days keep any booking time the tests
			// pick within service.
			call("wake_setting_items.php?access_token=" + token + "&pay_type=" + payType
					+ "&allow_beike_num=-1&service_date=1,2,3,4,5,6,7&service_stime=00:00&service_etime=23:59");
		}

		/** Books the waker minutes from now, as AppointTAWakeUpActivity does; the task's id. */
		String book(Person waker, int minutes, boolean beike) throws Exception {
			// Reads the waker's settings first and sends them back with the booking, so price and
			// service hours match what the server holds.
			JSONObject w = new JSONObject(call("wake_detail.php?uid=" + waker.id));
			// minutes * 60000L is long arithmetic: 120 gives a wake time two hours ahead, to the
			// minute, URL-encoded for its space.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + minutes * 60000L));
			// trade_type=1 is added only for beike bookings; without it the task waits for
			// payment, as the history tests expect.
			String answer = call("wake_appoint.php?access_token=" + token + "&content_type=1&accept_user_id=" + waker.id
					+ "&wake_time=" + URLEncoder.encode(time, "UTF-8") + (beike ? "&trade_type=1" : "") + "&pay_type="
					+ w.getString("pay_type") + "&service_stime=" + w.getString("service_stime") + "&service_etime="
					+ w.getString("service_etime") + "&service_date=" + w.getString("service_date"));
			// The server answers with an array whose first object holds the new task's tid.
			return new JSONArray(answer).getJSONObject(0).getString("tid");
		}
	}

	/** The server's answer to path, which must not be a refusal. */
	static String call(String path) throws Exception {
		String body = get(path);
		// Any answer containing ErrorText fails the test with the path and body, so a set-up error
		// shows where it arises.
		if (body.contains("ErrorText")) {
			throw new AssertionError(path + ": " + body);
		}
		return body;
	}

	/**
	 * Unlike call, get returns refusals too, which register needs to spot a taken number.
	 */
	private static String get(String path) throws Exception {
		return AppRun.call(path);
	}
}
