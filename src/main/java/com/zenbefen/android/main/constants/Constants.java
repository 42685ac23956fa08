/*
 * Holds app-wide keys and settings as static fields: Intent-extra and preference key names, the
 * numbered module ids passed under MODULE_ID, UI tuning numbers, and sign-in settings for several
 * social platforms. Fields without final can be reassigned at runtime, so readers see whatever
 * value was last stored. Final fields are compile-time constants that the compiler copies into
 * each caller.
 */
package com.zenbefen.android.main.constants;

public class Constants {
	public static String APP_NAME = "叫醒";
	
    public static final String SETTING_TOKEN_DB = "setting_token_db";
    /**
     * Intent-extra key under which the guide passes one of the numbered module ids below to
     * MainActivity.
     */
    public static final String MODULE_ID = "module_id";
	/**
	 * Module ids are compared as strings "1" through "7" and each is distinct, so a receiver can
	 * tell the modules apart.
	 */
	public static String SELECT_WAKEUP_MAN = "1";
	public static String BE_WAKEUP_HISTORY = "2";
	public static String MY_SETTING = "3";
	public static String WAKEUP_HISTORY = "4";
	public static String WAKEUP_MESSAGE = "5";
	public static String WAKEUP_MAN_SETTING = "6";
	public static String BECOME_WAKEUP_MAN = "7";
	
	public static final String CURRENT_CITY = "current_city";

	public static final String INDEX = "index";
	
	public static final float HOME_SCALE = 0.8f;
	public static final int LEFT_RIGHT_DISTANCE=200;
	public static final int DETAULT_COUNT = 1;

	public static final int ANIM_DURATION = 150;
	public static String GET_SELECT_DATE = "get_select_date";
	public static String GET_SELECT_TIME = "get_select_time";
	public static String GET_SELECT_TIME2 = "get_select_time2";
	public static String GET_SELECT_SEX = "get_select_sex";

	public static String API_HOST = "";
	public static String APP_KEY = "";
	public static String APP_ID = "";
	
	public static final String LAT_KEY = "latitude";
	public static final String LNG_KEY = "longitude";
	public static final String DEFAULT_LAT = "";
	public static final String DEFAULT_LNG = "";
	
	/**
	 * JSON array of three value/text pairs with values 1, 2 and 3, giving a default list of
	 * complaint reasons.
	 */
	public static String COMPLAIN_DEFAULT_DATA = "[{\"value\":1,\"text\":\"骂人\"},{\"value\":2,\"text\":\"做推销\"},{\"value\":3,\"text\":\"更恶劣的原因\"}]";
	
	public static String SINA_SUNSUMER_KEY = "YOUR_SINA_APP_KEY";	
	public static String SINA_REDIRECT_URL = "http://auth.example/callback/callback.php";
	/** 新浪微博 API 的地址，以 "/" 结尾；由 res/raw/system.properties 的 weibo_api_host 设置。 */
	public static String SINA_API_HOST = "";
	/**
	 * Requested permission scopes joined into one comma-separated string with no spaces, so each
	 * concatenated piece must keep its trailing comma at the break.
	 */
	public static String SCOPE = "email,direct_messages_read,direct_messages_write,"
			+ "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
			+ "follow_app_official_microblog,invitation_write";
	public static String TENCENT_SUNSUMER_KEY = "";
	public static String TENCENT_REDIRECT_URL = "";
	public static String TENCENT_APP_SECRET = "";
	public static String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";
	public static String RENREN_API_KEY = "";
	public static String RENREN_SECRET_KEY = "";
	public static String RENREN_APP_ID = "";
	public static String TENCENT_ZONE_APP_ID = "";
	public static String TENCENT_ZONE_APP_KEY = "";
	
	public static final String IS_REVEIVE_NOTIFY = "is_receive_notify";
	
	public static final String CITY_URL = "city_url";
	public static final String GET_IMAGE_SORT_URL = "get_image_sort_url";
	
	
	public static final String CONTENT_TEXT_SIZE_LEVEL = "content_text_size_level";
}
