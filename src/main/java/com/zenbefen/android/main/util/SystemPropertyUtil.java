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
	 * JVM system property that, when set, replaces the file's api_host, so a run or a test can
	 * point the app at another server.
	 */
	private static final String API_HOST_PROPERTY = "wakeup.api_host";

	/**
	 * Reads the settings file and sets Constants.API_HOST, the database name and version, the
	 * debug flag and the picture folder, then the app's version name. sf may be null; when given,
	 * the last saved location is restored into Variable.LAT and LNG.
	 */
	public static void initSystemProperties(Context context, SharedPreferenceService sf) {
		InputStream is = context.getResources().openRawResource(R.raw.system);
		Properties properties = new Properties();
		try {
			properties.load(is);
			Constants.API_HOST = properties.getProperty("api_host", "");
			Variable.IS_DEBUG = Boolean.parseBoolean(properties.getProperty("debug", "false"));
			Variable.DATABASE_NAME = properties.getProperty("dbname");
			Variable.DATABASE_VERSION = Integer.parseInt(properties.getProperty("dbversion", "1"));
			Variable.FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"
					+ properties.getProperty("file_dir", "wakeup") + "/";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Util.closeStream(is);
		}
		String host = System.getProperty(API_HOST_PROPERTY);
		if (host != null && host.length() > 0) {
			Constants.API_HOST = host;
		}

		Variable.APP_VERSION_NAME = Util.getVersionName(context);

		if (sf != null) {
			Variable.LAT = sf.get(Constants.LAT_KEY, Constants.DEFAULT_LAT);
			Variable.LNG = sf.get(Constants.LNG_KEY, Constants.DEFAULT_LNG);
		}
	}
}
