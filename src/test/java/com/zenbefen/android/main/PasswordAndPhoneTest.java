/*
 * Drives the forgot-password, change-password and change-phone screens end to end against the
 * WakeServer that AppRun.server() returns, borrowing RegisterTest's and LoginTest's helpers to
 * seed accounts, type into fields and wait for toasts. Each test first creates an account with
 * direct server calls. It then walks the screens by clicking views and taking each started
 * activity in turn. Finally it checks the app's state (Variable fields, the user info stored in
 * main.fdb) and the server, by calling its login endpoint with the old and new credentials.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.LoginTest.loggedIn;
import static com.zenbefen.android.main.LoginTest.urls;
import static com.zenbefen.android.main.RegisterTest.account;
import static com.zenbefen.android.main.RegisterTest.call;
import static com.zenbefen.android.main.RegisterTest.main;
import static com.zenbefen.android.main.RegisterTest.started;
import static com.zenbefen.android.main.RegisterTest.tapMenuUser;
import static com.zenbefen.android.main.RegisterTest.toast;
import static com.zenbefen.android.main.RegisterTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.LoginActivity;
import com.zenbefen.android.main.setting.ReceviceResetPasswordActivity;
import com.zenbefen.android.main.setting.ReceviceResetPhoneActivity;
import com.zenbefen.android.main.setting.ResetPasswordActivity;
import com.zenbefen.android.main.setting.ResetPasswordActivity2;
import com.zenbefen.android.main.setting.ResetPhoneActivity;
import com.zenbefen.android.main.setting.UserInfoActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.net.ResponseCache;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wakeserver.WakeServer;

public class PasswordAndPhoneTest extends AppTest {

	/**
	 * Set before every test so a test can read the code the server last texted to a phone with
	 * lastSms.
	 */
	private WakeServer server;

	@Before
	public void loggedOut() {
		server = AppRun.server();
		// Every test starts logged out; the change tests log in explicitly, and the reset test
		// relies on the menu avatar leading to the login screen.
		AppRun.loggedOut();
	}

	@After
	public void noUrls() {
		// The default ResponseCache is process-wide, so clearing it after each test keeps one
		// test's setting out of the next.
		ResponseCache.setDefault(null);
	}

	/** Once the screens are closed, none of them watches the phone's SMS any more. */
	private static void closedScreensWatchNoSms() {
		AppRun.closeScreens();
		// The shadow ContentResolver lists every observer still registered on the SMS URI, so a
		// screen that watched for SMS and kept its observer after closing makes this list
		// non-empty and fails the test.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
				.getContentObservers(Uri.parse("content://sms/")).isEmpty());
	}

	@Test
	public void aResetWithTheIssuedCodeLetsTheNewPasswordLogIn() throws Exception {
		account("13910000021", "old21", "健忘者");
		// Taken before any screen is used, so every request of the flow is recorded in this list
		// for the "password=" check at the end.
		List<String> urls = urls();
		MainActivity main = main();
		tapMenuUser(main);
		LoginActivity login = next(LoginActivity.class);
		login.findViewById(R.id.forget_password).performClick();
		ReceviceResetPasswordActivity receive = next(ReceviceResetPasswordActivity.class);
		// An unregistered number comes first: the server refuses it, and the flow stays on the
		// receive screen until a registered number is typed.
		type(receive, R.id.phone_input, "13910000029");
		receive.findViewById(R.id.receive_auth_code).performClick();
		toast("该手机号尚未注册");

		type(receive, R.id.phone_input, "13910000021");
		receive.findViewById(R.id.receive_auth_code).performClick();
		// The reset screen starts only after the server accepts the code request, so started()
		// waits for it instead of taking it at once.
		ResetPasswordActivity reset = started(ResetPasswordActivity.class);
		type(reset, R.id.auth_code_input, server.lastSms("13910000021"));
		// The "+" checks that the password survives URL encoding; the login call below must send
		// it as %2B to be accepted.
		type(reset, R.id.password_input, "new+21");
		reset.findViewById(R.id.send_commit).performClick();
		// The name reaches Variable.SETTING_USER_NAME only once the reset's login answer has been
		// handled, so this polls rather than asserting at once.
		waitFor(() -> "健忘者".equals(Variable.SETTING_USER_NAME));
		// The whole chain of login, receive and reset screens closes, so going back lands on the
		// main screen.
		assertTrue(reset.isFinishing() && receive.isFinishing() && login.isFinishing());
		assertEquals("13910000021", Util.getUserInfo(main.fdb).getTelephone());
		assertFalse(urls.toString().contains("password="));
		// The old password must now get an ErrorCode answer and the new one must not, which proves
		// the server stored the change.
		assertTrue(call("wake_login.php?telephone=13910000021&password=old21").contains("ErrorCode"));
		assertFalse(call("wake_login.php?telephone=13910000021&password=new%2B21").contains("ErrorCode"));
		closedScreensWatchNoSms();
	}

	@Test
	public void aChangeOfPasswordNeedsTheOldOne() throws Exception {
		account("13910000022", "old22", "改密码");
		List<String> urls = urls();
		// Logging in before the main screen is built makes the menu avatar open UserInfoActivity
		// instead of the login screen.
		loggedIn("13910000022", "old22");
		tapMenuUser(main());
		next(UserInfoActivity.class).findViewById(R.id.modify_password).performClick();
		ResetPasswordActivity2 change = next(ResetPasswordActivity2.class);
		// Only the old password is wrong and both new fields match, so the refusal can come only
		// from the old-password check.
		type(change, R.id.old_password, "bad22");
		type(change, R.id.new_password, "new+22");
		type(change, R.id.new_password2, "new+22");
		change.findViewById(R.id.send_commit).performClick();
		toast("原密码错误");

		// Only the old password is retyped; both new-password fields keep "new+22" from the first
		// attempt.
		type(change, R.id.old_password, "old22");
		change.findViewById(R.id.send_commit).performClick();
		toast(change.getString(R.string.reset_success));
		assertTrue(change.isFinishing());
		assertFalse(urls.toString().contains("password="));
		assertFalse(call("wake_login.php?telephone=13910000022&password=new%2B22").contains("ErrorCode"));
	}

	@Test
	public void aChangeOfPhoneWithAWrongCodeIsRefusedAndWithTheRightOneTheUserFollows() throws Exception {
		account("13910000023", "pw+23", "换号码");
		List<String> urls = urls();
		loggedIn("13910000023", "pw+23");
		// Built through its controller rather than main() so the test can pause and resume this
		// same screen later.
		ActivityController<MainActivity> screen = AppRun.build(MainActivity.class, null).setup();
		MainActivity main = screen.get();
		main.findViewById(R.id.menu_frame).findViewById(R.id.my_setting_layout).performClick();
		// Gives the switch to the settings page time to finish before its modify-phone view is
		// tapped.
		advance(1000);
		main.findViewById(R.id.modify_phone).performClick();
		ReceviceResetPhoneActivity receive = next(ReceviceResetPhoneActivity.class);
		type(receive, R.id.phone_input, "13910000024");
		// The new number is already typed, so this attempt fails only on the current password.
		type(receive, R.id.cur_password, "bad23");
		receive.findViewById(R.id.receive_auth_code).performClick();
		toast("密码错误");

		type(receive, R.id.cur_password, "pw+23");
		receive.findViewById(R.id.receive_auth_code).performClick();
		ResetPhoneActivity reset = started(ResetPhoneActivity.class);
		type(reset, R.id.auth_code_input, "012345"); // codes sent are 100000 to 999999
		reset.findViewById(R.id.send_commit).performClick();
		toast("验证码错误");
		// A refused code must leave the logged-in number unchanged.
		assertEquals("13910000023", Variable.SETTING_USER_MOBILE);

		// The code is read for the new number, because the server texts the phone that is being
		// switched to.
		type(reset, R.id.auth_code_input, server.lastSms("13910000024"));
		reset.findViewById(R.id.send_commit).performClick();
		toast(reset.getString(R.string.modify_success));
		assertTrue(reset.isFinishing() && receive.isFinishing());
		assertEquals("13910000024", Variable.SETTING_USER_MOBILE);
		// Both the in-memory Variable and the stored user info must carry the new number.
		assertEquals("13910000024", Util.getUserInfo(main.fdb).getTelephone());
		assertFalse(urls.toString().contains("password="));
		// Logging in with the new number and the old password proves the server moved the account
		// to it.
		assertFalse(call("wake_login.php?telephone=13910000024&password=pw%2B23").contains("ErrorCode"));
		screen.pause().resume(); // back on my settings
		advance(1000);
		// After the resume the settings page must show the new number.
		assertTrue(texts(main).contains("13910000024"));
		closedScreensWatchNoSms();
	}
}
