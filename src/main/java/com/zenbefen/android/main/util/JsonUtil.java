/*
 * Turns the server's JSON answers into the app's beans. Each public getter parses the text once
 * and fills one bean per object through parseJsonBykey and getPicUrl. getWakeMan holds the
 * user-object mapping shared by the list, detail and task getters, while getUserLoginInfo keeps
 * its own copy for UserBean. Nothing is cached, so every call parses afresh and returns new beans.
 */
package com.zenbefen.android.main.util;

import com.zenbefen.android.main.bean.ComplainBean;
import com.zenbefen.android.main.bean.ContentBean;
import com.zenbefen.android.main.bean.ErrorBean;
import com.zenbefen.android.main.bean.MessageBean;
import com.zenbefen.android.main.bean.NoticeBean;
import com.zenbefen.android.main.bean.PhotoBean;
import com.zenbefen.android.main.bean.UserBean;
import com.zenbefen.android.main.bean.WakeManBean;
import com.zenbefen.android.main.bean.WakeUpRecoderBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 服务器返回数据解析
 * 
 * The server answers in JSON. Objects are read key by key, and the keys are the names of the
 * bean fields they fill (user_name, index_pic, pay_type, ...), except in getWakeManInfo. Every
 * value is kept as the String the server sent; a JSON null becomes the text "null".
 * 
 * A picture (index_pic, indexpic, wakeup_man_pic and each album photo) is either its url as a
 * string or an object {"host":..,"filepath":..,"filename":..} whose three parts joined give the
 * url.
 * 
 * The list getters return an empty list when the text is empty or not a JSON array, and the
 * single-object getters return null when it is not a JSON object.
 */
public class JsonUtil {

	/**
	 * The value under key as a String, "" when the key is missing. Numbers, objects and arrays
	 * come back as their JSON text.
	 */
	public static String parseJsonBykey(JSONObject obj, String key) {
		try {
			// The has check turns a missing key into "" instead of a JSONException; the catch only
			// logs anything else getString throws.
			if (obj.has(key)) {
				return obj.getString(key);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * 错误信息 {"ErrorCode":"..","ErrorText":".."}. Never null: a body that does not parse gives a
	 * bean whose code and text are null.
	 */
	public static ErrorBean getErrorBean(String json) {
		ErrorBean bean = new ErrorBean();
		try {
			JSONObject obj = new JSONObject(json);
			// A body that parses as an object but lacks these keys gives "" for each, not null,
			// because parseJsonBykey supplies "".
			bean.setErrorCode(parseJsonBykey(obj, "ErrorCode"));
			bean.setErrorText(parseJsonBykey(obj, "ErrorText"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bean;
	}

	/**
	 * The ErrorText of an error answer, null when the body does not parse.
	 */
	public static String getErrorText(String json) {
		// getErrorBean never returns null, so this chain cannot throw a NullPointerException.
		return getErrorBean(json).getErrorText();
	}

	/**
	 * 用户信息: one user object, as wake_login.php, wake_register.php and wake_current_user.php
	 * answer. Null when the text is not a JSON object.
	 */
	public static UserBean getUserLoginInfo(String json) {
		// Only the JSONObject constructor can throw here, since the field reads catch their own
		// errors. A null, empty or non-object json therefore ends in the catch and returns null.
		try {
			JSONObject obj = new JSONObject(json);
			UserBean bean = new UserBean();
			bean.setId(parseJsonBykey(obj, "id"));
			bean.setIp(parseJsonBykey(obj, "ip"));
			bean.setOrder_id(parseJsonBykey(obj, "order_id"));
			bean.setUser_name(parseJsonBykey(obj, "user_name"));
			bean.setSex(parseJsonBykey(obj, "sex"));
			bean.setAge(parseJsonBykey(obj, "age"));
			// index_pic may be a url string or a picture object, and getPicUrl accepts both
			// shapes.
			bean.setIndex_pic(getPicUrl(obj, "index_pic"));
			bean.setTelephone(parseJsonBykey(obj, "telephone"));
			bean.setBrief(parseJsonBykey(obj, "brief"));
			bean.setFlowers_num(parseJsonBykey(obj, "flowers_num"));
			bean.setEggs_num(parseJsonBykey(obj, "eggs_num"));
			bean.setFail_appoint_num(parseJsonBykey(obj, "fail_appoint_num"));
			bean.setRefuse_pay_num(parseJsonBykey(obj, "refuse_pay_num"));
			bean.setRefuse_appoint_num(parseJsonBykey(obj, "refuse_appoint_num"));
			bean.setIs_wake(parseJsonBykey(obj, "is_wake"));
			bean.setPay_type(parseJsonBykey(obj, "pay_type"));
			bean.setService_date(parseJsonBykey(obj, "service_date"));
			bean.setService_stime(parseJsonBykey(obj, "service_stime"));
			bean.setService_etime(parseJsonBykey(obj, "service_etime"));
			bean.setCreate_time(parseJsonBykey(obj, "create_time"));
			bean.setUpdate_time(parseJsonBykey(obj, "update_time"));
			bean.setAccess_token(parseJsonBykey(obj, "access_token"));
			// beike_num fills Beike_num here but mShellNum in getWakeMan, so the same server key
			// lands in differently named fields of the two beans.
			bean.setBeike_num(parseJsonBykey(obj, "beike_num"));
			bean.setIs_allow_beike(parseJsonBykey(obj, "is_allow_beike"));
			bean.setAllow_beike_num(parseJsonBykey(obj, "allow_beike_num"));
			bean.setHome_url(parseJsonBykey(obj, "home_url"));
			// photo_data is kept as raw text: an array or object value comes back as its JSON
			// string, left for the caller to parse.
			bean.setPhoto_data(parseJsonBykey(obj, "photo_data"));
			return bean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 醒客列表: a JSON array of user objects (the home list, the black list, the team list).
	 */
	public static List<WakeManBean> getWakeUpList(String json) {
		// An element that is not an object makes getJSONObject throw and ends the loop. The items
		// already added are kept and returned.
		List<WakeManBean> list = new ArrayList<WakeManBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				list.add(getWakeMan(array.getJSONObject(i)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The user_info object of a task detail, which names two keys its own way: "username" for
	 * the name and "indexpic" for the avatar. Null when the text is not a JSON object.
	 */
	public static WakeManBean getWakeManInfo(String json) {
		// Fields are first filled using the list keys, and then user_name and index_pic are
		// overwritten from username and indexpic. When those keys are absent, the overwrite leaves
		// "" even if user_name was present.
		try {
			JSONObject obj = new JSONObject(json);
			WakeManBean bean = getWakeMan(obj);
			bean.setUser_name(parseJsonBykey(obj, "username"));
			bean.setIndex_pic(getPicUrl(obj, "indexpic"));
			return bean;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 醒客详情: the user object wake_detail.php answers, keyed like the list items. Null when the
	 * text is not a JSON object.
	 */
	public static WakeManBean getWakeManInfo2(String json) {
		try {
			return getWakeMan(new JSONObject(json));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Maps one user object to a WakeManBean without ever throwing, because every read goes through
	 * parseJsonBykey or optJSONObject. The callers' catch blocks therefore only guard the
	 * JSONObject parse.
	 */
	private static WakeManBean getWakeMan(JSONObject obj) {
		WakeManBean bean = new WakeManBean();
		bean.setId(parseJsonBykey(obj, "id"));
		bean.setIp(parseJsonBykey(obj, "ip"));
		bean.setOrder_id(parseJsonBykey(obj, "order_id"));
		bean.setUser_name(parseJsonBykey(obj, "user_name"));
		bean.setSex(parseJsonBykey(obj, "sex"));
		bean.setAge(parseJsonBykey(obj, "age"));
		bean.setIndex_pic(getPicUrl(obj, "index_pic"));
		bean.setTelephone(parseJsonBykey(obj, "telephone"));
		bean.setBrief(parseJsonBykey(obj, "brief"));
		bean.setFlowers_num(parseJsonBykey(obj, "flowers_num"));
		bean.setEggs_num(parseJsonBykey(obj, "eggs_num"));
		bean.setFail_appoint_num(parseJsonBykey(obj, "fail_appoint_num"));
		bean.setRefuse_pay_num(parseJsonBykey(obj, "refuse_pay_num"));
		bean.setRefuse_appoint_num(parseJsonBykey(obj, "refuse_appoint_num"));
		bean.setIs_wake(parseJsonBykey(obj, "is_wake"));
		bean.setPay_type(parseJsonBykey(obj, "pay_type"));
		bean.setService_date(parseJsonBykey(obj, "service_date"));
		bean.setService_stime(parseJsonBykey(obj, "service_stime"));
		bean.setService_etime(parseJsonBykey(obj, "service_etime"));
		bean.setCreate_time(parseJsonBykey(obj, "create_time"));
		bean.setUpdate_time(parseJsonBykey(obj, "update_time"));
		// The server's beike_num lands in mShellNum for this bean.
		bean.setmShellNum(parseJsonBykey(obj, "beike_num"));
		bean.setIs_allow_beike(parseJsonBykey(obj, "is_allow_beike"));
		bean.setPhoto_data(parseJsonBykey(obj, "photo_data"));
		// wakeup_man_pic has the same two shapes as index_pic, a url string or a picture object.
		bean.setWakeup_man_pic(getPicUrl(obj, "wakeup_man_pic"));
		return bean;
	}

	/**
	 * 相册: a JSON array of photos {"id":..,"host":..,"filepath":..,"filename":..,"width":..,
	 * "height":..}; the url is host, filepath and filename joined. The rate is height over width,
	 * 0 when either is missing.
	 */
	public static List<PhotoBean> getImageList(String json) {
		List<PhotoBean> list = new ArrayList<PhotoBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				PhotoBean bean = new PhotoBean();
				bean.setId(parseJsonBykey(obj, "id"));
				// Each photo element is itself the picture object, so host, filepath and filename
				// are read directly rather than under a key.
				bean.setImgUrl(getPicUrl(obj));
				// optDouble gives 0 for a missing or non-numeric value instead of throwing, which
				// leads to the check below.
				double width = obj.optDouble("width", 0);
				double height = obj.optDouble("height", 0);
				// The check keeps a zero width out of the division. For width 400 and height 300
				// the rate is 0.75; without either size, the bean keeps its default rate.
				if (width > 0 && height > 0) {
					bean.setRate((float) (height / width));
				}
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 叫醒记录: a JSON array of records keyed like WakeUpRecoderBean's fields.
	 */
	public static List<WakeUpRecoderBean> getWakeUpRecoderList(String json) {
		List<WakeUpRecoderBean> list = new ArrayList<WakeUpRecoderBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				WakeUpRecoderBean bean = new WakeUpRecoderBean();
				bean.setId(parseJsonBykey(obj, "id"));
				bean.setCreate_time(parseJsonBykey(obj, "create_time"));
				bean.setAppoint_user_name(parseJsonBykey(obj, "appoint_user_name"));
				bean.setAccept_user_name(parseJsonBykey(obj, "accept_user_name"));
				// indexpic here, like the avatar key in getWakeManInfo, may be a url string or a
				// picture object.
				bean.setIndexpic(getPicUrl(obj, "indexpic"));
				bean.setWake_time(parseJsonBykey(obj, "wake_time"));
				bean.setPay_type_text(parseJsonBykey(obj, "pay_type_text"));
				bean.setContent_type_text(parseJsonBykey(obj, "content_type_text"));
				bean.setStatus_text(parseJsonBykey(obj, "status_text"));
				// Both the raw status code and its display text are kept, so callers can branch on
				// one and show the other.
				bean.setStatus(parseJsonBykey(obj, "status"));
				bean.setTask_status(parseJsonBykey(obj, "task_status"));
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 通知列表: a JSON array of {"tid":..,"content":..,"create_time":..}.
	 */
	public static List<NoticeBean> getNoticesBean(String json) {
		List<NoticeBean> list = new ArrayList<NoticeBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				NoticeBean bean = new NoticeBean();
				bean.setTid(parseJsonBykey(obj, "tid"));
				bean.setContent(parseJsonBykey(obj, "content"));
				bean.setCreate_time(parseJsonBykey(obj, "create_time"));
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 留言列表: a JSON array of {"content":..,"create_time":..,"reply":..,"reply_time":..}, oldest
	 * first.
	 */
	public static List<MessageBean> getMessageList(String json) {
		List<MessageBean> list = new ArrayList<MessageBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				MessageBean bean = new MessageBean();
				bean.setContent(parseJsonBykey(obj, "content"));
				bean.setCreate_time(parseJsonBykey(obj, "create_time"));
				bean.setReply(parseJsonBykey(obj, "reply"));
				bean.setReply_time(parseJsonBykey(obj, "reply_time"));
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 投诉原因: a JSON array of {"value":1,"text":".."}, as Constants.COMPLAIN_DEFAULT_DATA.
	 */
	public static List<ComplainBean> getComplainTypeList(String json) {
		List<ComplainBean> list = new ArrayList<ComplainBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ComplainBean bean = new ComplainBean();
				// value is kept as text even though the sample data has it as the number 1, so it
				// comes back as "1".
				bean.setValue(parseJsonBykey(obj, "value"));
				bean.setText(parseJsonBykey(obj, "text"));
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 叫醒事项: a JSON array of {"value":..,"text":..}. The list is an ArrayList, which callers
	 * put into an intent as it is.
	 */
	public static List<ContentBean> getContentTypeList(String json) {
		List<ContentBean> list = new ArrayList<ContentBean>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				ContentBean bean = new ContentBean();
				bean.setValue(parseJsonBykey(obj, "value"));
				bean.setText(parseJsonBykey(obj, "text"));
				list.add(bean);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * The map as a JSON object text, for example {"username":"a","userid":"3"}. A null value is
	 * written as null.
	 */
	public static String map2json(Map<String, String> map) {
		// toString escapes quotes and control characters in keys and values, so any text can be
		// sent safely as a JSON string.
		return new JSONObject(map).toString();
	}

	/**
	 * A picture under key: its string as it is, or the url joined from an object's host, filepath
	 * and filename.
	 */
	private static String getPicUrl(JSONObject obj, String key) {
		// optJSONObject returns null when the value is missing or not an object. A string url
		// therefore falls through to parseJsonBykey, and a missing key gives "".
		JSONObject pic = obj.optJSONObject(key);
		if (pic != null) {
			return getPicUrl(pic);
		}
		return parseJsonBykey(obj, key);
	}

	private static String getPicUrl(JSONObject pic) {
		// The parts are joined with nothing between them, so they must carry their own slashes.
		// For example, host "h/", filepath "p/" and filename "f.jpg" give "h/p/f.jpg", and a
		// missing part adds "".
		return parseJsonBykey(pic, "host") + parseJsonBykey(pic, "filepath") + parseJsonBykey(pic, "filename");
	}
}
