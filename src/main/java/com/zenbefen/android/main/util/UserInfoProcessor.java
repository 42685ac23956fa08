/*
 * Sends one user-setting change at a time to the server. Each public startSync or startUser method
 * passes its value with a fixed type code to requestModifyUserInfo. That method maps the code to
 * one form field, turns the pay and task-count values into option codes, and posts the form
 * asynchronously to wake_setting_items.php with Variable.SETTING_USER_TOKEN as access_token. One
 * HTTP client is created on the first call and kept in a static field for every later call. The
 * response handlers have empty bodies, so success and failure produce no effect here.
 */
package com.zenbefen.android.main.util;

import android.text.TextUtils;

import com.zenbefen.android.main.constants.Variable;

import net.tsz.afinal.http.AsyncHttpClient;
import net.tsz.afinal.http.AsyncHttpResponseHandler;
import net.tsz.afinal.http.RequestParams;

public class UserInfoProcessor {
	/**
	 * Null until the first request, then reused by every later request.
	 */
	private static AsyncHttpClient http;

	/*设置更改用户姓名*/
	public static void startSyncUserName(String userName) {
		requestModifyUserInfo(1, userName);
	}

	/*设置更改用户性别*/
	public static void startSyncUserSex(String sex) {
		requestModifyUserInfo(2, sex);
	}

	/*设置更改用户简介*/
	public static void startSyncUserBrief(String brief) {
		requestModifyUserInfo(3, brief);
	}

	/*设置更改--交通费*/
	public static void startSyncPayType(String pay_type) {
		requestModifyUserInfo(4, pay_type);
	}

	/*设置更改--最大允许接收贝壳数*/
	public static void startSyncAllowBeike(String allow_beike_num) {
		requestModifyUserInfo(5, allow_beike_num);
	}

	/*设置更改--服务日期*/
	public static void startSyncServiceDate(String date) {
		requestModifyUserInfo(6, date);
	}

	/*设置更改--服务时间*/
	public static void startSyncServiceTime(String time) {
		requestModifyUserInfo(7, time);
	}

	/*设置更改--用户头像*/
	public static void startUserPhotos(String data) {
		requestModifyUserInfo(8, data);
	}

	/*
	 * 供应商设置提交更改个人信息
	 * 
	 * type: 1 用户名 2 性别 3 简介 4 交通费 5 每日最多接收贝壳任务数
	 * 6 服务日期 7 服务时间(开始,结束) 8 material_sort_id
	 */
	private static void requestModifyUserInfo(int type, String data) {
		try {
			if (http == null) {
				http = new AsyncHttpClient();
			}
			RequestParams map = new RequestParams();
			switch (type) {
			case 1:
				map.put("username", data);
				break;
			case 2:
				map.put("sex", data);
				break;
			case 3:
				map.put("brief", data);
				break;
			case 4:
				// 交通费 200->1 500->2 1000->3
				try {
					// A number other than 200, 500 or 1000 adds no pay_type field at all. Null or
					// non-numeric input, such as "abc", is caught below and sends an empty
					// pay_type.
					switch (Integer.parseInt(data)) {
					case 200:
						map.put("pay_type", "1");
						break;
					case 500:
						map.put("pay_type", "2");
						break;
					case 1000:
						map.put("pay_type", "3");
						break;
					default:
						break;
					}
				} catch (Exception e) {
					map.put("pay_type", "");
				}

				break;
			case 5:
				// 最多3个->1 最多10个->2 最多50个->3
				if (!TextUtils.isEmpty(data)) {
					try {
						switch (Integer.parseInt(data)) {
						case 3:
							map.put("allow_beike_num", "1");
							break;
						case 10:
							map.put("allow_beike_num", "2");
							break;
						case 50:
							map.put("allow_beike_num", "3");
							break;
						default:
							break;
						}
					} catch (Exception e) {
						map.put("allow_beike_num", "-1");
					}
				} else {
					map.put("allow_beike_num", "");
				}

				break;
			case 6:
				map.put("service_date", data);
				break;
			case 7:
				// Expects "start,end". For example, "09:00,18:00" sends service_stime 09:00 and
				// service_etime 18:00. A value with no comma throws ArrayIndexOutOfBoundsException
				// out of this method.
				String[] times = data.split(",");
				map.put("service_stime", times[0]);
				map.put("service_etime", times[1]);
				break;
			case 8:
				map.put("material_sort_id", data);
				break;
			default:
				break;
			}
			// The token travels in the query string, while the changed field travels in the POST
			// body.
			String url = Util.getUrl("wake_setting_items.php?access_token="
					+ Variable.SETTING_USER_TOKEN, null);
			http.post(url, map, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
				}

				@Override
				public void onFailure(Throwable error) {
				}
			});
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}
}
