package com.zenbefen.android.main;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Each test class's base: after a test, the answers to its requests arrive while its app is up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@After
	public void settle() {
		AppRun.settle();
	}
}
