/*
 * Tests registration, from the code request to the logged-in main screen, plus the avatar,
 * protocol and refusal paths, driving real activities under Robolectric against the WakeServer
 * from AppRun. Its static helpers (main, tapMenuUser, started, toast, type, account, call) are
 * also used by PasswordAndPhoneTest. The Inbox provider and sms() simulate an SMS arriving: sms()
 * registers Inbox under the "sms" authority, stores the body, and notifies observers so a screen
 * watching the inbox reads it through query(). Codes are always taken from the server's lastSms
 * record, which is what would have reached the phone.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.component.SelectActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceiveRegisterActivity;
import com.zenbefen.android.main.setting.RegisterActivity;
import com.zenbefen.android.main.setting.RegisterProtocolActivity;
import com.zenbefen.android.main.setting.SuccessRegisterActivity;
import com.zenbefen.android.main.setting.UploadPhotoActivity;
import com.zenbefen.android.main.setting.UserInfoActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import wakeserver.WakeServer;

public class RegisterTest extends AppTest {

	private WakeServer server;

	@Before
	public void loggedOut() {
		server = AppRun.server();
		AppRun.loggedOut();
		// External storage is reported as mounted for the avatar steps, whose screens check it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** The main screen as the app shows it, its menu open. */
	static MainActivity main() {
		// setup() runs create, start and resume, so the menu's views exist before tapMenuUser
		// looks them up.
		return AppRun.build(MainActivity.class, null).setup().get();
	}

	/** Taps the user picture of the main screen's menu. */
	static void tapMenuUser(MainActivity main) {
		// Looked up inside menu_frame because user_img is also an id on the main screen's other
		// pages.
		main.findViewById(R.id.menu_frame).findViewById(R.id.user_img).performClick();
	}

	/** The next screen the app starts, once it has started one (answers may come first). */
	static <T extends Activity> T started(Class<T> type) {
		// peekNextStartedActivity does not consume, so waitFor can poll until any start is
		// recorded and next() can still take and check it.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(type);
	}

	/** Waits for a toast with that text. */
	static void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** The user picks row in the picker the screen opened, and the screen gets the answer. */
	static void pick(Activity screen, int row) {
		// The original request is peeked before next() consumes it, because receiveResult needs it
		// to match the result to the screen's request code.
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		SelectActivity select = next(SelectActivity.class);
		ListView list = (ListView) select.findViewById(R.id.listView);
		list.getAdapter().getView(row, null, list).performClick();
		shadowOf(screen).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** Creates an account on the server stand-in, as another phone with the app would. */
	static void account(String phone, String password, String name) throws Exception {
		call("wake_send_authcode.php?not_allow_exist=1&telephone=" + phone);
		// The password is URL-encoded so characters such as "+" reach the server intact; nickname
		// encoding keeps non-ASCII text valid in the URL.
		call("wake_register.php?sex=m&brief=hi&telephone=" + phone + "&password=" + URLEncoder.encode(password, "UTF-8") + "&authcode="
				+ AppRun.server().lastSms(phone) + "&username=" + URLEncoder.encode(name, "UTF-8"));
	}

	/** The server stand-in's answer to path. */
	static String call(String path) throws Exception {
		return AppRun.call(path);
	}

	/** The phone's SMS inbox: the newest message first. */
	public static class Inbox extends ContentProvider {
		/**
		 * Shared by sms(), which sets it, and query(), which returns it.
		 */
		static String newest;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query answers one row with a single "body" column, whatever URI, selection or
			// order it asks for.
			MatrixCursor c = new MatrixCursor(new String[] { "body" });
			c.addRow(new Object[] { newest });
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** An SMS reaches the phone. */
	static void sms(String body) {
		Robolectric.setupContentProvider(Inbox.class, "sms");
		Inbox.newest = body;
		RuntimeEnvironment.getApplication().getContentResolver().notifyChange(Uri.parse("content://sms/inbox"), null);
		// Idling the main looper delivers the content-change callbacks before sms() returns, so
		// the field can be checked at once.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aNewPhoneRegistersWithTheIssuedCodeAndEndsLoggedIn() throws Exception {
		String phone = "13910000001";
		MainActivity main = main();
		tapMenuUser(main);
		LoginActivity login = next(LoginActivity.class);
		login.findViewById(R.id.register_button).performClick();
		ReceiveRegisterActivity receive = next(ReceiveRegisterActivity.class);
		type(receive, R.id.phone_input, phone);
		receive.findViewById(R.id.receive_auth_code).performClick();
		// The register screen starts only after the server accepts the code request.
		RegisterActivity register = started(RegisterActivity.class);
		// The register screen shows the number it was given.
		assertTrue(texts(register).contains(phone));

		// Every other field is filled, so the refusal comes only from the code.
		type(register, R.id.auth_code_input, "012345"); // codes sent are 100000 to 999999
		type(register, R.id.login_password, "pw9001");
		type(register, R.id.nick_name, "晨跑者");
		type(register, R.id.signature, "早睡早起");
		register.findViewById(R.id.woman_rb).performClick();
		register.findViewById(R.id.send_commit).performClick();
		toast("验证码错误");

		// the code the server sent arrives by SMS and fills the field
		sms("【叫醒】您的验证码是" + server.lastSms(phone) + "，10分钟内有效。客服电话4008001234");
		// The field holds exactly the code, so the app took the digits out of the SMS body on its
		// own.
		assertEquals(server.lastSms(phone), ((TextView) register.findViewById(R.id.auth_code_input)).getText().toString());
		register.findViewById(R.id.send_commit).performClick();
		UploadPhotoActivity upload = started(UploadPhotoActivity.class);
		assertTrue(texts(upload).contains("晨跑者"));
		assertTrue(texts(upload).contains("女"));

		// the avatar, from the gallery
		upload.findViewById(R.id.user_img).performClick();
		// Row 0 of the picker leads to the gallery request read next.
		pick(upload, 0);
		Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// The picture is written into the app's cache directory and offered to the screen through
		// a file URI.
		File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "me.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(upload).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		SuccessRegisterActivity success = started(SuccessRegisterActivity.class);
		// The avatar path comes from the server's answer to the upload and is kept in Variable.
		assertTrue(Variable.SETTING_USER_AVATAR.contains("upload/avatar/"));

		success.findViewById(R.id.find_wakeup_man).performClick();
		next(MainActivity.class);
		// Registering also finishes the login screen, so going back does not return to it.
		assertTrue(login.isFinishing());
		assertFalse(Variable.SETTING_USER_TOKEN.isEmpty());
		// The new account is stored as the current user in main.fdb.
		assertEquals(phone, Util.getUserInfo(main.fdb).getTelephone());
		tapMenuUser(main);
		String info = texts(next(UserInfoActivity.class));
		assertTrue(info.contains("晨跑者") && info.contains("女"));
	}

	@Test
	public void aCodeRequestThatWasRefusedCanBeMadeAgain() throws Exception {
		// The number has only 10 digits, so it is malformed.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class).putExtra("phone_num", "1391000000");
		RegisterActivity register = AppRun.build(RegisterActivity.class, intent).setup().get();
		TextView send = (TextView) register.findViewById(R.id.send_auth_code);
		// the code sent as the screen opened: another one once its minute is over, here 1 second from now
		Field time = RegisterActivity.class.getDeclaredField("time");
		time.setAccessible(true);
		// time is the screen's private countdown; setting it to 1 makes the resend text appear
		// after about a second instead of a minute.
		time.setInt(register, 1);
		waitFor(() -> "重新获取".equals(send.getText().toString()));
		send.performClick();
		// The malformed number from the intent is refused by the app before a new code is sent.
		toast("手机号格式不正确");
		type(register, R.id.phone_input, "13910000003");
		send.performClick();
		// A well-formed number gets the code-sent toast.
		toast(register.getString(R.string.send_phone_success));
	}

	@Test
	public void aMalformedPhoneOrOneAlreadyRegisteredIsRefused() throws Exception {
		account("13910000002", "pw9002", "老用户");
		ReceiveRegisterActivity receive = AppRun.build(ReceiveRegisterActivity.class, null).setup().get();
		type(receive, R.id.phone_input, "2391000000");
		receive.findViewById(R.id.receive_auth_code).performClick();
		// Checked at once, without waiting, because a malformed number is refused by the screen
		// without asking the server.
		assertEquals(receive.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());

		type(receive, R.id.phone_input, "13910000002");
		receive.findViewById(R.id.receive_auth_code).performClick();
		toast("该手机号已注册，请直接登录或找回密码");
		assertEquals(View.VISIBLE, receive.findViewById(R.id.tip_layout).getVisibility());
		// An existing number starts no screen; it shows the tip with a login link instead.
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		receive.findViewById(R.id.login).performClick();
		// The login screen opens with that number already typed.
		assertTrue(texts(next(LoginActivity.class)).contains("13910000002"));
	}

	@Test
	public void skippingTheAvatarGoesOnToTheBookingThatWaited() {
		WakeManBean waker = new WakeManBean();
		waker.setId("43");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UploadPhotoActivity.class)
				.putExtra("user_name", "跳过者").putExtra("sex", "m").putExtra("bean", waker);
		UploadPhotoActivity upload = AppRun.build(UploadPhotoActivity.class, intent).setup().get();
		upload.findViewById(R.id.header_1_left).performClick();
		assertTrue(upload.isFinishing());
		Intent booking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppointTAWakeUpActivity.class.getName(), booking.getComponent().getClassName());
		// Backing out of the avatar step finishes the screen and starts the booking screen with
		// the same waker bean, checked by its id "43".
		assertEquals("43", ((WakeManBean) booking.getParcelableExtra("bean")).getId());
	}

	@Test
	public void theProtocolScreenShowsTheServersProtocol() {
		RegisterProtocolActivity protocol = AppRun.build(RegisterProtocolActivity.class, null).setup().get();
		// The protocol text comes from the server, so the test polls until a sentence of it is
		// shown.
		waitFor(() -> texts(protocol).contains("每个手机号只能注册一个账号"));
	}
}
