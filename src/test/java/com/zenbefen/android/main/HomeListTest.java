/*
 * Robolectric tests of the home list and the screens it opens: the list and its sex filter,
 * reloading on a shake, the load-failure layout, the person dialog with photos and login before
 * booking, and the owner's photo viewer. The helpers make accounts and photos through the server
 * that AppRun runs, calling its PHP endpoints directly. They then read the app's lists by asking
 * each adapter for its rows instead of looking at what is laid out. Each test logs out, builds its
 * activity and polls with waitFor until answers arrive, and it uses phone numbers no other test
 * here uses.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointDialogActivity;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.home.HomeFragment;
import com.zenbefen.android.main.home.PhotoDetailActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.util.JsonUtil;
import com.zenbefen.android.main.util.SystemPropertyUtil;
import com.zenbefen.android.widget.fimg.zoom.PhotoView;
import com.zenbefen.android.wakeup.R;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class HomeListTest extends AppTest {

	/** The server's answer to path, as text. */
	static String call(String path) throws Exception {
		return AppRun.call(path);
	}

	/**
	 * Query values are encoded as UTF-8 so the Chinese names and briefs survive in the URL.
	 */
	static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	/** A new account's token. */
	static String register(String phone, String name, String sex) throws Exception {
		// Asks for a code for a number that must not exist yet; the next call reads that code from
		// the server's record of the last SMS sent to the phone.
		call("wake_send_authcode.php?not_allow_exist=1&telephone=" + phone);
		String user = call("wake_register.php?telephone=" + phone + "&password=123456&username=" + enc(name) + "&sex=" + sex
				+ "&brief=" + enc(name + "的简介") + "&authcode=" + AppRun.server().lastSms(phone));
		// The registration answer carries the token that every later call for this account takes.
		return new JSONObject(user).getString("access_token");
	}

	/** A new account that offers the service at 2 元 on every day from start to end, with beike taken. */
	static String waker(String phone, String name, String sex, String start, String end) throws Exception {
		String token = register(phone, name, sex);
		call("wake_setting_items.php?access_token=" + token + "&pay_type=1&allow_beike_num=-1&service_date=1,2,3,4,5,6,7"
				+ "&service_stime=" + start + "&service_etime=" + end);
		return token;
	}

	@Test
	public void homeListShowsThePeopleAndTheFilterNarrowsIt() throws Exception {
		// Two wakers of different sexes, so the sex filter has one to drop and one to keep.
		waker("13920000001", "早起的鸟", "m", "06:00", "10:00");
		waker("13920000002", "夜猫子", "w", "19:00", "23:00");
		// Logged out, the home list loads as a visitor sees it.
		AppRun.loggedOut();
		final MainActivity main = AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		// The pull-to-refresh view wraps the real ListView, whose adapter rows names() reads.
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		// Both wakers come from the same load, so waiting for one and asserting the other is
		// enough.
		waitFor(() -> names(list).contains("夜猫子"));
		assertTrue(names(list).contains("早起的鸟"));

		main.findViewById(R.id.header_1_right).performClick();
		main.findViewById(R.id.sex_layout).performClick();
		ListView filter = (ListView) main.findViewById(R.id.filter_listView);
		// Row 1 of the sex options must leave only the "w" waker, as the two checks below require.
		row(filter, 1).performClick();
		waitFor(() -> !names(list).contains("早起的鸟"));
		assertTrue(names(list).contains("夜猫子"));
	}

	/** A shake loads the list anew (the listener reads the wall clock between two readings). */
	@Test
	public void aShakeLoadsTheListAgain() throws Exception {
		AppRun.loggedOut();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is added before setup so the screen finds a sensor to listen to.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		ActivityController<MainActivity> screen = AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
		final MainActivity main = screen.get();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		// The first load must be over before the new waker exists, or that load could already
		// include it.
		waitFor(() -> list.getAdapter() != null);
		waker("13920000007", "摇一摇", "w", "06:00", "07:00");
		AppRun.advance(1000);
		// A second of time passing does not reload the list on its own, so only the shake can
		// bring the new waker in.
		assertFalse(names(list).contains("摇一摇"));

		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (float x : new float[] { 0, 40 }) {
			// Two readings with gravity on z and a jump of 40 on x between them make the shake.
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { x, 0, 9.8f }).build());
			Thread.sleep(100);
		}
		waitFor(() -> names(list).contains("摇一摇"));
		// the user leaves the screen before the shake's six seconds are over: shaking stays off
		screen.pause();
		AppRun.advance(6000);
		// After the pause and the six seconds, the fragment's shake listener is not registered
		// again.
		assertFalse(shadowOf(sensors).hasListener(((HomeFragment) main.mOldFragment).getShakeListener()));
	}

	/** Offline, the first load ends on the failure layout; a tap on it loads again. */
	@Test
	public void aFailedLoadShowsTheFailureLayoutAndATapOnItLoadsAgain() throws Exception {
		waker("13920000006", "一声就醒", "m", "06:00", "07:00");
		AppRun.loggedOut();
		// Runs before API_HOST is saved, so the finally block puts back the value this call
		// leaves.
		SystemPropertyUtil.initSystemProperties(RuntimeEnvironment.getApplication(), null);
		String host = Constants.API_HOST;
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = network.getActiveNetworkInfo();
		int closed;
		// Binding port 0 gets a free port; the socket closes at the end of the try, so nothing
		// listens there and requests to it fail.
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		Constants.API_HOST = "http://127.0.0.1:" + closed + "/";
		// With no active network the app reports the network as unavailable, the toast checked
		// below.
		shadowOf(network).setActiveNetworkInfo(null);
		final MainActivity main;
		try {
			main = AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
			waitFor(() -> main.findViewById(R.id.loading_failure_layout).isShown());
			assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
		} finally {
			Constants.API_HOST = host;
			shadowOf(network).setActiveNetworkInfo(up);
		}
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		// The tap on the failure layout loads again against the restored host.
		main.findViewById(R.id.loading_failure_layout).performClick();
		waitFor(() -> names(list).contains("一声就醒"));
		assertFalse(main.findViewById(R.id.loading_failure_layout).isShown());
	}

	@Test
	public void theDialogShowsThePersonsPhotosAndBookingAsksForALoginFirst() throws Exception {
		String token = waker("13920000003", "晨曦", "w", "05:00", "09:00");
		String first = photo(token);
		String second = photo(token);
		AppRun.loggedOut();
		final MainActivity main = AppRun.build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		waitFor(() -> names(list).contains("晨曦"));
		ByteArrayOutputStream wide = new ByteArrayOutputStream();
		// A 2×1 picture, wide where the others are square, for the row-height check below.
		ImageIO.write(new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB), "png", wide);
		// Uploaded after the list loaded; the dialog fetches photos when it opens, so it still
		// shows this one.
		String third = photo(token, wide.toByteArray());
		// Positions in the adapter count the header rows, so the index in names() is shifted by
		// their number.
		row(list, names(list).indexOf("晨曦") + list.getHeaderViewsCount()).performClick();

		AppointDialogActivity dialog = next(AppointDialogActivity.class);
		final ListView photos = (ListView) dialog.findViewById(R.id.pull_listView);
		waitFor(() -> photos(photos).size() == 2);
		// The dialog lists two photos, the second and third uploaded, in upload order; the first
		// is not among them.
		assertEquals(Arrays.asList(second, third), photos(photos));
		// each photo row is as high as its own picture: the square one twice the wide one
		View square = photos.getAdapter().getView(1 + photos.getHeaderViewsCount(), null, photos).findViewById(R.id.photo);
		View half = photos.getAdapter().getView(2 + photos.getHeaderViewsCount(), null, photos).findViewById(R.id.photo);
		// At the same width a 2×1 picture is half as high as a square one; a delta of 1 allows for
		// rounding.
		assertEquals(square.getLayoutParams().height / 2, half.getLayoutParams().height, 1);

		// The booker is registered only now, with the dialog already open, and logs in from the
		// screen the booking button opens.
		register("13920000004", "赖床的人", "m");
		dialog.findViewById(R.id.appoint_ta_button).performClick();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.phone_input)).setText("13920000004");
		((EditText) login.findViewById(R.id.password_input)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> !TextUtils.isEmpty(Variable.SETTING_USER_TOKEN));
		// Once the login token is set, the booking screen that opens names the chosen waker.
		assertTrue(texts(next(AppointTAWakeUpActivity.class)).contains("约她叫醒我\n晨曦"));
	}

	/**
	 * The owner's photo viewer, opened from the album as the grid opens it: it pages, deletes the
	 * shown photo on the server, and a tap closes it with the shortened list as "data".
	 */
	@Test
	public void theOwnerPagesThroughThePhotosDeletesOneAndATapGivesBackTheRest() throws Exception {
		String token = waker("13920000005", "自拍达人", "m", "06:00", "09:00");
		String first = photo(token);
		photo(token);
		String third = photo(token);
		login("13920000005");
		ArrayList<PhotoBean> album = new ArrayList<PhotoBean>(JsonUtil.getImageList(call("wake_material_list.php?uid=" + id(token))));
		// An empty PhotoBean is appended, as the grid does with isAddNullImage set; the counter
		// "1/3" shows it is not counted.
		album.add(new PhotoBean());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailActivity.class);
		intent.putParcelableArrayListExtra("list", album);
		intent.putExtra("isAddNullImage", true);
		intent.putExtra("isCanDel", true);
		intent.putExtra("index", 0);
		final PhotoDetailActivity viewer = AppRun.build(PhotoDetailActivity.class, intent).setup().get();
		// The counter's text may be split over views, so the newlines texts() puts between them
		// are removed.
		assertEquals("1/3", texts(viewer).replace("\n", ""));
		((ViewPager) viewer.findViewById(R.id.photo_pager)).setCurrentItem(1);
		assertEquals("2/3", texts(viewer).replace("\n", ""));

		// Page 2 is shown, so the delete takes the second photo, and the server then lists only
		// the first and third.
		viewer.findViewById(R.id.del_img).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// The counter drops to "/2" once the delete's answer has come back.
		waitFor(() -> texts(viewer).contains("/2"));
		assertEquals(Arrays.asList(first, third), urls(call("wake_material_list.php?uid=" + id(token))));

		PhotoView shown = (PhotoView) viewer.findViewById(R.id.photo_pager_img);
		long now = SystemClock.uptimeMillis();
		// A down and an up 50 ms apart at one point make a tap; the advance lets any delayed
		// handling of it run.
		shown.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		shown.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		AppRun.advance(1000);
		assertTrue(viewer.isFinishing());
		// The result intent's "data" holds the photos left after the delete, in their order.
		List<PhotoBean> left = shadowOf(viewer).getResultIntent().getParcelableArrayListExtra("data");
		assertEquals(Arrays.asList(first, third), Arrays.asList(left.get(0).getImgUrl(), left.get(1).getImgUrl()));
	}

	/** Logs in through the login screen. */
	static void login(String phone) {
		// Logging out first means the login screen starts from no user, and the wait ends only
		// when a new token is set.
		AppRun.loggedOut();
		LoginActivity login = AppRun.build(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)).setup().get();
		((EditText) login.findViewById(R.id.phone_input)).setText(phone);
		((EditText) login.findViewById(R.id.password_input)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		waitFor(() -> !TextUtils.isEmpty(Variable.SETTING_USER_TOKEN));
	}

	/** The account's id. */
	static String id(String token) throws Exception {
		// The short-info answer is an array; the account's id is in its first object.
		return new JSONArray(call("wake_current_user_short_info.php?access_token=" + token)).getJSONObject(0).getString("id");
	}

	/** The addresses of the photos in an album answer. */
	static List<String> urls(String album) {
		List<String> urls = new ArrayList<String>();
		for (PhotoBean p : JsonUtil.getImageList(album)) {
			urls.add(p.getImgUrl());
		}
		return urls;
	}

	/** The pictures of the photo rows, as the rows load them. */
	static List<String> photos(ListView list) {
		List<String> urls = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View photo = a.getView(i, null, list).findViewById(R.id.photo);
			if (photo != null) {
				// Each photo row keeps its picture's address as the tag of its photo view; rows
				// with no such view are skipped.
				urls.add((String) photo.getTag());
			}
		}
		return urls;
	}

	/**
	 * The fixed picture that photo(token) uploads.
	 */
	private static final byte[] PNG = Base64.getDecoder()
			.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

	/** Adds a photo to the account's album, as the app uploads one; its address. */
	static String photo(String token) throws Exception {
		return photo(token, PNG);
	}

	/** Adds the PNG picture to the account's album; its address. */
	static String photo(String token, byte[] png) throws Exception {
		// The multipart body is written by hand: one part named filedata holding the PNG, then the
		// closing boundary ending in "--".
		String boundary = "----photo";
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + AppRun.server().port()
				+ "/wake_setting_items.php?access_token=" + token).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try (OutputStream out = c.getOutputStream()) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"filedata\"; filename=\"a.png\"\r\n"
					+ "Content-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(png);
			out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			// The answer is an array whose first element is the album; its last entry is taken as
			// the photo just added.
			JSONArray album = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(0);
			JSONObject p = album.getJSONObject(album.length() - 1);
			// The address is host, file path and file name joined with nothing between them.
			return p.getString("host") + p.getString("filepath") + p.getString("filename");
		}
	}

	/** The row a user taps: the one on screen, else the one the adapter makes for it. */
	static View row(ListView list, int position) {
		// getChildAt counts from the first visible row; a row not laid out gives null, and the
		// adapter then makes a new view for it.
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null ? shown : list.getAdapter().getView(position, null, list);
	}

	/** The names in the home list's rows. */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		ListAdapter a = list.getAdapter();
		// A null adapter, before the first load, gives an empty list, so waitFor can poll from the
		// start; rows with no user_name view are skipped.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			TextView name = (TextView) a.getView(i, null, list).findViewById(R.id.user_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}
}
