/*
 * Launches the app through its launcher intent and checks that a first open goes through the
 * three-page guide to the main screen, while a later open goes straight there and lists the same
 * people the server returns.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.texts;
import static com.zenbefen.android.main.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.guide.GuideActivity;
import com.zenbefen.android.main.welcome.WelcomeActivity;
import com.zenbefen.android.wakeup.R;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	/**
	 * Seeds the server's demo people once for the class, so the main list has people to show.
	 */
	@BeforeClass
	public static void people() {
		AppRun.server().seedDemo();
	}

	/**
	 * Every test starts signed out.
	 */
	@Before
	public void loggedOut() {
		AppRun.loggedOut();
	}

	/** Starts the app as its launcher does. */
	static void launch() {
		Context context = RuntimeEnvironment.getApplication();
		// The launcher intent must resolve to the welcome screen; SharePushSipTest's login starts
		// the app through this method too.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
		AppRun.build(WelcomeActivity.class, intent).setup();
		// Two seconds carry the clock past the welcome screen's wait.
		advance(2000);
	}

	@Test
	public void firstOpenShowsTheGuideThenLaterOpensShowTheMainScreenWithThePeople() throws Exception {
		launch();
		GuideActivity guide = next(GuideActivity.class);
		ViewPager pages = (ViewPager) guide.findViewById(R.id.viewpager);
		assertEquals(3, pages.getAdapter().getCount());
		pages.setCurrentItem(2);
		guide.getSupportFragmentManager().executePendingTransactions();
		guide.findViewById(R.id.call_me).performClick();
		final MainActivity fromGuide = next(MainActivity.class);
		// Leaving the guide opens the main screen with module 1.
		assertTrue(fromGuide.getIntent().getStringExtra("module_id").equals("1"));

		launch();
		final MainActivity main = next(MainActivity.class);
		// The list is fetched with empty filters, the same people the screen should show.
		JSONArray people = new JSONArray(AppRun.call("wake_list.php?sex=&service_section=&access_token="));
		final ListView list = ((PullToRefreshListView) main.findViewById(R.id.listView)).getRefreshableView();
		final String first = people.getJSONObject(0).getString("user_name");
		// The list fills asynchronously, so the test waits for the adapter and the first person's
		// name.
		waitFor(() -> list.getAdapter() != null && texts(main).contains(first));
		// The list's adapter wraps its header views, so the count is taken from the wrapped
		// adapter.
		assertEquals(people.length(), ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
	}
}
