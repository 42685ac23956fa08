/*
 * Tests the cash-out flow that starts on the balance screen. A waker with an earned balance
 * applies using the SMS code the server issued. The tests check the balance, the success screen,
 * the records and the refusals. Every test starts logged out and logs in through the menu, and
 * balances are read back from the server with score.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.HistoryTest.call;
import static com.zenbefen.android.main.HistoryTest.logIn;
import static com.zenbefen.android.main.HistoryTest.menu;
import static com.zenbefen.android.main.HistoryTest.openMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.zenbefen.android.main.HistoryTest.Person;
import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.cashout.ApplyCashoutActivity1;
import com.zenbefen.android.main.cashout.ApplyCashoutSuccess;
import com.zenbefen.android.main.cashout.BalanceActivity;
import com.zenbefen.android.main.cashout.CashoutRecodeActivity;
import com.zenbefen.android.wakeup.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 18: the balance, a cash-out and its records. */
public class CashoutTest extends AppTest {

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
	}

	@Test
	public void aCashOutWithTheIssuedCodeLowersTheBalanceAndIsInTheRecordsAndAWrongCodeIsRefused() throws Exception {
		Person waker = earner("醒客己");
		MainActivity main = openMain();
		logIn(main, waker);
		BalanceActivity balance = openBalance(main);
		// 1000 分 shows as 10.0元, so the display counts 100 分 to a yuan.
		assertTrue(texts(balance).contains("1000分/10.0元"));
		balance.findViewById(R.id.cash_balance_layout).performClick();
		ApplyCashoutActivity1 apply = next(ApplyCashoutActivity1.class);
		assertTrue(texts(apply).contains("账户余额:1000分/10.0元"));
		((EditText) apply.findViewById(R.id.cashout_account)).setText("xing@example.com");
		apply.findViewById(R.id.confirm_send_auth_code).performClick();
		waitFor(() -> apply.findViewById(R.id.input_auth_code_layout).isShown());
		// The server's last SMS to the waker is the code just sent. Below, any wrong code will do:
		// if the real one is 111111 the test types 222222, so the wrong code can never match by
		// chance.
		String code = AppRun.server().lastSms(waker.phone);

		((EditText) apply.findViewById(R.id.auth_code_input)).setText(code.equals("111111") ? "222222" : "111111");
		apply.findViewById(R.id.confirm_cashout).performClick();
		waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		// The refused attempt must leave the balance untouched.
		assertEquals("1000", score(waker));

		((EditText) apply.findViewById(R.id.auth_code_input)).setText(code);
		apply.findViewById(R.id.confirm_cashout).performClick();
		// The success screen starts only after the server's answer, so the test waits for it to be
		// queued.
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ApplyCashoutSuccess success = next(ApplyCashoutSuccess.class);
		assertTrue(texts(success).contains("xing@example.com"));
		assertEquals("0", score(waker));
		// back closes the whole chain
		success.findViewById(R.id.header_1_left).performClick();
		// Back on the success screen finishes the apply and balance screens as well, not only
		// itself.
		assertTrue(apply.isFinishing() && balance.isFinishing());

		// A new balance screen is opened, since the earlier one has finished; its header's right
		// button opens the records.
		openBalance(main).findViewById(R.id.header_1_right).performClick();
		CashoutRecodeActivity records = next(CashoutRecodeActivity.class);
		// The records arrive from the server, so the test waits for the account to show, then
		// checks the amount.
		waitFor(() -> texts(records).contains("xing@example.com"));
		assertTrue(texts(records).contains("1000分/10.0元"));
	}

	@Test
	public void underTheLeastBalanceTheFormGivesWayToTheTip() throws Exception {
		Person waker = Person.register("醒客庚");
		waker.offer("1");
		MainActivity main = openMain();
		logIn(main, waker);
		openBalance(main).findViewById(R.id.cash_balance_layout).performClick();
		ApplyCashoutActivity1 apply = next(ApplyCashoutActivity1.class);
		assertFalse(apply.findViewById(R.id.apply_cash_layout).isShown());
		assertTrue(texts(apply).contains("账户余额满10.0元才可以申请提现"));
	}

	@Test
	public void withoutAnAccountNoCodeIsSentAndNothingIsApplied() throws Exception {
		Person waker = earner("醒客辛");
		MainActivity main = openMain();
		logIn(main, waker);
		openBalance(main).findViewById(R.id.cash_balance_layout).performClick();
		ApplyCashoutActivity1 apply = next(ApplyCashoutActivity1.class);
		// The code sent at registration is kept to prove no new SMS goes out.
		String registerCode = AppRun.server().lastSms(waker.phone);
		apply.findViewById(R.id.confirm_send_auth_code).performClick();
		assertEquals("请输入支付宝账号", ShadowToast.getTextOfLatestToast());
		apply.findViewById(R.id.confirm_cashout).performClick();
		assertEquals("账户不能为空", ShadowToast.getTextOfLatestToast());
		AppRun.advance(1000);
		assertEquals(registerCode, AppRun.server().lastSms(waker.phone));
		assertEquals("1000", score(waker));
	}

	/** A waker who has earned 1000 分: a task paid with Alipay, called, and given a flower. */
	static Person earner(String name) throws Exception {
		// The earnings are built on the server alone, without the app. The booking is made without
		// beike, so payment comes only through alipayPaid on the same tid, followed by the call
		// and the booker's evaluation.
		Person waker = Person.register(name);
		waker.offer("3");
		Person booker = Person.register("客人" + name);
		String tid = booker.book(waker, 120, false);
		AppRun.server().alipayPaid(tid);
		AppRun.server().callMade(tid);
		call("wake_evaluate.php?access_token=" + booker.token + "&tid=" + tid + "&evaluate_type=1");
		return waker;
	}

	/** The balance screen, from the header of the waker's history. */
	static BalanceActivity openBalance(MainActivity main) {
		// The history page loads into MainActivity, and its layout view exists only once the
		// fragment is shown, hence the null check before isShown.
		menu(main, R.id.wakeup_history_layout).performClick();
		waitFor(() -> main.findViewById(R.id.layout) != null && main.findViewById(R.id.layout).isShown());
		main.findViewById(R.id.header_1_right).performClick();
		return next(BalanceActivity.class);
	}

	static String score(Person p) throws Exception {
		// The score comes back as a string: 1000 after earner, 0 after a full cash-out.
		return new JSONObject(call("wake_current_user.php?access_token=" + p.token)).getString("score");
	}
}
