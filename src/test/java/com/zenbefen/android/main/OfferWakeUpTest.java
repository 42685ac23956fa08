/*
 * Robolectric tests of offering the wake-up service: the rules countdown, the waker settings with
 * price, days, hours and photos, photo reordering by drag, later edits and the day picker.
 * Account, login, menu and picker helpers come from ProfileTest. Before each test the user is
 * logged out, external storage is mounted for picking photos, and the home list's filter values
 * are reset. After the class, the wakers made here have their offer cleared on the server.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.ProfileTest.account;
import static com.zenbefen.android.main.ProfileTest.answer;
import static com.zenbefen.android.main.ProfileTest.json;
import static com.zenbefen.android.main.ProfileTest.login;
import static com.zenbefen.android.main.ProfileTest.menu;
import static com.zenbefen.android.main.ProfileTest.pick;
import static com.zenbefen.android.main.ProfileTest.picture;
import static com.zenbefen.android.main.ProfileTest.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.calendar.WheelView;
import com.zenbefen.android.main.component.SelectActivity2;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.PhotoDetailActivity;
import com.zenbefen.android.main.setting.SystemSettingActivity;
import com.zenbefen.android.main.setting.WakeUpSettingActivity;
import com.zenbefen.android.wakeup.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class OfferWakeUpTest extends AppTest {

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
		// Mounted storage is set because the photo steps below pick and save pictures.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Variable.SELECT_SEX = "m,w";
		Variable.SELECT_TIME = "";
	}

	@After
	public void loggedOutAgain() {
		AppRun.loggedOut();
	}

	/** Takes the wakers made here out of the home list again, which other tests read. */
	@AfterClass
	public static void wakersOff() throws Exception {
		for (String phone : new String[] { "13950000011", "13950000013" }) {
			// An empty pay_type is sent for each waker made here, to take it off the home list.
			json("wake_setting_items.php?pay_type=&access_token=" + token(phone));
		}
	}

	@Test
	public void newWakerWithTimePriceAndTwoPhotosIsInTheHomeListAndDraggingReordersThePhotos() throws Exception {
		account("13950000011", "醒客新");
		account("13950000012", "客人丁");
		MainActivity main = login("13950000011");
		menu(main, R.id.become_wakeup_man).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		// The countdown label shows "(1)" first; once the countdown ends, only the bare label is
		// left.
		waitFor(() -> texts(main).contains("我已认真阅读(1)"));
		// the app is busy as the countdown ends: its timer counts on meanwhile
		Thread.sleep(2500);
		waitFor(() -> texts(main).contains("我已认真阅读\n"));
		main.findViewById(R.id.read_rules_button).performClick();
		WakeUpSettingActivity setting = next(WakeUpSettingActivity.class);
		advance(300);

		setting.findViewById(R.id.service_price_layout).performClick();
		// Option 1 of the price picker; the other user later sees this price as 500 in the waker's
		// row.
		pick(setting, 1);
		setting.findViewById(R.id.accept_beike_layout).performClick();
		pick(setting, 3);
		setting.findViewById(R.id.service_date_layout).performClick();
		SelectActivity2 days = next(SelectActivity2.class);
		GridView grid = (GridView) days.findViewById(R.id.gridView);
		// All seven day boxes are ticked; cancel closes the picker and hands the ticked days back.
		for (int i = 0; i < 7; i++) {
			((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.check_item)).performClick();
		}
		days.findViewById(R.id.cancel).performClick();
		answer(setting, days);
		// Hours from 06:30 to 22:00; the home list row later shows "06:30-22:00".
		hours(setting, 6, 30, 22, 0);

		for (int n = 1; n <= 2; n++) {
			ViewGroup photos = photos(setting);
			// The last cell of the photo grid is the one that adds a photo.
			photos.getChildAt(photos.getChildCount() - 1).performClick();
			pick(setting, 0);
			// Each picture gets its own size, 41×30 and then 42×30.
			picture(setting, 40 + n, 30);
			final int count = n + 1;
			// The grid holds the photos plus the add cell, so after photo n it has n + 1 children.
			waitFor(() -> photos(setting).getChildCount() == count);
		}
		// Ids in stored order before the drag, so the swap can be checked against them.
		List<String> uploaded = photoIds();
		assertEquals(2, uploaded.size());

		ViewGroup photos = photos(setting);
		drag(photos, photos.getChildAt(1), photos.getChildAt(0));
		setting.findViewById(R.id.become_wakeup).performClick();
		waitFor(() -> "您已成为醒客".equals(ShadowToast.getTextOfLatestToast()));
		// Dragging the second cell onto the first and becoming a waker saves the swapped order:
		// the second upload now comes first.
		waitFor(() -> photoIds().get(0).equals(uploaded.get(1)));
		assertEquals(uploaded.get(0), photoIds().get(1));
		menu(main, R.id.wakeup_man_setting_layout).performClick();
		waitFor(() -> main.findViewById(R.id.image_container) != null
				&& ((ViewGroup) main.findViewById(R.id.image_container)).getChildCount() == 2);
		((ViewGroup) main.findViewById(R.id.image_container)).getChildAt(0).findViewById(R.id.photo).performClick();
		PhotoDetailActivity detail = next(PhotoDetailActivity.class);
		List<PhotoBean> shown = detail.getIntent().getParcelableArrayListExtra("list");
		// The tapped first photo opens the viewer at the index of the photo that now comes first.
		assertEquals(uploaded.get(1), shown.get(detail.getIntent().getIntExtra("index", -1)).getId());

		menu(main, R.id.my_setting_layout).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		AppRun.settle();
		main.findViewById(R.id.setting_img).performClick();
		next(SystemSettingActivity.class).findViewById(R.id.login_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// Logging out through system settings clears the token; only then can the second user log
		// in.
		waitFor(() -> Variable.SETTING_USER_TOKEN.isEmpty());
		MainActivity other = login("13950000012");
		menu(other, R.id.select_wakeup_man_layout).performClick();
		waitFor(() -> row(other, "醒客新") != null);
		String row = row(other, "醒客新");
		// The row text is the message, so a failed check shows what the row held.
		assertTrue(row, row.contains("\n500\n"));
		assertTrue(row, row.contains("\n06:30-22:00\n"));
	}

	@Test
	public void aWakersChangedPriceAndHoursAreSavedAndShownInTheWakerSettings() throws Exception {
		account("13950000013", "醒客戊");
		json("wake_setting_items.php?pay_type=1&allow_beike_num=-1&service_date=1,2,3,4,5,6,7&service_stime=06:00"
				+ "&service_etime=08:00&access_token=" + token("13950000013"));
		// One photo uploaded through the server, not through this device.
		HomeListTest.photo(token("13950000013"));
		MainActivity main = login("13950000013");
		menu(main, R.id.wakeup_man_setting_layout).performClick();
		// The pay_type of 1 set above shows as "200分".
		waitFor(() -> texts(main).contains("200分"));
		// the page saves the refreshed user on a thread of its own: the settings screen reads it
		LoginTest.userRefreshed();
		// no photo order saved on this device yet: the photo shows all the same
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.image_container)).getChildCount());
		main.findViewById(R.id.wakeup_man_setting).performClick();
		WakeUpSettingActivity setting = next(WakeUpSettingActivity.class);
		advance(300);
		assertTrue(texts(setting).contains("醒客设置"));

		setting.findViewById(R.id.service_price_layout).performClick();
		pick(setting, 2);
		hours(setting, 7, 0, 9, 30);
		waitFor(() -> json("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN)
				.contains("\"pay_type\":\"1000\",\"service_date\":\"1,2,3,4,5,6,7\",\"service_stime\":\"07:00\",\"service_etime\":\"09:30\""));
		setting.findViewById(R.id.header_1_left).performClick();

		menu(main, R.id.wakeup_history_layout).performClick();
		// Going to another page and back loads the waker settings again with the saved values.
		menu(main, R.id.wakeup_man_setting_layout).performClick();
		waitFor(() -> texts(main).contains("1000分"));
		assertTrue(texts(main).contains("07:00-09:30"));
	}

	@Test
	public void theDayPickerKeepsTheDayTickedWhenItsRowIsReboundAndReturnsJustThatDay() throws Exception {
		account("13950000014", "醒客己");
		login("13950000014");
		WakeUpSettingActivity setting = AppRun.build(WakeUpSettingActivity.class, null).setup().get();
		advance(300);
		setting.findViewById(R.id.service_date_layout).performClick();
		SelectActivity2 days = next(SelectActivity2.class);
		GridView grid = (GridView) days.findViewById(R.id.gridView);
		// The view made for position 1 is ticked, bound to position 0, then bound again to
		// position 1, and must still show the tick.
		View cell = grid.getAdapter().getView(1, null, grid);
		cell.findViewById(R.id.check_item).performClick();
		grid.getAdapter().getView(0, cell, grid);
		assertTrue(((CheckBox) grid.getAdapter().getView(1, cell, grid).findViewById(R.id.check_item)).isChecked());
		days.findViewById(R.id.cancel).performClick();
		// Position 1 is day "2", and it is the only day handed back.
		assertEquals("2", shadowOf(days).getResultIntent().getStringExtra("check_data"));
	}

	/** Sets the service hours with the time dialog of the waker settings. */
	static void hours(WakeUpSettingActivity setting, int h1, int m1, int h2, int m2) {
		setting.findViewById(R.id.service_time_layout).performClick();
		Dialog time = ShadowDialog.getLatestDialog();
		((WheelView) time.findViewById(R.id.hour)).setCurrentItem(h1);
		((WheelView) time.findViewById(R.id.mins)).setCurrentItem(m1);
		((WheelView) time.findViewById(R.id.hour2)).setCurrentItem(h2);
		((WheelView) time.findViewById(R.id.mins2)).setCurrentItem(m2);
		time.findViewById(R.id.btn_datetime_sure).performClick();
	}

	/** The photo grid of the waker settings, its last cell the one that adds a photo. */
	static ViewGroup photos(WakeUpSettingActivity setting) {
		// The grid is the first child of imageContainer.
		return (ViewGroup) ((ViewGroup) setting.findViewById(R.id.imageContainer)).getChildAt(0);
	}

	/** The ids of the waker's photos, in their stored order. */
	static List<String> photoIds() {
		List<String> ids = new ArrayList<String>();
		try {
			JSONArray list = new JSONObject(json("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN))
					.getJSONArray("photo_data");
			for (int i = 0; i < list.length(); i++) {
				ids.add(list.getJSONObject(i).getString("id"));
			}
		} catch (JSONException e) {
			// The checked JSON exception becomes an AssertionError, so waitFor lambdas can call
			// this.
			throw new AssertionError(e);
		}
		return ids;
	}

	/** The texts of the row of the home list that shows the name, one a line; null without one. */
	static String row(MainActivity main, String name) {
		// The home layout is searched for the pull-to-refresh view, whose inner ListView holds the
		// rows.
		ListView list = find(main.findViewById(R.id.home_layout), PullToRefreshListView.class).getRefreshableView();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Starting with a newline lets the first text match "\n" + name + "\n" as well, so
			// only a whole text equal to the name matches.
			StringBuilder out = new StringBuilder("\n");
			collect(list.getAdapter().getView(i, null, list), out);
			if (out.indexOf("\n" + name + "\n") >= 0) {
				return out.toString();
			}
		}
		return null;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// Depth-first in child order; the first view of the type found is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void collect(View view, StringBuilder out) {
		// Views that are not VISIBLE are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts add nothing, so no blank lines appear between entries.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Long-presses a cell of the grid and drags it onto another. */
	static void drag(ViewGroup grid, View from, View to) {
		long t = SystemClock.uptimeMillis();
		// getLeft and getTop are relative to the parent, so cells of the grid give the cell's
		// centre in the grid's own coordinates.
		float x = from.getLeft() + from.getWidth() / 2f;
		float y = from.getTop() + from.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A second held still passes the long-press delay, so the move that follows is a drag.
		advance(1000);
		float x2 = to.getLeft() + to.getWidth() / 2f;
		float y2 = to.getTop() + to.getHeight() / 2f;
		// The event times run on past the advanced second, so they follow the down in order.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_MOVE, x2, y2, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 1200, MotionEvent.ACTION_UP, x2, y2, 0));
	}
}
