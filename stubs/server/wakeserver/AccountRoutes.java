// Stand-in of the wake-up service's server: accounts, profiles, photos, black list, cash-out.
package wakeserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wakeserver.Store.Account;
import wakeserver.WakeServer.Part;
import wakeserver.WakeServer.Refusal;
import wakeserver.WakeServer.Req;
import wakeserver.WakeServer.Route;

final class AccountRoutes {

	private final Store store;

	AccountRoutes(Store store) {
		this.store = store;
	}

	void register(Map<String, Route> routes) {
		routes.put("mobile_client.php", this::mobileClient);
		routes.put("wake_send_authcode.php", this::sendAuthCode);
		routes.put("wake_register.php", this::register);
		routes.put("wake_login.php", this::login);
		routes.put("wake_logout.php", this::logout);
		routes.put("wake_reset_password.php", this::resetPassword);
		routes.put("wake_modify_password.php", this::modifyPassword);
		routes.put("wake_reset_telephone.php", this::resetTelephone);
		routes.put("wake_current_user.php", r -> store.userJson(store.user(r.get("access_token")), r.get("access_token")));
		routes.put("wake_current_user_short_info.php", this::shortInfo);
		routes.put("wake_setting_items.php", this::settingItems);
		routes.put("wake_sound_upload.php", this::soundUpload);
		routes.put("wake_list.php", this::wakeList);
		routes.put("wake_detail.php", r -> store.personJson(person(r.get("uid"))));
		routes.put("wake_material_list.php", r -> store.photosJson(person(r.get("uid"))));
		routes.put("wake_material_del.php", this::deletePhoto);
		routes.put("wake_blacklist.php", this::blacklist);
		routes.put("wake_rm_black.php", this::removeBlack);
		routes.put("wake_cashout.php", this::cashout);
		routes.put("wake_cashout_list", this::cashoutList);
	}

	private static final String PHONE = "1\\d{10}";

	private Object mobileClient(Req r) {
		return list(Json.obj("client_id", store.newId()));
	}

	/**
	 * Sends a code to the phone. not_allow_exist=1 wants a new phone, must_exist=1 a registered
	 * one; with password and access_token it is the new phone of a logged-in user, who proves the
	 * password.
	 */
	private Object sendAuthCode(Req r) {
		String phone = r.get("telephone").trim();
		if (!phone.matches(PHONE)) {
			throw new Refusal(2, "手机号格式不正确");
		}
		Account owner = store.byPhone(phone);
		if (r.get("not_allow_exist").equals("1") && owner != null) {
			throw new Refusal(7, "该手机号已注册，请直接登录或找回密码");
		}
		if (r.get("must_exist").equals("1") && owner == null) {
			throw new Refusal(4, "该手机号尚未注册");
		}
		if (r.has("password")) {
			Account me = store.user(r.get("access_token"));
			if (!me.password.equals(r.get("password"))) {
				throw new Refusal(5, "密码错误");
			}
			if (owner != null) {
				throw new Refusal(7, "该手机号已被其他账号使用");
			}
		}
		store.sendCode(phone);
		return list(Json.obj("telephone", phone, "result", "验证码已发送"));
	}

	private Object register(Req r) {
		String phone = r.get("telephone").trim();
		if (!phone.matches(PHONE)) {
			throw new Refusal(2, "手机号格式不正确");
		}
		if (store.byPhone(phone) != null) {
			throw new Refusal(7, "该手机号已注册，请直接登录或找回密码");
		}
		if (r.get("password").isEmpty()) {
			throw new Refusal(1, "密码不能为空");
		}
		if (r.get("username").trim().isEmpty()) {
			throw new Refusal(9, "昵称不能为空");
		}
		store.useCode(phone, r.get("authcode").trim());
		Account a = newAccount(phone, r.get("password"), r.get("username").trim(), r.get("sex"), r.get("brief"));
		return store.userJson(a, store.issueToken(a));
	}

	Account newAccount(String phone, String password, String name, String sex, String brief) {
		Account a = new Account();
		a.id = store.newId();
		a.telephone = phone;
		a.password = password;
		a.userName = name;
		a.sex = sex;
		a.brief = brief;
		a.beike = Store.REGISTER_BEIKE;
		a.createTime = Store.now();
		a.updateTime = a.createTime;
		store.accounts.put(a.id, a);
		return a;
	}

	private Object login(Req r) {
		Account a = store.byPhone(r.get("telephone").trim());
		if (a == null) {
			throw new Refusal(4, "该手机号尚未注册");
		}
		if (!a.password.equals(r.get("password"))) {
			throw new Refusal(5, "密码错误");
		}
		return store.userJson(a, store.issueToken(a));
	}

	private Object logout(Req r) {
		store.user(r.get("access_token"));
		store.tokens.remove(r.get("access_token"));
		return list(Json.obj("result", "已退出登录"));
	}

	private Object resetPassword(Req r) {
		String phone = r.get("telephone").trim();
		Account a = store.byPhone(phone);
		if (a == null) {
			throw new Refusal(4, "该手机号尚未注册");
		}
		if (r.get("new_password").isEmpty()) {
			throw new Refusal(1, "新密码不能为空");
		}
		store.useCode(phone, r.get("authcode").trim());
		a.password = r.get("new_password");
		a.updateTime = Store.now();
		return list(Json.obj("result", "密码已重置"));
	}

	private Object modifyPassword(Req r) {
		Account a = store.user(r.get("access_token"));
		if (!a.password.equals(r.get("password"))) {
			throw new Refusal(8, "原密码错误");
		}
		if (r.get("new_password").isEmpty()) {
			throw new Refusal(1, "新密码不能为空");
		}
		a.password = r.get("new_password");
		a.updateTime = Store.now();
		return list(Json.obj("result", "密码已修改"));
	}

	private Object resetTelephone(Req r) {
		Account a = store.user(r.get("access_token"));
		String phone = r.get("new_telephone").trim();
		if (!phone.matches(PHONE)) {
			throw new Refusal(2, "手机号格式不正确");
		}
		if (store.byPhone(phone) != null) {
			throw new Refusal(7, "该手机号已被其他账号使用");
		}
		store.useCode(phone, r.get("authcode").trim());
		a.telephone = phone;
		a.updateTime = Store.now();
		return list(Json.obj("telephone", phone, "result", "手机号已修改"));
	}

	private Object shortInfo(Req r) {
		Account a = store.user(r.get("access_token"));
		return list(Json.obj("id", a.id, "user_name", a.userName, "beike", String.valueOf(a.beike), "score",
				String.valueOf(a.score), "is_wake", a.isWake() ? "1" : "0"));
	}

	/**
	 * Saves the fields sent. A file part "filedata" is the avatar with isavater=1, else a new
	 * album photo. A waker whose price, days and hours are all set offers the service.
	 */
	private Object settingItems(Req r) {
		Account a = store.user(r.get("access_token"));
		Part file = r.files.get("filedata");
		if (file != null) {
			if (file.data.length == 0) {
				throw new Refusal(19, "上传的文件为空");
			}
			a.updateTime = Store.now();
			if (r.get("isavater").equals("1")) {
				a.avatar = store.saveUpload("avatar", file.filename, file.contentType, file.data);
				return list(Json.obj("return", store.url(a.avatar)));
			}
			Store.Photo p = new Store.Photo();
			p.file = store.saveUpload("photo", file.filename, file.contentType, file.data);
			p.id = p.file.filename.substring(0, p.file.filename.indexOf('.'));
			int[] size = Store.imageSize(file.data);
			p.width = size[0];
			p.height = size[1];
			a.photos.add(p);
			return list(store.photosJson(a));
		}
		if (r.has("username")) {
			if (r.get("username").trim().isEmpty()) {
				throw new Refusal(9, "昵称不能为空");
			}
			a.userName = r.get("username").trim();
		}
		if (r.has("sex")) {
			a.sex = r.get("sex");
		}
		if (r.has("brief")) {
			a.brief = r.get("brief");
		}
		if (r.has("pay_type")) {
			a.price = price(r.get("pay_type"));
		}
		if (r.has("allow_beike_num")) {
			a.allowBeike = allowBeike(r.get("allow_beike_num"));
		}
		if (r.has("service_date")) {
			a.serviceDate = r.get("service_date");
		}
		if (r.has("service_stime")) {
			a.serviceStime = r.get("service_stime");
		}
		if (r.has("service_etime")) {
			a.serviceEtime = r.get("service_etime");
		}
		if (r.has("material_sort_id")) {
			sortPhotos(a, r.get("material_sort_id"));
		}
		a.updateTime = Store.now();
		return list(store.userJson(a, r.get("access_token")));
	}

	/** pay_type codes 1, 2, 3 are 200, 500, 1000 分; "" clears it. */
	private static int price(String code) {
		if (code.isEmpty()) {
			return 0;
		}
		try {
			int n = Integer.parseInt(code.trim());
			if (n >= 1 && n <= Store.PRICES.length) {
				return Store.PRICES[n - 1];
			}
		} catch (NumberFormatException e) {
			// not a price
		}
		throw new Refusal(1, "服务价格无效");
	}

	/** allow_beike_num codes 1, 2, 3 are 3, 10, 50 tasks a day, -1 no limit, "" none. */
	private static String allowBeike(String code) {
		switch (code.trim()) {
		case "1":
			return "3";
		case "2":
			return "10";
		case "3":
			return "50";
		case "-1":
			return "不限";
		case "":
			return "";
		default:
			throw new Refusal(1, "接受贝壳次数无效");
		}
	}

	/** The photos named in "id,id,..." come first in that order, the others keep theirs after. */
	private static void sortPhotos(Account a, String ids) {
		List<Store.Photo> sorted = new ArrayList<Store.Photo>();
		for (String id : ids.split(",")) {
			for (Store.Photo p : a.photos) {
				if (p.id.equals(id.trim()) && !sorted.contains(p)) {
					sorted.add(p);
				}
			}
		}
		for (Store.Photo p : a.photos) {
			if (!sorted.contains(p)) {
				sorted.add(p);
			}
		}
		a.photos.clear();
		a.photos.addAll(sorted);
	}

	private Object soundUpload(Req r) {
		Account a = store.user(r.get("access_token"));
		Part file = r.files.get("filedata");
		if (file == null || file.data.length == 0) {
			throw new Refusal(19, "上传的文件为空");
		}
		a.sound = store.saveUpload("sound", file.filename, file.contentType, file.data);
		a.updateTime = Store.now();
		return list(Json.obj("return", store.url(a.sound)));
	}

	/**
	 * The people offering the service. sex is "m", "w" or "m,w"; service_section 1 to 5 is
	 * morning 06-11, noon 11-13, afternoon 13-18, evening 18-24, small hours 00-06.
	 */
	private Object wakeList(Req r) {
		int[][] sections = { { 6 * 60, 11 * 60 }, { 11 * 60, 13 * 60 }, { 13 * 60, 18 * 60 }, { 18 * 60, 24 * 60 },
				{ 0, 6 * 60 } };
		List<String> sexes = r.get("sex").isEmpty() ? Arrays.asList("m", "w") : Arrays.asList(r.get("sex").split(","));
		int section = -1;
		try {
			section = Integer.parseInt(r.get("service_section").trim()) - 1;
		} catch (NumberFormatException e) {
			// no time filter
		}
		List<Object> list = new ArrayList<Object>();
		for (Account a : store.accounts.values()) {
			if (!a.isWake() || !sexes.contains(a.sex)) {
				continue;
			}
			if (section >= 0 && section < sections.length
					&& !Store.hoursOverlap(a, sections[section][0], sections[section][1])) {
				continue;
			}
			list.add(store.personJson(a));
		}
		return list;
	}

	private Account person(String uid) {
		Account a = store.accounts.get(uid);
		if (a == null) {
			throw new Refusal(18, "该用户不存在");
		}
		return a;
	}

	private Object deletePhoto(Req r) {
		Account a = store.user(r.get("access_token"));
		for (Store.Photo p : a.photos) {
			if (p.id.equals(r.get("id"))) {
				a.photos.remove(p);
				store.uploads.remove(p.file.path());
				a.updateTime = Store.now();
				return store.photosJson(a);
			}
		}
		throw new Refusal(20, "该照片不存在");
	}

	private Object blacklist(Req r) {
		Account a = store.user(r.get("access_token"));
		if (a.blacklist.isEmpty()) {
			throw new Refusal(80, "黑名单为空");
		}
		List<Object> list = new ArrayList<Object>();
		for (String id : a.blacklist) {
			list.add(store.personJson(store.accounts.get(id)));
		}
		return list;
	}

	private Object removeBlack(Req r) {
		Account a = store.user(r.get("access_token"));
		if (!a.blacklist.remove(r.get("uid"))) {
			throw new Refusal(26, "该用户不在黑名单中");
		}
		return list(Json.obj("uid", r.get("uid"), "result", "已移出黑名单"));
	}

	/** The whole score goes out once the code sent to the user's phone matches. */
	private Object cashout(Req r) {
		Account a = store.user(r.get("access_token"));
		if (r.get("account").trim().isEmpty()) {
			throw new Refusal(24, "提现账户不能为空");
		}
		if (a.score < Store.MIN_CASHOUT_SCORE) {
			throw new Refusal(25, "余额不足" + Store.MIN_CASHOUT_SCORE / 100 + "元，暂不能提现");
		}
		store.useCode(a.telephone, r.get("authcode").trim());
		Store.Cashout c = new Store.Cashout();
		c.id = store.newId();
		c.userId = a.id;
		c.account = r.get("account").trim();
		c.amount = a.score;
		c.time = Store.now();
		store.cashouts.add(c);
		a.score = 0;
		return list(cashoutJson(c));
	}

	private Object cashoutList(Req r) {
		Account a = store.user(r.get("access_token"));
		List<Object> list = new ArrayList<Object>();
		for (Store.Cashout c : store.cashouts) {
			if (c.userId.equals(a.id)) {
				list.add(cashoutJson(c));
			}
		}
		Collections.reverse(list);
		return list;
	}

	private static Map<String, Object> cashoutJson(Store.Cashout c) {
		return Json.obj("id", c.id, "account", c.account, "amount_text",
				c.amount + "分/" + c.amount / 100.0 + "元", "create_time", Store.time(c.time), "status", "1", "status_text",
				"处理中");
	}

	/** Two accounts offering the service, for trying the app by hand. */
	void seedDemo() {
		Account a = newAccount("13800000001", "123456", "阿醒", "m", "每天早起，叫醒你不在话下");
		a.price = 200;
		a.allowBeike = "不限";
		a.serviceDate = "1,2,3,4,5,6,7";
		a.serviceStime = "05:30";
		a.serviceEtime = "10:00";
		Account b = newAccount("13800000002", "123456", "小晨", "w", "声音甜美，准时叫醒");
		b.price = 500;
		b.allowBeike = "10";
		b.serviceDate = "1,2,3,4,5";
		b.serviceStime = "06:00";
		b.serviceEtime = "23:00";
		for (Account x : Arrays.asList(a, b)) {
			System.out.println("demo account " + x.userName + ": phone " + x.telephone + ", password " + x.password);
		}
	}

	static List<Object> list(Object item) {
		List<Object> l = new ArrayList<Object>();
		l.add(item);
		return l;
	}
}
