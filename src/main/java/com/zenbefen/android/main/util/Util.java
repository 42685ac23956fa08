/*
 * Shared static helpers for building server and image urls and for keeping the logged-in user in
 * FinalDb and in Variable. It also caches server answers by url, maps module ids to fragments,
 * closes a flow of activities, reads device and time values, and sizes and writes bitmaps. Much of
 * it depends on state set elsewhere first. SystemPropertyUtil and ScreenUtil must fill API_HOST
 * and WIDTH before urls are built, and MainApplication must exist before isConnected is called.
 */
package com.zenbefen.android.main.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenbefen.android.main.activity.MainApplication;
import com.zenbefen.android.main.base.BaseFragment;
import com.zenbefen.android.main.bean.DBDetailBean;
import com.zenbefen.android.main.bean.DBListBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.constants.Constants;
import com.zenbefen.android.main.constants.Variable;
import com.zenbefen.android.main.home.HomeFragment;
import com.zenbefen.android.main.notice.WakeUpMessageFragment;
import com.zenbefen.android.main.recoder.BeWakeUpHistoryFragment;
import com.zenbefen.android.main.recoder.WakeUpHistoryFragment;
import com.zenbefen.android.main.setting.MySettingFragment;
import com.zenbefen.android.main.setting.WakeUpRuleFragment;
import com.zenbefen.android.main.setting.WakeUpSettingFragment;
import com.zenbefen.android.wakeup.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.tsz.afinal.FinalDb;

/**
 * 工具类
 */
public class Util {
	/**
	 * Default log tag for i(msg) and e(msg).
	 */
	private static final String TAG = "WakeUp";

	/**
	 * Screens of a flow that is closed as a whole (register, cash-out, ...): each adds itself
	 * with addActivityToList, and clearActivity finishes them all.
	 */
	private static List<Activity> activityList = new ArrayList<Activity>();

	/*
	 * 接口地址
	 */

	/**
	 * The address of a server page: Constants.API_HOST + path, then the params as key=value
	 * pairs joined with "&", after "?" or, when path already holds a query, after "&". The values
	 * are put in as they are given, so a caller encodes them first where needed (InitUtil does
	 * with enCodeUtf8). A null or empty map adds nothing. For example "wake_detail.php?uid=3"
	 * with no map gives API_HOST + "wake_detail.php?uid=3".
	 */
	public static String getUrl(String path, Map<String, String> params) {
		// API_HOST is prefixed as it is, so it must end with the separator that path expects.
		StringBuilder url = new StringBuilder(Constants.API_HOST + path);
		if (params != null && !params.isEmpty()) {
			// With params {"uid":"3"}, "list.php" gives API_HOST + "list.php?uid=3", while
			// "list.php?p=1" gives API_HOST + "list.php?p=1&uid=3".
			url.append(path.contains("?") ? "&" : "?");
			boolean first = true;
			// Pairs follow the map's iteration order, so pass a LinkedHashMap when the order
			// matters.
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (!first) {
					url.append("&");
				}
				first = false;
				// A null value is appended as the text "null".
				url.append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		return url.toString();
	}

	public static String enCodeUtf8(String str) throws UnsupportedEncodingException {
		// Spaces become "+" and non-ASCII bytes become %XX, as in form encoding. The checked
		// exception cannot occur for UTF-8 but must still be declared.
		return URLEncoder.encode(str, "UTF-8");
	}

	/**
	 * The picture at url in the size of a thumbnail on this screen (a quarter of its width):
	 * url with width=... added to its query. An empty url is returned as it is.
	 */
	public static String getImageUrlByScreen(String url) {
		// Integer division gives 270 on a 1080-pixel-wide screen. Before ScreenUtil has run, WIDTH
		// is 0 and the url gets width=0.
		return getImageUrlByWidth(url, Variable.WIDTH / 4);
	}

	/**
	 * The picture at url in the full width of this screen, as getImageUrlByScreen.
	 */
	public static String getBigImageUrlByScreen(String url) {
		return getImageUrlByWidth(url, Variable.WIDTH);
	}

	private static String getImageUrlByWidth(String url, int width) {
		if (isEmpty(url)) {
			return url;
		}
		// "a.jpg?v=2" becomes "a.jpg?v=2&width=270", and "a.jpg" becomes "a.jpg?width=270".
		return url + (url.contains("?") ? "&" : "?") + "width=" + width;
	}

	/*
	 * 用户信息
	 */

	/**
	 * The user saved in the database, null when nobody is logged in.
	 */
	public static UserBean getUserInfo(FinalDb fdb) {
		// The first row is taken; saveUserInfo with isSaveDb empties the table before saving,
		// which keeps it to one row.
		List<UserBean> list = fdb.findAll(UserBean.class);
		if (list.size() > 0) {
			return list.get(0);
		}
		return null;
	}

	/**
	 * Makes bean the current user: its token, id, name, phone, avatar, wake-man flag, album and
	 * beike go into Variable. With isSaveDb it also replaces the user saved in the database, as
	 * after a login or an answer of the server; without, the saved user (the one bean was read
	 * from) is updated in place, as when a saved user is restored or a field was edited here.
	 */
	public static void saveUserInfo(FinalDb fdb, UserBean bean, boolean isSaveDb) {
		if (isSaveDb) {
			// Deleting first leaves exactly one user row, which getUserInfo relies on.
			fdb.deleteAll(UserBean.class);
			fdb.save(bean);
		} else {
			fdb.update(bean);
		}
		// Variable mirrors the stored user so screens can read it without the database, and it is
		// set only after the database write.
		Variable.SETTING_USER_TOKEN = bean.getAccess_token();
		Variable.SETTING_USER_ID = bean.getId();
		Variable.SETTING_USER_NAME = bean.getUser_name();
		Variable.SETTING_USER_MOBILE = bean.getTelephone();
		Variable.SETTING_USER_AVATAR = bean.getIndex_pic();
		Variable.SETTING_IS_WAKE = bean.getIs_wake();
		Variable.PHOTO_DATA = bean.getPhoto_data();
		Variable.BEIKE = bean.getBeike_num();
	}

	/**
	 * 退出登录: deletes the saved user, empties the user values of Variable and forgets the order
	 * of the album's photos, which belonged to that user.
	 */
	public static void clearUserInfo(Context context, FinalDb fdb) {
		// fdb may be null, in which case only memory and the preference are cleared.
		if (fdb != null) {
			fdb.deleteAll(UserBean.class);
		}
		Variable.SETTING_USER_TOKEN = "";
		Variable.SETTING_USER_ID = "";
		Variable.SETTING_USER_NAME = "";
		Variable.SETTING_USER_MOBILE = "";
		Variable.SETTING_USER_AVATAR = "";
		Variable.SETTING_IS_WAKE = "";
		Variable.PHOTO_DATA = "";
		Variable.BEIKE = "";
		SharedPreferenceService.getInstance(context).put("get_image_sort_url", "");
	}

	/*
	 * 本地缓存 (DBListBean, DBDetailBean)
	 */

	/**
	 * The cached bean of clazz (DBListBean or DBDetailBean) saved under url, null when there is
	 * none.
	 */
	public static Object find(FinalDb fdb, Class<?> clazz, String url) {
		// Reads the whole table and compares urls in Java, so the cost grows with the cache size,
		// and the first match wins.
		List<?> list = fdb.findAll(clazz);
		for (Object bean : list) {
			String beanUrl = null;
			if (bean instanceof DBListBean) {
				beanUrl = ((DBListBean) bean).getUrl();
			} else if (bean instanceof DBDetailBean) {
				beanUrl = ((DBDetailBean) bean).getUrl();
			}
			// url is the receiver of equals, so a row with a null url never matches, but url
			// itself must not be null.
			if (url.equals(beanUrl)) {
				return bean;
			}
		}
		return null;
	}

	/**
	 * Caches data under url in clazz's table (DBListBean or DBDetailBean), replacing the data
	 * cached there before.
	 */
	public static void save(FinalDb fdb, Class<?> clazz, String data, String url) {
		// Looking up first keeps at most one row per url in each table.
		Object bean = find(fdb, clazz, url);
		// Any clazz other than the two bean classes saves nothing.
		if (clazz == DBListBean.class) {
			if (bean != null) {
				((DBListBean) bean).setData(data);
				fdb.update(bean);
			} else {
				DBListBean item = new DBListBean();
				item.setUrl(url);
				item.setData(data);
				fdb.save(item);
			}
		} else if (clazz == DBDetailBean.class) {
			if (bean != null) {
				((DBDetailBean) bean).setData(data);
				fdb.update(bean);
			} else {
				DBDetailBean item = new DBDetailBean();
				item.setUrl(url);
				item.setData(data);
				fdb.save(item);
			}
		}
	}

	/*
	 * 模块
	 */

	/**
	 * The fragment of a module id, Constants.SELECT_WAKEUP_MAN to BECOME_WAKEUP_MAN ("1" to
	 * "7"); null for any other id.
	 */
	public static BaseFragment getModuleFragment(String module_id) {
		// equals is called on the constant, so a null module_id falls through to null without
		// throwing.
		if (Constants.SELECT_WAKEUP_MAN.equals(module_id)) {
			return new HomeFragment();
		} else if (Constants.BE_WAKEUP_HISTORY.equals(module_id)) {
			return new BeWakeUpHistoryFragment();
		} else if (Constants.MY_SETTING.equals(module_id)) {
			return new MySettingFragment();
		} else if (Constants.WAKEUP_HISTORY.equals(module_id)) {
			return new WakeUpHistoryFragment();
		} else if (Constants.WAKEUP_MESSAGE.equals(module_id)) {
			return new WakeUpMessageFragment();
		} else if (Constants.WAKEUP_MAN_SETTING.equals(module_id)) {
			return new WakeUpSettingFragment();
		} else if (Constants.BECOME_WAKEUP_MAN.equals(module_id)) {
			return new WakeUpRuleFragment();
		}
		return null;
	}

	public static void addActivityToList(Activity activity) {
		// The list holds strong references, so an added activity stays in memory until
		// clearActivity runs.
		activityList.add(activity);
	}

	/**
	 * Finishes every activity added with addActivityToList and empties the list.
	 */
	public static void clearActivity() {
		for (Activity activity : activityList) {
			// Activities already finishing are skipped so finish is not called twice.
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		// Cleared after the loop rather than during it, so the iteration cannot hit a
		// ConcurrentModificationException.
		activityList.clear();
	}

	/*
	 * 设备信息
	 */

	/**
	 * Whether a network connection is up now.
	 */
	public static boolean isConnected() {
		// Uses the application instance, so no context is needed, but MainApplication must already
		// exist.
		ConnectivityManager cm = (ConnectivityManager) MainApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no network, hence the null check.
		return info != null && info.isConnected();
	}

	public static boolean hasStorage() {
		// True only when external storage is mounted read-write; a read-only mount counts as
		// absent.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 系统, for example "Android 15".
	 */
	public static String getSystem() {
		return "Android " + Build.VERSION.RELEASE;
	}

	/**
	 * 机型
	 */
	public static String getTypes() {
		return Build.MODEL;
	}

	public static String getDebug() {
		return Variable.IS_DEBUG ? "1" : "0";
	}

	public static String getProgramName(Context context) {
		return context.getResources().getString(R.string.app_name);
	}

	/**
	 * The versionName of the app, "" when it cannot be read.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * This install's device token, the alias it is pushed to and the device_token the server
	 * keeps with a login: a random id made on the first call and kept in the preferences.
	 */
	public static String getDeviceToken(Context context) {
		SharedPreferenceService sf = SharedPreferenceService.getInstance(context);
		String token = sf.get("device_token", "");
		if (isEmpty(token)) {
			// A UUID without dashes is 32 hex characters. The token changes only when the
			// preferences are cleared, for example by a reinstall.
			token = UUID.randomUUID().toString().replace("-", "");
			sf.put("device_token", token);
		}
		return token;
	}

	/**
	 * The IMEI, "" when the phone does not give it (no permission, no telephony).
	 */
	public static String getIMEI(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			return imei != null ? imei : "";
		} catch (Exception e) {
			// A SecurityException thrown without the phone permission also ends here.
			return "";
		}
	}

	/**
	 * The SIM's ICCID, "" when there is none or it cannot be read.
	 */
	public static String getICCID(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String iccid = tm.getSimSerialNumber();
			return iccid != null ? iccid : "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The SIM's phone number, "" when unknown.
	 */
	public static String getPhoneNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String num = tm.getLine1Number();
			return num != null ? num : "";
		} catch (Exception e) {
			return "";
		}
	}

	/*
	 * 时间
	 */

	/**
	 * A service period of start h1:m1 to end h2:m2 on the same day must last at least 30
	 * minutes; for example 8:05 to 8:35 passes and 8:05 to 8:34 does not.
	 */
	public static boolean checkTime(int h1, int m1, int h2, int m2) {
		// Compares minutes since midnight, so a period crossing midnight, for example 23:50 to
		// 0:30, gives a negative difference and fails.
		return (h2 * 60 + m2) - (h1 * 60 + m1) >= 30;
	}

	/**
	 * A wake time "yyyy-MM-dd HH:mm" must be at least 30 minutes from now; false as well when
	 * it does not parse.
	 */
	public static boolean checkTime(String wakeTime) {
		try {
			// Parsed in the device's default time zone. A new SimpleDateFormat is made per call
			// because one instance cannot be shared between threads.
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(wakeTime);
			// 30 * 60 * 1000 is 1800000 ms, so a time exactly 30 minutes ahead passes.
			return date.getTime() - System.currentTimeMillis() >= 30 * 60 * 1000;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm" for display, "2014-03-05 07:30" -> "03月05日 07:30"; text that does not
	 * parse is returned as it is.
	 */
	public static String convertTimeStyle(String time) {
		try {
			Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
			return new SimpleDateFormat("MM月dd日 HH:mm").format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * The time parsed with format in milliseconds; the current time when it does not parse.
	 */
	public static long getTimeLong(String time, SimpleDateFormat format) {
		try {
			// The caller's format is used directly, so it must not be shared with another thread
			// during the call.
			return format.parse(time).getTime();
		} catch (Exception e) {
			return System.currentTimeMillis();
		}
	}

	/**
	 * A duration in milliseconds as text: 3725000 -> "1小时2分5秒", 65000 -> "1分5秒", 5000 -> "5秒".
	 */
	public static String getRemainTime(long time) {
		// Integer division drops the leftover milliseconds, so 5999 shows as "5秒".
		long second = time / 1000;
		long hour = second / 3600;
		// Minutes come from what is left after whole hours: 3725 s gives 3725 % 3600 = 125, and
		// 125 / 60 = 2.
		long minute = second % 3600 / 60;
		second = second % 60;
		if (hour > 0) {
			return hour + "小时" + minute + "分" + second + "秒";
		} else if (minute > 0) {
			return minute + "分" + second + "秒";
		}
		return second + "秒";
	}

	/*
	 * 图片
	 */

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 +
		// 0.5 = 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * A picture read from a stream, in RGB_565 to spare memory; the stream is left open.
	 */
	public static Bitmap getBackgroundResouceBitMap(InputStream is) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeStream(is, null, opt);
	}

	/**
	 * The picture file at filePath, scaled down by a power of two until it fits 480 x 800.
	 */
	public static Bitmap getSmallBitmap(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled, so no full-size
		// bitmap is ever allocated.
		BitmapFactory.decodeFile(filePath, options);
		// The target is 480 wide and 800 high.
		options.inSampleSize = calculateInSampleSize(options, 480, 800);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int height = options.outHeight;
		int width = options.outWidth;
		int inSampleSize = 1;
		// Doubles while both halved sides still reach the target. A 2000 x 3000 picture gives 2,
		// because 1000 x 1500 still meets 480 x 800 while the next halving to 500 x 750 fails on
		// height.
		while (height / (inSampleSize * 2) >= reqHeight && width / (inSampleSize * 2) >= reqWidth) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	/**
	 * Writes the bitmap as a PNG to the file fileName; a failure is only logged.
	 */
	public static void savePic(Bitmap bitmap, String fileName) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(fileName);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStream(fos);
		}
	}

	/**
	 * The bitmap as PNG bytes; with needRecycle the bitmap is recycled afterwards.
	 */
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycled only after compress has written every byte. The caller must not draw bmp
			// afterwards.
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		closeStream(output);
		return result;
	}

	/*
	 * 其它
	 */

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Closes the stream, if any, ignoring a failure to close.
	 */
	public static void closeStream(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the mail app on a new mail to email. The app gives no subject or body (null).
	 */
	public static void sendEmail(Context context, String email, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the mail app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Opens the SMS app on a new message to tel. The app gives no body (null).
	 */
	public static void sendMsg(Context context, String tel, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + tel));
		// Same flag as sendEmail, so any context can open the SMS app.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/*
	 * 日志
	 */

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
