// Stand-in of the wake-up service's server: the state it keeps in memory.
package wakeserver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

/**
 * Accounts, tokens, auth codes, tasks with their logs and messages, notices, cash-outs and
 * uploaded files. Callers hold the store's lock while they read or change it.
 */
final class Store {

	static final long MINUTE = 60 * 1000L;
	/** An order not paid within this time after booking is cancelled. */
	static final long PAY_WINDOW = 15 * MINUTE;
	/** A paid task whose waker has not called this long after the wake time has expired. */
	static final long EXPIRE_WINDOW = 15 * MINUTE;
	/** After the call each side has this long to evaluate before the system gives a flower. */
	static final long EVALUATE_WINDOW = 60 * 1000L;
	/** The longest wake-up call, in seconds. */
	static final int MAX_CALL_TIME = 90;
	/** The least score (分) that can be cashed out. */
	static final int MIN_CASHOUT_SCORE = 1000;
	/** Beike given to every new account. */
	static final int REGISTER_BEIKE = 1000;
	/** Prices a waker may ask, by the pay_type code the app sends (1, 2, 3). */
	static final int[] PRICES = { 200, 500, 1000 };

	/** "http://127.0.0.1:PORT/", the start of every url handed out. */
	String host = "";

	private final Random random = new Random();
	private int nextId = 10000;

	final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** access token to account id */
	final Map<String, String> tokens = new HashMap<String, String>();
	/** phone to the auth code sent to it and not yet used */
	final Map<String, String> authCodes = new HashMap<String, String>();
	/** phone to the last code sent to it, as the phone's owner reads it */
	final Map<String, String> sms = new HashMap<String, String>();
	final Map<String, Task> tasks = new LinkedHashMap<String, Task>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Cashout> cashouts = new ArrayList<Cashout>();
	/** "upload/..." path to the file served there */
	final Map<String, Upload> uploads = new HashMap<String, Upload>();

	/** 叫醒事项, the wake-up causes a booking picks from. */
	final List<Map<String, Object>> contentTypes = new ArrayList<Map<String, Object>>();
	/** 投诉/拒付原因 */
	final List<Map<String, Object>> complainTypes = new ArrayList<Map<String, Object>>();

	Store() {
		String[] causes = { "起床上班", "赶火车/飞机", "重要会议", "考试", "约会", "午睡叫醒", "其他事项" };
		for (int i = 0; i < causes.length; i++) {
			contentTypes.add(Json.obj("value", String.valueOf(i + 1), "text", causes[i]));
		}
		String[] reasons = { "骂人", "做推销", "态度恶劣", "未按约定叫醒", "其他原因" };
		for (int i = 0; i < reasons.length; i++) {
			complainTypes.add(Json.obj("value", String.valueOf(i + 1), "text", reasons[i]));
		}
	}

	// ---- the model ----

	static final class Account {
		String id;
		String telephone;
		String password;
		String userName = "";
		String sex = "";
		String brief = "";
		Upload avatar;
		Upload sound;
		final List<Photo> photos = new ArrayList<Photo>();
		String serviceDate = "";
		String serviceStime = "";
		String serviceEtime = "";
		/** 分 per wake-up, 0 while not set */
		int price;
		/** beike-paid tasks accepted per day: "3", "10", "50", "不限", or "" for none */
		String allowBeike = "";
		int beike;
		/** earnings in 分 that can be cashed out */
		int score;
		int flowers;
		int eggs;
		int failAppoint;
		int refusePay;
		int refuseAppoint;
		long createTime;
		long updateTime;
		/** ids of the accounts this one has blocked */
		final Set<String> blacklist = new LinkedHashSet<String>();

		/** The service is on once price, days and hours are all set. */
		boolean isWake() {
			return price > 0 && !serviceDate.isEmpty() && !serviceStime.isEmpty() && !serviceEtime.isEmpty();
		}
	}

	static final class Photo {
		String id;
		Upload file;
		int width;
		int height;
	}

	static final class Upload {
		String filepath;
		String filename;
		String contentType;
		byte[] data;

		String path() {
			return filepath + filename;
		}
	}

	static final class Task {
		String id;
		Account customer;
		Account waker;
		long wakeTime;
		String contentType;
		String contentText;
		int price;
		/** paid, or to be paid, with beike */
		boolean beikeTrade;
		int status;
		/** the status a complaint or refusal interrupted */
		int statusBeforeDispute;
		long createTime;
		long payTime;
		long realWakeTime;
		long finishTime;
		boolean paid;
		boolean settled;
		boolean refunded;
		boolean customerCommented;
		boolean wakerCommented;
		boolean explained;
		boolean complaintPending;
		boolean refusalPending;
		final List<Log> log = new ArrayList<Log>();
		final List<Message> messages = new ArrayList<Message>();

		boolean isParty(Account a) {
			return a == customer || a == waker;
		}

		Account other(Account a) {
			return a == customer ? waker : customer;
		}
	}

	static final class Log {
		int status;
		String text;
		String brief;
		String explain;
		long time;
	}

	static final class Message {
		String id;
		String userId;
		String content;
		long time;
	}

	static final class Notice {
		String userId;
		String tid;
		String content;
		long time;
	}

	static final class Cashout {
		String id;
		String userId;
		String account;
		int amount;
		long time;
	}

	// ---- ids, tokens and codes ----

	String newId() {
		return String.valueOf(++nextId);
	}

	String issueToken(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a.id);
		return token;
	}

	/** The account the token belongs to, refused with 10 when it is missing or ended. */
	Account user(String token) {
		String id = token == null ? null : tokens.get(token);
		Account a = id == null ? null : accounts.get(id);
		if (a == null) {
			throw new WakeServer.Refusal(10, "请先登录");
		}
		return a;
	}

	Account byPhone(String phone) {
		for (Account a : accounts.values()) {
			if (a.telephone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	/** The SMS gateway's stand-in: a fresh code replaces the phone's earlier one. */
	void sendCode(String phone) {
		String code = String.valueOf(100000 + random.nextInt(900000));
		authCodes.put(phone, code);
		sms.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
	}

	/** A code matches only the last one sent to that phone, and only once. */
	void useCode(String phone, String code) {
		String sent = authCodes.get(phone);
		if (sent == null || !sent.equals(code)) {
			throw new WakeServer.Refusal(3, "验证码错误");
		}
		authCodes.remove(phone);
	}

	// ---- files ----

	Upload saveUpload(String kind, String originalName, String contentType, byte[] data) {
		Upload u = new Upload();
		String ext = extension(originalName, data);
		u.filepath = "upload/" + kind + "/";
		u.filename = newId() + ext;
		u.contentType = typeOf(ext, contentType);
		u.data = data;
		uploads.put(u.path(), u);
		return u;
	}

	String url(Upload u) {
		return u == null ? "" : host + u.path();
	}

	private static String extension(String name, byte[] d) {
		if (d.length > 3 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			return ".jpg";
		}
		if (d.length > 8 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
			return ".png";
		}
		if (name != null && name.lastIndexOf('.') >= 0) {
			String ext = name.substring(name.lastIndexOf('.')).toLowerCase();
			if (ext.matches("\\.[a-z0-9]{1,5}")) {
				return ext;
			}
		}
		return ".bin";
	}

	private static String typeOf(String ext, String sent) {
		switch (ext) {
		case ".jpg":
			return "image/jpeg";
		case ".png":
			return "image/png";
		case ".amr":
			return "audio/amr";
		default:
			return sent == null || sent.isEmpty() ? "application/octet-stream" : sent;
		}
	}

	/** Width and height of a PNG or JPEG picture; {0, 0} for anything else. */
	static int[] imageSize(byte[] d) {
		if (d.length > 24 && (d[0] & 0xff) == 0x89 && d[1] == 'P') {
			return new int[] { int32(d, 16), int32(d, 20) };
		}
		if (d.length > 4 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) {
			int i = 2;
			while (i + 9 < d.length) {
				if ((d[i] & 0xff) != 0xff) {
					i++;
					continue;
				}
				int marker = d[i + 1] & 0xff;
				int length = (d[i + 2] & 0xff) << 8 | (d[i + 3] & 0xff);
				if (marker >= 0xc0 && marker <= 0xcf && marker != 0xc4 && marker != 0xc8 && marker != 0xcc) {
					int h = (d[i + 5] & 0xff) << 8 | (d[i + 6] & 0xff);
					int w = (d[i + 7] & 0xff) << 8 | (d[i + 8] & 0xff);
					return new int[] { w, h };
				}
				i += 2 + length;
			}
		}
		return new int[] { 0, 0 };
	}

	private static int int32(byte[] d, int at) {
		return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | (d[at + 3] & 0xff);
	}

	// ---- times ----

	static long now() {
		return System.currentTimeMillis();
	}

	static String time(long t) {
		return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(t));
	}

	static String wakeTime(long t) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
	}

	/** The wake time as the app's date picker writes it, "yyyy-MM-dd HH:mm"; -1 when unreadable. */
	static long parseWakeTime(String s) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			f.setLenient(false);
			return f.parse(s.trim()).getTime();
		} catch (ParseException e) {
			return -1;
		}
	}

	/** "HH:mm" as minutes of the day. */
	static int minutes(String hhmm) {
		String[] p = hhmm.trim().split(":");
		return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
	}

	/** Whether the minute of the day falls in the service hours; hours may run past midnight. */
	static boolean inHours(Account w, int minute) {
		int s = minutes(w.serviceStime);
		int e = minutes(w.serviceEtime);
		return s <= e ? minute >= s && minute <= e : minute >= s || minute <= e;
	}

	/** Whether the service hours overlap [from, to) minutes of the day (to may be 1440). */
	static boolean hoursOverlap(Account w, int from, int to) {
		int s = minutes(w.serviceStime);
		int e = minutes(w.serviceEtime);
		if (e <= s) {
			e += 24 * 60;
		}
		for (int shift = -24 * 60; shift <= 24 * 60; shift += 24 * 60) {
			if (s + shift < to && e + shift > from) {
				return true;
			}
		}
		return false;
	}

	/** 1 for Monday to 7 for Sunday, the digits service_date holds. */
	static int weekday(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		int d = c.get(Calendar.DAY_OF_WEEK);
		return d == Calendar.SUNDAY ? 7 : d - 1;
	}

	static boolean sameDay(long a, long b) {
		return new SimpleDateFormat("yyyyMMdd").format(new Date(a)).equals(new SimpleDateFormat("yyyyMMdd").format(new Date(b)));
	}

	// ---- beike acceptance ----

	/** How many beike-paid tasks a waker takes a day; -1 for no limit. */
	static int beikeLimit(Account w) {
		switch (w.allowBeike) {
		case "3":
			return 3;
		case "10":
			return 10;
		case "50":
			return 50;
		case "不限":
			return -1;
		default:
			return 0;
		}
	}

	/** Whether the waker still takes a beike payment today. */
	boolean allowsBeike(Account w) {
		int limit = beikeLimit(w);
		if (limit < 0) {
			return true;
		}
		int today = 0;
		for (Task t : tasks.values()) {
			if (t.waker == w && t.beikeTrade && t.paid && sameDay(t.payTime, now())) {
				today++;
			}
		}
		return today < limit;
	}

	// ---- task life ----

	void log(Task t, int status, String text, String brief, String explain) {
		Log l = new Log();
		l.status = status;
		l.text = text;
		l.brief = brief == null ? "" : brief;
		l.explain = explain == null ? "" : explain;
		l.time = now();
		t.log.add(l);
	}

	void notice(Account to, Task t, String content) {
		Notice n = new Notice();
		n.userId = to.id;
		n.tid = t.id;
		n.content = content;
		n.time = now();
		notices.add(n);
	}

	/** The money goes to the waker: beike stay beike, a paid order becomes score (分). */
	void settle(Task t) {
		if (t.paid && !t.settled && !t.refunded) {
			if (t.beikeTrade) {
				t.waker.beike += t.price;
			} else {
				t.waker.score += t.price;
			}
			t.settled = true;
		}
	}

	/** The money goes back: beike to the booker's balance. */
	void refund(Task t) {
		if (t.paid && !t.settled && !t.refunded) {
			if (t.beikeTrade) {
				t.customer.beike += t.price;
			}
			t.refunded = true;
		}
	}

	/**
	 * Moves a task on as time passes: an unpaid order is cancelled, a paid one nobody called
	 * expires, and after the evaluation time the system gives each side that has not evaluated a
	 * flower.
	 */
	void tick(Task t) {
		long now = now();
		if (t.status == 1 && now > t.createTime + PAY_WINDOW) {
			t.status = 3;
			log(t, 3, "约定已取消", "超时未付款，系统自动取消约定", null);
			notice(t.customer, t, "你预约" + t.waker.userName + "于" + wakeTime(t.wakeTime) + "的叫醒超时未付款，约定已自动取消");
			notice(t.waker, t, t.customer.userName + "预约你于" + wakeTime(t.wakeTime) + "的叫醒超时未付款，约定已自动取消");
		}
		if (t.status == 2 && now > t.wakeTime + EXPIRE_WINDOW) {
			t.status = 5;
			refund(t);
			t.waker.failAppoint++;
			log(t, 19, "任务严重超时", "醒客超过叫醒时间" + EXPIRE_WINDOW / MINUTE + "分钟仍未叫醒，费用已退还", null);
			notice(t.customer, t, t.waker.userName + "没有在" + wakeTime(t.wakeTime) + "叫醒你，任务已过期，费用已退还");
			notice(t.waker, t, "你没有在" + wakeTime(t.wakeTime) + "叫醒" + t.customer.userName + "，任务已过期");
		}
		if ((t.status == 6 || t.status == 8) && now > t.finishTime + EVALUATE_WINDOW + 30 * 1000L) {
			if (t.status == 6 && !t.customerCommented) {
				autoCustomerFlower(t);
			}
			if (!t.wakerCommented) {
				autoWakerFlower(t);
			}
		}
	}

	void autoCustomerFlower(Task t) {
		t.customerCommented = true;
		t.waker.flowers++;
		settle(t);
		t.status = 8;
		log(t, 22, "系统自动给醒客鲜花", "客人未在规定时间内评价，系统已确认付款", null);
		notice(t.waker, t, "系统已代" + t.customer.userName + "确认，送你一朵鲜花，费用已到账");
	}

	void autoWakerFlower(Task t) {
		t.wakerCommented = true;
		t.customer.flowers++;
		log(t, 23, "系统自动给约客鲜花", "醒客未在规定时间内评价", null);
		notice(t.customer, t, "系统已代" + t.waker.userName + "送你一朵鲜花");
	}

	// ---- texts and JSON forms ----

	static String taskStatusText(int status) {
		String[] texts = { "", "等待付款", "已付款", "已取消", "已放弃", "任务已过期", "叫醒已结束", "正在仲裁", "交易已成功", "网络差已放弃", "约定已关闭" };
		return status > 0 && status < texts.length ? texts[status] : "";
	}

	String contentText(String value) {
		for (Map<String, Object> m : contentTypes) {
			if (m.get("value").equals(value)) {
				return (String) m.get("text");
			}
		}
		return null;
	}

	String complainText(String value) {
		for (Map<String, Object> m : complainTypes) {
			if (m.get("value").equals(value)) {
				return (String) m.get("text");
			}
		}
		return null;
	}

	static String payText(Task t) {
		return t.price + (t.beikeTrade ? "贝壳" : "分");
	}

	List<Object> photosJson(Account a) {
		List<Object> list = new ArrayList<Object>();
		for (Photo p : a.photos) {
			list.add(Json.obj("id", p.id, "host", host, "filepath", p.file.filepath, "filename", p.file.filename,
					"width", String.valueOf(p.width), "height", String.valueOf(p.height)));
		}
		return list;
	}

	/** The avatar as {host, filepath, filename}, all empty without one. */
	Map<String, Object> picJson(Upload u) {
		return Json.obj("host", u == null ? "" : host, "filepath", u == null ? "" : u.filepath, "filename",
				u == null ? "" : u.filename);
	}

	/** The big picture of a waker's card: the first photo, else the avatar. */
	String wakerPic(Account a) {
		return a.photos.isEmpty() ? url(a.avatar) : url(a.photos.get(0).file);
	}

	/** A person as the lists show them (home list, black list, wake_detail.php). */
	Map<String, Object> personJson(Account a) {
		Map<String, Object> m = Json.obj("id", a.id, "user_name", a.userName, "sex", a.sex, "age", "", "index_pic",
				url(a.avatar), "brief", a.brief);
		m.put("flowers_num", String.valueOf(a.flowers));
		m.put("eggs_num", String.valueOf(a.eggs));
		m.put("fail_appoint_num", String.valueOf(a.failAppoint));
		m.put("refuse_pay_num", String.valueOf(a.refusePay));
		m.put("refuse_appoint_num", String.valueOf(a.refuseAppoint));
		m.put("is_wake", a.isWake() ? "1" : "0");
		m.put("pay_type", a.price > 0 ? String.valueOf(a.price) : "");
		m.put("service_date", a.serviceDate);
		m.put("service_stime", a.serviceStime);
		m.put("service_etime", a.serviceEtime);
		m.put("create_time", time(a.createTime));
		m.put("update_time", time(a.updateTime));
		m.put("is_allow_beike", allowsBeike(a) ? "1" : "0");
		m.put("allow_beike_num", a.allowBeike);
		m.put("photo_data", photosJson(a));
		m.put("wakeup_man_pic", wakerPic(a));
		m.put("sound_url", url(a.sound));
		return m;
	}

	/** The account as its owner sees it (login, register, wake_current_user.php). */
	Map<String, Object> userJson(Account a, String token) {
		Map<String, Object> m = personJson(a);
		m.put("telephone", a.telephone);
		m.put("ip", "");
		m.put("order_id", "");
		m.put("access_token", token == null ? "" : token);
		m.put("beike_num", String.valueOf(a.beike));
		m.put("score", String.valueOf(a.score));
		m.put("home_url", host + "html5/wake_home.php?uid=" + a.id);
		return m;
	}
}
