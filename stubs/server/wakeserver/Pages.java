// Stand-in of the wake-up service's server: the html5/ pages and the protocol and about texts.
package wakeserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wakeserver.Store.Account;
import wakeserver.Store.Task;
import wakeserver.WakeServer.Html;
import wakeserver.WakeServer.Refusal;
import wakeserver.WakeServer.Req;
import wakeserver.WakeServer.Route;

/**
 * Plain HTML made on request. The order page offers its actions through the app's JS bridge,
 * window.android (WebFragment.MyJavaScript), and answers the bridge's sipRegisterCallback(type).
 */
final class Pages {

	private final Store store;

	Pages(Store store) {
		this.store = store;
	}

	void register(Map<String, Route> routes) {
		routes.put("html5/wake_task_order.php", this::order);
		routes.put("html5/wake_home.php", this::home);
		routes.put("html5/wake_register_protocol_201406.html", r -> page("叫醒用户注册协议", registerProtocol()));
		routes.put("html5/wake_server_protocol_201406.html", r -> page("醒客服务协议", serverProtocol()));
		routes.put("html5/wake_about_beike.html", r -> page("关于贝壳", aboutBeike()));
		routes.put("wake_register_protocol.php", r -> AccountRoutes.list(Json.obj("protocol", registerProtocol())));
		routes.put("wake_about.php", r -> AccountRoutes.list(Json.obj("introduce", introduce(), "team_list",
				new ArrayList<Object>())));
	}

	// ---- the order page ----

	private Object order(Req r) {
		Map<String, Object> d;
		Task t;
		Account me;
		try {
			t = new TaskRoutes(store).task(r, null);
			me = store.user(r.get("access_token"));
			d = new TaskRoutes(store).detailJson(t, me, false);
		} catch (Refusal f) {
			return page("约定详情", "<p class=\"error\">" + esc(f.getMessage()) + "</p>");
		}
		boolean waker = me == t.waker;
		Account other = t.other(me);
		String token = r.get("access_token");
		StringBuilder b = new StringBuilder();
		b.append("<h2 id=\"status\" data-status=\"").append(t.status).append("\">").append(esc(Store.taskStatusText(t.status)))
				.append("</h2>\n");
		b.append("<table>\n");
		row(b, "叫醒时间", Store.wakeTime(t.wakeTime));
		row(b, "叫醒事项", t.contentText);
		row(b, "费用", Store.payText(t) + (t.paid ? (t.refunded ? "（已退还）" : t.settled ? "（已付给醒客）" : "（已支付）") : "（未支付）"));
		row(b, waker ? "客人" : "醒客", other.userName + ("m".equals(other.sex) ? "（男）" : "（女）"));
		row(b, "简介", other.brief);
		row(b, "鲜花/鸡蛋", other.flowers + " / " + other.eggs);
		if (t.status == 1) {
			row(b, "付款剩余时间", d.get("pay_diff_time") + "秒");
		}
		if (t.status == 2) {
			long diff = Long.parseLong((String) d.get("diff_time"));
			row(b, diff > 0 ? "距叫醒还有" : "已超时", Math.abs(diff) / 60 + "分钟");
		}
		if (t.status == 6) {
			row(b, "评价剩余时间", d.get("evaluate_diff_time") + "秒");
		}
		b.append("</table>\n<ul id=\"log\">\n");
		for (int i = t.log.size() - 1; i >= 0; i--) {
			Store.Log l = t.log.get(i);
			b.append("<li data-status=\"").append(l.status).append("\">").append(esc(l.text));
			if (!l.brief.isEmpty()) {
				b.append("：").append(esc(l.brief));
			}
			if (!l.explain.isEmpty()) {
				b.append("（").append(esc(l.explain)).append("）");
			}
			b.append(" <span class=\"time\">").append(Store.time(l.time)).append("</span></li>\n");
		}
		b.append("</ul>\n<div id=\"actions\">\n");
		for (String[] action : actions(t, me, token)) {
			b.append("<a class=\"button\" id=\"").append(action[0]).append("\" href=\"javascript:void(0)\" onclick=\"")
					.append(esc(action[2])).append("\">").append(esc(action[1])).append("</a>\n");
		}
		b.append("</div>\n");
		if (waker && t.status == 2) {
			// the call button waits for the app's SIP registration
			b.append("<script>window.onload=function(){window.android.registerSIP();};</script>\n");
		}
		return page("约定详情", b.toString());
	}

	/** {id, label, script} of each action the viewer may take now. */
	private List<String[]> actions(Task t, Account me, String token) {
		List<String[]> a = new ArrayList<String[]>();
		String tk = js(token);
		String tid = js(t.id);
		boolean waker = me == t.waker;
		boolean commented = waker ? t.wakerCommented : t.customerCommented;
		if (!waker) {
			switch (t.status) {
			case 1:
				String pay = Json.write(Json.obj("appoint_man", t.waker.userName, "appoint_time", Store.wakeTime(t.wakeTime),
						"content_type_text", t.contentText, "pay_type", String.valueOf(t.price)));
				a.add(act("pay", "用支付宝支付" + t.price + "分", "wakeupPay(" + tk + "," + js(pay) + "," + tid + ")"));
				if (store.allowsBeike(t.waker) && t.customer.beike >= t.price) {
					a.add(act("pay_beike", "用贝壳支付" + t.price + "贝壳", "wakeupPayByBeike(" + tk + "," + tid + ")"));
				}
				a.add(act("cancel", "取消约定", "wakeupCancelAppoint(" + tk + "," + tid + ")"));
				break;
			case 2:
				a.add(act("cancel", "取消约定", "wakeupCancelAppoint(" + tk + "," + tid + ")"));
				a.add(act("show_list", "找人叫醒我", "wakeupShowList()"));
				break;
			case 5:
			case 6:
			case 7:
			case 9:
				if (!commented) {
					a.add(act("flower", "送鲜花", "wakeupGiveFlower(" + tk + "," + tid + ")"));
					a.add(act("egg", "送鸡蛋", "wakeupGiveEgg(" + tk + "," + tid + ")"));
					if (t.status == 6 || t.status == 7) {
						a.add(act("refuse_pay", "拒付", "wakeupRefusePay(" + tk + "," + tid + ")"));
					}
				}
				if (t.status == 7 && t.refusalPending) {
					a.add(act("cancel_refuse_pay", "撤销拒付", "wakeupCancelRefusePay(" + tk + "," + tid + ")"));
				}
				break;
			default:
				break;
			}
			if (t.status != 1 && t.status != 2) {
				a.add(act("appoint", "再约" + ("w".equals(t.waker.sex) ? "她" : "他"), "wakeupAppoint(" + tk + ","
						+ js(t.waker.id) + ")"));
				a.add(act("show_list", "找人叫醒我", "wakeupShowList()"));
			}
		} else {
			switch (t.status) {
			case 2:
				String call = Json.write(Json.obj("max_call_time", String.valueOf(Store.MAX_CALL_TIME), "other_man",
						t.customer.userName, "sex", t.customer.sex, "content_type_text", t.contentText, "avatar",
						store.url(t.customer.avatar)));
				a.add(act("call", "网络电话准备中...", "wakeupCallAtOnce(" + tk + "," + tid + "," + js(call) + ")"));
				a.add(act("give_up", "放弃任务", "wakeupGiveUpTask(" + tk + "," + tid + ")"));
				break;
			case 5:
				if (!t.explained && !t.customerCommented) {
					a.add(act("sorry", "向对方道歉", "wakeupSaySorry(" + tk + "," + tid + ")"));
				}
				break;
			case 6:
			case 7:
			case 8:
				if (!commented) {
					a.add(act("flower", "送鲜花", "wakeupGiveFlower(" + tk + "," + tid + ")"));
					a.add(act("egg", "送鸡蛋", "wakeupGiveEgg(" + tk + "," + tid + ")"));
					a.add(act("complain", "投诉", "wakeupComplain(" + tk + "," + tid + ")"));
				}
				if (t.status == 7 && t.complaintPending) {
					a.add(act("cancel_complain", "撤销投诉", "wakeupCancelComplain(" + tk + "," + tid + ")"));
				}
				break;
			default:
				break;
			}
			a.add(act("all_tasks", "查看所有任务", "wakeupFindAllTask(" + tk + ")"));
		}
		if (t.status != 1) {
			a.add(act("leave_message", "给客服留言", "wakeupLeaveMessage(" + tk + "," + tid + ")"));
		}
		return a;
	}

	private static String[] act(String id, String label, String call) {
		return new String[] { id, label, "window.android." + call };
	}

	private static void row(StringBuilder b, String name, String value) {
		b.append("<tr><th>").append(esc(name)).append("</th><td>").append(esc(value)).append("</td></tr>\n");
	}

	// ---- the home page a shared link opens ----

	private Object home(Req r) {
		Account a = store.accounts.get(r.get("uid"));
		if (a == null) {
			return page("个人主页", "<p class=\"error\">该用户不存在</p>");
		}
		StringBuilder days = new StringBuilder();
		String[] names = { "一", "二", "三", "四", "五", "六", "日" };
		for (int i = 0; i < names.length; i++) {
			if (a.serviceDate.contains(String.valueOf(i + 1))) {
				days.append(days.length() > 0 ? " 周" : "周").append(names[i]);
			}
		}
		StringBuilder b = new StringBuilder("<h2 id=\"name\">").append(esc(a.userName)).append("</h2>\n<table>\n");
		row(b, "简介", a.brief);
		row(b, "服务时间", days + " " + a.serviceStime + "-" + a.serviceEtime);
		row(b, "价格", a.price + "分/次");
		b.append("</table>\n");
		return page(a.userName + "的主页", b.toString());
	}

	// ---- texts ----

	private static String registerProtocol() {
		return "<h3>一、账号</h3><p>用户以手机号注册，注册时须填写短信验证码。每个手机号只能注册一个账号，账号与密码由用户自行保管。</p>"
				+ "<h3>二、叫醒服务</h3><p>用户可以预约醒客在约定时间通过网络电话叫醒自己，并以支付宝或贝壳付款。"
				+ "醒客在叫醒时间" + Store.EXPIRE_WINDOW / Store.MINUTE + "分钟内未叫醒的，费用全额退还。</p>"
				+ "<h3>三、评价</h3><p>叫醒结束后双方可互送鲜花或鸡蛋；" + Store.EVALUATE_WINDOW / 1000
				+ "秒内未评价的，系统自动送出鲜花并确认付款。对叫醒有异议的可以拒付，由客服仲裁。</p>"
				+ "<h3>四、文明使用</h3><p>不得在通话中辱骂、推销或骚扰对方，违者可被投诉并加入对方黑名单。</p>";
	}

	private static String serverProtocol() {
		StringBuilder prices = new StringBuilder();
		for (int p : Store.PRICES) {
			prices.append(prices.length() > 0 ? "、" : "").append(p).append("分");
		}
		return "<h3>一、成为醒客</h3><p>上传至少一张照片，设置服务价格（" + prices + "）、接受贝壳支付的次数、服务日期与时段，"
				+ "提交后即出现在叫醒列表中。</p>"
				+ "<h3>二、履约</h3><p>请在约定时间拨打网络电话叫醒客人，每次通话最长" + Store.MAX_CALL_TIME + "秒。超过叫醒时间"
				+ Store.EXPIRE_WINDOW / Store.MINUTE + "分钟未叫醒视为失约，费用退还客人并记录一次未履约。</p>"
				+ "<h3>三、放弃与网络问题</h3><p>不能履约时请尽早放弃任务，可选择不再接受该客人的预约；网络电话无法接通时可选择网络差放弃。</p>"
				+ "<h3>四、收入</h3><p>客人确认后，贝壳支付的费用计入贝壳，支付宝支付的费用计入余额，余额满"
				+ Store.MIN_CASHOUT_SCORE / 100 + "元可申请提现。</p>";
	}

	private static String aboutBeike() {
		return "<p>贝壳是叫醒服务中的虚拟货币，1贝壳相当于1分。</p>"
				+ "<p>新用户注册即获赠" + Store.REGISTER_BEIKE + "贝壳。</p>"
				+ "<p>醒客接受贝壳支付时，可以用贝壳预约叫醒；贝壳不足时请使用支付宝支付。</p>"
				+ "<p>醒客被取消或放弃的任务、超时未叫醒的任务，贝壳原路退还。客人确认后，贝壳转入醒客账户。</p>";
	}

	private static String introduce() {
		return "叫醒是一个互相叫醒的服务：需要早起的人预约醒客，醒客在约定时间打来网络电话叫醒你。"
				+ "你也可以成为醒客，用声音叫醒别人并获得收入。";
	}

	private static Html page(String title, String body) {
		return new Html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + esc(title) + "</title>\n"
				+ "<style>body{font-family:sans-serif;margin:12px;color:#333}th{text-align:left;color:#888;padding-right:12px}"
				+ ".button{display:block;margin:8px 0;padding:10px;background:#339900;color:#fff;text-align:center;"
				+ "text-decoration:none;border-radius:4px}.time{color:#999;font-size:small}.error{color:#c00}</style>\n"
				+ "<script>function sipRegisterCallback(type){var b=document.getElementById('call');if(!b)return;"
				+ "b.innerHTML=type==1?'立刻叫醒':(type==2?'网络电话准备失败，点击重试':'网络电话准备中...');}"
				+ "function getUserInfo(info){}</script>\n"
				+ "</head><body>\n<h1>" + esc(title) + "</h1>\n" + body + "</body></html>\n");
	}

	/** A JavaScript string literal in single quotes. */
	private static String js(String s) {
		StringBuilder b = new StringBuilder("'");
		for (char c : s.toCharArray()) {
			if (c == '\'' || c == '\\') {
				b.append('\\').append(c);
			} else if (c < 0x20 || c == '<' || c == '>') {
				b.append(String.format("\\u%04x", (int) c));
			} else {
				b.append(c);
			}
		}
		return b.append('\'').toString();
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
