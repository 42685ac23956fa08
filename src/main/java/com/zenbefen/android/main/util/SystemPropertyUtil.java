/*
 * Loads the app's shipped settings into the static Constants and Variable fields at startup. It
 * has to run before any request url or database name is built from them. The file is read once
 * from the raw resource, server addresses may be overridden through host, and the stream is always
 * closed.
 */
package com.zenbefen.android.main.util;

import android.content.Context;
import android.os.Environment;

import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;

import java.io.InputStream;
import java.util.Properties;

/**
 * 系统配置: the settings shipped with the app in res/raw/system.properties.
 */
public class SystemPropertyUtil {

	/**
	 * Reads the settings file and sets Constants.API_HOST and SINA_API_HOST, the database name and
	 * version, the debug flag and the picture folder, then the app's version name. sf may be null;
	 * when given, the last saved location is restored into Variable.LAT and LNG.
	 */
	public static void initSystemProperties(Context context, SharedPreferenceService sf) {
		// openRawResource is outside the try, so a missing resource throws to the caller instead
		// of being logged.
		InputStream is = context.getResources().openRawResource(R.raw.system);
		Properties properties = new Properties();
		try {
			// A failure at any step below leaves the later fields unset; for example, a
			// non-numeric dbversion stops FILE_PATH from being set.
			properties.load(is);
			Constants.API_HOST = host(properties, "api_host");
			Constants.SINA_API_HOST = host(properties, "weibo_api_host");
			// parseBoolean is true only for "true", in any letter case, so any other text means
			// not debug.
			Variable.IS_DEBUG = Boolean.parseBoolean(properties.getProperty("debug", "false"));
			Variable.DATABASE_NAME = properties.getProperty("dbname");
			// dbversion defaults to 1 when missing; non-numeric text throws and is logged.
			Variable.DATABASE_VERSION = Integer.parseInt(properties.getProperty("dbversion", "1"));
			// FILE_PATH always ends with a slash: the external storage root plus "/wakeup/" with
			// the default folder.
			Variable.FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ properties.getProperty("file_dir", "wakeup") + "/";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeStream(is);
		}
		// Placed outside the try so the version name is set even when the file fails to load.
		Variable.APP_VERSION_NAME = Util.getVersionName(context);

		// Falls back to DEFAULT_LAT and DEFAULT_LNG when no location was saved yet.
		if (sf != null) {
			Variable.LAT = sf.get(Constants.LAT_KEY, Constants.DEFAULT_LAT);
			Variable.LNG = sf.get(Constants.LNG_KEY, Constants.DEFAULT_LNG);
		}
	}

	/**
	 * The server address the file names under key; the JVM system property "wakeup." + key
	 * replaces it when set, so a run or a test can point the app at another server.
	 */
	private static String host(Properties properties, String key) {
		String host = System.getProperty("wakeup." + key);
		// An empty override is ignored in favour of the file. A key missing from both gives "",
		// which makes every url built on it relative.
		return host != null && host.length() > 0 ? host : properties.getProperty(key, "");
	}
}
