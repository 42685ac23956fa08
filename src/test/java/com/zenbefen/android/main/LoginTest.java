/*
 * Robolectric tests of logging in and out: wrong and right passwords, input checks that refuse
 * before any request, a booking that goes on after login, the offline notice and keeping or
 * dropping the saved user on the next start. Account and screen helpers come from RegisterTest.
 * Every test starts logged out, and the default ResponseCache that urls() installs is removed
 * after each test. userRefreshed() waits for the settings page's background save, so that a logout
 * does not race with it.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.RegisterTest.account;
import static com.zenbefen.android.main.RegisterTest.call;
import static com.zenbefen.android.main.RegisterTest.main;
import static com.zenbefen.android.main.RegisterTest.tapMenuUser;
import static com.zenbefen.android.main.RegisterTest.toast;
import static com.zenbefen.android.main.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.AppointTAWakeUpActivity;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ResetPasswordActivity;
import com.zenbefen.android.main.setting.SystemSettingActivity;
import com.zenbefen.android.main.setting.UserInfoActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.main.welcome.WelcomeActivity;
import com.zenbefen.android.wakeup.R;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import net.tsz.afinal.FinalDb;

public class LoginTest extends AppTest {

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
	}

	@After
	public void noUrls() {
		// Without this the recording cache from urls() would stay in place for later tests.
		ResponseCache.setDefault(null);
	}

	/** The addresses asked for from now on (the app's and the test's own), till the test ends. */
	static List<String> urls() {
		// A copy-on-write list, since the app's requests come from other threads.
		List<String> urls = new CopyOnWriteArrayList<String>();
		// HttpURLConnection asks the default ResponseCache before each request, so get() sees
		// every address; returning null gives no cached answer and the request goes out as usual.
		ResponseCache.setDefault(new ResponseCache() {
			@Override
			public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
				urls.add(uri.toString());
				return null;
			}

			@Override
			public CacheRequest put(URI uri, URLConnection connection) {
				// Nothing is ever stored, so every request is made again and recorded again.
				return null;
			}
		});
		return urls;
	}

	/**
	 * Lets the settings page's refresh of the user end before the test goes on: its answer
	 * arrives, and the app's thread that saves it (MySettingFragment's or WakeUpSettingFragment's)
	 * is done.
	 */
	static void userRefreshed() {
		AppRun.settle();
		// Runs the main looper's posted work, so the refresh's answer is handled before the
		// threads are checked.
		shadowOf(Looper.getMainLooper()).idle();
		// A thread's last stack frame is where it began; a thread that began in the app's package
		// is one of the app's own, and the wait ends when none is left.
		waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				frames -> frames.length > 0 && frames[frames.length - 1].getClassName().startsWith("com.zenbefen.android.main.")));
	}

	/** Types phone and password into the login screen and taps the login button. */
	static void logIn(LoginActivity login, String phone, String password) {
		type(login, R.id.phone_input, phone);
		type(login, R.id.password_input, password);
		login.findViewById(R.id.login_button).performClick();
	}

	/** Logs in through the login screen, as a user not logged in would. */
	static void loggedIn(String phone, String password) {
		LoginActivity login = AppRun.build(LoginActivity.class, null).setup().get();
		logIn(login, phone, password);
		// The login screen finishes only when the login has gone through.
		waitFor(() -> login.isFinishing());
	}

	@Test
	public void theRightPasswordShowsTheUserInTheMenuAWrongOneOffersAResetAndLogoutClearsTheUser() throws Exception {
		account("13910000011", "right11", "早鸟");
		List<String> urls = urls();
		MainActivity main = main();
		tapMenuUser(main);
		LoginActivity login = next(LoginActivity.class);
		logIn(login, "13910000011", "wrong11");
		// A wrong password gives a toast and a dialog whose OK opens the reset screen, while the
		// login screen stays usable.
		toast("密码错误");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("您的密码不正确", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		dialog.findViewById(R.id.ok).performClick();
		next(ResetPasswordActivity.class);

		logIn(login, "13910000011", "right11");
		toast(login.getString(R.string.login_success));
		assertTrue(login.isFinishing());
		// No recorded address contains "password=", so the password never goes in a query string.
		assertFalse(urls.toString().contains("password="));
		tapMenuUser(main);
		assertTrue(texts(next(UserInfoActivity.class)).contains("早鸟"));

		// The token is kept to check after the logout that the server no longer takes it.
		String token = Variable.SETTING_USER_TOKEN;
		main.findViewById(R.id.menu_frame).findViewById(R.id.my_setting_layout).performClick();
		advance(1000);
		// The settings page is opened and its refresh is allowed to finish, so its save cannot
		// write the user back after the logout clears it.
		userRefreshed();
		main.findViewById(R.id.system_setting).performClick();
		SystemSettingActivity settings = next(SystemSettingActivity.class);
		settings.findViewById(R.id.login_out).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		toast(settings.getString(R.string.logout_success));
		assertEquals("", Variable.SETTING_USER_TOKEN);
		assertNull(Util.getUserInfo(main.fdb));
		// After logout the old token gets an ErrorCode answer.
		assertTrue(call("wake_current_user.php?access_token=" + token).contains("ErrorCode"));
		tapMenuUser(main);
		next(LoginActivity.class);
	}

	@Test
	public void anEmptyOrMalformedEntryIsRefusedBeforeAsking() {
		LoginActivity login = AppRun.build(LoginActivity.class, null).setup().get();
		logIn(login, "", "x");
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// A password of a single space is refused as empty.
		logIn(login, "13910000012", " ");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		// Ten digits are refused with the error_phone message.
		logIn(login, "1391000001", "x");
		assertEquals(login.getString(R.string.error_phone), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aBookingThatWaitedForTheLoginGoesOn() throws Exception {
		account("13910000013", "right13", "等候者");
		WakeManBean waker = new WakeManBean();
		waker.setId("42");
		// The bean says which waker the booking was for; after login the booking screen must open
		// with the same bean.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("bean", waker);
		LoginActivity login = AppRun.build(LoginActivity.class, intent).setup().get();
		logIn(login, "13910000013", "right13");
		waitFor(() -> login.isFinishing());
		Intent booking = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AppointTAWakeUpActivity.class.getName(), booking.getComponent().getClassName());
		assertEquals("42", ((WakeManBean) booking.getParcelableExtra("bean")).getId());
	}

	@Test
	public void theOfflineNoticeClearsTheUser() throws Exception {
		account("13910000014", "right14", "被挤下线");
		loggedIn("13910000014", "right14");
		MainActivity main = main();
		Intent offline = new Intent("com.zenbefen.android.main.JPushReceive").putExtra("isOffLine", true);
		RuntimeEnvironment.getApplication().sendBroadcast(offline);
		// Gives the broadcast receiver time to run before the toast and the cleared user are
		// checked.
		advance(100);
		assertEquals(main.getString(R.string.offline), ShadowToast.getTextOfLatestToast());
		assertEquals("", Variable.SETTING_USER_TOKEN);
		assertNull(Util.getUserInfo(main.fdb));
	}

	/**
	 * The app starts anew: the values in memory are gone, the saved user is not. Returns once the
	 * start has read the saved user.
	 */
	private static void restart() {
		Context context = RuntimeEnvironment.getApplication();
		// Clears the values in memory only; the saved user stays for the new start to read.
		Util.clearUserInfo(context, null);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		AppRun.build(WelcomeActivity.class, intent).setup();
		advance(100);
	}

	@Test
	public void theNextStartKeepsAUserWhoseTokenHoldsAndDropsOneWhoseTokenEnded() throws Exception {
		account("13910000015", "right15", "回头客");
		loggedIn("13910000015", "right15");
		String token = Variable.SETTING_USER_TOKEN;
		restart();
		// The restart reads the saved user and restores both its token and its name.
		waitFor(() -> token.equals(Variable.SETTING_USER_TOKEN) && "回头客".equals(Variable.SETTING_USER_NAME));

		// Logging out on the server ends the token, so the next start must drop the saved user.
		call("wake_logout.php?access_token=" + token);
		restart();
		FinalDb fdb = main().fdb;
		waitFor(() -> Util.getUserInfo(fdb) == null);
		assertEquals("", Variable.SETTING_USER_TOKEN);
	}
}
