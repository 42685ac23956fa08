/*
 * Tests the profile editing, avatar upload, blacklist and settings screens by driving real
 * activities under Robolectric against the WakeServer from AppRun. Accounts are made with direct
 * server calls (account, token, json), always with the password 123456, which login() then types
 * into the login screen. Screen-to-screen results are handed over by hand with answer, pick and
 * picture, because Robolectric does not deliver activity results on its own. The @AfterClass step
 * undoes the waker setting made by the blacklist test, since it lives on the server that other
 * test classes read.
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
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.guide.GuideActivity;
import com.zenbefen.android.main.setting.AboutUsActivity;
import com.zenbefen.android.main.setting.BlackListActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ModifyUserInfoActivity;
import com.zenbefen.android.main.setting.SystemSettingActivity;
import com.zenbefen.android.main.setting.UploadPhotoActivity;
import com.zenbefen.android.main.setting.UserInfoActivity;
import com.zenbefen.android.wakeup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import wakeserver.WakeServer;

public class ProfileTest extends AppTest {

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
		// Screens that check the external storage state see it as mounted, which the avatar
		// pickers run into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void loggedOutAgain() {
		// Logging out after each test keeps the static login state in Variable from reaching the
		// next test or class.
		AppRun.loggedOut();
	}

	/** Takes the waker made here out of the home list again, which other tests read. */
	@AfterClass
	public static void wakerOff() throws Exception {
		// Logs the waker in again for a fresh token and sends an empty pay_type, replacing the
		// pay_type=1 setting the blacklist test made.
		json("wake_setting_items.php?pay_type=&access_token=" + token("13950000002"));
	}

	@Test
	public void changedNameAndAvatarComeBackAndShowInTheMenu() throws Exception {
		account("13950000001", "晨风");
		MainActivity main = login("13950000001");
		menu(main, R.id.my_setting_layout).performClick();
		// The name comes from a server answer, so the test polls until the settings page shows it.
		waitFor(() -> texts(main).contains("晨风"));

		main.findViewById(R.id.header_layout).performClick();
		UserInfoActivity info = next(UserInfoActivity.class);
		info.findViewById(R.id.modify_nick_name).performClick();
		ModifyUserInfoActivity edit = next(ModifyUserInfoActivity.class);
		EditText name = (EditText) edit.findViewById(R.id.modify_et);
		// A name of only spaces is refused with a toast and the edit screen stays open, so the
		// empty check looks past whitespace.
		name.setText("  ");
		edit.findViewById(R.id.send_commit).performClick();
		assertEquals("输入内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		name.setText("晨光");
		edit.findViewById(R.id.send_commit).performClick();
		// The edit screen's result (the new name) is handed back to the info screen by hand.
		answer(info, edit);
		info.findViewById(R.id.modify_gender).performClick();
		// Row 1 of the gender picker; the check below expects 女, so that row is the female choice.
		pick(info, 1);
		info.findViewById(R.id.modify_photo).performClick();
		pick(info, 0);
		// Row 0 of the photo picker leads to a gallery request, which picture() answers with a
		// 40x30 PNG.
		picture(info, 40, 30);
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		info.findViewById(R.id.header_1_left).performClick();
		// The info screen is reopened so the values are read anew rather than from the screen that
		// was edited.
		main.findViewById(R.id.header_layout).performClick();
		UserInfoActivity again = next(UserInfoActivity.class);
		// texts() output must hold each label followed by its value on the next line; the texts
		// are passed as the failure message.
		assertTrue(texts(again), texts(again).contains("昵称\n晨光\n性别\n女\n"));
		again.findViewById(R.id.header_1_left).performClick();

		menu(main, R.id.select_wakeup_man_layout).performClick();
		// Switching to another menu page and back to my settings makes the page load the user
		// again.
		menu(main, R.id.my_setting_layout).performClick();
		waitFor(() -> texts(main).contains("晨光"));
		// The drawable's intrinsic size equals the uploaded bitmap's 40x30, which tells the new
		// picture apart from any default image.
		waitFor(() -> size(main.findViewById(R.id.home_layout).findViewById(R.id.user_img)).equals("40x30"));
		main.showMenu();
		waitFor(() -> size(menu(main, R.id.user_img)).equals("40x30"));
		String user = json("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN);
		// Checks the server too: the nickname and sex "w" are stored in that order in the
		// current-user answer.
		assertTrue(user, user.contains("\"user_name\":\"晨光\",\"sex\":\"w\""));
	}

	@Test
	public void anAvatarTheServerRefusesIsReportedAsNotUploaded() throws Exception {
		account("13950000005", "晨拒");
		MainActivity main = login("13950000005");
		menu(main, R.id.my_setting_layout).performClick();
		waitFor(() -> texts(main).contains("晨拒"));
		main.findViewById(R.id.header_layout).performClick();
		UserInfoActivity info = next(UserInfoActivity.class);
		// Ending the session on the server while the info screen still holds the token makes the
		// upload below be refused.
		json("wake_logout.php?access_token=" + Variable.SETTING_USER_TOKEN);
		info.findViewById(R.id.modify_photo).performClick();
		pick(info, 0);
		picture(info, 40, 30);
		waitFor(() -> ShadowToast.showedToast("上传失败"));

		// Built directly with the extras the registration flow would pass; isShowSuccessRegister
		// false keeps the success screen out of the picture.
		UploadPhotoActivity upload = AppRun.build(UploadPhotoActivity.class, new Intent(main, UploadPhotoActivity.class)
				.putExtra("user_name", "晨拒").putExtra("sex", "m").putExtra("isShowSuccessRegister", false)).setup().get();
		upload.findViewById(R.id.user_img).performClick();
		pick(upload, 0);
		picture(upload, 40, 30);
		waitFor(() -> ShadowToast.showedToast("上传失败,请稍候重试"));
		// settle lets the remaining work run, so the checks below see the final outcome and not a
		// moment before a late success toast.
		AppRun.settle();
		assertFalse(ShadowToast.showedToast("上传成功"));
		assertFalse(upload.isFinishing());
	}

	@Test
	public void removedBlacklistEntriesAreGoneFromTheListAndAnEndedSessionOffersARetry() throws Exception {
		account("13950000002", "醒客甲");
		String waker = token("13950000002");
		json("wake_setting_items.php?pay_type=1&allow_beike_num=-1&service_date=1,2,3,4,5,6,7&service_stime=00:00"
				+ "&service_etime=23:59&access_token=" + waker);
		// 7200000 ms is two hours, so each booking is for two hours from now.
		String wakeTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(System.currentTimeMillis() + 7200000));
		for (String guest : new String[] { "13950000003", "13950000004" }) {
			// charAt(10) is the last digit of the 11-digit number, so the names end in 3 and 4,
			// which the list check below looks for.
			account(guest, "客人" + guest.charAt(10));
			String booked = json("wake_appoint.php?content_type=1&pay_type=200&trade_type=1&access_token="
					+ token(guest) + "&accept_user_id=" + field(json("wake_current_user.php?access_token=" + waker), "id")
					+ "&wake_time=" + URLEncoder.encode(wakeTime, "UTF-8"));
			// The waker gives up each booked task with no_reappoint=1; afterwards the blacklist is
			// expected to list both guests.
			json("wake_give_up_task.php?reason=x&no_reappoint=1&access_token=" + waker + "&tid="
					+ field(new JSONArray(booked).getJSONObject(0).toString(), "tid"));
		}

		MainActivity main = login("13950000002");
		menu(main, R.id.wakeup_man_setting_layout).performClick();
		// Runs the menu's fragment switch now so the page's views exist before findViewById.
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.black_list_setting).performClick();
		BlackListActivity blacklist = next(BlackListActivity.class);
		waitFor(() -> texts(blacklist).contains("客人3") && texts(blacklist).contains("客人4"));
		ListView list = (ListView) blacklist.findViewById(R.id.listView);
		// the second row's removal is answered only after the first row is gone
		list.getChildAt(0).findViewById(R.id.del).performClick();
		// Gives the first removal time to reach the server before the second is held back.
		Thread.sleep(500);
		Field store = WakeServer.class.getDeclaredField("store");
		store.setAccessible(true);
		// Holding the monitor of the server's private store object while tapping the second delete
		// holds back the server's answer, so the count can be checked while only the first row is
		// gone.
		synchronized (store.get(AppRun.server())) {
			list.getChildAt(1).findViewById(R.id.del).performClick();
			advance(100);
			assertEquals(1, list.getAdapter().getCount());
		}
		// Once the lock is released the second removal completes and the list empties.
		waitFor(() -> list.getAdapter().getCount() == 0);
		assertEquals("移除成功", ShadowToast.getTextOfLatestToast());
		assertFalse(texts(blacklist).contains("客人"));

		main.findViewById(R.id.black_list_setting).performClick();
		next(BlackListActivity.class);
		// Reopening the list with no entries left gives the empty-blacklist toast.
		waitFor(() -> "黑名单为空".equals(ShadowToast.getTextOfLatestToast()));

		json("wake_logout.php?access_token=" + Variable.SETTING_USER_TOKEN);
		BlackListActivity ended = AppRun.build(BlackListActivity.class, null).setup().get();
		waitFor(() -> ended.findViewById(R.id.loading_failure_layout).isShown());
		// With the session ended on the server, a fresh list screen shows the failure layout with
		// its retry and hides the request layout.
		assertFalse(ended.findViewById(R.id.request_layout).isShown());
	}

	@Test
	public void mySettingsOpenAboutUsAndTheSystemSettingsCheckForUpdatesAndClearTheCache() {
		// Nothing here needs a login, so the app is only opened, past its guide.
		MainActivity main = open();
		menu(main, R.id.my_setting_layout).performClick();
		main.getSupportFragmentManager().executePendingTransactions();
		main.findViewById(R.id.about_us).performClick();
		AboutUsActivity about = next(AboutUsActivity.class);
		waitFor(() -> texts(about).contains("叫醒是一个互相叫醒的服务"));

		main.findViewById(R.id.setting_img).performClick();
		SystemSettingActivity system = next(SystemSettingActivity.class);
		system.findViewById(R.id.system_setting_checkupdate_btn).performClick();
		// The update check and the cache clearing each answer with a toast, polled for since both
		// finish after the click.
		waitFor(() -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
		system.findViewById(R.id.system_setting_clear_btn).performClick();
		waitFor(() -> "清除完成".equals(ShadowToast.getTextOfLatestToast()));
	}

	// ---- helpers ----

	/** Registers an account on the server stand-in as its owner would, with the SMS code. */
	static void account(String phone, String name) throws Exception {
		// not_allow_exist=1 asks for a code only for a number that has no account yet; the code is
		// then read from the server's last SMS to that phone.
		json("wake_send_authcode.php?not_allow_exist=1&telephone=" + phone);
		json("wake_register.php?password=123456&sex=m&telephone=" + phone + "&authcode="
				+ AppRun.server().lastSms(phone) + "&username=" + URLEncoder.encode(name, "UTF-8"));
	}

	/** A new access token of the account, as a login gives it. */
	static String token(String phone) throws Exception {
		// Each call is a new login with the fixed password; the token is read from the
		// access_token field of the answer.
		return field(json("wake_login.php?password=123456&telephone=" + phone), "access_token");
	}

	/** A field of the JSON object. */
	static String field(String json, String name) throws Exception {
		// getString throws JSONException when the field is missing, which fails the test.
		return new JSONObject(json).getString(name);
	}

	/** The size of the picture the image view shows, as "WxH". */
	static String size(View view) {
		Drawable d = ((ImageView) view).getDrawable();
		// An empty string when no picture is set, so a waitFor comparing against "40x30" keeps
		// polling until one is shown.
		return d == null ? "" : d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
	}

	/** The answer of the server stand-in to the path. */
	static String json(String path) {
		try {
			return AppRun.call(path);
		} catch (Exception e) {
			// Any failure becomes an AssertionError, so callers need not declare checked
			// exceptions, which lambdas given to waitFor cannot throw.
			throw new AssertionError(e);
		}
	}

	/** Opens the app, past its guide, which the first start shows. */
	static MainActivity open() {
		StartTest.launch();
		// peekNextStartedActivity looks without consuming, so the guide is taken with next() only
		// when it really is what started.
		if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity().getComponent().getClassName()
				.equals(GuideActivity.class.getName())) {
			next(GuideActivity.class);
			// After the guide has been seen, a second launch goes straight to the main screen.
			StartTest.launch();
		}
		return next(MainActivity.class);
	}

	/** Opens the app and logs in through the menu's avatar and the login screen. */
	static MainActivity login(String phone) {
		MainActivity main = open();
		// While logged out, the menu avatar leads to the login screen.
		menu(main, R.id.user_img).performClick();
		LoginActivity login = next(LoginActivity.class);
		((EditText) login.findViewById(R.id.phone_input)).setText(phone);
		((EditText) login.findViewById(R.id.password_input)).setText("123456");
		login.findViewById(R.id.login_button).performClick();
		// The token is set only once the login answer has been handled, so this is the point where
		// the app counts as logged in.
		waitFor(() -> !TextUtils.isEmpty(Variable.SETTING_USER_TOKEN));
		return main;
	}

	/** A view of the sliding menu. */
	static View menu(MainActivity main, int id) {
		// Looking up inside the fragment in menu_frame picks the menu's own views; ids such as
		// user_img also exist on the home page.
		return main.getSupportFragmentManager().findFragmentById(R.id.menu_frame).getView().findViewById(id);
	}

	/** Hands the result the child screen set back to the screen that started it. */
	static void answer(Activity parent, Activity child) {
		// A child that has not finished has not set its result, so handing it over would be
		// meaningless.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Taps the row of the picker (SelectActivity) the screen started. */
	static void pick(Activity parent, int row) {
		SelectActivity select = next(SelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listView);
		// The row's view is built straight from the adapter and clicked, which does not need the
		// list to be laid out.
		list.getAdapter().getView(row, null, list).performClick();
		answer(parent, select);
	}

	/** The gallery's answer to the screen's request for a picture: a w x h PNG file. */
	static void picture(Activity parent, int w, int h) throws Exception {
		// getNextStartedActivity consumes the request, so the next started activity the test reads
		// is whatever comes after the gallery.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		File file = File.createTempFile("pic", ".png");
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// RESULT_OK with the file's URI as data is the answer a gallery gives when a picture is
		// chosen.
		shadowOf(parent).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}
}
