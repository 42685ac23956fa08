/*
 * Drives the booking screen end to end. A waker and a booker are registered on the server, then
 * the booker logs in and picks the waker from the home list, a time from the wheels dialog and a
 * cause from the select screen. Each test then checks which screen opens or which toast shows, and
 * the task and balance the server holds afterwards, read back with the logged-in token. The
 * helpers for the time wheels, the cause list and reading a task back are shared by all the tests
 * here.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.HomeListTest.call;
import static com.zenbefen.android.main.HomeListTest.id;
import static com.zenbefen.android.main.HomeListTest.login;
import static com.zenbefen.android.main.HomeListTest.names;
import static com.zenbefen.android.main.HomeListTest.register;
import static com.zenbefen.android.main.HomeListTest.row;
import static com.zenbefen.android.main.HomeListTest.waker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.calendar.WheelView;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointDialogActivity;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.web.WebActivity;
import com.zenbefen.android.wakeup.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class BookingTest extends AppTest {

	/** Logs in through the login screen, then opens the booking screen of the person named from the home list. */
	static AppointTAWakeUpActivity bookingScreen(String phone, String person) {
		login(phone);
		MainActivity main = AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		// The home list fills from a server answer, so the test waits until the name shows before
		// looking up its row.
		waitFor(() -> names(list).contains(person));
		// The index in names is shifted by the list's header count to reach the row's position in
		// the ListView.
		row(list, names(list).indexOf(person) + list.getHeaderViewsCount()).performClick();
		// The row opens a dialog-style screen whose button opens the booking screen; next asserts
		// each class in turn and creates the screen.
		next(AppointDialogActivity.class).findViewById(R.id.appoint_ta_button).performClick();
		return next(AppointTAWakeUpActivity.class);
	}

	/** Picks the wake time in the date and time dialog: hours from now, on the minute. */
	static String pickTime(Activity screen, int hours) {
		// The tap shows a Dialog, not a screen, so it is found through ShadowDialog and its view
		// tree is walked for the wheels and buttons.
		screen.findViewById(R.id.wakeup_time_layout).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<WheelView> wheels = new ArrayList<WheelView>();
		List<Button> buttons = new ArrayList<Button>();
		collect(dialog.getWindow().getDecorView(), wheels, buttons);
		Calendar c = Calendar.getInstance();
		// The year wheel counts from the current year: a time a few hours ahead that crosses into
		// the next year gives year item 1. Months are 0-based in Calendar as on the wheel, and the
		// day wheel starts at day 1, hence the -1.
		int startYear = c.get(Calendar.YEAR);
		c.add(Calendar.HOUR_OF_DAY, hours);
		// The code relies on the wheels being found in the order year, month, day, hour, minute.
		wheels.get(0).setCurrentItem(c.get(Calendar.YEAR) - startYear);
		wheels.get(1).setCurrentItem(c.get(Calendar.MONTH));
		wheels.get(2).setCurrentItem(c.get(Calendar.DAY_OF_MONTH) - 1);
		wheels.get(3).setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
		wheels.get(4).setCurrentItem(c.get(Calendar.MINUTE));
		// Every button labelled 确定 (OK) is clicked; the dialog's other buttons are left alone.
		for (Button b : buttons) {
			if (b.getText().toString().equals("确定")) {
				b.performClick();
			}
		}
		// %tF gives yyyy-MM-dd and %<tR gives HH:mm from the same Calendar, so the result is the
		// wake time as the server stores it, without seconds.
		return String.format("%tF %<tR", c);
	}

	/**
	 * Stops at a WheelView or Button and descends only into other ViewGroups, so both lists fill
	 * in depth-first order.
	 */
	private static void collect(View v, List<WheelView> wheels, List<Button> buttons) {
		if (v instanceof WheelView) {
			wheels.add((WheelView) v);
		} else if (v instanceof Button) {
			buttons.add((Button) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), wheels, buttons);
			}
		}
	}

	/** Picks the wake-up cause at position in the list the server gives. */
	static void pickCause(AppointTAWakeUpActivity screen, int position) {
		screen.findViewById(R.id.wakeup_cause_layout).performClick();
		// The select screen is not started by the tap at once, so the test runs the looper until
		// it is queued.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		SelectActivity select = next(SelectActivity.class);
		ListView causes = (ListView) select.findViewById(R.id.listView);
		row(causes, position).performClick();
		// Robolectric does not deliver a finished screen's result by itself. The select screen's
		// result code and intent are handed to the booking screen's onActivityResult here, with
		// the select intent as the request.
		shadowOf(screen).receiveResult(select.getIntent(), shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** The next screen the app opens, once it has opened one. */
	static Intent opened() {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		// peek waits without taking the intent; get then takes it, so a later next or opened call
		// sees only screens started after it.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static JSONObject task(String tid) throws Exception {
		// The server answers with a JSON array; its first object is the task.
		return new JSONArray(call("wake_get_task_detail.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid)).getJSONObject(0);
	}

	static String beike() throws Exception {
		// The balance of whoever owns Variable.SETTING_USER_TOKEN, which is the booker once logged
		// in, as a string.
		return new JSONArray(call("wake_current_user_short_info.php?access_token=" + Variable.SETTING_USER_TOKEN)).getJSONObject(0).getString("beike");
	}

	@Test
	public void bookingWithBeikeCreatesThePaidTaskAndOpensItsOrderPage() throws Exception {
		waker("13920000011", "闹钟先生", "m", "00:00", "23:59");
		register("13920000012", "睡神", "w");
		AppointTAWakeUpActivity screen = bookingScreen("13920000012", "闹钟先生");
		String time = pickTime(screen, 3);
		// The assertion below shows that position 2 of the server's cause list is 重要会议 (important
		// meeting).
		pickCause(screen, 2);
		assertTrue(texts(screen).contains("叫醒事项\n重要会议"));
		screen.findViewById(R.id.beike_button).performClick();

		Intent order = opened();
		assertEquals(WebActivity.class.getName(), order.getComponent().getClassName());
		String tid = order.getStringExtra("tid");
		// The order page url carries the same token and tid, so the intent's tid and the page's
		// agree.
		assertTrue(order.getStringExtra("url").contains("html5/wake_task_order.php?access_token=" + Variable.SETTING_USER_TOKEN + "&tid=" + tid));
		JSONObject task = task(tid);
		assertEquals("2", task.getString("task_status"));
		assertEquals("1", task.getString("trade_type"));
		assertEquals(time, task.getString("wake_time"));
		assertEquals("重要会议", task.getString("content_type_text"));
		assertEquals("闹钟先生", task.getJSONObject("user_info").getString("user_name"));
		// The test expects 800 here, against the 1000 left in the Alipay test, where the booking
		// stays unpaid.
		assertEquals("800", beike());
	}

	@Test
	public void anAlipayBookingThatAlipayLeavesUnpaidEndsInTheUnpaidPath() throws Exception {
		waker("13920000021", "早安小姐", "w", "00:00", "23:59");
		register("13920000022", "迟到大王", "m");
		AppointTAWakeUpActivity screen = bookingScreen("13920000022", "早安小姐");
		pickTime(screen, 4);
		pickCause(screen, 0);
		screen.findViewById(R.id.alipay_button).performClick();

		Intent order = opened();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(WebActivity.class.getName(), order.getComponent().getClassName());
		JSONObject task = task(order.getStringExtra("tid"));
		assertEquals("1", task.getString("task_status"));
		assertEquals("0", task.getString("trade_type"));
		assertEquals("1000", beike());
	}

	@Test
	public void aBookingWithoutTimeOrCauseStopsWithTheToast() throws Exception {
		waker("13920000031", "守时的人", "m", "00:00", "23:59");
		register("13920000032", "起不来", "m");
		AppointTAWakeUpActivity screen = bookingScreen("13920000032", "守时的人");
		screen.findViewById(R.id.beike_button).performClick();
		assertEquals("请设置叫醒时间", ShadowToast.getTextOfLatestToast());
		pickTime(screen, 2);
		screen.findViewById(R.id.alipay_button).performClick();
		assertEquals("请设置叫醒事项", ShadowToast.getTextOfLatestToast());
		AppRun.advance(1000);
		// This also proves nothing else is left on the queue, since bookingScreen took each screen
		// it caused.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** Beike spent elsewhere since the login: the server refuses, and the screen takes the balance anew. */
	@Test
	public void theServerRefusesBeikeWhenTheBalanceIsShortAndTheBeikeButtonGoes() throws Exception {
		String waker = waker("13920000041", "贵的醒客", "w", "00:00", "23:59");
		// Sets this waker's price; the test expects it to show as 支付1000分 once beike are refused.
		call("wake_setting_items.php?access_token=" + waker + "&pay_type=3");
		register("13920000042", "穷学生", "m");
		AppointTAWakeUpActivity screen = bookingScreen("13920000042", "贵的醒客");
		// Books another task straight on the server with the same token after the screen has
		// loaded, leaving the booker 0 beike. The screen still shows the beike button from the
		// balance it read earlier.
		call("wake_appoint.php?access_token=" + Variable.SETTING_USER_TOKEN + "&content_type=1&trade_type=1&pay_type=1000&accept_user_id=" + id(waker)
				+ "&wake_time=" + HomeListTest.enc(String.format("%tF %<tR", System.currentTimeMillis() + 5 * 3600 * 1000L)));
		assertEquals("0", beike());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.beike_button).getVisibility());

		pickTime(screen, 3);
		pickCause(screen, 1);
		screen.findViewById(R.id.beike_button).performClick();
		// On the refusal the screen hides the beike button instead of opening a page. The test
		// waits for that, then checks the toast, the Alipay price and that no screen was started.
		waitFor(() -> screen.findViewById(R.id.beike_button).getVisibility() == View.GONE);
		assertEquals("贝壳不足", ShadowToast.getTextOfLatestToast());
		assertTrue(texts(screen).contains("支付1000分"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	/** The order page's "book again" hands over only the person's id: the screen fetches the person. */
	@Test
	public void theScreenFetchesThePersonGivenOnlyAnId() throws Exception {
		String waker = waker("13920000051", "老朋友", "w", "07:00", "08:00");
		register("13920000052", "回头客", "m");
		login("13920000052");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppointTAWakeUpActivity.class);
		intent.putExtra("id", id(waker));
		final AppointTAWakeUpActivity screen = AppRun.build(AppointTAWakeUpActivity.class, intent).setup().get();
		// The intent has only id, so the name and the 07:00 - 08:00 service hours can only come
		// from the screen's own request, which the test waits for.
		waitFor(() -> texts(screen).contains("老朋友"));
		assertTrue(texts(screen).contains("07:00 - 08:00"));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.beike_button).getVisibility());
	}
}
