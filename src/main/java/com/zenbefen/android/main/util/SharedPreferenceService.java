/*
 * Offers typed get and put over one private preferences file, reached through a lazily made
 * instance bound to the application context. Every put commits at once, so the value is on disk
 * when put returns.
 */
package com.zenbefen.android.main.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地配置存储: one preferences file for the whole app, reached through a single instance.
 */
public class SharedPreferenceService {
	private static final String PREFERENCE_NAME = "wakeup_setting";

	private static SharedPreferenceService mInstance;
	private SharedPreferences sp;
	/**
	 * Kept so getInstance can tell whether the cached instance belongs to the current application.
	 */
	private Context appContext;

	private SharedPreferenceService(Context context) {
		appContext = context.getApplicationContext();
		// MODE_PRIVATE keeps the file readable by this app only.
		sp = appContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The instance is made on the first call and kept for the application it was made for (a host
	 * that makes a new application in the same process gets a new one).
	 */
	public static synchronized SharedPreferenceService getInstance(Context context) {
		// synchronized on the class so two threads calling first cannot both create an instance.
		if (mInstance == null || mInstance.appContext != context.getApplicationContext()) {
			mInstance = new SharedPreferenceService(context);
		}
		return mInstance;
	}

	public String get(String key, String defValue) {
		return sp.getString(key, defValue);
	}

	public boolean get(String key, boolean defValue) {
		return sp.getBoolean(key, defValue);
	}

	public void put(String key, String value) {
		// commit writes synchronously on the calling thread, so each put from the main thread
		// costs a disk write.
		sp.edit().putString(key, value).commit();
	}

	public void put(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}
}
