/*
 * Tests the voice-greeting recorder screen. A MediaRecorder shadow stands in for the microphone:
 * on start it writes fixed bytes to the output file, and on stop it fails within 100 ms of the
 * start. Recording length is therefore set by real sleeps in hold. Each test logs in a fresh
 * account through ProfileTest's helpers and holds the record button for a set time. It then checks
 * playback, upload or refusal, and reads the stored greeting back from the server. A logout before
 * and after each test keeps sessions from carrying over.
 */
package com.zenbefen.android.main;

import static com.zenbefen.android.main.AppRun.advance;
import static com.zenbefen.android.main.AppRun.next;
import static com.zenbefen.android.main.AppRun.waitFor;
import static com.zenbefen.android.main.ProfileTest.account;
import static com.zenbefen.android.main.ProfileTest.field;
import static com.zenbefen.android.main.ProfileTest.json;
import static com.zenbefen.android.main.ProfileTest.login;
import static com.zenbefen.android.main.ProfileTest.menu;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenbefen.android.main.activity.MainActivity;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.setting.UploadRecorderActivity;
import com.zenbefen.android.main.util.Util;
import com.zenbefen.android.wakeup.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@Config(shadows = VoiceGreetingTest.Microphone.class)
public class VoiceGreetingTest extends AppTest {

	/** The sound a recorder started on the device writes to its output file. */
	static final byte[] VOICE = "#!AMR\n<voice>".getBytes(StandardCharsets.US_ASCII);

	/**
	 * The device's recorder: writes the sound to the output file when started. Like a device's,
	 * its stop fails when no sound came in yet, right after the start.
	 */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * The output path of the last recording started, which the tests read after hold to
		 * register the file for playback or to check it was deleted.
		 */
		static String file;
		static long started;

		@Implementation
		@Override
		protected void stop() {
			// hold(recorder, 0) releases the button inside this window, so the short-greeting test
			// goes through the failing stop.
			if (System.currentTimeMillis() - started < 100) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}

		@Implementation
		@Override
		protected void start() {
			super.start();
			started = System.currentTimeMillis();
			// The path is kept before the bytes are written, so tests can still find it after the
			// screen deletes the file.
			file = getOutputPath();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(VOICE);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
	}

	@Before
	public void loggedOut() {
		AppRun.loggedOut();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void loggedOutAgain() {
		AppRun.loggedOut();
	}

	@Test
	public void aGreetingRecordedLongEnoughIsPlayedBackAndUploaded() throws Exception {
		account("13970000001", "醒客声");
		MainActivity main = login("13970000001");
		menu(main, R.id.wakeup_man_setting_layout).performClick();
		waitFor(() -> main.findViewById(R.id.wake_sound_setting) != null);
		main.findViewById(R.id.wake_sound_setting).performClick();
		UploadRecorderActivity recorder = next(UploadRecorderActivity.class);
		hold(recorder, 3200);
		View play = recorder.findViewById(R.id.play_recorder_img);
		assertTrue(play.isShown());
		assertFalse(recorder.findViewById(R.id.recorder_img).isShown());

		// Registers the recording as a 3000 ms medium, so the shadow player can prepare it and
		// finish after the clock moves 3000 ms.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Microphone.file), new ShadowMediaPlayer.MediaInfo(3000, 0));
		play.performClick();
		// While the greeting plays, the button shows the stop icon; once the clock moves past its
		// length, it shows the play icon again.
		assertEquals(R.drawable.stop_selector, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());
		advance(3000);
		assertEquals(R.drawable.play_selector, shadowOf(((ImageView) play).getDrawable()).getCreatedFromResId());

		recorder.findViewById(R.id.button1).performClick();
		waitFor(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));
		Intent back = shadowOf(recorder).getNextStartedActivity();
		assertEquals("4", back.getStringExtra("module_id"));
		assertTrue(recorder.isFinishing());
		// The server's copy is checked through the profile's sound_url, not through anything the
		// screen shows.
		String url = field(json("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN), "sound_url");
		try (InputStream in = new URL(url).openStream()) {
			assertArrayEquals(VOICE, in.readAllBytes());
		}
	}

	@Test
	public void aGreetingShorterThanThreeSecondsIsRefused() throws Exception {
		account("13970000002", "醒客短");
		login("13970000002");
		UploadRecorderActivity recorder = AppRun.build(UploadRecorderActivity.class, null).setup().get();
		// A zero-length hold makes stop throw; the screen answers with a toast, deletes the file
		// and keeps its record button, and the profile's sound_url stays empty.
		hold(recorder, 0);
		assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
		assertTrue(recorder.findViewById(R.id.recorder_img).isShown());
		assertFalse(recorder.findViewById(R.id.button_layout).isShown());
		assertFalse(new File(Microphone.file).exists());
		assertEquals("", field(json("wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN), "sound_url"));
	}

	@Test
	public void aGreetingTheServerRefusesIsNotTakenForSent() throws Exception {
		account("13970000003", "醒客拒");
		login("13970000003");
		UploadRecorderActivity recorder = AppRun.build(UploadRecorderActivity.class, null).setup().get();
		hold(recorder, 3200);
		// Logging out on the server invalidates the token, so the upload is refused and the screen
		// stays open.
		json("wake_logout.php?access_token=" + Variable.SETTING_USER_TOKEN);
		recorder.findViewById(R.id.button1).performClick();
		waitFor(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(recorder.isFinishing());
	}

	/**
	 * Holds the record button down for that long by the wall clock, which the screen times the
	 * recording by, then lets it go. The looper is not run meanwhile: the ripples shown while the
	 * button is held repeat forever, and Robolectric's looper never gets past such an animation.
	 */
	static void hold(UploadRecorderActivity recorder, long millis) throws InterruptedException {
		View button = recorder.findViewById(R.id.recorder_img);
		// Both events share one down time. The gap between them is a real sleep, because the
		// screen measures the recording by the wall clock.
		long down = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 50, 50, 0));
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 50, 50, 0));
		advance(1000);
	}
}
