/*
 * Runs the app's startup work. It sets the ad directory path, loads system and screen properties,
 * and decides whether this is the first launch of the installed version. It then restores and
 * refreshes the logged-in user, registers push alias and tags, reads an online config flag and
 * reports device details to the server. The shared state lives in static fields of Variable, so
 * the call order matters: initAppUpdate must set IS_FIRST_OPEN before initJpush and
 * initMobile_client read it. The user refresh and the client report are asynchronous GETs whose
 * results arrive after init returns.
 */
package com.zenbefen.android.main.util;

import android.app.Notification;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.wakeup.R;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.http.AsyncHttpClient;
import net.tsz.afinal.http.AsyncHttpResponseHandler;

import org.json.JSONObject;

/*
 * 初始化相关
 */
public class InitUtil
{

	public static void init( Context context )
	{
		// getDir mode 0 is MODE_PRIVATE, and the trailing slash lets callers append file names
		// directly.
		Variable.AD_PATH = context.getDir( "ad", 0 ).getAbsolutePath() + "/";

		SharedPreferenceService sf = SharedPreferenceService.getInstance( context );

		SystemPropertyUtil.initSystemProperties( context, sf );

		ScreenUtil.initScreenProperties( context );

		initAppUpdate( context, sf );

		initUser( context );// 根据保存的登录信息重新登录

		initJpush( context, sf );// 极光推送初始化

		initUmeng( context );// 友盟

		initMobile_client( context, sf );
	}

	/**
	 * Builds a query from app and device fields, each URL-encoded as UTF-8, and fires a GET to
	 * mobile_client.php; the response is only logged.
	 */
	public static void initMobile_client( final Context context, SharedPreferenceService sf )
	{
		Map<String, String> map = new HashMap<String, String>();
		// Each field has its own try, so a failing getter just leaves its key out and the other
		// fields are still sent.
		try
		{
			map.put( "system", Util.enCodeUtf8( Util.getSystem() ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "program_name", Util.enCodeUtf8( Util.getProgramName( context ) ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "types", Util.enCodeUtf8( Util.getTypes() ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "debug", Util.enCodeUtf8( Util.getDebug() ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "program_version", Util.enCodeUtf8( Util.getVersionName( context ) ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "device_token", Util.enCodeUtf8( Util.getDeviceToken( context ) ) );
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}

		try
		{
			// LNG and LAT are sent as Variable holds them at call time.
			map.put( "long", Util.enCodeUtf8( Variable.LNG ) );// 经度
		}
		catch ( UnsupportedEncodingException e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "lat", Util.enCodeUtf8( Variable.LAT ) );// 纬度
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}

		try
		{
			map.put( "imei", Util.enCodeUtf8( Util.getIMEI( context ) ) );// imei
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}
		try
		{
			map.put( "iccid", Util.enCodeUtf8( Util.getICCID( context ) ) );// iccid
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}

		// The insta key is sent only on the first open of this version; on other launches it is
		// absent rather than zero.
		if ( Variable.IS_FIRST_OPEN )
		{
			try
			{
				map.put( "insta", Util.enCodeUtf8( "1" ) );// 首次安装
			}
			catch ( Exception e1 )
			{
				e1.printStackTrace();
			}
		}
		try
		{
			map.put( "phone_num", Util.enCodeUtf8( Util.getPhoneNum( context ) ) );// 手机号
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}

		try
		{
			map.put( "umeng_channel", Util.enCodeUtf8( context.getResources().getString( R.string.umeng_channel ) ) );// 友盟渠道
		}
		catch ( Exception e1 )
		{
			e1.printStackTrace();
		}

		try
		{
			// Errors while building the URL or starting the request are caught and logged, so
			// startup continues.
			String url = Util.getUrl( "mobile_client.php", map );
			Util.i( "初始化mobile_client : " + url );
			AsyncHttpClient http = new AsyncHttpClient();
			http.get( url, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess( String t, String url )
				{
					super.onSuccess( t, url );
					Util.i( "初始化mobili_client success : " + t );
				}

				@Override
				public void onFailure( Throwable t, String strMsg, String url )
				{
					super.onFailure( t, strMsg, url );
					Util.e( "初始化mobili_client error : " + strMsg );
				}
			} );
		}
		catch ( Exception e )
		{
			Util.e( "初始化mobili_client error : " + e );
		}
	}

	/**
	 * Reads the online config param android_apps as JSON; the flag becomes true only when its open
	 * value is the string 1.
	 */
	private static void initUmeng( Context context )
	{
		String apps = MobclickAgent.getConfigParams( context, "android_apps" );
		// The flag is reset first, so an empty value, a missing key, another value or a parse
		// error all leave it false.
		Variable.RECOMMENDAPPS_OPEN = false;
		if ( !TextUtils.isEmpty( apps ) )
		{
			try
			{
				JSONObject obj = new JSONObject( apps );
				if ( obj.has( "open" ) && obj.getString( "open" ).equals( "1" ) )
				{
					Variable.RECOMMENDAPPS_OPEN = true;
				}
			}
			catch ( Exception e )
			{
			}
		}
	}

	/**
	 * Loads the stored user and saves it again. If a token exists, it asks the server for the
	 * current user: a valid reply overwrites the local copy, and an error reply clears it.
	 */
	private static void initUser( final Context context )
	{
		try
		{
			final FinalDb fdb = FinalDb.create( context, Variable.DATABASE_NAME, Variable.IS_DEBUG, Variable.DATABASE_VERSION, new FinalDb.DbUpdateListener()
			{
				@Override
				public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
				{
				}
			} );

			UserBean bean = Util.getUserInfo( fdb );
			if ( bean != null )// 数据库里有user信息，先刷新出来
			{
				// The stored bean is saved with false here, and the server result later with true.
				Util.saveUserInfo( fdb, bean, false );
			}

			if ( !TextUtils.isEmpty( Variable.SETTING_USER_TOKEN ) )
			{
				String url = Util.getUrl( "wake_current_user.php?access_token=" + Variable.SETTING_USER_TOKEN, null );

				AsyncHttpClient http = new AsyncHttpClient();
				http.get( url, new AsyncHttpResponseHandler()
				{
					@Override
					public void onSuccess( String t )
					{
						if ( !TextUtils.isEmpty( t ) )
						{
							// A body containing ErrorCode or ErrorText is treated as an invalid
							// session, and the local user is cleared; any other non-empty body is
							// parsed.
							if ( !t.contains( "ErrorCode" ) && !t.contains( "ErrorText" ) )
							{
								UserBean bean = JsonUtil.getUserLoginInfo( t );
								if ( bean != null )// 服务器上有数据再覆盖
								{
									Util.saveUserInfo( fdb, bean, true );

									SharedPreferenceService sharedPreferenceService = SharedPreferenceService.getInstance( context );
									String data = sharedPreferenceService.get( "get_image_sort_url", "" );
									// The photo order preference is seeded only when it is empty,
									// so an order that is already saved is never overwritten here.
									if ( TextUtils.isEmpty( data ) )
									{
										List<PhotoBean> list = JsonUtil.getImageList( bean.getPhoto_data() );
										StringBuilder builder = new StringBuilder();
										if ( list != null && list.size() > 0 )
										{
											for ( PhotoBean photoBean : list )
											{
												if ( !TextUtils.isEmpty( photoBean.getId() ) )
												{
													// Empty ids are skipped; for ids 3 and 7 the builder
													// holds 3,7, and the trailing comma is cut before
													// saving, giving 3,7.
													builder.append( photoBean.getId() + "," );
												}
											}
											// 去掉末尾的逗号
											sharedPreferenceService.put( "get_image_sort_url", builder.length() > 0 ? builder.substring( 0, builder.length() - 1 ) : "" );
										}
										else
										{
											sharedPreferenceService.put( "get_image_sort_url", "" );
										}
									}
								}
							}
							else
							{
								Util.clearUserInfo( context, fdb );
							}
						}
					}

					// A network failure changes nothing, so the locally stored user stays in
					// place.
					@Override
					public void onFailure( Throwable t, String strMsg )
					{
						super.onFailure( t, strMsg );
					}
				} );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Uses the device token as the push alias and the build type, IMEI, ICCID and a fixed 1_0 as
	 * tags.
	 */
	private static void initJpush( Context context, SharedPreferenceService sf )
	{
		// 初始化极光推送组件默认参数
		String debugOrRelease = "debug";
		if ( !Variable.IS_DEBUG )
		{
			debugOrRelease = "release";
		}
		Util.i( "init", "该版本是：" + debugOrRelease );

		String iccid = Util.getICCID( context );
		String imei = Util.getIMEI( context );
		if ( TextUtils.isEmpty( iccid ) )
		{
			iccid = "00000000000000000000";
		}
		String[] sArray = { debugOrRelease, imei, iccid, "1_0" };
		// LinkedHashSet keeps the tag order and drops duplicates.
		Set<String> tagSet = new LinkedHashSet<String>();
		try
		{
			for ( String sTagItme : sArray )
			{
				// If any tag fails the pattern, the method returns at once: no alias or tags are
				// set, the notification builder isn't installed and IS_RECEIVE_NOTIFY is not read.
				if ( !isValidTagAndAlias( sTagItme ) )
				{
					return;
				}
				tagSet.add( sTagItme );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		JPushInterface.setAliasAndTags( context, Util.getDeviceToken( context ), tagSet );

		// The notification builder is configured only on the first open of this version.
		if ( Variable.IS_FIRST_OPEN )// 首次才进行初始化
		{
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder( context );
			builder.statusBarDrawable = com.enrique.stackblur.R.drawable.ic_launcher;
			builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;
			builder.notificationDefaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

			JPushInterface.setDefaultPushNotificationBuilder( builder );
		}

		// Defaults to true when the preference was never written.
		Variable.IS_RECEIVE_NOTIFY = sf.get( "is_receive_notify", true );
	}

	/**
	 * Matches strings made only of CJK ideographs in U+4E00 to U+9FA5, digits, ASCII letters,
	 * underscore and hyphen; because of {0,}, an empty string also passes.
	 */
	public static boolean isValidTagAndAlias( String s )
	{
		Pattern p = Pattern.compile( "^[\u4E00-\u9FA50-9a-zA-Z_-]{0,}$" );
		Matcher m = p.matcher( s );
		return m.matches();
	}

	/**
	 * Registers a callback that writes a fix into Variable and preferences as decimal-degree
	 * strings, then stops the location service; failure is ignored.
	 */
	private static void initLocation( Context context, final SharedPreferenceService sf )
	{
		final LocationManager locationManager = new LocationManager( context );
		locationManager.setmLocationCallBack( new LocationManager.LocationCallBack()
		{
			@Override
			public void locationFailure()
			{
			}

			@Override
			public void getLocationInfo( GeoPoint point, String address, String cityName )
			{
				// Coordinates arrive in millionths of a degree, so 39915000 / 10^6 gives "39.915".
				Variable.LAT = Double.toString( point.getLatitudeE6() / Math.pow( 10, 6 ) );
				Variable.LNG = Double.toString( point.getLongitudeE6() / Math.pow( 10, 6 ) );

				sf.put( "latitude", Variable.LAT );
				sf.put( "longitude", Variable.LNG );

				sf.put( "current_city", cityName );

				locationManager.stopLocationService();
			}
		} );
	}

	/**
	 * 版本更新时的更新属性
	 * 
	 * @param context
	 * @param sf
	 */
	private static void initAppUpdate( Context context, SharedPreferenceService sf )
	{
		// The default 0.0.0 makes a fresh install count as a first open; storing the current name
		// means later launches of the same version see false.
		String versionName = sf.get( "APP_VERSION_NAME", "0.0.0" );
		if ( !versionName.equals( Variable.APP_VERSION_NAME ) )
		{
			Variable.IS_FIRST_OPEN = true;
			sf.put( "APP_VERSION_NAME", Variable.APP_VERSION_NAME );
		}
		else
		{
			Variable.IS_FIRST_OPEN = false;
		}
	}
}
