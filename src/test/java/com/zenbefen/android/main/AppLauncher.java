/*
 * A manual driver. It builds the launch activity under Robolectric, then, for a fixed wall-clock
 * time, keeps running the main looper and starts each activity the app asks for. It prints the top
 * screen whenever its class or texts change. A stack of started screens mirrors the back stack, so
 * the screen printed is the one a user would see.
 */
package com.zenbefen.android.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Launches the app as Android would, under Robolectric, against the server that the app's setting
 * names, and prints each screen it reaches with its visible texts. It does the host's part only:
 * it starts the screens the app asks for and runs the main looper; it asserts nothing and is not
 * part of the test run (README: `mvn test -Dtest=AppLauncher`).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Deque<Activity> screens = new ArrayDeque<Activity>();
		screens.push(start(intent));
		String shown = "";
		// Runs for the system property launch.seconds, 20 by default; with -Dlaunch.seconds=60 the
		// loop ends after 60000 ms of wall time.
		long end = System.currentTimeMillis() + Long.getLong("launch.seconds", 20) * 1000;
		while (System.currentTimeMillis() < end) {
			AppRun.advance(100);
			Thread.sleep(10);
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				screens.push(start(next));
			}
			// Finished screens are dropped from the top, but the first one always stays, so peek
			// never meets an empty stack even when the launch screen finishes.
			while (screens.size() > 1 && screens.peek().isFinishing()) {
				screens.pop();
			}
			Activity top = screens.peek();
			String screen = "== " + top.getClass().getSimpleName() + "\n" + AppRun.texts(top);
			// Printing only on change puts each state in the output once, although the loop turns
			// many times a second.
			if (!screen.equals(shown)) {
				System.out.println(screen);
				shown = screen;
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
