/*
 * Base class for the UI tests. Before each test it points the app's host properties at this
 * sandbox's server; after each it waits for pending answers and closes the screens the test built.
 */
package com.zenbefen.android.main;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test class's base: the app's setting points at this sandbox's server stand-in, and after a
 * test the answers to its requests arrive while its app is up, then its screens are closed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void server() {
		AppRun.server();
	}

	@After
	public void closeScreens() {
		AppRun.closeScreens();
	}
}
