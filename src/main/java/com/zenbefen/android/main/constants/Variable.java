/*
 * Serves as the app's global context. Screens read location, list filters, screen metrics and the
 * logged-in user straight from these fields instead of passing them around. Nothing here is saved
 * or guarded, so the values last only as long as the process and start from these defaults again
 * when it restarts.
 */
package com.zenbefen.android.main.constants;

/**
 * Settings and state shared by the whole process. Everything here is static and mutable: the
 * settings are filled by SystemPropertyUtil and ScreenUtil at start-up, the user fields by
 * Util.saveUserInfo, and they are emptied again by Util.clearUserInfo.
 */
public class Variable {

	public static boolean IS_DEBUG = false;
	
	/**
	 * Database name and version, read by SystemPropertyUtil (or JPushReceiver) from the raw
	 * "system" properties. An empty name means they are not loaded yet.
	 */
	public static String DATABASE_NAME = "";
	/**
	 * Stays 1 until the properties have been read.
	 */
	public static int DATABASE_VERSION = 1;
	
	public static String APP_VERSION_NAME = "";
	
	/**
	 * Set by InitUtil.initAppUpdate: true on the first run of a fresh install or of a new version.
	 */
	public static boolean IS_FIRST_OPEN = false;
	public static boolean IS_RECEIVE_NOTIFY = true;
	public static boolean RECOMMENDAPPS_OPEN = false;

	/**
	 * Screen size in pixels and the display density (for example 720, 1280 and 2.0). A WIDTH of 0
	 * means ScreenUtil.initScreenProperties has not run yet.
	 */
	public static int WIDTH = 0;
	public static int HEIGHT = 0;
	/**
	 * Stays 1.0 until the screen properties load, so any size computed from it before then comes
	 * out at scale 1.
	 */
	public static float DESITY = 1.0f;
	
	/**
	 * Folder of the downloaded start-up ad (ad.png), set by InitUtil.init; ends with "/".
	 */
	public static String AD_PATH = "";
	/**
	 * Folder on the external storage where pictures are saved for the user, set by
	 * SystemPropertyUtil; ends with "/".
	 */
	public static String FILE_PATH = "";
	
	public static String LAT = "";// 纬度
	public static String LNG = "";// 经度
	
	/**
	 * Filters of the wake-man list: SELECT_SEX is "m", "w" or "m,w" (不限), SELECT_TIME a service
	 * section id, "" for no limit.
	 */
	public static String SELECT_SEX = "m,w";
	public static String SELECT_TIME = "";

	// 当前登录用户，未登录时为空
	public static String SETTING_USER_TOKEN = "";
	public static String SETTING_USER_ID = "";
	public static String SETTING_USER_NAME = "";
	public static String SETTING_USER_MOBILE = "";
	public static String SETTING_USER_AVATAR = "";
	/**
	 * "1" when the user is a wake man (醒客).
	 */
	public static String SETTING_IS_WAKE = "";
	public static String PHOTO_DATA = "";// 相册
	/**
	 * Held as a string like the other user fields, so callers parse it before doing any
	 * arithmetic.
	 */
	public static String BEIKE = "";// 贝壳币数量
	
	/**
	 * Balance in fen, the mall url and the minimum cash-out score, from the wake-up log. SCORE
	 * stays empty until that log has been loaded.
	 */
	public static String SCORE = "";
	public static String MALL_URL = "";
	public static String MIN_EXCHANGE_BEIKE = "";
}
