/*
 * Shared test plumbing. It keeps one WakeServer per sandbox with the app's host properties pointed
 * at it, and a record of the activity controllers a test built so they can be closed afterwards.
 * Its helpers drive the paused main looper by hand, since Robolectric runs nothing on it unless
 * told. The usual order is server(), then build or next to open screens, waitFor to let answers
 * arrive, and closeScreens at the end.
 */
package com.zenbefen.android.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import com.zenbefen.android.main.util.Util;

import net.tsz.afinal.http.AsyncHttpClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import wakeserver.WakeServer;

/**
 * What the tests share: the server stand-in, started once in this JVM on a free port with the app's
 * setting pointed at it, and the host's part of running the app (the main looper, started screens).
 */
public final class AppRun {

	/**
	 * Null until the first server() call, then kept for the rest of the run, so later tests meet
	 * the accounts and data of earlier ones.
	 */
	private static WakeServer server;

	/** The screens this test started, in order. */
	private static final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	private AppRun() {
	}

	/**
	 * The server stand-in, which answers Weibo's API too; the app reaches it through its settings,
	 * wakeup.api_host and wakeup.weibo_api_host. A test class with shadows of its own runs in
	 * another sandbox, with a server of its own: each call points the settings at this sandbox's
	 * one.
	 */
	public static synchronized WakeServer server() {
		if (server == null) {
			server = WakeServer.start(0);
		}
		System.setProperty("wakeup.api_host", "http://127.0.0.1:" + server.port() + "/");
		System.setProperty("wakeup.weibo_api_host", "http://127.0.0.1:" + server.port() + "/");
		return server;
	}

	/**
	 * Runs the main looper, its clock going on by 100 ms a turn, until the condition holds, while
	 * the app's requests are answered.
	 */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is 15 s of wall time, not looper time, so a request that never returns fails
		// the test instead of hanging it.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each turn moves the looper clock 100 ms, then sleeps 10 ms of real time so the HTTP
			// pool threads can finish and post their results. The condition is checked after both.
			advance(100);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle runs whatever is still due on the looper, so work posted by the callback
		// that made the condition true is done before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The server stand-in's answer to path, as another client (the other person, the server's side) gets it. */
	public static String call(String path) throws IOException {
		// Goes through server() so the host properties are set again too. The body is read whole
		// as UTF-8, and an error status of 400 or more makes getInputStream throw an IOException.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().port() + "/" + path).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Lets the answers to requests still on their way arrive and be handled while this test's app
	 * is up, so that none lands in the next test's start.
	 */
	public static void settle() {
		long start = System.currentTimeMillis();
		// && binds before ||, so at least 300 ms always pass. After that, the loop goes on only
		// while the pool is busy, and never past 10 s. For example, a request that ends at 1.2 s
		// lets the loop stop at the first check after it.
		while (System.currentTimeMillis() < start + 300 || busy() && System.currentTimeMillis() < start + 10000) {
			advance(100);
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Whether the app's HTTP client has a request still on its way. */
	private static boolean busy() {
		try {
			// Reads AsyncHttpClient's static pool by reflection, hence get(null). A renamed field
			// surfaces here as an AssertionError, and a different type as a ClassCastException.
			Field pool = AsyncHttpClient.class.getDeclaredField("threadPool");
			pool.setAccessible(true);
			// getActiveCount counts only tasks being run and is approximate, so a request still
			// waiting in the queue reads as not busy.
			return ((ThreadPoolExecutor) pool.get(null)).getActiveCount() > 0;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Ends the screens this test left up, newest first, as a user leaving them does, once the
	 * answers on their way have arrived: the countdown timers and requests a screen runs stop in
	 * its onDestroy, so that none of them posts into the next test's start.
	 */
	public static void closeScreens() {
		settle();
		// Newest first, so a screen opened from another is closed before the one under it, as
		// leaving them by back would.
		for (int i = screens.size() - 1; i >= 0; i--) {
			screens.get(i).close();
		}
		// The list is static, so without clearing it the next test would close these controllers a
		// second time.
		screens.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A screen of that class, for the intent (null: the class's own); closed when the test ends. */
	public static <T extends Activity> ActivityController<T> build(Class<T> type, Intent intent) {
		// Only built, not created: the caller runs setup() or whichever lifecycle steps it needs.
		ActivityController<T> screen = Robolectric.buildActivity(type, intent);
		screens.add(screen);
		return screen;
	}

	/** Logs the app's user out, as a test that starts logged out needs. */
	public static void loggedOut() {
		// Settles first, so a login answer still on its way cannot store user data after it has
		// been cleared.
		settle();
		Util.clearUserInfo(RuntimeEnvironment.getApplication(), null);
	}

	/** Lets the app's clock run on, so that delayed work is done. */
	public static void advance(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** The next screen the app started, asserted to be of that class, created and resumed. */
	public static <T extends Activity> T next(Class<T> type) {
		// getNextStartedActivity takes the intent off Robolectric's queue, so each started screen
		// can be taken only once, in start order.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("no screen was started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return build(type, intent).setup().get();
	}

	/** The texts a user sees on the screen, one a line. */
	public static String texts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A hidden view hides its whole subtree, so the walk stops there.
		if (!view.isShown()) {
			return;
		}
		// Button and EditText extend TextView, so their labels and entered text are collected too;
		// empty texts add no blank line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
