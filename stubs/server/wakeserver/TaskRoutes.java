// Stand-in of the wake-up service's server: wake-up tasks, their messages, logs and notices.
package wakeserver;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import wakeserver.Store.Account;
import wakeserver.Store.Task;
import wakeserver.WakeServer.Refusal;
import wakeserver.WakeServer.Req;
import wakeserver.WakeServer.Route;

/**
 * Task statuses (task_status): 1 等待付款, 2 已付款, 3 已取消, 4 已放弃, 5 任务已过期, 6 叫醒已结束,
 * 7 正在仲裁, 8 交易已成功, 9 网络差已放弃. Log entries carry the event numbers 1 to 24 of the app's
 * StatusCodeUtil (2 已付款, 3 被取消, 7 客人给醒客一个鲜花, 11 客人拒付, 12 醒客投诉, 19 任务严重超时, ...).
 * The customer books and pays; the waker calls. Each action is for one side and some statuses.
 */
final class TaskRoutes {

	private final Store store;

	TaskRoutes(Store store) {
		this.store = store;
	}

	void register(Map<String, Route> routes) {
		routes.put("wake_get_content_type.php", r -> store.contentTypes);
		routes.put("wake_get_complain_type.php", r -> store.complainTypes);
		routes.put("wake_appoint.php", this::appoint);
		routes.put("wake_get_task_detail.php", this::detail);
		routes.put("wake_beike_pay.php", this::beikePay);
		routes.put("wake_cancel_task.php", this::cancel);
		routes.put("wake_give_up_task.php", this::giveUp);
		routes.put("wake_bad_network.php", this::badNetwork);
		routes.put("wake_evaluate.php", this::evaluate);
		routes.put("wake_auto_confirm_comment.php", this::autoConfirm);
		routes.put("wake_complain.php", this::complain);
		routes.put("wake_refuse_pay.php", this::refusePay);
		routes.put("wake_cancle_complain.php", this::cancelComplain);
		routes.put("wake_cancle_refuse_pay.php", this::cancelRefusePay);
		routes.put("wake_timeout_explain.php", this::timeoutExplain);
		routes.put("wake_leave_message.php", this::leaveMessage);
		routes.put("wake_message_list.php", this::messageList);
		routes.put("wake_get_wakeup_log.php", this::wakeupLog);
		routes.put("wake_get_be_waken_log.php", this::beWakenLog);
		routes.put("wake_get_notice.php", this::notices);
	}

	// ---- booking and paying ----

	/**
	 * Books accept_user_id at wake_time for content_type. trade_type=1 pays with beike at once;
	 * otherwise the order waits for Alipay. pay_type must be the waker's current price.
	 */
	private Object appoint(Req r) {
		Account me = store.user(r.get("access_token"));
		Account waker = store.accounts.get(r.get("accept_user_id"));
		if (waker == null || !waker.isWake()) {
			throw new Refusal(12, "该醒客已停止提供叫醒服务");
		}
		if (waker == me) {
			throw new Refusal(34, "不能预约自己叫醒自己");
		}
		if (waker.blacklist.contains(me.id)) {
			throw new Refusal(61, "对方暂不接受你的预约");
		}
		String contentText = store.contentText(r.get("content_type"));
		if (contentText == null) {
			throw new Refusal(1, "请选择叫醒事项");
		}
		long wakeTime = Store.parseWakeTime(r.get("wake_time"));
		if (wakeTime < 0) {
			throw new Refusal(15, "叫醒时间格式不正确");
		}
		if (wakeTime < Store.now() + 30 * Store.MINUTE) {
			throw new Refusal(15, "叫醒时间间隔必须大于30分钟");
		}
		if (!waker.serviceDate.contains(String.valueOf(Store.weekday(wakeTime)))) {
			throw new Refusal(17, "该醒客当天不提供叫醒服务");
		}
		int minute = (int) ((wakeTime - dayStart(wakeTime)) / Store.MINUTE);
		if (!Store.inHours(waker, minute)) {
			throw new Refusal(16, "叫醒时间不在该醒客的服务时段内");
		}
		if (!r.get("pay_type").equals(String.valueOf(waker.price))) {
			throw new Refusal(64, "该醒客的服务价格已变更");
		}
		for (Task t : store.tasks.values()) {
			store.tick(t);
			if (t.waker == waker && t.wakeTime == wakeTime && (t.status == 1 || t.status == 2)) {
				throw new Refusal(50, "该醒客此时间已被预约");
			}
		}
		boolean beike = r.get("trade_type").equals("1");
		if (beike) {
			if (!store.allowsBeike(waker)) {
				throw new Refusal(44, "该醒客今天不再接受贝壳支付");
			}
			if (me.beike < waker.price) {
				throw new Refusal(41, "贝壳不足");
			}
		}
		Task t = new Task();
		t.id = store.newId();
		t.customer = me;
		t.waker = waker;
		t.wakeTime = wakeTime;
		t.contentType = r.get("content_type");
		t.contentText = contentText;
		t.price = waker.price;
		t.createTime = Store.now();
		t.status = 1;
		store.tasks.put(t.id, t);
		store.log(t, 1, "约定成功，等待付款", null, null);
		if (beike) {
			payWithBeike(t);
		} else {
			store.notice(waker, t, me.userName + "预约你于" + Store.wakeTime(wakeTime) + "叫醒" + pronoun(me) + "，等待付款");
		}
		return AccountRoutes.list(Json.obj("tid", t.id, "task_status", String.valueOf(t.status), "task_status_text",
				Store.taskStatusText(t.status)));
	}

	private static long dayStart(long t) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(t);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	private void payWithBeike(Task t) {
		t.customer.beike -= t.price;
		t.beikeTrade = true;
		paid(t, "贝壳支付" + t.price + "贝壳");
	}

	private void paid(Task t, String how) {
		t.paid = true;
		t.payTime = Store.now();
		t.status = 2;
		store.log(t, 2, "已付款", how, null);
		store.notice(t.waker, t, t.customer.userName + "预约你于" + Store.wakeTime(t.wakeTime) + "叫醒" + pronoun(t.customer)
				+ "，已付款，请准时叫醒");
	}

	private Object beikePay(Req r) {
		Task t = task(r, true);
		requireStatus(t, 1);
		if (!store.allowsBeike(t.waker)) {
			throw new Refusal(44, "该醒客今天不再接受贝壳支付");
		}
		if (t.customer.beike < t.price) {
			throw new Refusal(41, "贝壳不足");
		}
		payWithBeike(t);
		return done(t);
	}

	/** Alipay's notice: the order is paid. */
	void alipayPaid(String tid) {
		Task t = store.tasks.get(tid);
		store.tick(t);
		paid(t, "支付宝支付" + t.price + "分");
	}

	/** The waker's call went through and ended. */
	void callMade(String tid) {
		Task t = store.tasks.get(tid);
		store.tick(t);
		t.realWakeTime = Store.now();
		t.finishTime = t.realWakeTime;
		t.status = 6;
		store.log(t, 5, "醒客拨通电话", null, null);
		store.log(t, 6, "叫醒电话已结束", null, null);
		store.notice(t.customer, t, t.waker.userName + "已叫醒你，请在" + Store.EVALUATE_WINDOW / 1000 + "秒内评价");
	}

	// ---- the customer's actions ----

	/** Cancelling an unpaid order costs nothing; a paid one is not refunded. */
	private Object cancel(Req r) {
		Task t = task(r, true);
		requireStatus(t, 1, 2);
		boolean wasPaid = t.status == 2;
		if (wasPaid) {
			store.settle(t);
		}
		t.status = 3;
		store.log(t, 3, "约定已取消", wasPaid ? "客人主动取消约定，费用不退还" : "客人取消了约定", null);
		store.notice(t.waker, t, t.customer.userName + "取消了" + Store.wakeTime(t.wakeTime) + "的叫醒约定");
		return done(t);
	}

	/** A refusal to pay puts the task under arbitration; the payment waits. */
	private Object refusePay(Req r) {
		Task t = task(r, true);
		requireStatus(t, 6, 7);
		if (t.customerCommented) {
			throw new Refusal(14, "你已评价过该任务");
		}
		String reason = store.complainText(r.get("refuse_type"));
		if (reason == null) {
			throw new Refusal(21, "请选择拒付类型");
		}
		t.customerCommented = true;
		t.refusalPending = true;
		t.customer.refusePay++;
		dispute(t);
		store.log(t, 11, "客人拒付", reason, r.get("postscript"));
		store.notice(t.waker, t, t.customer.userName + "拒付了" + Store.wakeTime(t.wakeTime) + "的叫醒费用，客服将介入处理");
		return done(t);
	}

	/** Withdrawing the refusal pays the waker. */
	private Object cancelRefusePay(Req r) {
		Task t = task(r, true);
		if (t.status != 7 || !t.refusalPending) {
			throw new Refusal(14, "该任务没有待处理的拒付");
		}
		t.refusalPending = false;
		store.settle(t);
		t.statusBeforeDispute = 8;
		store.log(t, 13, "撤销拒付", "客人撤销了拒付，费用已付给醒客", null);
		endDispute(t);
		store.notice(t.waker, t, t.customer.userName + "撤销了拒付，费用已到账");
		return done(t);
	}

	// ---- the waker's actions ----

	private Object giveUp(Req r) {
		Task t = task(r, false);
		requireStatus(t, 2);
		if (r.get("reason").trim().isEmpty()) {
			throw new Refusal(23, "请填写放弃理由");
		}
		store.refund(t);
		t.waker.refuseAppoint++;
		if (r.get("no_reappoint").equals("1")) {
			t.waker.blacklist.add(t.customer.id);
		}
		t.status = 4;
		store.log(t, 4, "醒客放弃了任务", r.get("reason").trim(), null);
		store.notice(t.customer, t, t.waker.userName + "放弃了" + Store.wakeTime(t.wakeTime) + "的叫醒任务，费用已退还");
		return done(t);
	}

	private Object badNetwork(Req r) {
		Task t = task(r, false);
		requireStatus(t, 2);
		store.refund(t);
		t.status = 9;
		store.log(t, 20, "网络差已放弃", "醒客网络差，无法拨打叫醒电话，费用已退还", r.get("explain"));
		store.notice(t.customer, t, t.waker.userName + "因网络差无法叫醒你，任务已放弃，费用已退还");
		return done(t);
	}

	/** A complaint about the customer puts the task under arbitration and blocks the customer. */
	private Object complain(Req r) {
		Task t = task(r, false);
		requireStatus(t, 6, 7, 8);
		if (t.wakerCommented || t.complaintPending) {
			throw new Refusal(14, "你已评价过该任务");
		}
		String reason = store.complainText(r.get("complain_type"));
		if (reason == null) {
			throw new Refusal(21, "请选择投诉类型");
		}
		t.wakerCommented = true;
		t.complaintPending = true;
		t.waker.blacklist.add(t.customer.id);
		dispute(t);
		store.log(t, 12, "醒客投诉", reason, r.get("postscript"));
		store.notice(t.customer, t, t.waker.userName + "投诉了" + Store.wakeTime(t.wakeTime) + "的叫醒任务，客服将介入处理");
		return done(t);
	}

	private Object cancelComplain(Req r) {
		Task t = task(r, false);
		if (t.status != 7 || !t.complaintPending) {
			throw new Refusal(14, "该任务没有待处理的投诉");
		}
		t.complaintPending = false;
		store.log(t, 14, "撤销投诉", "醒客撤销了投诉", null);
		endDispute(t);
		store.notice(t.customer, t, t.waker.userName + "撤销了对你的投诉");
		return done(t);
	}

	private Object timeoutExplain(Req r) {
		Task t = task(r, false);
		requireStatus(t, 5);
		if (t.explained || t.customerCommented) {
			throw new Refusal(14, "该任务已不能解释");
		}
		if (r.get("explain").trim().isEmpty()) {
			throw new Refusal(23, "请输入抱歉理由");
		}
		t.explained = true;
		store.log(t, 21, "任务超时, 醒客已解释", null, r.get("explain").trim());
		store.notice(t.customer, t, t.waker.userName + "就超时向你道歉：" + r.get("explain").trim());
		return done(t);
	}

	private void dispute(Task t) {
		if (t.status != 7) {
			t.statusBeforeDispute = t.status;
			t.status = 7;
		}
	}

	private void endDispute(Task t) {
		if (!t.complaintPending && !t.refusalPending) {
			t.status = t.statusBeforeDispute;
		}
	}

	// ---- both sides ----

	/**
	 * evaluate_type 1 is a flower, 2 an egg. The customer's evaluation after the call (statuses 6,
	 * or 7 when the waker complained) confirms the payment, which goes to the waker; after an
	 * expired or bad-network task it is only a rating.
	 */
	private Object evaluate(Req r) {
		Task t = task(r, null);
		Account me = store.user(r.get("access_token"));
		boolean flower = r.get("evaluate_type").equals("1");
		if (!flower && !r.get("evaluate_type").equals("2")) {
			throw new Refusal(1, "评价类型无效");
		}
		if (me == t.customer) {
			requireStatus(t, 5, 6, 7, 9);
			if (t.customerCommented) {
				throw new Refusal(14, "你已评价过该任务");
			}
			t.customerCommented = true;
			if (flower) {
				t.waker.flowers++;
			} else {
				t.waker.eggs++;
			}
			store.log(t, flower ? 7 : 8, flower ? "客人给醒客一个鲜花" : "客人给醒客一个鸡蛋", null, null);
			if (t.status == 6 || t.status == 7) {
				store.settle(t);
				if (t.status == 6) {
					t.status = 8;
				} else {
					t.statusBeforeDispute = 8;
				}
				store.notice(t.waker, t, t.customer.userName + "送你一" + (flower ? "朵鲜花" : "个鸡蛋") + "，费用已到账");
			} else {
				store.notice(t.waker, t, t.customer.userName + "送你一" + (flower ? "朵鲜花" : "个鸡蛋"));
			}
		} else {
			requireStatus(t, 6, 7, 8);
			if (t.wakerCommented) {
				throw new Refusal(14, "你已评价过该任务");
			}
			t.wakerCommented = true;
			if (flower) {
				t.customer.flowers++;
			} else {
				t.customer.eggs++;
			}
			store.log(t, flower ? 9 : 10, flower ? "醒客给客人一个鲜花" : "醒客给客人一个鸡蛋", null, null);
			store.notice(t.customer, t, t.waker.userName + "送你一" + (flower ? "朵鲜花" : "个鸡蛋"));
		}
		return done(t);
	}

	/** When the evaluation time is over, the side that has not evaluated gives a flower. */
	private Object autoConfirm(Req r) {
		Task t = task(r, null);
		Account me = store.user(r.get("access_token"));
		if (Store.now() < t.finishTime + Store.EVALUATE_WINDOW - 5000) {
			throw new Refusal(14, "评价时间未到");
		}
		if (me == t.customer && t.status == 6 && !t.customerCommented) {
			store.autoCustomerFlower(t);
		} else if (me == t.waker && (t.status == 6 || t.status == 7 || t.status == 8) && !t.wakerCommented) {
			store.autoWakerFlower(t);
		} else {
			throw new Refusal(14, "当前状态不能确认");
		}
		return done(t);
	}

	/** A message to customer service about the task. */
	private Object leaveMessage(Req r) {
		Task t = task(r, null);
		Account me = store.user(r.get("access_token"));
		if (r.get("content").trim().isEmpty()) {
			throw new Refusal(22, "留言内容不能为空");
		}
		Store.Message m = new Store.Message();
		m.id = store.newId();
		m.userId = me.id;
		m.content = r.get("content").trim();
		m.time = Store.now();
		t.messages.add(m);
		return AccountRoutes.list(Json.obj("id", m.id, "tid", t.id));
	}

	/** The user's own messages about the task, oldest first. */
	private Object messageList(Req r) {
		Task t = task(r, null);
		Account me = store.user(r.get("access_token"));
		List<Object> list = new ArrayList<Object>();
		for (Store.Message m : t.messages) {
			if (m.userId.equals(me.id)) {
				list.add(Json.obj("id", m.id, "content", m.content, "create_time", Store.time(m.time), "reply", "",
						"reply_time", ""));
			}
		}
		if (list.isEmpty()) {
			throw new Refusal(84, "暂无留言");
		}
		return list;
	}

	// ---- reading ----

	/** The task as one side sees it; user_info is the other side. */
	private Object detail(Req r) {
		Task t = task(r, null);
		Account me = store.user(r.get("access_token"));
		return AccountRoutes.list(detailJson(t, me, r.get("get_phone").equals("1")));
	}

	Map<String, Object> detailJson(Task t, Account me, boolean withPhone) {
		boolean iAmWaker = me == t.waker;
		Account other = t.other(me);
		long now = Store.now();
		Map<String, Object> info = Json.obj("id", other.id, "username", other.userName, "user_name", other.userName, "sex",
				other.sex, "brief", other.brief, "indexpic", store.picJson(other.avatar));
		info.put("flowers_num", String.valueOf(other.flowers));
		info.put("eggs_num", String.valueOf(other.eggs));
		info.put("refuse_pay_num", String.valueOf(other.refusePay));
		info.put("refuse_appoint_num", String.valueOf(other.refuseAppoint));
		info.put("fail_appoint_num", String.valueOf(other.failAppoint));
		info.put("pay_type", String.valueOf(t.price));
		info.put("is_allow_beike", store.allowsBeike(t.waker) ? "1" : "0");
		info.put("is_wake", other.isWake() ? "1" : "0");
		info.put("service_date", other.serviceDate);
		info.put("service_stime", other.serviceStime);
		info.put("service_etime", other.serviceEtime);
		info.put("wakeup_man_pic", store.wakerPic(other));
		info.put("max_call_time", String.valueOf(Store.MAX_CALL_TIME));
		if (withPhone) {
			info.put("telephone", other.telephone);
		}
		List<Object> log = new ArrayList<Object>();
		for (Store.Log l : t.log) {
			Map<String, Object> m = Json.obj("status", String.valueOf(l.status), "text", l.text, "time", Store.time(l.time),
					"brief", l.brief, "explain", l.explain);
			m.put("has_comment", t.customerCommented ? "1" : "0");
			log.add(m);
		}
		boolean mine = iAmWaker ? t.wakerCommented : t.customerCommented;
		boolean others = iAmWaker ? t.customerCommented : t.wakerCommented;
		Map<String, Object> m = Json.obj("id", t.id, "tid", t.id, "order_id", t.id, "iswake", iAmWaker ? "1" : "0");
		m.put("wake_time", Store.wakeTime(t.wakeTime));
		m.put("content_type", t.contentType);
		m.put("content_type_text", t.contentText);
		m.put("max_expired_time", "醒客超过叫醒时间" + Store.EXPIRE_WINDOW / Store.MINUTE + "分钟未叫醒视为失约");
		m.put("expired_time_seconds", String.valueOf(Store.EXPIRE_WINDOW / 1000));
		m.put("max_call_time", String.valueOf(Store.MAX_CALL_TIME));
		m.put("user_info", info);
		m.put("task_status", String.valueOf(t.status));
		m.put("task_status_text", Store.taskStatusText(t.status));
		m.put("task_log", log);
		m.put("has_comment", mine ? "1" : "0");
		m.put("has_other_comment", others ? "1" : "0");
		m.put("has_explain", t.explained ? "1" : "0");
		m.put("has_process", "0");
		m.put("is_reject", t.refusalPending ? "1" : "0");
		m.put("pay_type", String.valueOf(t.price));
		m.put("pay_type_text", Store.payText(t));
		m.put("trade_type", t.beikeTrade ? "1" : "0");
		m.put("pay_time", Store.time(t.payTime));
		m.put("create_time", Store.time(t.createTime));
		m.put("real_wake_time", Store.time(t.realWakeTime));
		m.put("finish_time", Store.time(t.finishTime));
		m.put("diff_time", String.valueOf(Math.floorDiv(t.wakeTime - now, 1000)));
		m.put("pay_diff_time", String.valueOf(Math.max(0, (t.createTime + Store.PAY_WINDOW - now) / 1000)));
		m.put("evaluate_diff_time",
				String.valueOf(t.finishTime == 0 ? 0 : Math.max(0, (t.finishTime + Store.EVALUATE_WINDOW - now) / 1000)));
		return m;
	}

	/** The tasks the user wakes others for, after a summary of the user's earnings. */
	private Object wakeupLog(Req r) {
		Account me = store.user(r.get("access_token"));
		List<Object> answer = new ArrayList<Object>();
		answer.add(Json.obj("score", String.valueOf(me.score), "beike", String.valueOf(me.beike), "integral_mall", "",
				"min_cashout_score", String.valueOf(Store.MIN_CASHOUT_SCORE), "flowers_num", String.valueOf(me.flowers),
				"eggs_num", String.valueOf(me.eggs)));
		answer.add(records(me, true));
		return answer;
	}

	/** The tasks the user booked. */
	private Object beWakenLog(Req r) {
		return records(store.user(r.get("access_token")), false);
	}

	private List<Object> records(Account me, boolean asWaker) {
		List<Object> list = new ArrayList<Object>();
		for (Task t : store.tasks.values()) {
			store.tick(t);
			if ((asWaker ? t.waker : t.customer) != me) {
				continue;
			}
			Account other = t.other(me);
			Map<String, Object> m = Json.obj("id", t.id, "create_time", Store.time(t.createTime), "appoint_user_name",
					t.customer.userName, "accept_user_name", t.waker.userName, "indexpic", store.url(other.avatar));
			m.put("wake_time", Store.wakeTime(t.wakeTime));
			m.put("pay_type_text", Store.payText(t));
			m.put("content_type_text", t.contentText);
			m.put("status", String.valueOf(t.log.get(t.log.size() - 1).status));
			m.put("status_text", Store.taskStatusText(t.status));
			m.put("task_status", String.valueOf(t.status));
			list.add(m);
		}
		Collections.reverse(list);
		return list;
	}

	/** The user's notices, newest first, 20 from offset. */
	private Object notices(Req r) {
		Account me = store.user(r.get("access_token"));
		for (Task t : store.tasks.values()) {
			store.tick(t);
		}
		int offset = 0;
		try {
			offset = Math.max(0, Integer.parseInt(r.get("offset").trim()));
		} catch (NumberFormatException e) {
			// from the first
		}
		List<Object> mine = new ArrayList<Object>();
		for (Store.Notice n : store.notices) {
			if (n.userId.equals(me.id)) {
				mine.add(Json.obj("tid", n.tid, "content", n.content, "create_time", Store.time(n.time)));
			}
		}
		Collections.reverse(mine);
		return new ArrayList<Object>(mine.subList(Math.min(offset, mine.size()), Math.min(offset + 20, mine.size())));
	}

	// ---- helpers ----

	/**
	 * The task of tid, moved on in time, for the token's user: the customer (true), the waker
	 * (false) or either (null).
	 */
	Task task(Req r, Boolean customer) {
		Account me = store.user(r.get("access_token"));
		Task t = store.tasks.get(r.get("tid"));
		if (t == null) {
			throw new Refusal(11, "该任务不存在");
		}
		if (!t.isParty(me) || (customer != null && (customer ? t.customer : t.waker) != me)) {
			throw new Refusal(13, "你无权操作该任务");
		}
		store.tick(t);
		return t;
	}

	private static void requireStatus(Task t, int... allowed) {
		for (int s : allowed) {
			if (t.status == s) {
				return;
			}
		}
		throw new Refusal(14, "任务当前状态为" + Store.taskStatusText(t.status) + "，不能进行此操作");
	}

	private static Object done(Task t) {
		return AccountRoutes.list(Json.obj("tid", t.id, "task_status", String.valueOf(t.status), "task_status_text",
				Store.taskStatusText(t.status)));
	}

	private static String pronoun(Account a) {
		return "w".equals(a.sex) ? "她" : "他";
	}
}
